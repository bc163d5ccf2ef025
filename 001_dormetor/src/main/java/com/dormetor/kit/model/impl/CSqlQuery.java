/*
 * Runs a native SQL call instead of a generated query. setCall supplies the statement text and
 * addParameter appends positional arguments. execute binds those arguments in order to a
 * CallableStatement from the CSqlDataProvider's connection. The provider's buildResult turns the
 * result set into objects of the query's class, and the statement is closed in a finally block.
 */
package com.dormetor.kit.model.impl;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CDataProvider;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CQuery;
import com.dormetor.util.Log;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class CSqlQuery extends CQuery {

	private String call;
	private List<Object> parameters;

	public CSqlQuery(CClass cclass) {
		super(cclass);
	}
	
	@Override
	public List<CObject> execute(CDataProvider provider) throws Exception {
		Log.trace("CsqlQuery.excecute, call="+call+" "+"params="+parameters);
		// setCall must come first; without it, execute throws before any database work.
		if (call == null) {
			throw new NullPointerException("call is not set");
		}
		CSqlDataProvider sql = (CSqlDataProvider)provider;
		CallableStatement statement = sql.getConnection().prepareCall(call);
		try {
		if (parameters != null) {
			// JDBC positions start at 1, so the first added parameter binds to index 1. A null
			// binds as a null string, and types other than String, Integer, Float and Double raise
			// IllegalArgumentException.
			for (int i = 0; i < parameters.size(); i++) {
				Object p = parameters.get(i);
				if (p instanceof String) {
					statement.setString(i+1, (String) p);
				}
				else if (p instanceof Integer) {
					statement.setInt(i+1, (Integer) p);
				}
				else if (p instanceof Float) {
					statement.setFloat(i+1, (Float) p);
				}
				else if (p instanceof Double) {
					statement.setDouble(i+1, (Double) p);
				}
				else if (p == null) {
					statement.setString(i+1, null);
				}
				else {
					throw new IllegalArgumentException("parameter '"+p+"' at index "+i+" do not match callable '"+call+"'");
				}
			}
		}
		statement.execute();
		ResultSet result = statement.getResultSet();
		List<CObject> list = sql.buildResult(getCClass(), result);
		result.close();
		return list;
		} finally {
			statement.close();
		}
	}
	
	@Override
	public boolean isNative() {
		return true;
	}
	
	public void setCall(String call) {
		this.call = call;
	}	
	
	public void addParameter(Object value) {
		if (parameters == null) {
			parameters = new ArrayList<Object>();
		}
		parameters.add(value);
	}
}
