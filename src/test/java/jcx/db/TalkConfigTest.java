/*
 * Exercises talk's use of talk.cfg: the no-argument constructor, the static sendmsg, sendmsgx,
 * call, getTables and getColumns helpers that take a config file name, and transfer between two
 * databases. talk.cfg is written once for the whole class, with TRACE, log and max_connections
 * added so the tests can read the trace and cts log files under logs. The tests share c_items from
 * config, and each one leaves its two rows in place because the others count them.
 */
package jcx.db;

import static jcx.db.TestDb.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** talk.cfg users: new talk(), the static sendmsg family and transfer. */
public class TalkConfigTest
{
	/**
	 * The current month, 1 to 12, which the trace and cts log file names are expected to end with.
	 */
	static final int MONTH = Calendar.getInstance().get(Calendar.MONTH) + 1;

	@BeforeClass
	public static void config() throws Exception
	{
		// talk reads talk.cfg once, when the class loads
		write("talk.cfg", CFG + "TRACE=1\nlog=1\nmax_connections=3\n");
		// The trace and cts logs read in sendmsgRunsExecSelectAndBatches are written under this
		// directory.
		new File("logs").mkdirs();
		for (String db : new String[] {DB, DB2})
			sql(db, "drop schema jcx cascade", "create schema jcx");
		sql(DB, "create table c_items (id int, name varchar(20))", "insert into c_items values (1,'one'),(2,'two')");
	}

	@Test
	public void singleConnectionCommitsRollsBackAndTimesOut() throws Exception
	{
		// Takes its connection from talk.cfg. Its changes stay open until commit, rollback or
		// close.
		talk t = new talk();
		assertEquals(1, t.execute("insert into c_items values (3,'three')"));
		assertEquals("1", t.query("select count(*) from c_items where id=3")[0][0]);
		t.rollback();
		// Counted through a separate TestDb connection, which sees only committed rows.
		assertEquals(Arrays.asList("0"), rows(DB, "select count(*) from c_items where id=3"));
		t.execute("insert into c_items values (4,'four')");
		t.commit();
		assertEquals(Arrays.asList("1"), rows(DB, "select count(*) from c_items where id=4"));
		// The delete comes after the commit, and the count is 0 once close has run, so close is
		// expected to commit pending work.
		t.execute("delete from c_items where id=4");
		t.close();
		assertEquals(Arrays.asList("0"), rows(DB, "select count(*) from c_items where id=4"));

		talk idle = new talk();
		// The timeout of 300 is expected to lapse during the 4.5 second sleep. The next query then
		// fails with the timeout message, and the pending insert of id 5 is gone.
		idle.setTimeout(300);
		idle.execute("insert into c_items values (5,'five')");
		Thread.sleep(4500);
		try
		{
			idle.query("select 1");
			fail();
		}
		catch (SQLException e)
		{
			assertEquals("Talk Transaction Timeout!", e.getMessage());
		}
		assertEquals(Arrays.asList("0"), rows(DB, "select count(*) from c_items where id=5"));
	}

