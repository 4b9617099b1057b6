package jcx.db;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class talk implements Runnable, java.io.Serializable {

   /**
    * A value above 0 makes every pooled query call insert_history.
    */
   static int history_size = 100;
   static String db_type = p1.getProperty("type", "sybase");
   static int array_size = getArraySize();
   static String encoding = getClientEncoding();

   public String f_db_type = "";
   public String f_UID = "";
   // 0 none, 1 convert results to client code, 2 convert SQL to server code, 3 both
   int f_need_convert_code = 0;

   /**
    * These arrays run in parallel, indexed by the slot number getStatementFromPool returns.
    */
   Statement[] statPool = null;
   long[] lastTimePool = null;
   public int[] flagPool = null;
   public String[] dataPool = null;
   long[] time_stampPool = null;
   boolean auto_trim = false;
   boolean smart_mode = false;

   private Statement statement = null;

   public static boolean debug = true;

   

   /**
    * Returns "column", "data" and "hasMore" for at most rowCount rows from 1-based startRow. SQL
    * NULL comes back as "".
    */
   public Hashtable queryFromPoolH(String sql1, int startRow, int rowCount) throws SQLException, Exception {
      if (debug) {
         System.err.println("queryH" + sql1);
      }
      smart_mode = true;
      Hashtable result1 = new Hashtable();
      java.util.Date t1 = new java.util.Date();
      java.util.Date t2 = new java.util.Date();

      int i1 = 0, m2=0,k = 0;
      int array_size1 = talk.array_size;

      String[][] data1 = null;
      String[] column1 = null;
      java.sql.ResultSet res = null;
      boolean hasMore = false;
      try {

         i1 = getStatementFromPool();

         dataPool[i1] = jcx.util.datetime.getToday() + "  " + jcx.util.datetime.getTime("h:m:s") + " : " + sql1;
         time_stampPool[i1] = (new java.util.Date()).getTime();

         Statement stm = statPool[i1];

         // 若有設定需要進行編碼轉換者，SQL 送出前先進行轉換
         if (f_need_convert_code >= 2) {
            sql1 = pre_convert_code(sql1);
         }

         String posterrmsg = "";
         try {
            res = stm.executeQuery(sql1);
         } catch (Exception e2) {// retry once on a dropped connection
            posterrmsg = e2.getClass().getName();

            // Only failures whose class name or message text match one of these connection errors
            // are retried, and only once. The slot is released, a fresh one is taken and its log
            // entries are rewritten. A second failure falls to the outer catch, and any other
            // error is rethrown unchanged.
            if (e2.toString().indexOf("Connection timed out") != -1
                    || posterrmsg.equals("com.ibm.db2.jcc.c.DisconnectException")
                    || e2.toString().indexOf(" closed.") != -1
                    || e2.toString().indexOf(" close()") != -1
                    || e2.toString().indexOf("Connection reset") != -1
					|| e2.toString().indexOf("Closed Connection") != -1
                    || e2.toString().indexOf("Communication link failure") != -1
                    || e2.toString().indexOf("internal error") != -1
                    || e2.toString().indexOf("socket write error") != -1
                    ) {
               releasePool(i1);

               i1 = getStatementFromPool();
               dataPool[i1] = jcx.util.datetime.getToday() + "  " + jcx.util.datetime.getTime("h:m:s") + " : " + sql1;
               time_stampPool[i1] = (new java.util.Date()).getTime();
               // sql1 already holds the converted text, so the retry does not convert it twice.
               res = statPool[i1].executeQuery(sql1);

            } else {
               throw e2;
            }
         }

         

         t2 = new java.util.Date();

         java.sql.ResultSetMetaData metadata = res.getMetaData();
         int j = metadata.getColumnCount();

         column1 = new String[j];

         for (k = 0; k < j; k++) {
            column1[k] = metadata.getColumnName(k + 1);
         }
         // 需要將欄位名稱進行轉換者
         if (f_need_convert_code == 1 || f_need_convert_code == 3) {
            column1 = convert_code(column1);
         }

         // see if need scroll
         try {
            if (startRow != 1) {
               // startRow is 1-based. absolute(startRow - 1) leaves the cursor on the row before
               // the page, so the first next() below reads row startRow.
               res.absolute(startRow - 1);
               // A start past the end returns a table holding only "last", with no "column",
               // "data" or "hasMore" keys.
               if (res.isAfterLast()) {
                  Hashtable hh = new Hashtable();
                  hh.put("last", new Integer(res.getRow()));
                  return hh;
               }
            }
         } catch (Exception e2) {
            if (startRow == 101) {
               System.err.println("slow mode");
            }
            // Some cursors reject absolute(), so rows are skipped by calling next() startRow - 1
            // times. With startRow 5 and only 2 rows, next() fails when p is 3 and "last" is 3.
            // With enough rows p ends at 5 and reading goes on.
            int p = 0;
            while (++p < startRow) {
               if (!res.next()) {
                  break;
               }
            }
            if (p < startRow) {
               System.err.println("p=" + p);
               Hashtable hh = new Hashtable();
               hh.put("last", new Integer(p));
               return hh;
            }
         }
         // end of scroll

         data1 = new String[rowCount][j];

         if (auto_trim) {
            while (res.next()) {
               for (int m = 1; m <= j; m++) {
                  try {
                     data1[m2][m - 1] = res.getString(m);
                     if (res.wasNull()) {
                        data1[m2][m - 1] = "";
                     }
                     // Nulls were already turned into "", so trim() never sees null.
                     data1[m2][m - 1] = data1[m2][m - 1].trim();
                  } catch (java.lang.ArrayIndexOutOfBoundsException e2) {
                     // The row lookup data1[m2] throws before getString runs, so column m is read
                     // only once, here. This branch is reached only when rowCount is below 1,
                     // because the loop stops as soon as m2 reaches rowCount.
                     array_size1 = array_size1 * 2;
                     String[][] temp = new String[array_size1][j];

                     System.arraycopy(data1, 0, temp, 0, m2);
                     data1 = temp;

                     data1[m2][m - 1] = res.getString(m);
                     if (res.wasNull()) {
                        data1[m2][m - 1] = "";
                     }
                     data1[m2][m - 1] = data1[m2][m - 1].trim();
                  }
               }
               m2++;
               if (m2 >= rowCount) {
                  break;
               }
            }

         } else {
            while (res.next()) {
               for (int m = 1; m <= j; m++) {
                  try {
                     data1[m2][m - 1] = res.getString(m);
                     if (res.wasNull()) {
                        data1[m2][m - 1] = "";
                     }
                  } catch (java.lang.ArrayIndexOutOfBoundsException e2) {
                     array_size1 = array_size1 * 2;
                     String[][] temp = new String[array_size1][j];

                     System.arraycopy(data1, 0, temp, 0, m2);
                     data1 = temp;

                     data1[m2][m - 1] = res.getString(m);
                     if (res.wasNull()) {
                        data1[m2][m - 1] = "";
                     }
                  }
               }
               m2++;
               if (m2 >= rowCount) {
                  break;
               }
            }

         }
         // The driver's text for fractional numbers can lack the leading zero, so ".5" becomes
         // "0.5" and "-.5" becomes "-0.5". Only columns with nonzero scale of type NUMBER, FLOAT
         // or DOUBLE are touched. Nulls are already "", so startsWith is always safe here. A
         // failure is only logged and the rows are returned as read.
         if (this.f_db_type.equals("oracle")) {
            try {
               for (int p = 1; p <= j; p++) {
                  if (res.getMetaData().getScale(p) != 0) {
                     res.getMetaData().getColumnType(p);
                     String type_name = res.getMetaData().getColumnTypeName(p);
                     if (type_name.equals("NUMBER") || type_name.equals("FLOAT") || type_name.equals("DOUBLE")) {
                        for (int q = 0; q < m2; q++) {
                           if (data1[q][p - 1].startsWith(".")) {
                              data1[q][p - 1] = "0" + data1[q][p - 1];
                           } else if (data1[q][p - 1].startsWith("-.")) {
                              data1[q][p - 1] = "-0" + data1[q][p - 1].substring(1);
                           }
                        }
                     }
                  }
               }
            } catch (Exception e2) {
               System.err.println(e2);
            }
         }

         // One extra next() after the page sets hasMore when at least one more row follows. It has
         // to happen before res.close().
         if (res.next()) {
            hasMore = true;
         } else {
            hasMore = false;
         }
         res.close();
         res = null;

         // On success the slot gets flag 0 and a last-use time. The error paths call releasePool
         // instead.
         flagPool[i1] = 0;
         lastTimePool[i1] = (new java.util.Date()).getTime();
         if (history_size > 0) {
            // t1 is taken at entry and t2 once the query returns. When mode is 2 or 3, sql1 here
            // is the converted text.
            insert_history(sql1, "", "" + m2 + " rows", t1, t2);
         }

      } catch (SQLException sqle) {

         try {
            System.out.println(sql1);
         } catch (Exception e3) {
            System.out.println(sql1);
         }
         if (history_size > 0) {
            insert_history(sql1, "", "" + sqle + "", t1, t2);
         }
         sqle.printStackTrace(System.out);
         // The error is put in front of the slot's "date time : sql" entry.
         dataPool[i1] = "error:" + sqle.getMessage() + "\r\n" + dataPool[i1];
         releasePool(i1);
         throw sqle;
      } catch (Exception e) {

         dataPool[i1] = "error:" + e.getMessage() + "\r\n" + dataPool[i1];

         releasePool(i1);

         if (history_size > 0) {
            insert_history(sql1, "", "" + e + "", t1, t2);
         }
         throw e;
      }
      System.err.println("ret");
      Object datav;
      String[][] data2 = null;

      // A short page is copied into an array of exactly m2 row references, while a full page
      // returns data1 itself.
      if (m2 != rowCount) {
         data2 = new String[ m2 ][];
         System.arraycopy(data1, 0, data2, 0, m2);
         datav = data2;
      } else {
         data2 = data1;
         datav = data1;
      }
      data1 = null;

      if (f_need_convert_code == 1 || f_need_convert_code == 3) {
         data2 = convert_code(data2);
      }
      result1.put("hasMore", new Boolean(hasMore));
      result1.put("column", column1);
      result1.put("data", data2);
      return result1;
   }

   /**
    * Reads every row with no page limit. The table holds "column" and "data" but no "hasMore".
    */
   public Hashtable queryFromPoolH(String sql1) throws SQLException, Exception {
      if (debug) {
         System.err.println("queryH" + sql1);
      }
      Hashtable result1 = new Hashtable();
      java.util.Date t1 = new java.util.Date();
      java.util.Date t2 = new java.util.Date();

      int i1 = 0, m2 = 0,k = 0;
      int array_size1 = talk.array_size;

      String[][] data2 = null;
      String[][] data1 = null;
      String[] column1 = null;
      java.sql.ResultSet res = null;

      try {

         i1 = getStatementFromPool();

         dataPool[i1] = jcx.util.datetime.getToday() + "  " + jcx.util.datetime.getTime("h:m:s") + " : " + sql1;
         time_stampPool[i1] = (new java.util.Date()).getTime();

         Statement stm = statPool[i1];

         // 若有設定需要進行編碼轉換者，SQL 送出前先進行轉換
         if (f_need_convert_code >= 2) {
            sql1 = pre_convert_code(sql1);
         }

         String posterrmsg = "";
         try {
            res = stm.executeQuery(sql1);
         } catch (Exception e2) {// retry once on a dropped connection
            posterrmsg = e2.getClass().getName();

            // Same single retry as the paged query: only these connection errors, and a second
            // failure goes to the outer catch.
            if (e2.toString().indexOf("Connection timed out") != -1
                    || posterrmsg.equals("com.ibm.db2.jcc.c.DisconnectException")
                    || e2.toString().indexOf(" closed.") != -1
                    || e2.toString().indexOf(" close()") != -1
                    || e2.toString().indexOf("Connection reset") != -1
					|| e2.toString().indexOf("Closed Connection") != -1
                    || e2.toString().indexOf("Communication link failure") != -1
                    || e2.toString().indexOf("internal error") != -1
                    || e2.toString().indexOf("socket write error") != -1
                    ) {
               releasePool(i1);

               i1 = getStatementFromPool();
               dataPool[i1] = jcx.util.datetime.getToday() + "  " + jcx.util.datetime.getTime("h:m:s") + " : " + sql1;
               time_stampPool[i1] = (new java.util.Date()).getTime();
               res = statPool[i1].executeQuery(sql1);

            } else {
               throw e2;
            }
         }

         

         t2 = new java.util.Date();

         java.sql.ResultSetMetaData metadata = res.getMetaData();
         int j = metadata.getColumnCount();

         column1 = new String[j];

         for (k = 0; k < j; k++) {
            column1[k] = metadata.getColumnName(k + 1);
         }
         // 需要將欄位名稱進行轉換者
         if (f_need_convert_code == 1 || f_need_convert_code == 3) {
            column1 = convert_code(column1);
         }
         // The starting capacity is talk.array_size and must be at least 1. Doubling 0 stays 0, so
         // the retry inside the catch would throw again.
         data1 = new String[array_size1][j];
         if (auto_trim == true) {
            while (res.next()) {
               for (int m = 1; m <= j; m++) {
                  try {
                     data1[m2][m - 1] = res.getString(m);
                     if (res.wasNull()) {
                        data1[m2][m - 1] = "";
                     }
                     data1[m2][m - 1] = data1[m2][m - 1].trim();
                  } catch (java.lang.ArrayIndexOutOfBoundsException e2) {
                     // The row lookup data1[m2] throws before getString runs, so column m is read
                     // exactly once. Capacity doubles, for example 100 to 200 to 400, and only the
                     // m2 finished rows are copied over.
                     array_size1 = array_size1 * 2;
                     String[][] temp = new String[array_size1][j];

                     System.arraycopy(data1, 0, temp, 0, m2);
                     data1 = temp;

                     data1[m2][m - 1] = res.getString(m);
                     if (res.wasNull()) {
                        data1[m2][m - 1] = "";
                     }
                     data1[m2][m - 1] = data1[m2][m - 1].trim();
                  }
               }
               m2++;
            }

         } else {
            while (res.next()) {
               for (int m = 1; m <= j; m++) {
                  try {
                     data1[m2][m - 1] = res.getString(m);
                     if (res.wasNull()) {
                        data1[m2][m - 1] = "";
                     }
                  } catch (java.lang.ArrayIndexOutOfBoundsException e2) {
                     array_size1 = array_size1 * 2;
                     String[][] temp = new String[array_size1][j];

                     System.arraycopy(data1, 0, temp, 0, m2);
                     data1 = temp;

                     data1[m2][m - 1] = res.getString(m);
                     if (res.wasNull()) {
                        data1[m2][m - 1] = "";
                     }
                  }
               }
               m2++;
            }

         }
         // Must run before res.close() because it reads the result's metadata.
         if (this.f_db_type.equals("oracle")) {
            try {
               for (int p = 1; p <= j; p++) {
                  if (res.getMetaData().getScale(p) != 0) {
                     res.getMetaData().getColumnType(p);
                     String type_name = res.getMetaData().getColumnTypeName(p);
                     if (type_name.equals("NUMBER") || type_name.equals("FLOAT") || type_name.equals("DOUBLE")) {
                        for (int q = 0; q < m2; q++) {
                           if (data1[q][p - 1].startsWith(".")) {
                              data1[q][p - 1] = "0" + data1[q][p - 1];
                           } else if (data1[q][p - 1].startsWith("-.")) {
                              data1[q][p - 1] = "-0" + data1[q][p - 1].substring(1);
                           }
                        }
                     }
                  }
               }
            } catch (Exception e2) {
               System.err.println(e2);
            }
         }

         res.close();
         res = null;

         flagPool[i1] = 0;
         lastTimePool[i1] = (new java.util.Date()).getTime();
         if (history_size > 0) {
            insert_history(sql1, "", "" + m2 + " rows", t1, t2);
         }

      } catch (SQLException sqle) {

         try {
            System.out.println(sql1);
         } catch (Exception e3) {
            System.out.println(sql1);
         }
         if (history_size > 0) {
            insert_history(sql1, "", "" + sqle + "", t1, t2);
         }
         sqle.printStackTrace(System.out);
         dataPool[i1] = "error:" + sqle.getMessage() + "\r\n" + dataPool[i1];
         releasePool(i1);
         throw sqle;
      } catch (Exception e) {

         dataPool[i1] = "error:" + e.getMessage() + "\r\n" + dataPool[i1];

         releasePool(i1);

         if (history_size > 0) {
            insert_history(sql1, "", "" + e + "", t1, t2);
         }
         throw e;
      }

      // Cuts the buffer down to exactly m2 rows, so an empty result gives a zero-length array.
      data2 = new String[ m2 ][];
      System.arraycopy(data1, 0, data2, 0, m2);
      data1 = null;

      if (f_need_convert_code == 1 || f_need_convert_code == 3) {
         data2 = convert_code(data2);
      }
      result1.put("column", column1);
      result1.put("data", data2);
      return result1;
   }
   public static String sendmsg(String db_log, String sql) {
      return sendmsg(db_log, sql, "talk.cfg");
   }
   public static String sendmsg(String db_log, String sql, String cfg_file) {
      String str;
      // Text after the first colon is passed on as str, so "exec:abc" gives db_log "exec" and str
      // "abc". A colon at position 0 is not split.
      if (db_log.indexOf(":") > 0) {
         str = db_log.substring(db_log.indexOf(":") + 1);
         db_log = db_log.substring(0, db_log.indexOf(":"));
      } else {
         str = "";
      }

      int flag = 0;
      java.util.Properties p1 = getParam(cfg_file);
      // Only TRUE, in any letter case, turns conversion on.
      if (p1.getProperty("UNICODE") != null) {
         if (p1.getProperty("UNICODE").toUpperCase().equals("TRUE")) {
            flag = 1;
         } else {
            flag = 0;
         }
      }
      // 若有設定 TRACE，將 sql 記錄下來
      if (p1.getProperty("TRACE") != null) {
         // Any TRACE value turns tracing on. The SQL is logged before conversion, and a tracing
         // failure is printed but never stops the query.
         try {
            log_trace(sql);
         } catch (Throwable x) {
            x.printStackTrace();
         }
      }

      String code = "MS950";
      String encoding1 = p1.getProperty("encoding1", code);
      String encoding2 = p1.getProperty("encoding2", encoding);

      // encoding2 to encoding1
      try {
         if (flag != 0) {
            // The text is encoded with encoding2 and decoded as encoding1, and the result is
            // turned back the other way at the end. If conversion fails the text is sent
            // unconverted.
            sql = new String(sql.getBytes(encoding2), encoding1);
         }
      } catch (Exception e) {
         e.printStackTrace();

      }

      

      // Do Execute
      String result = "";
      if (db_log.equals("exec")) {
         result = exec(sql, str, cfg_file);
      } else {

         // db_type is the class-wide value, not read from cfg_file.
         if (db_type.equals("odbc") || db_type.equals("ACCESS")) {
            result = build_str(odbc_q(sql, str, 1, cfg_file));
         } else {
            result = build_str(query(sql, str, 1, cfg_file));
         }
      }

      // encoding1 back to encoding2
      try {
         if (flag != 0) {
            result = new String(result.getBytes(encoding1), encoding2);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   public void backupsql(String file, String backup_cfg_file) throws Exception {
      if (file == null) {
         // With no file name given, the output is named from the database type and user.
         file = this.f_db_type + this.f_UID + ".jar";
      }
      file = file.replace('\\', '/');
      String[] dd = this.getTablesFromPool("");
      // 存放欲產出的table及其操作條件
      Hashtable hh = new Hashtable();
      boolean all = false;

      if (backup_cfg_file != null) {
         // 開啟 backup_cfg
         File cfg_file = new File(backup_cfg_file);
         if (cfg_file.exists()) {
            Vector setup_file = new Vector();
            FileInputStream e = new FileInputStream(cfg_file);
            BufferedReader br = new BufferedReader(new InputStreamReader(e));
            String line = "";
            while ((line = br.readLine()) != null) {
               line = line.trim();
               // Blank lines and lines starting with # are ignored.
               if (line.length() == 0 || line.startsWith("#")) {
               } else {
                  // A "*" line or any "!" line fills hh from every table in the database before
                  // the rules apply.
                  if (line.equals("*")) {
                     all = true;
                  }
                  if (line.startsWith("!")) {
                     all = true;
                  }
                  setup_file.addElement(line.trim());
               } // end if
            } // end loop read file

            // 以目前 db 所有的 table 為基準
            if (all) {
               for (int i = 0; i < dd.length; i++) {
                  hh.put(dd[i], "");
               }
            }
            // 以 back_cfg_file 的規定為基準，一行出現一個設定 XXX , [XXX] cond , !XXX , !*XXX , !XXX*
            // 需注意，相同檔名的 table, 後者會影響前者，不會被做用，只有最後一個會作用到
            for (int i = 0; i < setup_file.size(); i++) {
               String line_t = ((String) setup_file.elementAt(i));

               if (line_t.startsWith("!")) {
                  String tm = line_t.substring(1);
                  // 表示免產生
                  if (tm.startsWith("*")) {
                     // 由後往前比對檔名
                     for (java.util.Enumeration ef = hh.keys(); ef.hasMoreElements();) {
                        String fname = (String) ef.nextElement();
                        if (fname.endsWith(tm.substring(1))) {
                           hh.remove(fname);
                        }
                     }
                  } else if (tm.endsWith("*")) {
                     // 由前往後比對檔名
                     for (java.util.Enumeration ef = hh.keys(); ef.hasMoreElements();) {
                        String fname = (String) ef.nextElement();
                        if (fname.startsWith(tm.substring(0, tm.length() - 1))) {
                           hh.remove(fname);
                        }
                     }
                  } else {
                     hh.remove(tm);
                  }
               } else {
                  int r = 0;

                  // For example, "[MY TAB] id>5" gives r 8, a space at 8, table "MY TAB" and
                  // condition "id>5". Without brackets the line splits at its first space.
                  if (line_t.startsWith("[")) {
                     r = line_t.indexOf("]") + 1;
                  }
                  // 名稱以 [] 括起者，由 ] 之後再找分隔的空白
                  int m = line_t.indexOf(" ", r);
                  if (m != -1) {
                     String table_name = line_t.substring(0, m).trim();
                     if (table_name.startsWith("[") && r != 0) {
                        table_name = table_name.substring(1, r - 1);
                     }
                     String table_cond = line_t.substring(m + 1);
                     hh.put(table_name, table_cond);
                  } else {
                     line_t = line_t.trim();
                     if (line_t.startsWith("[") && r != 0) {
                        line_t = line_t.substring(1, r - 1);
                     }
                     hh.put(line_t, "");
                  }
               }
            } // end loop setup_file[i]
            // release resource
            e.close();
         } else {
            System.out.println("---  backup config file " + backup_cfg_file + " not exists! ,export all tables ----");
            all = true;
            for (int i = 0; i < dd.length; i++) {
               hh.put(dd[i], "");
            }
         }
      } else {
         // 以 db 所有的 table 為基準
         all = true;
         for (int i = 0; i < dd.length; i++) {
            hh.put(dd[i], "");
         }
      }

      // --------------------------------
      // to generate file
      FileOutputStream f = new FileOutputStream(file);
      for (int i = 0; i < dd.length; i++) {

         // 若有使用者指定的 owner ， 確定 owner 一定要是目前的使用者
         if (dd[i].indexOf(".") == -1 || dd[i].substring(0, dd[i].indexOf(".")).equalsIgnoreCase(this.f_UID)) {
            if (dd[i].indexOf(".") != -1) {
               dd[i] = dd[i].substring(dd[i].lastIndexOf(".") + 1);
            }

            // BIN$ is the prefix Oracle gives dropped tables kept in its recycle bin.
            if (dd[i].startsWith("BIN$")) {
               continue;
            }
            // 用戶指定要列出的 table list 比對 or 需要 export all table
            if (hh.get(dd[i]) == null && all == false) {
               System.out.println("---Generate " + jcx.util.format.format(dd[i], "99999999999999999999999999") + " Skip!");
            } else {
               int ff;

               String table_cond = (String) hh.get(dd[i]);
               System.out.print("---Generate " + jcx.util.format.format(dd[i] + " " + (table_cond == null ? "" : table_cond), "99999999999999999999999999"));

               // Every table goes into the one output stream followed by CRLF, and ff is the row
               // count printed.
               ff = this.exportSQLFromPool(dd[i], f, false, table_cond);
               f.write("\r\n".getBytes());
               System.out.println(jcx.util.format.format(ff, "99,999,999") + " rows");
            }

         }

      }
      f.close();
   }

   /**
    * to trim string at right
    */
   public static String rtrim(String a) {
      char[] b = a.toCharArray();
      int len = b.length, i = 0;

      // len counts down past trailing characters at or below ' '. "ab \t\n" gives "ab", an
      // all-blank string gives "", and null throws.
      for (; i < len; --len) {
         if (b[len - 1] <= ' ') {
            continue;
         } else {
            break;
         }
      }
      return a.substring(0, len);
   }

   /**
    * 將單引號轉換成雙引號
    */
   private static String ToSql( String s ){
        // Each single quote becomes a double-quote character.
        return s.replace( '\'' , '"' );
    }


   public static int[] sendmsg(String db_log, String[] sql1) throws Exception {
      return sendmsg(db_log, sql1, "talk.cfg");
   }

   /**
    * Do batch execute command
    */
   public static int[] sendmsg(String db_log, String[] sql, String cfg_file) throws Exception {

      // Batches accept only "exec". Anything else returns an empty array and runs nothing.
      if (db_log.equals("exec") == false) {
         return new int[ 0];
      }
      int flag = 0;
      java.util.Properties p1 = getParam(cfg_file);
      if (p1.getProperty("UNICODE") != null) {
         if (p1.getProperty("UNICODE").toUpperCase().equals("TRUE")) {
            flag = 1;
         } else {
            flag = 0;
         }
      }


      String code = "MS950";
      String encoding1 = p1.getProperty("encoding1", code);
      String encoding2 = p1.getProperty("encoding2", encoding);

      // encoding2 to encoding1
      try {
         if (flag != 0) {
            // Converts the caller's array in place. If one entry fails, the earlier entries stay
            // converted and the later ones go as they were.
            for (int i = 0; i < sql.length; i++) {
               sql[i] = new String(sql[i].getBytes( encoding2 ), encoding1);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();

      }

      return exec(sql, "", cfg_file);
   }

   
   public static Vector call(String prog_name, Vector in) throws SQLException, Exception {
        return call( prog_name , in ,  "talk.cfg");
   }

   

}
