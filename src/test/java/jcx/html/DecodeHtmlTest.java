/*
 * Checks decodeHtml.putHtml, which reads a template file and writes it to a PrintStream with
 * %%name%% markers filled from form data. put() captures that output as UTF-8 text.
 */
package jcx.html;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import org.junit.Test;

/** decodeHtml.putHtml fills a template file. */
public class DecodeHtmlTest
{
	static String put(Hashtable form, String path) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out, true, "UTF-8");
		decodeHtml.putHtml(ps, form, path);
		ps.flush();
		return out.toString("UTF-8");
	}

	@Test
	public void fillsTheTemplateFromFormData() throws Exception
	{
		try (FileOutputStream f = new FileOutputStream("page.html"))
		{
			// The marker is lower case while the key is "NAME", so the lookup is expected to
			// ignore case. %%MISSING%% becomes empty, and the lone % stays as it is.
			f.write("<p>%%name%% is 100% done %%MISSING%%.</p>".getBytes("UTF-8"));
		}
		Hashtable form = new Hashtable();
		form.put("NAME", "Ann");
		assertEquals("<p>Ann is 100% done .</p>", put(form, "page.html"));
		form.put("NAME", "<b>Ann</b>");
		// The value is HTML-escaped before it is inserted.
		assertEquals("<p>&lt;b&gt;Ann&lt;/b&gt; is 100% done .</p>", put(form, "page.html"));
	}

	@Test
	public void missingAndSystemFilesAreRefused() throws Exception
	{
		// A missing file gives a message naming it. Paths under /etc or the Windows system folder
		// give a different message instead of their contents.
		assertEquals("檔案 no_such.html 不存在\n", put(new Hashtable(), "no_such.html"));
		assertEquals("檔案 /etc/hostname 無法讀取\n", put(new Hashtable(), "/etc/hostname"));
		assertEquals("檔案 C:\\windows\\win.ini 無法讀取\n", put(new Hashtable(), "C:\\windows\\win.ini"));
	}
}
