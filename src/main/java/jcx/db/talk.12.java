package jcx.db;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import jcx.util.datetime;

public
class talk implements Runnable,Serializable
{
    static String derby_str = "org.apache.derby.jdbc.EmbeddedDriver";
    static String odbc_str = "sun.jdbc.odbc.JdbcOdbcDriver";
    static String oracle_str = "oracle.jdbc.driver.OracleDriver";
    static String sybase_str = "com.sybase.jdbc.SybDriver";
    static String progress_str = "com.progress.sql.jdbc.JdbcProgressDriver";
    static String msybase_str = "com.mssql.jdbc.Driver";
    static String mysql_str = "com.mysql.jdbc.Driver";
    static String sqlbase_str = "jdbc.gupta.sqlbase.SqlbaseDriver";
    static String mssql_str = "com.mssql.jdbc.core.Driver";                         //microsoft sqlserver jdbc
    static String db2_str = "com.ibm.db2.jcc.DB2Driver";
    static String as400_str = "com.ibm.as400.access.AS400JDBCDriver";
    static String informix_str = "com.informix.jdbc.IfxDriver";
    static String cloudscape_str = "COM.cloudscape.core.JDBCDriver";
    static String postgres_str = "org.postgresql.Driver";
    static String dbf_str = "dmt.sql.dbf.DBFDriver";
    /**
     * Used as the charSet of DBF connections.
     */
    static String encoding = talk.getClientEncoding();

    String transactionIsolation = null;
    public String f_db_type ="";
    String client_enc = "8859_1";
    int f_max_connections = 3;
    /**
     * Values 1 and 3 make fetched batches pass through convert_code.
     */
    int f_need_convert_code = 0;

  public Connection[] conPool = null;
  long[]lastTimePool = null;
  public int[]flagPool = null;
  public String[]dataPool = null;

  boolean auto_trim = false;
  /**
   * The default is 1*60*1000 = 60000 ms, one minute. A value of 0 stops start_monitor from
   * starting the idle thread.
   */
  int AutoClose_timeout = 1*60*1000;
  long lastTime = new Date().getTime();
  boolean timeout = false;
  String server_enc = "MS950";

    int mode = 0; //2:连接池

  Hashtable background_data = null;

    static Hashtable session = new Hashtable();

  
    public static synchronized Connection getConnection2(talk obj,String g_type,String loc,String port,String id,String pwd,String db)  throws SQLException,ClassNotFoundException
    {      
        // The login timeout is set on DriverManager, so it applies to every connection the JVM
        // opens afterwards, not just this one.
        DriverManager.setLoginTimeout(10);
        
	Connection con = null; 
    String g_encoding = "";
	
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
            con = DriverManager.getConnection("jdbc:JdbcProgress:T:"+loc+":"+port+":"+db+"",tProperty);
        }

    else if(g_type.equals("informix"))
    {
        
            String db_str = talk.informix_str;
            Class.forName(db_str);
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
        con = DriverManager.getConnection("jdbc:mysql://"+loc+"/"+db+"?user="+id+"&password="+pwd);
    }
    else if (g_type.equals("derby")){
        Class.forName(talk.derby_str);
        con = DriverManager.getConnection("jdbc:derby:"+db+"","",pwd);
    }
    else if (g_type.equals("cloudscape"))
    {
        Class.forName(talk.cloudscape_str);
        java.util.Properties tProperty = new Properties();
        con = DriverManager.getConnection("jdbc:cloudscape:"+db+";user="+id+";password="+pwd+"autocommit=true;create=true");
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
            
            ResultSetMetaData meta = rs.getMetaData();
            int colN = meta.getColumnCount();
            while (rs.next()) {
                String col[] = new String[colN];
                for (int nI = 1; nI <= colN; nI++) {
                    col[nI-1] = rs.getString(nI);
                }

                datav.addElement(col);
            }
            
            rs.close();
            
            String d[][] = (String[][])datav.toArray(new String[0][0]);
            return d;
    }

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
		fout.write(("#"+msg+"\r\n").getBytes());
		fout.write(baos.toByteArray());
		fout.write("\r\n--------------------------------------------------------------\r\n\r\n".getBytes());
		fout.close();
	}

/**
 * This is an inner class, so it reads and writes the pool arrays, mode and the encoding settings
 * of its enclosing talk object.
 */
class tc extends Thread
{
Hashtable background_data=null;
Object o=null;
Vector datav=null;
Vector rowv=null;
Hashtable hasMoreHash=null;
boolean pause1=true;
boolean stop_flag=true;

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
	try{sleep(2000);}catch(Exception e){}
	}
    }
	}
	else
	{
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
flagPool[_pool_mark]=0;
// Refreshing the slot time restarts the idle countdown that the pool monitor compares against
// AutoClose_timeout.
lastTimePool[_pool_mark]=new Date().getTime();

    o.equals(null);
    hasMoreHash.clear();
    Object oo = null;
    }
    catch (SQLException sqle)
    {
            sqle.printStackTrace(System.out);
            // The error text is put in front of whatever the slot already holds, so earlier
            // content is kept after it.
            dataPool[_pool_mark]="error:"+sqle.getMessage()+"\r\n"+dataPool[_pool_mark];
        releasePool(_pool_mark);
    }
    catch (Exception e)
    {
        dataPool[_pool_mark]="error:"+e.getMessage()+"\r\n"+dataPool[_pool_mark];
        releasePool(_pool_mark);
	e.printStackTrace();
    }
}
}
}
}