	@Test
	public void sendmsgRunsExecSelectAndBatches() throws Exception
	{
		// The text after "exec:" is a user name that is expected to appear in the cts log checked
		// at the end. The result is the update count as text.
		assertEquals("1", talk.sendmsg("exec:alice", "update c_items set name='uno' where id=1", "talk.cfg"));
		// For a single statement, a database error comes back as the returned text rather than as
		// an exception.
		assertTrue(talk.sendmsg("exec", "update nowhere set x=1", "talk.cfg").contains("\"nowhere\" does not exist"));
		// Expected select text: each row's columns are joined by tabs, rows are separated by
		// "\n\r", and the first row carries a trailing tab.
		assertEquals("1\tuno\t\n\r2\ttwo", talk.sendmsg("select", "select id, name from c_items order by id", "talk.cfg"));
		assertEquals("two", talk.sendmsgx("select", "select name from c_items where id=2", "talk.cfg")[0][0]);

		// An array runs as one batch and returns one update count per statement.
		int[] counts = talk.sendmsg("exec", new String[] {"insert into c_items values (6,'six')", "delete from c_items where id=6"}, "talk.cfg");
		assertEquals(Arrays.asList(1, 1), Arrays.asList(counts[0], counts[1]));
		try
		{
			// The second statement fails, and the delete before it is undone, so c_items still
			// holds two rows afterwards.
			talk.sendmsg("exec", new String[] {"delete from c_items", "update nowhere set x=1"}, "talk.cfg");
			fail();
		}
		catch (SQLException e)
		{
		}
		assertEquals(Arrays.asList("2"), rows(DB, "select count(*) from c_items"));

		// TRACE=1 is expected to log each statement prefixed with #, and log=1 to write the cts
		// log with the user name and the failed statement.
		String trace = new String(Files.readAllBytes(new File("logs/trace_" + MONTH + ".log").toPath()), "UTF-8");
		assertTrue(trace.contains("#select id, name from c_items order by id"));
		String cts = new String(Files.readAllBytes(new File("logs/cts_log." + MONTH).toPath()), "UTF-8");
		assertTrue(cts.contains("','alice',") && cts.contains("update nowhere set x=1"));
	}

	@Test
	public void callAndMetadataThroughTheConfig() throws Exception
	{
		// c_double returns b = 'x' || a and c = a * 2, so an input of 4 fills the out values with
		// "x4" and 8.
		sql(DB, "create or replace function c_double(a int, out b varchar, out c int) as $$ select 'x' || a, a * 2 $$ language sql");
		// An Integer is an input value, while "[varchar]" and "[int]" give the types of out
		// parameters. call returns the list with those slots filled.
		Vector params = new Vector(Arrays.asList(Integer.valueOf(4), "[varchar]", "[int]"));
		assertEquals(Arrays.asList(4, "x4", 8), talk.call("c_double", params, "talk.cfg"));
		assertEquals(Arrays.asList("c_items"), Arrays.asList(talk.getTables("c_item%", "talk.cfg")));
		String[][] cols = talk.getColumns("c_items", "talk.cfg");
		// A column row begins with name, java.sql.Types code (4 INTEGER, 12 VARCHAR) and type
		// name. For the varchar(20) column it goes on with 20|0|20.
		assertEquals("id|4|int4", String.join("|", Arrays.copyOf(cols[0], 3)));
		assertEquals("name|12|varchar|20|0|20", String.join("|", cols[1]));
		// After closeALL, a following sendmsgx is still expected to answer, so talk must connect
		// again.
		talk.closeALL();
		assertEquals("2", talk.sendmsgx("select", "select count(*) from c_items", "talk.cfg")[0][0]);

		// a config whose server does not answer leaves the other configs' slots alone
		write("nobody.cfg", "type=postgresql\nip=127.0.0.1\nport=1\nuid=jcx\npwd=jcx\nsid=jcx\n");
		// Copy of the first entry of the static talk.data array, compared after the failed call.
		String slot0 = talk.data[0];
		try
		{
			talk.call("c_double", params, "nobody.cfg");
			fail();
		}
		catch (SQLException e)
		{
		}
		assertEquals(slot0, talk.data[0]);
	}

	@Test
	public void transferCopiesRowsIntoANewTable() throws Exception
	{
		// Six connection fields for each side: type, host, port, user, password and database.
		String[] src = {"postgresql", "127.0.0.1", "5432", UID, PWD, DB};
		String[] dst = {"postgresql", "127.0.0.1", "5432", UID, PWD, DB2};
		// Returns the number of rows copied, 2 here. c_copy does not exist in DB2, because config
		// recreated that schema, so transfer is expected to create it.
		assertEquals(2, talk.transfer("select * from c_items order by id", "c_copy",
			src[0], src[1], src[2], src[3], src[4], src[5], dst[0], dst[1], dst[2], dst[3], dst[4], dst[5]));
		assertEquals(rows(DB, "select * from c_items order by id"), rows(DB2, "select * from c_copy order by id"));
	}
}
