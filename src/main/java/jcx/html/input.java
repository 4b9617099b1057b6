/*
 * Builds the markup for HTML form controls and links, either returning it as a String or writing
 * it straight to an output stream, and reads submitted form values. Each argument is placed into
 * the markup exactly as given, inside single-quoted attributes or as element text, with nothing
 * escaped here. Most writing overloads take the stream from the servlet's getOutputStream and end
 * the tag with println; hidden, select and the DataOutputStream form of text use writeBytes and
 * add no line break. The getParam overloads look names up exactly as given and return marker
 * strings instead of null.
 */
package jcx.html;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

import jcx.servlet.Servlet;

import netscape.server.applet.HttpApplet;

public class input
{
	/**
	 * Unlike decodeHtml.getParam the name is not upper-cased, and a missing key yields the marker
	 * "not_found" rather than "". A null table is not caught here and throws NullPointerException.
	 */
	public static String getParam2(Hashtable ht  ,String inputName)
	{

		String inputValue=(String)ht.get(inputName);
		if(inputValue==null) 
			inputValue="not_found";
		return( inputValue );
	}

	public static String reset(String bvalue)
	{
		return("<INPUT TYPE='reset' VALUE='"+bvalue+"'>");
	}

	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來傳回reset按鈕的格式<br>
	* &nbsp;&nbsp;bvalue -- reset的字串,也就是出現在此按鈕上的字串
	**/

	public static void reset(Servlet servlet,String bvalue) throws IOException				
	{	
		// Writes the same tag that reset(String) returns, followed by a line separator.
		PrintStream out=servlet.getOutputStream();
		out.println("<INPUT TYPE='reset' VALUE='"+bvalue+"'>");
	}
	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來輸出reset按鈕的方法<br>
	* &nbsp;&nbsp;servlet  -- print 出去的地方<br>
	* &nbsp;&nbsp;bvalue -- reset的字串,也就是出現在此按鈕上的字串
	**/

	public static String hidden(String bname,String bvalue)
	{
		return("<INPUT TYPE='hidden' NAME='"+bname+"' VALUE='"+bvalue+"'>");
	}
	
	public static void hidden(Servlet servlet,String bname,String bvalue)  throws IOException				
	{	
		PrintStream out=servlet.getOutputStream();
		// writeBytes sends only the low byte of each char and adds no trailing newline, unlike the
		// println overloads.
		DataOutputStream clh = new DataOutputStream(out);
		clh.writeBytes("<INPUT TYPE='hidden' NAME='"+bname+"' VALUE='"+bvalue+"'>");
	}
	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來輸出hidden欄位的方法<br>
	* &nbsp;&nbsp;servlet  -- print 出去的地方<br>
	* &nbsp;&nbsp;bname -- hidden的名字<br>
	* &nbsp;&nbsp;bvalue -- hidden的值
	**/
	

	public static String image_button(String imgsrc)
	{
		return("<INPUT TYPE='image' SRC='"+imgsrc+"'>");
	}
	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來傳回image_button按鈕的方法<br>
	* &nbsp;&nbsp;imgsrc -- 使用的圖片路徑名字<br>
	**/

	public static void image_button(Servlet servlet,String imgsrc) throws IOException				
	{
		PrintStream out=servlet.getOutputStream();
		out.println("<INPUT TYPE='image' SRC='"+imgsrc+"'>");
	}
	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來輸出image_button按鈕的方法<br>
	* &nbsp;&nbsp;servlet  -- print 出去的地方<br>
	* &nbsp;&nbsp;imgsrc -- 使用的圖片路徑名字<br>
	**/

