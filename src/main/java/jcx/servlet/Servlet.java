package jcx.servlet;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the toolkit's servlets: for each request it keeps the request and response and hands
 * the request to its subclass, which writes through getOutputStream().
 */
public abstract class Servlet extends HttpServlet
{
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	private PrintStream out;

	protected synchronized void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		request = req;
		response = res;
		out = null;
		doRequest(req);
		getOutputStream().flush();
	}

	protected abstract void doRequest(HttpServletRequest req) throws ServletException, IOException;

	/**
	 * The response body.
	 */
	public PrintStream getOutputStream()
	{
		try
		{
			if (out == null) out = new PrintStream(response.getOutputStream(), true, "UTF-8");
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		return out;
	}

	/**
	 * The request's parameters, name to value.
	 */
	public Hashtable getFormData()
	{
		Hashtable formData = new Hashtable();
		for (Enumeration e = request.getParameterNames(); e.hasMoreElements();)
		{
			String name = (String) e.nextElement();
			formData.put(name, request.getParameter(name));
		}
		return formData;
	}

	public void returnNormalResponse(String contentType)
	{
		response.setContentType(contentType);
		if (contentType.startsWith("text/")) response.setCharacterEncoding("UTF-8");
	}
}
