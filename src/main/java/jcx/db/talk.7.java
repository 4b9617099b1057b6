package jcx.db;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import jcx.util.convert;
import jcx.util.datetime;

public class talk implements Runnable, Serializable{

    static int		history_size=100;	//保持执行历史 record 条

    static int		array_size=getArraySize();	//返回记录集时缺省的二维数组大小

    public String	f_db_type="";	//数据库类型
    public String	f_ip="";	//数据库IP
    public String	f_UID="";	//数据库帐号
    public String	f_PWD="";	//数据库密码
    public String	f_port="";	//数据库口
    public String	f_sid="";	//数据库SID
    int			f_need_convert_code=0;	//是否需要进行code转换  0 : 不需要转换  1,3 : 转换结果  2,3 : 预先转换

    public Connection[]	conPool=null;	//连接池－Connection
    Statement[]		statPool=null;	//连接池－Statement
    long[]		lastTimePool=null;	//连接池-上次的时间
    public int[]	flagPool=null;	//连接池状态
    public String[]	dataPool=null;	//连接池的数据
    long[]		time_stampPool=null;	//连接池本次使用的时间戳
    boolean auto_trim=false;	//auto trim

    private Statement statement=null;

    public static boolean debug=true;
    static boolean jdk15_plus=isJdk15_plus();

    public String[][] queryFromPool(String sql) throws java.sql.SQLException, Exception{
        if(debug) System.err.println("query"+sql);
        java.util.Date startDate=new java.util.Date();
        java.util.Date endDate=new java.util.Date();
        int	i=0;
        int	counter=0;
        int	t=0;

        int temp_array_size=array_size;

        String[][] res=null;

        try{
            i=getStatementFromPool();
            dataPool[i]=(datetime.getToday())+"  "+(datetime.getTime("h:m:s"))+" : "+sql;
            time_stampPool[i]=new java.util.Date().getTime();

            Statement statement=statPool[i];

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
                releasePool(i);
                i=getStatementFromPool();
                dataPool[i]=(datetime.getToday())+"  "+(datetime.getTime("h:m:s"))+" : "+sql;
                time_stampPool[i]=new java.util.Date().getTime();
                resultSet=statPool[i].executeQuery(sql);
            }

            int	column_count=resultSet.getMetaData().getColumnCount();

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

            flagPool[i]=0;
            lastTimePool[i]=new java.util.Date().getTime();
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

            dataPool[i]="error:"+e1.getMessage()+"\r\n"+dataPool[i];

            releasePool(i);

            if(history_size>0) insert_history(sql, "", ""+e1+"", startDate, endDate);
            throw new java.sql.SQLException(sql+"\r\n"+e1);
        }
        catch(Exception e){

            try{
                e.printStackTrace(System.out);

                dataPool[i]="error:"+e.getMessage()+"\r\n"+dataPool[i];
                releasePool(i);
                if(history_size>0) insert_history(sql, "", ""+e+" ", startDate, endDate);
            }
            catch(Exception ee){}

            throw e;
        }

        String[][] result=new String[counter][];
        System.arraycopy(res, 0, result, 0, counter);

        if(f_need_convert_code==1 || f_need_convert_code==3) result=convert_code(result);