	public static String select(Servlet servlet,String dhname,String ca[][],int defaultvalue) throws IOException				
	{	
		// Status comes back as a string: "-1" when any row of ca does not hold exactly two
		// entries, "1" once the list is written.
		String errmsg="-1";
		PrintStream out=servlet.getOutputStream();
		DataOutputStream clh = new DataOutputStream(out);
		// The whole list is built in memory and written only at the end, so a malformed row
		// returns "-1" before anything reaches the stream.
		String outputstr="";
		outputstr+="<SELECT NAME='"+dhname+"' SIZE='1'>";
		// With 1 a blank option is added first and selected; any other value adds no blank and
		// marks no option selected.
		if(defaultvalue==1) // means select is blanked
		{
			outputstr+=" <OPTION VALUE='' SELECTED >";
		}

		// Example: ca = {{"A","Apple"},{"B","Pear"}} with defaultvalue 0 writes <SELECT NAME='n'
		// SIZE='1'><OPTION VALUE='A' >Apple<OPTION VALUE='B' >Pear</SELECT>.
		for(int i=0;i<ca.length;i++)
		{
			if(ca[i].length!=2) 
			{
				return(errmsg);
			}
			outputstr+="<OPTION VALUE='"+ca[i][0]+"' ";
			outputstr+=">"+ca[i][1];
		}
		outputstr+="</SELECT>";
		clh.writeBytes(outputstr);
		return("1");
	}
	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來輸出select下拉選單,成功傳回"1",格式錯誤傳回"-1"<br>
	* &nbsp;&nbsp;servlet  -- print 出去的地方<br>
	* &nbsp;&nbsp;dhname -- select的名字<br>
	* &nbsp;&nbsp;ca -- 選項,每列為{值,文字}<br>
	* &nbsp;&nbsp;defaultvalue -- 為1時加入空白的預設選項<br>
	**/
	
	public static String checkbox(String cb[][])
	{
		String res=new String("");
		String errmsg="0";
	
		// Row 0 holds settings and only cb[0][0] is read: "1" adds <BR> after every box. Boxes
		// come from row 1 onward as {name, label, value, checked flag}; a cb with no rows or only
		// row 0 returns "" without reading row 0.
		for(int j=1;j<cb.length;j++)
		{
			// A row without exactly four entries returns "0" and discards the markup built so far.
			if(cb[j].length!=4) 
			{
				return(errmsg);
			}
			// Only the exact string "1" checks the box; {"cb_1","Red","r","1"} gives <INPUT
			// TYPE='checkbox' NAME='cb_1' VALUE='r' CHECKED>Red.
			if(cb[j][3].equals("1"))
			{
				res+="<INPUT TYPE='checkbox' NAME='"+cb[j][0]+"' VALUE='"+cb[j][2]+"' CHECKED>"+cb[j][1];
				if(cb[0][0].equals("1"))
				{
					res+="<BR>";
				}
			}
			else
			{
				res+="<INPUT TYPE='checkbox' NAME='"+cb[j][0]+"' VALUE='"+cb[j][2]+"'>"+cb[j][1];
				if(cb[0][0].equals("1"))
				{
					res+="<BR>";
				}
			}
		}	
		return(res);
	}
	/** 
	* <xmp>使用方法:
		String cb[][]={
			{"0","<BR>"},             <--- 是否要換行
			{"cb_1","cb_str_1","cb_value_1","1"},                  <--- "如果最後是'1'就表示預設勾選
			{"cb_2","cb_str_2","cb_value_2","0"}           "
			{"cb_3","cb_str_3","cb_value_3","0"}           "
		}

		input.checkbox(cb);
      </xmp>
	**/


