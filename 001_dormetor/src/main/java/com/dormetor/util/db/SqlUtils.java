package com.dormetor.util.db;

import com.dormetor.util.Log;
import com.dormetor.util.Utilities;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

/**
 * SQL utilities
 */
public class SqlUtils {

    /**
     * SQL-format a Java Objet
     * 
     * @param obj
     * @return
     */
    public static String convert(Object obj) {
        // booleans are stored as 1 or 0
        if (obj instanceof Boolean) return ((Boolean) obj).booleanValue() ? "1" : "0";
        if (obj instanceof Date) {
            Date date = (Date) obj;
            return Utilities.format(date, "yyyy-MM-dd");
        }
        // a quote is doubled, which MySQL and SQLite both read back as one quote
        return obj.toString().replace("\\", "\\\\").replace("'", "''");

    }

    /**
     * show colonnes et type
     * 
     * @param conn
     * @param table
     * @throws SQLException
     */
    public static void showColumnsInfo(Connection conn, String table) throws SQLException {

        ResultSet rsColumns = null;

        int count;
        Statement cst = conn.createStatement();
        try {
            ResultSet cs = cst.executeQuery("select count(*) from " + table);
            cs.next();
            count = cs.getInt(1);
            cs.close();
        } finally {
            cst.close();
        }

        DatabaseMetaData meta = conn.getMetaData();
        rsColumns = meta.getColumns(null, null, table, null);
        try {
        while (rsColumns.next()) {
            String column = rsColumns.getString("COLUMN_NAME");
            String type = rsColumns.getString("TYPE_NAME");

            int ccount;
            Statement st = conn.createStatement();
            try {
                ResultSet rs = st.executeQuery("select count(*) from " + table + " where " + column + " is null");

                rs.next();

                ccount = rs.getInt(1);
                rs.close();
            } finally {
                st.close();
            }
            System.out.println("column=" + column + " type=" + type + " all null=" + (count - ccount == 0));

        }
        } finally {
            rsColumns.close();
        }

    }

    /**
     * return true if this table exists in this database
     * 
     * @param conn
     * @param table
     * @return
     * @throws SQLException
     */
    public static boolean hasTable(Connection conn, String table) throws SQLException {
        DatabaseMetaData meta = conn.getMetaData();
        ResultSet rs = meta.getTables(null, null, table, null);
        boolean has = rs.next();
        rs.close();
        return has;
    }

    /**
     * return true if column exists in table in this database
     * 
     * @param conn
     * @param table
     * @param column
     * @return
     */
    public static boolean hasColumn(Connection conn, String table, String column) throws SQLException {
        if (getColumnMetaData(conn, table, column) != null) return true;
        return false;
    }

    /**
     * 
     * @param conn
     * @param table
     * @param column
     * @throws SQLException
     */
    public static void dropColumn(Connection conn, String table, String column) throws SQLException {
        if (isSqlite(conn)) return;

        exec(conn, "alter table " + table + " drop column " + column);
    }

    /**
     * 
     * @param conn
     * @param table
     * @param column
     * @param type
     * @throws SQLException
     */
    public static void createColumn(Connection conn, String table, String column, String type) throws SQLException {
        exec(conn, "alter table " + table + " add column " + column + " " + type);
    }

    /**
     * 
     * @param conn
     * @param table
     * @param column
     * @param newColumn
     * @param type
     * @throws SQLException
     */
    public static void changeColumn(Connection conn, String table, String column, String newColumn, String type) throws SQLException {        
        if (isSqlite(conn)) {
            if (!column.equals(newColumn)) {

                createColumn(conn, table, newColumn, type);
                exec(conn, "update " + table + " set " + newColumn + " = " + column);

            }
        } else {
            exec(conn, "alter table " + table + " change column " + column + " " + newColumn + " " + type);
        }
    }

    private static boolean isSqlite(Connection conn) {
        String cname = conn.getClass().getName();
        return cname.contains("sqlite");
    }

    /**
     * 
     * @param conn
     * @param request
     * @throws SQLException
     */
    public static void exec(Connection conn, String request) throws SQLException {
        Log.trace("exec '" + request + "'");
        Statement st = conn.createStatement();
        try {
            st.execute(request);
        } finally {
            st.close();
        }
    }

    public static String getColumnType(Connection conn, String table, String column) throws SQLException {
        ColumnMetaData cmd = getColumnMetaData(conn, table, column);
        return cmd == null ? null : cmd.getFullType();
    }

    
    /**
     * 
     * @param conn
     * @param table
     * @param column
     * @return null if no column
     * @throws SQLException
     */
    private static ColumnMetaData getColumnMetaData(Connection conn, String table, String column) throws SQLException {
        DatabaseMetaData meta = conn.getMetaData();
        ResultSet rs = meta.getColumns(null, null, table, null);

        // The result set is closed on both returns: one left open keeps SQLite from dropping a table.
        try {
            while (rs.next()) {
                ColumnMetaData cmd = new ColumnMetaData(rs);
                if (cmd.name.equals(column)) return cmd;
            }
        } finally {
            rs.close();
        }

        return null;

    }

    private static class ColumnMetaData {
        String name, type;
        int precision;
        int digits;
        boolean nullable;

        private ColumnMetaData(ResultSet rs) throws SQLException {
            name = rs.getString("COLUMN_NAME");
            type = rs.getString("TYPE_NAME");
            precision = rs.getInt("COLUMN_SIZE");
            digits = rs.getInt("DECIMAL_DIGITS");
            nullable = rs.getInt("NULLABLE") == 1;
        }

        public String getFullType() {
            if (type.equals("VARCHAR")) {
                return "varchar(" + precision + ")";
            }
            if (type.equals("DECIMAL")) {
                return "decimal(" + precision + "," + digits + ")";
            }
            
            if (type.equalsIgnoreCase("INT")) {
                return "int(" + precision + ")";
            }
            return type;
        }
    }

}
