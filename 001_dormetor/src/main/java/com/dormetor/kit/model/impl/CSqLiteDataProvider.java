/*
 * Adapts the SQL provider to SQLite. The JDBC URL is "jdbc:sqlite:" followed by the database path,
 * generated keys come from last_insert_rowid(), and quotes are escaped by doubling. createTable
 * assembles a CREATE TABLE statement from the class's fields and then creates its indexes.
 * Transactions are managed by hand: setAutoCommit(false) issues BEGIN and clears isAutocommit, and
 * commit or rollback act only while that flag is false, then set it back to true.
 */
package com.dormetor.kit.model.impl;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.util.Log;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CSqLiteDataProvider extends CSqlDataProvider {

	public CSqLiteDataProvider(String db) {
		this(db, "user", "pass");
	}
	
	public CSqLiteDataProvider(String db, String user, String password) {
		super("localhost", null, db, user, password, false, db, "org.sqlite.JDBC");
	}

	@Override
	protected String buildUrl(String baseUrl, String host, String port, String database, boolean useCompression) {
		// Host, port and compression are ignored, so only the database path forms the URL.
		return "jdbc:sqlite:"+database;
	}

	@Override
	public boolean useAliases() {
		return true;
	}
	
	@Override
	public void createTable(CClass c) {
//		create table x (id integer primary key autoincrement, name char(30));
		StringBuffer req = new StringBuffer("create table "+c.getTable()+" (");
		List<String> keys = new ArrayList<String>(); 
		for (int i = 0; i < c.getFieldCount(); i++) {
			CField f = c.getField(i);
			// Non-local fields with a column, other than reverse relations, become columns. A
			// non-local, non-reverse field with no column makes the else branch throw a
			// CException.
			if (!f.isLocal() && f.getColumn() != null && (!(f instanceof CRelationField) || !((CRelationField)f).isReverse())) {
				// A field whose default value is "__AUTO_INCREMENT" becomes an inline
				// autoincrement primary key and is kept out of the composite key list.
				if ("__AUTO_INCREMENT".equals(f.getDefaultValue())) {
					req.append(f.getColumn()+" integer primary key autoincrement");					
				}
				else {				
					req.append(f.getColumn()+" "+f.getSqlType());
					if (f.hasTag(CEntity.Tag.NOT_NULL)) {
						req.append(" not null");
					}
					if (f.hasTag(CEntity.Tag.PRIMARY_KEY)) {
						keys.add(f.getColumn());
					}
				}
				req.append(", ");
			}
			else if ((!(f instanceof CRelationField) || !((CRelationField)f).isReverse()) && !f.isLocal()) {
				throw new CException("field "+f+" has no column mapping");
			}
		}
		// Keyed columns a and b produce the trailing clause "primary key (a, b)".
		if (keys.size() > 0) {
			req.append(" primary key (");
			for (int i = 0; i < keys.size(); i++) {
				req.append(keys.get(i));
				if (i < keys.size() - 1) {
					req.append(", ");
				}
			}
			req.append(")");
		}
		// Strips the ", " left after the last column when no key clause follows it.
		if (req.toString().endsWith(", ")) {
			req.replace(req.length() - 2, req.length(), "");
		}
		req.append(");");
		try {
			exec(req.toString()).close();
			createIndexes(c);
		}
		catch(SQLException e) {
			Log.error("error creating table, request="+req);
			throw new CException("cannot create table", e);
		}
	}

	@Override
	protected String getLastInsertIdRequest() {
		return "select last_insert_rowid()";
	}
	
	@Override
	public String normalize(String value) {
		// For example, it's becomes it''s.
		return value.replace("'", "''");
	}
	
	@Override
	protected byte[] readBlob(ResultSet rs, String table, String col) throws SQLException, IOException {
		// The column is looked up by the table name directly followed by the column name.
		byte content[] = rs.getBytes(table+col);
		return content;
	}
	
	@Override
	protected void checkConnection() throws CException {
	}
	
	private boolean isAutocommit = true;
	
	@Override
	public void setAutoCommit(boolean autoCommit) {
		try {
			// Passing true does nothing; the flag returns to true only through commit or rollback.
			if (!autoCommit) {
				isAutocommit = false;
				exec("BEGIN").close();
				Log.trace("set autocommit="+autoCommit);
			}
		}
		catch(SQLException e) {
			throw new CException("erreur sqlite autocommit", e);
		}
	}
	
	@Override
	public void commit() throws CException {
		try {
			if (isAutocommit) {
				return;
			}
			exec("COMMIT").close();
			Log.trace("<SQL> commit");
			isAutocommit = true;
		}
		catch(SQLException e) {
			throw new CException("commit error", e);
		}
	}
	
	@Override
	public void rollback() throws CException {
		try {
			if (isAutocommit) {
				return;
			}
			exec("ROLLBACK").close();
			Log.trace("<SQL> rollback");
			isAutocommit = true;
		}
		catch(SQLException e) {
			throw new CException("rollback error", e);
		}
	}
	

}