  public static String anchor(String a_url,String a_str,String a_target)
	{
		// Argument order is url, link text, target: anchor("a.htm","Go","_top") gives <A
		// HREF='a.htm' TARGET='_top'>Go</a>.
		return("<A HREF='"+a_url+"' TARGET='"+a_target+"'>"+a_str+"</a>");
	}

	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來傳回一個連結訊息的連結字串<br>
	* &nbsp;&nbsp;a_url -- 連結的路徑<br>
	* &nbsp;&nbsp;a_str -- 連結的文字<br>
	* &nbsp;&nbsp;a_target -- 連結的target<br>
	**/
	public static String getParam(Servlet servlet,String inputName)
	{
		try{
			// Any exception, including one from a null servlet or null form data, becomes
			// "io_error", so three outcomes come back as strings: the value, "not_found" or
			// "io_error".
			String inputValue= (String)servlet.getFormData().get(inputName);
			
			if(inputValue == null) 
				inputValue="not_found";
			return( inputValue );
		}catch(Exception e)
		{
			return("io_error");
		}
	}
	public static String getParam(HttpApplet servlet,String inputName)
	{
	
		try{
			// Same lookup and markers as the Servlet overload, reading from the HttpApplet's form
			// data.
			String inputValue= (String)servlet.getFormData().get(inputName);
			
			if(inputValue == null) 
				inputValue="not_found";
			return( inputValue );
		}catch(Exception e)
		{
			return("io_error");
		}
	}
	
	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來傳回搜集由Servlet input傳回的參數<br>
	* &nbsp;&nbsp;servlet  -- servlet<br>
	* &nbsp;&nbsp;inputName -- 欲取回的參數名字<br>
	**/
	

	
	public static String text(String tname,String tsize,String tlen,String tvalue)
	{
		// SIZE and MAXLENGTH go out unquoted, unlike NAME and VALUE: text("q","10","20","") gives
		// <INPUT TYPE='text' NAME='q' VALUE='' SIZE=10 MAXLENGTH=20>.
		return("<INPUT TYPE='text' NAME='"+tname+"' VALUE='"+tvalue+"' SIZE="+tsize+" MAXLENGTH="+tlen+">");
	}	

	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來傳回一個text字串<br>
	* &nbsp;&nbsp;tname  -- text# 物件的名字<br>
	* &nbsp;&nbsp;tsize -- size的大小<br>
	* &nbsp;&nbsp;tlen -- text #能輸入的最大值<br>
	* &nbsp;&nbsp;tvalue -- text預設的內容<br>
	**/

	

	public static void text(DataOutputStream out ,String tname,String tsize,String tlen,String tvalue) throws IOException				
	{
		// Writes to the caller's stream rather than a servlet's, and with writeBytes no line break
		// follows the tag.
		out.writeBytes("<INPUT TYPE='text' NAME='"+tname+"' VALUE='"+tvalue+"' SIZE="+tsize+" MAXLENGTH="+tlen+">");

	}	
	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來輸出一個text字串<br>
	* &nbsp;&nbsp;out  -- print 出去的地方<br>
	* &nbsp;&nbsp;tname  -- text# 物件的名字<br>
	* &nbsp;&nbsp;tsize -- size的大小<br>
	* &nbsp;&nbsp;tlen -- text #能輸入的最大值<br>
	* &nbsp;&nbsp;tvalue -- text預設的內容<br>
	**/

	public static String password(String tname,String tsize,String tlen)
	{
		// No VALUE attribute is written, so the field starts empty.
		return("<INPUT TYPE='password' NAME='"+tname+"' SIZE="+tsize+" MAXLENGTH="+tlen+">");
	}	

	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來傳回一個password字串<br>
	* &nbsp;&nbsp;tname  -- password# 物件的名字<br>
	* &nbsp;&nbsp;tsize -- size的大小<br>
	* &nbsp;&nbsp;tlen -- password #能輸入的最大值<br>
	**/

	public static void password(Servlet servlet ,String tname,String tsize,String tlen) throws IOException				
	{	
		PrintStream out=servlet.getOutputStream();
		out.println("<INPUT TYPE='password' NAME='"+tname+"' SIZE="+tsize+" MAXLENGTH="+tlen+">");
	}	
	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來輸出一個password欄位<br>
	* &nbsp;&nbsp;servlet  -- print 出去的地方<br>
	* &nbsp;&nbsp;tname  -- password# 物件的名字<br>
	* &nbsp;&nbsp;tsize -- size的大小<br>
	* &nbsp;&nbsp;tlen -- password #能輸入的最大值<br>
	**/

	public static String file(String fname)
	{
		return("<INPUT TYPE='file' NAME='"+fname+"'>");
	}	

	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來傳回一個file的字串<br>
	* &nbsp;&nbsp;fname  -- file# 物件的名字<br>
	**/

