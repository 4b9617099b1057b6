package jcx.db;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import jcx.util.datetime;

public class talk implements java.lang.Runnable , java.io.Serializable {
   //連接參數
   static Vector history = new Vector ();
   static String db_type   = p1.getProperty("type"    ,"sybase");
   static int array_size = getArraySize();
   //執行次數
   public static long sql_count=0;
   static int  retry_count = 2;
   //應用程式啟動時,初始化的動作
   static Connection  [] cons  =new Connection  [max_connections];
   static Statement   [] stats =new Statement   [max_connections];
   static int         [] flags =new int [max_connections];
   static String      [] data  =new String[max_connections];
   //連接參數
   int sql_timeout=1200;
   public String  f_db_type="",f_ip="",f_UID="",f_PWD="",f_port="",f_sid="";
   int f_max_connections=3;
   //引用Pool的參數
   public Connection[] conPool=null;
   Statement       []  statPool   ;
   public int         [] flagPool   =null;
   public String      [] dataPool   =null;
   long [] time_stampPool=null;
   //動態參數
   String  log_table=null;
   boolean smart_mode=false;
   //在單機連線時
   private Statement statement =null;
   //連線狀況
   long lastTime=new Date().getTime();
   boolean timeout=false;//交易逾時旗標
   static Hashtable LOG_TABLE=getLogTable();
   //類型
   String [] []TYPES=null;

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
                     if(f_db_type.equals("AS400")){
                         try{
                           conPool[no].setAutoCommit(true);
                         }catch(Exception x){ }
                         statPool[no].setQueryTimeout(sql_timeout*1000);
                       }else{
                        statPool[no].setQueryTimeout(sql_timeout);
                       }
                 }catch(Exception x){ }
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
    public static String [] getTables(String pattern,String cfg_file)throws Exception{
      String []tables;
      String []tmp;
      java.sql.ResultSet rs ;
      String [] types={"TABLE"};
      int i;
      if(pattern.length()==0) pattern=null;
      //單機
      int curPos=0;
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
         release(curPos);
         throw x;
      }catch(Exception z){
         release(curPos);
         throw z;
      }
    }
   //判斷Insert,Update,Delete
   private void log_parser(String id,String func_name,String sql,int seqNo,Statement stat,Vector vts){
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
           if(s[pos].equalsIgnoreCase("into")) pos++;
           table_name=s[pos];
           if((LOG_TABLE.size()!=0)&&(LOG_TABLE.get(table_name)==null)) return;
           pos++;
           vst=new Vector();
           while(!s[pos].equalsIgnoreCase("values")) vst.addElement(s[pos++]);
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
            while(!s[pos].equalsIgnoreCase("where") ){
                  sqlX=s[pos];
                  i=0;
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
                 tmp=field_name;
                 if(i!=-1) tmp=sql.substring(i) ;
                 java.sql.ResultSet rs = stat.executeQuery(
                   sqlX.substring(0,sqlX.length()-1)+" from "+table_name+" "+tmp);
                 java.sql.ResultSetMetaData rmd=rs.getMetaData();
                 i=rmd.getColumnCount();
                 if(rs.next())
                     for(int k=1;k<=i;k++) previous.put(fields.elementAt(k-1),rs.getString(k));
                 rs.close();
                 }catch(Exception e){
                 System.err.println("Can not get previous value");
                 e.printStackTrace();
                 }
           }
           if(field_name.length()>100) field_name=field_name.substring(0,97)+"...";
           for(i=0;i<fields.size();i++){
               String field="."+(String)fields.elementAt(i) ;
               sqlX=(String)values.elementAt(i);
               String key=(String)previous.get(fields.elementAt(i));
               if(key==null) key="NULL";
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
    public static synchronized String [][] getColumns(String tname,String cfg_file)  throws  java.io.IOException{
      String [][] sa;
      java.sql.ResultSet rs ;
      java.sql.ResultSetMetaData rmd;
      int i;
      //單機
      int curPos=0;
      if(!db_type.equals("sybase")&&!db_type.equals("mssql")){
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
          release(curPos);
          return   new String[0][0];
        }catch(Exception z){
          System.out.println(z.toString());
          release(curPos);
          return   new String[0][0];
        }
      }
      try{
        curPos=getStatement(cfg_file);
        data[curPos]=datetime.getToday()+"  "+datetime.getTime("h:m:s")+" : getColumns";
        java.sql.PreparedStatement ps=cons[curPos].prepareStatement("select name,usertype,(select name from systypes where usertype=syscolumns.usertype),prec,scale,length from syscolumns where id=(select id from sysobjects where name=? and type='U') order by colid");
        ps.setString(1,tname);
        rs =          ps.executeQuery();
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
        release(curPos);
        return   new String[0][0];
      }catch(Exception z){
        System.out.println(z.toString());
        release(curPos);
        return   new String[0][0];
     }
   }
   //補字
   public String space(String orgstring,int len){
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
        if(TYPES!=null) return TYPES;
     int stat=-1;
     try{
         Vector vts=new Vector();
         stat=getStatementFromPool();
         ResultSet rs=conPool[stat].getMetaData().getTypeInfo();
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
        return TYPES;
     }catch(SQLException x){
       x.printStackTrace();
       release(stat);
       throw x;
    }catch(ClassNotFoundException c){
       release(stat);
       c.printStackTrace();
       throw c;
   }
  }
  //刪除不需要的Connection
  private boolean flush_connectionPool(){
      int i;
      for(i=0;i<f_max_connections;i++)
         if(flagPool[i]==0){
           return true;
         }else{
           if(new Date().getTime() - time_stampPool[i]> sql_timeout){
             flagPool[i]=0;
             dataPool[i]="";
             return true;
           }
         }
      return false;
  }
  //單機執行
  public int execute(String sql) throws SQLException{
    if(timeout) throw new SQLException("Talk Transaction Timeout!");
    lastTime=new Date().getTime();
    return statement.executeUpdate(sql);
  }
  //取得字元編碼設定
  static String getClientEncoding(){
    return System.getProperty("file.encoding","8859_1");
  }
  static boolean isMS950(){
    if(System.getProperty("file.encoding","8859_1").equals("MS950")) return true;
    return false;
  }
  public static Vector getHistory(){
    return history;
  }
  //JDK版本為1.5以上嗎?
  static boolean isJdk15_plus(){
    String jdkVersion=System.getProperty("java.version","1.1");
    if(jdkVersion.startsWith("1.1")  ||
       jdkVersion.startsWith("1.2")  ||
       jdkVersion.startsWith("1.3")  ||
       jdkVersion.startsWith("1.4") )
      return false;
    return true;
  }
}
