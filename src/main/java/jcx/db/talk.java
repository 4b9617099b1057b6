/*
 * Wraps JDBC access in two pools of numbered slots: class-wide arrays (cons, stats, flags) split
 * per config file by build_pool and handed out by getStatement, and per-instance arrays (conPool,
 * statPool, flagPool) handed out by getStatementFromPool. Each operation takes a slot with flag 1
 * and records "date time : sql" text for getInfo. It then clears the flag on success, or closes
 * the connection through release or releasePool on error. On top sit queries, updates, procedure
 * calls, a single transactional connection (mode 1), jar backup and restore of tables, SQL-script
 * export, table copying, timing history, and tc worker threads.
 */
package jcx.db;

import java.applet.Applet;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;

import jcx.util.convert;
import jcx.util.crypt;
import jcx.util.datetime;
import jcx.util.format;

import unnamed.bdata;

/**
 * talk
 * The main class for accessing DB
 */
public class talk implements Runnable,Serializable{
     
	public static Applet base=null;
	public static boolean isProxy=false;
	public boolean enable_cache=false;
	/**
	 * Driver class names that getConnection2 loads with Class.forName, one per type string. The
	 * mssql and sybase branches try other class names first and fall back to these, while the dbf
	 * branch skips its name entirely when was.install.root is set.
	 */
	static String derby_str="org.apache.derby.jdbc.EmbeddedDriver";
    static String odbc_str="sun.jdbc.odbc.JdbcOdbcDriver";
	static String oracle_str="oracle.jdbc.driver.OracleDriver";
	static String sybase_str="com.sybase.jdbc.SybDriver";
	/**
	 * Properties already loaded by getParam, keyed by config file name. Once a name is cached,
	 * later edits to that file are never read again. A file that failed to load stays cached with
	 * its fallback values.
	 */
	static Hashtable cfg_hash=new Hashtable();
	static String progress_str="com.progress.sql.jdbc.JdbcProgressDriver";
	static String msybase_str="com.mssql.jdbc.Driver";
	static String mysql_str="com.mysql.jdbc.Driver";
	static String sqlbase_str="jdbc.gupta.sqlbase.SqlbaseDriver";
	static String mssql_str="com.mssql.jdbc.core.Driver";
	static String db2_str="com.ibm.db2.jcc.DB2Driver";
	static String as400_str="com.ibm.as400.access.AS400JDBCDriver";
	static String informix_str="com.informix.jdbc.IfxDriver";
	static String cloudscape_str="COM.cloudscape.core.JDBCDriver";
	static String postgres_str="org.postgresql.Driver";
	static String dbf_str="dmt.sql.dbf.DBFDriver";
	/**
	 * Shared list of String[5] timing records written by insert_history. The oldest entry is
	 * dropped once the size passes history_size, so with 100 the list holds the latest 100 calls.
	 */
	static Vector history=new Vector();
	/**
	 * Overwritten by getParam from the "history" key every time a new config file is loaded, so
	 * the last file read decides it for every caller. Callers skip insert_history when it is 0 or
	 * less.
	 */
	static int history_size=100;
	/**
	 * Static fields initialise in textual order. p1 must stay above max_connections, db_type and
	 * array_size, which read it. It must also stay below cfg_hash and history_size, which getParam
	 * uses while loading it. Moved above them, getParam would meet a null cfg_hash, or have its
	 * history value reset to 100 by the later initializer.
	 */
	static Properties p1=getParam("talk.cfg");
	/**
	 * Size of the initial class-wide slot arrays below, from "max_connections" in talk.cfg or 5
	 * when absent or not a number. The first getStatement call replaces those arrays through
	 * build_pool, which sizes them from each config's own max_connections instead.
	 */
	static int max_connections=getMaxConnections();
	/**
	 * Class-wide settings from talk.cfg, each with a default when the key is absent. db_type picks
	 * the odbc_q path in sendmsg and sendmsgx for every config file. Any log value other than "0"
	 * makes the static exec and query methods write cts_log files.
	 */
	static String db_type=p1.getProperty("type","sybase");	 
	static String ip=p1.getProperty("ip","203.0.113.10");
	static String UID=p1.getProperty("uid","dbuser");
	static String PWD=p1.getProperty("pwd","db_password");
	static String log=p1.getProperty("log","0");
	static String port=p1.getProperty("port","5000");
	static String sid=p1.getProperty("sid","ORCL");
	/**
	 * Starting row capacity of the query buffers, from "max_count" through getArraySize. The
	 * buffers double whenever a row index runs past the end, so the value only sets where growth
	 * begins.
	 */
	static int array_size=getArraySize();
	/**
	 * Counts every request for a slot, from getStatement and getStatementFromPool alike, including
	 * requests that end in an exception. getInfo and getSQLCount report it, and nothing resets it.
	 */
	public static  long sql_count=0L;
	/**
	 * The JVM's file.encoding. It is the default encoding2 in sendmsg and sendmsgx, the charSet
	 * passed to the second DBF driver, and the encoding used when printing failing SQL.
	 */
	static String encoding= getClientEncoding();
	static Hashtable cache=new Hashtable();
	/**
	 * Each talk built by the pooled constructor adds itself here. close() in mode 2 removes it,
	 * and getInfo and getInfo1 read the list.
	 */
	static Vector talks=new Vector();
	/**
	 * Named talk objects kept by putTalk, looked up by getTalk(name) and dropped by removeTalk.
	 */
	static Hashtable ALL_TALK=new Hashtable();
	/**
	 * The tc monitor started by the no-arg constructor. It rolls back and closes the mode-1
	 * connection once that connection has sat idle longer than AutoClose_timeout.
	 */
	Thread thread;
	/**
	 * Read by call() to decide whether the procedure name is re-encoded to MS950 before the call
	 * and OUT strings are re-encoded back afterwards.
	 */
	static boolean UNICODE=false;
	static String connect_str=new StringBuffer("jdbc:sybase:Tds:").append(ip).
	                                      append(":").append(port).toString();
	
	/**
	 * Extra rounds allowed when no slot is free. getStatementFromPool makes retry_count+1 passes.
	 * getStatement gives up after retry_count+1 rounds in which flush_connection reported a free
	 * slot it then failed to take.
	 */
	static int retry_count=2;   
	/**
	 * Class-wide slot tables, all indexed by the same slot number. flags is 0 for free and 1 for
	 * busy. data holds the "date time : sql" text that getInfo prints, and time_stamp the start of
	 * the slot's current work. build_pool replaces all five arrays together, so they must always
	 * share one length.
	 */
	static Connection cons[]=new Connection[max_connections];
	static Statement stats[]=new Statement[max_connections];
	static int flags[]=new int[max_connections];
	static String data[]=new String[max_connections];
	static long time_stamp[]=new long[max_connections];
	/**
	 * Seconds. Passed to setQueryTimeout (times 1000 for AS400) and used by flush_connectionPool,
	 * which treats a slot busy longer than sql_timeout*1000 ms as free again. With 1200 that is
	 * 1,200,000 ms, twenty minutes. The pooled constructor reads it from db.cfg.
	 */
	int sql_timeout=1200;
	static boolean java2=getJVMVersion();
	/**
	 * Config file name to an Integer packing first slot*10000 plus slot count, filled by
	 * build_pool through getStatement. POOLS_CFG keeps the matching Properties, so later calls
	 * reuse them without reloading the file.
	 */
	static Hashtable POOLS=new Hashtable();
	static Hashtable POOLS_CFG=new Hashtable();
	static boolean first_time=true; //記錄是否為第一次建立連線 
	/**
	 * True when file.encoding is exactly MS950. The dbf setup in the pooled constructor then
	 * leaves the conversion mode at 0.
	 */
	static boolean  MS950_encoding=isMS950();
	/**
	 * Isolation level text from db.cfg. getConnection2 parses it as an int and passes it to
	 * setTransactionIsolation on every connection this object opens.
	 */
	String transactionIsolation=null;
	//==== 新的資料庫設定方式 ==//
	public String f_db_type="";  //-- 資料庫類型
	public String f_ip="";  //-- SERVER IP
	public String f_UID="";  //--USERNAME
	public String f_PWD="";  //--PASSWORD
	public String f_port="";  //--port
	public String f_sid="";  //--sid
	/**
	 * Pair of encodings used for conversion. convert_code reads a string's client_enc bytes as
	 * server_enc text, and pre_convert_code does the reverse. Constructors, getConnection2 and the
	 * sid "code=" part can change both.
	 */
	String client_enc="8859_1";
	boolean enable_transaction=true;  // ENABLE TRANSACTION
	String f_timeout="0";    //-- GLOBAL TIMEOUT
	public String f_comment="";  //  COMMENT
	int f_max_connections=3;  //  MAX CONNECTION NUMBERS
	/**
	 * Conversion mode. 0 converts nothing, 1 converts only results (column names, values, OUT
	 * strings), 2 converts only outgoing SQL and lookup names, and 3 does both. Every check in
	 * this class is either ">=2" for outgoing text or "==1 || ==3" for results, and that pairing
	 * is what gives each value its meaning.
	 */
	int f_need_convert_code=0;
	public String sql_log=null;
    /**
     * Per-instance slot tables, sized by the pooled constructor and indexed by the slot number
     * from getStatementFromPool. flagPool is 0 for free and 1 for busy. time_stampPool marks when
     * current work began and is compared with sql_timeout. lastTimePool marks the last release and
     * is compared with AutoClose_timeout by the idle monitors. A null conPool entry makes the next
     * getStatementFromPool open a connection there.
     */
    public Connection  conPool[]=null;
    Statement statPool[]=null;
    long lastTimePool[]=null;
    public int flagPool[]=null;
    public String dataPool[]=null;
    long time_stampPool[]= null;
    /**
     * From db.cfg "<type>.trim". When true, the pool query methods and the tc pager trim every
     * value after turning SQL NULL into "".
     */
    boolean auto_trim=false;
    /**
     * Target of log_it. null turns logging off, "FILE" writes text files through log_file, and any
     * other value names a table that gets one row per logged field. Set from db.cfg "<type>.log"
     * or setLog.
     */
    String log_table=null;
    public String obj_id="";
    public String talk_name="";
    /**
     * Set to true by queryFromPoolH and test and never cleared. Its only effect in
     * getStatementFromPool is a second createStatement attempt when the first one throws.
     */
    boolean smart_mode=false;   
    static Hashtable sql_type_number=get_sql_type_number();
    /**
     * Present only in mode 1, where the no-arg constructor opens them. close() in mode 1 commits,
     * closes and clears both.
     */
    private Connection connection=null;
    private Statement statement=null;
    /**
     * Milliseconds of idle time before a monitor closes connections. The default 60000 holds for
     * the no-arg constructor. The pooled constructors replace it, with one hour through the
     * six-argument one, and 0 disables both monitors.
     */
    int AutoClose_timeout=60000;
    /**
     * lastTime is refreshed by execute, commit, query and rollback on the mode-1 connection, and
     * the tc monitor compares it with AutoClose_timeout. timeout is set once that monitor has
     * rolled back. After that, execute, commit and query throw, and rollback does nothing.
     */
    long lastTime=new Date().getTime();
    boolean timeout=false;
	String server_enc="MS950";
	/**
	 * Column list appended to "create table <log_table>" when a log insert fails in log_it. It
	 * covers the columns that log_parser's inserts name, plus LOG_ROWID.
	 */
	String create_log_table="(LOG_ROWID VARCHAR(100) null,FUNC_NAME VARCHAR(60),FIELD_NAME VARCHAR(60),"+
  	"LOG_BEFORE VARCHAR(100),LOG_AFTER VARCHAR(100),LOG_STSTUS VARCHAR(5),LOG_MEMO VARCHAR(100),"+
  	"ID VARCHAR(20),LOG_DATE VARCHAR(8),LOG_TIME VARCHAR(6))"; 
	/**
	 * Table names to log, from log.cfg. An empty table means every table is logged, because
	 * log_parser only returns early when the table is non-empty and the name is missing from it.
	 */
	static Hashtable LOG_TABLE=getLogTable();
	/**
	 * When true, several methods print each SQL to stderr. It is static, so restore and scheme
	 * turning it off silence every thread until they set it back.
	 */
	public static boolean debug=true;
	/**
	 * Sized to the slot count by the pooled constructor, one entry per slot.
	 */
	Vector background_datas=new Vector();
	Hashtable background_data=null;
	/**
	 * Enables the rewrite of "E" notation in DECIMAL and NUMERIC results in queryFromPool and the
	 * static query.
	 */
	static boolean jdk15_plus=isJdk15_plus();
	/**
	 * Cache of all getTypeInfo rows, filled on the first getTypesFromPool call and returned
	 * unchanged afterwards. exportSQLFromPool writes "" into null prefix and suffix cells of these
	 * same rows.
	 */
	String TYPES[][]=null;
	/**
	 * From db.cfg column_remark. When false, getColumnsFromPool blanks the driver's remark field,
	 * though remarks found in catalog tables are still filled in afterwards.
	 */
	boolean show_column_remark=true;
	/**
	 * 0 until a constructor sets it: 1 for the no-arg single-connection constructor, 2 for the
	 * pooled ones. close() and tc.run branch on it.
	 */
	int mode=0;
	/**
	 * tc workers keyed by the decimal text of their hashCode. queryFromPoolHB hands that text to
	 * the caller as "session", and close_session and resume_session look workers up by it.
	 */
	static Hashtable session=new Hashtable();
	/**
	 * Up to ten history records that took over 1000 ms, longest first, maintained by
	 * insert_history.
	 */
	public static Vector top_ten=new Vector();

	/**
	 * Returns the deserialized object, or null when the bytes are not a valid stream.
	 * importFromPool and schemeFromPool cast and use the result directly, so a bad block shows up
	 * there as an exception.
	 */
	private static Object getObjectFromBytes(byte[] buffer){
    	Object o1=null;
    	try{
	 	    ByteArrayInputStream b1=new ByteArrayInputStream(buffer);
	 	    ObjectInputStream  o2=new ObjectInputStream(b1);
	 	    o1=o2.readObject();
	 	    o2.close();
	 	    b1.close();
 	   	}catch(Exception err){}
    	return o1;
    }
    /**
     * Diagnostic only. It runs sql on a pooled slot and prints to stderr whether the driver's
     * ResultSet supports getRow, a move to first after afterLast, and last, with the milliseconds
     * last() took. It also leaves smart_mode on for this object.
     */
    private void test(String sql){
    	smart_mode=true;
    	int i=0;
    	try{
    	int id=getStatementFromPool();
    	dataPool[id]=new StringBuffer(datetime.getToday()).append("  ").
  				          append(datetime.getTime("h:m:s")).
  				          append(" : ").
  				          append(sql).toString();
    	time_stampPool[id]=new Date().getTime(); 
    	ResultSet rs=statPool[id].executeQuery(sql);
    	rs.setFetchSize(1000);
            // obtain the current row from the result set
        	try{
            int rowNum = rs.getRow();
           
            System.err.println("getRow="+rowNum+"  O.K") ;
        	}catch(Exception err0){
        		System.err.println("getRow  error");
        	}
        	
        	try{
            System.err.println("absolute  O.K") ;
        	}catch(Exception err0){
        		System.err.println("absolute  error");
        	}
        	
            // move to the first row
        	try{
            rs.afterLast();
            rs.first();
            System.err.println("first  O.K") ;
        	}catch(Exception err0){
        		err0.printStackTrace();
        		System.err.println("first  error");
        	}

            // move to the last row, if it is available
        	long t=System.currentTimeMillis();
        	try{
            boolean hasLast =rs.last();
            
            System.err.println("last  O.K ="+hasLast) ;
        	}catch(Exception err0){
        		System.err.println("last  error");
        	}
        	t=System.currentTimeMillis()-t;
        	System.err.println("t="+t) ;
        	
        	try{
            System.err.println("first  O.K") ;
        	}catch(Exception err0){
        		System.err.println("first  error");
        	}
    	}catch(Exception err){
    		err.printStackTrace();
    	}
    }
    /**
     * Writes, but does not run, an insert into CTS_LOG1 when mode is 1 or CTS_LOG otherwise,
     * followed by a "go" line. The columns are the first 254 SQL characters, the rest of the SQL,
     * flow, rsn, a day number, a start-time text, the run seconds and the seconds since start.
     * Synchronized, so appends from different threads do not interleave in the file.
     */
    private  static synchronized void cts_log(String sql,String rsn,String flow,Date start,Date end,int mode,String ip){
    	
    	String sql0="";
    	String sql1="";
    	Date now =new Date();
    	// The day number comes from start shifted forward eight hours and read with the local-time
    	// Date getters, so a start at 16:00 or later counts as the following day. The time text
    	// below uses the unshifted start. The value is year*10000+month*100+day.
    	Date smart_start=new Date(start.getTime()+8*60*60*1000);
		String days=String.valueOf((smart_start.getYear()+1900)*10000+(smart_start.getMonth()+1)*100+smart_start.getDate());
		
		// Both durations are whole seconds truncated toward zero. t covers start to end, and t1
		// covers start to the moment of logging.
		long t=(end.getTime()-start.getTime())/1000;
		
		long t1=(now.getTime()-start.getTime())/1000;
			
		String ip0="";
		String yymm=(start.getYear()+1900)*10000+(start.getMonth()+1)*100+start.getDate()+"";
		String yymmdd__=yymm+" "+start.getHours()+":"+start.getMinutes()+":"+start.getSeconds();
		// Text over 254 characters is split: a 300-character statement keeps its first 254
		// characters in the first column and the remaining 46 in the second.
		if(sql.length()>254){
			sql0=sql.substring(254);
			sql=sql.substring(0,254);
		}
		
		String rs="";
				
		if (mode==1){rs="CTS_LOG1";}
		else{rs="CTS_LOG";}
		
		String sql_log=new StringBuffer("insert into ").append(rs).append(" values(\n").
		       append("'").append(ToSql(sql)).append("',\n'").
		       append(ToSql(sql0)).append("',\n'").
		       append(ToSql(flow)).append("','").append(rsn).
		       append("',").append(days).
		       append(",'").append(yymmdd__).
		       append("',").append(t).append(",").
		       append(t1).append(")").toString();
		try{
			
			Date now0=new Date();
			// getMonth() is zero-based, so the suffix runs from 1 to 12. The file is opened for
			// append, so the same month's file keeps growing across years.
			FileOutputStream f1=new FileOutputStream("logs/cts_log."+(now0.getMonth()+1),true);
			f1.write(sql_log.getBytes(encoding));
			f1.write("\ngo\n".getBytes());
			f1.close();
		}catch(Exception err){
			System.out.println("LOG CTS ERR "+err);
		}    	
    }	
    /**
     * Write a Object to buffer
     */   

 	public static byte[] getObjectByte(Object o1){
    	// Any serialization failure, such as a non-serializable member, is swallowed and yields an
    	// empty array rather than an exception.
    	byte buffer[]=new byte[0];
    	try{
    	ByteArrayOutputStream b1=new ByteArrayOutputStream();
        ObjectOutputStream  o2=new ObjectOutputStream(b1);
 	   o2.writeObject(o1);
 	   buffer= b1.toByteArray();
 	   o2.close();
 	   b1.close();
    }catch(Exception err){}
    	return buffer;
    } 
	public void restore()throws Exception{
		restore(null);
	}
	public void restore(String jar_file)throws Exception{
		restore(jar_file,null);
	}
	/**
	 * Restores tables from a jar made by backup. It lists existing tables, reads the jar's entry
	 * names, builds the table map from the config rules, then streams each chosen entry through
	 * importFromPool. A missing table is created from the entry's header. An existing one is
	 * emptied first, by a delete with the line's condition or by truncate.
	 */
	public void restore(String jar_file,String cfg_file)throws Exception{
		// Without a file name the jar is f_db_type followed by f_UID and ".jar", the same name
		// backup writes by default.
		if (jar_file==null)jar_file=new StringBuffer(f_db_type).append(f_UID).append(".jar").toString();
		jar_file=jar_file.replace('\\','/');
		
		// Names of tables present now, owner-qualified except for dbo or empty owners. They decide
		// between creating and emptying each table.
		String list[]=getTablesFromPool("");
		Hashtable exists=new Hashtable();
		for (int i=0;i<list.length;i++){
			exists.put(list[i],"");
		}
		// This first pass only collects entry names, because "*" and "!" rules need the full list
		// before the entries are streamed one by one below.
		JarFile jar=new JarFile(jar_file);
		Vector entries=new Vector();
		Enumeration enum0=jar.entries();
		while (enum0.hasMoreElements()){
			entries.addElement(((JarEntry)enum0.nextElement()).getName());
		}
		jar.close();
		String names[]=(String[])entries.toArray(new String[0]);
		Hashtable table=new Hashtable();
		boolean isAll=false;
		// Same line format as backup's config, except that a "!" line here removes only that exact
		// name. The "*" prefix and suffix patterns are not expanded.
		if (cfg_file!=null){
			File cfg_file0=new File(cfg_file);
			if (cfg_file0.exists()){
				Vector table_list=new Vector();
				FileInputStream in=new FileInputStream(cfg_file0);
				BufferedReader in1=new BufferedReader(new InputStreamReader(in));
				String line="";
				while ((line=in1.readLine())!=null){
					line=line.trim();
					if (line.length()==0 || line.startsWith("#")) continue;
					if (line.equals("*"))isAll=true;
					if (line.startsWith("!"))isAll=true;
					table_list.addElement(line.trim());
				}
				// The map is filled only after every line is read, so the position of "*" in the
				// file does not matter. The loop below then adds per-table conditions and applies
				// removals in file order.
				if (isAll){
					for (int i=0;i<names.length;i++) table.put(names[i],"");
				}
				for (int i=0;i<table_list.size();i++){
					String aline=(String)table_list.elementAt(i);
					if (aline.startsWith("!")){
						table.remove(aline.substring(1));
						continue;
					}
					// a table name may be written as [name] so that it can hold spaces
					int pos_=0;
					if (aline.startsWith("[")){
						pos_=aline.indexOf("]")+1;
					}
					int index=aline.indexOf(" ",pos_);
					String table_name=aline;
					if (index!=-1){
						table_name=aline.substring(0,index).trim();
					}
					if (table_name.startsWith("[") && pos_!=0){
						table_name=table_name.substring(1,pos_-1);
					}
					// Everything after the separating space is the condition. It becomes the tail
					// of the delete statement, so "T where qty>5" runs "delete from T where
					// qty>5". importFromPool gets it only for its progress text.
					String cond="";
					if (index!=-1){
						cond=aline.substring(index+1);
					}
					table.put(table_name,cond);
				}
				in.close();
			}else{
				System.out.println("---  restore config file "+cfg_file+" not exists! ,restore all tables ----");
				isAll=true;
				for (int i=0;i<names.length;i++) table.put(names[i],"");
			}
		}else{
			isAll=true;
			for (int i=0;i<names.length;i++) table.put(names[i],"");
		}
		// The second pass reads entries in stored order. importFromPool reads the current entry's
		// blocks straight from jin, so each entry must be consumed before getNextJarEntry moves
		// on.
		FileInputStream in=new FileInputStream(jar_file);
		JarInputStream jin=new JarInputStream(in);
		Object o1=null;
		// Silences per-statement stderr printing for every thread during the import. The finally
		// block turns it back on even when the loop throws.
		debug=false;
		ZipEntry entry;
		try{
			while ((entry=jin.getNextJarEntry())!=null){
				String name=entry.getName().trim();
				// An entry name with a dot is kept only when the part before the first dot equals
				// f_UID ignoring case. With f_UID owner1, "OWNER1.T1" is kept under its full name
				// and any other owner is skipped.
				if (name.indexOf(".")!=-1 && !name.substring(0,name.indexOf(".")).equalsIgnoreCase(f_UID)){
					System.out.println("---Import "+space(name,40)+" Mismatch "+f_UID+" Skip!");
					continue;
				}
				if (table.get(name)==null){
					if (isAll)
						System.out.println("---Import "+space(name,40)+" Skip!");
					continue;
				}
				String cond=(String)table.get(name);
				System.out.print("---Import "+space(name+" "+cond,40));
				boolean create=false;
				// A table counts as present under its bare name or under f_UID plus ".". Otherwise
				// it is created. With a condition only matching rows are deleted, so rows outside
				// it stay and every row of the entry is inserted beside them. Without one the
				// whole table is truncated.
				if (exists.get(name)==null && exists.get(f_UID+"."+name)==null){
					create=true;
				}else if (!cond.equals("")){
					execFromPool("delete from "+name+" "+cond);
				}else{
					execFromPool("truncate table "+name);
				}
				int count=0;
				try{
					// A failing table is printed and the loop goes on to the next entry, so one
					// bad table does not stop the restore. The returned row count is only printed.
					int rows=importFromPool(name,jin,create,cond);
					System.out.println("\r---Import "+space(name+" "+cond,40)+format.format(rows,"99,999,999")+" rows");
				}catch(Exception err){
					err.printStackTrace();
				}
			}
		}finally{
			debug=true;
			jin.close();
			in.close();
		}
	}
	public void scheme()throws Exception{
		scheme(null);
	}
	public void scheme(String jar_file)throws Exception{
		scheme(jar_file,null);
	}
	/**
	 * Brings table structures in line with a jar made by backup without touching data. It uses the
	 * same table selection as restore, then schemeFromPool creates missing tables or alters and
	 * adds columns on existing ones. Progress goes to stderr instead of stdout.
	 */
	public void scheme(String jar_file,String cfg_file)throws Exception{
		if (jar_file==null)jar_file=new StringBuffer(f_db_type).append(f_UID).append(".jar").toString();
		jar_file=jar_file.replace('\\','/');
		
		String list[]=getTablesFromPool("");
		Hashtable exists=new Hashtable();
		for (int i=0;i<list.length;i++){
			exists.put(list[i],"");
		}
		JarFile jar=new JarFile(jar_file);
		Vector entries=new Vector();
		Enumeration enum0=jar.entries();
		while (enum0.hasMoreElements()){
			entries.addElement(((JarEntry)enum0.nextElement()).getName());
		}
		jar.close();
		String names[]=(String[])entries.toArray(new String[0]);
		Hashtable table=new Hashtable();
		boolean isAll=false;
		if (cfg_file!=null){
			File cfg_file0=new File(cfg_file);
			if (cfg_file0.exists()){
				Vector table_list=new Vector();
				FileInputStream in=new FileInputStream(cfg_file0);
				BufferedReader in1=new BufferedReader(new InputStreamReader(in));
				String line="";
				while ((line=in1.readLine())!=null){
					line=line.trim();
					if (line.length()==0 || line.startsWith("#")) continue;
					if (line.equals("*"))isAll=true;
					if (line.startsWith("!"))isAll=true;
					table_list.addElement(line.trim());
				}
				if (isAll){
					for (int i=0;i<names.length;i++) table.put(names[i],"");
				}
				for (int i=0;i<table_list.size();i++){
					String aline=(String)table_list.elementAt(i);
					if (aline.startsWith("!")){
						table.remove(aline.substring(1));
						continue;
					}
					// a table name may be written as [name] so that it can hold spaces
					int pos_=0;
					if (aline.startsWith("[")){
						pos_=aline.indexOf("]")+1;
					}
					int index=aline.indexOf(" ",pos_);
					String table_name=aline;
					if (index!=-1){
						table_name=aline.substring(0,index).trim();
					}
					if (table_name.startsWith("[") && pos_!=0){
						table_name=table_name.substring(1,pos_-1);
					}
					String cond="";
					if (index!=-1){
						cond=aline.substring(index+1);
					}
					table.put(table_name,cond);
				}
				in.close();
			}else{
				System.err.println("---  restore config file "+cfg_file+" not exists! ,restore all tables ----");
				isAll=true;
				for (int i=0;i<names.length;i++) table.put(names[i],"");
			}
		}else{
			isAll=true;
			for (int i=0;i<names.length;i++) table.put(names[i],"");
		}
		FileInputStream in=new FileInputStream(jar_file);
		JarInputStream jin=new JarInputStream(in);
		Object o1=null;
		debug=false;
		ZipEntry entry;
		// There is no finally here, so debug is set back to true and the streams are closed only
		// when the loop finishes without an exception.
		while ((entry=jin.getNextJarEntry())!=null){
			String name=entry.getName().trim();
			if (name.indexOf(".")!=-1 && !name.substring(0,name.indexOf(".")).equalsIgnoreCase(f_UID)){
				System.err.println("---scheme "+space(name,40)+" Mismatch "+f_UID+" Skip!");
				continue;
			}
			if (table.get(name)==null){
				if (isAll)
					System.err.println("---scheme "+space(name,40)+" Skip!");
				continue;
			}
			String cond=(String)table.get(name);
			System.err.print("---scheme "+space(name+" "+cond,40));
			boolean create=false;
			// Unlike restore, an existing table is never emptied. create only picks between create
			// table and alter table in schemeFromPool.
			if (exists.get(name)==null && exists.get(f_UID+"."+name)==null){
				create=true;
			}
			int count=0;
			try{
				schemeFromPool(name,jin,create,cond);
				System.err.println("\r---scheme "+space(name+" "+cond,40)+" ok");
			}catch(Exception err){
				err.printStackTrace();
			}
		}
		debug=true;
		jin.close();
		in.close();
	}

