package com.dormetor.util.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A Filter for sql requests
 * 
 * 
 */
public class DbFilter {

    /**
     * condition for equals
     */
    public static final int EQUAL = 0;
    /**
     * condition for contains
     */
    public static final int LIKE = 1;

    private List<DbCondition> conds;

    /**
     * creation
     */
    public DbFilter() {
        conds = new ArrayList<DbCondition>();
    }

    /**
     * add a condition with name = value
     * 
     * @param col
     * @param value
     */
    public void add(String col, Object value) {
        add(col, EQUAL, value);
    }

    /**
     * add a condition with col op value
     * 
     * @param col
     * @param condition
     *            op
     * @param value
     */
    public void add(String col, int condition, Object value) {
        conds.add(new DbCondition(col, condition, value));
    }

    /**
     * add a "like" condition : like %value%
     * 
     * @param col
     * @param value
     */
    public void addContains(String col, Object value) {
        if (value == null)
            return;
        if (value instanceof String && ((String) value).length() == 0)
            return;
        if (value instanceof Float && ((Float)value).floatValue() == 0)
            return;
        if (value instanceof Double && ((Double)value).doubleValue() == 0)
            return;

        add(col, LIKE, "%" + value + "%");
    }

    /**
     * return the number of conditions
     * 
     * @return
     */
    public int getNumCondition() {
        return conds.size();
    }

    /**
     * return the Filter SQL representation
     */
    @Override
    public String toString() {
        StringBuffer req = new StringBuffer();
        int csize = conds.size();
        for (int i = 0; i < csize; i++) {
            if (i > 0)
                req.append(" AND ");
            DbCondition cond = conds.get(i);
            req.append(cond.toString());
        }
        return req.toString();
    }

    /**
     * a Condition for a Request
     * 
     * 
     */
    public static class DbCondition {

        String col;
        int condition;
        Object value;

        public DbCondition(String col, int condition, Object value) {
            if (col == null) throw new NullPointerException("null cond col");
            if (value == null)
                value = InsertRequest.NULL;
            else
                value = SqlUtils.convert(value);

            this.col = col;
            this.condition = condition;
            this.value = value;
        }

        @Override
        public String toString() {
            StringBuffer b = new StringBuffer();

            b.append(col);
            if (condition == DbFilter.EQUAL) {
                if (value == InsertRequest.NULL)
                    b.append(" is NULL");
                else
                    b.append(" = ");
            }
            else
                b.append(" LIKE ");
            if (value == null)
                b.append("NULL");
            else if (value != InsertRequest.NULL) b.append("'").append(value).append("'");
            return b.toString();
        }

    }

}
