/*
 * Runs the example chart servlet and three subclasses on one embedded Jetty server, then checks
 * what each one answers. Each subclass overrides only getData, and `serve` maps each class under
 * its simple name, so the test chooses a data case by its request path. The server starts on a
 * free port before any test runs and stops after all of them. `get` reads that port back from the
 * server's first connector, so it works only after `start`.
 */
package jcx.servlet.common;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** lineServlet subclasses served by Jetty. */
public class LineServletTest
{
	/**
	 * Four rows whose second fields name two distinct labels, A and B, so the chart should draw
	 * two legend entries.
	 */
	public static class Rows extends lineChartExample
	{
		public Object getData()
		{
			return new String[][] {{"10", "A", "Q1"}, {"20", "B", "Q1"}, {"15", "A", "Q2"}, {"25", "B", "Q2"}};
		}
	}

	/**
	 * A zero-length array, for which the servlet answers a text/html message instead of an image.
	 */
	public static class Empty extends lineChartExample
	{
		public Object getData()
		{
			return new String[0];
		}
	}

	/**
	 * Every value is zero, so the largest value on the chart is zero.
	 */
	public static class Zeros extends lineChartExample
	{
		public Object getData()
		{
			return new String[] {"0", "0"};
		}
	}

	static Server server;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the system choose a free port, and `get` reads the chosen port back.
		server = lineChartExample.serve(0, lineChartExample.class, Rows.class, Empty.class, Zeros.class);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	static HttpURLConnection get(String path) throws Exception
	{
		int port = ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
		return (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
	}

	static boolean white(BufferedImage image, int x, int y)
	{
		// The mask drops the alpha byte, so a pixel counts as white only when all three colour
		// channels are 255.
		return (image.getRGB(x, y) & 0xffffff) == 0xffffff;
	}

	@Test
	public void valuesAnswerAPngOfTheLineChart() throws Exception
	{
		HttpURLConnection c = get("lineChartExample");
		assertEquals("image/png", c.getContentType());
		BufferedImage image = ImageIO.read(c.getInputStream());
		assertEquals(600, image.getWidth());
		// plot 400 x 266 from (100, 66), top 50; each value's dot centred in the middle third of its slot
		int[] values = {12, 30, 18, 42, 27};
		for (int i = 0; i < values.length; i++)
			assertFalse("dot " + i, white(image, 139 + 78 * i, 332 - 266 * values[i] / 50));
		boolean line = false;
		// The first two dots lie at (139, 269) and (217, 173), so their midpoint is (178, 221);
		// checking one pixel above and below allows for rounding.
		for (int dy = -1; dy <= 1; dy++)
			line |= (image.getRGB(178, 221 + dy) & 0xffffff) == 0;
		assertTrue("line between the first two dots", line);
		// This point is directly above the first dot, which sits at y 269, and should be
		// background.
		assertTrue(white(image, 139, 150));
		// x 100 is the left edge of the plot, where the axis is drawn.
		assertFalse("axis", white(image, 100, 200));
	}

	@Test
	public void rowsDrawOneLegendEntryASeries() throws Exception
	{
		HttpURLConnection c = get("Rows");
		assertEquals("image/png", c.getContentType());
		BufferedImage image = ImageIO.read(c.getInputStream());
		// Two series should give two legend marks, at y 73 and y 85, with the next slot at y 97
		// left white.
		assertFalse(white(image, 515, 73));
		assertFalse(white(image, 515, 85));
		assertTrue(white(image, 515, 97));
	}

	@Test
	public void zeroValuesStillDrawTheChart() throws Exception
	{
		assertEquals("image/png", get("Zeros").getContentType());
	}

	@Test
	public void emptyDataAnswersTheMessage() throws Exception
	{
		HttpURLConnection c = get("Empty");
		assertTrue(c.getContentType().startsWith("text/html"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream())
		{
			for (int b; (b = in.read()) != -1;) body.write(b);
		}
		// The body is decoded as UTF-8, and trimming removes any whitespace around the message.
		assertEquals("傳遞參數錯誤", body.toString("UTF-8").trim());
	}
}
