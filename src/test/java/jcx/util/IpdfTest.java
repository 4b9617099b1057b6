/*
 * Checks what `ipdf.genPDF` produces by reading the PDF back with the com.lowagie reader. Each
 * string in the array becomes one page, and a leading "~" starts a list of drawing commands
 * separated by ";". Page coordinates are expected with the y axis flipped against the page height.
 * Barcodes are checked separately: `ipdf.paint3` draws them onto an image and ZXing decodes it.
 * Password tests check the encryption and the printing permission.
 */
package jcx.util;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lowagie.text.pdf.CMapAwareDocumentFont;
import com.lowagie.text.pdf.PRIndirectReference;
import com.lowagie.text.pdf.PRTokeniser;
import com.lowagie.text.pdf.PdfContentParser;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;

/** ipdf.genPDF pages, barcodes and passwords. */
public class IpdfTest
{
	/**
	 * On a system that is not Windows, the backslashes are not separators, so this whole string
	 * names one file in the working folder.
	 */
	static final String FONT = "c:\\windows\\fonts\\simsun.ttc";

	/**
	 * The link is created only when the file is missing, because creating a symbolic link over an
	 * existing file throws.
	 */
	@BeforeClass
	public static void font() throws Exception
	{
		// the font ipdf looks for, as a link in the working folder (README)
		if (!new File(FONT).exists())
			Files.createSymbolicLink(Paths.get(FONT), Paths.get("/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc"));
	}

