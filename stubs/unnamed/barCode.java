/*
 * Stand-in for the barcode component that jcx.util.ipdf draws with, which no registry serves.
 * The bars are encoded by ZXing; the symbology numbers are those of ipdf.adjustBC.
 */
package unnamed;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

import com.google.zxing.EncodeHintType;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.OneDimensionalCodeWriter;

public class barCode
{
	public char Code128Set = 'B';
	public boolean checkCharacter = false;
	private int symbologyID = 0;
	private String dataToEncode = "";

	/**
	 * No text is drawn under the bars.
	 */
	public void setFont(Font font)
	{
	}

	/**
	 * 0 CODE 39, 13 CODE 128, 11 EAN 8, 10 EAN 13.
	 */
	public void setSymbologyID(int id)
	{
		symbologyID = id;
	}

	public void setDataToEncode(String data)
	{
		dataToEncode = data;
	}

	/**
	 * Draws the encoded bars across the rectangle.
	 */
	public void render(Graphics2D g, Rectangle r)
	{
		OneDimensionalCodeWriter writer = new Code39Writer();
		Hashtable hints = new Hashtable();
		if (symbologyID == 13)
		{
			writer = new Code128Writer();
			hints.put(EncodeHintType.FORCE_CODE_SET, String.valueOf(Code128Set));
		}
		else if (symbologyID == 11) writer = new EAN8Writer();
		else if (symbologyID == 10) writer = new EAN13Writer();
		boolean[] bars = writer.encode(dataToEncode, hints);
		double module = r.getWidth() / bars.length;
		for (int i = 0; i < bars.length; i++)
		{
			if (!bars[i]) continue;
			int start = i;
			while (i + 1 < bars.length && bars[i + 1]) i++;
			g.fill(new Rectangle2D.Double(r.x + start * module, r.y, (i - start + 1) * module, r.height));
		}
	}
}