        return result;
    }

    public int exportFromPool(String sql, String dest_file, boolean need_key, String condition_sql) throws java.sql.SQLException, Exception{
        FileOutputStream fos=new FileOutputStream(dest_file);
        int r=exportFromPool(sql, fos, need_key, condition_sql);
        fos.close();
        return r;
    }

    public int exportFromPool(String sql, OutputStream fos, boolean need_key, String condition_sql) throws java.sql.SQLException, Exception{
        if(condition_sql==null) condition_sql="";
        java.util.Date startDate=new java.util.Date();
        java.util.Date endDate=new java.util.Date();
        int	i=0;
        int	counter=0;
        int	t=0;

        int temp_array_size=2000;	//rows per written block

        String[][] res=null;

        try{
            i=getStatementFromPool();
            dataPool[i]=(datetime.getToday())+"  "+(datetime.getTime("h:m:s"))+" : "+sql;
            time_stampPool[i]=new java.util.Date().getTime();

            Statement statement=statPool[i];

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
            DatabaseMetaData dmd=conPool[i].getMetaData();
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
                releasePool(i);
                i=getStatementFromPool();
                dataPool[i]=(datetime.getToday())+"  "+(datetime.getTime("h:m:s"))+" : "+sql;
                time_stampPool[i]=new java.util.Date().getTime();
                resultSet=statPool[i].executeQuery("select * from "+sql+" "+condition_sql);
            }

            int	column_count=resultSet.getMetaData().getColumnCount();

            BufferedOutputStream bosfos=new BufferedOutputStream(fos);
            DataOutputStream dosfos=new DataOutputStream(bosfos);

            String[] tt=new String[column_count];
            for(int ii=0; ii<column_count; ii++){
                tt[ii]=(String)dt[ii][5];
            }
            boolean[] is_identity=new boolean[column_count];
            for(int ii=0; ii<column_count; ii++){
                if( ( ((String)dt[ii][5]).toLowerCase().indexOf("identity") )!=-1){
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
            while(resultSet.next()){
                try{
                    for(int ii=1; ii<=column_count; ii++){
                        res[t][ii-1]=resultSet.getString(ii);
                    }
                }
                catch(ArrayIndexOutOfBoundsException ae){
                    //block full: write it out and start a new one
                    if(f_need_convert_code==1 || f_need_convert_code==3) res=convert_code(res);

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
            dosfos.flush();

            resultSet.close();

            endDate=new java.util.Date();

            flagPool[i]=0;
            lastTimePool[i]=new java.util.Date().getTime();
            if(history_size>0) insert_history(sql, "", ""+t+" rows", startDate, endDate);
        }
        catch(java.sql.SQLException e1){
            try{
                System.out.println(sql);
            }
            catch(Exception e2){
                System.out.println(sql);
            }
            e1.printStackTrace(System.out);

            dataPool[i]="error:"+e1.getMessage()+"\r\n"+dataPool[i];

            releasePool(i);
            if(history_size>0) insert_history(sql, "", ""+e1+"", startDate, endDate);
            throw new java.sql.SQLException(sql+"\r\n"+e1);
        }
        catch(Exception e){
            try{
                e.printStackTrace(System.out);

                dataPool[i]="error:"+e.getMessage()+"\r\n"+dataPool[i];
                releasePool(i);
                if(history_size>0) insert_history(sql, "", ""+e+" ", startDate, endDate);
            }
            catch(Exception ee){}

            throw e;
        }

        return counter;
    }

    public int exportSQLFromPool(String sql, OutputStream fos, boolean need_key, String condition_sql) throws java.sql.SQLException, Exception{
        if(condition_sql==null) condition_sql="";
        java.util.Date startDate=new java.util.Date();
        java.util.Date endDate=new java.util.Date();
        int	i=0;
        int	counter=0;
        int	t=0;

        try{
            i=getStatementFromPool();
            dataPool[i]=(datetime.getToday())+"  "+(datetime.getTime("h:m:s"))+" : "+sql;
            time_stampPool[i]=new java.util.Date().getTime();

            Statement statement=statPool[i];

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
            DatabaseMetaData dmd=conPool[i].getMetaData();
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
                releasePool(i);
                i=getStatementFromPool();
                dataPool[i]=(datetime.getToday())+"  "+(datetime.getTime("h:m:s"))+" : "+sql;
                time_stampPool[i]=new java.util.Date().getTime();
                resultSet=statPool[i].executeQuery("select * from "+sql+" "+condition_sql);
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

            flagPool[i]=0;
            lastTimePool[i]=new java.util.Date().getTime();
            if(history_size>0) insert_history(sql, "", ""+t+" rows", startDate, endDate);
        }
        catch(java.sql.SQLException e1){
            try{
                System.out.println(sql);
            }
            catch(Exception e2){
                System.out.println(sql);
            }
            e1.printStackTrace(System.out);

            dataPool[i]="error:"+e1.getMessage()+"\r\n"+dataPool[i];

            releasePool(i);
            if(history_size>0) insert_history(sql, "", ""+e1+"", startDate, endDate);
            throw new java.sql.SQLException(sql+"\r\n"+e1);
        }
        catch(Exception e){
            try{
                e.printStackTrace(System.out);

                dataPool[i]="error:"+e.getMessage()+"\r\n"+dataPool[i];
                releasePool(i);
                if(history_size>0) insert_history(sql, "", ""+e+" ", startDate, endDate);
            }
            catch(Exception ee){}

            throw e;
        }

        return counter;
    }

    public Connection getConnectionFromPool() throws java.sql.SQLException, ClassNotFoundException{
        return getConnection2(this, f_db_type, f_ip, f_port, f_UID, f_PWD, f_sid);
    }

    public String[] getTablesFromPool(String type) throws java.sql.SQLException, ClassNotFoundException{
        return getObjectsFromPool(type, "TABLE");
    }

}
