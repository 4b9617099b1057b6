package jcx.db;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import jcx.util.convert;
import jcx.util.datetime;
import jcx.util.format;

public class talk implements Runnable,Serializable{
     
	public static Applet base=null;
	public static boolean isProxy=false;
	public boolean enable_cache=false;
	static String derby_str="org.apache.derby.jdbc.EmbeddedDriver";
    static String odbc_str="sun.jdbc.odbc.JdbcOdbcDriver";
	static String oracle_str="oracle.jdbc.driver.OracleDriver";
	static String sybase_str="com.sybase.jdbc.SybDriver";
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
	static Vector history=new Vector();
	static int history_size=100;
	static Properties p1=getParam("talk.cfg");
	static int max_connections=getMaxConnections();
	static String db_type=p1.getProperty("type","sybase");	 
	static String ip=p1.getProperty("ip","203.0.113.10");
	static String UID=p1.getProperty("uid","dbuser");
	static String PWD=p1.getProperty("pwd","db_password");
	static String log=p1.getProperty("log","0");
	static String port=p1.getProperty("port","5000");
	static String sid=p1.getProperty("sid","ORCL");
	static int array_size=getArraySize();
	public static  long sql_count=0L;
	static String encoding= getClientEncoding();
	static Hashtable cache=new Hashtable();
	static Vector talks=new Vector();
	static Hashtable ALL_TALK=new Hashtable();
	Thread thread;
	static boolean UNICODE=false;
	static String connect_str=new StringBuffer("jdbc:sybase:Tds:").append(ip).
	                                      append(":").append(port).toString();
	
