/*
 * Turns page strings written in a small drawing-command language into an in-memory PDF through
 * iText. genPDF opens a document of the given page size, optionally encrypts it, and for each
 * string creates a Graphics drawing into the PDF, with this class as font mapper, and passes it to
 * paint3. paint3 splits a string into commands, tokenizes each with cut, and draws lines,
 * rectangles, text, images and barcodes, carrying colour, font, stroke and barcode type from one
 * command to the next. Image bytes come from getByte and are cached per path; awtToPdf maps AWT
 * fonts to embedded Windows TrueType fonts under the folder getWinDir finds, caching them.
 */
package jcx.util;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Font;
import java.awt.Graphics;

import unnamed.barCode;
import unnamed.barCode2D;

public class ipdf implements FontMapper
{
	/**
	 * Resolved once at class load; every font path in awtToPdf is built from it.
	 */
	static String win_dir = getWinDir();
	/**
	 * Keyed by Font.toString(), which includes name, style and size, so each distinct size gets
	 * its own entry even though it maps to the same file.
	 */
	static java.util.Hashtable fonts = new java.util.Hashtable();
	/**
	 * Maps an image path to its Image, or to "" when no file was found, so a missing file is not
	 * searched again while the key stays in the map.
	 */
	static java.util.WeakHashMap IMAGE_CACHE = new java.util.WeakHashMap();

