package jcx.db;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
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
import java.util.StringTokenizer;
import java.util.Vector;

import jcx.util.convert;
import jcx.util.datetime;
import jcx.util.format;

public class talk implements Runnable, Serializable {

  static int history_size =100;
  
  static Properties p1 = getParam("talk.cfg");
  static String db_type = talk.p1.getProperty("type","sybase");
  static String encoding= getClientEncoding();
  
    public String f_db_type="";
    int f_need_convert_code=0;

  public Connection[] conPool = null;
  Statement[] statPool = null;
  long[] lastTimePool = null;
  public int[] flagPool = null;
  public String[] dataPool = null;
  long[] time_stampPool = null;

  static Hashtable sql_type_number = get_sql_type_number();

  private Statement statement = null;
  
  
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
      String command2 =command;
      String config_name="";
      if( command.indexOf(":")>0 ) {
        config_name =command.substring(command.indexOf(":")+1);
        command2 =command.substring(0,command.indexOf(":"));
      }
      boolean is_unicode=false;
      Properties _config=getParam(param_file);
      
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


      String def_encoding1 = "MS950";
      String encoding1 =_config.getProperty("encoding1",def_encoding1);
      String encoding2 =_config.getProperty("encoding2",encoding);
	    try{
  	    if( is_unicode )
  	      sql = new String(sql.getBytes(encoding2),encoding1);
      }catch( Exception e ){
        e.printStackTrace();
      }      
     
      String msg[][]=new String[][] {};
      if( command2.equals("selectx") || command2.equals("select") ) {

          if( db_type.equals("odbc") || db_type.equals("ACCESS") ) {  // ODBC 與 ACCESS 經由 odbc_q 查詢
            msg=odbc_q(sql,config_name,0,param_file);
          } else {
            msg=query(sql,config_name,0,param_file);
          }
      }
        
	    try{
  	    if( is_unicode ) {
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
        return transfer( srcSql,dstTableName, aSrc_jdbc_driver,aSrc_url,aSrc_user,aSrc_pass,aSrc_cansrc,aSrc_formsrc, aDst_jdbc_driver,aDst_url,aDst_user,aDst_pass,aDst_cansrc,aDst_formsrc,null,null);
    }    
    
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
          src_con.close();
          throw e;
        }
        int rows = 1;
        ResultSet src_rs=null;
        StringBuffer sb=new StringBuffer();
                        
        try {

          Statement src_st = src_con.createStatement();
          Statement dst_st = dst_con.createStatement();
          String[] srcSqls ={srcSql};
          String[] dstTableNames={dstTableName};
          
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
              rows=0;
              src_rs = null;
              try {
                src_rs = src_st.executeQuery(src_sql);
              } catch( Exception e ) {
                System.err.println("select error:"+src_sql);
                continue;
              }
              ResultSetMetaData src_rsmd = src_rs.getMetaData();
              
              int columns= src_rsmd.getColumnCount();
              String[] c_name = new String[ columns + 1];
              String[] quote = new String[ columns + 1];
              
              boolean table_not_found=true;
              

              try {
            	  String catalog=null,schemaPattern=null;
                StringTokenizer st=new StringTokenizer(dstTableName,".");
                String tableNamePattern=st.nextToken();
                if( st.hasMoreTokens() ) {
              	  schemaPattern =st.nextToken();
                }
                  
                if( st.hasMoreTokens() ) {
              	  catalog =st.nextToken();
                }
                  
                ResultSet columns_rs = dst_con.getMetaData().getColumns(catalog,schemaPattern,tableNamePattern,"%");

                int i=0;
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
  
                      if( table_not_found )
                        throw new SQLException();
                
                    } catch( Exception e ) {  // 發生錯誤時代表表格不存在, 這是重新建立表格
        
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

                    if(fromCode!=null && toCode!=null && fromCode!=toCode) {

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
                          System.err.println(err);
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
                        System.err.print(err);
                      }                    
                      if(rows % 1000==0 )
                      System.err.print( dstTableName +" row="+rows+"\r");
                                            rows++;
                                          } //end while
                    }
                    dst_con.commit();
                          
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

    File f = new File(serial_file_name);
    if( !f.exists() )
      throw new SQLException(serial_file_name+" not found!");
    
    FileInputStream fin = new FileInputStream(f);
    int rows=importFromPool(tableName, fin ,create_table,"");
    fin.close();
    return rows;
  }      
  
 public int importFromPool(String serial_file_name,InputStream fin,boolean create_table,String serial_file_name_full ) throws SQLException, Exception {
    Statement src_st  = null;
    int poolidx=0;
    int rows =0;
    int rows1=0;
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
    
      int r1 = dis.readInt();
      int size1 = r1;
      byte[] buf = new byte[ size1 ];      
    
    
    dis.readFully(buf);

      byte[] data= decompress(buf);
     Hashtable h1 = (Hashtable) getObjectFromBytes(data);

      conPool[poolidx].getMetaData();
      
     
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
              int pos_=ctype1.indexOf("(")+1;
              if( col[i][8]==null )
                org_sql +=cname1 +" " +ctype1.substring(0,pos_) +col[i][6]+ctype1.substring(pos_)+",";
              else
                org_sql +=cname1 +" " +ctype1.substring(0,pos_) +col[i][6]+","+ col[i][8]+ctype1.substring(pos_)+",";
            } else
            if( (ctype1_2).equals("DECIMAL") || (ctype1_2).equals("NUMERIC") || (ctype1_2).equals("NUMBER")) {
              if( col[i][8]==null )
                org_sql +=cname1 +" " +ctype1 +"(" +col[i][6]+"),";
              else
                org_sql +=cname1 +" " +ctype1 +"(" +col[i][6]+","+col[i][8]+"),";
            } else {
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
        typ   = System.getProperty("convert."+typ,typ );
        if ( typ.indexOf("(") != -1 ) {
          typ = typ.substring(0,typ.indexOf("("));
        }
        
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
          flagPool[poolidx]=0;
          lastTimePool[poolidx]=new Date().getTime();
          if(history_size>0)
            insert_history(serial_file_name,"",""+rows1+" rows",bgn,end);
          return rows;
        }
        int size=r;
        buf = new byte[ size ];      
        dis.readFully(buf);
        
        data= decompress(buf);
        String[][] val = (String[][]) getObjectFromBytes(data);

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
            
            
          rows+=src_st.executeUpdate(sql_);
        }
        System.out.print("\r---Import "+space(serial_file_name+" "+serial_file_name_full,40)+format.format(rows,"99,999,999")+" rows");
      }
    } catch ( SQLException err ) {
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
  

}
