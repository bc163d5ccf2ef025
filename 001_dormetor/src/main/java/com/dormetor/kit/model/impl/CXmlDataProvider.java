/*
 * Keeps a file path and, on a query while the data map is still null, reads the file as a string
 * and passes it to CUtilities.parseTransaction with a null first argument. query returns null,
 * tableExists returns true, and the write and transaction methods have empty bodies.
 */
package com.dormetor.kit.model.impl;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CDataProvider;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CQuery;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.util.Utilities;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

public class CXmlDataProvider implements CDataProvider {

	private LinkedHashMap<CClass, List<CObject>> data;
	private File file;

	@Override
	public void init(CSession session) {
	}

	public CXmlDataProvider(String path, boolean multiplexed) {
		// A null path leaves file null, and the multiplexed flag is not stored.
		this.file = path != null ? new File(path) : null;
	}
	
	@Override
	public List<CObject> query(CQuery query) throws CException {
		if (data == null) {
			load();
		}
		return null;
	}

	@Override
	public void create(CClass c, CObject object) throws CException {
	}

	@Override
	public void delete(CClass c, CObject object) throws CException {
	}

	@Override
	public void update(CClass c, CObject object) throws CException {
	}

	@Override
	public void close() throws CException {
	}

	@Override
	public void commit() throws CException {
	}

	@Override
	public void rollback() throws CException {
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws CException {
	}

	@Override
	public boolean tableExists(CClass c) throws CException {
		return true;
	}

	private void load() {
		String content = Utilities.readFileAsString(file);
		try {
			CUtilities.parseTransaction(null, content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