	/**
	 * Ignores both arguments and always answers a plain 12-point Dialog font.
	 */
	public java.awt.Font pdfToAwt(BaseFont font, int style)
	{
		return new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12);
	}

	/**
	  *  將多頁 pdf 字串轉為 byte 陣列
	  */
	public static byte[] genPDF(String args[],int pagewidth,int pageheight) throws Exception
	{
		// No password, so the PDF is not encrypted.
		return genPDF(args, pagewidth, pageheight, null);
	}
	public static byte[] genPDF(String args[], int pagewidth, int pageheight, String password) throws Exception
	{
		// With a password, printing stays allowed by default.
		return genPDF(args, pagewidth, pageheight, password, true);
	}
	public static byte[] genPDF(String args[], int pagewidth, int pageheight, String password, boolean isAllowPrinting) throws Exception
	{
		java.io.ByteArrayOutputStream baos=new java.io.ByteArrayOutputStream();
		com.lowagie.text.Document document =
				new com.lowagie.text.Document(new com.lowagie.text.Rectangle(pagewidth, pageheight));

		try {

			PdfWriter pdfWriter=com.lowagie.text.pdf.PdfWriter.getInstance(document, baos);
			// The password becomes the user password, no owner password is given, and the
			// permissions are either printing only or nothing.
			if(password!=null) {
				if(isAllowPrinting) 
					pdfWriter.setEncryption(true, password, null, PdfWriter.ALLOW_PRINTING);
				else 
					pdfWriter.setEncryption(true, password, null, 0);
			}
			document.open();
			for(int i=0; i<args.length; i++)
			{
				// A fresh Graphics per page, each mapped through a new ipdf, so text fonts are
				// resolved by awtToPdf.
				Graphics d2 = pdfWriter.getDirectContent().createGraphics(pagewidth,pageheight,new ipdf());
				// A null entry is drawn as an empty string, giving a blank page rather than a
				// failure.
				if( args[i]==null) args[i]="";
				ipdf.paint3( d2, args[i]);
				// Disposing before newPage writes this page's drawing onto the current page.
				d2.dispose();
				// Pages are added only between strings: three strings give two newPage calls and
				// three pages.
				if( i != args.length-1) document.newPage();
			}
			document.close();
		}
		catch(Exception e) {
			// The error is logged and rethrown, so a caller never gets a partial PDF.
			e.printStackTrace();
			System.err.println( "PDF error: " + e.toString() );
			throw e;
		}

		return baos.toByteArray();
	}

	/**
	 * Any encoding other than the three named ones leaves symbology 0, the value used for CODE 39.
	 */
	public static void adjustBC( barCode barCode1, String encoding)
	{
		int symbologyID=0;
		if(encoding.equals("CODE 128"))
		{
			symbologyID=13;
			barCode1.Code128Set = 'B';
			barCode1.checkCharacter=true;
		}
		else if(encoding.equals("CODE 39"))
			symbologyID=0;
		else if(encoding.equals("EAN 8"))
		{
			symbologyID=11;
			barCode1.Code128Set = 'B';
			barCode1.checkCharacter=true;
		}
		else if(encoding.equals("EAN 13"))
		{
			symbologyID=10;
			barCode1.Code128Set = 'B';
			barCode1.checkCharacter=true;
		}
		barCode1.setSymbologyID(symbologyID);
	}

	/**
	  * 畫出PDF的繪圖指令
	  */
	static void paint3(java.awt.Graphics g2, String contents) {
		java.awt.Graphics2D d2=(java.awt.Graphics2D) g2;
		d2.setColor(java.awt.Color.black);
		// Strings without a leading "~" draw nothing.
		if (contents.startsWith("~")) {
			String token = contents.substring(1);
			// Commands are separated by ';', CR or LF; StringTokenizer drops empty pieces.
			java.util.StringTokenizer st = new java.util.StringTokenizer(token, "\r\n;");
			String barcodetype="CODE 39";
			while (st.hasMoreTokens()) {
				token = st.nextToken();
				if (token.startsWith("~")) continue;

				String cmd[]=cut(token);
				if(cmd.length==0) continue;
				// Each command fails on its own: a bad number or missing argument is logged and
				// the following commands still run.
				try {
					cmd[0] = cmd[0].toLowerCase();
					if (cmd[0].equals("line")) {
						d2.drawLine(Integer.parseInt(cmd[1]),
												Integer.parseInt(cmd[2]), Integer.parseInt(cmd[3]),
												Integer.parseInt(cmd[4]));
					}
					else if (cmd[0].equals("box")) {
						d2.drawRect(Integer.parseInt(cmd[1]),
												Integer.parseInt(cmd[2]), Integer.parseInt(cmd[3]),
												Integer.parseInt(cmd[4]));
					}
					else if (cmd[0].equals("fill")) {
						d2.fillRect(Integer.parseInt(cmd[1]),
												Integer.parseInt(cmd[2]), Integer.parseInt(cmd[3]),
												Integer.parseInt(cmd[4]));
					}
					else if (cmd[0].equals("text")) {
						int x=Integer.parseInt(cmd[1]);
						int y=Integer.parseInt(cmd[2]);
						// y is the text baseline; the text may contain spaces and commas because
						// cut keeps them in the last field.
						d2.drawString(cmd[3], x,y);
					}
					else if (cmd[0].equals("barcodetype")) {
						// An unrecognized name is kept lowercased, so it falls to the
						// one-dimensional branch and adjustBC leaves symbology 0.
						barcodetype=cmd[1].toLowerCase();
						if( barcodetype.equals("code39") || barcodetype.equals("39")) barcodetype="CODE 39";
						else if( barcodetype.equals("code128") || barcodetype.equals("128")) barcodetype="CODE 128";
						else if( barcodetype.equals("ean8") || barcodetype.equals("8")) barcodetype="EAN 8";
						else if( barcodetype.equals("ean13") || barcodetype.equals("13")) barcodetype="EAN 13";
						else if( barcodetype.equals("pdf417") || barcodetype.equals("417")) barcodetype="PDF417";
					}
					else if (cmd[0].equals("barcode")) {
						int x=Integer.parseInt(cmd[1]);
						int y=Integer.parseInt(cmd[2]);
						String encoding=cmd[3];
						if( barcodetype.equals("PDF417")) {
							barCode2D barCode2D = new barCode2D();
							barCode2D.setCode(encoding);
							g2.translate( x, y);
							barCode2D.print(g2);
							g2.translate( -x, -y);
						}
						else {
							barCode barCode1 = new barCode();
							barCode1.setFont(null);
							adjustBC( barCode1 , barcodetype);
							barCode1.setDataToEncode(encoding);
	
							// The barcode is drawn in a 120x36 box scaled by fontsize/18: with a
							// 9-point font it comes out 60x18.
							int fontsize = g2.getFont().getSize();

							g2.translate( x, y);
							d2.scale(fontsize * 1.0 / 18.0, fontsize * 1.0 / 18.0);
							try{
								barCode1.render(d2, new java.awt.Rectangle( 0,0,120,36) );
							}
							catch( Exception e) { e.printStackTrace();}

							// Undoes the scale before translating back, so later commands draw at
							// the original coordinates.
							d2.scale( 18.0 / fontsize, 18.0 / fontsize);
							g2.translate( -x, -y);
						}
					}
					else if (cmd[0].equals("color")) {
						int r = Integer.parseInt(cmd[1]);
						int g = Integer.parseInt(cmd[2]);
						int b = Integer.parseInt(cmd[3]);
						g2.setColor(new java.awt.Color(r, g, b));
					}
					else if (cmd[0].equals("image")) {
						// Six tokens mean x, y, width, height and path, drawn scaled; otherwise x,
						// y and path, drawn at natural size.
						if (cmd.length == 6) {
							int x = Integer.parseInt(cmd[1]);
							int y = Integer.parseInt(cmd[2]);
							int w = Integer.parseInt(cmd[3]);
							int h = Integer.parseInt(cmd[4]);
							Object img = IMAGE_CACHE.get(cmd[5]);
							if (img == null) {
								byte data[] = getByte(cmd[5]);
								if (data == null) data = getByte(cmd[5]);
								if (data != null) {
									img = new javax.swing.ImageIcon(data).getImage();
									IMAGE_CACHE.put(cmd[5], img);
								}
								else IMAGE_CACHE.put(cmd[5], "");
							}
							if (img instanceof java.awt.Image)
								g2.drawImage( (java.awt.Image) img, x, y, w, h, null);
						}
						else {
							int x = Integer.parseInt(cmd[1]);
							int y = Integer.parseInt(cmd[2]);
							Object img = IMAGE_CACHE.get(cmd[3]);
							if (img == null) {
								byte data[] = getByte(cmd[3]);
								if (data == null && cmd.length>=6) data = getByte(cmd[5]);
								if (data != null) {
									img = new javax.swing.ImageIcon(data).getImage();
									IMAGE_CACHE.put(cmd[3], img);
								}
								else IMAGE_CACHE.put(cmd[3], "");
							}
							if (img instanceof java.awt.Image)
								g2.drawImage( (java.awt.Image) img, x, y, null);
						}
					} else if (cmd[0].equals("font")) {
						// Style is the AWT style int, such as 0 plain or 1 bold.
						int style = Integer.parseInt(cmd[2]);
						int fontsize = Integer.parseInt(cmd[3]);
						g2.setFont(new java.awt.Font(cmd[1], style, fontsize));
					}	else if (cmd[0].equals("fontsize")) {
						int fontsize = Integer.parseInt(cmd[1]);
						// Keeps the current family and style and changes only the size; "size"
						// below does the same.
						g2.setFont( g2.getFont().deriveFont( (float)fontsize));
					}	else if (cmd[0].equals("size")) {
						int fontsize = Integer.parseInt(cmd[1]);
						g2.setFont( g2.getFont().deriveFont( (float)fontsize));
					}	else if (cmd[0].equals("width")) {
						int w = Integer.parseInt(cmd[1]);
						// Affects every later line and box outline on this page.
						d2.setStroke(new java.awt.BasicStroke(w, java.awt.BasicStroke.CAP_ROUND,java.awt.BasicStroke.JOIN_ROUND));
					}
					else {
						// "height=" tokens are accepted silently; any other unknown command is
						// logged.
						if( !token.startsWith("height=")) System.err.println( "command "+token+" unknown!");
					}
				}catch(Exception e) {
					System.err.println( "command "+token+" exception!");
					e.printStackTrace();
				}
			}
		}
	}
	public static byte[] getByte(String imagFullFilePath) throws Exception
	{
 		java.io.File f=new java.io.File(imagFullFilePath);
		// Falls back to the same path under "babylon/" relative to the working directory; null
		// means neither exists.
		if(!f.exists()) f=new java.io.File("babylon/"+imagFullFilePath);
		if( !f.exists()) {
			return null;
		}
		java.io.FileInputStream fis=new java.io.FileInputStream(f);

		int len=0;
		byte data[]=new byte[1024];
		java.io.ByteArrayOutputStream baos=new java.io.ByteArrayOutputStream();
		while((len=fis.read(data))!=-1)
			baos.write(data,0,len);
		fis.close();
		return baos.toByteArray();
	}

	/**
	 * Writes a one-page US Letter (612x792 points) sample to a.pdf in the working directory.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("Hello World!");
		String contents = "~height=60;" +
			"color 0,0,0;" +
			"line 30,100,30,0;" +
			"font 標楷體,1,20;" +
			"text 5,155,QA1一貳"+(char)0xe000+(char)0xe006+"三四五六七八;";
		byte[] data = ipdf.genPDF(new String[] {
		contents
                }, 612, 792);
		java.io.FileOutputStream fos = new java.io.FileOutputStream("a.pdf");
		fos.write(data);
		fos.close();
	}

	public BaseFont awtToPdf(Font font) {
		try {
			BaseFont baseFont = ( BaseFont)fonts.get(font.toString());
			if( baseFont==null)
			{
				// Uses kaiu.ttf, falling back to the first face of simsun.ttc if creating it
				// throws.
				if( font.getName().equals( "標楷體"))
				{
					try {
						baseFont = BaseFont.createFont(win_dir+"\\fonts\\kaiu.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
					}catch( Exception e) {
						baseFont = BaseFont.createFont(win_dir+"\\fonts\\simsun.ttc,0"
							, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
					}
				}
				else
				{
					// Every other font name maps to the same face, from mingliu.ttc when present,
					// else simsun.ttc.
					java.io.File mingliu=new java.io.File( win_dir+"\\fonts\\mingliu.ttc");
					if( mingliu.exists() )
						baseFont = BaseFont.createFont(win_dir+"\\fonts\\mingliu.ttc,0"
							, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
					else	 baseFont = BaseFont.createFont(win_dir+"\\fonts\\simsun.ttc,0"
							, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
				}

				fonts.put( font.toString(), baseFont);
			}

			return baseFont;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	static String getWinDir()
	{
		// Drives c to i are tried in order; the first Windows folder whose fonts folder holds one
		// of the three font files wins, else c:\windows.
		String dirs[]={
			"c:\\windows"
			,"c:\\winnt"
			,"d:\\windows"
			,"d:\\winnt"
			,"e:\\windows"
			,"e:\\winnt"
			,"f:\\windows"
			,"f:\\winnt"
			,"g:\\windows"
			,"g:\\winnt"
			,"h:\\windows"
			,"h:\\winnt"
			,"i:\\windows"
			,"i:\\winnt"
			};
		for( int i=0; i<dirs.length; i++)
			{
				java.io.File windows = new java.io.File( dirs[i]+"\\fonts\\");
				if ( windows.exists() ) {
					java.io.File kaiu=new java.io.File( dirs[i]+"\\fonts\\kaiu.ttf");
					java.io.File mingliu=new java.io.File( dirs[i]+"\\fonts\\mingliu.ttc");
					java.io.File simsun=new java.io.File( dirs[i]+"\\fonts\\simsun.ttc");
					if( kaiu.exists() || mingliu.exists() || simsun.exists() ) {

						return dirs[i];
					}
				}
			}
		return dirs[0];
	}
	/**
	 * Splits a command on spaces and commas, skipping spaces right after a separator; the last
	 * token is always added.
	 */
	private static String[] cut(String contents) {
		java.util.Vector v = new java.util.Vector();
		String token = "";
		String c = "";
		for (int i = 0; i < contents.length(); i++) {
			char cc = contents.charAt(i);
			if ( (cc == ' ' || cc == ',') && token.length() != 0) {
				// Once text or barcode has three tokens, or image five, separators are kept, so
				// "text 5,155,Hello, world" gives "text", "5", "155", "Hello, world".
				if( c.equals("text") && v.size()==3) token += cc;
				else if( c.equals("barcode") && v.size()==3) token += cc;
				else if( c.equals("image") && v.size()==5) token += cc;
				else {
					v.addElement(token);
					if (c.length() == 0)c = token;
					token = "";
				}
			}
			else if (cc != ' ' || token.length() != 0) token += cc;
		}
		v.addElement(token);
		String ret[] = new String[v.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (String)v.elementAt(i);
		return ret;
	}

}