	/**
	 * Custom serialization writes only the eight connection-setting strings, in this order.
	 * Connections, pools, flags and encodings are not written.
	 */
	private synchronized void writeObject(ObjectOutputStream s) throws IOException {
		  Object list[]=new Object[]{f_db_type,f_ip,f_UID,f_PWD,f_port,f_sid,f_timeout,obj_id};
		  for (int i=0;i<list.length;i++)
			  s.writeObject(list[i]);
	}
	/**
	 * Deserialization runs neither talk's constructors nor its field initializers. After this only
	 * the eight strings are set: the pool arrays stay null, f_need_convert_code 0 and client_enc
	 * null until the object is rebuilt. The read order must match writeObject exactly.
	 */
	private synchronized void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		  // Only the length of this array matters. The read loop overwrites every element before
		  // the fields are assigned.
		  Object list[]=new Object[]{f_db_type,f_ip,f_UID,f_PWD,f_port,f_sid,f_timeout,obj_id};
		  for (int i=0;i<list.length;i++)
			  list[i]=s.readObject();
		  f_db_type=(String)list[0];
		  f_ip=(String)list[1];
		  f_UID=(String)list[2];
		  f_PWD=(String)list[3];
		  f_port=(String)list[4];
		  f_sid=(String)list[5];
		  f_timeout=(String)list[6];
		  obj_id=(String)list[7];
	}
	/**
	 * For Java 1.0 or 1.1 this returns true only when java.vendor starts with the vendor string
	 * tested here. Every later version returns true. The result is stored in java2.
	 */
	static boolean getJVMVersion(){
		String jvm=System.getProperty("java.version","1.1");
		String v_name=System.getProperty("java.vendor","sun");		
		if (jvm.startsWith("1.1") || jvm.startsWith("1.0")){
			if (v_name.startsWith("Microsoft Corp.")){
				return true;
			}else{
				return false;
			}  
		}
		return true;
	}	  
   
    /**
     * Command line. The first argument picks exp (jar backup), expsql (SQL script), imp (restore)
     * or scheme. Arguments 1 to 5 feed the five-argument constructor as type, host, user, password
     * and sid. Argument 6 is the file, with %YYYYmmdd% replaced by today. exp and expsql take a
     * config file only with exactly eight arguments, imp and scheme with eight or more. With no
     * recognised command a fixed update is sent through sendmsg using talk1.cfg.
     */
    public static void main(String[] args)throws Exception{
		if (args.length!=0){
			if (args[0].toLowerCase().equals("exp")){
				if (args.length<7){
					System.err.println("Usage : java jcx.db.talk exp mssql (host) (id) (pwd) (sid) (dmp_file) [cfg_file]");
					return ;
				}
				String cfg_file=null;
				if (args.length==8)cfg_file=args[7];
				talk talk1=new talk(args[1],args[2],args[3],args[4],args[5]);				
				talk1.backup(convert.replace(args[6],"%YYYYmmdd%",datetime.getToday("YYYYmmdd")),cfg_file);
				return;
			}else if (args[0].toLowerCase().equals("expsql")){
				if (args.length<7){
					System.err.println("Usage : java jcx.db.talk expsql mssql (host) (id) (pwd) (sid) (dmp_file) [cfg_file]");
					return ;
				}
				String cfg_file=null;
				if (args.length==8)cfg_file=args[7];
				talk talk1=new talk(args[1],args[2],args[3],args[4],args[5]);				
				talk1.backupsql(convert.replace(args[6],"%YYYYmmdd%",datetime.getToday("YYYYmmdd")),cfg_file);
				return;
			}else if (args[0].toLowerCase().equals("imp")){
				if (args.length<7){
					System.err.println("Usage : java jcx.db.talk imp mssql (host) (id) (pwd) (sid) (dmp_file) [cfg_file]");
					return ;
				}
				String cfg_file=null;
				if (args.length>=8)cfg_file=args[7];
				talk talk1=new talk(args[1],args[2],args[3],args[4],args[5]);				
				talk1.restore(convert.replace(args[6],"%YYYYmmdd%",datetime.getToday("YYYYmmdd")),cfg_file);
				return;
			}else if (args[0].toLowerCase().equals("scheme")){
				if (args.length<7){
					System.err.println("Usage : java jcx.db.talk scheme mssql (host) (id) (pwd) (sid) (dmp_file) [cfg_file]");
					return ;
				}
				String cfg_file=null;
				if (args.length>=8)cfg_file=args[7];
				talk talk1=new talk(args[1],args[2],args[3],args[4],args[5]);				
				talk1.scheme(convert.replace(args[6],"%YYYYmmdd%",datetime.getToday("YYYYmmdd")),cfg_file);
				return;
			}
		}
			Date start_time=new Date();
			String sql="";		    
			sendmsg("exec","update HRUSER set HEENAME='HHG' where EMPID='admin' ","talk1.cfg");
	}
    public static String[][] sendmsgx(String command, String sql ){
       return sendmsgx(command,sql,"talk.cfg");
    }

     /**
      * runs a select and returns its rows.
      * @return String[][]
      * @param command java.lang.String , "select" or "selectx", optionally followed by ":" and a config name; other commands return no rows
      * @param sql java.lang.String , sql statement like as "select * from customer"
      * @param param_file java.lang.String , the special param file name
      */
     public static String[][] sendmsgx(String command, String sql, String param_file ){
      // A colon at index 1 or later splits the command: "select:abc" gives command2 "select" and
      // config_name "abc". The name only labels history and cts_log entries, and the pool is still
      // chosen by param_file.
      String command2 =command;
      String config_name="";
      if( command.indexOf(":")>0 ) {
        config_name =command.substring(command.indexOf(":")+1);
        command2 =command.substring(0,command.indexOf(":"));
      }
      boolean is_unicode=false;
      Properties _config=getParam(param_file);
      
      // The else belongs to the inner if. UNICODE=FALSE, or any other non-TRUE text, turns
      // conversion off, and a missing key leaves it off.
      if( _config.getProperty("UNICODE")!=null )
        if( _config.getProperty("UNICODE").toUpperCase().equals("TRUE"))
          is_unicode=true;
       else
          is_unicode=false;

      // 顯示 trace 訊息
      if( _config.getProperty("TRACE")!=null )
        try {
          log_trace(sql);
        } catch(Throwable terr) {
          terr.printStackTrace();
        }


      // encoding1 defaults to MS950 and encoding2 to the JVM encoding. The SQL goes out as
      // encoding2 bytes read as encoding1, and results come back the opposite way.
      String def_encoding1 = "MS950";
      String encoding1 =_config.getProperty("encoding1",def_encoding1);
      String encoding2 =_config.getProperty("encoding2",encoding);
	    try{
  	    if( is_unicode )
  	      sql = new String(sql.getBytes(encoding2),encoding1);
      }catch( Exception e ){
        e.printStackTrace();
      }      
     
      // Commands other than select and selectx return this empty array without running anything.
      String msg[][]=new String[][] {};
      if( command2.equals("selectx") || command2.equals("select") ) {

          // db_type is the talk.cfg value, not param_file's. odbc_q is a class-synchronized
          // wrapper around the same query, so odbc and ACCESS queries run one at a time across the
          // JVM.
          if( db_type.equals("odbc") || db_type.equals("ACCESS") ) {  // ODBC 與 ACCESS 經由 odbc_q 查詢
            msg=odbc_q(sql,config_name,0,param_file);
          } else {
            // Flag 0 makes query trim every value. Failures do not throw: they come back as a
            // one-row, one-column array holding the exception text.
            msg=query(sql,config_name,0,param_file);
          }
      }
        
	    try{
  	    if( is_unicode ) {
          // Cells are never null here, because query turns SQL NULL into the text "null" before
          // they reach this loop.
          for( int i=0; i< msg.length; i++ )
            for( int j=0; j< msg[i].length; j++ )
              msg[i][j] = new String( msg[i][j].getBytes(encoding1), encoding2);
     	  }
      }catch( Exception e ){
        e.printStackTrace();
      }
      return msg;
     }



    /**
     * Transfer all data from one database to other database.
     * srcSql "*" copies every table of the source database.
     */
    public static int transfer(String srcSql, String dstTableName,String aSrc_jdbc_driver,String aSrc_url,String aSrc_user,String aSrc_pass,String aSrc_cansrc,String aSrc_formsrc,String aDst_jdbc_driver,String aDst_url,String aDst_user,String aDst_pass,String aDst_cansrc,String aDst_formsrc) throws Exception {
        // With no encodings given, values are copied as read apart from trimming and
        // convert.ToSql.
        return transfer( srcSql,dstTableName, aSrc_jdbc_driver,aSrc_url,aSrc_user,aSrc_pass,aSrc_cansrc,aSrc_formsrc, aDst_jdbc_driver,aDst_url,aDst_user,aDst_pass,aDst_cansrc,aDst_formsrc,null,null);
    }    
    
    /**
     * Copies rows from a source query into a destination table over two connections opened by
     * getConnection2 without a talk object, one insert per row. Returns the number of inserts that
     * succeeded for the last table processed. With srcSql "*" every source table is copied into a
     * table of the same name, and the count then covers only the final one.
     */
    public static int transfer(String srcSql, String dstTableName,String aSrc_jdbc_driver,String aSrc_url,String aSrc_user,String aSrc_pass,String aSrc_cansrc,String aSrc_formsrc,String aDst_jdbc_driver,String aDst_url,String aDst_user,String aDst_pass,String aDst_cansrc,String aDst_formsrc,String fromCode, String toCode) throws Exception {
        Connection src_con;
        try {
          src_con = getConnection2(null,aSrc_jdbc_driver,aSrc_url,aSrc_user,aSrc_pass,aSrc_cansrc,aSrc_formsrc);
        } catch( Exception e ) {
          throw e;
        }
          
        Connection dst_con;
        try {
          dst_con= getConnection2(null,aDst_jdbc_driver,aDst_url,aDst_user,aDst_pass,aDst_cansrc,aDst_formsrc);
        } catch( Exception e ) {
          // A failing destination connection closes the source that is already open before
          // rethrowing.
          src_con.close();
          throw e;
        }
        // rows starts at 1 and grows after each successful insert, so return --rows yields the
        // successes: three inserts leave rows at 4 and return 3. It is reset for each table.
        int rows = 1;
        ResultSet src_rs=null;
        StringBuffer sb=new StringBuffer();
                        
        try {

          Statement src_st = src_con.createStatement();
          Statement dst_st = dst_con.createStatement();
          String[] srcSqls ={srcSql};
          String[] dstTableNames={dstTableName};
          
          // Builds one "select * from T" per TABLE reported by the source metadata and uses T as
          // the destination name too.
          if( srcSql.equals("*") ) {
            DatabaseMetaData meta= src_con.getMetaData();
            ResultSet table = meta.getTables(null,null,"%", new String[] {"TABLE"} );
           Vector tmpVt=new Vector();
           Vector tmpVt2 = new Vector();

            String st; 
            while(table.next()) {
              st=table.getString(3);
              tmpVt.addElement("select * from "+st );
              tmpVt2.addElement(st);
            }
            
            srcSqls=(String[]) tmpVt.toArray(new String[] {});
            dstTableNames=(String[]) tmpVt2.toArray(new String[] {});
            
          }

            for( int sqls=0; sqls<srcSqls.length; sqls++ ){
              String src_sql=srcSqls[sqls];
              dstTableName=dstTableNames[sqls];
              rows=1;
              src_rs = null;
              try {
                // A select that fails is printed and that table is skipped. Nothing else changes.
                src_rs = src_st.executeQuery(src_sql);
              } catch( Exception e ) {
                System.err.println("select error:"+src_sql);
                continue;
              }
              ResultSetMetaData src_rsmd = src_rs.getMetaData();
              
              int columns= src_rsmd.getColumnCount();
              // Both arrays are 1-based like JDBC columns, and index 0 stays unused.
              String[] c_name = new String[ columns + 1];
              String[] quote = new String[ columns + 1];
              
              boolean table_not_found=true;
              

              try {
            	  String catalog=null,schemaPattern=null;
                // Splits the destination name into catalog, schema and table: "T" is a bare table,
                // "S.T" has schema S, "C.S.T" has all three. They are passed to getColumns as
                // patterns.
                StringTokenizer st=new StringTokenizer(dstTableName,".");
                String tableNamePattern=st.nextToken();
                if( st.hasMoreTokens() ) {
              	  schemaPattern =tableNamePattern;
              	  tableNamePattern =st.nextToken();
                }
                  
                if( st.hasMoreTokens() ) {
              	  catalog =schemaPattern;
              	  schemaPattern =tableNamePattern;
              	  tableNamePattern =st.nextToken();
                }
                  
                ResultSet columns_rs = dst_con.getMetaData().getColumns(catalog,schemaPattern,tableNamePattern,"%");

                int i=0;
                // Destination columns are taken in metadata order and paired with source columns
                // by position, not by name, so both sides must list the same columns in the same
                // order. quote[i] is "" when the lowercase type name is in sql_type_number,
                // otherwise a single quote.
                while( columns_rs.next() ) {
                  String tp = columns_rs.getString(6);  // 6 is TYPE_NAME
                  i++;

                          if ( sql_type_number.get(tp.toLowerCase())!=null)
                            quote[i]= "";
                          else
                            quote[i]= "'";

                          String name = columns_rs.getString(4);  // 4 is COLUMN_NAME

                          c_name[i]=name;

                          if (aDst_jdbc_driver.equals("mssql")) {
                            c_name[i]="["+name+"]";
                          }

                          if( i==1 ) 
                            table_not_found=false;


                      } // while dst
  
                      // No column rows means the table was not found. Throwing sends control to
                      // the catch below, which creates it, and any other metadata error takes the
                      // same path.
                      if( table_not_found )
                        throw new SQLException();
                
                    } catch( Exception e ) {  // 發生錯誤時代表表格不存在, 這是重新建立表格
        
                      // Creates the table from source metadata. numeric and number become
                      // decimal(precision,scale), char types take their display size, and text and
                      // long types take no size. A VARCHAR of display size 20 becomes "name
                      // VARCHAR(20)", and a NUMBER of precision 10 and scale 2 becomes "name
                      // decimal(10,2)". A failing create is printed and the copy is still
                      // attempted.
                      String create_table ="create table "+dstTableName+" (";
                      for( int i=1; i<=columns; i++ ){
                        String name=src_rsmd.getColumnName(i);
                        String tp  =src_rsmd.getColumnTypeName(i);
                        int precision = src_rsmd.getPrecision(i);
                        int displaySize = src_rsmd.getColumnDisplaySize(i);
                        int scale = src_rsmd.getScale(i);
                        String tp_ = tp.toLowerCase();
                        if( tp_.equals("numeric") || tp_.equals("number")) {
                          tp="decimal";
                          tp_="decimal";
                        }

                        if( tp_.indexOf("char")!=-1 ) {
                          create_table +=name +" " +tp +"("+displaySize+"),";
                        } else
                        if(tp_.indexOf("text")!=-1 || tp_.equals("long")) {
                          create_table +=name +" " +tp +",";
                        }else
                        if(tp_.equals("decimal") || tp_.equals("numberic") || tp_.equals("number")) {
                          create_table +=name +" " +tp +"("+precision+","+scale+"),";
                        } else {
                        create_table +=name +" " +tp +",";
                        }
                                          
                                            if ( sql_type_number.get(tp_)!=null)
                                              quote[i]= "";
                                            else
                                              quote[i]= "'";
                                            c_name[i]=name;
                                          }
                                          create_table  = create_table.substring(0,create_table.length()-1)+")";
                                          try {
                                            dst_st.executeUpdate(create_table);
                                          } catch( Exception e1 ) {
                                            System.err.println("creat table fail sql="+create_table);
                                            System.err.println(e1);
                                          }
                                        }
      
                      System.err.println(dstTableName);

                      // 允許寫入 identity 欄位的值, 不支援時忽略錯誤
                      try {
                        dst_st.executeUpdate("SET IDENTITY_INSERT "+ dstTableName +" ON");
                      } catch( Exception e1 ) {
                      }

                      String[] update_sql = new String[ columns + 1 ];
                      for (int i = 1; i <= columns; i++) {

                      }

                    // With both encodings given, each value is trimmed and its fromCode bytes are
                    // read back as toCode text before convert.ToSql. The else branch does the same
                    // without re-encoding and writes " null " instead of "null" for SQL NULL.
                    if(fromCode!=null && toCode!=null && fromCode!=toCode) {

                      while( src_rs.next() ){
        
                        // One insert per source row lists every column explicitly, and values are
                        // wrapped in the column's quote text. An insert that fails is printed and
                        // skipped, so it is not counted. Every 1000 rows a progress line ending in
                        // "\r" overwrites itself on stderr.
                        sb = new StringBuffer();
                          sb.append("insert into ");
                            sb.append(dstTableName);
                            sb.append("(");
                            for( int i=1; i<=columns; i++ ){
                              sb.append(c_name[i]);
                              sb.append(",");
                            }
                          sb.setLength( sb.length()-1 );
                        sb.append(")");
                        sb.append(" values(");
                        String _data,org_data;
                        for( int i=1; i<=columns; i++ ){
                          _data= src_rs.getString( i );
                          if( _data!=null ) {
                            org_data=_data.trim();
  
                            _data=convert.ToSql(new String( org_data.getBytes(fromCode), toCode));
            
                              sb.append(quote[i]);
                                sb.append(_data);
                                sb.append(quote[i]);
                            } else {
                            sb.append("null");
                            }
                          if( i!=columns )
                            sb.append(",");
                        }
                        sb.append(")");
          
                        try {
                          dst_st.executeUpdate(sb.toString());
                        } catch( Exception err ) {
                          System.err.println(err); continue;
                        }
                          if(rows % 1000 ==0 )
                            System.err.print( dstTableName +" row="+rows+"\r");
                           rows++;
                        } //end while
                    } else {
                    while( src_rs.next() ){
      
                      sb = new StringBuffer();
                      sb.append("insert into ");
                      sb.append(dstTableName);
                      sb.append("(");
                      for( int i=1; i<=columns; i++ ){
                        sb.append(c_name[i]);
                        sb.append(",");
                      }
                      sb.setLength( sb.length()-1 );
                      sb.append(")");
                      sb.append(" values(");
                        String _data;
                        for( int i=1; i<=columns; i++ ){
                        _data= src_rs.getString( i );
                        if( _data!=null ) {
                          _data=convert.ToSql( _data.trim() );
           
                            sb.append(quote[i]);
                            sb.append(_data);
                            sb.append(quote[i]);
                        } else {
                          sb.append(" null ");
                        }
                          if( i!=columns )
                            sb.append(",");
                        }
                      sb.append(")");
        
                      try {
                        dst_st.executeUpdate(sb.toString());
                      } catch( Exception err ) {
                        System.err.print(err); continue;
                      }                    
                      if(rows % 1000==0 )
                      System.err.print( dstTableName +" row="+rows+"\r");
                                            rows++;
                                          } //end while
                    }
                    // Commits only when the destination connection is not in autocommit. JDBC
                    // connections start in autocommit, so by default each insert is already
                    // committed.
                    if(!dst_con.getAutoCommit()) dst_con.commit();
                          
                  }
        
                    src_con.close();
                    dst_con.close();
                  } catch( Exception err ) {
                      System.out.println( sb );
                      try {
                        src_con.close();
                      } catch (Exception e) {}

                      try {
                        dst_con.close();
                      } catch (Exception e) {}

                      err.printStackTrace(System.out);
                      throw err;
                  }
        
          return --rows;
        } //end function

  /**
   * Reads "max_connections" from talk.cfg for the size of the initial static arrays, with 5 when
   * it is absent or not an integer.
   */
  private static  synchronized int getMaxConnections() {
    String max_str = p1.getProperty("max_connections","5");
    int max=5;
    try {
      max = Integer.parseInt(max_str);
    } catch (NumberFormatException e) {
      max=5;
    }
    return max;
  }
  
  /**
   * use this method to import a file  
   * 
   * @return  return the   rows
   * @param serial_file_name java.lang.String
   * @param create_table boolean
   */
  public int importFromPool(String tableName,String serial_file_name ,boolean create_table) throws SQLException, Exception {

    // A missing file becomes an SQLException. The stream is closed in finally whatever the import
    // does.
    File f = new File(serial_file_name);
    if( !f.exists() )
      throw new SQLException(serial_file_name+" not found!");
    
    FileInputStream fin = new FileInputStream(f);
    try {
      return importFromPool(tableName, fin ,create_table,"");
    } finally {
      fin.close();
    }
  }      
  
 /**
  * Reads one table in the format exportFromPool writes: an int length and that many bytes of a
  * deflated, serialized Hashtable header, then int-length blocks of deflated String[][] rows until
  * the stream ends. Each row becomes one insert, and the summed update counts are returned. Only
  * an EOFException on a block length ends the loop normally, so inside a jar the data ends at the
  * entry's end. The fourth argument only labels progress output.
  */
 public int importFromPool(String serial_file_name,InputStream fin,boolean create_table,String serial_file_name_full ) throws SQLException, Exception {
    Statement src_st  = null;
    int poolidx=0;
    int rows =0;
    String sql_="";
    Date bgn=new Date();
    Date end=new Date();    
    try {
      poolidx=getStatementFromPool();
      dataPool[poolidx]= datetime.getToday()+"  "+datetime.getTime("h:m:s")+" : "+serial_file_name;
      time_stampPool[poolidx]=new Date().getTime();
    
      src_st = statPool[poolidx];
     
      if( f_need_convert_code>=2)
        serial_file_name = pre_convert_code(serial_file_name);
    
      String table_name=serial_file_name;
      String owner  = null;
      String db_name= null;
    
    
      // Only the last part of "db.owner.table" or "owner.table" names the table in create and
      // insert statements, so "dbo.T" gives T. cutToken keeps empty parts, so "a..b" counts as
      // three parts.
      java.util.Vector oipv = cutToken(serial_file_name,".");
      if( oipv.size()==3 ) {
        db_name = (String) oipv.elementAt(0);
        owner   = (String) oipv.elementAt(1);
        table_name = (String) oipv.elementAt(2);
      } else
      if( oipv.size()==2 ) {
        owner   = (String) oipv.elementAt(0);
        table_name = (String) oipv.elementAt(1);
      }
     
      DataInputStream dis = new DataInputStream(fin);
    
      // The header length sizes the buffer directly. readFully fails with EOFException if the
      // stream ends first.
      int r1 = dis.readInt();
      int size1 = r1;
      byte[] buf = new byte[ size1 ];      
    
    
    dis.readFully(buf);

      byte[] data= decompress(buf);
     Hashtable h1 = (Hashtable) getObjectFromBytes(data);

      conPool[poolidx].getMetaData();
      
     
    // Builds create table from the header's "column" rows, which are getColumns rows read with
    // getRS. Index 3 is COLUMN_NAME, 5 TYPE_NAME, 6 COLUMN_SIZE and 8 DECIMAL_DIGITS. A repeated
    // name is skipped, and for derby a column named YEAR becomes YEAR1.
    if( create_table ) {
        String[][] col   = (String[][]) h1.get("column");
        String[][] pk   = (String[][]) h1.get("PK");
        String[][] index = (String[][]) h1.get("index");
        String org_sql = "create table "+table_name+" (";
        Hashtable cname_h = new Hashtable();
        
        for( int i=0; i<col.length; i++ ) {
          String cname1=col[i][3];
          if( cname_h.get(cname1)==null ) {
              if( f_db_type.equals("derby") ) {
                if( cname1.equals("YEAR")) {
                  cname1="YEAR1";
                }
              }
            
            String ctype1=col[i][5];
            String ctype_len=col[i][6];

            String ctype1_2= ctype1.toUpperCase(); 
            // Types in this list get no size. A system property "convert.<type>" can replace the
            // type name, so running with -Dconvert.DATETIME=TIMESTAMP writes TIMESTAMP for every
            // DATETIME column.
            if( ctype1_2.startsWith("NTEXT") ||
                ctype1_2.startsWith("TEXT") || 
                ctype1_2.startsWith("LONG") || 
                ctype1_2.startsWith("BYTE")|| 
                ctype1_2.startsWith("DATETIME")|| 
                ctype1_2.startsWith("DATE")||
                ctype1_2.startsWith("BIGINT")|| 
                ctype1_2.startsWith("INT")|| 
                ctype1_2.startsWith("INTEGER")|| 
                ctype1_2.startsWith("COUNTER")|| 
                ctype1_2.startsWith("SMALLINT")|| 
                ctype1_2.startsWith("TINYINT")|| 
                ctype1_2.startsWith("FLOAT")) {
              ctype1= System.getProperty("convert."+ctype1,ctype1);
              org_sql +=cname1 +" " +ctype1+",";

            } else
            if( ctype1.toUpperCase().indexOf(" IDENTITY")!=-1 ) {
              // Identity types get the size, plus the scale when present, right after the first
              // "(": "numeric() identity" with size 10 becomes "numeric(10) identity".
              int pos_=ctype1.indexOf("(")+1;
              if( col[i][8]==null )
                org_sql +=cname1 +" " +ctype1.substring(0,pos_) +col[i][6]+ctype1.substring(pos_)+",";
              else
                org_sql +=cname1 +" " +ctype1.substring(0,pos_) +col[i][6]+","+ col[i][8]+ctype1.substring(pos_)+",";
            } else
            if( (ctype1_2).equals("DECIMAL") || (ctype1_2).equals("NUMERIC") || (ctype1_2).equals("NUMBER")) {
              // Decimal types take "(size)" or "(size,scale)" depending on whether DECIMAL_DIGITS
              // was null in the source, so size 10 and scale 2 give "DECIMAL(10,2)".
              if( col[i][8]==null )
                org_sql +=cname1 +" " +ctype1 +"(" +col[i][6]+"),";
              else
                org_sql +=cname1 +" " +ctype1 +"(" +col[i][6]+","+col[i][8]+"),";
            } else {
              // Every other type gets its size in parentheses after any convert.<type>
              // substitution, so VARCHAR of size 20 becomes "VARCHAR(20)".
              ctype1= System.getProperty("convert."+ctype1,ctype1);
              org_sql +=cname1 +" " +ctype1 +"(" +ctype_len+"),";
            }
              cname_h.put(cname1,"1");
            }
        }
        String create_table_sql=org_sql.substring(0,org_sql.length()-1)+")";
        execFromPool(create_table_sql);
      }

      // 抓資料庫型別
      String[][] ALL_TYPES = (String[][]) h1.get("ALL_TYPES");
      if( ALL_TYPES==null )
        ALL_TYPES = new String[][] {};
      String[] types       = (String[]) h1.get("types");
      String[] cname       = (String[]) h1.get("cname");
      String[][] db_type = getTypesFromPool();
      boolean[] autoIncerment = (boolean[]) h1.get("AutoIncerment");
      
      // 準備 value 加上 ' ' 或 " " 或 ... 
      Hashtable ht_type=new Hashtable();
      for( int i=0; i<ALL_TYPES.length; i++ )
        ht_type.put(ALL_TYPES[i][0].toUpperCase(),ALL_TYPES[i]);
      
      // 準備 value 加上 ' ' 或 " " 或 ... (根據 Platform API)
      Hashtable ht_type2=new Hashtable();
      for( int i=0; i<db_type.length; i++ )
        ht_type2.put(db_type[i][0].toUpperCase(),db_type[i]);
      
      String[] prefix=new String[types.length];
      String[] suffix=new String[types.length];

      for( int i=0; i<prefix.length; i++ ) {
        String typ = types[i];
        // Each type goes through convert.<type> and loses any "(...)" part before the upper-case
        // lookup, so "numeric(10)" is looked up as NUMERIC.
        typ   = System.getProperty("convert."+typ,typ );
        if ( typ.indexOf("(") != -1 ) {
          typ = typ.substring(0,typ.indexOf("("));
        }
        
        // Literal quoting is looked up first in the source's own type list from the header, then
        // in this database's getTypeInfo rows. In both, index 3 is LITERAL_PREFIX and 4
        // LITERAL_SUFFIX.
        String[] t1 = (String[]) ht_type.get(typ.toUpperCase());
        if( t1==null )
          t1 = (String[]) ht_type2.get(typ.toUpperCase());
        if( t1!=null ) {
          prefix[i] =t1[3];
          suffix[i] =t1[4];
        } else {
          System.err.println("-- type "+i+"="+types[i]+" null!");
        }
        if( types[i].equalsIgnoreCase("NUMERIC") ){
          prefix[i] ="";
          suffix[i] ="";
        }
        if( types[i].equalsIgnoreCase("INTEGER") ){
          prefix[i] ="";
          suffix[i] ="";
        }

        // A type missing from both lists, or one whose driver reports no prefix, ends up quoted,
        // so a value 5 in such a column is written '5'. Only NUMERIC and INTEGER are forced
        // unquoted by name.
        if (prefix[i]==null ) {
          prefix[i]="'";
        }
        if (suffix[i]==null ) {
          suffix[i]="'";
        }
      
      } // end for( int i=0; i<prefix.length; i++ ) {
      
      
      while( true ) {
        
        int r=0;
            
        try{
           r = dis.readInt();  // 若執行這行發生 EOFException 則表示資料已經全部匯入
        } catch (EOFException eof ) {
          end      = new Date();
          // At end of stream the slot is freed and stamped with its last-use time, and the row
          // total is recorded in history before returning.
          flagPool[poolidx]=0;
          lastTimePool[poolidx]=new Date().getTime();
          if(history_size>0)
            insert_history(serial_file_name,"",""+rows+" rows",bgn,end);
          return rows;
        }
        int size=r;
        buf = new byte[ size ];      
        dis.readFully(buf);
        
        data= decompress(buf);
        String[][] val = (String[][]) getObjectFromBytes(data);

        // Auto-increment columns are left out of both lists except the last column, which is
        // always written after the loop whatever its flag. SQL NULL arrives as null and is
        // appended as the word null. Other values go through convert.ToSql only when they contain
        // a single quote. The derby YEAR rename changes cname in place, so later rows already see
        // YEAR1.
        for( int l=0; l<val.length; l++ ) {
          StringBuffer sb = new StringBuffer();
          sb.append("insert into "+table_name+" ("); 
          for( int i=0; i<cname.length-1; i++ ) {
            if( !autoIncerment[i]) {
              if( f_db_type.equals("derby") ) {
                if( cname[i].equals("YEAR")) {
                  cname[i]="YEAR1";
                }
              }
              
              sb.append(cname[i]+",");
            }
          }
          sb.append(cname[cname.length-1]+")");
          sb.append(" values (");
          for( int j=0; j<cname.length-1; j++ ) {         
            if( !autoIncerment[j]) {
              if( val[l][j]==null ) {
                sb.append(val[l][j]);
              } else {
                if( val[l][j].indexOf("'")!=-1)
                  val[l][j]=convert.ToSql(val[l][j]);
                sb.append(prefix[j]);
                sb.append(val[l][j]);
                sb.append(suffix[j]);
              }
              sb.append(",");
            }
          }            
          if( val[l][cname.length-1]==null )
            sb.append(val[l][cname.length-1]);
          else {
            if( val[l][cname.length-1].indexOf("'")!=-1)
              val[l][cname.length-1]=convert.ToSql(val[l][cname.length-1]);
              sb.append(prefix[cname.length-1]);
              sb.append(val[l][cname.length-1]);
              sb.append(suffix[cname.length-1]);
            }
          sb.append(")");
          sql_= sb.toString();
          if( f_need_convert_code>=2)
            sql_ = pre_convert_code(sql_);
            
            
          // Each row is sent as its own statement on the slot's Statement, and rows adds the
          // update count, normally 1 per row.
          rows+=src_st.executeUpdate(sql_);
        }
        System.out.print("\r---Import "+space(serial_file_name+" "+serial_file_name_full,40)+format.format(rows,"99,999,999")+" rows");
      }
    } catch ( SQLException err ) {
      // On any failure the last statement is printed, the error is prefixed to the slot text, the
      // connection is closed through releasePool and a history record is added. SQLExceptions are
      // then rethrown wrapped with the table name.
      try {
        System.out.println(sql_);
      } catch( Exception ex ) {
        System.out.println(serial_file_name);
      }
      err.printStackTrace(System.out);
      dataPool[poolidx]= "error:"+err.getMessage()+"\r\n"+dataPool[poolidx];
      releasePool(poolidx);
      if(history_size>0)
        insert_history(serial_file_name,"",""+err+"",bgn,end);  
      throw new SQLException(serial_file_name+"\r\n"+err);

    } catch ( Exception err ) {
      try {
        err.printStackTrace(System.out);
          dataPool[poolidx]= "error:"+err.getMessage()+"\r\n"+dataPool[poolidx];
          releasePool(poolidx);
        if(history_size>0)
            insert_history(serial_file_name,"",""+err+" ",bgn,end);                
        } catch( Exception aaa ) {
        }
      throw err;
    }
  }

    /**
     * Same file handling as importFromPool: a missing file throws SQLException, and the stream is
     * closed in finally.
     */
    public int schemeFromPool(String data_type, String dbname, boolean create) throws java.sql.SQLException, Exception {
        File fin = new File(dbname);
        if (!fin.exists()) throw new SQLException(dbname + " not found!");
        FileInputStream fon = new FileInputStream(fin);
        try {
            return schemeFromPool(data_type, fon, create, "");
        } finally {
            fon.close();
        }
    }
    /**
     * Reads only the header block of an export and changes structure, never data. With create it
     * issues create table, built the same way importFromPool builds it. Otherwise it compares each
     * header column with the live table and alters or adds columns. The row blocks after the
     * header are left unread. It always returns 0 and records "0 rows" in history.
     */
    public int schemeFromPool(String data_type, InputStream sin, boolean create, String creator) throws java.sql.SQLException, Exception {
        Date date_start = new Date(), date_end = new Date();
        int r = 0,poolID = 0; String lsql = "";
        int affected = 0;
        try {
            poolID = getStatementFromPool();
            dataPool[poolID] = datetime.getToday() + "  " + datetime.getTime("h:m:s") + " : " + data_type;
            time_stampPool[poolID] = (new java.util.Date()).getTime();
            Statement s = statPool[poolID];
            if (f_need_convert_code >= 2) data_type = pre_convert_code(data_type);
            String tname = data_type; Object conn = null, meta = null;
            Vector li = cutToken(data_type, ".");
            String database_name = "";String owner_name = "";
            // the table name is the last part of "database.owner.table" or "database.table"
            if (li.size() == 3) {
                database_name = (String) li.elementAt(0);
                owner_name = (String) li.elementAt(1);
                tname = (String) li.elementAt(2);
            } else if (li.size() == 2) {
                // Unlike importFromPool, a two-part name puts its first part in database_name
                // rather than in an owner. Only tname is used below.
                database_name = (String) li.elementAt(0);
                tname = (String) li.elementAt(1);
            }
            DataInputStream dis = new DataInputStream(sin);
            byte[] cpbs = new byte[dis.readInt()];
            dis.readFully(cpbs);
            // The header is the same deflated, serialized Hashtable that importFromPool reads,
            // holding "column", "PK", "index", "ALL_TYPES", "types", "cname" and "AutoIncerment".
            byte[] ss = decompress(cpbs);
            Hashtable data = (Hashtable)getObjectFromBytes(ss);
            meta = conPool[poolID].getMetaData();
            if (create) {
                String[][] columns = (String[][]) data.get("column");
                String[][] PK = (String[][]) data.get("PK");
                String[][] index = (String[][]) data.get("index");
                String createsql = "create table " + tname + " (";
                Hashtable uk = new Hashtable();
                for (int i = 0; i < columns.length; i++) {
                    String cname = columns[i][3];
                    if (uk.get(cname) != null) continue;
                    String type_name = columns[i][5]; String column_size = columns[i][6];
                    String utype_name = type_name.toUpperCase();
                    if (utype_name.startsWith("NTEXT")
                            || utype_name.startsWith("TEXT")
                            || utype_name.startsWith("LONG")
                            || utype_name.startsWith("BYTE")
                            || utype_name.startsWith("DATETIME")
                            || utype_name.startsWith("DATE")
                            || utype_name.startsWith("BIGINT")
                            || utype_name.startsWith("INT")
                            || utype_name.startsWith("INTEGER")
                            || utype_name.startsWith("COUNTER")
                            || utype_name.startsWith("SMALLINT")
                            || utype_name.startsWith("TINYINT")
                            || utype_name.startsWith("FLOAT"))
                        createsql += cname + " " + java.lang.System.getProperty("convert."+type_name,type_name) + ",";
                    else if (utype_name.indexOf(" IDENTITY")!= -1) {
                        int li2 = type_name.indexOf("(")+1;
                        if (columns[i][8]==null)
                            createsql += cname + " " + type_name.substring(0,li2)+ columns[i][6]+type_name.substring(li2)+ ",";
                        else
                            createsql += cname + " " + type_name.substring(0,li2)+ columns[i][6]+","+columns[i][8]+ type_name.substring(li2)+",";
                    } else
                    if (utype_name.equals("DECIMAL") || utype_name.equals("NUMERIC") || utype_name.equals("NUMBER")) {
                        if (columns[i][8]==null)
                            createsql += cname + " " + type_name + "(" + columns[i][6] + ")," ; // ex: decimal(10)
                        else
                            createsql += cname + " " + type_name + "(" + columns[i][6] +","+columns[i][8]+ ")," ; // ex: decimal(10,3)
                    }
                    else
                        createsql += cname + " " + java.lang.System.getProperty("convert."+type_name,type_name) + "(" + column_size + ")," ;
                    uk.put(cname, "1");
                }
                String createsql2 = createsql.substring(0, createsql.length() - 1);
                // The trailing comma is dropped before the closing parenthesis. execFromPool takes
                // and frees a slot of its own while this one stays busy.
                execFromPool(createsql2 + ")");
            } else {
                // The live columns come from getColumnsFromPool, which also takes a second slot
                // while this one is busy. Each entry is keyed by its name at index 0.
                String[][] live_columns = getColumnsFromPool(tname);
                Hashtable live_cs = new Hashtable();
                for (int i = 0; i < live_columns.length; i++) {
                    live_cs.put(live_columns[i][0], live_columns[i]);
                }
                String[][] columns = (String[][]) data.get("column");
                String[][] PK = (String[][]) data.get("PK");
                String[][] index = (String[][]) data.get("index");
                Hashtable uk = new Hashtable();
                for (int i = 0; i < columns.length; i++) {
                    String cname = columns[i][3];
                    if (live_cs.get(cname) != null) {
                        String[] coldef = (String[])live_cs.get(cname);
                        String sql = " alter table " + tname + " "+(f_db_type.equals("mssql") ? "alter column " : "modify ");
                        // compare
                        if ((!columns[i][5].equals(coldef[2]) || !columns[i][6].equals(coldef[5])) && uk.get(cname) == null) {
                            // A header column is altered when its TYPE_NAME differs from the live
                            // entry's index 2, or its COLUMN_SIZE from the live index 5.
                            // getColumnsFromPool fills index 5 from getColumns field 9, or from
                            // field 7 when that is null or "0". mssql gets "alter column" and
                            // every other type "modify".
                            String type_name = columns[i][5]; String column_size = columns[i][6];
                            String utype_name = type_name.toUpperCase();
                            if (utype_name.startsWith("NTEXT")
                                    || utype_name.startsWith("TEXT")
                                    || utype_name.startsWith("LONG")
                                    || utype_name.startsWith("BYTE")
                                    || utype_name.startsWith("DATETIME")
                                    || utype_name.startsWith("DATE")
                                    || utype_name.startsWith("BIGINT")
                                    || utype_name.startsWith("INT")
                                    || utype_name.startsWith("INTEGER")
                                    || utype_name.startsWith("COUNTER")
                                    || utype_name.startsWith("SMALLINT")
                                    || utype_name.startsWith("TINYINT")
                                    || utype_name.startsWith("FLOAT"))
                                sql = sql + cname + " " + java.lang.System.getProperty("convert."+type_name,type_name) + " ";
                            else if (utype_name.indexOf(" IDENTITY")!= -1) {
                                int li2 = type_name.indexOf("(")+1;
                                if (columns[i][8]==null)
                                    sql += cname + " " + type_name.substring(0,li2)+ columns[i][6]+type_name.substring(li2)+ " ";
                                else
                                    sql += cname + " " + type_name.substring(0,li2)+ columns[i][6]+","+columns[i][8]+ type_name.substring(li2)+" ";
                            } else if (utype_name.equals("DECIMAL") || utype_name.equals("NUMERIC") || utype_name.equals("NUMBER")) {
                                if (columns[i][8]==null)
                                    sql += cname + " " + type_name + "(" + columns[i][6] + ") " ; // ex: decimal(10)
                                else
                                    sql += cname + " " + type_name + "(" + columns[i][6] +","+columns[i][8]+ ") " ; // ex: decimal(10,3)
                            }
                            else
                                sql += cname + " " + java.lang.System.getProperty("convert."+type_name,type_name) + "(" + column_size + ") ";
                            execFromPool(sql);
                            uk.put(cname, "1");
                        }
                    } else {
                        // A header column the table lacks is added with "alter table T add", built
                        // by the same type rules as create. uk stops a repeated name from being
                        // added twice.
                        String sql = " alter table " + tname + " add ";
                        if (uk.get(cname) != null) continue;
                        String type_name = columns[i][5]; String column_size = columns[i][6];
                        String utype_name = type_name.toUpperCase();
                        if (utype_name.startsWith("NTEXT")
                                || utype_name.startsWith("TEXT")
                                || utype_name.startsWith("LONG")
                                || utype_name.startsWith("BYTE")
                                || utype_name.startsWith("DATETIME")
                                || utype_name.startsWith("DATE")
                                || utype_name.startsWith("BIGINT")
                                || utype_name.startsWith("INT")
                                || utype_name.startsWith("INTEGER")
                                || utype_name.startsWith("COUNTER")
                                || utype_name.startsWith("SMALLINT")
                                || utype_name.startsWith("TINYINT")
                                || utype_name.startsWith("FLOAT"))
                            sql = sql + cname + " " + java.lang.System.getProperty("convert."+type_name,type_name) + " ";
                        else if (utype_name.indexOf(" IDENTITY")!= -1) {
                            int li2 = type_name.indexOf("(")+1;
                            if (columns[i][8]==null)
                                sql += cname + " " + type_name.substring(0,li2)+ columns[i][6]+type_name.substring(li2)+ " ";
                            else
                                sql += cname + " " + type_name.substring(0,li2)+ columns[i][6]+","+columns[i][8]+ type_name.substring(li2)+" ";
                        } else
                        if (utype_name.equals("DECIMAL") || utype_name.equals("NUMERIC") || utype_name.equals("NUMBER")) {
                            if (columns[i][8]==null)
                                sql += cname + " " + type_name + "(" + columns[i][6] + ") " ; // ex: decimal(10)
                            else
                                sql += cname + " " + type_name + "(" + columns[i][6] +","+columns[i][8]+ ") " ; // ex: decimal(10,3)
                        }
                        else
                            sql += cname + " " + java.lang.System.getProperty("convert."+type_name,type_name) + "(" + column_size + ") ";
                        execFromPool(sql);
                        uk.put(cname, "1");
                    }
                }
            }
            String all_types[][] = (String[][])data.get("ALL_TYPES");
            String remote_types[] = (String[])data.get("types");
            String remote_pk[] = (String[])data.get("cname");
            String[][] live_types = getTypesFromPool();
            boolean[] cauto_inc = (boolean[])data.get("AutoIncerment");
            Hashtable all_type = new Hashtable();
            for (int i=0 ;i<all_types.length ;i++) all_type.put(all_types[i][0].toUpperCase(),all_types[i]);
            Hashtable live_type = new Hashtable();
            for (int i=0 ;i<live_types.length ;i++) live_type.put(live_types[i][0].toUpperCase(),live_types[i]);
            date_end = new java.util.Date();
            flagPool[poolID] = 0;
            lastTimePool[poolID] = (new java.util.Date()).getTime();
            if (history_size>0)
                insert_history(data_type, "",""+affected+" rows" ,date_start,date_end);
            return r;
        } catch (SQLException sqle) {
            try {
                java.lang.System.out.println(lsql);
            } catch (Exception er) { java.lang.System.out.println(data_type); }
            sqle.printStackTrace(java.lang.System.out);
            dataPool[poolID] = "error:"+sqle.getMessage() + "\r\n" + dataPool[poolID];
            releasePool(poolID);
            if (history_size>0)
                insert_history(data_type, "",""+sqle+"" ,date_start,date_end);
            throw new SQLException(data_type + "\r\n"+sqle);
        } catch (Exception e) {
            try {
                e.printStackTrace(java.lang.System.out);
                dataPool[poolID] = "error:"+e.getMessage() + "\r\n" + dataPool[poolID];
                releasePool(poolID);
                if (history_size>0)
                    insert_history(data_type, "",""+e+" " ,date_start,date_end);
            } catch (Exception er) { }
            throw e;
        }
    }

    /**
     * Calls a stored procedure on a pooled slot. The strings "[char]", "[varchar]", "[nvarchar]",
     * "[string]" and "[int]" in the vector are OUT parameters. Other strings and Integers are
     * inputs, and anything else goes through setObject. After the call the OUT markers are
     * replaced in the same vector, which is also returned.
     */
    public Vector callFromPool(String data_type,Vector params) throws java.sql.SQLException, Exception {
        if (debug) java.lang.System.err.println("call "+data_type);
        Date date_start = new Date(), date_end = new Date();
        int r = 0,poolID = 0;
        int affected = 0;
        try {
            poolID = getStatementFromPool();
            dataPool[poolID] = datetime.getToday() + "  " + datetime.getTime("h:m:s") + " : call " + data_type;
            time_stampPool[poolID] = (new java.util.Date()).getTime();
            Statement s = statPool[poolID];
            if (f_need_convert_code >= 2) data_type = pre_convert_code(data_type);
            String patten = "(?";
            String args;
            if (params.size() != 0) {
                for (int x = 1;x < params.size() ;x++) patten +=",?";
                args = patten + ")";
            } else {
                args = "";
            }
            // The call runs as a CallableStatement on the slot's connection. Modes 2 and 3 convert
            // only the procedure name, never the parameter values.
            CallableStatement cstm = conPool[poolID].prepareCall("{call "+data_type+ args+"}");
            for (int x = 0;x < params.size() ;x++) {
                Object param = params.elementAt(x);
                if (param  instanceof String) {
                    String remote_type = (String)param;
                    if (remote_type.equalsIgnoreCase("[char]") ||
                            remote_type.equalsIgnoreCase("[varchar]") ||
                            remote_type.equalsIgnoreCase("[nvarchar]") ||
                      remote_type.equalsIgnoreCase("[string]")) cstm.registerOutParameter(x+1,java.sql.Types.VARCHAR);
                    else if (remote_type.equalsIgnoreCase("[int]")) cstm.registerOutParameter(x+1,java.sql.Types.INTEGER);
                    else
                        cstm.setString(x+1,(String)params.elementAt(x));
                }
                else if (param instanceof Integer) cstm.setInt(x+1,((Integer)param).intValue());
                else cstm.setObject(x+1,params.elementAt(x));
            }
            ResultSet rs;
            if (cstm.execute())
                rs = cstm.getResultSet();
            else rs = null;
            // read back the output parameters
            for (int x = 0;x < params.size() ;x++) {
                Object param = params.elementAt(x);
                if (param instanceof String) {
                    String remote_type = (String)param;
                    if (remote_type.equalsIgnoreCase("[char]") ||
                            remote_type.equalsIgnoreCase("[varchar]") ||
                            remote_type.equalsIgnoreCase("[nvarchar]") ||
                            remote_type.equalsIgnoreCase("[string]")) {
                        String r2 = cstm.getString(x+1);
                        // OUT strings are turned back with convert_code only in modes 1 and 3. Any
                        // other bracketed string was bound as an input, and after the call it is
                        // replaced with getObject's value for that position.
                        if (f_need_convert_code ==1 || f_need_convert_code ==3) r2 = convert_code(r2);
                        params.setElementAt(r2,x);
                    }
                    else if (remote_type.equalsIgnoreCase("[int]"))
                        params.setElementAt(new Integer(cstm.getInt(x+1)),x);
                    else if (remote_type.startsWith("[") && remote_type.endsWith("]")) {
                        params.setElementAt(cstm.getObject(x+1),x);
                    }
                }
            }
            try { if (rs!= null) rs.close();  } catch (java.lang.Exception e) {  }
            date_end = new java.util.Date();
            if (rs!= null)  rs.close();
            cstm.close();
            flagPool[poolID] = 0;
            lastTimePool[poolID] = (new java.util.Date()).getTime();
            if (history_size>0)
                insert_history(data_type, "", "" + affected + " rows", date_start, date_end);
            return params;
        } catch (SQLException sqle) {
            try {
                java.lang.System.out.println("call "+data_type);
            } catch (Exception er) { java.lang.System.out.println("call "+data_type); }
            sqle.printStackTrace(java.lang.System.out);
            dataPool[poolID] = "error:"+sqle.getMessage() + "\r\n" + dataPool[poolID];
            releasePool(poolID);
            if (history_size>0)
                insert_history(data_type, "", "" + sqle + "", date_start,date_end);
            throw sqle;
        } catch (Exception e) {
            dataPool[poolID] = "error:"+e.getMessage() + "\r\n" + dataPool[poolID];
            releasePool(poolID);
            if (history_size>0)
                insert_history(data_type, "", ""+e+" ", date_start,date_end);
            throw e;
        }
    }

    /**
     * Returns six getTypeInfo fields per type: TYPE_NAME, DATA_TYPE, PRECISION, LITERAL_PREFIX,
     * LITERAL_SUFFIX and CREATE_PARAMS, with null prefix and suffix turned into "". Unlike
     * getTypesFromPool it asks the driver on every call. It also switches the slot's connection to
     * autocommit.
     */
    public synchronized String[][] getSqlTypes() throws java.sql.SQLException, java.lang.ClassNotFoundException {
        int poolID = 0;
        try {
            poolID = getStatementFromPool();
            conPool[poolID].setAutoCommit(true);
            java.sql.DatabaseMetaData dmd = conPool[poolID].getMetaData();
            java.sql.ResultSet rs = dmd.getTypeInfo();
            java.sql.ResultSet rs2 = null;
            Vector vt = new Vector();
            if (rs != null) {
                while (rs.next()) {
                    String tmp[] = new String[6];
                    tmp[0] = rs.getString(1);
                    tmp[1] = rs.getString(2);
                    tmp[2] = rs.getString(3);
                    tmp[3] = rs.getString(4);
                    tmp[4] = rs.getString(5);
                    tmp[5] = rs.getString(6);
                    if (tmp[3] == null) tmp[3] = "";
                    if (tmp[4] == null) tmp[4] = "";
                    vt.addElement(tmp);
                }
                rs.close();
            }
            String[][] tmps = new String[vt.size()][];
            for (int j = 0;j < tmps.length ;j++) tmps[j] = (String[])vt.elementAt(j);
            flagPool[poolID] = 0;
            lastTimePool[poolID] = (new java.util.Date()).getTime();
            if (f_need_convert_code ==1 || f_need_convert_code ==3) tmps = convert_code(tmps);
            return tmps;
        } catch (java.sql.SQLException sqle) {
            releasePool(poolID);
            sqle.printStackTrace();
            throw sqle;
        } catch (java.lang.ClassNotFoundException cnfe) {
            releasePool(poolID);
            cnfe.printStackTrace();
            throw cnfe;
        }
    }
    /**
     * Reads the text's client_enc bytes as server_enc. null turns into "", and an unsupported
     * encoding leaves the text as it was.
     */
    private String convert_code(String s) {
        if (s == null) s="";
        try {
            s = new String(s.getBytes(client_enc),server_enc);
        } catch (UnsupportedEncodingException e) {
        } catch (NullPointerException e) {  }
        return s;
    }
    /**
     * Converts the array in place and returns it. null elements stay null, because the
     * NullPointerException is caught per element.
     */
    private String[] convert_code(String[] ss) {
        for (int x = 0;x < ss.length ;x++) {
            try {
                ss[x] = new String(ss[x].getBytes(client_enc),server_enc);
            } catch (UnsupportedEncodingException e) {
            } catch (NullPointerException e) {  }
        }
        return ss;
    }
    /**
     * Same in-place conversion for every cell of a table. A null cell stays null, and the caller's
     * own array is the one returned.
     */
    String[][] convert_code(String[][] ss) {
        for (int x = 0;x < ss.length ;x++) {
            for (int y = 0;y < ss[x].length ;y++) {
                try {
                    ss[x][y] = new String(ss[x][y].getBytes(client_enc),server_enc);
                } catch (UnsupportedEncodingException e) {
                } catch (NullPointerException e) {  }
            }
        }
        return ss;
    }
    /**
     * Milliseconds, read by run() and the tc monitor, where 0 disables idle closing. start_monitor
     * checks it only once, so set it before calling that.
     */
    public void setTimeout(int aa) { AutoClose_timeout = aa; }
    public int getTimeout() { return AutoClose_timeout; }

   /**
    * Hands out a slot of this object's pool with flag 1, opening a connection in an empty slot.
    * Slots are scanned from 0, and the first empty or free one wins. A failed connect ends that
    * scan early. When flush_connectionPool finds a free or overdue slot the scan repeats at once;
    * otherwise the slot states are printed and the thread sleeps 300 ms. After retry_count+1
    * passes, 3 by default, it throws. Synchronized per object, so two threads on one talk never
    * receive the same slot.
    */
   private synchronized int getStatementFromPool()throws SQLException,ClassNotFoundException{
      int no,j;
      //共嘗試 retry_count+1 次
      sql_count++;
      for(j=0;j<=retry_count;j++){
        //尋找Pool裏閒置的 connection
        for(no=0;no<f_max_connections;no++){
          if(conPool[no]==null) {
		     //無 connect 重新建立
             try{
                 conPool[no]=getConnection2(this,f_db_type,f_ip,f_port,f_UID,f_PWD,f_sid);
                 if(smart_mode){
                      try{statPool[no]=conPool[no].createStatement();
                      }catch(Throwable e){statPool[no]=conPool[no].createStatement();}
                    }else{statPool[no]=conPool[no].createStatement();}
                 //初始化DBMS超時參數
                 try{
                     // AS400 gets sql_timeout multiplied by 1000, so 1200 is passed as 1,200,000,
                     // while every other type gets the seconds as they are. Errors setting the
                     // timeout are ignored.
                     if(f_db_type.equals("AS400")){
                         try{
                           conPool[no].setAutoCommit(true);
                         }catch(Exception x){ }
                         statPool[no].setQueryTimeout(sql_timeout*1000);
                       }else{
                        statPool[no].setQueryTimeout(sql_timeout);
                       }
                 }catch(Exception x){ }
                 // A freshly opened slot is returned at once with flag 1, before any free slot
                 // with a higher index is considered.
                 flagPool[no]=1;
                 return no;
              }catch(SQLException x){//無法取得 connect
                System.out.println(x.toString());
                x.printStackTrace(System.out);
                break;
              }
          }else if(flagPool[no]==0){
             //Pool的Connection閒置從Pool裏取出使用 *** 速度較快 ***
             flagPool[no]=1;
             return no;
          }
        }
        //Pool裏刪除不用的 connection
        if(!flush_connectionPool()){
          System.out.println("I am waitting ["+j+"]!");
          for(int i=0;i<f_max_connections;i++)
            if(conPool[i]==null){
              System.out.println("  con["+i+"]=null");
            }else{
              System.out.println("  con["+i+"] connected");
              System.out.println("    flag["+i+"]="+flagPool[i]+" time="+new Date(time_stampPool[i])+" sql="+dataPool[i]);
            }
          // The 300 ms pause happens only when no slot is free or overdue. A true flush result
          // retries without sleeping.
          try{Thread.sleep(300);}catch(Exception e){}
        }
      }
       System.err.println("try ");
    //全部連接無法使用
    throw  new SQLException("can not get connection from Pool "+f_ip+" "+f_UID);
    }
    //取得 Table 清單
    public static String [] getTables(String pattern)throws Exception{
      return getTables(pattern,"talk.cfg");
    }
    /**
     * Lists TABLE names through the class-wide pool of cfg_file, and an empty pattern means all
     * tables. Names come without owner. The slot is released after use, closing its connection, so
     * every call opens a fresh one. The name buffer has a fixed array_size entries.
     */
    public static String [] getTables(String pattern,String cfg_file)throws Exception{
      String []tables;
      String []tmp;
      java.sql.ResultSet rs ;
      String [] types={"TABLE"};
      int i;
      if(pattern.length()==0) pattern=null;
      //單機
      int curPos=-1;
      try{
        curPos=getStatement(cfg_file) ;
        data[curPos]=datetime.getToday()+"  "+datetime.getTime("h:m:s")+" : getTables";
        if(db_type.equals("sybase")||db_type.equals("mssql")){
          rs= cons[curPos].getMetaData().getTables(null,null,pattern,types);
        }else{
          rs= cons[curPos].getMetaData().getTables(null,null,pattern,types);
        }
        tmp=new String[array_size];
        i=0;
        while(rs.next()){
          tmp[i]=""+rs.getString(3);
          i++;
        }
        //限制尺寸
        tables=new String[i];
        for(int j=0;j<i;j++) tables[j]=tmp[j];
        rs.close();
        flags[curPos]=0;
        release(curPos);
        return tables;
      }catch(SQLException x){
         if(curPos!=-1) release(curPos);
         throw x;
      }catch(Exception z){
         if(curPos!=-1) release(curPos);
         throw z;
      }
    }
   //判斷Insert,Update,Delete
   private void log_parser(String id,String func_name,String sql,int seqNo,Statement stat,Vector vts){
        // Turns one insert, update or delete into log-table inserts appended to vts without
        // running them; tokens come from getToken. An insert yields one row per value. An update
        // yields one row per assignment, with the old value read first. A delete yields one row
        // holding its where text. Any other statement is written to the log file instead.
        sql.toLowerCase().trim();
        int pos=1;//統一
        Vector vst=null;
        int i ;
        String [] s=getToken(sql);
        String sqlX="";
        String field_name="" ;
        String log_date=datetime.getToday("YYYYmmdd");
        String log_time=datetime.getTime("hms") ;
        String tmp ;
        String table_name="" ;
        //Insert
        if(s[0].equalsIgnoreCase("insert")){
           // For "insert into T (a,b) values ('x',2)" the tokens are insert, into, T, a, b,
           // values, x and 2, giving rows for T.a after x and T.b after 2. When values outnumber
           // names, the extras are named ".FIELDn".
           if(s[pos].equalsIgnoreCase("into")) pos++;
           table_name=s[pos];
           if((LOG_TABLE.size()!=0)&&(LOG_TABLE.get(table_name)==null)) return;
           pos++;
           vst=new Vector();
           while(pos<s.length && !s[pos].equalsIgnoreCase("values")) vst.addElement(s[pos++]);
           pos++;
           i=0;
           while(pos<s.length){
               field_name=".FIELD"+(i+1);
               try{field_name="."+(String)vst.elementAt(i);}catch(Exception ex){}
               sqlX="insert into "+log_table+" (FUNC_NAME,FIELD_NAME,LOG_BEFORE,LOG_AFTER,LOG_STSTUS,LOG_MEMO,ID,LOG_DATE,LOG_TIME) values ('"+func_name+"','"+table_name+field_name+"','','"+s[pos]+"','I','"+""+"','"+id+"','"+log_date+"','"+log_time+"')";
               vts.addElement(sqlX);
               pos++;
               i++;
           }
        //Update
        }else if(s[0].equalsIgnoreCase("update")){
            if(s[pos].equalsIgnoreCase("from")) pos++;
            table_name=s[pos];
            if((LOG_TABLE.size()!=0)&&(LOG_TABLE.get(table_name)==null)) return;
            pos++;
            if(s[pos].equalsIgnoreCase("set")) pos++;
            Vector fields=new Vector();
            Vector values=new Vector();
            while(pos<s.length && !s[pos].equalsIgnoreCase("where") ){
                  sqlX=s[pos];
                  i=0;
                  // Joins tokens until the text holds "=", then once more if it ends with "=". So
                  // "a", "=", "5" build "a=" and then "a=5", recorded as field a with value 5.
                  while((i=sqlX.indexOf("="))==-1){
                      sqlX=sqlX+s[++pos];
                    }
                  if(sqlX.trim().endsWith("=")){
                      sqlX=sqlX+s[++pos];
                   }
                  i=sqlX.indexOf("=");
                  if(i!=-1){
                      field_name=sqlX.substring(0,i).trim();
                      values.addElement(sqlX.substring(i+1).trim()) ;
                      fields.addElement(field_name);
                  }
                  pos++;
               }
           pos++;
           field_name="where ";
           for(i=pos;i<s.length;i++) field_name=field_name+s[i]+" ";
           Hashtable previous=new Hashtable();
           //check the old value
           if(fields.size()!=0){
                sqlX="select ";
                for(i=0;i<fields.size();i++){
                  sqlX=sqlX+fields.elementAt(i)+",";
                }
              try{
                 //select from
                 i= sql.toLowerCase().lastIndexOf(" where ");
                 // Old values are read using the text after the statement's last " where ", or the
                 // rebuilt where clause when none is found. Only the first matching row's non-null
                 // values are kept. A failed select only prints, leaving LOG_BEFORE as "NULL".
                 tmp=field_name;
                 if(i!=-1) tmp=sql.substring(i) ;
                 java.sql.ResultSet rs = stat.executeQuery(
                   sqlX.substring(0,sqlX.length()-1)+" from "+table_name+" "+tmp);
                 java.sql.ResultSetMetaData rmd=rs.getMetaData();
                 i=rmd.getColumnCount();
                 if(rs.next())
                     for(int k=1;k<=i;k++) if(rs.getString(k)!=null) previous.put(fields.elementAt(k-1),rs.getString(k));
                 rs.close();
                 }catch(Exception e){
                 System.err.println("Can not get previous value");
                 e.printStackTrace();
                 }
           }
           // Memo texts over 100 characters are cut to 97 characters plus "...", exactly 100.
           if(field_name.length()>100) field_name=field_name.substring(0,97)+"...";
           for(i=0;i<fields.size();i++){
               String field="."+(String)fields.elementAt(i) ;
               sqlX=(String)values.elementAt(i);
               String key=(String)previous.get(fields.elementAt(i));
               if(key==null) key="NULL";
               key=convert.ToSql(key);
               sqlX="insert into "+log_table+" (FUNC_NAME,FIELD_NAME,LOG_BEFORE,LOG_AFTER,LOG_STSTUS,LOG_MEMO,ID,LOG_DATE,LOG_TIME) values ('"+func_name+"','"+table_name+field+"','"+key+"','"+sqlX+"','U','"+field_name+"','"+id+"','"+log_date+"','"+log_time+"')";
               vts.addElement(sqlX);
           }
        //Delete
        }else if(s[0].equalsIgnoreCase("delete")){
            if(s[pos].equalsIgnoreCase("from")) pos++;
            table_name=s[pos];
            if((LOG_TABLE.size()!=0)&&(LOG_TABLE.get(table_name)==null)) return;
            pos++;
            field_name="where ";
            for(i=pos;i<s.length;i++) field_name=field_name+s[i]+" ";
            if(field_name.length()>100) field_name=field_name.substring(0,97)+"...";
            sqlX="insert into "+log_table+" (FUNC_NAME,FIELD_NAME,LOG_BEFORE,LOG_AFTER,LOG_STSTUS,LOG_MEMO,ID,LOG_DATE,LOG_TIME) values ('"+func_name+"','"+table_name+"','','','D','"+field_name+"','"+id+"','"+log_date+"','"+log_time+"')";
            vts.addElement(sqlX);
        }else{
           try{
             log_file(id,func_name,new String[]{sql} , new int[]{seqNo});
           }catch(Exception sx){;}
        }
    }
    //取得 Field name 清單
    public static synchronized String [][] getColumns(String tname)  throws  java.io.IOException{
      return getColumns(tname,"talk.cfg");
    }
    /**
     * For types other than sybase and mssql it runs "select * from T" and reads six metadata
     * fields: name, type code, type name, precision, scale and display size, with oracle DATE
     * width forced to 12. For sybase and mssql the system tables are queried by name instead.
     * Failures print and return an empty array. In every case the slot is released, closing its
     * connection.
     */
    public static synchronized String [][] getColumns(String tname,String cfg_file)  throws  java.io.IOException{
      String [][] sa;
      java.sql.ResultSet rs ;
      java.sql.ResultSetMetaData rmd;
      int i;
      //單機
      int curPos=-1;
      if(!db_type.equals("sybase")&&!db_type.equals("mssql")){
        // Names of seven characters or fewer are always wrapped. Longer text is wrapped unless it
        // starts with "SELECT " in any case, so a full select can be passed instead of a name.
        if(tname.length()<=7){
           tname="select * from "+tname;
         }else if(!tname.substring(0,7).toUpperCase().equals("SELECT ")){
           tname="select * from "+tname;
         }
        try{
          curPos=getStatement(cfg_file);
          data[curPos]=datetime.getToday()+"  "+datetime.getTime("h:m:s")+" : getColumns";
          rs =          stats[curPos].executeQuery(tname);
          rmd= rs.getMetaData();
          i=rmd.getColumnCount();
          sa=new String[i][6];
          for(int j=0;j<i;j++){
            sa[j][0]=rmd.getColumnName(j+1);
            sa[j][1]=""+rmd.getColumnType(j+1);
            sa[j][2]=rmd.getColumnTypeName(j+1);
            sa[j][3]=""+rmd.getPrecision(j+1);
            sa[j][4]=""+rmd.getScale(j+1);
            sa[j][5]=""+rmd.getColumnDisplaySize(j+1);
            //For Oracle
            if(db_type.equals("oracle")){
              if(sa[j][2].equals("DATE")) sa[j][5]="12";
            }
          }
          flags[curPos]=0;
          rs.close();
          release(curPos);
          return sa;
        }catch(SQLException x){
          System.out.println(x.toString());
          if(curPos!=-1) release(curPos);
          return   new String[0][0];
        }catch(Exception z){
          System.out.println(z.toString());
          if(curPos!=-1) release(curPos);
          return   new String[0][0];
        }
      }
      try{
        curPos=getStatement(cfg_file);
        data[curPos]=datetime.getToday()+"  "+datetime.getTime("h:m:s")+" : getColumns";
        java.sql.PreparedStatement ps=cons[curPos].prepareStatement("select name,usertype,(select name from systypes where usertype=syscolumns.usertype),prec,scale,length from syscolumns where id=(select id from sysobjects where name=? and type='U') order by colid");
        ps.setString(1,tname);
        rs =          ps.executeQuery();
        // At most 300 columns fit in this buffer. Null precision or scale becomes "0", int columns
        // report width 9 and text columns 1024.
        sa=new String[300][6];
        i=0;
        while(rs.next()){
          sa[i][0]=rs.getString(1);
          sa[i][1]=rs.getString(2);
          sa[i][2]=rs.getString(3);
          sa[i][3]=rs.getString(4);
          sa[i][4]=rs.getString(5);
          sa[i][5]=rs.getString(6);
          if(sa[i][3]==null) sa[i][3]="0";
		   	    if(sa[i][4]==null) sa[i][4]="0";
                if(sa[i][2].equals("int"))         sa[i][5]="9";
				if(sa[i][2].equalsIgnoreCase("text"))  sa[i][5]="1024";
              i++;
         }
         ps.close();
         String [][]tmp=new String [i][6];
         for(int j=0;j<i;j++) tmp[j]=sa[j];
         flags[curPos]=0;
         release(curPos);
         return tmp;
      }catch(SQLException x){
        System.out.println(x.toString());
        if(curPos!=-1) release(curPos);
        return   new String[0][0];
      }catch(Exception z){
        System.out.println(z.toString());
        if(curPos!=-1) release(curPos);
        return   new String[0][0];
     }
   }
   //補字
   public String space(String orgstring,int len){
      // Left-pads with spaces to len characters for aligned progress output: ("ab",5) gives "
      // ab". Longer text is returned unchanged.
      if(orgstring.length()>len) return orgstring;
      int stringLen;
      stringLen = orgstring.length();
      for(int i=stringLen;i<len;i++){
            orgstring = " "+orgstring;
         }
      return orgstring ;
   }
   //刪除並重新連接失效 connection
   void releasePool(int stat) {
   // Closes the statement and connection and empties the slot, so the next getStatementFromPool
   // reconnects there. The flag is left as it is, because an empty slot is refilled whatever its
   // flag says. Errors are printed and the slot is emptied anyway.
   try{
      if(!conPool[stat].isClosed()){
        statPool [stat].close();
        conPool[stat].close();
     }
     try{conPool[stat].close();}catch(Exception x){};
     conPool[stat]=null;
    }catch(Exception e){
     try{conPool[stat].close();}catch(Exception x){} ;
     conPool[stat]=null;
     System.out.println(e.toString());
    }
  }
  //資料類別
  public synchronized String [] [] getTypesFromPool()throws SQLException,ClassNotFoundException{
        // The first call copies all 18 getTypeInfo columns of every type into TYPES. Later calls
        // return that same array without touching the database. Callers use index 0 for TYPE_NAME,
        // 3 for LITERAL_PREFIX and 4 for LITERAL_SUFFIX.
        if(TYPES!=null) return TYPES;
     int poolID=-1;
     try{
         Vector vts=new Vector();
         poolID=getStatementFromPool();
         ResultSet rs=conPool[poolID].getMetaData().getTypeInfo();
         if(rs!=null){
          int t ;
          while(rs.next()){
            String [] A=new String[18];
            for(t=1;t<=18;t++) A[t-1]=rs.getString(t);
            vts.addElement(A);
          }
          rs.close();
         }
        TYPES=(String[][])vts.toArray(new String[0][0]);
        flagPool[poolID]=0;
        lastTimePool[poolID]=new Date().getTime();
        return TYPES;
     }catch(SQLException x){
       x.printStackTrace();
       releasePool(poolID);
       throw x;
    }catch(ClassNotFoundException c){
       releasePool(poolID);
       c.printStackTrace();
       throw c;
   }
  }
  //刪除不需要的Connection
  private boolean flush_connectionPool(){
      // Returns true at the first free slot, or at the first busy slot whose work began more than
      // sql_timeout seconds ago. That slot is forced free and its text cleared, so its connection
      // is handed out again even if earlier work on it is still running.
      int i;
      for(i=0;i<f_max_connections;i++)
         if(flagPool[i]==0){
           return true;
         }else{
           if(new Date().getTime() - time_stampPool[i]> sql_timeout*1000L){
             flagPool[i]=0;
             dataPool[i]="";
             return true;
           }
         }
      return false;
  }
  //單機執行
  public int execute(String sql) throws SQLException{
    // Runs an update on the mode-1 connection. Autocommit is off there, so changes persist only
    // after commit().
    if(timeout) throw new SQLException("Talk Transaction Timeout!");
    lastTime=new Date().getTime();
    return statement.executeUpdate(sql);
  }
  //取得字元編碼設定
  static String getClientEncoding(){
    // Falls back to 8859_1 when file.encoding is not set.
    return System.getProperty("file.encoding","8859_1");
  }
  static boolean isMS950(){
    if(System.getProperty("file.encoding","8859_1").equals("MS950")) return true;
    return false;
  }
  /**
   * Returns the shared history vector itself, not a copy, so callers see later additions as they
   * happen.
   */
  public static Vector getHistory(){
    return history;
  }
  //JDK版本為1.5以上嗎?
  static boolean isJdk15_plus(){
    // True for every version string not starting with 1.1 to 1.4, including forms such as "9" or
    // "11".
    String jdkVersion=System.getProperty("java.version","1.1");
    if(jdkVersion.startsWith("1.1")  ||
       jdkVersion.startsWith("1.2")  ||
       jdkVersion.startsWith("1.3")  ||
       jdkVersion.startsWith("1.4") )
      return false;
    return true;
  }

   /**
    * Returns "column", "data" and "hasMore" for at most rowCount rows from 1-based startRow. SQL
    * NULL comes back as "".
    */
   public Hashtable queryFromPoolH(String sql1, int startRow, int rowCount) throws SQLException, Exception {
      if (debug) {
         System.err.println("queryH" + sql1);
      }
      // smart_mode stays on for the rest of this object's life, so getStatementFromPool retries
      // createStatement once on failure.
      smart_mode = true;
      Hashtable result1 = new Hashtable();
      java.util.Date t1 = new java.util.Date();
      java.util.Date t2 = new java.util.Date();

      int poolID = 0, m2=0,k = 0;
      // array_size1 only matters in the growth branches below. The page buffer itself is sized by
      // rowCount.
      int array_size1 = talk.array_size;

      String[][] data1 = null;
      String[] column1 = null;
      java.sql.ResultSet res = null;
      boolean hasMore = false;
      try {

         poolID = getStatementFromPool();

         // The slot text and start time are set before execution, so getInfo and
         // flush_connectionPool see this query while it runs.
         dataPool[poolID] = jcx.util.datetime.getToday() + "  " + jcx.util.datetime.getTime("h:m:s") + " : " + sql1;
         time_stampPool[poolID] = (new java.util.Date()).getTime();

         Statement stm = statPool[poolID];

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
               releasePool(poolID);

               poolID = getStatementFromPool();
               dataPool[poolID] = jcx.util.datetime.getToday() + "  " + jcx.util.datetime.getTime("h:m:s") + " : " + sql1;
               time_stampPool[poolID] = (new java.util.Date()).getTime();
               // sql1 already holds the converted text, so the retry does not convert it twice.
               res = statPool[poolID].executeQuery(sql1);

            } else {
               throw e2;
            }
         }

         

         // t2 is taken after execution but before reading, so the history time covers only the
         // execute.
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
                  res.close();
                  flagPool[poolID] = 0;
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
               res.close();
               flagPool[poolID] = 0;
               return hh;
            }
         }
         // end of scroll

         data1 = new String[rowCount][j];

         // The buffer holds exactly rowCount rows, and both loops stop as soon as m2 reaches
         // rowCount, leaving the cursor on the last stored row.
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
            // The untrimmed path reads the same way, and SQL NULL still becomes "".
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
         flagPool[poolID] = 0;
         lastTimePool[poolID] = (new java.util.Date()).getTime();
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
         dataPool[poolID] = "error:" + sqle.getMessage() + "\r\n" + dataPool[poolID];
         releasePool(poolID);
         throw sqle;
      } catch (Exception e) {

         dataPool[poolID] = "error:" + e.getMessage() + "\r\n" + dataPool[poolID];

         releasePool(poolID);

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

      int poolID = 0, m2 = 0,k = 0;
      int array_size1 = talk.array_size;

      String[][] data2 = null;
      String[][] data1 = null;
      String[] column1 = null;
      java.sql.ResultSet res = null;

      try {

         // Same slot handling and lost-connection retry as the paged version, but smart_mode is
         // not touched.
         poolID = getStatementFromPool();

         dataPool[poolID] = jcx.util.datetime.getToday() + "  " + jcx.util.datetime.getTime("h:m:s") + " : " + sql1;
         time_stampPool[poolID] = (new java.util.Date()).getTime();

         Statement stm = statPool[poolID];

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
               releasePool(poolID);

               poolID = getStatementFromPool();
               dataPool[poolID] = jcx.util.datetime.getToday() + "  " + jcx.util.datetime.getTime("h:m:s") + " : " + sql1;
               time_stampPool[poolID] = (new java.util.Date()).getTime();
               res = statPool[poolID].executeQuery(sql1);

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
         // Every row is kept, and the loop ends only when the cursor runs out. With array_size
         // 1000 and 2500 rows the buffer grows to 2000 and then 4000 before the final cut.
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

         flagPool[poolID] = 0;
         lastTimePool[poolID] = (new java.util.Date()).getTime();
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
         dataPool[poolID] = "error:" + sqle.getMessage() + "\r\n" + dataPool[poolID];
         releasePool(poolID);
         throw sqle;
      } catch (Exception e) {

         dataPool[poolID] = "error:" + e.getMessage() + "\r\n" + dataPool[poolID];

         releasePool(poolID);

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
            // Rows are flattened by build_str into tab-separated lines, and flag 1 keeps values
            // untrimmed. A failed query comes back as its exception text, which build_str returns
            // unchanged.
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

   /**
    * Writes selected tables as insert statements into one plain file, not a jar, through
    * exportSQLFromPool, each table followed by CRLF. The config rules match backup's, including
    * the "!*" and "!...*" patterns.
    */
   public void backupsql(String file, String backup_cfg_file) throws Exception {
      if (file == null) {
         // With no file name given, the output is named from the database type and user.
         file = this.f_db_type + this.f_UID + ".jar";
      }
      file = file.replace('\\', '/');
      // Names may be "owner.table". The map keys use only the part after the last dot, and the
      // export loop skips tables with an owner other than f_UID.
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
                  hh.put(dd[i].substring(dd[i].lastIndexOf(".") + 1), "");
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
               hh.put(dd[i].substring(dd[i].lastIndexOf(".") + 1), "");
            }
         }
      } else {
         // 以 db 所有的 table 為基準
         all = true;
         for (int i = 0; i < dd.length; i++) {
            hh.put(dd[i].substring(dd[i].lastIndexOf(".") + 1), "");
         }
      }

      // --------------------------------
      // to generate file
      FileOutputStream f = new FileOutputStream(file);
      try {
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
               if (hh.get(dd[i]) == null) {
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
      } finally {
         f.close();
      }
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

      // The converted statements run together through the static exec in one transaction. The
      // returned counts need no conversion on the way back.
      return exec(sql, "", cfg_file);
   }

   
   public static Vector call(String prog_name, Vector in) throws SQLException, Exception {
        return call( prog_name , in ,  "talk.cfg");
   }

    public static Vector call(String procedure, Vector parameter, String project_id) throws SQLException, Exception {
    	if(debug){
    		System.err.println("call "+procedure);
    	}
    	
        java.util.Date starttime, endtime;
        starttime = new java.util.Date();
        endtime = new java.util.Date();
        int curPos = -1, rowCount = 0;
        ResultSet rs = null;
        try {
            // The slot comes from the class-wide pool of project_id's config file. Any result set
            // from the procedure is closed unread, so rowCount stays 0 in history.
            curPos = getStatement(project_id);
            StringBuffer temp = new StringBuffer();
            temp.append(jcx.util.datetime.getToday() + "  " + jcx.util.datetime.getTime("h:m:s") + " : ");
            temp.append(procedure);
            data[curPos] = temp.toString();
            time_stamp[curPos] = (new java.util.Date()).getTime();
            Statement stat = stats[curPos];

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
            CallableStatement cstmt = cons[curPos].prepareCall("{call " + procedure +question_mark+"}");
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
            if (cstmt.execute()) rs = cstmt.getResultSet();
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
                        parameter.setElementAt(new Integer(cstmt.getInt(j)), i);
                    }
                }
            }
            endtime = new java.util.Date();
            if (rs != null) rs.close();
            cstmt.close();
            // A successful call returns the slot to the pool. The error paths below release the
            // connection instead.
            flags[curPos] = 0;
            if (history_size > 0)
                insert_history(procedure, "", "" + rowCount + " rows", starttime, endtime);

        } catch (SQLException sqle) {
            try {
                System.out.println("call " + procedure);
            } catch (Exception e1) {
                System.out.println("call " + procedure);
            }
            sqle.printStackTrace(System.out);
            if (curPos != -1) {
                data[curPos] = "error:" + sqle.getMessage() + "\r\n" + data[curPos];
                release(curPos);
            }
            if (history_size > 0)
                insert_history(procedure, "", "" + sqle + "", starttime, endtime);
            throw sqle;
        } catch (Exception ee) {
            if (curPos != -1) {
                data[curPos] = "error:" + ee.getMessage() + "\r\n" + data[curPos];
                release(curPos);
            }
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

    /**
     * obj_id appears in getInfo's header line for this object and is one of the eight fields
     * written by serialization.
     */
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
        Vector v = new Vector();
        // token must be non-empty. With "" every indexOf matches at old_p, and the loop never
        // advances.
        while ((p = data.indexOf(token, old_p)) != -1) {

            v.addElement(data.substring(old_p, p));
            old_p = p + token.length();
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
        // A config name seen for the first time is loaded and given a new block of slots by
        // build_pool, sized by its max_connections, or 3 when absent. POOLS and POOLS_CFG remember
        // both for later calls.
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
        // For example, a stored value of 30003 gives slots 30, 31 and 32.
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
    public void close_session(String m, Vector datav, Vector rowv, int num, Hashtable hasMoreHash, Object o, int onelock) throws SQLException, Exception {
        tc t = (tc) session.get(m);
        if (t != null) {
            t.datav = datav;
            t.rowv = rowv;
            t.hasMoreHash = hasMoreHash;
            t.o = o;
            t.stop_flag = true;
            t.notify1();
        }
    }

    /**
     * Same as close_session, but it clears the stop flag so the session continues.
     */
    public void resume_session(String m, Vector datav, Vector rowv, int num, Hashtable hasMoreHash, Object o, int onelock) throws SQLException, Exception {
        tc t = (tc) session.get(m);
        if (t != null) {
            t.datav = datav;
            t.rowv = rowv;
            t.hasMoreHash = hasMoreHash;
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
        int curPos = -1;
        int i = 0;
        int[] update_count = new int[sql.length];
        try {
            curPos = getStatement(project_id);
            try {
                cons[curPos].setAutoCommit(false);
            } catch (Exception e) {
                // If autocommit cannot be switched off, the connection is dropped and a new slot
                // is taken before any statement runs.
                release(curPos);
                curPos = getStatement(project_id);
                cons[curPos].setAutoCommit(false);
            }
            StringBuffer temp = new StringBuffer();
            temp.append(jcx.util.datetime.getToday() + "  " + jcx.util.datetime.getTime("h:m:s") + " : ");
            // sql here is the array itself, so the slot text shows the array's default toString
            // rather than the statements.
            temp.append(sql);
            data[curPos] = temp.toString();
            time_stamp[curPos] = (new java.util.Date()).getTime();
            Statement stat = stats[curPos];
            for (i = 0; i < sql.length; i++) {
                update_count[i] = stat.executeUpdate(sql[i]);
            }
            // The commit and the autocommit restore happen only after every statement has
            // succeeded. A failure jumps to the rollback below instead.
            cons[curPos].commit();
            cons[curPos].setAutoCommit(true);
            endtime = new java.util.Date();
            flags[curPos] = 0;
            if (history_size > 0)
                insert_history(sql[0], exec_user, "", starttime, endtime);
            // Any log value other than "0" also writes the first statement to the cts_log file
            // with mode 1, which selects CTS_LOG1.
            if (log.compareTo("0") != 0)
                cts_log(sql[0], exec_user, "", starttime, endtime, 1, project_id);
        } catch (SQLException sqle) {
            if (curPos != -1) {
                data[curPos] = "error:" + sqle.getMessage() + "\r\n" + data[curPos];
                try {
                    cons[curPos].rollback();
                    cons[curPos].setAutoCommit(true);
                } catch (Exception e2) {
                }
                release(curPos);
            }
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
            if (curPos != -1) {
                data[curPos] = "error:" + ee.getMessage() + "\r\n" + data[curPos];
                try {
                    cons[curPos].rollback();
                    cons[curPos].setAutoCommit(true);
                } catch (Exception e2) {
                }
                release(curPos);
            }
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
        int curPos = -1;
        int update_count = 0;
        try {
            curPos = getStatement(project_id);
            StringBuffer temp = new StringBuffer();
            temp.append(jcx.util.datetime.getToday() + "  " + jcx.util.datetime.getTime("h:m:s") + " : ");
            temp.append(sql);
            data[curPos] = temp.toString();
            time_stamp[curPos] = (new java.util.Date()).getTime();
            Statement stat = stats[curPos];

            try {
                cons[curPos].setAutoCommit(false);
            } catch (Exception e) {
                release(curPos);
                curPos = getStatement(project_id);
                cons[curPos].setAutoCommit(false);
                stat = stats[curPos];
            }

            // The count returned is that of the first result only. Later results, drained below,
            // are not added.
            update_count = stat.executeUpdate(sql);
            // drain any further results the statement produced
            while (stat.getMoreResults() || stat.getUpdateCount() != -1) {
            }
            cons[curPos].commit();
            cons[curPos].setAutoCommit(true);

            endtime = new java.util.Date();
            flags[curPos] = 0;
            if (history_size > 0)
                insert_history(sql, exec_user, "" + update_count, starttime, endtime);
            if (log.compareTo("0") != 0)
                cts_log(sql, exec_user, "", starttime, endtime, 1, project_id);
        } catch (SQLException sqle) {
            if (curPos != -1) {
                data[curPos] = "error:" + sqle.getMessage() + "\r\n" + data[curPos];
                try {
                    cons[curPos].rollback();
                    cons[curPos].setAutoCommit(true);
                } catch (Exception ee) {
                }
                release(curPos);
            }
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
            if (curPos != -1) {
                data[curPos] = "error:" + ee.getMessage() + "\r\n" + data[curPos];
                try {
                    cons[curPos].rollback();
                    cons[curPos].setAutoCommit(true);
                } catch (Exception ee2) {
                }
                release(curPos);
            }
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
                                // same statement once. If that fails too, it rethrows, which ends
                                // the remaining inserts for this call.
                                statement.executeUpdate("create table " + log_table + this.create_log_table);
                                statement.executeUpdate(sqls[i]);
                            } catch (Exception ee) {
                                throw e;
                            }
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
        in.close();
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

    /**
     * Runs a query on this object's pool and returns every row as text, with SQL NULL as "".
     * Lost-connection errors are retried once on a fresh slot. Values pass through the oracle and
     * E-notation rewrites, and the result is cut to the row count. Errors close the slot's
     * connection through releasePool and are rethrown, with SQL errors wrapped behind the
     * statement text.
     */
    public String[][] queryFromPool(String sql) throws java.sql.SQLException, Exception{
        if(debug) System.err.println("query"+sql);
        java.util.Date startDate=new java.util.Date();
        java.util.Date endDate=new java.util.Date();
        int	poolID=0;
        int	counter=0;
        int	t=0;

        int temp_array_size=array_size;

        String[][] res=null;

        try{
            poolID=getStatementFromPool();
            dataPool[poolID]=(datetime.getToday())+"  "+(datetime.getTime("h:m:s"))+" : "+sql;
            time_stampPool[poolID]=new java.util.Date().getTime();

            Statement statement=statPool[poolID];

            // Conversion happens after the slot text is set, so getInfo shows the unconverted
            // statement while the driver receives the converted one. The retry below reuses the
            // converted text.
            if(f_need_convert_code>=2) sql=pre_convert_code(sql);

            ResultSet resultSet=null;
            try{
                resultSet=statement.executeQuery(sql);
            }
            catch(Exception e){
                String cname=e.getClass().getName();
                if(e.toString().indexOf("Connection timed out")==-1
                         && !cname.equals("com.ibm.db2.jcc.c.DisconnectException")
                         && e.toString().indexOf(" closed.")==-1
                         && e.toString().indexOf(" close()")==-1
                         && e.toString().indexOf("Connection reset")==-1
                         && e.toString().indexOf("Closed Connection")==-1
                         && e.toString().indexOf("Closed Connection")==-1
                         && e.toString().indexOf("Communication link failure")==-1	//for MySQL
                         && e.toString().indexOf("internal error")==-1	//for SYBASE
                         && e.toString().indexOf("socket write error")==-1
                  ) throw e;

                //retry once with a fresh pooled statement
                releasePool(poolID);
                poolID=getStatementFromPool();
                dataPool[poolID]=(datetime.getToday())+"  "+(datetime.getTime("h:m:s"))+" : "+sql;
                time_stampPool[poolID]=new java.util.Date().getTime();
                resultSet=statPool[poolID].executeQuery(sql);
            }

            int	column_count=resultSet.getMetaData().getColumnCount();

            // The buffer starts at array_size rows and doubles when full, so 1000 grows to 2000
            // and then 4000. Only the finished rows are copied at each step.
            res=new String[temp_array_size][column_count];

            if(auto_trim){
                while(resultSet.next()){
                    for(int k=1; k<=column_count; k++){
                        try{
                            res[counter][k-1]=resultSet.getString(k);
                            if(resultSet.wasNull()) res[counter][k-1]="";
                            res[counter][k-1]=res[counter][k-1].trim();
                        }
                        catch(ArrayIndexOutOfBoundsException ae){
                            //array full: double its size
                            temp_array_size=2*temp_array_size;
                            String[][] temp_res=new String[temp_array_size][column_count];
                            System.arraycopy(res, 0, temp_res, 0, counter);
                            res=temp_res;
                            res[counter][k-1]=resultSet.getString(k);
                            if(resultSet.wasNull()) res[counter][k-1]="";
                            res[counter][k-1]=res[counter][k-1].trim();
                        }
                    }
                    counter++;
                }
            }
            else{
                while(resultSet.next()){
                    int		k=0;
                    for(int ii=1; ii<=column_count; ii++){
                        k=ii-1;
                        try{
                            res[counter][k]=resultSet.getString(ii);
                            // On this path a null from getString becomes "" directly, where the
                            // trim path uses wasNull.
                            if(res[counter][k]==null) res[counter][k]="";
                        }
                        catch(ArrayIndexOutOfBoundsException ae){
                            //array full: double its size
                            temp_array_size=2*temp_array_size;
                            String[][] temp_res=new String[temp_array_size][column_count];
                            System.arraycopy(res, 0, temp_res, 0, counter);
                            res=temp_res;
                            res[counter][k]=resultSet.getString(ii);
                            if(res[counter][k]==null) res[counter][k]="";
                        }
                    }
                    counter++;
                }
            }

            // For oracle, NUMBER, FLOAT and DOUBLE columns with nonzero scale are rewritten in
            // place: ".5" becomes "0.5" and "-.5" becomes "-0.5".
            if(f_db_type.equals("oracle")){
                try{
                    for(int k=1; k<=column_count; k++){
                        if(resultSet.getMetaData().getScale(k)!=0){
                            int col_type=resultSet.getMetaData().getColumnType(k);
                            String ctn=resultSet.getMetaData().getColumnTypeName(k);
                            if(ctn.equals("NUMBER") || ctn.equals("FLOAT") || ctn.equals("DOUBLE")){
                                for(int h=0; h<counter; h++){
                                    if(res[h][k-1].startsWith("."))
                                        res[h][k-1]="0"+res[h][k-1];
                                    else if(res[h][k-1].startsWith("-."))
                                        res[h][k-1]="-0"+res[h][k-1].substring(1);
                                }
                            }
                        }
                    }
                }
                catch(Exception e){
                    System.err.println(e);
                }
            }

            // On newer JVMs, DECIMAL and NUMERIC values with nonzero scale that contain "E" go
            // through convert.E2O. Both rewrites read the open result set's metadata, so they run
            // before close.
            if(jdk15_plus){
                try{
                    for(int k=1; k<=column_count; k++){
                        if(resultSet.getMetaData().getScale(k)!=0){
                            int col_type=resultSet.getMetaData().getColumnType(k);
                            String ctn=resultSet.getMetaData().getColumnTypeName(k);
                            if(ctn.equalsIgnoreCase("DECIMAL") || ctn.equalsIgnoreCase("NUMERIC") ){
                                for(int h=0; h<counter; h++){
                                    if(res[h][k-1].indexOf("E")!=-1){
                                        res[h][k-1]=convert.E2O(res[h][k-1]);
                                    }
                                }
                            }
                        }
                    }
                }
                catch(Exception e){
                    System.err.println(e);
                }
            }

            resultSet.close();

            endDate=new java.util.Date();

            flagPool[poolID]=0;
            lastTimePool[poolID]=new java.util.Date().getTime();
            if(history_size>0) insert_history(sql, "", ""+counter+" rows", startDate, endDate);
        }
        catch(java.sql.SQLException e1){
            try{
                System.out.println(sql);
            }
            catch(Exception e2){
                System.out.println(sql);
            }
            e1.printStackTrace(System.out);

            dataPool[poolID]="error:"+e1.getMessage()+"\r\n"+dataPool[poolID];

            releasePool(poolID);

            if(history_size>0) insert_history(sql, "", ""+e1+"", startDate, endDate);
            // The driver's exception is rewrapped with the statement text in front, so callers see
            // the failing SQL, but its specific SQLException subclass is not kept.
            throw new java.sql.SQLException(sql+"\r\n"+e1);
        }
        catch(Exception e){

            try{
                e.printStackTrace(System.out);

                dataPool[poolID]="error:"+e.getMessage()+"\r\n"+dataPool[poolID];
                releasePool(poolID);
                if(history_size>0) insert_history(sql, "", ""+e+" ", startDate, endDate);
            }
            catch(Exception ee){}

            throw e;
        }

        // The buffer is cut to the rows actually read, so an empty result gives a zero-length
        // array.
        String[][] result=new String[counter][];
        System.arraycopy(res, 0, result, 0, counter);

        if(f_need_convert_code==1 || f_need_convert_code==3) result=convert_code(result);

        return result;
    }

    /**
     * Writes one table's export to dest_file and closes the file, even on failure.
     */
    public int exportFromPool(String sql, String dest_file, boolean need_key, String condition_sql) throws java.sql.SQLException, Exception{
        FileOutputStream fos=new FileOutputStream(dest_file);
        try{
            return exportFromPool(sql, fos, need_key, condition_sql);
        }finally{
            fos.close();
        }
    }

    /**
     * Writes one table in the format importFromPool reads. First comes an int length and a
     * deflated, serialized Hashtable header: getColumns rows, optional keys and indexes, the type
     * list, column names, type names and identity flags. Then come int-length deflated String[][]
     * blocks of at most 2000 rows. sql is a table name, optionally qualified, and condition_sql is
     * appended after "select * from <sql>". Returns the row count.
     */
    public int exportFromPool(String sql, OutputStream fos, boolean need_key, String condition_sql) throws java.sql.SQLException, Exception{
        if(condition_sql==null) condition_sql="";
        java.util.Date startDate=new java.util.Date();
        java.util.Date endDate=new java.util.Date();
        int	poolID=0;
        int	counter=0;
        int	t=0;

        int temp_array_size=2000;	//rows per written block

        String[][] res=null;

        try{
            poolID=getStatementFromPool();
            dataPool[poolID]=(datetime.getToday())+"  "+(datetime.getTime("h:m:s"))+" : "+sql;
            time_stampPool[poolID]=new java.util.Date().getTime();

            Statement statement=statPool[poolID];

            if(f_need_convert_code>=2) sql=pre_convert_code(sql);

            String tab=sql,user=null,db=null;
            Vector tabs=cutToken(sql,".");
            if(tabs.size()==3){
                db=(String)tabs.elementAt(0);
                user=(String)tabs.elementAt(1);
                tab=(String)tabs.elementAt(2);
            }
            else if(tabs.size()==2){
                user=(String)tabs.elementAt(0);
                tab=(String)tabs.elementAt(1);
            }
            //get_key
            Hashtable key_res=new Hashtable();
            DatabaseMetaData dmd=conPool[poolID].getMetaData();
            // Keys and indexes are optional. A driver failure there just leaves them out of the
            // header.
            if(need_key){
                try{
                    key_res.put("pk", getRS(dmd.getPrimaryKeys(db, user, tab)));
                }
                catch(Exception e){
                }
                try{
                    key_res.put("index", getRS(dmd.getIndexInfo(db, user, tab ,false ,true)));
                }
                catch(Exception e){
                }
            }
            //get column name
            ResultSet crs=dmd.getColumns(db, user, tab, "%");
            String[][] dt=getRS(crs);
            crs.close();
            key_res.put("column", dt);
            try{
                key_res.put("ALL_TYPES", getTypesFromPool());
            }catch(Exception e){
                System.err.println(e);
            }
            //get column name end

            ResultSet resultSet=null;
            try{
                resultSet=statement.executeQuery("select * from "+sql+" "+condition_sql);
            }
            catch(Exception e){
                String cname=e.getClass().getName();
                if(e.toString().indexOf("Connection timed out")==-1
                         && !cname.equals("com.ibm.db2.jcc.c.DisconnectException")
                         && e.toString().indexOf(" closed.")==-1
                         && e.toString().indexOf(" close()")==-1
                         && e.toString().indexOf("Connection reset")==-1
                         && e.toString().indexOf("Closed Connection")==-1
                         && e.toString().indexOf("Communication link failure")==-1	//for MySQL
                         && e.toString().indexOf("internal error")==-1	//for SYBASE
                         && e.toString().indexOf("socket write error")==-1
                  ) throw e;

                //retry once with a fresh pooled statement
                releasePool(poolID);
                poolID=getStatementFromPool();
                dataPool[poolID]=(datetime.getToday())+"  "+(datetime.getTime("h:m:s"))+" : "+sql;
                time_stampPool[poolID]=new java.util.Date().getTime();
                resultSet=statPool[poolID].executeQuery("select * from "+sql+" "+condition_sql);
            }

            int	column_count=resultSet.getMetaData().getColumnCount();

            BufferedOutputStream bosfos=new BufferedOutputStream(fos);
            DataOutputStream dosfos=new DataOutputStream(bosfos);

            String[] tt=new String[column_count];
            for(int ii=0; ii<column_count; ii++){
                // Type names come from the getColumns rows by position, so they line up with the
                // select's columns only when both list the same columns in the same order. A type
                // name containing "identity" in any case marks an auto-increment column, which
                // import leaves out.
                tt[ii]=dt[ii][5];
            }
            boolean[] is_identity=new boolean[column_count];
            for(int ii=0; ii<column_count; ii++){
                if( ( dt[ii][5].toLowerCase().indexOf("identity") )!=-1){
                    is_identity[ii]=true;
                }
                else{
                    is_identity[ii]=false;
                }
            }
            key_res.put("AutoIncerment",is_identity);
            key_res.put("types",tt);
            String[] cn=new String[column_count];
            for(int ii=0; ii<column_count; ii++){
                cn[ii]=resultSet.getMetaData().getColumnName(ii+1);
            }
            key_res.put("cname",cn);
            //header block: length-prefixed compressed table description
            byte[] k=compress(getObjectByte(key_res));
            dosfos.writeInt(k.length);
            dosfos.write(k);

            res=new String[temp_array_size][column_count];
            // SQL NULL stays null in the blocks, and import writes it back as the word null.
            while(resultSet.next()){
                try{
                    for(int ii=1; ii<=column_count; ii++){
                        res[t][ii-1]=resultSet.getString(ii);
                    }
                }
                catch(ArrayIndexOutOfBoundsException ae){
                    //block full: write it out and start a new one
                    if(f_need_convert_code==1 || f_need_convert_code==3) res=convert_code(res);

                    // The overflow appears at row index 2000, before any getString for that row,
                    // so the row is read once into the new block. 4500 rows give blocks of 2000,
                    // 2000 and 500.
                    byte[] c=compress(res);
                    dosfos.writeInt(c.length);
                    dosfos.write(c);

                    t=0;

                    res=new String[temp_array_size][column_count];
                    for(int ii=1; ii<=column_count; ii++){
                        res[t][ii-1]=resultSet.getString(ii);
                    }
                }
                t++;
                counter++;
            }

            // The last block is cut to its rows. With no rows at all an empty block is still
            // written, so every export has a header and at least one block.
            if(t<res.length){
                String[][] aaa=new String[t][];
                for(int ii=0; ii<t; ii++){
                    aaa[ii]=res[ii];
                }
                res=aaa;
            }

            if(f_need_convert_code==1 || f_need_convert_code==3) res=convert_code(res);

            byte[] c=compress(res);
            dosfos.writeInt(c.length);
            dosfos.write(c);
            // Flushed but not closed, so the caller's stream, such as a jar entry, stays open for
            // the next table.
            dosfos.flush();

            resultSet.close();

            endDate=new java.util.Date();

            flagPool[poolID]=0;
            lastTimePool[poolID]=new java.util.Date().getTime();
            if(history_size>0) insert_history(sql, "", ""+counter+" rows", startDate, endDate);
        }
        catch(java.sql.SQLException e1){
            try{
                System.out.println(sql);
            }
            catch(Exception e2){
                System.out.println(sql);
            }
            e1.printStackTrace(System.out);

            dataPool[poolID]="error:"+e1.getMessage()+"\r\n"+dataPool[poolID];

            releasePool(poolID);
            if(history_size>0) insert_history(sql, "", ""+e1+"", startDate, endDate);
            throw new java.sql.SQLException(sql+"\r\n"+e1);
        }
        catch(Exception e){
            try{
                e.printStackTrace(System.out);

                dataPool[poolID]="error:"+e.getMessage()+"\r\n"+dataPool[poolID];
                releasePool(poolID);
                if(history_size>0) insert_history(sql, "", ""+e+" ", startDate, endDate);
            }
            catch(Exception ee){}

            throw e;
        }

        return counter;
    }

    /**
     * Writes each row as an "insert into <sql> (...) values (...)" line ending in CRLF. Literal
     * quotes come from the cached type info, looked up by the exact type name the driver reports.
     * An unknown type gets single quotes, SQL NULL is written as null and single quotes inside
     * values are doubled. Text uses the platform default encoding, after convert_code in modes 1
     * and 3. Key metadata errors here are not caught.
     */
    public int exportSQLFromPool(String sql, OutputStream fos, boolean need_key, String condition_sql) throws java.sql.SQLException, Exception{
        if(condition_sql==null) condition_sql="";
        java.util.Date startDate=new java.util.Date();
        java.util.Date endDate=new java.util.Date();
        int	poolID=0;
        int	counter=0;
        int	t=0;

        try{
            poolID=getStatementFromPool();
            dataPool[poolID]=(datetime.getToday())+"  "+(datetime.getTime("h:m:s"))+" : "+sql;
            time_stampPool[poolID]=new java.util.Date().getTime();

            Statement statement=statPool[poolID];

            if(f_need_convert_code>=2) sql=pre_convert_code(sql);

            String tab=sql,user=null,db=null;
            Vector tabs=cutToken(sql,".");
            if(tabs.size()==3){
                db=(String)tabs.elementAt(0);
                user=(String)tabs.elementAt(1);
                tab=(String)tabs.elementAt(2);
            }
            else if(tabs.size()==2){
                user=(String)tabs.elementAt(0);
                tab=(String)tabs.elementAt(1);
            }
            //get_key
            Hashtable key_res=new Hashtable();
            DatabaseMetaData dmd=conPool[poolID].getMetaData();
            if(need_key){
                String[][] pkrs=getRS(dmd.getPrimaryKeys(db, user, tab));
                String[][] inrs=getRS(dmd.getIndexInfo(db, user, tab, false, true));
                key_res.put("pk", pkrs);
                key_res.put("index", inrs);
            }
            //get column name
            ResultSet crs=dmd.getColumns(db, user, tab, "%");
            String[][] dt=getRS(crs);
            crs.close();
            key_res.put("column", dt);
            String[][] alltype=getTypesFromPool();
            key_res.put("ALL_TYPES", alltype);

            //type name -> type info row (index 3/4 hold the literal prefix/suffix)
            Hashtable type=new Hashtable();
            for(int c=0; c<alltype.length; c++){
                type.put(alltype[c][0], alltype[c]);
            }

            ResultSet resultSet=null;
            try{
                resultSet=statement.executeQuery("select * from "+sql+" "+condition_sql);
            }
            catch(Exception e){
                String cname=e.getClass().getName();
                if(e.toString().indexOf("Connection timed out")==-1
                         && !cname.equals("com.ibm.db2.jcc.c.DisconnectException")
                         && e.toString().indexOf(" closed.")==-1
                         && e.toString().indexOf(" close()")==-1
                         && e.toString().indexOf("Connection reset")==-1
                         && e.toString().indexOf("Closed Connection")==-1
                         && e.toString().indexOf("Communication link failure")==-1	//for MySQL
                         && e.toString().indexOf("internal error")==-1	//for SYBASE
                         && e.toString().indexOf("socket write error")==-1
                  ) throw e;

                //retry once with a fresh pooled statement
                releasePool(poolID);
                poolID=getStatementFromPool();
                dataPool[poolID]=(datetime.getToday())+"  "+(datetime.getTime("h:m:s"))+" : "+sql;
                time_stampPool[poolID]=new java.util.Date().getTime();
                resultSet=statPool[poolID].executeQuery("select * from "+sql+" "+condition_sql);
            }

            int	column_count=resultSet.getMetaData().getColumnCount();

            while(resultSet.next()){
                String[] tt=new String[column_count];
                String[][] ty=new String[column_count][2];
                StringBuffer sb=new StringBuffer();

                sb.append("insert into "+sql+" (");
                for(int y=1; y<=column_count; y++){
                    String rt=resultSet.getMetaData().getColumnTypeName(y);
                    tt[y-1]=rt;
                    String[] tys=(String[])type.get(rt);
                    if(tys!=null){
                        // These assignments change rows of the shared TYPES cache, so later users
                        // of getTypesFromPool see "" instead of null in those cells.
                        if(tys[3]==null) tys[3]="";
                        if(tys[4]==null) tys[4]="";

                        ty[y-1][0]=tys[3];
                        ty[y-1][1]=tys[4];
                    }
                    else{
                        ty[y-1][0]="'";
                        ty[y-1][1]="'";
                    }
                    sb.append(resultSet.getMetaData().getColumnName(y));
                    if(y!=column_count) sb.append(",");
                }
                sb.append(") values (");

                for(int y=1; y<=column_count; y++){
                    String g=resultSet.getString(y);
                    if(g==null){
                        sb.append(g);
                    }
                    else{
                        sb.append(ty[y-1][0]);
                        String vv=resultSet.getString(y);
                        if(vv.indexOf("'")!=-1){
                            vv=convert.replace(vv,"'","''");
                        }
                        sb.append(vv);
                        sb.append(ty[y-1][1]);
                    }
                    if(y!=column_count) sb.append(",");
                }
                sb.append(")\r\n");

                String sql_code=sb.toString();
                if(f_need_convert_code==1 || f_need_convert_code==3){
                    sql_code=convert_code(sql_code);
                }
                fos.write(sql_code.getBytes());
                t++;
                counter++;
            }
            resultSet.close();

            endDate=new java.util.Date();

            flagPool[poolID]=0;
            lastTimePool[poolID]=new java.util.Date().getTime();
            if(history_size>0) insert_history(sql, "", ""+counter+" rows", startDate, endDate);
        }
        catch(java.sql.SQLException e1){
            try{
                System.out.println(sql);
            }
            catch(Exception e2){
                System.out.println(sql);
            }
            e1.printStackTrace(System.out);

            dataPool[poolID]="error:"+e1.getMessage()+"\r\n"+dataPool[poolID];

            releasePool(poolID);
            if(history_size>0) insert_history(sql, "", ""+e1+"", startDate, endDate);
            throw new java.sql.SQLException(sql+"\r\n"+e1);
        }
        catch(Exception e){
            try{
                e.printStackTrace(System.out);

                dataPool[poolID]="error:"+e.getMessage()+"\r\n"+dataPool[poolID];
                releasePool(poolID);
                if(history_size>0) insert_history(sql, "", ""+e+" ", startDate, endDate);
            }
            catch(Exception ee){}

            throw e;
        }

        return counter;
    }

    /**
     * Opens a connection outside the pool with this object's settings. Nothing in the pool tracks
     * it, so the caller closes it.
     */
    public Connection getConnectionFromPool() throws java.sql.SQLException, ClassNotFoundException{
        return getConnection2(this, f_db_type, f_ip, f_port, f_UID, f_PWD, f_sid);
    }

    /**
     * Tables of this pool, owner-qualified unless the owner is dbo or empty. The argument is the
     * name pattern, with "" for all.
     */
    public String[] getTablesFromPool(String type) throws java.sql.SQLException, ClassNotFoundException{
        return getObjectsFromPool(type, "TABLE");
    }

  /**
   * Loads a config file once and caches it by name. A missing or unreadable file gets a small set
   * of fallback connection values. A password wrapped in "[ENC:" and "]" is decrypted with crypt.
   * For informix, a non-empty server key is joined in front of sid as "server,sid", which
   * getConnection2 splits again. history_size is reset from this file's history key.
   */
  private static Properties getParam(String cfg){
		if(cfg_hash.get(cfg)!=null){
		  return (Properties) cfg_hash.get(cfg);
		}
		Properties p1 = new Properties();
	 	try{
		  File ft = new File(cfg);
		  if(!ft.exists()){
		    // Only a missing talk.cfg is silent. Any other missing name prints a notice before the
		    // fallback values are used.
		    if(!cfg.equals("talk.cfg"))System.out.println("  Config file "+cfg+" not exists!");
		    p1.put("ip","127.0.0.1");
		    p1.put("uid","iv");
		    p1.put("pwd","iv");
		    p1.put("log","0");
		  } else {
		    FileInputStream fis = new FileInputStream(ft);
		    p1.load(fis);
		    fis.close();
				//如果type==informix，并且server不为空，则设置 sid=server,sid
				String db_type = p1.getProperty("type","sybase");
				if(db_type.equals("informix")){
					String server = p1.getProperty("server","");
					if(server.length()!=0){
						p1.put("sid",server+","+p1.getProperty("sid","testDB"));
					}
				}
		  }
		} catch (Throwable e){
		  System.out.println("  Config file "+cfg+" Error!");
		  e.printStackTrace(System.out);
		  p1.put("ip","127.0.0.1");
		  p1.put("uid","iv");
		  p1.put("pwd","iv");
		  p1.put("log","0");
		}
		//如果p1中有[ENC:]字样，则解码。
		String _pass=p1.getProperty("pwd","");
		if(_pass.startsWith("[ENC:")){
		  _pass=_pass.substring(5,_pass.length()-1);
			_pass= crypt.decrypt(_pass.substring(0,4),_pass.substring(4));
		  p1.put("pwd",_pass);
		}
		String _aa = p1.getProperty("history","100"); //获取历史记录个数
		try{
		  history_size=Integer.parseInt(_aa);
		}catch(Exception eee){}

		cfg_hash.put(cfg,p1);
	return p1;
  }

	/**
	 * 从连接池中取得所有对象名
	 * @param name    命名规则
	 * @param type    对象类型，多个用逗号分隔，PROC表示存储过程
	 * @return        数组对象，所有的名称
	 */
	public String[] getObjectsFromPool(String name, String type)//from Connection Pool
	   throws java.sql.SQLException, ClassNotFoundException {
		// Describes both the pattern and the types: a comma list such as "TABLE,VIEW" becomes two
		// types, and a single type stays as given.
		String[] types = new String[1];
		types[0]=type;
		if(type.indexOf(",")!=-1){
			StringTokenizer pt = new StringTokenizer(type,",");
			Vector v=new Vector();
			while(pt.hasMoreTokens()){
				v.addElement(pt.nextToken() );
			}
			types=new String[v.size()];
			for(int i=0;i<v.size();i++){
				types[i]=(String)v.elementAt(i);
			}
		}

		// Names are converted with convert_code in modes 2 and 3, the same direction used for
		// results.
		if(f_need_convert_code>=2){ //需要转码
		  name=convert_code(name);
		}
		if(name.length()==0)name=null;
		int index=0;
		String[] array = null;
		try{
		  index=getStatementFromPool();     //得到一个连接和Statement
		  String[] allow = null;
		  ResultSet rs=null;
		  if(type.equals("PROC")){
		    rs=conPool[index].getMetaData().getProcedures(null,null,name);
		  } else if(f_db_type.equals("sybase") || db_type.equals("mssql")){
		    // sybase and mssql ask for every object kind by passing null types. The mssql test
		    // reads the class-wide db_type, not f_db_type.
		    rs=conPool[index].getMetaData().getTables(null,null,name,null);
		  } else {
		    rs=conPool[index].getMetaData().getTables(null,null,name,types);
		  }
		  int MAX_ARRAY_SIZE = array_size;
		  int cnt=0;
		  allow=new String[MAX_ARRAY_SIZE];
		  while(rs.next()){
		    // Owners dbo and empty are dropped: owner hr with table emp gives "hr.emp", while
		    // owner dbo gives just "emp".
		    String db_user=rs.getString(2);
		    String table_name=rs.getString(3);
		    if(db_user==null)db_user="";
		    if(db_user.equals("dbo"))db_user="";
		    if(db_user.length()!=0) table_name=db_user+"."+table_name;
		    try{
		      allow[cnt]=""+table_name;
		    }catch(java.lang.ArrayIndexOutOfBoundsException dddd){
		      // The name list starts at array_size entries and doubles when full, copying the
		      // names already stored.
		      MAX_ARRAY_SIZE=MAX_ARRAY_SIZE*2;
		      String[] aaaa=new String[MAX_ARRAY_SIZE];
		      System.arraycopy(allow,0,aaaa,0,cnt);
		      allow=aaaa;
		      allow[cnt]=""+table_name;
		    }
		    cnt++;
		  }
		  array = new String[cnt];
		  for(int i=0;i<cnt;i++){
			  // Procedure names get a "[SP]" prefix, which getColumnsFromPool recognises to read
			  // procedure columns instead of table columns.
			  if(type.equals("PROC")){
					array[i]="[SP]"+allow[i];
				}else{
						array[i]=allow[i];
				}
		  }
		  rs.close();
		  rs=null;
		  flagPool[index] = 0;
		  lastTimePool[index] = new java.util.Date().getTime();
		  allow=null;
		  if(f_need_convert_code==1 || f_need_convert_code==3 ){ //转码
		    array=convert_code(array);
		  }
		} catch (java.sql.SQLException eee){
		  this.releasePool(index);
	  	throw eee;	
		}catch (ClassNotFoundException eee1){
		  this.releasePool(index);
	  	throw eee1;	
		}
		return array;
	}

  /**
   * 从连接池中取得某一个表的所有列
   * @param table_name   表名或SELECT语句
   * @return
   */
  public synchronized String[][] getColumnsFromPool(String table_name)//from Connection Pool
       throws SQLException, ClassNotFoundException{
    // Describes the columns of a table, procedure or select. For a select, rows have eight fields:
    // name, type code, type name, precision, scale, display size, unique-index flag and an empty
    // remark. For a table or "[SP]" procedure they have ten: getColumns fields 4 to 9 (field 9
    // falling back to 7), the index flag, remark, default and nullable text. Remarks may then be
    // filled from database-specific catalogs.
    int index=0;

    if(f_need_convert_code>=2){
      table_name=convert_code(table_name); //如果需要转码
    }
    String original=table_name;
    String str=table_name;
    if(  table_name.length()<=7 ){
       table_name="select * from "+table_name;
    } else if( !table_name.substring(0,7).toUpperCase().equals("SELECT ") ){
       table_name="select * from "+table_name;
    } else {
      str="";
    }
    String[][] array = null;
    try{
      index=getStatementFromPool();     //得到一个连接和Statement
      conPool[index].setAutoCommit(true);
      /***************以下处理表的主键****************************/
      String primary_column="";
      String database_name=null,owner_name=null;
      Vector  primary_v = new Vector();
      Vector  v = new Vector();
			if(str.length()>0){
			 	// Parts are stacked in reverse, so "db.own.tab" gives table tab, owner own and
			 	// database db. Brackets around each part are removed, but a dot inside brackets
			 	// still splits.
			 	if(str.indexOf(".")!=-1){//分解 database.owner.table
					StringTokenizer pt = new StringTokenizer(str,".");
					while(pt.hasMoreTokens()){
						String xz =pt.nextToken();
						//用[]来表示特殊字符，例如表名是DEFEND-DATA，则列成[DEFEND-DATA]表示一个名字
						if(xz.startsWith("[")&&xz.endsWith("]")){
							xz=xz.substring(1,xz.length()-1);
						}
						v.insertElementAt(xz,0);
					}
					int ll = v.size();
					if(ll>0) str=v.elementAt(0).toString();
					if(ll>1) owner_name=v.elementAt(1).toString();
					if(ll>2) database_name=v.elementAt(2).toString();
				}
				if(str.startsWith("[")&&str.endsWith("]")){
					 str=str.substring(1,str.length()-1);
				}
			 	try{   //取主键
					// getIndexInfo is called with unique=true. Every column of any unique index
					// with a non-null INDEX_NAME is collected, so the flag marks unique-index
					// columns in general, not only the primary key. A failure only prints and
					// leaves every flag false.
					ResultSet rs1=  conPool[index].getMetaData().getIndexInfo(database_name,owner_name,str,true,true);
					ResultSetMetaData ccc=null;
					if(rs1!=null){
						while(rs1.next()){
							String pxy=rs1.getString(6);
							if(pxy==null)  continue;
							primary_column=pxy;
							primary_v.addElement(rs1.getString(9));
						}
						rs1.close();
						rs1=null;
					}
			 	} catch (Exception eeee){
					System.err.println("e="+eeee.toString());
			 	}

			}
      //取所有的列
      Vector main_v = new Vector();
      ResultSet rs = null;
      ResultSetMetaData meta=null;
      Hashtable hash_column = new Hashtable();  //列注释
      if(original.trim().toUpperCase().startsWith("SELECT ")){
        Statement st=statPool[index];
        ResultSet rs11=st.executeQuery(table_name);
        meta=rs11.getMetaData() ;
        int j=meta.getColumnCount();
        array = new String[j][8];
        for(int i=0;i<j;i++){
          array[i][0]=meta.getColumnName(i+1);
          array[i][1] = ""+meta.getColumnType(i+1);
          array[i][2] = meta.getColumnTypeName(i+1);
          array[i][3] =""+ meta.getPrecision(i+1);
          array[i][4] =""+ meta.getScale(i+1);
          array[i][5] =""+ meta.getColumnDisplaySize(i+1);
          array[i][6]=""+primary_v.contains(meta.getColumnName(i+1));
          array[i][7]="";
          // On this path the oracle DATE width is 24. The table path below uses 12.
          if(db_type.equals("oracle") && array[i][2].equals("DATE")){
            array[i][5]="24";
          }
        }
        rs11.close();
      } else { //取普通表的主键和数据类型
        boolean is_column_ok=false;
        boolean need_show_comment = false; //是否已取得列的说明
        if(str.startsWith("[") && str.endsWith("]") ){
          str=str.substring(1,str.length()-1);
        }
        Statement st=statPool[index];
        // A "[SP]" name reads procedure columns, dropping the prefix and any ";n" suffix, so
        // "[SP]proc;1" becomes proc.
        if( original.startsWith("[SP]")  ){
          str = str.substring(4);
          if( str.indexOf(";") != -1 ) str = str.substring(0, str.indexOf(";"));
          rs = conPool[index].getMetaData().getProcedureColumns(database_name, owner_name, str, "%");
        } else {
          rs = conPool[index].getMetaData().getColumns(database_name, owner_name,str, "%");
        }
        if(rs!=null){
          while(rs.next()) {
            String[] vv=new String[10];
            vv[0]=rs.getString(4);  // COLUMN_NAME
            vv[1]=rs.getString(5);  // TYPE_DATA
            vv[2]=rs.getString(6);  // TYPE_NAME;
            vv[3]=rs.getString(7);  // PRECISION
            vv[4]=rs.getString(8);  // SCALE
            vv[5]=rs.getString(9);  // display length
            if(vv[5]==null)vv[5]=vv[3];
            if(vv[5].equals("0"))  vv[5]=vv[3];
            vv[6]=""+primary_v.contains(vv[0]);
            vv[7]=rs.getString(12); //说明
            vv[8]=rs.getString(13); //默认值
            vv[9]=rs.getString(18); //是否能为空

            if (vv[8]==null) vv[8]="";  //无默认值

            //ORACLE未指定owner时只显示当前用户的表
            if(f_db_type.equals("oracle")){
              // For oracle without an owner, columns of same-named tables owned by other users are
              // skipped, comparing the owner with f_UID ignoring case.
              String tab_owner = rs.getString(2);
              if(tab_owner!=null && owner_name==null &&
                 !tab_owner.toUpperCase().equalsIgnoreCase(f_UID) ){
                continue;
              }
            }
            if( vv[7] ==null  ){  //没有列说明
              vv[7]="";
            } else if ( !vv[7].equals("") ){
              need_show_comment = true;
            }
            if( !show_column_remark ){
              vv[7]="";
            }
            if( f_db_type.equals("oracle") && vv[2].equals("DATE") ){
              vv[5]="12";
            }
            main_v.addElement(vv);
          }
          rs.close();
          rs=null;
        }
        array = new String[main_v.size()][];
        for(int i=0;i<array.length;i++){
          array[i]=(String[])main_v.elementAt(i);
        }
        // The label lets break leave the block early. Only sybase without driver remarks reaches
        // the body, which reads labels from pbcatcol when a pbcattbl table exists.
        arrayNotNull: if(!f_db_type.equals("sybase")) { //如果是非Sybase

        } else if(!need_show_comment){
					try{
						String[] ty =getTablesFromPool("pbcattbl");
						if(ty.length==0)break arrayNotNull;
						String sql_owner="";
						if(owner_name!=null){
						  sql_owner=" and pbc_ownr='"+quoteLiteral(owner_name)+"'";
						}
						String ty2[][]= queryFromPool("select pbc_cnam,pbc_labl from pbcatcol where pbc_tnam='"+quoteLiteral(str)+"' "+sql_owner);
						for(int i=0;i<ty2.length;i++){
							hash_column.put(ty2[i][0].trim(),ty2[i][1].trim());
						}
					} catch (Exception e1){
            e1.printStackTrace();
					}
        }
        // debug is turned off while remarks are fetched and restored afterwards. The local copy
        // shadows the field.
        boolean debug=this.debug;
           this.debug = false;
        // Both mssql queries key remarks by column ordinal, which the final loop matches by
        // position i+1. The second query runs only when the first one fails.
        if(f_db_type.equals("mssql") && need_show_comment == false){
          try{
            if(true){
              rs=st.executeQuery("select a.smallid,a.value from sysproperties a,sysobjects b where a.id=b.id and b.name='"+quoteLiteral(str)+"'");
              String p_name="";
              String p_value="";
              if(rs!=null){
                while(rs.next()){
                    p_name=rs.getString(1);
                    p_value=rs.getString(2);
                    if(p_name==null)p_name="";
                    if(p_value==null)p_value="";
                    hash_column.put(p_name.trim(),p_value.trim());
                }
              }
              rs.close();
              rs=null;
            }
          } catch (Exception e1X){
            //如果数据库中没有sysproperties,则用新sql
            try{
              String sxx = "select c.column_id,ex.value from sys.columns c left outer join sys.extended_properties ex ON  ex.major_id = c.object_id AND ex.minor_id = c.column_id  AND ex.name = 'MS_Description'  WHERE  OBJECTPROPERTY(c.object_id, 'IsMsShipped')=0  AND OBJECT_NAME(c.object_id) = '"+quoteLiteral(str)+"' order by OBJECT_NAME(c.object_id), c.column_id";
              rs=st.executeQuery(sxx);
              String p_name="";
              String p_value="";
              if(rs!=null){
                while(rs.next()){
                    p_name=rs.getString(1);
                    p_value=rs.getString(2);
                    if(p_name==null)p_name="";
                    if(p_value==null)p_value="";
                    hash_column.put(p_name.trim(),p_value.trim());
                }
              }
              rs.close();
              rs=null;
            } catch (Exception e1WW){
              e1WW.printStackTrace();
            }
          }
        } //if mssql

        // is_column_ok is never set true, so oracle always reads USER_COL_COMMENTS. queryFromPool
        // takes a second slot while this one is busy, so in a one-slot pool getStatementFromPool
        // gives up after its retries and remarks are skipped with a printed trace.
        if(f_db_type.equals("oracle") && !is_column_ok ){
          String conn_columns_comment ="select COLUMN_NAME,COMMENTS from USER_COL_COMMENTS where TABLE_NAME='"+quoteLiteral(str)+"'";
          //处理列说明
          try{
            String[][] s2 =   queryFromPool(conn_columns_comment);
            //取列说明
            for(int ii=0;ii<s2.length;ii++){
              hash_column.put(s2[ii][0].trim(),s2[ii][1].trim());
            }
          } catch (Exception eeerr){
              eeerr.printStackTrace();
          }
        } //if oracle
        this.debug = debug;
      }
      flagPool[index] = 0;
      lastTimePool[index] = new java.util.Date().getTime();
      // Conversion runs before remarks are attached, so remark text from the catalogs is not
      // converted.
      if(f_need_convert_code==1 || f_need_convert_code==3){ //如果需要转码
        array=convert_code(array);
      }

			// mssql remarks are matched by column position, all others by column name.
			if(hash_column.size()!=0){//把array[i][0]的对应注释赋值到array[i][7]中
				for(int i=0;i<array.length;i++){
					String s1 = (String)hash_column.get(array[i][0]);
					if(f_db_type.equals("mssql")){//mssql取表内列序号赋值
						s1 = (String)hash_column.get(""+(i+1));
					}
					if(s1!=null)array[i][7]=s1;
				}
			}
			return array;
		} catch (SQLException eee){
			eee.printStackTrace();
			this.release(index);
		  throw eee;
		}catch (ClassNotFoundException eee1){
			this.release(index);
		  eee1.printStackTrace();
		  throw eee1;
		}
  }


  //SQL字符串常量中的单引号加倍
  private static String quoteLiteral(String s){
    // For example "it's" becomes "it''s", and null becomes "".
    return s==null ? "" : s.replace("'", "''");
  }

 //插入历史记录
  private static void insert_history(String dbname,String hostIP,String thread,Date start_time,Date end_time){
    
    // Appends {text, third argument, start time text, elapsed ms, stack HTML} to history; the
    // hostIP argument is not stored. Calls over 1000 ms also compete for top_ten, which stays
    // sorted longest first. With times 5000, 3000 and 1200, a new 2000 finds two longer entries
    // and goes in at index 2. A call enters only when fewer than ten entries are at least as long.
    String[] vvv=new String[5];

    vvv[0]=dbname;
    vvv[1]=thread;
    vvv[2]=start_time.toString();
    long jj=end_time.getTime()-start_time.getTime(); //耗时(ms)
    vvv[3]=""+jj;
    vvv[4]="";
    history.addElement(vvv);
    if(history.size()>history_size){history.removeElementAt(0);}
    if(jj>1000){ //列表中取最大的10个值
				int ii=0;
				for(int i=0;i<top_ten.size();i++){
				  	long j=Long.parseLong(   ((String[])top_ten.elementAt(i))[3]  );
				  	if(jj<=j){
				   		ii++;
				  	}else{
				   		break;
				  	}
				}
				if(ii<10){ 	//时间最长的放在最前面
				  	try{
				    	StackTraceElement[] ste1=Thread.currentThread().getStackTrace();
				    	StringBuffer bf1 = new StringBuffer();
				    	// Frames of talk itself and of Thread are skipped. Each remaining frame is
				    	// written as class.method(File.java:line), with the line part left off
				    	// when unknown.
				    	for(int i=0;i<ste1.length;i++){
					 		String cname =ste1[i].getClassName();
					 		if(cname.equals("jcx.db.talk")||cname.equals("java.lang.Thread")){
					   		continue;
					 		}
					 		bf1.append(cname+"."+ste1[i].getMethodName()+"(");
					 		String aa1 = ste1[i].getFileName();
					 		bf1.append(aa1);
					 		int lnum= ste1[i].getLineNumber();
					 		if(lnum>0)aa1=":"+lnum;
					 		else aa1 ="";
					 		bf1.append(aa1+")\r\n");
				    	}
				    	vvv[4]="<pre>"+bf1+"</pre>";
				  	}catch(Throwable eeeeeWWW){
				  	}
				  	try{
				    	top_ten.insertElementAt(vvv,ii);
				  	} catch(Exception eee){
				  	}
				  	if(top_ten.size()>10)top_ten.removeElementAt(10);
				}
			}
	}

  /**
   * 取得监视变量
   * @return Vector
   */
  public static Vector getInfo1(){
    // Returns the live registry of pooled talk objects, not a copy.
    return talks;
  }

 //如果需要log,插入信息
   private   synchronized  void  log_file(String user,String function,
                                    String[] sql,int[] time) throws Exception {

    // Appends a block to logs/<type>_<month>.log in MS950: a dashed header with the time, the user
    // and function, then one line per statement preceded by its number from time. From
    // execFromPool those numbers are still zero, because log_it runs before the statements. If the
    // file cannot be written the block goes to stdout.
    StringBuffer logs = new StringBuffer();
    java.util.Date  dt=new java.util.Date();
    logs.append("-------------------"+dt+"---------------\r\n");
    logs.append("User:"+user+"  Function:"+function+"\r\n");
    for(int i=0;i<sql.length;i++){
      logs.append(""+time[i]+"  "+sql[i]+"\r\n");
    }
    logs.append("--------------------------------------------------------------\r\n\r\n");
    byte[] ww=logs.toString().getBytes("MS950");
    try{
      FileOutputStream TestFile =  new FileOutputStream("logs/"+f_db_type+"_"+(dt.getMonth()+1)+".log",true);
      TestFile.write(ww);
      TestFile.close();
    }catch(Exception eeee){
      eeee.printStackTrace(System.out);
      System.out.println( logs.toString() );
    }
  }


 //把二维数组转成字符串

   private static String build_str(String[][] g){
     // Each cell is followed by a tab and each row by "\n\r", and the final three characters are
     // cut. [[a,b],[c]] gives "a\tb\t\n\rc", a one-cell error text comes back unchanged, and an
     // empty table gives "".
     String rr="";
     StringBuffer gg = new StringBuffer("");
     for(int i=0;i<g.length;i++){
       for(int j=0;j<g[i].length;j++){
         gg.append(g[i][j]);
         gg.append("\t");
       }
       gg.append("\n\r");
     }
     rr=gg.toString();
     if(rr.length()>3){
       rr=rr.substring(0,rr.length()-3);
     }
     return rr;
  }

/////////////////////////////////////////连接池//////////////////////////////////////

  public static talk getTalk(String name){ //取得从所有的连接池中
    return (talk)ALL_TALK.get(name);
  }

  /**
   * The key replaces f_comment, which otherwise holds the creator's stack trace, so getInfo shows
   * the name instead.
   */
  public static void putTalk(String name,talk ttt){  //放入所有的连接池
    ttt.f_comment=name; //名字就是key
    ALL_TALK.put(name,ttt);
  }

  /**
   * Delegates to bdata.getTalk with both arguments unchanged.
   */
  public static talk getTalk(String limit,String name){//取得从所有的连接池中
    return bdata.getTalk(limit,name);
  }

	
	
   /**
    * 备份
	* @throws Exception
	*/
   public void backup() throws Exception{
   	 this.backup(null);
   }
   public void backup(String backup_jar)  throws Exception{
   	backup(backup_jar,null);
   }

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
                String line = "";
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if ((line.length() == 0) || line.startsWith("#")) continue;
                    if (line.equals("*")) all = true;
                    if (line.startsWith("!")) all = true;
                    v.addElement(line.trim());
                }
                if (all) {
                    for (int j = 0; j < ss.length; j++) {
                        String table = ss[j].substring(ss[j].lastIndexOf(".") + 1);
                        hs.put(table, "");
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
                                String table = (String) enumeration.nextElement();
                                if (table.endsWith(t.substring(1))) hs.remove(table);
                            }
                        } else
                        if (t.endsWith("*")) {
                            java.util.Enumeration enumeration = hs.keys();
                            while (enumeration.hasMoreElements()) {
                                String table = (String) enumeration.nextElement();
                                if (table.startsWith(t.substring(0, t.length() - 1))) hs.remove(table);
                            }
                        } else hs.remove(t);
                    } else {
                        // A line is a table name, then an optional space and the SQL kept for that
                        // table. A bracketed name may contain spaces. For example "[ab c] where
                        // x=1" maps "ab c" to "where x=1".
                        int lb = 0;
                        if (t.startsWith("[")) lb = t.indexOf("]") + 1;
                        int n = t.indexOf(" ", lb);
                        String table = t;
                        if (n != -1) {
                            table = t.substring(0, n);
                            table = table.trim();
                        }
                        if ((table.startsWith("[")) && (lb != 0)) {
                            table = table.substring(1, lb - 1);
                        }
                        String sql = "";
                        if (n != -1) sql = t.substring(n + 1);
                        hs.put(table, sql);

                    }
                }
                fis.close();
            } else {
                System.out.println("---  backup config file " + config + " not exists! ,backup all tables ----");
                all = true;
                for (int j = 0; j < ss.length; j++) {
                    String table = ss[j].substring(ss[j].lastIndexOf(".") + 1);
                    hs.put(table, "");
                }
            }
        } else {
            all = true;
            for (int j = 0; j < ss.length; j++) {
                String table = ss[j].substring(ss[j].lastIndexOf(".") + 1);
                hs.put(table, "");
            }
        }
        // Each table becomes one jar entry holding exportFromPool's header and blocks, with keys
        // and indexes included. exportFromPool only flushes, so closeEntry ends the entry and the
        // jar stays open for the next one.
        java.io.FileOutputStream fos = new java.io.FileOutputStream(backup_jar);
        java.util.jar.JarOutputStream jar = new java.util.jar.JarOutputStream(fos);
        try {
            for (int k = 0; k < ss.length; k++) {
                // Only unqualified names, or names whose schema matches f_UID ignoring case, are
                // exported. The schema prefix is stripped before the lookup.
                if ((ss[k].indexOf(".") == -1) || (ss[k].substring(0, ss[k].indexOf(".")).equalsIgnoreCase(f_UID))) {
                    if (ss[k].indexOf(".") != -1) ss[k] = ss[k].substring(ss[k].lastIndexOf(".") + 1);
                    // Names starting with "BIN$" are never exported.
                    if (ss[k].startsWith("BIN$")) continue;
                    if (hs.get(ss[k]) == null) {
                        System.out.println("---Export " + format.format(ss[k], "99999999999999999999999999") + " Skip!");
                        continue;
                    }
                    // The value is passed to exportFromPool as the per-table SQL.
                    String sql = (String) hs.get(ss[k]);
                    System.out.print("---Export " + format.format(ss[k] + " " + ((sql == null) ? "" : sql), "99999999999999999999999999"));
                    jar.putNextEntry(new java.util.jar.JarEntry(ss[k]));
                    int ii = exportFromPool(ss[k], jar, true, sql);
                    jar.closeEntry();
                    System.out.println(format.format(ii, "99,999,999") + " rows");
                }
            }
        } finally {
            jar.close();
            fos.close();
        }
    }

    public void commit() throws java.sql.SQLException {
        if (timeout)
          throw new java.sql.SQLException("Talk Transaction Timeout!");
        // Every successful call pushes lastTime forward. Once timeout is set, every call fails
        // before touching the connection.
        lastTime = new java.util.Date().getTime();
        connection.commit();
    }

    /**
     * Reads every row of a query on the mode-1 connection into a growing buffer, then copies the
     * rows, trimmed, into a result of exact size.
     */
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


