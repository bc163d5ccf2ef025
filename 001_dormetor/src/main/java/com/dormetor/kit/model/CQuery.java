/*
 * Holds the parameters of a query on one class: its filter, limit and offset, order field and
 * direction, and a having clause. Callers set these through setters and read them back through
 * getters. In this class isNative returns false and execute returns null without using the
 * provider.
 */
package com.dormetor.kit.model;

import com.dormetor.kit.model.filter.CFilter;

import java.util.List;

public class CQuery {
	private CClass cclass;
	private CFilter filter;
	
	private int limit, limitOffset;
	
	private boolean reverse;
	private CField orderField;

	private String match;
	
	private String havingClause;
	
	public CQuery(CClass cclass) {
		this(cclass, null);
	}
	public CQuery(CClass cclass, CFilter filter) {
		this.cclass = cclass;
		this.filter = filter;
		// Both values start at -1 and keep it until their setter is called.
		this.limit = -1;
		this.limitOffset = -1;
	}
	public void setFilter(CFilter filter) {
		this.filter = filter;
	}
	public CClass getCClass() {
		return cclass;
	}
	public CFilter getFilter() {
		return filter;
	}
	public void setLimit(int limit) {
		this.limit = limit;
	}
	public int getLimit() {
		return limit;
	}
	public void setLimitOffset(int limitOffset) {
		this.limitOffset = limitOffset;
	}
	public int getLimitOffset() {
		return limitOffset;
	}
	public void setOrderField(CField orderField, boolean reverse) {
		this.orderField = orderField;
		this.reverse = reverse;
	}
	public CField getOrderField() {
		return this.orderField;
	}
	public boolean isReverseOrder() {
		return this.reverse;
	}
	public void setHavingClause(String havingClause) {
		this.havingClause = havingClause;
	}
	public String getHavingClause() {
		return this.havingClause;
	}
	public boolean isNative() {
		return false;
	}
	public List<CObject> execute(CDataProvider provider) throws Exception {
		return null;
	}
		
	/**
	 * Shows only the filter, printing null when none is set.
	 */
	public String toString() {
		return "CQuery[filter=" + ((filter != null) ? filter.toString() : filter) + "]";
	}
	public void setMatchText(String match) {
		this.match = match;
	}
}
