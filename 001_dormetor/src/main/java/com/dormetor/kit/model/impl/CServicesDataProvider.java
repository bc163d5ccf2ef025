/*
 * Reads objects from a remote HTTP service. query builds a /query URL from the query's class id,
 * limit, order field and reverse flag, and sends the filter's XML as the request data when there
 * is a filter. It parses the response text into objects with CUtilities.parseObjects against the
 * CSession singleton. sendTransaction sends a serialized transaction to a caller-given URL. The
 * create, update, delete, get and transaction methods have empty bodies or return fixed values.
 */
package com.dormetor.kit.model.impl;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CDataProvider;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CQuery;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.util.URLFetcher;

import java.net.URL;
import java.util.List;

public class CServicesDataProvider implements CDataProvider {

	private URLFetcher fetcher;
	private String url;

	public CServicesDataProvider(String url) throws Exception {
		this.url = url;
		this.fetcher = new URLFetcher();
	}

	@Override
	public void init(CSession session) {
	}

	@Override
	public List<CObject> query(CQuery query) throws CException {
		String url2 = url+"/query?cclass="+query.getCClass().getId();
		// A limit of -1 leaves the parameter out, so only a class id gives url +
		// "/query?cclass=<id>", and adding limit 10 appends "&limit=10".
		if (query.getLimit() != -1) {
			url2 += "&limit="+query.getLimit();
		}
		if (query.getOrderField() != null) {
			url2 += "&order="+query.getOrderField().getId();
		}
		if (query.isReverseOrder()) {
			url2 += "&reverse=true";
		}
		String data = null;
		// Without a filter, data stays null and the fetcher is called with no request body.
		if (query.getFilter() != null) {
			data = query.getFilter().toXml();
		}
		try {
			fetcher.fetch(new URL(url2), data);
			String res = fetcher.getContentAsString();
			System.out.println(res);
			CObjectSet set = CUtilities.parseObjects(CSession.getInstance(), res, false, false);
			return set.toList();
		}
		catch (Exception e) {
			// Any failure, whether building the URL, fetching or parsing, is wrapped in a
			// CException that carries the full request URL.
			throw new CException("error retrieving "+url2,e);
		}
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

	public CObject get(CClass cclass, String id) {
		return null;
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
		return false;
	}
	
	public CErrorContext sendTransaction(CTransaction transaction, String url) throws Exception {
		// Uses its own fetcher rather than the shared field, and the url parameter rather than the
		// base url.
		URLFetcher fetcher = new URLFetcher();
		String data = CUtilities.writeTransaction(transaction);
		URL url2 = new URL(url);
		fetcher.fetch(url2, data);
		String res = fetcher.getContentAsString();
		System.out.println("res="+res);
		// Only a 500 status has its body parsed into an error context; any other status returns
		// null.
		if (fetcher.getStatus() == 500) {
			return CUtilities.parseErrorContext(res);
		}
		return null;
	}



}
