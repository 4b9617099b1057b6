package jcx.db;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;


public class talk implements Runnable, Serializable {

	static int history_size = 100;
	
    /**
     * Static fields initialize in textual order, so p1 must be loaded before log reads it on the
     * next line.
     */
    static Properties p1 = talk.getParam("talk.cfg");
    /**
     * A value of "0" turns off cts_log calls. history_size > 0 turns on insert_history.
     */
    static String log = talk.p1.getProperty("log", "0");

    public static long sql_count = 0;

    static String encoding = getClientEncoding();
    static Hashtable cache = new Hashtable();

    static boolean UNICODE = false;

    static int retry_count = 2;

    static Connection[] cons = new Connection[talk.max_connections];
    static Statement[] stats = new Statement[talk.max_connections];
    static int[] flags = new int[talk.max_connections];
    /**
     * Per slot, data holds the current SQL with its start time. Errors prefix it with "error:".
     */
    static String[] data = new String[talk.max_connections];
    static long[] time_stamp = new long[talk.max_connections];
    static Hashtable POOLS = new Hashtable();
    static Hashtable POOLS_CFG = new Hashtable();

    int f_need_convert_code=0;
    
    public Connection[] conPool = null;
    long[] lastTimePool = null;
    public int[] flagPool = null;

    String log_table = null;

    public String obj_id = "";

    private Statement statement = null;

    /**
     * In milliseconds: 1 * 60 * 1000 = 60,000, i.e. one minute.
     */
    int AutoClose_timeout = 1 * 60 * 1000;
    static public boolean debug=true;

    static Hashtable session = new Hashtable();

