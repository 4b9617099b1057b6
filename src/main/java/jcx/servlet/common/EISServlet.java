package jcx.servlet.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import jcx.servlet.Servlet;

/**
 * Base of the chart servlets: setEIS() sets the title, axis names, size and colours, getData()
 * gives a String[] of values or String[][] rows {value, series, group}, and paint() draws them.
 * Each request is answered with the picture as image/png; when paint returns false it has
 * already answered with its message.
 */
public abstract class EISServlet extends Servlet
{
	protected int SHOW_TYPE = 0;
	protected boolean IS_BYTES_STRING = false;
	protected String title = "";
	protected String xName = "";
	protected String yName = "";
	protected Dimension imageSize = new Dimension(600, 400);
	protected Color backColor = Color.white;
	protected Color frontColor = Color.black;

	public abstract void setEIS();

	public abstract Object getData();

	public abstract boolean paint(Graphics g);

	protected void doRequest(HttpServletRequest req) throws IOException
	{
		// setEIS first: the image takes the size it sets (paint calls it again)
		setEIS();
		Dimension size = getImageSize();
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.createGraphics();
		boolean painted = paint(g);
		g.dispose();
		if (painted)
		{
			returnNormalResponse("image/png");
			ImageIO.write(image, "png", getOutputStream());
		}
	}

	/**
	 * True when getData() gives a non-empty String[] or String[][].
	 */
	public boolean checkData()
	{
		Object data = getData();
		if (data instanceof String[]) return ((String[]) data).length != 0;
		if (data instanceof String[][]) return ((String[][]) data).length != 0;
		return false;
	}

	public Dimension getImageSize()
	{
		return imageSize;
	}

	public Color getBackColor()
	{
		return backColor;
	}

	public Color getFrontColor()
	{
		return frontColor;
	}

	public String getTitle()
	{
		return title;
	}

	public String getXName()
	{
		return xName;
	}

	public String getYName()
	{
		return yName;
	}
}
