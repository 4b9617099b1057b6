/*
 * Streams a text file to the output with each '%%name%%' placeholder replaced by that form value,
 * HTML-escaped. putHtml refuses paths containing certain directory segments, reads the whole file
 * into memory, then scans it byte by byte, asking getParam for each name; every other byte goes
 * out unchanged. File and read errors print a message on the same stream instead of throwing.
 */
package jcx.html;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

public class decodeHtml
{

	/**
	 * The key is upper-cased before lookup, so 'name' finds an entry stored as 'NAME'; a missing
	 * key, a null table or a null name all give "" instead of null.
	 */
	public static String getParam(Hashtable formData,String inputName)
	{
		String inputValue="";
		try
		{
			inputValue=(String)formData.get(inputName.toUpperCase());
		}
		catch(NullPointerException e)
		{
			inputValue="";
		}
		
		if(inputValue==null) 
			inputValue="";
		return( inputValue );
	}
	

	/** 
	* param:<br>
	*<xmp>PrintStream out  ->要送出的Stream
	*Hashtable formData ->表頭
	* String path      ->要拆解的檔案路徑 </xmp>
	* Description:<br> 
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;將含有'%%參數%%'轉成formData參數的資料內容(格式須為 '%%參數%%')<br>
	* &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;應用在文件內容轉換<br>
	**/
	public static void putHtml(PrintStream out,Hashtable formData,String path)
	{
		try 
		{	
			// 路徑要用/，不可用\
			String temp_path=path.replace('\\', '/');
			// 系統或程式目錄下的檔案不予讀取
			if(
				temp_path.indexOf("/jc/")==-1 &&
				temp_path.indexOf("/jc_s/")==-1 &&
				temp_path.indexOf("/etc/")==-1 &&
				temp_path.indexOf("/windows/")==-1 &&
				temp_path.indexOf("/winnt/")==-1 &&
				temp_path.indexOf("/var/")==-1 &&
				temp_path.indexOf("/bin/")==-1 &&
				temp_path.indexOf("/sbin/")==-1
			  )	
			{
				File f = new File(path);
				FileInputStream fi=new FileInputStream(f);
				int i=0;
				// Sized to the file's length once; read may return fewer bytes than asked, so the
				// loop keeps asking for the rest until the buffer is full or read returns -1.
				byte bb[]=new byte[(int)f.length()];
				byte b[]=new byte[1];
				int offset=0;
				int byteread=0;
				try
				{
					while((byteread=fi.read(bb,offset,bb.length-offset))!=bb.length)
					{
						if(byteread==-1) 
							break;
						offset+=byteread;
						if(offset>=bb.length)
							break;	
					}
				}
				finally
				{
					fi.close();
				}
				DataOutputStream td=new DataOutputStream(out);
				int start=0,pos=0,recStart=0;
				String sc = "%";
				int tmpint=0;
				String param="",tmpstr="";
				try 
				{ 	
					// Example: 'a%%NAME%%b' with NAME mapped to 'x<y' writes 'ax&lt;yb', while
					// '%d' and a '%' that ends the file pass through unchanged.
					while(pos < bb.length)
					{
						b[0] = bb[pos++];
						if(b[0] == '%')
						{
							if(pos >= bb.length)	{ td.writeByte((int)'%'); break; }
							b[0] = bb[pos++];
							if(b[0] == '%')
							{
								param="";
								
								// If the file ends before the closing '%%', the collected name is
								// dropped and nothing is written for it.
								while(pos < bb.length)
								{
									b[0] = bb[pos++];
									if(b[0] == '%')
									{
										if(pos >= bb.length)	break;
										b[0] = bb[pos++];
										if(b[0] == '%')
										{
											td.writeBytes(htmlEscape(getParam(formData,param)));
											break;
										}										
										// A lone '%' stays part of the name, so '%%A%B%%' looks up
										// 'A%B'.
										param+='%';
									}
									param+=(char)b[0];													
								}
							}
							else
							{
								td.writeByte((int)'%');
								td.writeByte((int)b[0]);
							}						
						}
						else
						{
							td.writeByte((int)b[0]);
						}					
					}
				}
				catch(NullPointerException e)
				{
				}
				catch(EOFException e)
				{
				}

				catch(IOException e)
				{
					out.println("檔案 "+path+" 讀取時發生錯誤");
				}
				catch(Exception e)
				{
					out.println("Exception="+e);
				}
			}
			else
				out.println("檔案 "+path+" 無法讀取");
		}
		catch (FileNotFoundException e) //未找到檔案
		{
			out.println("檔案 "+path+" 不存在");
		}	
		catch (IOException e)
		{
			out.println("檔案 "+path+" 讀取時發生錯誤");
		}
                catch(Exception e)
                {
                        out.println("Exception="+e);
                }
	}
		
	/**
	* Writes the characters that HTML gives a meaning to as entities, so a form value shows as text.
	**/
	private static String htmlEscape(String s)
	{
		// '&' goes first so the ampersands of entities added afterwards are not escaped again: '<'
		// becomes '&lt;', not '&amp;lt;'.
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");
	}

}
