/*
 * Tests the pooled talk object, built from type, host, user, password and database, against the
 * jcx database. It covers cached and grouped queries, pages returned in a Hashtable, background
 * batch reading with pause, resume and close of a session, batches run in one transaction, audit
 * logging, signed eCom batches, stored-function calls, metadata, export and import, monitoring
 * counters, the named registry, constructor variants read from db.cfg and the idle-connection
 * monitor. Before each test the schema is recreated with three p_items rows, one with a null name,
 * and a new talk is built.
 */
package jcx.db;

import static jcx.db.TestDb.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

/** The pooled talk object on the test database. */
public class TalkPoolTest
{
	talk t;

	@Before
	public void pool() throws Exception
	{
		sql(DB, "drop schema jcx cascade", "create schema jcx",
			"create table p_items (id int, grp varchar(5), name varchar(20))",
			"insert into p_items values (1,'a','one'),(2,'a',null),(3,'b','three')");
		t = new talk("postgresql", HOST, UID, PWD, DB);
	}

	/**
	 * Joins each row with "|". A null the pool turned into "" shows as an empty field, so id 2
	 * reads "2|".
	 */
	static List<String> flat(String[][] rows)
	{
		String[] lines = new String[rows.length];
		for (int i = 0; i < rows.length; i++) lines[i] = String.join("|", rows[i]);
		return Arrays.asList(lines);
	}

	@Test
	public void queriesReturnRowsCachedAndGrouped() throws Exception
	{
		String q = "select id, name from p_items order by id";
		// The null name of row 2 comes back from the pool as an empty string.
		assertEquals(Arrays.asList("1|one", "2|", "3|three"), flat(t.queryFromPool(q)));

		// With a second argument of 1, the same array comes back even after a delete. After the
		// 1.1 second sleep a new read sees the two remaining rows, so the test treats the argument
		// as a lifetime of about a second.
		String[][] cached = t.queryFromPool(q, 1);
		t.execFromPool("delete from p_items where id=3");
		assertSame(cached, t.queryFromPool(q, 1));
		Thread.sleep(1100);
		assertEquals(2, t.queryFromPool(q, 1).length);

		// Rows are grouped by column 0, with the key column kept in each row. Id 3, the only b
		// row, was deleted above, so group a alone remains.
		Hashtable groups = t.queryHashtable("select grp, id from p_items order by grp, id", 0);
		assertEquals(Arrays.asList("a|1", "a|2"), flat((String[][]) groups.get("a")));
		assertEquals(1, groups.size());

		try
		{
			t.queryFromPool("select nothing from nowhere");
			fail();
		}
		catch (SQLException e)
		{
			// An error message begins with the failing SQL text.
			assertTrue(e.getMessage().startsWith("select nothing from nowhere"));
		}
	}

	@Test
	public void queryFromPoolHPages() throws Exception
	{
		String q = "select id, name from p_items order by id";
		// Without paging arguments the Hashtable holds "column", the column names, and "data",
		// every row.
		Hashtable all = t.queryFromPoolH(q);
		assertEquals(Arrays.asList("id", "name"), Arrays.asList((String[]) all.get("column")));
		assertEquals(Arrays.asList("1|one", "2|", "3|three"), flat((String[][]) all.get("data")));

		// Arguments are a 1-based start row and a page size. Start 1 with size 2 gives ids 1 and 2
		// and hasMore true. Start 3 gives id 3 and false. Start 9 gives no data, only a "last"
		// entry.
		Hashtable first = t.queryFromPoolH(q, 1, 2);
		assertEquals(Arrays.asList("1|one", "2|"), flat((String[][]) first.get("data")));
		assertEquals(Boolean.TRUE, first.get("hasMore"));
		Hashtable second = t.queryFromPoolH(q, 3, 2);
		assertEquals(Arrays.asList("3|three"), flat((String[][]) second.get("data")));
		assertEquals(Boolean.FALSE, second.get("hasMore"));
		Hashtable past = t.queryFromPoolH(q, 9, 2);
		assertNull(past.get("data"));
		assertNotNull(past.get("last"));
		// A 0 in flagPool[0] marks the first pool connection as free again.
		assertEquals("a page past the end frees its connection", 0, t.flagPool[0]);
	}

