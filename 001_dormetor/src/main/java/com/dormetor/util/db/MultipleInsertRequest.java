/*
 * Collects rows and sends them as multi-row INSERT statements through a plain Statement on the
 * given connection. addRow formats each row as a tuple of converted, quoted values. When more than
 * max rows are pending, the next addRow first sends them with finish. The caller must call finish
 * after the last row, or the pending rows are never sent. Values must follow the order of cols.
 */
package com.dormetor.util.db;

import com.dormetor.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Multiple INSERT request with batches of rows
 * 
 * 
 */
public class MultipleInsertRequest {

    PreparedStatement ps;
    Connection connection;
    List<String> rows;
    String table;
    /**
     * Because the test in addRow is size > max, a batch holds up to max + 1 rows, which is 1001
     * here.
     */
    int max = 1000;
    int count = 0;
    String[] cols;
    String colsRep;

    /**
     * creation
     * 
     * @param connection
     * @param table
     * @param cols
     * @throws SQLException
     */
    public MultipleInsertRequest(Connection connection, String table, String... cols) throws SQLException {
        this.connection = connection;
        this.cols = cols;
        // The column text is built once here and reused by every finish.
        this.colsRep = Utilities.toString(cols, false);
        this.table = table;

        rows = new ArrayList<String>();

    }

    /**
     * add a row
     * 
     * @param values
     * @throws SQLException
     */
    public void addRow(Object... values) throws SQLException {
        if (rows.size() > this.max) {
            finish();
        }

        for (int i = 0; i < values.length; i++) {
            // Rewrites the caller's array in place. For example, (5, null, true) becomes ('5',
            // NULL, '1').
            values[i] = values[i] == null ? "NULL" : "'" + SqlUtils.convert(values[i]) + "'";
        }
        rows.add("(" + Utilities.toString(values, false) + ")");
    }

    /**
     * finish an execute
     * 
     * @throws SQLException
     */
    public void finish() throws SQLException {
        if (rows.size() > 0) {

            StringBuffer sql = new StringBuffer("insert into " + table + " (" + colsRep + ") values ");

            sql.append(rows.get(0));
            for (int i = 1; i < rows.size(); i++) {
                sql.append("," + rows.get(i));
            }

            Statement st = connection.createStatement();
            try {
                st.execute(sql.toString());
            } finally {
                st.close();
            }

        }
        // If execute throws, this line is not reached and the rows stay pending.
        rows.clear();
    }

}
