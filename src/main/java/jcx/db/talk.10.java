package jcx.db;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import jcx.util.crypt;
import jcx.util.datetime;

/**
 * talk
 * The main class for accessing DB
 */
public class talk implements Runnable,Serializable {
  /**
   * Any value above 0 makes every query call insert_history.
   */
  static int history_size=100;
  static Properties p1=getParam("talk.cfg");
  public static long sql_count=0;

    static Vector talks=new Vector();
  Thread thread;

    // shared connection pool
    static Connection[] cons=new Connection[max_connections];
    static int[] flags=new int[max_connections];
    static String[] data=new String[max_connections];
    int sql_timeout=1200;
    static boolean MS950_encoding=isMS950();
    String  transactionIsolation=null;
  public String f_db_type="",f_ip="",f_UID="",f_PWD="",f_port="",f_sid="";
    String client_enc="8859_1";
    boolean enable_transaction=true;
    public String f_comment="";
    int f_max_connections=3;
    int f_need_convert_code=0;
    public Connection[] conPool=null;
    Statement[]  statPool=null;
    long[]       lastTimePool=null;
   public int[]          flagPool =null;
   public String[] dataPool = null;
    long[] time_stampPool=null;
    boolean auto_trim=false;
    String log_table=null;
    public String obj_id="";
    private Connection connection=null;
    private Statement statement=null;
    int AutoClose_timeout=60000;
    long lastTime=new Date().getTime();
    boolean timeout=false;
    public static boolean debug=true;
    Vector background_datas=new Vector();
    boolean show_column_remark=true;
    int mode=0;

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
        String max=prop.getProperty(f_db_type+".max_connection","10");
        if(max==null) max=prop.getProperty("max_connection","10");
        try{
          f_max_connections=Integer.parseInt(max);
        }catch(Exception e){}
        String tout=prop.getProperty(f_db_type+".timeout");
        if(tout==null) tout=prop.getProperty("timeout","1200");
        try{
          sql_timeout=Integer.parseInt(tout);
        }catch(Exception e){}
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
      try{
        sql_timeout=Integer.parseInt(isolation);
      }catch(Exception e){}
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
        if(f_db_type.equals("dbf")){
          client_enc=getClientEncoding();
          if(MS950_encoding) return;
          f_need_convert_code=3;
          return;
        }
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
      mode=1;
      connection=getConnection1(p1);
      connection.setAutoCommit(false);
      statement=connection.createStatement();
      thread=new Thread(this);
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
      	 Thread th= new tc(this,m_ht);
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
          	 Thread th= new tc(this,m_ht);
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

}
