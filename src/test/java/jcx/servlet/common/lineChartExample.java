package jcx.servlet.common;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example line chart: GET /lineChartExample on an embedded Jetty answers the PNG chart of five values.
 * Started by the README's command; the port is the first argument (8080 by default).
 */
public class lineChartExample extends lineServlet
{
	public void setEIS()
	{
		title = "Monthly sales";
		xName = "month";
		yName = "units";
	}

	public Object getData()
	{
		return new String[] {"12", "30", "18", "42", "27"};
	}

	public static Server serve(int port, Class<?>... servlets) throws Exception
	{
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		for (Class<?> servlet : servlets)
			context.addServlet(servlet.asSubclass(javax.servlet.Servlet.class), "/" + servlet.getSimpleName());
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		serve(args.length > 0 ? Integer.parseInt(args[0]) : 8080, lineChartExample.class).join();
	}
}