	/** The texts that the page's Tj operators show, read back through their font's ToUnicode map. */
	static List<String> texts(PdfReader reader) throws Exception
	{
		// This is the font dictionary of page 1, keyed by the names that the Tf operators use.
		PdfDictionary fonts = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT);
		PdfContentParser parser = new PdfContentParser(new PRTokeniser(reader.getPageContent(1)));
		List<String> texts = new ArrayList<String>();
		CMapAwareDocumentFont font = null;
		// `parse` fills `ops` with one instruction's operands followed by its operator, and the
		// loop ends when it returns an empty list.
		for (ArrayList ops = new ArrayList(); parser.parse(ops).size() > 0;)
		{
			String op = ops.get(ops.size() - 1).toString();
			// The first operand of Tf is the font's resource name. The font stays current for the
			// Tj instructions that follow.
			if (op.equals("Tf")) font = new CMapAwareDocumentFont((PRIndirectReference) fonts.get((PdfName) ops.get(0)));
			if (!op.equals("Tj")) continue;
			byte[] shown = ((PdfString) ops.get(0)).getBytes();
			texts.add(font.decode(shown, 0, shown.length));
		}
		return texts;
	}

	@Test
	public void pagesHoldTheDrawnCommands() throws Exception
	{
		// A 4 x 4 black PNG is written to the working folder for the image commands to load.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File("dot.png"));
		// The unknown command "bogus 1" sits between valid ones, and the later texts must still
		// appear. The second string has no "~" but still makes a second page.
		byte[] pdf = ipdf.genPDF(new String[] {"~line 10,20,110,20;box 10,30,50,40;fill 70,30,20,20;color 255,0,0;width 3;"
			+ "text 10,100,Hello PDF;bogus 1;fontsize 20;text 10,130,Big;font 標楷體,1,16;text 10,160,一貳三;"
			+ "image 10,200,20,20,dot.png;image 40,200,dot.png", "plain"}, 300, 400);
		PdfReader reader = new PdfReader(pdf);
		assertEquals(2, reader.getNumberOfPages());
		String page = new String(reader.getPageContent(1), "ISO-8859-1");
		// With a page height of 400, the line from (10,20) to (110,20) becomes 10 380 to 110 380,
		// and the box at (10,30) of size 50 x 40 spans y 370 to 330.
		assertTrue(page, page.contains("10 380 m\n110 380 l\nS"));
		assertTrue(page, page.contains("10 370 m\n60 370 l\n60 330 l\n10 330 l\n10 370 l\nh\nS"));
		// The red colour is set only after the fill, so it does not apply to the fill.
		assertTrue(page, page.contains("70 350 l\n70 370 l\nh\nf\n1 0 0 rg"));
		// Text y values 100, 130 and 160 become 300, 270 and 240. The sizes are the default 12,
		// then 20 from fontsize, then 16 from the font command.
		assertTrue(page, page.contains("/F1 12 Tf\n1 0 0 1 10 300 Tm") && page.contains("/F1 20 Tf\n1 0 0 1 10 270 Tm")
			&& page.contains("/F1 16 Tf\n1 0 0 1 10 240 Tm"));
		assertEquals(Arrays.asList("Hello PDF", "Big", "一貳三"), texts(reader));
		// The sized image is scaled to 20 x 20 with its bottom at 400 - 200 - 20 = 180. The
		// unsized one keeps the PNG's 4 x 4 size, with its bottom at 400 - 200 - 4 = 196.
		assertTrue(page, page.contains("q 20 0 0 20 10 180 cm /img0 Do Q") && page.contains("q 4 0 0 4 40 196 cm /img1 Do Q"));
	}

	static String decode(String commands) throws Exception
	{
		BufferedImage image = new BufferedImage(1080, 360, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 1080, 360);
		// The 1080 x 360 pixel canvas becomes 360 x 120 drawing units, so each unit covers three
		// pixels for the decoder.
		g.scale(3, 3);
		ipdf.paint3(g, "~fontsize 36;" + commands);
		// This reads packed RGB ints for the whole canvas, with a row stride of 1080.
		int[] pixels = image.getRGB(0, 0, 1080, 360, null, 0, 1080);
		Hashtable hints = new Hashtable();
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(1080, 360, pixels))), hints).getText();
	}

	@Test
	public void barcodesDrawTheEncodedData() throws Exception
	{
		// With no barcodetype, the test expects the data to decode back unchanged.
		assertEquals("ABC123", decode("barcode 60,20,ABC123"));
		assertEquals("Hello-128", decode("barcodetype 128;barcode 60,20,Hello-128"));
		// Twelve digits are given, and the decoded EAN-13 adds the check digit 7. Likewise, the
		// seven EAN-8 digits come back with the check digit 4.
		assertEquals("5901234123457", decode("barcodetype ean13;barcode 60,20,590123412345"));
		assertEquals("96385074", decode("barcodetype ean8;barcode 60,20,9638507"));
		assertEquals("PDF417 data", decode("barcodetype 417;barcode 60,20,PDF417 data"));
		String page = new String(new PdfReader(ipdf.genPDF(new String[] {"~barcodetype 128;barcode 20,20,X1"}, 200, 100)).getPageContent(1), "ISO-8859-1");
		// In the PDF, each bar is a separate filled path, so splitting on the fill operator must
		// give more than ten pieces.
		assertTrue(page, page.split("\nf\n").length > 10);
	}

	@Test
	public void passwordEncryptsThePdf() throws Exception
	{
		byte[] pdf = ipdf.genPDF(new String[] {"~line 1,1,5,5"}, 100, 100, "secret");
		try
		{
			// Opening without the password is expected to throw.
			new PdfReader(pdf);
			fail();
		}
		catch (java.io.IOException e)
		{
		}
		PdfReader reader = new PdfReader(pdf, "secret".getBytes());
		assertTrue(reader.isEncrypted());
		// The user password opens the file without owner permissions.
		assertFalse("the password opens the file, not its permissions", reader.isOpenedWithFullPermissions());
		assertEquals(PdfWriter.ALLOW_PRINTING, reader.getPermissions() & PdfWriter.ALLOW_PRINTING);
		// With the fifth argument false, the printing permission is cleared.
		reader = new PdfReader(ipdf.genPDF(new String[] {"~line 1,1,5,5"}, 100, 100, "secret", false), "secret".getBytes());
		assertEquals(0, reader.getPermissions() & PdfWriter.ALLOW_PRINTING);
	}
}
