package jcx.db;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class talk implements Runnable, Serializable{

	static int history_size = 100;
	static String encoding=getClientEncoding();
	static Hashtable ALL_TALK = new Hashtable();
	static Connection cons[]=new Connection[max_connections];
	static Statement  stats[]=new Statement[max_connections];
	static int flags[]=new int[max_connections];
	static String  data[]=new String[max_connections];
	static long time_stamp[]=new long[max_connections];

	static Hashtable POOLS = new Hashtable();
	public String f_db_type="";
	public String f_ip="";
	public String f_UID="";
	public String f_PWD="";
	public String f_port="";
	public String f_sid="";
	boolean enable_transaction=true;
	int f_need_convert_code=0;



	public Connection conPool[]=null;
	Statement statPool[]=null;
	long lastTimePool[]=null;
	public int flagPool[]=null;
	public String dataPool[]=null;
	long time_stampPool[]=null;
	String log_table=null;
	private Statement statement=null;
	public static boolean debug=true;

	public int []execFromPool(String sql[]) throws SQLException ,Exception
	{
		return execFromPool(null, null, sql);
	}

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

					StringTokenizer st = new StringTokenizer(sign,":");
					while (st.hasMoreTokens()){
						vAPKG.addElement(st.nextToken());
					}

					Object  argValue[] = new java.lang.Object[4];
					argValue[0] = new StringBuilder().append("http://").append(vAPKG.elementAt(4)).append("/mwserver/mw_verify.aspx").toString();
					argValue[1] = vAPKG.elementAt(5).toString();
					argValue[2] = vAPKG.elementAt(2).toString();
					argValue[3] = vAPKG.elementAt(3).toString();

					Class c = Class.forName("ecom.sec.mwServerHTTP");
					Object o = c.newInstance();

					Class argType[]= new Class[4];
					argType[0] = Class.forName("java.lang.String");
					argType[1] = Class.forName("java.lang.String");
					argType[2] = Class.forName("java.lang.String");
					argType[3] = Class.forName("java.lang.String");

					int errid = (Integer) c.getMethod("VerifySign", argType).invoke(o, argValue);
					if(errid != 0){
						Object errmsg=c.getMethod("getErrorMsg").invoke(o);
						throw new SQLException(new StringBuilder().append("eCom verify sign error:").append(errmsg).toString());
					}else{
						Object account=c.getMethod("getAccount").invoke(o);
						if(!account.toString().equals(app)){
							throw new SQLException(new StringBuilder().append("eCom verify sign error:帳號不符合(").append(account.toString()).append("!=").append(app).append(")").toString());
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
				if( enable_transaction && sql.length !=1 ) conPool[poolID].setAutoCommit(false);
			}catch(Exception e){
				releasePool(poolID);
				poolID=getStatementFromPool();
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
				msg.append(new StringBuffer().append(jcx.util.datetime.getToday()).append("  ").append(jcx.util.datetime.getTime("h:m:s")).append(" : ").toString());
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
			dataPool[poolID]=new StringBuffer().append("error:").append(e.getMessage()).append("\r\n").append(dataPool[poolID]).toString();
			if( enable_transaction ){
				conPool[poolID].rollback();
				conPool[poolID].setAutoCommit(true);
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
				System.out.println((logObject));
			}
			e.printStackTrace(System.out);
			throw new SQLException(new StringBuffer().append(errSQL).append("\r\n").append(e).toString());
		} catch ( Exception e )
		{
			dataPool[poolID]=new StringBuffer().append("error:").append(e.getMessage()).append("\r\n").append(dataPool[poolID]).toString();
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
				System.out.println((logObject));
			}
			System.out.println(e.toString());
			throw e;
		}
	}

	public static Object removeTalk(String obj){
		return ALL_TALK.remove(obj);
	}

	private synchronized static String[][] odbc_q(String obj, String sql, int a, String b){
		return query(obj, sql, a, b);
	}

	public String execFromPool(String sql) throws SQLException ,Exception
	{
		return execFromPool(null, null, sql);
	}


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
			msg.append(new StringBuffer().append(jcx.util.datetime.getToday()).append("  ").append(jcx.util.datetime.getTime("h:m:s")).append(" : ").toString());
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
					msg.append(new StringBuffer().append(jcx.util.datetime.getToday()).append("  ").append(jcx.util.datetime.getTime("h:m:s")).append(" : ").toString());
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
				insert_history(sql, "", new StringBuffer().append("").append(update_count).append("").toString(), t1, t2);
			}


		} catch ( SQLException e )
		{
			dataPool[poolID]=new StringBuffer().append("error:").append(e.getMessage()).append("\r\n").append(dataPool[poolID]).toString();
			releasePool(poolID);
			if ( history_size > 0 ) {
				insert_history(sql, "", new StringBuffer().append("").append(e).append("").toString(), t1, t2);
			}
			try {
				System.out.println(new String(sql.getBytes(encoding)));
			} catch ( Exception epx ) {
				System.out.println((sql));
			}
			e.printStackTrace(System.out);
			e1=new SQLException(new StringBuffer().append(sql).append("\r\n").append(e).toString());
		} catch ( Exception e )
		{
			dataPool[poolID]=new StringBuffer().append("error:").append(e.getMessage()).append("\r\n").append(dataPool[poolID]).toString();
			releasePool(poolID);
			if ( history_size > 0 ) {
				insert_history(sql, "", new StringBuffer().append("").append(e).append("").toString(), t1, t2);
			}
			try {
				System.out.println(new String(sql.getBytes(encoding)));
			} catch ( Exception epx ) {
				System.out.println((sql));
			}
			System.out.println(e.toString());
			e1=e;
		}
		if(e1 != null){
			throw e1;
		}
		return String.valueOf(update_count);
	}

	public boolean pingServerFromPool() throws SQLException ,ClassNotFoundException{
		boolean ok=true;
		Connection conn =getConnection2(this,f_db_type,f_ip,f_port,f_UID,f_PWD,f_sid);

		String jdbc_version="";
		try{
			DatabaseMetaData md=conn.getMetaData();
			jdbc_version = new StringBuffer().append(md.getDriverName()).append(":").append(md.getDriverVersion()).toString();
		}catch(Exception e){
		}
		conn.close();
		if(jdbc_version.length() != 0){
			throw new SQLException(new StringBuffer().append("JDBC VERSION:").append(jdbc_version).toString());
		}

		return ok;
	}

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
}
