/*
 * Builds the text of one SQL INSERT statement. add, setValue and append store each column's value
 * after passing it through SqlUtils.convert, or store the NULL marker for a null value. toString
 * then writes the columns in the order they were first added, quoting each value, or writing NULL
 * unquoted. cols keeps that order and values maps each name to its current value, so the two must
 * change together. UpdateRequest reuses both fields for its SET list.
 */
package com.dormetor.util.db;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * INSERT request
 * 
 * 
 */
public class InsertRequest {

    /**
     * null insert object
     */
    public static final Object NULL = new Object();

    /**
     * add does not check for duplicates: adding one column twice lists it twice, and both copies
     * show the last value, because values keeps one entry per name.
     */
    protected List<String> cols;
    protected Hashtable<String, Object> values;
    private boolean ignore;

    /**
     * table name
     */
    protected String table;

    /**
     * creation
     * 
     * @param table
     */
    public InsertRequest(String table) {
        if (table == null) throw new NullPointerException("null table");
        this.table = table;
        values = new Hashtable<String, Object>();
        cols = new ArrayList<String>();
    }

    /**
     * set ignore
     * 
     * @param ignore
     */
    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    /**
     * set a col and value to be inserted
     * 
     * @param col
     * @param value
     * @return
     */
    public InsertRequest add(String col, Object value) {
        if (col == null) throw new NullPointerException("null col");
        // Null becomes the NULL marker because a Hashtable rejects null values. toString compares
        // against NULL by identity to write an unquoted NULL.
        if (value == null)
            value = NULL;
        else
            value = SqlUtils.convert(value);
        cols.add(col);
        values.put(col, value);
        return this;
    }

    /**
     * Puts val on a new line after the column's current value. If the column is absent it is
     * added, and if it holds NULL, val replaces it. For example, "a" followed by append of "b"
     * gives "a\nb".
     */
    public void append(String col, String val) {
        if (cols.contains(col)) {
            Object current = values.get(col);
            if (current == NULL) {
                setValue(col, val);
                return;
            }
            // Every stored value other than NULL comes from SqlUtils.convert, which returns a
            // String, so this cast matches what add and setValue store.
            String currentVal = (String) current;
            currentVal += "\n" + SqlUtils.convert(val);
            values.put(col, currentVal);
        } else {
            add(col, val);
        }
    }

    /**
     * set value for col
     * 
     * @param col
     * @param value
     */
    public void setValue(String col, Object value) {

        // A column that is already present keeps its position in cols and only its value changes.
        // A new column goes to the end.
        if (!containsKey(col)) add(col, value);
        else

            values.put(col, value == null ? NULL : SqlUtils.convert(value));
    }

    /**
     * return true if col is found
     * 
     * @param key
     * @return
     */
    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    /**
     * returns value for col
     * 
     * @param key
     * @return
     */
    public Object getValue(String key) {
        return values.get(key);
    }

    /**
     * return the SQL aggregate
     */
    @Override
    public String toString() {
        int size = cols.size();
        StringBuffer req = new StringBuffer("INSERT ");
        // IGNORE is written only after setIgnore(true). For example, table t with a=1 and b=null
        // gives INSERT INTO t (a, b) VALUES ('1', NULL);
        if (ignore) req.append("IGNORE ");
        req.append("INTO " + table + " (");
        for (int i = 0; i < size; i++) {
            if (i > 0) req.append(", ");
            req.append(cols.get(i));
        }
        req.append(") VALUES (");
        for (int i = 0; i < size; i++) {
            if (i > 0) req.append(", ");
            Object val = values.get(cols.get(i));
            if (val == NULL)
                req.append("NULL");
            else
                req.append("'").append(val).append("'");
        }
        req.append(");");

        return req.toString();
    }

}