	public static void file(Servlet servlet , String fname) throws IOException				
	{	
		PrintStream out=servlet.getOutputStream();
		out.println("<INPUT TYPE='file' NAME='"+fname+"'>");
	}
	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來輸入一個file欄位<br>
	* &nbsp;&nbsp;servlet  -- print 出去的地方<br>
	* &nbsp;&nbsp;fname  -- file# 物件的名字<br>
	**/
	
	
	public static String textarea(String taname,String taewigth,String taeheight)
	{
		// taewigth is written as ROWS and taeheight as COLS: textarea("t","5","40") gives
		// <TEXTAREA NAME='t' ROWS=5 COLS=40></TEXTAREA>.
		return("<TEXTAREA NAME='"+taname+"' ROWS="+taewigth+" COLS="+taeheight+"></TEXTAREA>");
	}	

	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來傳回一個textarea的字串<br>
	* &nbsp;&nbsp;taname  -- text# 物件的名字<br>
	* &nbsp;&nbsp;taewigth -- ROWS<br>
	* &nbsp;&nbsp;taeheight -- COLS<br>
	**/

	public static void textarea(Servlet servlet ,String taname,String tewigth,String teheight) throws IOException				
	{	
      PrintStream out=servlet.getOutputStream();
		out.println("<TEXTAREA NAME='"+taname+"' ROWS="+tewigth+" COLS="+teheight+"></TEXTAREA>");
	}

	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來輸出一個textarea的字串<br>
	* &nbsp;&nbsp;servlet  -- print 出去的地方<br>
	* &nbsp;&nbsp;taname  -- text# 物件的名字<br>
	* &nbsp;&nbsp;tewigth -- ROWS<br>
	* &nbsp;&nbsp;teheight -- COLS<br>
	**/

	public static String textarea(String taname,String taewigth,String taeheight,String areavalue)
	{
		// areavalue becomes the element's text, which is the box's initial content.
		return("<TEXTAREA NAME='"+taname+"' ROWS="+taewigth+" COLS="+taeheight+">"+areavalue+"</TEXTAREA>");
	}
	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來傳回一個textarea的字串<br>
	* &nbsp;&nbsp;taname  -- text# 物件的名字<br>
	* &nbsp;&nbsp;taewigth -- ROWS<br>
	* &nbsp;&nbsp;taeheight -- COLS<br>
	* &nbsp;&nbsp;areavalue -- text預設的內容<br>
	**/

	
	public static void textarea(Servlet servlet , String taname,String taewigth,String taeheight,String areavalue) throws IOException				
	{	
		PrintStream out=servlet.getOutputStream();
		out.println("<TEXTAREA NAME='"+taname+"' ROWS="+taewigth+" COLS="+taeheight+">"+areavalue+"</TEXTAREA>");
	}

	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來輸出一個textarea的字串<br>
	* &nbsp;&nbsp;servlet  -- print 出去的地方<br>
	* &nbsp;&nbsp;taname  -- text# 物件的名字<br>
	* &nbsp;&nbsp;taewigth -- ROWS<br>
	* &nbsp;&nbsp;taeheight -- COLS<br>
	* &nbsp;&nbsp;areavalue -- text預設的內容<br>
	**/


	
	public static void back(PrintStream out,String picture_name)	
	{
		// Two line breaks precede a linked image whose click runs window.history.back();
		// picture_name is the image source.
		out.println("<br><br><A HREF='#' onClick='window.history.back()' ><img src='"+
		picture_name+
		"' ></A>");
	}

	


	
	public static String submit(String bvalue)
	{
		return("<INPUT TYPE='submit' VALUE='"+bvalue+"'>");
	}
	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來傳回submit按鈕的方法<br>
	* &nbsp;&nbsp;bvalue -- submit的字串,也就是出現在此按鈕上的字串
	**/
	public static void submit(Servlet servlet,String bvalue)  throws IOException				
	{	
		PrintStream out=servlet.getOutputStream();
		out.println("<INPUT TYPE='submit' VALUE='"+bvalue+"'>");
	}

	/** 
	* Description:<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此method是用來輸入submit按鈕<br>
	* &nbsp;&nbsp;servlet  -- print 出去的地方<br>
	* &nbsp;&nbsp;bvalue -- submit的字串,也就是出現在此按鈕上的字串
	**/

	public static void back_button(PrintStream out,String bvalue)	
	{
		// A plain button rather than a submit, so clicking it steps back in the browser history
		// without sending the form.
		out.println("<input type='button' onClick='window.history.back()' VALUE='"+bvalue+"'>");
	}

	
}
