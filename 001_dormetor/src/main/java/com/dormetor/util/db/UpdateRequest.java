/*
 * Builds the text of an SQL UPDATE. The columns and values inherited from InsertRequest form the
 * SET list, and a DbFilter holds the WHERE conditions.
 */
package com.dormetor.util.db;

/**
 * Request for SQL UPDATE
 * 
 * 
 */
public class UpdateRequest extends InsertRequest {

    DbFilter filter;

    /**
     * create an UpdateRequest
     * 
     * @param table
     * @param col
     * @param value
     */
    public UpdateRequest(String table, String col, Object value) {
        // A shortcut for the common case of a single equality condition.
        this(table);
        addCond(col, value);
    }

    /**
     * create an UpdateRequest
     * 
     * @param table
     */
    public UpdateRequest(String table) {
        super(table);
        filter = new DbFilter();
    }

    /**
     * add conidtion
     * 
     * @param col
     * @param value
     */
    public void addCond(String col, Object value) {
        filter.add(col, value);
    }

    @Override
    public String toString() {
        int size = cols.size();
        StringBuffer req = new StringBuffer("UPDATE " + table + " set ");
        for (int i = 0; i < size; i++) {
            if (i > 0) req.append(", ");

            req.append(cols.get(i));

            Object val = values.get(cols.get(i));
            // For example, table t with a=1 and condition id=5 gives UPDATE t set a='1' WHERE id =
            // '5';
            if (val == NULL)
                req.append("=NULL");
            else
                req.append("='").append(val).append("'");
        }

        // With no conditions, no WHERE clause is written, so the statement applies to every row of
        // the table.
        if (filter.getNumCondition() > 0) {
            req.append(" WHERE ");
            req.append(filter.toString());
        }
        req.append(";");

        return req.toString();
    }

}
