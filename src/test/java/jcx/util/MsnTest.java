/*
 * Writes the account file that msn reads when it loads and empties the outbox, then sends through
 * `msn.message` and reads back the lines appended to msn_outbox.txt. `failedLoginThrows` swaps the
 * static default account and restores it in `finally`.
 */
package jcx.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** msn.message through the local stand-in of the MSN client library. */
public class MsnTest
{
	@BeforeClass
	public static void account() throws Exception
	{
		// msn reads config/main.cfg once, when the class loads
		new File("config").mkdirs();
		try (FileOutputStream out = new FileOutputStream("config/main.cfg"))
		{
			out.write("msn.user=me@example.test\nmsn.pass=secret\n".getBytes());
		}
		new File("msn_outbox.txt").delete();
	}

	@Test
	public void messagesGoToTheOutboxThroughTheDefaultAccount() throws Exception
	{
		assertTrue(msn.message("10000001", "first"));
		assertTrue(msn.message("10000002", "second"));
		// Sending to an empty recipient, or sending empty text, still returns true but writes
		// nothing, as the two-line outbox check shows.
		assertTrue(msn.message("", "nobody"));
		assertTrue(msn.message("10000003", ""));
		assertEquals(Arrays.asList("10000001\tfirst", "10000002\tsecond"), Files.readAllLines(new File("msn_outbox.txt").toPath()));
		// Logged-in clients are kept in MSNS, keyed by account.
		assertEquals("NLN", ((msn) msn.MSNS.get("me@example.test")).getMyStatus());
	}

	@Test
	public void failedLoginThrows() throws Exception
	{
		String account = msn.default_account, pwd = msn.default_pwd;
		msn.default_account = "nobody@example.test";
		msn.default_pwd = "";
		try
		{
			msn.message("10000001", "lost");
			fail();
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage().startsWith("MSN online fail"));
			// A failed login is not cached, so the next call tries to log in again.
			assertNull("the next message logs in again", msn.MSNS.get("nobody@example.test"));
		}
		finally
		{
			msn.default_account = account;
			msn.default_pwd = pwd;
		}
	}
}
