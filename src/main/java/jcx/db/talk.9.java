package jcx.db;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import jcx.util.format;

public class talk implements Runnable, java.io.Serializable {
    static int history_size = 100;
    static String log = talk.p1.getProperty("log", "0");
    static int array_size = getArraySize();
    static String encoding = getClientEncoding();
    static Vector talks = new Vector();
    static boolean UNICODE = false;
    static Connection[] cons = new Connection[talk.max_connections];
    static Statement[] stats = new Statement[talk.max_connections];
    static int[] flags = new int[talk.max_connections];
    static String[] data = new String[talk.max_connections];
    static long[] time_stamp = new long[talk.max_connections];
    public String f_db_type = "";
    public String f_UID = "";
    String client_enc = "8859_1";
    int f_max_connections = 3;
    int f_need_convert_code = 0;
    public Connection[] conPool = null;
    public int[] flagPool = null;
    String log_table = null;
    private Connection connection = null;
    private Statement statement = null;
    long lastTime = new Date().getTime();
    boolean timeout = false;
    String server_enc = "MS950";
    static boolean jdk15_plus = isJdk15_plus();
    int mode = 0;



    /**
     * The archive gets one entry per exported table, named by the bare table name. When backup_jar
     * is null the file name is f_db_type followed by f_UID and ".jar".
     */
    public void backup(String backup_jar, String config) throws Exception {
        if (backup_jar == null) backup_jar = f_db_type + f_UID + ".jar";
        backup_jar = backup_jar.replace('\\', '/');
        String[] ss = this.getTablesFromPool("");
        java.util.Hashtable hs = new java.util.Hashtable();
        boolean all = false;
        // Config lines are trimmed, and blank or "#" lines are ignored. A "*" line, or any "!"
        // line, first fills the map with every table. Later "!" lines then remove tables from that
        // map.
        if (config != null) {
            java.io.File file = new java.io.File(config);
            if (file.exists()) {
                java.util.Vector v = new java.util.Vector();
                java.io.FileInputStream fis = new java.io.FileInputStream(file);
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(fis));
                String s = "";
                while ((s = br.readLine()) != null) {
                    s = s.trim();
                    if ((s.length() == 0) || s.startsWith("#")) continue;
                    if (s.equals("*")) all = true;
                    if (s.startsWith("!")) all = true;
                    v.addElement(s.trim());
                }
                if (all) {
                    for (int j = 0; j < ss.length; j++) {
                        String s1 = ss[j];
                        hs.put(s1, "");
                    }
                }
                for (int k = 0; k < v.size(); k++) {
                    String t = (String) v.elementAt(k);
                    if (t.startsWith("!")) {
                        t = t.substring(1);
                        // "!*abc" removes every name ending in "abc". "!abc*" removes every name
                        // starting with "abc". Any other "!" line removes only that exact name.
                        if (t.startsWith("*")) {
                            java.util.Enumeration enumeration = hs.keys();
                            while (enumeration.hasMoreElements()) {
                                String s3 = (String) enumeration.nextElement();
                                if (s3.endsWith(t.substring(1))) hs.remove(s3);
                            }
                        } else
                        if (t.endsWith("*")) {
                            java.util.Enumeration enumeration = hs.keys();
                            while (enumeration.hasMoreElements()) {
                                String s3 = (String) enumeration.nextElement();
                                if (s3.startsWith(t.substring(0, t.length() - 1))) hs.remove(s3);
                            }
                        } else hs.remove(t);
                    } else {
                        // A line is a table name, then an optional space and the SQL kept for that
                        // table. A bracketed name may contain spaces. For example "[ab c] where
                        // x=1" maps "ab c" to "where x=1".
                        int lb = 0;
                        if (t.startsWith("[")) lb = t.indexOf("]") + 1;
                        int n = t.indexOf(" ", lb);
                        String s2 = t;
                        if (n != -1) {
                            s2 = t.substring(0, n);
                            s2 = s2.trim();
                        }
                        if ((s2.startsWith("[")) && (lb != 0)) {
                            s2 = s2.substring(1, lb - 1);
                        }
                        String s1 = "";
                        if (n != -1) s1 = t.substring(n + 1);
                        hs.put(s2, s1);

                    }
                }
                fis.close();
            } else {
                System.out.println("---  backup config file " + config + " not exists! ,backup all tables ----");
                all = true;
                for (int j = 0; j < ss.length; j++) {
                    String s1 = ss[j];
                    hs.put(s1, "");
                }
            }
        } else {
            all = true;
            for (int j = 0; j < ss.length; j++) {
                String s1 = ss[j];
                hs.put(s1, "");
            }
        }
        java.io.FileOutputStream fos = new java.io.FileOutputStream(backup_jar);
        java.util.jar.JarOutputStream jar = new java.util.jar.JarOutputStream(fos);
        for (int k = 0; k < ss.length; k++) {
            // Only unqualified names, or names whose schema matches f_UID ignoring case, are
            // exported. The schema prefix is stripped before the lookup.
            if ((ss[k].indexOf(".") == -1) || (ss[k].substring(0, ss[k].indexOf(".")).equalsIgnoreCase(f_UID))) {
                if (ss[k].indexOf(".") != -1) ss[k] = ss[k].substring(ss[k].lastIndexOf(".") + 1);
                // Names starting with "BIN$" are never exported.
                if (ss[k].startsWith("BIN$")) continue;
                if ((hs.get(ss[k]) == null) && (!all)) {
                    System.out.println("---Export " + format.format(ss[k], "99999999999999999999999999") + " Skip!");
                    continue;
                }
                // This is null for tables that are not in the map. The value is passed to
                // exportFromPool as the per-table SQL.
                String sql = (String) hs.get(ss[k]);
                System.out.print("---Export " + format.format(ss[k] + " " + ((sql == null) ? "" : sql), "99999999999999999999999999"));
                jar.putNextEntry(new java.util.jar.JarEntry(ss[k]));
                int ii = exportFromPool(ss[k], jar, true, sql);
                jar.closeEntry();
                System.out.println(format.format(ii, "99,999,999") + " rows");
            }
        }
        jar.close();
        fos.close();
    }

    public void commit() throws java.sql.SQLException {
        if (timeout)
          throw new java.sql.SQLException("Talk Transaction Timeout!");
        // Every successful call pushes lastTime forward. Once timeout is set, every call fails
        // before touching the connection.
        lastTime = new java.util.Date().getTime();
        connection.commit();
    }

    public String[][] query(String query) throws java.sql.SQLException {
        if (timeout)
          throw new java.sql.SQLException("Talk Transaction Timeout!");
        lastTime = new java.util.Date().getTime();
	ResultSet rs = statement.executeQuery(query);
	int cols = rs.getMetaData().getColumnCount();
        int array_size = jcx.db.talk.array_size;
	String temp[][] = new String[array_size][cols];
	int rows = 0;
        int j;
	while (rs.next()) {
            for (j = 1; j <= cols; j++) {
                // The buffer grows only when a row index runs past its end. It then doubles, for
                // example 100 rows to 200, and the finished rows are copied over. This needs
                // array_size above zero. A SQL NULL becomes the text "null".
                try { temp[rows][j-1]=""+rs.getString(j); } catch (java.lang.ArrayIndexOutOfBoundsException e) {
                 array_size = 2*array_size;
                 String temp1[][] = new String[array_size][cols];
                 System.arraycopy(temp,0,temp1,0,rows);
                 temp = temp1;
                 temp[rows][j-1]=""+rs.getString(j);
                }
            }
	    rows++;
	}
        rs.close();
	String result[][] = new String[rows][cols];
	for (int i=0;i<rows;i++)
	  for (j=0;j<cols;j++)
	     result[i][j] = temp[i][j].trim();
        return result;
    }


