/*
 * Stand-in for the PDF417 barcode component that jcx.util.ipdf draws with, which no registry
 * serves. The symbol is encoded by ZXing.
 */
package unnamed;

import java.awt.Graphics;
import java.util.Hashtable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

public class barCode2D
{
	private String code = "";

	public void setCode(String code)
	{
		this.code = code;
	}

	/**
	 * Draws the PDF417 symbol at the origin, one unit a module.
	 */
	public void print(Graphics g)
	{
		Hashtable hints = new Hashtable();
		hints.put(EncodeHintType.MARGIN, Integer.valueOf(0));
		BitMatrix matrix;
		try
		{
			matrix = new PDF417Writer().encode(code, BarcodeFormat.PDF_417, 0, 0, hints);
		}
		catch (WriterException e)
		{
			throw new IllegalArgumentException(e.toString());
		}
		for (int y = 0; y < matrix.getHeight(); y++)
		{
			for (int x = 0; x < matrix.getWidth(); x++)
			{
				if (!matrix.get(x, y)) continue;
				int start = x;
				while (x + 1 < matrix.getWidth() && matrix.get(x + 1, y)) x++;
				g.fillRect(start, y, x - start + 1, 1);
			}
		}
	}
}
