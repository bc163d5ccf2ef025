package com.dormetor.kit.model;

import java.util.List;

/**
 * Loads and stores the objects of the classes it is set on (SQL database, XML file, web
 * services...).
 */
public interface CDataProvider {

	/**
	 * Called when the provider is installed on a session.
	 */
	public void init(CSession session);

	public List<CObject> query(CQuery query) throws CException;

	public void create(CClass c, CObject object) throws CException;

	public void update(CClass c, CObject object) throws CException;

	public void delete(CClass c, CObject object) throws CException;

	public void setAutoCommit(boolean autoCommit) throws CException;

	public void commit() throws CException;

	public void rollback() throws CException;

	public void close() throws CException;

	public boolean tableExists(CClass c) throws CException;
}