private static String[][] query(String query0, String notMMCM_lock_key,int flag,String sys_key){
   java.util.Date d1 = new java.util.Date();
   java.util.Date d2 = new java.util.Date();
   int p1 = 0;
   int rows=0,cols;
   String temp[][];
   try {

p1 = getStatement(sys_key);
data[p1] = jcx.util.datetime.getToday()+"  "+jcx.util.datetime.getTime("h:m:s")+" : "+query0;
   time_stamp[p1] = new java.util.Date().getTime();
   Statement st = stats[p1];
   ResultSet rs;
try {
   rs = st.executeQuery(query0);
} catch (Exception e) {
   // 连接中断时重新取得连接后再执行一次, 其他错误直接抛出
   String name = e.getClass().getName();
   // The query is retried once, on a fresh statement, only for messages that mean the connection
   // was lost. Any other error is rethrown to the handlers below.
   if (e.toString().indexOf("Connection timed out")==-1
       && !name.equals("com.ibm.db2.jcc.c.DisconnectException")
       && e.toString().indexOf(" closed.")==-1 && e.toString().indexOf(" close()")==-1
       && e.toString().indexOf("Connection reset")==-1
       && e.toString().indexOf("Closed Connection")==-1
       && e.toString().indexOf("Communication link failure")==-1
       && e.toString().indexOf("internal error")==-1
       && e.toString().indexOf("socket write error")==-1) throw e;
   // The broken slot is marked free before another one is taken.
   flags[p1] = 0;
   p1 = getStatement(sys_key);
   data[p1] = jcx.util.datetime.getToday()+"  "+jcx.util.datetime.getTime("h:m:s")+" : "+query0;
   time_stamp[p1] = new java.util.Date().getTime();
   rs = stats[p1].executeQuery(query0);
}

d2 = new java.util.Date();
  cols = rs.getMetaData().getColumnCount();
        int array_size = jcx.db.talk.array_size;
	temp = new String[array_size][cols];
	rows = 0;
        int j;
	while (rs.next()) {
            for (j = 1; j <= cols; j++) {
                try { temp[rows][j-1]=""+rs.getString(j); } catch (java.lang.ArrayIndexOutOfBoundsException e) {
                 array_size = 2*array_size;
                 String temp1[][] = new String[array_size][cols];
                 System.arraycopy(temp,0,temp1,0,rows);
                 temp = temp1;
                 temp[rows][j-1]=""+rs.getString(j);
                }
            }
	    rows++;
	}
// DECIMAL and NUMERIC values with a nonzero scale can come back in "E" notation. Those strings are
// rewritten by E2O. Failures here are only printed, and the rows are still returned.
if (jdk15_plus) {
try {
// 去掉JDK1.5以上版本读情筐数时时出现科学计数法的错
            for (j = 1; j <= cols; j++) {
	       if (rs.getMetaData().getScale(j) != 0) {
                  rs.getMetaData().getColumnType(j);
		  String typeName=rs.getMetaData().getColumnTypeName(j);
		  if (typeName.equalsIgnoreCase("DECIMAL") || typeName.equalsIgnoreCase("NUMERIC")) {
		  for (int i=0;i<rows;i++)
		  if (temp[i][j-1].indexOf("E")!=-1)
		  temp[i][j-1]=jcx.util.convert.E2O(temp[i][j-1]);
		  }
	       }
	       }
} catch (Exception ex2) { System.err.println(ex2); }
}
        rs.close();

     // A zero flag returns the slot so other queries can use it.
     flags[p1] = 0;
     if (history_size>0) insert_history(query0,notMMCM_lock_key,""+rows+" rows",d1,d2);
}
catch (java.sql.SQLException e) {
  // Errors are not thrown to the caller. The message comes back as the result array built by conv.
  try { System.out.println(new String(query0.getBytes(encoding)));} catch (Exception ex1)
  { System.out.println(query0); }
  System.out.println(e);
  e.printStackTrace(java.lang.System.out);
  data[p1] = "error:"+e.getMessage()+"\r\n"+data[p1];
  release(p1);
  if (history_size>0) insert_history(query0,notMMCM_lock_key,e.toString(),d1,d2);
  if (log.compareTo("0")!=0)  cts_log(query0,notMMCM_lock_key,e.toString(),d1,d2,0,sys_key);
  return conv(e.toString());
}
catch (Exception ex) {
  data[p1] =  "error:"+ex.getMessage()+"\r\n"+data[p1];
  release(p1);
  if (history_size>0) insert_history(query0,notMMCM_lock_key,ex.toString(),d1,d2);
  if (log.compareTo("0")!=0) cts_log(query0,notMMCM_lock_key,ex.toString(),d1,d2,0,sys_key);
  System.out.println("--------- "+ex+" --------");
  ex.printStackTrace(java.lang.System.out);
  return conv(ex.toString());
}
String result[][] = new String[rows][cols];
// 对读到的数据进行处理
if (flag==1) {
	for (int i=0;i<rows;i++)
	  for (int j=0;j<cols;j++)
	    result[i][j] = temp[i][j];
} else {
	for (int i=0;i<rows;i++)
	  for (int j=0;j<cols;j++)
	    result[i][j] =  temp[i][j].trim();
}

return result;
}

    private static synchronized java.sql.Connection
        getConnection1(java.util.Properties p)
        throws java.sql.SQLException, java.lang.ClassNotFoundException {
        Connection connection = null;
        String type = p.getProperty("type", "sybase");
        String ip = p.getProperty("ip", "127.0.0.1");
        String uid = p.getProperty("uid", "sa");
        String pwd = p.getProperty("pwd", "");
        String sid = p.getProperty("sid", "");
        connection = getConnection2(null, type, ip,
                                    p.getProperty("port", "5000"), uid, pwd,
                                    sid);
	// UNICODE is static, so the last connection opened decides it for every caller. Oracle, mysql
	// and sybase leave it unchanged. An explicit UNICODE property always overrides the type.
	if (type.equals("odbc") || type.equals("ACCESS"))  UNICODE = true;
	else if (type.equals("oracle")) { }
	else if (type.equals("informix")) UNICODE = true;
	else if (type.equals("db2")) UNICODE = true;
	else if (type.equals("cloudscape")) UNICODE = true;
	else if (type.equals("mysql")) { }
	else if (type.equals("mssql")) UNICODE = true;
	else if (type.equals("dbf")) UNICODE = true;
	else if (type.equals("msybase")) UNICODE = true;
	else if (type.equals("sybase")) { }
	if (p.getProperty("UNICODE")!=null) {
	    if (p.getProperty("UNICODE").toUpperCase().equals("TRUE")) UNICODE = true;
	    else UNICODE = false;
	}
        return connection;
    }

    //关闭连接池
    public void close()
            throws java.sql.SQLException {
        // In mode 2 only idle slots are closed. Each one is marked busy while it closes, so it
        // cannot be handed out meanwhile, and busy slots stay open. In the other modes the work is
        // committed before the connection closes.
        if (mode == 2) {
            for (int i = 0; i < f_max_connections; i++) {
                if (conPool[i] == null) continue;
                try {
                    if (flagPool[i] == 0) {
                        flagPool[i] = 1;
                        try {
                            conPool[i].close();
                            conPool[i] = null;
                        } catch (Exception ex1) {
                            ex1.printStackTrace();
                        } finally {
                            flagPool[i] = 0;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            for (int i = 0; i < talks.size(); i++) {
                if ((talk) talks.elementAt(i) == this) {
                    talks.removeElementAt(i);
                    break;
                }
            }
        } else {
            if (timeout)
              throw new java.sql.SQLException("Talk Transaction Timeout!");
            if (connection != null) {
                connection.commit();
                statement.close();
                connection.close();
                statement = null;
                connection = null;
            }
        }
    }



    /**
     * Returns true if any slot in [start, start+count) has a zero flag, meaning it is free.
     */
    private static boolean flush_connection(int start, int count) {
        for (int i = start; i < (count + start); i++) {
            if (flags[i] == 0) return true;
        }
        return false;
    }



    public void setLog(String table) {
        if (table == null) return;
        if (table.trim().length() == 0) return;
        log_table = table;
    }


    /**
     * This splits on space, "(", ")" and ",", except inside [...]. A quoted literal loses its
     * outer quotes, and a doubled quote stays doubled. An empty literal becomes "[SPACE]". An
     * unterminated quote throws StringIndexOutOfBoundsException.
     */
    private String[] getToken(String s) {
        java.util.Vector v = new java.util.Vector();
        boolean out = true;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch == ' ' || ch == '(' || ch == ')' || ch == ',') && (out)) {
                if (sb.length() != 0) {
                    v.addElement(sb.toString());
                    sb.setLength(0);
                }
            } else if (ch == '\'') {
                while (true) {
                    i++;
                    ch = s.charAt(i);
                    char ch1 = ' ';
                    if (i < (s.length() - 1)) {
                        ch1 = s.charAt(i + 1);
                    }
                    if ((ch == '\'') && (ch1 == '\'')) {
                        i++;
                        sb.append(ch);
                    } else if ((ch == '\'')) {
                        if (sb.length() == 0) sb.append("[SPACE]");
                        break;
                    }
                    sb.append(ch);
                }

            } else {
                if (ch == '[') out = false;
                else if (ch == ']') out = true;
                sb.append(ch);
            }
        }
        if (sb.length() != 0) v.addElement(sb.toString());
        String[] ss = new String[v.size()];
        for (int k = 0; k < v.size(); k++) {
            ss[k] = (String) v.elementAt(k);
        }
        return ss;
    }
    /**
     * Every slot ends up null. Close failures, including those from already-empty slots, are
     * printed and not thrown.
     */
    public static void closeALL() throws java.sql.SQLException {
        for (int i = 0; i < cons.length; i++) {
            try {
                if (!cons[i].isClosed()) {
                    stats[i].close();
                    cons[i].close();
                }
                try {cons[i].close();} catch (Exception ignored) {}
                cons[i] = null;
            }
            catch (Exception e) {
                try { cons[i].close(); } catch (Exception ex) {}
                cons[i] = null;

                System.out.println(e.toString());
            }
        }
    }

    public talk(String db_type, String ip, String UID, String
                PASSWORD, String service_name) {
        // The default is 10 connections.
        this(db_type, ip, UID, PASSWORD, service_name, 10);
    }



  /**
   * The text is re-read as if its server_enc bytes were client_enc. For mysql, a backslash right
   * after a character above 128 is doubled. null becomes "". If the encoding is unsupported, the
   * input is returned unchanged.
   */
  private String  pre_convert_code(String s) {
    if (s==null) s = "";
    try {
      s = new String(s.getBytes(server_enc),client_enc);
              if (f_db_type.equals("mysql")) {
              StringBuffer sb = new StringBuffer();
              for (int i=0;i<s.length();i++) {
               char c = s.charAt(i);
               if (c=='\\'&&i>0&&s.charAt(i - 1)>128) {
                  sb.append(c);
               }
               sb.append(c);
              }
              s = sb.toString();
              }
    } catch (java.io.UnsupportedEncodingException e) {  } catch (NullPointerException e) {}
    return s;
  }

  /**
   * The array is converted in place and the same array is returned. Elements that are null stay
   * null.
   */
  private String[] pre_convert_code(String s[]) {
    for (int n=0;n<s.length;n++) {
    try {
         s[n] =  new String(s[n].getBytes(server_enc),client_enc);
              if (f_db_type.equals("mysql")) {
              StringBuffer sb = new StringBuffer();
              for (int i=0;i<s[n].length();i++) {
               char c = s[n].charAt(i);
               if (c=='\\'&&i>0&&s[n].charAt(i - 1)>128) {
                  sb.append(c);
               }
               sb.append(c);
              }
              s[n] = sb.toString();
              }
    } catch (java.io.UnsupportedEncodingException e) { } catch (NullPointerException e) {}
    }
    return s;
  }


  public talk(String db_type,String ip, String UID, String PASSWORD, String service_name,String client_encoding,String server_encoding)
  { this(db_type,ip,UID,PASSWORD,service_name,10);
    this.client_enc = client_encoding;
    this.server_enc =  server_encoding;
    // This is set after delegation, so it overrides whatever the delegated constructor chose.
    f_need_convert_code = 3;
  }

  public talk(String db_type,String ip, String UID, String PASSWORD, String service_name,int maxConnection)
  { this(db_type,ip,UID,PASSWORD,service_name,maxConnection,60*60*1000);
  }
}
