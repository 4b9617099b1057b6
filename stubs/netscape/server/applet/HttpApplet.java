/*
 * Stand-in for the Netscape Enterprise Server applet base class, which no registry serves.
 * The host server fills formData with the request's form fields; jcx.html.input reads them.
 */
package netscape.server.applet;

import java.util.Hashtable;

public class HttpApplet
{
	protected Hashtable formData = new Hashtable();

	public Hashtable getFormData()
	{
		return formData;
	}
}
