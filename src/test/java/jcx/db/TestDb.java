/*
 * Shared fixtures for the database tests: connection constants for the jcx role, a CFG text for
 * talk config files, and helpers that run statements, read rows as text and write files. Each
 * helper opens and closes its own JDBC connection, so checks see only committed data and never use
 * talk's connections.
 */
package jcx.db;

import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The test database that .ci/run creates: role jcx (schema jcx) in databases jcx and jcx2.
 */
public class TestDb
{
	public static final String HOST = "127.0.0.1:5432";
	public static final String UID = "jcx";
	public static final String PWD = "jcx";
	public static final String DB = "jcx";
	public static final String DB2 = "jcx2";
	/**
	 * key=value lines for type, ip, port, uid, pwd and sid. Tests append further keys to this
	 * text.
	 */
	public static final String CFG = "type=postgresql\nip=127.0.0.1\nport=5432\nuid=jcx\npwd=jcx\nsid=jcx\n";

	public static void sql(String db, String... sqls) throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + HOST + "/" + db, UID, PWD);
		     Statement st = c.createStatement())
		{
			// The statements run in order on one auto-commit connection. The first that fails
			// throws, and the rest are skipped.
			for (String s : sqls) st.execute(s);
		}
	}

	/** Rows as "a|b" lines, NULL as "null". */
	public static List<String> rows(String db, String query) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + HOST + "/" + db, UID, PWD);
		     ResultSet rs = c.createStatement().executeQuery(query))
		{
			while (rs.next())
			{
				StringBuilder sb = new StringBuilder();
				// A SQL NULL gives a Java null from getString, which append writes as "null".
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	public static void write(String file, String text) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// Overwrites any existing file with the text as UTF-8.
			out.write(text.getBytes("UTF-8"));
		}
	}
}