	static int retry_count=2;   
	static Connection cons[]=new Connection[max_connections];
	static Statement stats[]=new Statement[max_connections];
	static int flags[]=new int[max_connections];
	static String data[]=new String[max_connections];
	static long time_stamp[]=new long[max_connections];
	int sql_timeout=1200;
	static boolean java2=getJVMVersion();
	static Hashtable POOLS=new Hashtable();
	static Hashtable POOLS_CFG=new Hashtable();
	static boolean first_time=true; //記錄是否為第一次建立連線 
	static boolean  MS950_encoding=isMS950();
	String transactionIsolation=null;
	//==== 新的資料庫設定方式 ==//
	public String f_db_type="";  //-- 資料庫類型
	public String f_ip="";  //-- SERVER IP
	public String f_UID="";  //--USERNAME
	public String f_PWD="";  //--PASSWORD
	public String f_port="";  //--port
	public String f_sid="";  //--sid
	String client_enc="8859_1";
	boolean enable_transaction=true;  // ENABLE TRANSACTION
	String f_timeout="0";    //-- GLOBAL TIMEOUT
	public String f_comment="";  //  COMMENT
	int f_max_connections=3;  //  MAX CONNECTION NUMBERS
	int f_need_convert_code=0;
	public String sql_log=null;
    public Connection  conPool[]=null;
    Statement statPool[]=null;
    long lastTimePool[]=null;
    public int flagPool[]=null;
    public String dataPool[]=null;
    long time_stampPool[]= null;
    boolean auto_trim=false;
    String log_table=null;
    public String obj_id="";
    public String talk_name="";
    boolean smart_mode=false;   
    static Hashtable sql_type_number=get_sql_type_number();
    private Connection connection=null;
    private Statement statement=null;
    int AutoClose_timeout=60000;
    long lastTime=new Date().getTime();
    boolean timeout=false;
	String server_enc="MS950";
	String create_log_table="(LOG_ROWID VARCHAR(100) null,FUNC_NAME VARCHAR(60),FIELD_NAME VARCHAR(60),"+
  	"LOG_BEFORE VARCHAR(100),LOG_AFTER VARCHAR(100),LOG_STSTUS VARCHAR(5),LOG_MEMO VARCHAR(100),"+
  	"ID VARCHAR(20),LOG_DATE VARCHAR(8),LOG_TIME VARCHAR(6))"; 
	static Hashtable LOG_TABLE=getLogTable();
	public static boolean debug=true;
	Vector background_datas=new Vector();
	Hashtable background_data=null;
	static boolean jdk15_plus=isJdk15_plus();
	String TYPES[][]=null;
	boolean show_column_remark=true;
	int mode=0;
	static Hashtable session=new Hashtable();
	public static Vector top_ten=new Vector();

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
    private  static synchronized void cts_log(String sql,String rsn,String flow,Date start,Date end,int mode,String ip){
    	
    	String sql0="";
    	String sql1="";
    	Date now =new Date();
    	Date smart_start=new Date(start.getTime()+8*60*60);
		String days=String.valueOf(smart_start.getYear()*10000+(smart_start.getMonth()+1)*100+smart_start.getDate());
		
		long t=(end.getTime()-start.getTime())/1000;
		
		long t1=(now.getTime()-start.getTime())/1000;
			
		String ip0="";
		String yymm=(start.getYear()+1900)*10000+(start.getMonth()+1)*100+start.getDate()+"";
		String yymmdd__=yymm+" "+start.getHours()+":"+start.getMinutes()+":"+start.getSeconds();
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
	public void restore(String jar_file,String cfg_file)throws Exception{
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
				System.out.println("---  restore config file "+cfg_file+" not exists! ,restore all tables ----");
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
		while ((entry=jin.getNextJarEntry())!=null){
			String name=entry.getName().trim();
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
			if (exists.get(name)==null && exists.get(f_UID+"."+name)==null){
				create=true;
			}else if (!cond.equals("")){
				execFromPool("delete from "+name+" "+cond);
			}else{
				execFromPool("truncate table "+name);
			}
			int count=0;
			try{
				int rows=importFromPool(name,jin,create,cond);
				System.out.println("\r---Import "+space(name+" "+cond,40)+format.format(rows,"99,999,999")+" rows");
			}catch(Exception err){
				err.printStackTrace();
			}
		}
		debug=true;
		jin.close();
		in.close();
	}
	public void scheme()throws Exception{
		scheme(null);
	}
	public void scheme(String jar_file)throws Exception{
		scheme(jar_file,null);
	}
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

	private synchronized void writeObject(ObjectOutputStream s) throws IOException {
		  Object list[]=new Object[]{f_db_type,f_ip,f_UID,f_PWD,f_port,f_sid,f_timeout,obj_id};
		  for (int i=0;i<list.length;i++)
			  s.writeObject(list[i]);
	}
	private synchronized void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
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
   
    public static void main(String[] args)throws Exception{
		if (args.length!=0){
			if (args[0].toLowerCase().equals("exp")){
				if (args.length==1){
					System.err.println("Usage : java jcx.db.talk exp mssql (host) (id) (pwd) (sid) (dmp_file) [cfg_file]");
					return ;
				}
				String cfg_file=null;
				if (args.length==8)cfg_file=args[7];
				talk talk1=new talk(args[1],args[2],args[3],args[4],args[5]);				
				talk1.backup(convert.replace(args[6],"%YYYYmmdd%",datetime.getToday("YYYYmmdd")),cfg_file);
				return;
			}else if (args[0].toLowerCase().equals("expsql")){
				if (args.length==1){
					System.err.println("Usage : java jcx.db.talk expsql mssql (host) (id) (pwd) (sid) (dmp_file) [cfg_file]");
					return ;
				}
				String cfg_file=null;
				if (args.length==8)cfg_file=args[7];
				talk talk1=new talk(args[1],args[2],args[3],args[4],args[5]);				
				talk1.backupsql(convert.replace(args[6],"%YYYYmmdd%",datetime.getToday("YYYYmmdd")),cfg_file);
				return;
			}else if (args[0].toLowerCase().equals("imp")){
				if (args.length==1){
					System.err.println("Usage : java jcx.db.talk imp mssql (host) (id) (pwd) (sid) (dmp_file) [cfg_file]");
					return ;
				}
				String cfg_file=null;
				if (args.length>=8)cfg_file=args[7];
				talk talk1=new talk(args[1],args[2],args[3],args[4],args[5]);				
				talk1.restore(convert.replace(args[6],"%YYYYmmdd%",datetime.getToday("YYYYmmdd")),cfg_file);
				return;
			}else if (args[0].toLowerCase().equals("scheme")){
				if (args.length==1){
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
}
