package jcx.db;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import jcx.util.crypt;

import unnamed.bdata;

public class talk implements Runnable, Serializable {

  static Hashtable cfg_hash = new Hashtable(); //存放配置文件的信息
  static Vector history = new Vector();
  static int history_size=100;
  static String db_type = p1.getProperty("type", "sybase");
  /**
   * 数组初始行数
   */
  static int array_size=getArraySize();

  static Vector talks=new Vector();//存放所有talk对象

  static Hashtable ALL_TALK=new Hashtable();  // 存放所有的连接池

  public String f_db_type="";
  public String f_UID="";
  public String f_comment="";

  /*是否需要转码，默认不转码*/
  int f_need_convert_code=0;

  public Connection[] conPool=null;
  Statement[]  statPool=null;
  long[] lastTimePool=null;
  public int[] flagPool=null;  //是否已经释放
  public static boolean debug = true; //是否显示错误信息
  boolean show_column_remark = true; //是否显示列说明
  public static Vector top_ten = new Vector(); //耗时最长的10条记录
  
  private static Properties getParam(String cfg){
		if(cfg_hash.get(cfg)!=null){
		  return (Properties) cfg_hash.get(cfg);
		}
		Properties p1 = new Properties();
	 	try{
		  File ft = new File(cfg);
		  if(!ft.exists()){
		    if(!cfg.equals("talk.cfg"))System.out.println("  Config file "+cfg+" not exists!");
		    p1.put("ip","127.0.0.1");
		    p1.put("uid","iv");
		    p1.put("pwd","iv");
		    p1.put("log","0");
		  } else {
		    FileInputStream fis = new FileInputStream(ft);
		    p1.load(fis);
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
		    rs=conPool[index].getMetaData().getTables(null,null,name,null);
		  } else {
		    rs=conPool[index].getMetaData().getTables(null,null,name,types);
		  }
		  int MAX_ARRAY_SIZE = array_size;
		  int cnt=0;
		  allow=new String[MAX_ARRAY_SIZE];
		  while(rs.next()){
		    String db_user=rs.getString(2);
		    String table_name=rs.getString(3);
		    if(db_user==null)db_user="";
		    if(db_user.equals("dbo"))db_user="";
		    if(db_user.length()!=0) table_name=db_user+"."+table_name;
		    try{
		      allow[cnt]=""+table_name;
		    }catch(java.lang.ArrayIndexOutOfBoundsException dddd){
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
          if(db_type.equals("oracle") && array[i][2].equals("DATE")){
            array[i][5]="24";
          }
        }
      } else { //取普通表的主键和数据类型
        boolean is_column_ok=false;
        boolean need_show_comment = false; //是否已取得列的说明
        if(str.startsWith("[") && str.endsWith("]") ){
          str=str.substring(1,str.length()-1);
        }
        Statement st=statPool[index];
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
        boolean debug=this.debug;
           this.debug = false;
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
      if(f_need_convert_code==1 || f_need_convert_code==3){ //如果需要转码
        array=convert_code(array);
      }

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
    return s==null ? "" : s.replace("'", "''");
  }

 //插入历史记录
  private static void insert_history(String dbname,String hostIP,String thread,Date start_time,Date end_time){
    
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
    return talks;
  }

 //如果需要log,插入信息
   private   synchronized  void  log_file(String user,String function,
                                    String[] sql,int[] time) throws Exception {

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

  public static void putTalk(String name,talk ttt){  //放入所有的连接池
    ttt.f_comment=name; //名字就是key
    ALL_TALK.put(name,ttt);
  }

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
   public void backup(String s1)  throws Exception{
   	backup(s1,null);
   }

   
}