    public static Vector call(String procedure, Vector parameter, String project_id) throws SQLException, Exception {
    	if(debug){
    		System.err.println("call "+procedure);
    	}
    	
        java.util.Date starttime, endtime;
        starttime = new java.util.Date();
        endtime = new java.util.Date();
        int flag = 0, rowCount = 0;
        ResultSet rs = null;
        try {
            flag = getStatement(project_id);
            StringBuffer temp = new StringBuffer();
            temp.append(jcx.util.datetime.getToday() + "  " + jcx.util.datetime.getTime("h:m:s") + " : ");
            temp.append(procedure);
            data[flag] = temp.toString();
            time_stamp[flag] = (new java.util.Date()).getTime();
            Statement stat = stats[flag];

            try {
                // Re-reads the client-encoded bytes as MS950 when UNICODE is set. The reverse
                // conversion is applied to OUT strings. On a conversion failure the stack trace is
                // printed and the text is kept unchanged.
                if (talk.UNICODE)
                    procedure = new String(procedure.getBytes(encoding), "MS950");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Builds one placeholder per parameter. For example, 3 parameters give "(?,?,?)" and
            // an empty vector gives "", so the call reads "{call proc}".
            String question_mark = "(?";
            if (parameter.size() != 0) {
                for (int i = 1; i < parameter.size(); i++) {
                    question_mark += ",?";
                }
                question_mark += ")";
            } else {
                question_mark = "";
            }
            CallableStatement cstmt = cons[flag].prepareCall("{call " + procedure +question_mark+"}");
            for (int i = 0; i < parameter.size(); i++) {
                int j = i + 1;
                Object obj = parameter.elementAt(i);
                if (obj instanceof String) {
                    String s = (String) obj;
                    // The marker strings "[char]", "[varchar]", "[string]" and "[int]" (any case)
                    // are registered as OUT parameters. Any other string is bound as an input
                    // value.
                    if (s.equalsIgnoreCase("[char]") || s.equalsIgnoreCase("[varchar]") || s.equalsIgnoreCase("[string]")) {
                        cstmt.registerOutParameter(j, Types.VARCHAR);
                    } else if (s.equalsIgnoreCase("[int]")) {
                        cstmt.registerOutParameter(j, Types.INTEGER);
                    } else {
                        cstmt.setString(j, s);
                    }
                } else if (obj instanceof Integer) {
                    cstmt.setInt(j, ((Integer) obj).intValue());
                } else {
                    cstmt.setObject(j, obj);
                }
            }
            rs = cstmt.executeQuery();
            // Each OUT marker in the caller's vector is replaced in place with the returned value,
            // so the same vector comes back as the result.
            for (int i = 0; i < parameter.size(); i++) {
                int j = i + 1;
                Object obj = parameter.elementAt(i);
                if (obj instanceof String) {
                    String s = (String) obj;
                    if (s.equalsIgnoreCase("[char]") || s.equalsIgnoreCase("[varchar]") || s.equalsIgnoreCase("[string]")) {
                        String str = cstmt.getString(j);
                        try {
                            if (talk.UNICODE)
                                str = new String(str.getBytes("MS950"), encoding);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        parameter.setElementAt(str, i);
                    } else if (s.equalsIgnoreCase("[int]")) {
                        int i1 = cstmt.getInt(j);
                        parameter.setElementAt(new Integer(i1), i);
                    }
                }
            }
            endtime = new java.util.Date();
            rs.close();
            // A successful call returns the slot to the pool. The error paths below release the
            // connection instead.
            flags[flag] = 0;
            if (history_size > 0)
                insert_history(procedure, "", "" + rowCount + " rows", starttime, endtime);

        } catch (SQLException sqle) {
            try {
                System.out.println("call " + procedure);
            } catch (Exception e1) {
                System.out.println("call " + procedure);
            }
            sqle.printStackTrace(System.out);
            data[flag] = "error:" + sqle.getMessage() + "\r\n" + data[flag];
            release(flag);
            if (history_size > 0)
                insert_history(procedure, "", "" + sqle + "", starttime, endtime);
            throw sqle;
        } catch (Exception ee) {
            data[flag] = "error:" + ee.getMessage() + "\r\n" + data[flag];
            release(flag);
            if (history_size > 0)
                insert_history(procedure, "", "" + ee + " ", starttime, endtime);
            throw ee;
        }
        return parameter;
    }

    
    /**
     * Type names treated as numeric. Only key presence matters; every value is "1". Keys are
     * lowercase, so callers must look up lowercase names.
     */
    static Hashtable get_sql_type_number() {
        Hashtable ht = new Hashtable();
        ht.put("int", "1");
        ht.put("bigint", "1");
        ht.put("number", "1");
        ht.put("numeric", "1");
        ht.put("numericn", "1");
        ht.put("integer", "1");
        ht.put("i", "1");
        ht.put("deciamln", "1");
        ht.put("decimal", "1");
        ht.put("byte", "1");
        ht.put("smallint", "1");
        ht.put("float", "1");
        ht.put("floatn", "1");
        ht.put("intn", "1");
        ht.put("real", "1");
        ht.put("counter", "1");
        ht.put("tinyint", "1");
        ht.put("money", "1");
        ht.put("smallmoney", "1");
        ht.put("byte", "1");
        ht.put("bit", "1");
        ht.put("currency", "1");
        ht.put("double", "1");
        return ht;
    }

    public void setObjID(String s) {
        this.obj_id = s;
    }

    /**
     * Every 60 s, closes pooled connections that have been idle longer than AutoClose_timeout.
     * Only slots with flag 0 are checked.
     */
    public void run() {
        while (true) {
            try {
                Thread.sleep(60 * 1000);

                long now = (new java.util.Date()).getTime();
                long last_time = now - AutoClose_timeout;
                for (int j = 0; j < this.conPool.length; j++) {
                    try {
                        if (this.flagPool[j] == 0) {
                            // Marks the slot busy while it is inspected so it is not handed out
                            // meanwhile. The finally block frees it even if close() throws.
                            this.flagPool[j] = 1;
                            try {
                                if (this.conPool[j] != null) {
                                    if (last_time > this.lastTimePool[j]) {
                                        this.conPool[j].close();
                                        this.conPool[j] = null;
                                    }
                                }
                            } finally {
                                this.flagPool[j] = 0;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
            }
        }
    }

    static public long getSQLCount() {
        return talk.sql_count;
    }

    /**
     * Splits on every occurrence of token and keeps empty pieces. For example, "a,,b" with ","
     * gives ["a", "", "b"], "a," gives ["a", ""], and "" gives [""].
     */
    static public Vector cutToken(String data, String token) {

        int old_p = 0, p = 0;
        String delimiter = token;
        Vector v = new Vector();
        while ((p = data.indexOf(delimiter, old_p)) != -1) {

            v.addElement(data.substring(old_p, p));
            old_p = p + delimiter.length();
        }
        v.addElement(data.substring(old_p));
        return v;
    }

    /**
     * Hands out a pool slot index with its flag set to 1. Synchronized so two threads never claim
     * the same slot. Every call counts toward sql_count, including calls that end in an exception.
     */
    private static synchronized int getStatement(String project_id) throws SQLException, ClassNotFoundException, InterruptedException {
        int tCnt = 0;
        talk.sql_count++;
        Integer int_connect = (Integer) POOLS.get(project_id);
        Properties ac = talk.p1;
        if (int_connect == null) {
            ac = talk.getParam(project_id);
            int_connect = build_pool(ac.getProperty("max_connections", "3"));
            POOLS.put(project_id, int_connect);
            POOLS_CFG.put(project_id, ac);
        } else {
            ac = (Properties) POOLS_CFG.get(project_id);
        }
        // pool value packs the first slot index (/10000) and the slot count (%10000)
        int bgn = int_connect.intValue() / 10000;
        // Worked example: a stored value of 30003 gives slots 30, 31 and 32.
        int cnts = int_connect.intValue() % 10000;
        while (true) {
            for (int i = bgn; i < cnts + bgn; i++) {
                // An empty slot is refilled with a new connection whatever its flag says, so a
                // slot emptied by release() can be used again. A failed connect is only printed,
                // and the scan moves on to the next slot.
                if (cons[i] == null) {
                    try {
                        cons[i] = getConnection1(ac);
                        stats[i] = cons[i].createStatement();
                        flags[i] = 1;
                        return i;
                    } catch (SQLException sqle) {
                        System.out.println(sqle.toString());
                    }
                } else {
                    if (flags[i] == 0) {
                        flags[i] = 1;
                        return i;
                    }
                }
            }
            // Only a true result from flush_connection counts as a retry. After retry_count + 1
            // such rounds (3 with the default of 2), the call fails. A false result rescans at
            // once, with no sleep.
            if (talk.flush_connection(bgn, cnts)) {
                tCnt++;
                if (tCnt > talk.retry_count) {
                    System.err.println("try ");
                    throw new SQLException("can not get connection");
                } else {
                    System.out.println("I am waitting !");
                    Thread.sleep(1 * 1000);
                }
            }
        }
    }

    /**
     * Each trimmed line of log.cfg becomes a key, and duplicates collapse. A missing or unreadable
     * file yields the lines read so far, possibly none.
     */
    static Hashtable getLogTable() {
        FileInputStream in = null;
        Hashtable ht = new Hashtable();
        try {
            in = new FileInputStream("log.cfg");
            String temp = "";
            DataInputStream data_in = new DataInputStream(in);
            while ((temp = data_in.readLine()) != null) {
                ht.put(temp.trim(), "1");
            }
            data_in.close();
            in.close();
            return ht;
        } catch (Exception e) {
        }
        return ht;
    }

    /**
     * An unknown session key is ignored. The stop flag is set to true before notify1() wakes the
     * session.
     */
    public void close_session(String m, Vector s, Vector id_array, int num, Hashtable run, Object o, int onelock) throws SQLException, Exception {
        tc t = (tc) session.get((String) m);
        if (t != null) {
            t.datav = s;
            t.rowv = id_array;
            t.hasMoreHash = run;
            t.o = o;
            t.stop_flag = true;
            t.notify1();
        }
    }

    /**
     * Same as close_session, but it clears the stop flag so the session continues.
     */
    public void resume_session(String m, Vector s, Vector id_array, int num, Hashtable run, Object o, int onelock) throws SQLException, Exception {
        tc t = (tc) session.get((String) m);
        if (t != null) {
            t.datav = s;
            t.rowv = id_array;
            t.hasMoreHash = run;
            t.o = o;
            t.stop_flag = false;
            t.notify1();
        }
    }

    /**
     * max_count from the config. It falls back to 1000 when absent or not an integer.
     */
    private static int getArraySize() {
        String num = p1.getProperty("max_count", "1000");
        int number = 1000;
        try {
            number = Integer.parseInt(num);
        } catch (NumberFormatException nfe) {
            number = 1000;
        }
        return number;
    }

    /**
     * Closes the slot's statement and connection and sets the slot to null so the next
     * getStatement opens a fresh connection. The flag is left as it is. Close errors are swallowed
     * or only printed.
     */
    private static void release(int r) {
        try {
            if (!cons[r].isClosed()) {
                stats[r].close();
                cons[r].close();
            }
            try {
                cons[r].close();
            } catch (Exception te) {

            }
            cons[r] = null;
        } catch (Exception e) {
            try {
                cons[r].close();
            } catch (Exception te) {
            }
            cons[r] = null;
            System.out.println(e.toString());
        }
    }

    /**
     * Runs every statement in one transaction. Any failure rolls back the whole batch and
     * rethrows. update_count[k] holds the row count of sql[k]. History and the log record only
     * sql[0].
     */
    private static int[] exec(String[] sql, String exec_user, String project_id) throws SQLException, Exception {
        java.util.Date starttime, endtime;
        starttime = new java.util.Date();
        endtime = new java.util.Date();
        int flag = 0;
        int i = 0;
        int[] update_count = new int[sql.length];
        try {
            flag = getStatement(project_id);
            try {
                cons[flag].setAutoCommit(false);
            } catch (Exception e) {
                // If autocommit cannot be switched off, the connection is dropped and a new slot
                // is taken before any statement runs.
                release(flag);
                flag = getStatement(project_id);
            }
            StringBuffer temp = new StringBuffer();
            temp.append(jcx.util.datetime.getToday() + "  " + jcx.util.datetime.getTime("h:m:s") + " : ");
            temp.append(sql);
            data[flag] = temp.toString();
            time_stamp[flag] = (new java.util.Date()).getTime();
            Statement stat = stats[flag];
            for (i = 0; i < sql.length; i++) {
                update_count[i] = stat.executeUpdate(sql[i]);
            }
            cons[flag].commit();
            cons[flag].setAutoCommit(true);
            endtime = new java.util.Date();
            flags[flag] = 0;
            if (history_size > 0)
                insert_history(sql[0], exec_user, "", starttime, endtime);
            if (log.compareTo("0") != 0)
                cts_log(sql[0], exec_user, "", starttime, endtime, 1, project_id);
        } catch (SQLException sqle) {
            data[flag] = "error:" + sqle.getMessage() + "\r\n" + data[flag];
            cons[flag].rollback();
            cons[flag].setAutoCommit(true);
            release(flag);
            if (history_size > 0)
                insert_history(sql[0], exec_user, sqle.toString(), starttime, endtime);
            if (log.compareTo("0") != 0)
                cts_log(sql[0], exec_user, sqle.toString(), starttime, endtime, 1, project_id);
            try {
                // i still indexes the statement that failed, so this prints the SQL that raised
                // the error.
                System.out.println(new String(sql[i].getBytes(encoding)));
            } catch (Exception e) {
                System.out.println(sql);
            }
            sqle.printStackTrace(System.out);
            throw sqle;
        } catch (Exception ee) {
            data[flag] = "error:" + ee.getMessage() + "\r\n" + data[flag];
            cons[flag].rollback();
            cons[flag].setAutoCommit(true);
            release(flag);
            if (history_size > 0)
                insert_history(sql[0], exec_user, ee.toString(), starttime, endtime);
            if (log.compareTo("0") != 0)
                cts_log(sql[0], exec_user, ee.toString(), starttime, endtime, 1, project_id);
            try {
                System.out.println(new String(sql[i].getBytes(encoding)));
            } catch (Exception e) {
                System.out.println(sql[i]);
            }
            System.out.println(ee.toString());
            throw ee;
        }
        return update_count;
    }

    /**
     * Never throws. Returns the update count as text on success, or the exception text on failure.
     */
    private static String exec(String sql, String exec_user, String project_id) {
        java.util.Date starttime, endtime;
        starttime = new java.util.Date();
        endtime = new java.util.Date();
        int flag = 0;
        int update_count = 0;
        try {
            flag = getStatement(project_id);
            StringBuffer temp = new StringBuffer();
            temp.append(jcx.util.datetime.getToday() + "  " + jcx.util.datetime.getTime("h:m:s") + " : ");
            temp.append(sql);
            data[flag] = temp.toString();
            time_stamp[flag] = (new java.util.Date()).getTime();
            Statement stat = stats[flag];

            try {
                cons[flag].setAutoCommit(false);
            } catch (Exception e) {
                release(flag);
                flag = getStatement(project_id);
                stat = stats[flag];
            }

            update_count = stat.executeUpdate(sql);
            // drain any further results the statement produced
            while (stat.getMoreResults() || stat.getUpdateCount() != -1) {
            }
            cons[flag].commit();
            cons[flag].setAutoCommit(true);

            endtime = new java.util.Date();
            flags[flag] = 0;
            if (history_size > 0)
                insert_history(sql, exec_user, "" + update_count, starttime, endtime);
            if (log.compareTo("0") != 0)
                cts_log(sql, exec_user, "", starttime, endtime, 1, project_id);
        } catch (SQLException sqle) {
            data[flag] = "error:" + sqle.getMessage() + "\r\n" + data[flag];
            try {
                cons[flag].rollback();
                cons[flag].setAutoCommit(true);
            } catch (Exception ee) {
            }
            release(flag);
            if (history_size > 0)
                insert_history(sql, exec_user, sqle.toString(), starttime, endtime);
            if (log.compareTo("0") != 0)
                cts_log(sql, exec_user, sqle.toString(), starttime, endtime, 1, project_id);
            try {
                System.out.println(new String(sql.getBytes(encoding)));
            } catch (Exception e) {
                System.out.println(sql);
            }
            sqle.printStackTrace(System.out);
            return (sqle.toString());
        } catch (Exception ee) {
            data[flag] = "error:" + ee.getMessage() + "\r\n" + data[flag];
            try {
                cons[flag].rollback();
                cons[flag].setAutoCommit(true);
            } catch (Exception ee2) {
            }
            release(flag);
            if (history_size > 0)
                insert_history(sql, exec_user, ee.toString(), starttime, endtime);
            if (log.compareTo("0") != 0)
                cts_log(sql, exec_user, ee.toString(), starttime, endtime, 1, project_id);
            try {
                System.out.println(new String(sql.getBytes(encoding)));
            } catch (Exception e) {
                System.out.println(sql);
            }
            System.out.println(ee.toString());
            return (ee.toString());
        }
        return "" + update_count;
    }

    /**
     * Errors never leave this method: the outer catch prints them. A log_table of "FILE" writes to
     * a file. Otherwise each SQL is expanded by log_parser into log statements.
     */
    private void log_it(String exec_user, String project_id, String[] sqls, int[] eff, Statement statement) throws Exception {
        try {
            if (log_table.equals("FILE")) {
                log_file(exec_user, project_id, sqls, eff);
            } else {
                Vector v = new Vector();
                for (int i = 0; i < sqls.length; i++) {
                    log_parser(exec_user, project_id, sqls[i], eff[i], statement, v);
                }
                sqls = (String[]) v.toArray(new String[v.size()]);
                if (sqls.length != 0) {
                    // Converts the log statements only when f_need_convert_code is 2 or more.
                    if (this.f_need_convert_code>=2)
                    {
                    	sqls= this.pre_convert_code(sqls);
                    }
                    for (int i = 0; i < sqls.length; i++) {
                        try {
                            statement.executeUpdate(sqls[i]);
                        } catch (Exception e) {
                            System.out.println("-------- LOG SQL Error --------------");
                            System.out.println(sqls[i]);
                            e.printStackTrace(System.out);
                            try {
                                // On a failed log insert, creates the log table and retries the
                                // same statement once. It then rethrows, which ends the remaining
                                // inserts for this call.
                                statement.executeUpdate("create table " + log_table + this.create_log_table);
                                statement.executeUpdate(sqls[i]);
                            } catch (Exception ee) {
                            }
                            throw e;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Inflates zlib-format data in 1024-byte chunks until the stream ends.
     */
    private static byte[] decompress(byte[] compressData) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ByteArrayInputStream bis = new ByteArrayInputStream(compressData);
        java.util.zip.InflaterInputStream in = new java.util.zip.InflaterInputStream(bis);
        int b = 0;
        byte[] b2 = new byte[1024];
        while ((b = in.read(b2)) != -1) {
            bos.write(b2, 0, b);
        }
        return bos.toByteArray();
    }
	/**
	 * Cache is keyed by SQL text and shared by all instances. An entry holds {time stored, result}
	 * and is reused while its age is at most time seconds. For example, time = 30 accepts entries
	 * up to 30,000 ms old. Callers get the same cached array object.
	 */
	public String[][] queryFromPool(String sql, long time) throws SQLException, Exception {
		Object obj = this.cache.get(sql);
		long current=System.currentTimeMillis();
		if (obj != null) {
			Object[] oa = (Object[]) obj;
			if ((current-((Long) oa[0]).longValue()) <= time*1000 )
				return (String[][]) oa[1];
		}
		String[][] data = queryFromPool(sql);
		// A miss or a stale entry overwrites the entry with a fresh time.
		this.cache.put(sql, new Object[] { new Long(current),data });
		return data;
	}
}
