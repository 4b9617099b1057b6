package jcx.db;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import jcx.util.datetime;

public class talk implements Runnable, Serializable {
    static int history_size = 100;
    public String f_db_type = "";
    String client_enc = "8859_1";
    int f_need_convert_code = 0;
    public Connection[] conPool = null;
    Statement[] statPool = null;
    long[] lastTimePool = null;
    public int[] flagPool = null;
    public String[] dataPool = null;
    long[] time_stampPool = null;
    int AutoClose_timeout = 1000*60;
    String server_enc = "MS950";
    public static boolean debug = true;

    public int schemeFromPool(String data_type, String dbname, boolean create) throws java.sql.SQLException, Exception {
        File fin = new File(dbname);
        if (!fin.exists()) throw new SQLException(dbname + " not found!");
        FileInputStream fon = new FileInputStream(fin);
        int r = schemeFromPool(data_type, fon, create, "");
        fon.close();
        return r;
    }
    public int schemeFromPool(String data_type, InputStream sin, boolean create, String creator) throws java.sql.SQLException, Exception {
        Date date_start = new Date(), date_end = new Date();
        int r = 0,ip = 0; String lsql = "";
        int affected = 0;
        try {
            ip = getStatementFromPool();
            dataPool[ip] = datetime.getToday() + "  " + datetime.getTime("h:m:s") + " : " + data_type;
            time_stampPool[ip] = (new java.util.Date()).getTime();
            Statement s = statPool[ip];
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
                database_name = (String) li.elementAt(0);
                tname = (String) li.elementAt(1);
            }
            DataInputStream dis = new DataInputStream(sin);
            byte[] cpbs = new byte[dis.readInt()];
            dis.readFully(cpbs);
            byte[] ss = decompress(cpbs);
            Hashtable data = (Hashtable)getObjectFromBytes(ss);
            meta = conPool[ip].getMetaData();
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
                execFromPool(createsql2 + ")");
            } else {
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
            flagPool[ip] = 0;
            lastTimePool[ip] = (new java.util.Date()).getTime();
            if (history_size>0)
                insert_history(data_type, "",""+affected+" rows" ,date_start,date_end);
            return r;
        } catch (SQLException sqle) {
            try {
                java.lang.System.out.println(lsql);
            } catch (Exception er) { java.lang.System.out.println(data_type); }
            sqle.printStackTrace(java.lang.System.out);
            dataPool[ip] = "error:"+sqle.getMessage() + "\r\n" + dataPool[ip];
            releasePool(ip);
            if (history_size>0)
                insert_history(data_type, "",""+sqle+"" ,date_start,date_end);
            throw new SQLException(data_type + "\r\n"+sqle);
        } catch (Exception e) {
            try {
                e.printStackTrace(java.lang.System.out);
                dataPool[ip] = "error:"+e.getMessage() + "\r\n" + dataPool[ip];
                releasePool(ip);
                if (history_size>0)
                    insert_history(data_type, "",""+e+" " ,date_start,date_end);
            } catch (Exception er) { }
            throw e;
        }
    }

    public Vector callFromPool(String data_type,Vector params) throws java.sql.SQLException, Exception {
        if (debug) java.lang.System.err.println("call "+data_type);
        Date date_start = new Date(), date_end = new Date();
        int r = 0,ip = 0;
        int affected = 0;
        try {
            ip = getStatementFromPool();
            dataPool[ip] = datetime.getToday() + "  " + datetime.getTime("h:m:s") + " : call " + data_type;
            time_stampPool[ip] = (new java.util.Date()).getTime();
            Statement s = statPool[ip];
            if (f_need_convert_code >= 2) data_type = pre_convert_code(data_type);
            String patten = "(?";
            String args;
            if (params.size() != 0) {
                for (int x = 1;x < params.size() ;x++) patten +=",?";
                args = patten + ")";
            } else {
                args = "";
            }
            CallableStatement cstm = conPool[ip].prepareCall("{call "+data_type+ args+"}");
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
                        if (f_need_convert_code ==1 || f_need_convert_code ==3) r2 = convert_code(r2);
                        params.setElementAt(r2,x);
                    }
                    else if (remote_type.equalsIgnoreCase("[int]"))
                        params.setElementAt(new Integer(cstm.getInt(x+1)),x);
                    else if (remote_type.startsWith("[") && remote_type.endsWith("]")) {
                        params.setElementAt((Object)cstm.getObject(x+1),x);
                    }
                }
            }
            try { if (rs!= null) rs.close();  } catch (java.lang.Exception e) {  }
            date_end = new java.util.Date();
            if (rs!= null)  rs.close();
            flagPool[ip] = 0;
            lastTimePool[ip] = (new java.util.Date()).getTime();
            if (history_size>0)
                insert_history(data_type, "", "" + affected + " rows", date_start, date_end);
            return params;
        } catch (SQLException sqle) {
            try {
                java.lang.System.out.println("call "+data_type);
            } catch (Exception er) { java.lang.System.out.println("call "+data_type); }
            sqle.printStackTrace(java.lang.System.out);
            dataPool[ip] = "error:"+sqle.getMessage() + "\r\n" + dataPool[ip];
            releasePool(ip);
            if (history_size>0)
                insert_history(data_type, "", "" + sqle + "", date_start,date_end);
            throw sqle;
        } catch (Exception e) {
            dataPool[ip] = "error:"+e.getMessage() + "\r\n" + dataPool[ip];
            releasePool(ip);
            if (history_size>0)
                insert_history(data_type, "", ""+e+" ", date_start,date_end);
            throw e;
        }
    }

    public synchronized String[][] getSqlTypes() throws java.sql.SQLException, java.lang.ClassNotFoundException {
        int ip = 0;
        try {
            ip = getStatementFromPool();
            conPool[ip].setAutoCommit(true);
            java.sql.DatabaseMetaData dmd = conPool[ip].getMetaData();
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
            flagPool[ip] = 0;
            lastTimePool[ip] = (new java.util.Date()).getTime();
            if (f_need_convert_code ==1 || f_need_convert_code ==3) tmps = convert_code(tmps);
            return tmps;
        } catch (java.sql.SQLException sqle) {
            release(ip);
            sqle.printStackTrace();
            throw sqle;
        } catch (java.lang.ClassNotFoundException cnfe) {
            release(ip);
            cnfe.printStackTrace();
            throw cnfe;
        }
    }
    private String convert_code(String s) {
        if (s == null) s="";
        try {
            s = new String(s.getBytes(client_enc),server_enc);
        } catch (UnsupportedEncodingException e) {
        } catch (NullPointerException e) {  }
        return s;
    }
    private String[] convert_code(String[] ss) {
        for (int x = 0;x < ss.length ;x++) {
            try {
                ss[x] = new String(ss[x].getBytes(client_enc),server_enc);
            } catch (UnsupportedEncodingException e) {
            } catch (NullPointerException e) {  }
        }
        return ss;
    }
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
    public void setTimeout(int aa) { AutoClose_timeout = aa; }
    public int getTimeout() { return AutoClose_timeout; }
}
