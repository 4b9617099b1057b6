/*
 * Drives talk.main as a command-line tool on two databases. It checks that an exp jar restores
 * into the second database, that expsql writes insert statements, that scheme builds structure
 * only, that a cfg file picks tables and rows, and that a run with no arguments works from
 * talk1.cfg. Every test starts from recreated jcx schemas, with five known tables in the first
 * database, so the export counts are fixed. run() adds the connection arguments after the command
 * word.
 */
package jcx.db;

import static jcx.db.TestDb.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.Before;
import org.junit.Test;

import jcx.util.datetime;

/** java jcx.db.talk exp / expsql / imp / scheme and the no-argument run, on the test database. */
public class TalkCommandLineTest
{
	/**
	 * Read through TestDb.rows, each row comes back as "id|name|amount|note", with SQL null shown
	 * as "null".
	 */
	static final String PEOPLE = "select * from cl_people order by id";

	@Before
	public void tables() throws Exception
	{
		// Dropping the schema with cascade and creating it again empties both databases before
		// each test, so every import into DB2 begins with no tables.
		for (String db : new String[] {DB, DB2})
			sql(db, "drop schema jcx cascade", "create schema jcx");
		// Each table name is matched by one exclude rule in cfgPicksTablesAndConditions: cl_drop
		// by its full name, tmp_cl by prefix and cl_bak by suffix. The quote in O'Brien checks
		// that quotes survive export and come out doubled in SQL text.
		sql(DB, "create table cl_people (id int primary key, name varchar(20), amount numeric(10,2), note text)",
			"insert into cl_people values (1, 'O''Brien', 1.50, null), (2, 'plain', null, 'x')",
			"create table cl_wide (k varchar(5), v int)", "insert into cl_wide values ('a', 1)",
			"create table cl_drop (k int)", "create table tmp_cl (k int)", "create table cl_bak (k int)");
	}

	static void run(String... args) throws Exception
	{
		List<String> a = new ArrayList<String>(Arrays.asList(args));
		a.addAll(1, Arrays.asList("postgresql", HOST, UID, PWD));
		talk.main(a.toArray(new String[0]));
	}

	/**
	 * Lists the entry names of a jar, sorted, so the assertions do not depend on the order in
	 * which talk wrote the entries.
	 */
	static List<String> entries(String jar) throws Exception
	{
		List<String> names = new ArrayList<String>();
		try (JarFile j = new JarFile(jar))
		{
			for (java.util.Enumeration<?> e = j.entries(); e.hasMoreElements();)
				names.add(e.nextElement().toString());
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void expThenImpLoadsTheSameRowsIntoAnotherDatabase() throws Exception
	{
		run("exp", DB, "cl_%YYYYmmdd%.jar");
		// The test expects %YYYYmmdd% in the file name to be replaced by today's date, so it
		// builds the same name through datetime.getToday.
		String jar = "cl_" + datetime.getToday("YYYYmmdd") + ".jar";
		assertEquals(Arrays.asList("cl_bak", "cl_drop", "cl_people", "cl_wide", "tmp_cl"), entries(jar));
		run("imp", DB2, jar);
		assertEquals(Arrays.asList("1|O'Brien|1.50|null", "2|plain|null|x"), rows(DB2, PEOPLE));
		// the tables exist now: a second restore truncates before it loads
		run("imp", DB2, jar);
		assertEquals(rows(DB, PEOPLE), rows(DB2, PEOPLE));
	}

	@Test
	public void expsqlWritesInsertStatements() throws Exception
	{
		run("expsql", DB, "cl.sql");
		String text = new String(Files.readAllBytes(new File("cl.sql").toPath()), "UTF-8");
		assertTrue(text, text.contains("insert into cl_people (id,name,amount,note) values (1,'O''Brien',1.50,null)\r\n"));
		assertTrue(text, text.contains("insert into cl_wide (k,v) values ('a',1)"));
	}

	@Test
	public void schemeCreatesMissingTablesAndAddsMissingColumns() throws Exception
	{
		// The export supplies the table structure for scheme, and DB2 gets a cl_wide with only
		// column k, so scheme has to add v.
		run("exp", DB, "cl_scheme.jar");
		sql(DB2, "create table cl_wide (k varchar(5))");
		run("scheme", DB2, "cl_scheme.jar");
		assertEquals(Arrays.asList("k", "v"), rows(DB2, "select column_name from information_schema.columns"
			+ " where table_schema='jcx' and table_name='cl_wide' order by ordinal_position"));
		// cl_people exists afterwards but holds no rows, because scheme is expected to create
		// tables without loading data.
		assertEquals(Arrays.asList("0"), rows(DB2, "select count(*) from cl_people"));
	}

	@Test
	public void cfgPicksTablesAndConditions() throws Exception
	{
		// Rule lines: # starts a comment, * selects every table, and ! excludes a table by name or
		// by a pattern with *.
		write("cl_exclude.cfg", "# rules\n*\n!cl_drop\n!tmp_*\n!*_bak\n");
		run("exp", DB, "cl_exclude.jar", "cl_exclude.cfg");
		assertEquals(Arrays.asList("cl_people", "cl_wide"), entries("cl_exclude.jar"));

		// A table name followed by a where clause exports only that table, and only its matching
		// rows.
		write("cl_only.cfg", "cl_people where id=2\n");
		run("exp", DB, "cl_only.jar", "cl_only.cfg");
		assertEquals(Arrays.asList("cl_people"), entries("cl_only.jar"));
		run("imp", DB2, "cl_only.jar");
		assertEquals(Arrays.asList("2|plain|null|x"), rows(DB2, PEOPLE));

		// A cfg file that does not exist leads to all five tables being exported.
		run("exp", DB, "cl_all.jar", "no_such.cfg");
		assertEquals(5, entries("cl_all.jar").size());
	}

	@Test
	public void noArgumentsRunsItsExecThroughTalk1Cfg() throws Exception
	{
		// With no arguments, talk.main takes its connection from talk1.cfg. The test expects the
		// run to set the hruser row's heename to HHG.
		sql(DB, "create table hruser (empid varchar(10), heename varchar(10))", "insert into hruser values ('admin', 'x')");
		write("talk1.cfg", CFG);
		talk.main(new String[0]);
		assertEquals(Arrays.asList("HHG"), rows(DB, "select heename from hruser"));
	}
}
