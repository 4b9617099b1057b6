/*
 * Checks jcx.html.input's tag builders, their Servlet overloads, which print the same tags to the
 * servlet's output, and the getParam and getParam2 readers. The Servlet case runs Form on an
 * embedded Jetty server started by lineChartExample.serve and compares the response body with what
 * the String builders return.
 */
package jcx.html;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.junit.Test;

import jcx.servlet.Servlet;
import jcx.servlet.common.lineChartExample;
import netscape.server.applet.HttpApplet;

/** jcx.html.input's builders, their Servlet overloads and its parameter readers. */
public class InputTest
{
	/**
	 * Writes each tag through a Servlet overload. The expected body shows where an overload ends
	 * its line: hidden adds no line break, so image_button follows it directly.
	 */
	public static class Form extends Servlet
	{
		protected void doRequest(HttpServletRequest req) throws java.io.IOException
		{
			input.reset(this, "R");
			input.hidden(this, "h", "1");
			input.image_button(this, "i.gif");
			input.password(this, "p", "8", "12");
			input.file(this, "f");
			input.textarea(this, "t", "2", "3");
			input.textarea(this, "t", "2", "3", "v");
			input.submit(this, "S");
			// The overload prints the SELECT tag itself, with an empty option first, and returns a
			// value that println adds: 1 here, and -1 for the one-column row below.
			getOutputStream().println(input.select(this, "s", new String[][] {{"1", "one"}, {"2", "two"}}, 1));
			getOutputStream().println(input.select(this, "s", new String[][] {{"1"}}, 0));
			// name comes from the query string, and a missing parameter reads "not_found".
			getOutputStream().println(input.getParam(this, "name") + "," + input.getParam(this, "other"));
		}
	}

	@Test
	public void buildersReturnTheirTags()
	{
		// Numeric attributes are written without quotes and the others in single quotes.
		assertEquals("<INPUT TYPE='text' NAME='n' VALUE='v' SIZE=10 MAXLENGTH=20>", input.text("n", "10", "20", "v"));
		assertEquals("<INPUT TYPE='password' NAME='p' SIZE=8 MAXLENGTH=12>", input.password("p", "8", "12"));
		assertEquals("<INPUT TYPE='hidden' NAME='h' VALUE='1'>", input.hidden("h", "1"));
		assertEquals("<INPUT TYPE='submit' VALUE='S'>", input.submit("S"));
		assertEquals("<INPUT TYPE='reset' VALUE='R'>", input.reset("R"));
		assertEquals("<INPUT TYPE='file' NAME='f'>", input.file("f"));
		assertEquals("<TEXTAREA NAME='t' ROWS=2 COLS=3></TEXTAREA>", input.textarea("t", "2", "3"));
		assertEquals("<TEXTAREA NAME='t' ROWS=2 COLS=3>v</TEXTAREA>", input.textarea("t", "2", "3", "v"));
		assertEquals("<INPUT TYPE='image' SRC='i.gif'>", input.image_button("i.gif"));
		assertEquals("<A HREF='u' TARGET='_top'>go</a>", input.anchor("u", "go", "_top"));
		// A "1" in the first row puts <BR> after each box. Each later row gives name, label, value
		// and a checked flag, where "1" means CHECKED.
		String[][] boxes = {{"1"}, {"a", "A", "x", "1"}, {"b", "B", "y", "0"}};
		assertEquals("<INPUT TYPE='checkbox' NAME='a' VALUE='x' CHECKED>A<BR><INPUT TYPE='checkbox' NAME='b' VALUE='y'>B<BR>", input.checkbox(boxes));
		boxes[0][0] = "0";
		assertEquals("<INPUT TYPE='checkbox' NAME='a' VALUE='x' CHECKED>A<INPUT TYPE='checkbox' NAME='b' VALUE='y'>B", input.checkbox(boxes));
		// With a two-cell row the result is "0" instead of tags.
		assertEquals("0", input.checkbox(new String[][] {{"1"}, {"a", "A"}}));
	}

	@Test
	public void servletOverloadsWriteTheSameTags() throws Exception
	{
		Server server = lineChartExample.serve(0, Form.class);
		String body;
		// Port 0 lets the system choose a free port, which is read back from the server's first
		// connector.
		try (InputStream in = new URL("http://127.0.0.1:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort() + "/Form?name=Ann").openStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;) out.write(b);
			body = out.toString("UTF-8");
		}
		finally
		{
			// Stopped in finally so a failed request does not leave the server running.
			server.stop();
		}
		assertEquals(input.reset("R") + "\n" + input.hidden("h", "1") + input.image_button("i.gif") + "\n"
			+ input.password("p", "8", "12") + "\n" + input.file("f") + "\n" + input.textarea("t", "2", "3") + "\n"
			+ input.textarea("t", "2", "3", "v") + "\n" + input.submit("S") + "\n"
			+ "<SELECT NAME='s' SIZE='1'> <OPTION VALUE='' SELECTED ><OPTION VALUE='1' >one<OPTION VALUE='2' >two</SELECT>1\n"
			+ "-1\nAnn,not_found\n", body);
	}

	@Test
	public void getParamReadsAppletAndTableValues()
	{
		HttpApplet applet = new HttpApplet()
		{
			{
				// An instance initializer fills the applet's formData before getParam reads it.
				formData.put("name", "Bob");
			}
		};
		assertEquals("Bob", input.getParam(applet, "name"));
		assertEquals("not_found", input.getParam(applet, "other"));
		Hashtable ht = new Hashtable();
		ht.put("k", "v");
		// getParam2 reads a plain Hashtable and also answers "not_found" for an absent key.
		assertEquals("v", input.getParam2(ht, "k"));
		assertEquals("not_found", input.getParam2(ht, "x"));
	}
}