/**
 * Runs a query on the class-wide pool of sys_key's config and returns every row as text.
 * notMMCM_lock_key only labels history and cts_log entries. Flag 1 keeps values as read, and any
 * other flag trims them.
 */
private static String[][] query(String query0, String notMMCM_lock_key,int flag,String sys_key){
   java.util.Date d1 = new java.util.Date();
   java.util.Date d2 = new java.util.Date();
   int curPos = -1;
   int rows=0,cols;
   String temp[][];
   try {

curPos = getStatement(sys_key);
data[curPos] = jcx.util.datetime.getToday()+"  "+jcx.util.datetime.getTime("h:m:s")+" : "+query0;
   time_stamp[curPos] = new java.util.Date().getTime();
   Statement st = stats[curPos];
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
   flags[curPos] = 0;
   curPos = getStatement(sys_key);
   data[curPos] = jcx.util.datetime.getToday()+"  "+jcx.util.datetime.getTime("h:m:s")+" : "+query0;
   time_stamp[curPos] = new java.util.Date().getTime();
   rs = stats[curPos].executeQuery(query0);
}

d2 = new java.util.Date();
  // SQL NULL becomes the text "null" through string concatenation, so no cell is ever null.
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
     flags[curPos] = 0;
     if (history_size>0) insert_history(query0,notMMCM_lock_key,""+rows+" rows",d1,d2);
}
catch (java.sql.SQLException e) {
  // Errors are not thrown to the caller. The message comes back as the result array built by conv.
  try { System.out.println(new String(query0.getBytes(encoding)));} catch (Exception ex1)
  { System.out.println(query0); }
  System.out.println(e);
  e.printStackTrace(java.lang.System.out);
  if (curPos != -1) {
    data[curPos] = "error:"+e.getMessage()+"\r\n"+data[curPos];
    release(curPos);
  }
  if (history_size>0) insert_history(query0,notMMCM_lock_key,e.toString(),d1,d2);
  if (log.compareTo("0")!=0)  cts_log(query0,notMMCM_lock_key,e.toString(),d1,d2,0,sys_key);
  return conv(e.toString());
}
catch (Exception ex) {
  if (curPos != -1) {
    data[curPos] =  "error:"+ex.getMessage()+"\r\n"+data[curPos];
    release(curPos);
  }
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

    /**
     * Opens a connection from a config's Properties through getConnection2 without a talk object,
     * so no isolation level or encoding fields are applied. port defaults to 5000, and the other
     * keys have their own defaults.
     */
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
            // In mode 1 the transaction is committed before closing. In mode 0 there is no
            // connection, so nothing happens.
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



    /**
     * null or blank text leaves the current target unchanged. "FILE" switches log_it to text
     * files.
     */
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
            // For "insert into T (a,b) values ('x y',2)" the tokens are insert, into, T, a, b,
            // values, x y and 2. Text inside [...] keeps its spaces and commas.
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

  /**
   * Delegates with an idle limit of one hour, 60*60*1000 ms.
   */
  public talk(String db_type,String ip, String UID, String PASSWORD, String service_name,int maxConnection)
  { this(db_type,ip,UID,PASSWORD,service_name,maxConnection,60*60*1000);
  }

    /**
     * Builds a pooled talk. It decodes an encoded password, reads db.cfg for pool size, timeout,
     * transaction, remarks and isolation, and splits host and port. It then sizes the slot arrays,
     * registers the object, and finally chooses f_need_convert_code. A max_connections of -1 means
     * one slot, opened immediately, with db.cfg's pool settings ignored. Otherwise connections
     * open lazily in getStatementFromPool.
     */
    public talk(String f_db_type,String f_ip,String f_UID,String f_PWD,String f_sid,int f_max_connections,int autoClose) {
      AutoClose_timeout=autoClose;
      // The text between "[ENC:" and the last character is split after four characters.
      // "[ENC:abcdXYZ]" calls crypt.decrypt("abcd","XYZ").
      if(f_PWD.startsWith("[ENC:")){
        String enc=f_PWD.substring(5,f_PWD.length()-1);
        f_PWD=crypt.decrypt(enc.substring(0,4),enc.substring(4));
      }
      // -1 means a single connection, opened at once
      boolean single_connection=false;
      if(f_max_connections==-1){
        f_max_connections=1;
        single_connection=true;
      }
      // remember the creator's stack trace, shown in getInfo()
      try{
        ByteArrayOutputStream trace=new ByteArrayOutputStream();
        PrintStream ps=new PrintStream(trace);
        new Exception().printStackTrace(ps);
        ps.flush();
        f_comment=new String(trace.toByteArray());
      }catch(Exception e){}
      // db.cfg is optional. If it is missing or unreadable, every setting below keeps its default.
      Properties prop=new Properties();
      try{
        FileInputStream in=new FileInputStream("db.cfg");
        prop.load(in);
        in.close();
      }catch(Exception e){}
      // In pooled mode the argument is replaced. A missing key gives 10, and only an unparsable
      // value leaves the argument in place. Each key is tried first with the f_db_type prefix,
      // e.g. "oracle.max_connection".
      if(!single_connection){
        String max=prop.getProperty(f_db_type+".max_connection");
        if(max==null) max=prop.getProperty("max_connection","10");
        try{
          f_max_connections=Integer.parseInt(max);
        }catch(Exception e){}
        String tout=prop.getProperty(f_db_type+".timeout");
        if(tout==null) tout=prop.getProperty("timeout","1200");
        try{
          sql_timeout=Integer.parseInt(tout);
        }catch(Exception e){}
        // Only "0" turns transactions off. execFromPool then runs multi-statement batches in the
        // connection's current commit mode.
        String trans=prop.getProperty(f_db_type+".transaction","1");
        try{
          if(trans.equals("0")) enable_transaction=false;
        }catch(Exception e){}
      }
      // Only the exact value "1" enables remarks, and an absent key counts as "1".
      String remark=prop.getProperty(f_db_type+".column_remark");
      if(remark==null) remark=prop.getProperty("column_remark");
      if(remark==null) remark="1";
      if(remark.equals("1")) show_column_remark=true;
      else show_column_remark=false;
      // Four spellings are tried in this order. The first one present is kept.
      String isolation=prop.getProperty(f_db_type+".transactionIsolation");
      if(isolation==null) isolation=prop.getProperty(f_db_type+"TransactionIsolation");
      if(isolation==null) isolation=prop.getProperty("transactionIsolation");
      if(isolation==null) isolation=prop.getProperty("TransactionIsolation");
      transactionIsolation=isolation;
      // mode 2 tells close() to close idle slots and tc.run to act as the pool monitor.
      mode=2;
      this.f_max_connections=f_max_connections;
      background_datas.setSize(f_max_connections);
      this.f_db_type=f_db_type;
      this.f_ip=f_ip;
      this.f_UID=f_UID;
      this.f_PWD=f_PWD;
      // sid may carry a leading "code=<encoding>," part
      String code=null;
      // "code=UTF8,ORCL" leaves code "code=UTF8" and f_sid "ORCL". Without a comma,
      // substring(0,-1) throws.
      if(f_sid.startsWith("code=")){
        int pos=f_sid.indexOf(",");
        code=f_sid.substring(0,pos);
        f_sid=f_sid.substring(pos+1);
      }
      this.f_sid=f_sid;
      // For the custom type, f_ip is a full JDBC URL and is kept whole.
      if(!f_db_type.equals("custom")){
        // A comma wins over a colon. A colon is not split for dbf, and a separator at index 0 is
        // not split. Default ports apply only when no port is given: "host,1522" gives f_ip "host"
        // and f_port "1522".
        if(this.f_ip.indexOf(",")>0){
          f_port=this.f_ip.substring(this.f_ip.indexOf(",")+1);
          this.f_ip=this.f_ip.substring(0,this.f_ip.indexOf(","));
        }else if(this.f_ip.indexOf(":")>0 && !f_db_type.equals("dbf")){
          f_port=this.f_ip.substring(this.f_ip.indexOf(":")+1);
          this.f_ip=this.f_ip.substring(0,this.f_ip.indexOf(":"));
        }else if(f_db_type.equals("sybase")){
          f_port="5000";
        }else if(f_db_type.equals("mssql")){
          f_port="1433";
        }else if(f_db_type.equals("oracle")){
          f_port="1521";
        }else if(f_db_type.equals("db2")){
          f_port="6789";
        }
      }
      // Registered in the static list so getInfo reports it. The pool arrays are sized from the
      // final connection count.
      talks.addElement(this);
      conPool=new Connection[this.f_max_connections];
      statPool=new Statement[this.f_max_connections];
      lastTimePool=new long[this.f_max_connections];
      flagPool=new int[this.f_max_connections];
      dataPool=new String[this.f_max_connections];
      time_stampPool=new long[this.f_max_connections];
      // Single-connection mode opens its connection now and clears its flag so it counts as free.
      if(single_connection){
        try{
          int mark=getStatementFromPool();
          flagPool[mark]=0;
        }catch(Exception e){
          e.printStackTrace();
        }
      }
      // Conversion mode precedence: a db.cfg key named exactly f_db_type wins, then a "code=" part
      // of the sid, then the per-type rules and probe below. Each return skips the later ones.
      try{
        if(prop.getProperty(f_db_type+".trim","false").toUpperCase().equals("TRUE")) auto_trim=true;
        log_table=prop.getProperty(f_db_type+".log");
        if(prop.getProperty(f_db_type)!=null){
          String conv_code=prop.getProperty(f_db_type);
          try{
            f_need_convert_code=Integer.parseInt(conv_code);
          }catch(Exception e){}
          return;
        }
      }catch(Exception e){}
      if(code!=null){
        try{
          // A numeric code is the mode itself, so "code=1" gives mode 1. Any other text, such as
          // "code=UTF-8", gives mode 3 with client_enc "UTF-8".
          f_need_convert_code=Integer.parseInt(code.substring(5));
        }catch(Exception e){
          f_need_convert_code=3;
          client_enc=code.substring(5);
        }
        return;
      }
      try{
        // dbf uses the JVM encoding as client_enc, and converts in mode 3 unless that encoding is
        // MS950.
        if(f_db_type.equals("dbf")){
          client_enc=getClientEncoding();
          if(MS950_encoding) return;
          f_need_convert_code=3;
          return;
        }
        // These types keep mode 0 without any probe.
        if(f_db_type.equals("db2")) return;
        if(f_db_type.equals("AS400")) return;
        if(f_db_type.equals("informix")) return;
        if(f_db_type.equals("oracle")) return;
        if(f_db_type.equals("mssql")) return;
        // probe whether the database returns unicode text unchanged
        Connection con=getConnectionFromPool();
        Statement stmt=con.createStatement();
        String test_sql="select '\u4e00'";
        if(f_db_type.equals("oracle")) test_sql=test_sql+" from dual";
        ResultSet rs=stmt.executeQuery(test_sql);
        if(rs.next() && !rs.getString(1).equals("\u4e00")) f_need_convert_code=3;
        rs.close();
        stmt.close();
        con.close();
      }catch(Exception e){
        f_need_convert_code=3;
      }
    }

    /**
     * Groups consecutive rows by column p1, so rows must arrive sorted by it. A key that shows up
     * again later replaces its earlier group. Keys A,A,B give A with 2 rows and B with 1. An empty
     * result gives an empty table.
     */
    public Hashtable queryHashtable(String sql,int p1) throws Exception{
      Hashtable h_t=new Hashtable();
      String[][] o_t=queryFromPool(sql);
      if(o_t.length==0){
        return h_t;
      }
      String col_Key=o_t[0][p1];
      Vector recs=new Vector();
      for (int i=0;i<o_t.length;i++) {
        if(!col_Key.equals(o_t[i][p1])){
          String[][] arr=(String[][])recs.toArray(new String[0][0]);
          h_t.put(col_Key,arr);
          col_Key=o_t[i][p1];
          recs.removeAllElements();
        }
        recs.addElement(o_t[i]);
      }
      String[][] arr=(String[][])recs.toArray(new String[0][0]);
      h_t.put(col_Key,arr);
      return h_t;
    }
    /**
     * constructor using the settings of talk.cfg
     */
    public talk() throws SQLException,java.lang.ClassNotFoundException {
      // Opens one connection from talk.cfg with autocommit off and starts a tc monitor. The
      // monitor rolls the connection back and closes it after AutoClose_timeout, 60000 ms here, of
      // inactivity. Changes persist only after commit().
      mode=1;
      connection=getConnection1(p1);
      connection.setAutoCommit(false);
      statement=connection.createStatement();
      thread=new tc(null);
      thread.start();
    }

  /**
   * Reads at most size rows into a fixed array. When one more row exists, indexing data[size]
   * throws ArrayIndexOutOfBoundsException, and that is the overflow signal. The full page is
   * returned, the open ResultSet and slot mark go to a tc thread, and hasMoreHash gets "1". On
   * that path this method does not clear flagPool[mark]. With size 0 the first row already
   * overflows.
   */
  public Hashtable queryFromPoolHB(String sql,Vector datav,Vector rowv,int size,Hashtable hasMoreHash,Object object, int rowcount) throws SQLException,Exception {
    if(debug) System.err.println("queryHB"+sql);
    Hashtable results=new Hashtable();
    Date today=new Date();
    Date compile_dt=new Date();
    ResultSet rs=null;
    int size1=0;
    int mark=0;
    int maxsize=size;
    String[] cols=null;
    String[][] data=null;
    try{
      mark=getStatementFromPool();
      dataPool[mark]=datetime.getToday()+"  "+datetime.getTime("h:m:s")+" : "+sql;
      time_stampPool[mark]=new Date().getTime();// ms
      Statement stmt=statPool[mark];
      // Modes 2 and above convert the SQL text before it is sent.
      if(f_need_convert_code>=2) sql=pre_convert_code(sql);
      try{
      rs=stmt.executeQuery(sql);
      }catch(Exception e){
        String ee=e.getClass().getName();
        // Only errors whose class or text looks like a lost connection are retried. The slot is
        // released and the query runs once on a newly taken slot. A second failure reaches the
        // outer catch, which releases the new mark.
        if ( e.toString().indexOf("Connection timed out") != -1
            ||ee.equals("com.ibm.db2.jcc.c.DisconnectException")
            ||e.toString().indexOf(" closed.") != -1
            ||e.toString().indexOf(" close()") != -1
            ||e.toString().indexOf("Connection reset") != -1
            ||e.toString().indexOf("Closed Connection") != -1
            ||e.toString().indexOf("Communication link failure") != -1
            ||e.toString().indexOf("internal error") != -1
            ||e.toString().indexOf("socket write error") != -1
        ){
          releasePool(mark);
          mark=getStatementFromPool();
          dataPool[mark]=datetime.getToday()+"  "+datetime.getTime("h:m:s")+" : "+sql;
          time_stampPool[mark]=new Date().getTime();// ms
          rs=statPool[mark].executeQuery(sql);
        }else{
          throw e;
        }
      }
      compile_dt=new Date();
    ResultSetMetaData metaData=rs.getMetaData();
    int numberOfColumns=metaData.getColumnCount();
        cols=new String[numberOfColumns];

      for(int i=0;i<numberOfColumns;i++){
        String columnName=metaData.getColumnName(i+1);
        cols[i]=columnName;
      }
  	// Column names and data are converted only in modes 1 and 3.
  	if(f_need_convert_code==1 || f_need_convert_code==3) cols= convert_code(cols);
      data=new String[maxsize][numberOfColumns];
    if(auto_trim){
      while (rs.next()) {
        try{
        for(int i=1;i<=numberOfColumns;i++){
      
                // The row index is checked before getString runs, so on overflow the cursor stays
                // on the first row that was not stored.
                data[size1][i-1]=rs.getString(i);
              if (rs.wasNull())
                  data[size1][i-1]="";
              // A null value is set to "" first, so trim never sees null.
              data[size1][i-1]=data[size1][i-1].trim();                
        }
        }catch(java.lang.ArrayIndexOutOfBoundsException e){
        	// more rows than requested: hand the rest to a background thread
        	Hashtable m_ht=new Hashtable();
        	m_ht.put("size",new Integer(size));
        	m_ht.put("cols",new Integer(numberOfColumns));
        	m_ht.put("mark",new Integer(mark));
        	m_ht.put("rs",rs);
        	m_ht.put("object",object);
        	m_ht.put("datav",datav);
        	m_ht.put("rowv",rowv);
        	m_ht.put("rowcount",new Integer(rowcount));

  	  		if(f_need_convert_code==1 || f_need_convert_code==3) data= convert_code(data);
  	  		if(f_db_type.equals("oracle")){
  	  			try{
  	  				for(int i=1;i<=numberOfColumns;i++){
  	  					if(rs.getMetaData().getScale(i)!=0){
  	  						rs.getMetaData().getColumnType(i);
  	  						String col_name=rs.getMetaData().getColumnTypeName(i);
  	  						if(col_name.equals("NUMBER") || col_name.equals("FLOAT") ||col_name.equals("DOUBLE")){
  	  							for(int ii=0;ii<size1;ii++){
  	  								// Fixes values with a nonzero scale that start with a bare
  	  								// point, so ".5" becomes "0.5". Only the size1 rows read so
  	  								// far are touched.
  	  								if(data[ii][i-1].startsWith(".")) data[ii][i-1]="0"+data[ii][i-1];
                      else if(data[ii][i-1].startsWith("-.")) data[ii][i-1]="-0"+data[ii][i-1].substring(1);//-.12 -> -0.12
  	  							}
  	  						}
  	  					}
  	  				}
  	  			}catch(Exception ee){System.err.println(ee);}
  	  		}         
  	  		// On the overflow path the whole array is added, so the count is maxsize. The normal
  	  		// path below adds a copy cut to size1 rows.
  	  		datav.addElement(data);
  	  		rowv.addElement(new Integer(data.length));
          hasMoreHash.put("1","1");
        	m_ht.put("hasMoreHash",hasMoreHash);
      	 // The worker runs at minimum priority and keeps filling datav and rowv while the caller
      	 // already holds the first page. The caller later reaches it through the session value.
      	 Thread th= new tc(m_ht);
      	 th.setPriority(Thread.MIN_PRIORITY);
      	 th.start();   	
        if(history_size>0){
          insert_history(sql,"",">"+maxsize+" rows",today,compile_dt);
        }
  	    results.put("column",cols);
  	    results.put("data",data);
      // The caller gets the background thread's hashCode as the session value.
      results.put("session",""+th.hashCode());
        return results;
        }
        size1++;
      }    	
    }else{
          while (rs.next()) {
          	try{
              for(int i=1;i<=numberOfColumns;i++){
                data[size1][i-1]=rs.getString(i);
              if (rs.wasNull())
                  data[size1][i-1]="";
            }
            }catch(java.lang.ArrayIndexOutOfBoundsException e){
            	// more rows than requested: hand the rest to a background thread
            	Hashtable m_ht=new Hashtable();
            	m_ht.put("size",new Integer(size));
            	m_ht.put("cols",new Integer(numberOfColumns));
            	m_ht.put("mark",new Integer(mark));
            	m_ht.put("rs",rs);
            	m_ht.put("object",object);
            	m_ht.put("datav",datav);
            	m_ht.put("rowv",rowv);
            	m_ht.put("rowcount",new Integer(rowcount));
            	
      	  		if(f_need_convert_code==1 || f_need_convert_code==3) data= convert_code(data);
      	  		if(f_db_type.equals("oracle")){
      	  			try{
      	  				for(int i=1;i<=numberOfColumns;i++){
      	  					if(rs.getMetaData().getScale(i)!=0){
      	  						rs.getMetaData().getColumnType(i);
      	  						String col_name=rs.getMetaData().getColumnTypeName(i);
      	  						if(col_name.equals("NUMBER") || col_name.equals("FLOAT") ||col_name.equals("DOUBLE")){
      	  							for(int ii=0;ii<size1;ii++){
      	  								if(data[ii][i-1].startsWith(".")) data[ii][i-1]="0"+data[ii][i-1];
                          else if(data[ii][i-1].startsWith("-.")) data[ii][i-1]="-0"+data[ii][i-1].substring(1);//-.12 -> -0.12
      	  							}
      	  						}
      	  					}
      	  				}
      	  			}catch(Exception ee){System.err.println(ee);}
      	  		}
      	  		
      	  		datav.addElement(data);
      	  		rowv.addElement(new Integer(data.length));
              hasMoreHash.put("1","1");
            	m_ht.put("hasMoreHash",hasMoreHash);
          	 Thread th= new tc(m_ht);
          	 th.setPriority(Thread.MIN_PRIORITY);
          	 th.start();   	
            if(history_size>0){
              insert_history(sql,"",">"+maxsize+" rows",today,compile_dt);
            }
      	    results.put("column",cols);
      	    results.put("data",data);
          results.put("session",""+th.hashCode());
            return results;
            }
           size1++;
         }
        }
    	// Normal path: every row fit within size, so the oracle rewrite covers all size1 rows and
    	// the slot is freed below.
    	if(f_db_type.equals("oracle")){
  			try{
  				for(int i=1;i<=numberOfColumns;i++){
  					if(rs.getMetaData().getScale(i)!=0){
  						rs.getMetaData().getColumnType(i);
  						String col_name=rs.getMetaData().getColumnTypeName(i);
  						if(col_name.equals("NUMBER") || col_name.equals("FLOAT") ||col_name.equals("DOUBLE")){
  							for(int ii=0;ii<size1;ii++){
  								if(data[ii][i-1].startsWith(".")) data[ii][i-1]="0"+data[ii][i-1];
                  else if(data[ii][i-1].startsWith("-.")) data[ii][i-1]="-0"+data[ii][i-1].substring(1);//-.12 -> -0.12
  							}
  						}
  					}
  				}
  			}catch(Exception ee){System.err.println(ee);}
  		}
    rs.close();
    // Releasing only clears the flag. The connection stays open for reuse, and its last-use time
    // is stamped.
    flagPool[mark]=0; // release a connection
    lastTimePool[mark]=new Date().getTime();
    if(history_size>0){
      insert_history(sql,"",""+size1+" rows",today,compile_dt);
    }

    }catch(SQLException e){
      try{
        System.out.println(sql);
      }catch(Exception ne1){	
      System.out.println(sql);
      }	      
      if(history_size>0){
        insert_history(sql,"",""+e+"",today,compile_dt);
      }
      // The error is prefixed to the slot's text before release so it stays with the slot's last
      // query.
      dataPool[mark]="error:"+e.getMessage()+"\r\n"+dataPool[mark];
      releasePool(mark);
      throw e;
    }catch(Exception e){
      dataPool[mark]="error:"+e.getMessage()+"\r\n"+dataPool[mark];
      releasePool(mark);
      if(history_size>0){
        insert_history(sql,"",""+e+"",today,compile_dt);
      }
      throw e;
    }
    // Keeps the first size1 rows. The row arrays are shared with data, not copied.
    String [][] d=new String[size1][];
  	System.arraycopy(data,0,d,0,size1);
  	if(f_need_convert_code==1 || f_need_convert_code==3) d= convert_code(d);
    results.put("column",cols);
    results.put("data",d);
    rowv.addElement(new Integer(d.length));
    datav.addElement(d);
    return results;
  }  
    /**
     * Does nothing once timeout is set, and refreshes lastTime otherwise.
     */
    public void rollback() throws SQLException {
		if(timeout) return;
		lastTime=(new Date()).getTime();
    	connection.rollback();
    }
    /**
     * Wraps error text as a one-row, one-column table, so callers of the static query see errors
     * as data.
     */
    private static String[][] conv(String x){
    	String r[][]=new String[1][1];
        r[0][0]=x;
        return r;
    }

    /**
     * True only in conversion mode 3.
     */
    public boolean isUnicodeEncoding(){
    	if(f_need_convert_code!=3) return false;
    	return true;
    }
/**
 * Builds an HTML report: first the static pool, then every registered talk with its slots and the
 * last seen driver. All shown text passes through htmlEscape.
 */
public static String getInfo(){
  StringBuffer str=new StringBuffer();
  str.append("<H4> SQL count:"+sql_count+"</H4>");
  str.append("<table border=1>");
  for(int j=0;j<flags.length;j++){
    str.append("<TR><TD>"+j);
    if(cons[j]==null) str.append("<TD> Not available ");
    else
    if(flags[j]==0) str.append("<TD> Not Used ");
    else str.append("<TD> "+htmlEscape(data[j]));
    str.append("</tr>");
  }
  str.append("</table>");
  for(int k=0;k<talks.size();k++){
    talk ta=(talk)talks.elementAt(k);
    str.append("<table border=1>");
    String f_comment= htmlEscape(ta.f_comment);
    try{
      // The escaped text is turned into MS950 bytes and read back as 8859_1 chars. If that fails,
      // the plain escaped text is kept.
      f_comment= new String(htmlEscape(ta.f_comment).getBytes("MS950"),"8859_1");
    }catch(Exception e){

    }
	str.append("<TR><TD colspan=2>"+f_comment+","+htmlEscape(ta.f_db_type)+","+htmlEscape(ta.f_ip)+","+htmlEscape(ta.f_UID)+","+htmlEscape(ta.obj_id));
	// dri keeps the driver of the last slot with a connection. A slot whose metadata call fails
	// keeps the previous value.
	String dri="";
    for(int j=0;j<ta.flagPool.length;j++){
    	if(ta.conPool[j] !=null) {
    		try {
    			DatabaseMetaData dbmd;
    			dbmd = ta.conPool[j].getMetaData();
    			dri=dbmd.getDriverName()+":"+ dbmd.getDriverVersion();
    		}catch(Exception e){}
    	}
      str.append("<TR><TD>"+j);
      if(ta.conPool[j]==null) str.append("<TD> Not available ");
      else
      if(ta.flagPool[j]==0) str.append("<TD> Not Used ");
      else 
      	try{	
	      	// If re-encoding fails, this slot's cell is left out.
	      	str.append("<TD> "+new String(htmlEscape(ta.dataPool[j]).getBytes("MS950"),"8859_1"));
      	} catch(Exception e) {
      	
      } 
      str.append("</tr>");
    }
    if(dri.length()!=0) str.append("<TR><TD colspan=2>"+htmlEscape(dri)+"</TD></tr>");
    str.append("</table>");
  }
  
  return str.toString();
}
  /**
   * A null input prints as "null", because String.valueOf is used.
   */
  private static String htmlEscape(String s){
    String v=String.valueOf(s);
    StringBuffer sb=new StringBuffer(v.length());
    for(int i=0;i<v.length();i++){
      char c=v.charAt(i);
      if(c=='&') sb.append("&amp;");
      else if(c=='<') sb.append("&lt;");
      else if(c=='>') sb.append("&gt;");
      else if(c=='"') sb.append("&quot;");
      else if(c=='\'') sb.append("&#39;");
      else sb.append(c);
    }
    return sb.toString();
  }
  /**
   * Serializes an object with getObjectByte and deflates the bytes. A serialization failure yields
   * the compression of an empty array.
   */
  private byte[] compress(Object o) throws Exception {
    return compress(getObjectByte(o));
  }
  private byte[] compress(byte[] datax) throws Exception {
    ByteArrayOutputStream byteout =  new ByteArrayOutputStream();
    DeflaterOutputStream deflatorOut = new DeflaterOutputStream(byteout);
    deflatorOut.write(datax, 0, datax.length);
    // Closing before toByteArray flushes the deflater's final block, so the output is complete.
    deflatorOut.close();
    return byteout.toByteArray();
  }

	public int []execFromPool(String sql[]) throws SQLException ,Exception
	{
		return execFromPool(null, null, sql);
	}

	/**
	 * Runs statements on one pooled slot and returns each update count. A first element starting
	 * with "eCom:sign:" is a signature: a class loaded by name verifies it, it must name the app
	 * account, and it is then removed from the batch. Logging through log_it happens before
	 * execution. Batches of two or more run in a transaction when enable_transaction is on.
	 */
	public int []execFromPool(String app, String section, String sql[]) throws SQLException ,Exception
	{
		Date t1 = new Date();
		Date t2 = new Date();
		int poolID=0;
		if(sql.length > 0){
			if(sql[0].startsWith("eCom:sign:")){
				try {
					// the first element carries the signature, the rest are the statements
					String sign = sql[0];
					String ssql[] = new String[sql.length -1];
					System.arraycopy(sql, 1, ssql, 0, ssql.length);
					sql = ssql;
					Vector vAPKG=new Vector();

					// The signature is split on colons. Tokens 2, 3, 4 and 5 feed the verification
					// call.
					StringTokenizer st = new StringTokenizer(sign,":");
					while (st.hasMoreTokens()){
						vAPKG.addElement(st.nextToken());
					}

					Object  argValue[] = new java.lang.Object[4];
					argValue[0] = "http://"+vAPKG.elementAt(4)+"/mwserver/mw_verify.aspx";
					argValue[1] = vAPKG.elementAt(5).toString();
					argValue[2] = vAPKG.elementAt(2).toString();
					argValue[3] = vAPKG.elementAt(3).toString();

					Class c = Class.forName("ecom.sec.mwServerHTTP");
					Object o = c.newInstance();

					Class argType[]= new Class[4];
					argType[0] = String.class;
					argType[1] = String.class;
					argType[2] = String.class;
					argType[3] = String.class;

					int errid = (Integer) c.getMethod("VerifySign", argType).invoke(o, argValue);
					if(errid != 0){
						Object errmsg=c.getMethod("getErrorMsg").invoke(o);
						throw new SQLException("eCom verify sign error:"+errmsg);
					}else{
						Object account=c.getMethod("getAccount").invoke(o);
						if(!account.toString().equals(app)){
							throw new SQLException("eCom verify sign error:帳號不符合("+account.toString()+"!="+app+")");
						}
					}
				}catch(Throwable e){
					e.printStackTrace(System.out);
					if(e instanceof SQLException){
						throw (SQLException) e;
					}else{
						throw new SQLException(e.toString());
					}
				}
			}
		}
		// ecom check end



		String logObject = "";
		String[] logSQL = sql;
		String errSQL = "";
		boolean printLog = false;
		int update_count[]=new int[sql.length];
		try {
			poolID=getStatementFromPool();

			if ( !printLog ) {
				try {
					if ( this.log_table != null )
						log_it(app, section, logSQL, update_count, statPool[poolID]);
				} catch ( Exception e ) {
				}
			}

			try{
				// Autocommit is switched off only for batches of two or more. If that fails, the
				// slot is dropped and one more is taken.
				if( enable_transaction && sql.length !=1 ) conPool[poolID].setAutoCommit(false);
			}catch(Exception e){
				releasePool(poolID);
				poolID=getStatementFromPool();
				if( enable_transaction && sql.length !=1 ) conPool[poolID].setAutoCommit(false);
			}
			Statement  statemnts=statPool[poolID];
			if ( printLog ) {
				if ( this.log_table != null )
					log_it(app, section, logSQL, update_count, statemnts);
			}
			for ( int i=0;i<sql.length ;i++ )
			{
				logObject = sql[i];
				errSQL=logObject;
				StringBuffer msg = new StringBuffer();
				msg.append(jcx.util.datetime.getToday()+"  "+jcx.util.datetime.getTime("h:m:s")+" : ");
				msg.append(logObject);
				dataPool[poolID]=msg.toString();
				time_stampPool[poolID]=(new Date()).getTime();

				Statement stmt = statPool[poolID];

				if(f_need_convert_code >= 2)
					logObject = pre_convert_code(logObject);
				update_count[i] = stmt.executeUpdate(logObject);
			}
			if( enable_transaction ){
				if(sql.length !=1){
					conPool[poolID].commit();
					conPool[poolID].setAutoCommit(true);
				}
			}
			t2 = new Date();

			flagPool[poolID]=0;
			lastTimePool[poolID]=(new Date()).getTime();
			if ( history_size > 0 ) {
				StringBuffer sqll = new StringBuffer();
				StringBuffer uc = new StringBuffer();
				// History joins at most the first 500 statements and their counts, one per line.
				for ( int i=0;i<sql.length && i < 500;i++ )
				{
					sqll.append(sql[i]);
					sqll.append("\r\n");
					uc.append(update_count[i]);
					uc.append("\r\n");
				}
				insert_history(sqll.toString(), "", uc.toString(), t1, t2);
			}
			return update_count;
		} catch ( SQLException e )
		{
			dataPool[poolID]="error:"+e.getMessage()+"\r\n"+dataPool[poolID];
			// The rollback is attempted only when transactions are enabled. The history record
			// below still lists the counts of statements that ran before the failure.
			if( enable_transaction ){
				try {
					conPool[poolID].rollback();
					conPool[poolID].setAutoCommit(true);
				} catch ( Exception e2 ) {
				}
			}
			releasePool(poolID);
			if ( history_size > 0 ) {
				StringBuffer sqll = new StringBuffer();
				StringBuffer uc = new StringBuffer();
				for ( int i=0;i<sql.length && i < 500;i++ )
				{
					sqll.append(sql[i]);
					sqll.append("\r\n");
					uc.append(update_count[i]);
					uc.append("\r\n");
				}
				insert_history(sqll.toString(), "", uc.toString(), t1, t2);
			}
			try {
				System.out.println(logObject);
			} catch ( Exception epx ) {
				System.out.println(logObject);
			}
			e.printStackTrace(System.out);
			throw new SQLException(errSQL+"\r\n"+e);
		} catch ( Exception e )
		{
			dataPool[poolID]="error:"+e.getMessage()+"\r\n"+dataPool[poolID];
			releasePool(poolID);
			if ( history_size > 0 ) {
				StringBuffer sqll = new StringBuffer();
				StringBuffer uc = new StringBuffer();
				for ( int i=0;i<sql.length && i < 500;i++ )
				{
					sqll.append(sql[i]);
					sqll.append("\r\n");
					uc.append(update_count[i]);
					uc.append("\r\n");
				}
				insert_history(sqll.toString(), "", uc.toString(), t1, t2);
			}
			try {
				System.out.println(new String(logObject.getBytes(encoding)));
			} catch ( Exception epx ) {
				System.out.println(logObject);
			}
			System.out.println(e.toString());
			throw e;
		}
	}

	public static Object removeTalk(String obj){
		return ALL_TALK.remove(obj);
	}

	/**
	 * Synchronized on the class, so queries through it run one at a time. Parameters are passed on
	 * in order: obj is the SQL text and sql the history label.
	 */
	private synchronized static String[][] odbc_q(String obj, String sql, int a, String b){
		return query(obj, sql, a, b);
	}

	public String execFromPool(String sql) throws SQLException ,Exception
	{
		return execFromPool(null, null, sql);
	}


	/**
	 * Runs one update on a pooled slot and returns its count as text. log_it sees the unconverted
	 * text with count 0 before execution. A lost connection is retried once on a fresh slot. Any
	 * failure releases the slot, records history and is thrown after the handlers, with
	 * SQLExceptions wrapped behind the statement.
	 */
	public String execFromPool(String app, String section, String sql) throws SQLException ,Exception
	{
		Date t1 = new Date();
		Date t2 = new Date();
		int poolID=0;
		int update_count=0;
		Exception e1=null;
		String sql0 = sql;
		try {
			poolID=getStatementFromPool();


			StringBuffer msg = new StringBuffer();
			msg.append(jcx.util.datetime.getToday()+"  "+jcx.util.datetime.getTime("h:m:s")+" : ");
			msg.append(sql);
			dataPool[poolID]=msg.toString();
			time_stampPool[poolID]=(new Date()).getTime();
			Statement stmt = statPool[poolID];


			if(f_need_convert_code >= 2)
				sql = pre_convert_code(sql);
			if( debug ){
				System.err.println(sql);
			}

			if ( this.log_table != null )
				log_it(app, section, new String[]{sql0}, new int[]{update_count}, stmt);
			try{
				update_count = stmt.executeUpdate(sql);
			}catch( Exception e ){
				// on a lost connection, retry once with a fresh pooled statement
				String cn = e.getClass().getName();
				if(
					e.toString().indexOf("Connection timed out") != -1 ||
					cn.equals("com.ibm.db2.jcc.c.DisconnectException") ||
					e.toString().indexOf(" closed.") != -1 ||
					e.toString().indexOf(" close()") != -1||
					e.toString().indexOf("Connection reset") != -1 ||
					e.toString().indexOf("Closed Connection") != -1 ||
					e.toString().indexOf("Communication link failure") != -1 ||
					e.toString().indexOf("internal error") != -1 ||
					e.toString().indexOf("socket write error") != -1){
					releasePool(poolID);
					poolID=getStatementFromPool();
					stmt = statPool[poolID];
					msg = new StringBuffer();
					msg.append(jcx.util.datetime.getToday()+"  "+jcx.util.datetime.getTime("h:m:s")+" : ");
					msg.append(sql);
					dataPool[poolID]=msg.toString();
					time_stampPool[poolID]=(new Date()).getTime();
					update_count = stmt.executeUpdate(sql);
				}else{
					throw e;
				}
			}
			t2 = new Date();
			flagPool[poolID]=0;
			lastTimePool[poolID]=(new Date()).getTime();
			if ( history_size > 0 ) {
				insert_history(sql, "", ""+update_count, t1, t2);
			}


		} catch ( SQLException e )
		{
			dataPool[poolID]="error:"+e.getMessage()+"\r\n"+dataPool[poolID];
			releasePool(poolID);
			if ( history_size > 0 ) {
				insert_history(sql, "", ""+e, t1, t2);
			}
			try {
				System.out.println(new String(sql.getBytes(encoding)));
			} catch ( Exception epx ) {
				System.out.println(sql);
			}
			e.printStackTrace(System.out);
			e1=new SQLException(sql+"\r\n"+e);
		} catch ( Exception e )
		{
			dataPool[poolID]="error:"+e.getMessage()+"\r\n"+dataPool[poolID];
			releasePool(poolID);
			if ( history_size > 0 ) {
				insert_history(sql, "", ""+e, t1, t2);
			}
			try {
				System.out.println(new String(sql.getBytes(encoding)));
			} catch ( Exception epx ) {
				System.out.println(sql);
			}
			System.out.println(e.toString());
			e1=e;
		}
		if(e1 != null){
			throw e1;
		}
		return String.valueOf(update_count);
	}

	/**
	 * Opens and closes a fresh connection. When the driver name and version can be read, they are
	 * thrown inside an SQLException, so a reachable server ends in that exception. true comes back
	 * only when reading the metadata fails, and a failed connect throws from getConnection2.
	 */
	public boolean pingServerFromPool() throws SQLException ,ClassNotFoundException{
		boolean ok=true;
		Connection conn =getConnection2(this,f_db_type,f_ip,f_port,f_UID,f_PWD,f_sid);

		String jdbc_version="";
		try{
			DatabaseMetaData md=conn.getMetaData();
			jdbc_version = md.getDriverName()+":"+md.getDriverVersion();
		}catch(Exception e){
		}
		conn.close();
		if(jdbc_version.length() != 0){
			throw new SQLException("JDBC VERSION:"+jdbc_version);
		}

		return ok;
	}

	/**
	 * Appends a block of slots for a new config to the class-wide arrays. count sums the sizes of
	 * existing pools, the arrays grow by cn_int and old entries are copied. With pools of 3 and 5
	 * present and cn "3", the new block is slots 8 to 10 and the return value is 80003. Unparsable
	 * text gives 3. Its only caller, getStatement, holds the class lock while the arrays are
	 * swapped.
	 */
	private static Integer build_pool(String cn){
		int count=0,cn_int=3;
		try{
			cn_int=Integer.parseInt(cn);
		}catch(Exception ex){}
		Enumeration  en = POOLS.elements();
		while(en.hasMoreElements()){
			count = count + ((Integer) en.nextElement()).intValue() % 10000;
		}

		Connection cons2[]=new Connection[count+cn_int];
		Statement  stats2[]=new Statement[count+cn_int];
		int flags2[]=new int[count+cn_int];
		String  data2[]=new String[count+cn_int];
		long time_stamp2[]=new long[count+cn_int];
		for(int i=0;i<count;i++){
			cons2[i]=cons[i];
			stats2[i]=stats[i];
			flags2[i]=flags[i];
			data2[i]=data[i];
			time_stamp2[i]=time_stamp[i];
		}

		cons=cons2;
		stats=stats2;
		flags=flags2;
		data=data2;
		time_stamp=time_stamp2;

		return new Integer(count * 10000 + cn_int);
	}

    public static synchronized Connection getConnection2(talk obj,String g_type,String loc,String port,String id,String pwd,String db)  throws SQLException,ClassNotFoundException
    {      
        // The login timeout is set on DriverManager, so it applies to every connection the JVM
        // opens afterwards, not just this one.
        DriverManager.setLoginTimeout(10);
        
	Connection con = null; 
    String g_encoding = "";
	
	// odbc: loc is the data source name.
	if(g_type.equals("odbc"))
        {
	    String db_str = talk.odbc_str;
	    //DB初始化
        String java_vendor = System.getProperty("java.vendor","sun");
        if (!java_vendor.startsWith("Microsoft Corp."))
        {
            Class.forName(db_str);
        }
        else /* jview */
        {
            Class.forName("com.ms.jdbc.odbc.JdbcOdbcDriver");
        }
            con = DriverManager.getConnection("jdbc:odbc:"+loc,id,pwd);
        }
        else if(g_type.equals("ACCESS"))
        {
	    // ACCESS: loc is the database file path, placed after DBQ in the URL.
	    String db_str = talk.odbc_str;
//DB初始化
            String java_vendor = System.getProperty("java.vendor","sun");
		    if (!java_vendor.startsWith("Microsoft Corp."))
            {
			    Class.forName(db_str);
		    }
            else
            {
			    Class.forName("com.ms.jdbc.odbc.JdbcOdbcDriver");
		    }
            con = DriverManager.getConnection("jdbc:odbc:MS Access Database;DBQ="+loc,id,pwd);
        }
        else if(g_type.equals("oracle"))
        {
	    Class.forName(talk.oracle_str);
	    // oracle thin URL in host:port:sid form.
	    con = DriverManager.getConnection("jdbc:oracle:thin:@"+loc+":"+port+":"+db+"",id,pwd);
        }
        else if(g_type.equals("progress"))
        {
            String db_str = talk.progress_str;
            //DB初始化
            Class.forName(db_str);
            java.util.Properties tProperty = new Properties();
            tProperty.put("user",id);
            tProperty.put("password",pwd);
            // progress passes the user and password as properties rather than as arguments.
            con = DriverManager.getConnection("jdbc:JdbcProgress:T:"+loc+":"+port+":"+db+"",tProperty);
        }

    else if(g_type.equals("informix"))
    {
        
            String db_str = talk.informix_str;
            Class.forName(db_str);
            // Without a comma, the whole db is the server name and the database defaults to
            // testDB.
            String db_name = "testDB";
            // "server,database"
            if(db.indexOf(",")>0)
            {
                db_name = db.substring(db.indexOf(",")+1);
                db = db.substring(0,db.indexOf(","));
            }
            
            con = DriverManager.getConnection("jdbc:informix-sqli://"+loc+":"+port+"/"+db_name+":informixserver="+db.trim()+";user="+id+";password="+pwd+"");
    }

    else if (g_type.equals("AS400"))
    {
	    String db_str = talk.as400_str;
	    Class.forName(db_str);
	    java.util.Properties tProperty = new Properties();
	    tProperty.put("prompt","false");
	    // AS400: db is the library list, and prompting is turned off.
	    con = DriverManager.getConnection("jdbc:as400://"+loc+";user="+id+";password="+pwd+";libraries="+db+"",tProperty);
    }
    else if (g_type.equals("postgresql"))
    {
        Class.forName(talk.postgres_str);
        con = DriverManager.getConnection("jdbc:postgresql://"+loc+":"+port+"/"+db+"",id,pwd);
    }
    else if (g_type.equals("db2"))
    {
        Class.forName(talk.db2_str);
        con = DriverManager.getConnection("jdbc:db2://"+loc+":"+port+"/"+db+"",id,pwd);
    }
    else if (g_type.equals("sqlbase"))
    {
        Class.forName(sqlbase_str);
        con = DriverManager.getConnection("jdbc:sqlbase://"+loc+"/"+db+"",id,pwd);
    }
    else if (g_type.equals("mysql"))
    {
        Class.forName(mysql_str);
        // mysql: loc may carry the port, and the credentials go in the URL's query string.
        con = DriverManager.getConnection("jdbc:mysql://"+loc+"/"+db+"?user="+id+"&password="+pwd);
    }
    else if (g_type.equals("derby")){
        Class.forName(talk.derby_str);
        // derby: db is the database path, and an empty user is passed.
        con = DriverManager.getConnection("jdbc:derby:"+db+"","",pwd);
    }
    else if (g_type.equals("cloudscape"))
    {
        Class.forName(talk.cloudscape_str);
        java.util.Properties tProperty = new Properties();
        // cloudscape: create=true in the URL creates the database when it does not exist yet.
        con = DriverManager.getConnection("jdbc:cloudscape:"+db+";user="+id+";password="+pwd+";autocommit=true;create=true");
    }
    else if(g_type.equals("mssql"))
    {
    	try
    	{
            Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
    		java.util.Properties tProperty = new Properties();
                String db_name = db;
                String charset = null;
                // "database,charset[,client_enc[,server_enc]]"
                if(db_name.indexOf(",")>0)
                {
                    // The third part sets obj.client_enc and the fourth obj.server_enc, and either
                    // one switches obj to mode 3. With only two parts the charset goes to the
                    // driver, and obj is untouched.
                    java.util.Vector vt = talk.cutToken(db_name,",");
                    db_name = (String)vt.elementAt(0);
                    charset = (String)vt.elementAt(1);
                    if(vt.size()==4)
                    {
                        obj.client_enc = (String)vt.elementAt(2);
                        obj.server_enc = (String)vt.elementAt(3);
                        obj.f_need_convert_code = 3;
                    }
                    else if(vt.size()==3)
                    {
                        obj.client_enc = (String)vt.elementAt(2);
                        obj.f_need_convert_code = 3;
                    }
                }
    		tProperty.put("user",id);
    		tProperty.put("password",pwd);
    		tProperty.put("DatabaseName",db_name);
                if(charset!=null)
                {
    		    tProperty.put("charset",charset);
                }
            // The connection is switched to autocommit whatever the driver default is.
            con = DriverManager.getConnection("jdbc:microsoft:sqlserver://"+loc+":"+port+"",tProperty);
            con.setAutoCommit(true);
        }
        catch(Exception e)
        {
            // fall back to the other driver when the Microsoft driver is missing or refuses the server version
            if(e instanceof ClassNotFoundException || e.toString().equals("java.sql.SQLException: [Microsoft][SQLServer 2000 Driver for JDBC]This version of the JDBC driver only supports Microsoft SQL Server 2000.  You can either upgrade to SQL Server 2000 or possibly locate another version of the driver."))
            {

    	    Class.forName(talk.mssql_str);
    	    java.util.Properties t_connProperties = new Properties();
                String db_name = db;
                String charset = null;
                if(db_name.indexOf(",")>0)
                {
                    java.util.Vector vt = talk.cutToken(db_name,",");
                    db_name = (String)vt.elementAt(0);
                    charset = (String)vt.elementAt(1);
                    if(vt.size()==4)
                    {
                        obj.client_enc = (String)vt.elementAt(2);
                        obj.server_enc = (String)vt.elementAt(3);
                        obj.f_need_convert_code = 3;
                    }
                    else if(vt.size()==3)
                    {
                        obj.client_enc = (String)vt.elementAt(2);
                        obj.f_need_convert_code = 3;
                    }
                }
    	    t_connProperties.put("user", id);
    	    t_connProperties.put("password", pwd);
    	    t_connProperties.put("db",db_name);

                if(charset!=null)
                {
                    t_connProperties.put("charset",charset);
                }
	
    	    t_connProperties.put("server", loc);
    	    t_connProperties.put("port", port);
            try{
            	con = DriverManager.getConnection("jdbc:babylon:mssql",t_connProperties);
                con.setAutoCommit(true);
            }
            catch(java.sql.SQLException se)
            {
            	System.err.println("-------- "+loc+","+port+" UID="+id);
                throw se;
            }
                }
            else if(e instanceof java.sql.SQLException)
            {
                throw (java.sql.SQLException)e;
            }
    	}
    
    }
    else if(g_type.equals("dbf"))
    {
        String db_str = talk.dbf_str;

        // When was.install.root is set, the first DBF driver is skipped and the second one is used
        // with the client encoding as charSet.
        if(System.getProperty("was.install.root")==null)
        {
            try
            {
                Class.forName(db_str);
                con = DriverManager.getConnection("jdbc:DBF:/"+loc,id,pwd);
            }
            catch(java.lang.ClassNotFoundException e)
            {
                Class.forName("com.dmtn.sql.dbf.DBFDriver");
                con = DriverManager.getConnection("jdbc:DBF:/"+loc+"?charSet="+encoding,id,pwd);
            }
        }
        else
        {
                Class.forName("com.dmtn.sql.dbf.DBFDriver");
                con = DriverManager.getConnection("jdbc:DBF:/"+loc+"?charSet="+encoding,id,pwd);
        }
    }
    else if(g_type.equals("msybase"))
    {
	String db_str = talk.msybase_str;
	Class.forName(db_str);
	java.util.Properties tProperty = new Properties();
	con = DriverManager.getConnection("jdbc:mssql:sybase://"+loc+":"+port+"/"+db+"",id,pwd);
    }
    else if (g_type.equals("custom"))
    {
	// db holds the driver class, loc the full jdbc url
	Class.forName(db);
	java.util.Properties tProperty = new Properties();
    // With both id and pwd blank, only the URL is passed, so the driver sees no user properties at
    // all.
    if(id.trim().length()==0 && pwd.trim().length()==0)
        con = DriverManager.getConnection(loc);
    else
        con = DriverManager.getConnection(loc,id,pwd);
    }
    else
    {
            // Newer Sybase driver packages are tried first, then older ones, and sybase_str last.
            // Any g_type not matched above ends up in this branch.
            try
            {
                Class.forName("com.sybase.jdbc3.jdbc.SybDriver");
            }
            catch(Exception e1)
            {
                try
                {
                    Class.forName("com.sybase.jdbc2.jdbc.SybDriver");
                }
                catch(Exception e2)
                {
                    Class.forName(talk.sybase_str);
                }
            }
        java.util.Properties tProperty = new Properties();
        
        String db_name = db;
        String charset = null;
        // "database,charset"
        if(db_name.indexOf(",")>0)
        {
            // For example "sales,iso_1" connects to database sales with CHARSET iso_1 and sets
            // client_enc to 8859_1.
            int split_pos = db_name.indexOf(",");
            charset = db_name.substring(split_pos+1);
            db_name = db_name.substring(0,split_pos);
        }

        if(charset!=null)
        {
            tProperty.put("CHARSET",charset);
            tProperty.put("CHARSET_CONVERTER_CLASS","com.sybase.utils.PureConverter");
            if(obj!=null)
            {
                // The server charset name iso_1 is mapped to the Java encoding name 8859_1. Other
                // names are used as given.
                if(charset.equals("iso_1"))
                    obj.client_enc = "8859_1";
                else
                    obj.client_enc = charset;
            }
        }
        else
        {
            if(obj!=null)
                obj.client_enc = "8859_1";
        }

        tProperty.put("user",id);
        tProperty.put("password",pwd);

        // The host and application names are optional extras, so a failure to look up the local
        // host is ignored.
        try
        {
            tProperty.put("HOSTNAME",InetAddress.getLocalHost().getHostName());
            tProperty.put("APPLICATIONNAME","JC"+datetime.getToday("yymmdd").substring(2)+""+datetime.getTime("hms").substring(0,4));
        }
        catch(Exception e)
        { }

            con = DriverManager.getConnection("jdbc:sybase:Tds:"+loc+":"+port+"/"+db_name+"",tProperty);
    }
    
    // The isolation level is stored as a string and must parse to a java.sql.Connection
    // TRANSACTION_* value. A failure is only printed.
    if(obj!=null && obj.transactionIsolation != null)
    {
        try{
            con.setTransactionIsolation(Integer.parseInt(obj.transactionIsolation));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    return con;
    }

    /**
     * Reads every remaining row as strings and closes the result set. SQL NULL stays null, and an
     * empty result gives a zero-length array.
     */
    private String[][] getRS(ResultSet rs) throws SQLException {
            Vector datav = new Vector();
            
            try {
                ResultSetMetaData meta = rs.getMetaData();
                int colN = meta.getColumnCount();
                while (rs.next()) {
                    String col[] = new String[colN];
                    for (int nI = 1; nI <= colN; nI++) {
                        col[nI-1] = rs.getString(nI);
                    }

                    datav.addElement(col);
                }
            
            } finally {
                rs.close();
            }
            
            String d[][] = (String[][])datav.toArray(new String[0][0]);
            return d;
    }

    /**
     * Starts run() in a new thread unless AutoClose_timeout is 0. run() loops forever, so each
     * call adds another endless thread.
     */
    public void start_monitor()
    {
	if(AutoClose_timeout!=0)
	    (new Thread(this)).start();
    }

	static synchronized void log_trace(String msg) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		// The exception is never thrown. It only records the current call stack under the message.
		new Exception().printStackTrace(ps);

		String s = new String(baos.toByteArray());
		java.util.Date d = new java.util.Date();
        
		// getMonth() is zero-based, so March writes to trace_3.log. The file is opened for append,
		// so the same month keeps growing across years.
		FileOutputStream fout = new FileOutputStream("logs/trace_"+(d.getMonth()+1)+".log",true);
		try {
			fout.write(("#"+msg+"\r\n").getBytes());
			fout.write(baos.toByteArray());
			fout.write("\r\n--------------------------------------------------------------\r\n\r\n".getBytes());
		} finally {
			fout.close();
		}
	}

/**
 * This is an inner class, so it reads and writes the pool arrays, mode and the encoding settings
 * of its enclosing talk object.
 */
class tc extends Thread
{
/**
 * background_data is null for a monitor and holds the paging state otherwise. datav, rowv and
 * hasMoreHash are the caller's own objects, shared with it while rows arrive.
 */
Hashtable background_data=null;
Object o=null;
Vector datav=null;
Vector rowv=null;
Hashtable hasMoreHash=null;
/**
 * pause1 is cleared by notify1 to end a wait early. stop_flag decides whether reading stops (true)
 * or continues (false) once that wait ends, and close_session or resume_session set it before
 * calling notify1.
 */
boolean pause1=true;
boolean stop_flag=true;

/**
 * Only clears pause1. The waiting loop polls it once a second, so the worker reacts within about a
 * second.
 */
public void notify1()
{
    pause1=false;
}

    public tc(Hashtable a_background_data)
    {
        background_data=a_background_data;
        String the_code=""+this.hashCode();
        // Each worker is registered in the static session table under its hash code string. This
        // lets another thread find it and call notify1().
        session.put(the_code, this);
    }

/**
 * Has three roles. With no background data it is a monitor, of the pool in mode 2 or of the single
 * connection otherwise. With background data it keeps reading the rows queryFromPoolHB left
 * behind, in batches of size rows, into datav and rowv, and pauses once rowcount is covered.
 */
public void run()
{
    
    if(background_data==null)
    {
	if(mode==2)
	{
	    // A timeout of 0 turns idle closing off, so the monitor thread ends at once.
	    if(AutoClose_timeout==0)
		return;
	    // close pooled connections idle longer than AutoClose_timeout
	    while (true)
	    {
		long now_time = new Date().getTime();
		try
		{
    		for (int i=0;i<f_max_connections;i++)
    		{
    		    // Only free slots, flag 0, are checked. The slot is marked 1 while being checked
    		    // so it is not handed out meanwhile. The finally block frees it again even if
    		    // close() fails.
    		    if(flagPool[i] == 0)
    		    {
    			flagPool[i]=1;
			try{
			    // With the default 60000 ms, a pooled connection left unused for more than one
			    // minute is closed and its slot set to null.
			    if (now_time > (lastTimePool[i] + AutoClose_timeout))
				{
    			    	conPool[i].close();
					conPool[i]=null;
				    }
				}
				catch(Exception e)
				{
				}
				finally
				{
				    flagPool[i]=0;
				}
            }
            }
		}
		catch(Exception e)
		{
		}
	    // The pool is scanned every 20 seconds, so a connection closes up to 20 s after passing
	    // the idle limit.
	    try{sleep(20000);}catch(Exception e){}
	}
	}
	else
	{
	    while (true)
	    {
    	// Outside pool mode the single connection is rolled back and closed once it has been idle
    	// longer than AutoClose_timeout. The return in finally ends the monitor even when rollback
    	// or close throws.
    	if (new Date().getTime() > (lastTime + AutoClose_timeout))
	    {
		try
		{
		    rollback();
		    timeout=true;
		    close();
		}
		catch(Exception e)
		{
		}
		finally
		{
		    return;
	    }
	}
	// Checked every 2 seconds, so rollback happens within 2 s of the limit.
	try{sleep(2000);}catch(Exception e){}
	}
    }
	}
	else
	{
	 // The casts unbox the stored Integers. size is the page size, mark the slot still held for
	 // this result set, and rowcount the row limit before pausing.
	 ResultSet rs = (ResultSet)background_data.get("rs");
	 int max_cols_length = (Integer)background_data.get("size");
	 int _cols = (Integer)background_data.get("cols");
	 int _pool_mark = (Integer)background_data.get("mark");
	 int _max_row = (Integer)background_data.get("rowcount");
	 datav =  (Vector)background_data.get("datav");
     rowv = (Vector)background_data.get("rowv");
	 o = background_data.get("object");
	 hasMoreHash = (Hashtable)background_data.get("hasMoreHash");

	 int j=0;
	 
     try
     {
	 // Rows are gathered in batches of "size" rows. When j reaches that size, the write below
	 // throws ArrayIndexOutOfBoundsException, and the catch block flushes the batch. The do-while
	 // reads before calling next(), so the caller must already have moved the cursor onto the
	 // first row.
	 String[][] _data = new String[max_cols_length][_cols];
	 do{
         try{
		 for(int i=1;i<=_cols;i++)
             {
        	    _data[j][i-1] = rs.getString(i);
		    // NULL becomes "" so the trim below and the Oracle decimal fix never see null.
		    if(rs.wasNull()) _data[j][i-1]="";
              if(auto_trim) _data[j][i-1] = _data[j][i-1].trim();
        	}
         }
         catch(java.lang.ArrayIndexOutOfBoundsException e)
         {
                // the current batch is full: hand it over and start a new one
                try{

                if(f_need_convert_code==1 || f_need_convert_code==3)
                    _data = convert_code(_data);
                // add the leading zero to decimals such as ".5" and "-.5"
                if(f_db_type.equals("oracle"))
                {
                    try
                    {
                        for(int i=1;i<=_cols;i++)
                        {
                            if(rs.getMetaData().getScale(i)!=0)
                            {
                                int cols_format_type=rs.getMetaData().getColumnType(i);
                                String tp = rs.getMetaData().getColumnTypeName(i);
                                if(tp.equals("NUMBER")||tp.equals("FLOAT")||tp.equals("DOUBLE"))
                                {
                                    // Only rows 0..j-1 of the batch are filled. Oracle can return
                                    // ".5" and "-.5", which become "0.5" and "-0.5".
                                    for(int k=0;k<j;k++)
                                    {
                                        if(_data[k][i-1].startsWith("."))
                                        {
                                            _data[k][i-1]="0"+_data[k][i-1];
                                        }
                                        else if(_data[k][i-1].startsWith("-."))
                                        {
                                            _data[k][i-1]="-0"+_data[k][i-1].substring(1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch(Exception e0)
                    {
                        System.err.println(e0);
                    }
                }
	    	    // A full batch goes to datav, and rowv gets its length, which equals size.
	    	    datav.addElement(_data);
           rowv.addElement(new Integer(_data.length));
        	    // A rowcount of 0 means no limit. Otherwise paging pauses once the stored batches
        	    // cover it. For example, size 100 and rowcount 300 pause after the third batch.
        	    if(_max_row<=max_cols_length*datav.size() && _max_row!=0)
        	    {
                    o.equals(null);
                    hasMoreHash.clear();
                    stop_flag=true;
                    int count=0;
                    pause1=true;
                    // Waits at most 1800 one-second sleeps, about half an hour, unless notify1()
                    // clears pause1 first. Only a cleared stop_flag lets reading continue after
                    // the wait.
                    while(count<1800 && pause1)//wait until time out(~half hour) or notify1()
                    {
                        sleep(1000);
                        count++;
                    }
                    // Nothing happens in the first branch: when resume_session has cleared
                    // stop_flag, reading continues with a new batch. A timeout with stop_flag
                    // still true ends paging instead.
                    if(!stop_flag)
                    {
                        
                    }
                    else
                    {
                        // Paging stops here. Closing the cursor, freeing the pool slot and
                        // stamping its time lets the idle monitor close the connection later.
                        rs.close();
                        flagPool[_pool_mark]=0;
		                lastTimePool[_pool_mark]=new Date().getTime();
                        return;
                    }

                    //连续后面分批
                    _data = new String[max_cols_length][_cols];
        	        j = 0;
                    
                    o.equals(null);

        	    }
        	    else
        	    {
        	        _data = new String[max_cols_length][_cols];
        	        o.equals(null);
        	        j = 0;
        	    }
                    
                    // The row that overflowed the full batch is stored at index 0 of the new
                    // batch. The j++ after the catch then makes the next row land at index 1.
                    for(int i=1;i<=_cols;i++)
                    {
                        _data[j][i-1] = rs.getString(i);
                        if(rs.wasNull()) _data[j][i-1]="";
                        if(auto_trim) _data[j][i-1] = _data[j][i-1].trim();
                    }
            }
                catch(OutOfMemoryError e1)
                {
                    e1.printStackTrace();
                }
         }
         j++;
	 }
	 while(rs.next());
    	if(f_db_type.equals("oracle"))
                {
                    try
                    {
                        for(int i=1;i<=_cols;i++)
                        {
                            if(rs.getMetaData().getScale(i)!=0)
                            {
                                int cols_format_type=rs.getMetaData().getColumnType(i);
                                String tp = rs.getMetaData().getColumnTypeName(i);
                                if(tp.equals("NUMBER")||tp.equals("FLOAT")||tp.equals("DOUBLE"))
                                {
                                    for(int k=0;k<j;k++)
                                    {
                                        if(_data[k][i-1].startsWith("."))
                                        {
                                            _data[k][i-1]="0"+_data[k][i-1];
                                        }
                                        else if(_data[k][i-1].startsWith("-."))
                                        {
                                            _data[k][i-1]="-0"+_data[k][i-1].substring(1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch(Exception e0)
                    {
                        System.err.println(e0);
                    }
                }

        // keep only the rows filled in the last batch
        String[][]_data2 = new String[j][];
        System.arraycopy( _data, 0, _data2, 0, j );
        _data = _data2;
	if(f_need_convert_code==1 || f_need_convert_code==3)
            _data = convert_code(_data);
	datav.addElement(_data);
    rowv.addElement(new Integer(_data.length));
rs.close();
// The slot is freed, not closed, so its connection goes back into the pool.
flagPool[_pool_mark]=0;
// Refreshing the slot time restarts the idle countdown that the pool monitor compares against
// AutoClose_timeout.
lastTimePool[_pool_mark]=new Date().getTime();

    o.equals(null);
    hasMoreHash.clear();
    }
    catch (SQLException sqle)
    {
            // On an SQL failure the slot's connection is closed through releasePool, and batches
            // already in datav stay there.
            sqle.printStackTrace(System.out);
            // The error text is put in front of whatever the slot already holds, so earlier
            // content is kept after it.
            dataPool[_pool_mark]="error:"+sqle.getMessage()+"\r\n"+dataPool[_pool_mark];
        releasePool(_pool_mark);
    }
    catch (Exception e)
    {
        // Any other failure is handled the same way: the text is prefixed, the connection closed,
        // and the trace printed afterwards.
        dataPool[_pool_mark]="error:"+e.getMessage()+"\r\n"+dataPool[_pool_mark];
        releasePool(_pool_mark);
	e.printStackTrace();
    }
}
}
}
}