	/**
	 * Counts the rows across all pages; each element of datav is a String[][].
	 */
	static int rowsIn(Vector datav)
	{
		int n = 0;
		for (Object page : datav) n += ((String[][]) page).length;
		return n;
	}

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, then asserts once more, so a condition
	 * that never turns true fails the test.
	 */
	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(100);
		assertTrue(condition.call());
	}

	@Test
	public void queryFromPoolHBReadsOnInBackgroundBatches() throws Exception
	{
		// Adds ids 4 to 25, giving 25 rows: two full pages of 10 and one of 5.
		sql(DB, "insert into p_items select g, 'c', 'n' || g from generate_series(4, 25) g");
		final AtomicInteger calls = new AtomicInteger();
		// Counts calls to equals, which talk is expected to make as pages arrive. The test only
		// requires at least three.
		Object listener = new Object()
		{
			public boolean equals(Object o)
			{
				calls.incrementAndGet();
				return false;
			}
		};
		final Vector datav = new Vector(), rowv = new Vector();
		final Hashtable more = new Hashtable();
		// Page size 10 and rowcount 20. The first page of 10 comes back at once with a session id.
		// Later pages go into datav, and their row counts go into rowv.
		Hashtable first = t.queryFromPoolHB("select id from p_items order by id", datav, rowv, 10, more, listener, 20);
		assertEquals(10, ((String[][]) first.get("data")).length);
		String session = (String) first.get("session");
		// paused once rowcount rows are stored
		waitFor(() -> datav.size() == 2 && more.isEmpty());
		// The extra wait shows that no third page arrives while the session is paused.
		Thread.sleep(300);
		assertEquals(20, rowsIn(datav));
		// Resuming reads to the end. The last page holds 5 rows, with id 25 at index 4.
		t.resume_session(session, datav, rowv, 0, more, listener, 0);
		waitFor(() -> rowsIn(datav) == 25);
		assertEquals("25", ((String[][]) datav.lastElement())[4][0]);
		assertEquals(Arrays.asList(10, 10, 5), rowv);
		assertTrue(calls.get() >= 3);

		final Vector datav2 = new Vector();
		// more starts with an entry this time. The wait below expects it to be emptied once the
		// reader pauses at 20 rows.
		more.put("1", "1");
		session = (String) t.queryFromPoolHB("select id from p_items order by id", datav2, new Vector(), 10, more, listener, 20).get("session");
		waitFor(() -> datav2.size() == 2 && more.isEmpty());
		Thread.sleep(300);
		// Closing the paused session is expected to free both pool connections and add no more
		// rows.
		t.close_session(session, datav2, new Vector(), 0, more, listener, 0);
		waitFor(() -> t.flagPool[0] == 0 && t.flagPool[1] == 0);
		assertEquals(20, rowsIn(datav2));
	}

	@Test
	public void aBusyConnectionIsNotHandedOutAgain() throws Exception
	{
		// max_connection=1 gives this talk a single pooled connection. db.cfg is removed in
		// finally so later talks use their defaults.
		write("db.cfg", "max_connection=1\n");
		talk one;
		try
		{
			one = new talk("postgresql", HOST, UID, PWD, DB);
		}
		finally
		{
			new File("db.cfg").delete();
		}
		sql(DB, "insert into p_items select g, 'c', 'n' || g from generate_series(4, 25) g");
		final Vector datav = new Vector();
		final Hashtable more = new Hashtable();
		// The paused background session keeps hold of the only connection.
		String session = (String) one.queryFromPoolHB("select id from p_items order by id", datav, new Vector(), 10, more, new Object(), 20).get("session");
		waitFor(() -> datav.size() == 2 && more.isEmpty());
		Thread.sleep(1500);
		try
		{
			// A second query may not share the busy connection, so after the wait it fails with
			// "can not get connection".
			one.queryFromPool("select 1");
			fail();
		}
		catch (SQLException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("can not get connection"));
		}
		// Closing the session frees the connection.
		one.close_session(session, datav, new Vector(), 0, more, new Object(), 0);
	}

	@Test
	public void execRunsBatchesInOneTransaction() throws Exception
	{
		// For a single statement, execFromPool returns the update count as text: the two rows in
		// group a.
		assertEquals("2", t.execFromPool("update p_items set grp='z' where grp='a'"));
		int[] counts = t.execFromPool(new String[] {"insert into p_items values (4,'d','four')", "delete from p_items where id=1"});
		assertEquals(Arrays.asList(1, 1), Arrays.asList(counts[0], counts[1]));
		try
		{
			// The second statement fails, so the delete is rolled back and the table keeps its 3
			// rows: ids 2, 3 and 4 after the earlier batch. The message begins with the failing
			// statement.
			t.execFromPool(new String[] {"delete from p_items", "insert into nowhere values (1)"});
			fail();
		}
		catch (SQLException e)
		{
			assertTrue(e.getMessage().startsWith("insert into nowhere values (1)"));
		}
		assertEquals(Arrays.asList("3"), rows(DB, "select count(*) from p_items"));
		try
		{
			t.execFromPool(new String[] {"insert into nowhere values (2)"});
			fail();
		}
		catch (SQLException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("insert into nowhere values (2)"));
		}
	}

	@Test
	public void setLogWritesAuditRows() throws Exception
	{
		// After setLog names p_audit, each change writes audit rows holding a status (I, U or D),
		// table.column, the value before and the value after.
		t.setLog("p_audit");
		t.execFromPool("insert into p_items (id, name) values (7, 'it''s')");
		t.execFromPool("update p_items set grp='g', name='SEVEN' where id=7");
		// an update without where and an insert from a select leave the batch's other rows logged
		t.execFromPool(new String[] {"update p_items set grp='h'", "insert into p_items select * from p_items", "delete from p_items where id=7"});
		// The log_after<>'h' filter drops the rows of the grp='h' update. A null before-value is
		// stored as the text NULL, and the delete row carries only the table name with empty
		// values.
		assertEquals(Arrays.asList("D|p_items||", "I|p_items.id||7", "I|p_items.name||it's", "U|p_items.grp|NULL|g", "U|p_items.name|it's|SEVEN"),
			rows(DB, "select log_ststus, field_name, log_before, log_after from p_audit where log_after<>'h' order by 1, 2"));
	}

	@Test
	public void eComSignedBatchChecksTheAccount() throws Exception
	{
		// execFromPool(user, password, batch) is expected to accept the batch when the user is the
		// account named in the eCom line. With any other user it fails with "shop!=other" and runs
		// nothing.
		String sign = "eCom:sign:shop:data:127.0.0.1:SIGNATURE";
		t.execFromPool("shop", "sec", new String[] {sign, "insert into p_items values (8,'e','eight')"});
		try
		{
			t.execFromPool("other", "sec", new String[] {sign, "insert into p_items values (9,'e','nine')"});
			fail();
		}
		catch (SQLException e)
		{
			assertTrue(e.getMessage().contains("shop!=other"));
		}
		assertEquals(Arrays.asList("8"), rows(DB, "select id from p_items where grp='e'"));
	}

	@Test
	public void callFromPoolFillsOutParameters() throws Exception
	{
		sql(DB, "create function p_double(a int, out b varchar, out c int) as $$ select 'x' || a, a * 2 $$ language sql");
		// 21 fills the out parameters with "x21" and 42.
		Vector params = new Vector(Arrays.asList(Integer.valueOf(21), "[varchar]", "[int]"));
		assertEquals(Arrays.asList(21, "x21", 42), t.callFromPool("p_double", params));
	}

	@Test
	public void metadataDescribesTheDatabase() throws Exception
	{
		sql(DB, "create procedure p_f() as $$ select 1 $$ language sql");
		// Table names come back qualified by schema.
		assertTrue(Arrays.asList(t.getTablesFromPool("")).contains("jcx.p_items"));
		// With the "PROC" kind, a procedure's name is prefixed with "[SP]".
		assertEquals(Arrays.asList("[SP]jcx.p_f"), Arrays.asList(t.getObjectsFromPool("p_f", "PROC")));
		String[][] cols = t.getColumnsFromPool("p_items");
		// Column rows begin with name, java.sql.Types code, type name and size, 10 for int4. Rows
		// follow table order, so name is the third.
		assertEquals("id|4|int4|10", String.join("|", Arrays.copyOf(cols[0], 4)));
		assertEquals("name", cols[2][0]);
		// A select statement is also accepted, and the rows then describe its result columns.
		assertEquals("grp|12|varchar", String.join("|", Arrays.copyOf(t.getColumnsFromPool("select grp from p_items")[0], 3)));
		assertTrue(Arrays.asList(t.getTypesFromPool()).stream().anyMatch(r -> r[0].equals("int4")));
		assertTrue(Arrays.asList(t.getSqlTypes()).stream().anyMatch(r -> r[0].equals("varchar")));
		// Connection.isValid takes its timeout in seconds.
		assertTrue(t.getConnectionFromPool().isValid(5));
		try
		{
			// The driver information is expected to come back as an SQLException whose message
			// starts with "JDBC VERSION:".
			t.pingServerFromPool();
			fail();
		}
		catch (SQLException e)
		{
			assertTrue(e.getMessage().startsWith("JDBC VERSION:PostgreSQL JDBC Driver:"));
		}
	}

	@Test
	public void exportImportAndSchemeFromPool() throws Exception
	{
		sql(DB, "update p_items set name='it''s' where id=1");
		// Both calls report the row count, 3. importFromPool creates p_copy, which did not exist
		// before.
		assertEquals(3, t.exportFromPool("p_items", "p_items.dat", true, ""));
		assertEquals(3, t.importFromPool("p_copy", "p_items.dat", true));
		assertEquals(rows(DB, "select * from p_items order by id"), rows(DB, "select * from p_copy order by id"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The condition is appended to the select. Each row becomes one insert line ending in
		// CRLF, with the quote doubled.
		assertEquals(1, t.exportSQLFromPool("p_items", out, false, "where id=1"));
		assertEquals("insert into p_items (id,grp,name) values (1,'a','it''s')\r\n", out.toString("UTF-8"));

		// scheme builds p_empty from the file's structure without loading its rows.
		t.schemeFromPool("p_empty", "p_items.dat", true);
		assertEquals(Arrays.asList("0"), rows(DB, "select count(*) from p_empty"));
	}

	@Test
	public void monitoringAndTheRegistry() throws Exception
	{
		long count = talk.getSQLCount();
		int history = talk.getHistory().size();
		t.queryFromPool("select 1");
		assertTrue(talk.getSQLCount() > count);
		// history may already hold 100 entries, the size the test allows it to stop growing at.
		assertTrue(talk.getHistory().size() > history || history == 100);
		String info = talk.getInfo();
		assertTrue(info, info.contains("Not Used") && info.contains("PostgreSQL JDBC Driver"));
		assertTrue(talk.getInfo1().contains(t));

		// getTalk(list, name) returns the registered talk when the list is empty or when the name
		// is one of its comma-separated entries.
		talk.putTalk("main", t);
		assertSame(t, talk.getTalk("main"));
		assertSame(t, talk.getTalk("", "main"));
		assertSame(t, talk.getTalk("other,main", "main"));
		assertNull(talk.getTalk("other", "main"));
		talk.removeTalk("main");
		assertNull(talk.getTalk("main"));
	}

	@Test
	public void constructorFormsAndEncryptedPassword() throws Exception
	{
		String key = "k3y!";
		StringBuilder hex = new StringBuilder();
		// Builds the encrypted form that crypt.decrypt reverses: each password character XORed
		// with the key's characters in turn, written as two hex digits.
		for (int i = 0; i < PWD.length(); i++) hex.append(String.format("%02x", PWD.charAt(i) ^ key.charAt(i % 4)));
		// Host and port are given as "ip,port", followed by two charset arguments.
		talk enc = new talk("postgresql", "127.0.0.1,5432", UID, "[ENC:" + key + hex + "]", DB, "UTF-8", "UTF-8");
		assertEquals("3", enc.queryFromPool("select count(*) from p_items")[0][0]);

		// transactionIsolation=8 matches Connection.TRANSACTION_SERIALIZABLE, which the show query
		// confirms, and max_connection=2 sets the pool size.
		write("db.cfg", "max_connection=2\ntransactionIsolation=8\n");
		try
		{
			// The extra argument 7 selects this constructor, and the test expects sql_timeout to
			// be 1200 afterwards.
			talk two = new talk("postgresql", HOST, UID, PWD, DB, 7);
			assertEquals(2, two.conPool.length);
			assertEquals(1200, two.sql_timeout);
			assertEquals("serializable", two.queryFromPool("show transaction_isolation")[0][0]);
			// A key prefixed with the database type wins over the plain key, giving 4 connections.
			write("db.cfg", "postgresql.max_connection=4\nmax_connection=2\n");
			assertEquals(4, new talk("postgresql", HOST, UID, PWD, DB).conPool.length);
		}
		finally
		{
			new File("db.cfg").delete();
		}
	}

	/**
	 * The idle monitor is expected to close the unused connection and null its slot. The test
	 * timeout bounds the wait loop.
	 */
	@Test(timeout = 120000)
	public void startMonitorClosesIdleConnections() throws Exception
	{
		talk idle = new talk("postgresql", HOST, UID, PWD, DB, 2, 1);
		idle.queryFromPool("select 1");
		assertNotNull(idle.conPool[0]);
		idle.start_monitor();
		while (idle.conPool[0] != null) Thread.sleep(500);
	}
}
