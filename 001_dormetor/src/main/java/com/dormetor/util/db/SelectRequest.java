/*
 * Builds the text of a SELECT statement. Each selected column must be written as table.col.
 * toString takes the distinct table prefixes, in first-seen order, as the FROM list, and a
 * DbFilter supplies the conditions, joined by AND, after WHERE. main prints three sample
 * statements.
 */
package com.dormetor.util.db;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT request
 * 
 * 
 */
public class SelectRequest {

    private DbFilter filter;
    private List<String> cols;

    /**
     * creation
     */
    public SelectRequest() {
        filter = new DbFilter();
        cols = new ArrayList<String>();
    }

    /**
     * a new column to select which must have the form table.smthing
     * 
     * @param name
     */
    public void addSelect(String name) {
        // toString needs the part before the dot to build FROM, and substring would fail on a name
        // without a dot.
        if (name == null || name.indexOf(".") == -1)
            throw new IllegalArgumentException("select must be smthing like table.col");
        cols.add(name);
    }

    /**
     * add condition
     * 
     * @param col
     * @param value
     */
    public void addCond(String col, Object value) {

        // Only equality tests are added here; a null value becomes "col is NULL".
        filter.add(col, value);

    }

    /**
     * return the SQL aggregat
     */
    @Override
    public String toString() {
        int size = cols.size();
        StringBuffer req = new StringBuffer("SELECT ");
        List<String> tables = new ArrayList<String>();
        // SELECTS
        for (int i = 0; i < size; i++) {
            if (i > 0) req.append(", ");
            req.append(cols.get(i));
            // The table is the text before the first dot. For example, "toto.*" and "titi.paf"
            // give SELECT toto.*, titi.paf FROM toto, titi.
            String table = cols.get(i).substring(0, cols.get(i).indexOf("."));
            if (!tables.contains(table)) tables.add(table);
        }

        // FROMS
        StringBuffer from = new StringBuffer();
        for (int i = 0; i < tables.size(); i++) {
            if (i > 0) from.append(", ");
            from.append(tables.get(i));
        }
        req.append(" FROM " + from);

        // CONDITIONS
        if (filter.getNumCondition() > 0) {
            // WHERE is written only when there is at least one condition. For example,
            // addCond("toto.paf", "12") gives SELECT toto.* FROM toto WHERE toto.paf = '12'.
            req.append(" WHERE ");
            req.append(filter.toString());
        }

        return req.toString();
    }

    public static void main(String[] args) {
        SelectRequest req = new SelectRequest();
        req.addSelect("toto.*");
        System.out.println("req=" + req.toString());

        req = new SelectRequest();
        req.addSelect("toto.*");
        req.addSelect("titi.paf");
        System.out.println("req=" + req.toString());

        req = new SelectRequest();
        req.addSelect("toto.*");
        req.addCond("toto.paf", "12");
        System.out.println("req=" + req.toString());

    }
}
