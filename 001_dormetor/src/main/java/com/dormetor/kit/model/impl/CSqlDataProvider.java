/*
 * Stores and reads model objects in a MySQL database over JDBC, with one table per class. A
 * constructor opens a single connection that every method shares, and checkConnection may replace
 * it when autoReconnect is on. Reads build a select from the query's filter plus having, order and
 * limit parts, then load each row into a CObject through load and loadField, either all at once
 * (query) or row by row on demand (queryDynamic through SqlSet). Writes build insert, update and
 * delete text from field values, bind large values as statement parameters, then upload file
 * fields and copy composition keys. Generated keys come from auto-increment columns or the
 * SEQUENCE table and are read back with LAST_INSERT_ID.
 */
package com.dormetor.kit.model.impl;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CDataProvider;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CNetworkProvider;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CQuery;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CValueSet;
import com.dormetor.kit.model.CVirtualField;
import com.dormetor.kit.model.field.CDataField;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class CSqlDataProvider implements CDataProvider {
	/**
	 * Prefix of the connection URL; buildUrl appends host, port, database and fixed driver options
	 * to it.
	 */
	private static final String URL = "jdbc:mysql://";
	private static final String DRIVER = "org.gjt.mm.mysql.Driver";
	/**
	 * Static, so one filter is shared by all instances and each constructor replaces it; queries
	 * without a filter of their own use it to write the full select or the where clause.
	 */
	protected static CFilter basicFilter;

	private String url;
	private String host;
	private String port;
	private String user;
	private String database;
	private String password;
	/**
	 * Set by init; SqlSet uses it for the object cache and delete uses it to remove compositions.
	 */
	private CSession session;
	/**
	 * The single JDBC connection used by every statement; only checkConnection replaces it after
	 * construction.
	 */
	private Connection conn;
	/**
	 * When false, checkConnection returns at once, so a lost connection shows up as a SQLException
	 * from the next statement.
	 */
	private boolean autoReconnect = false;
	
	
	/** pour caches */
	@Override
	public void init(CSession session){
		// Must be set before queryDynamic results are read or an object with reverse compositions
		// is deleted, since those paths call session.
		this.session = session;
	}
	
	/**
	 * Opens no connection and only sets up the shared basic filter.
	 */
	protected  CSqlDataProvider(){
	    basicFilter = new CFilter();
	}
	
	/**
	 * Same as the full constructor with compression on and the default URL prefix and driver.
	 */
	public CSqlDataProvider(String host,String port,String database,String user,String password) throws CException {
		this(host,port,database,user,password,true);
	}
	
	public CSqlDataProvider(String host,String port,String database,String user,String password, boolean useCompression) throws CException {
		this(host,port,database,user,password,useCompression,URL,DRIVER);
	}

	/**
	 * isValid(0) waits without a time limit; when it reports the connection dead, a new one is
	 * opened with the stored url and credentials. The new connection starts in auto-commit mode,
	 * whatever setAutoCommit had set before.
	 */
	protected void checkConnection() throws CException {
	    if(!autoReconnect){
	        return;
	    }
	    try {
	        if(!conn.isValid(0)){
	            conn = DriverManager.getConnection(url,user,password);
	            conn.setAutoCommit(true);
	            Log.warning("sql connection was lost, reconnected");
	        }
        } catch (SQLException e) {
            throw new CException("sql connection lost but cannot reconnect", e);
        }
	}
	/**
	 * Loads the driver class by name so that it registers with DriverManager, then opens the
	 * connection in auto-commit mode. A missing driver and a failed connection both become
	 * CException with the cause kept.
	 */
	public CSqlDataProvider(String host,String port,String database,String user,String password, boolean useCompression, String baseUrl, String driver) throws CException {
	    url = buildUrl(baseUrl,host,port,database,useCompression);	        
	    this.host = host;
	    this.port = port;
	    this.user = user;
	    this.database = database;
	    this.password = password;
        Log.trace("trying "+url+" user="+user);
        try{
            Class.forName(driver);
            conn = DriverManager.getConnection(url,user,password);
            conn.setAutoCommit(true);
            Log.trace("connected to "+url+" as "+user);
        }catch(SQLException e) {
            throw new CException("cannot connect to "+url,e);
        }catch(ClassNotFoundException e) {
            throw new CException("no mysql driver found",e);
        }
        basicFilter = new CFilter();
	}
	
	public String getHost(){return host;}
	public String getPort(){return port;}
	public String getUser(){return user;}
	public String getDatabase(){return database;}
	public String getPassword(){return password;}
	
	protected String buildUrl(String baseUrl, String host, String port, String database, boolean useCompression) {
        String url = baseUrl+host+":"+port+"/"+database+
        "?useUnicode=true&characterEncoding=UTF-8&zeroDateTimeBehavior=convertToNull"+
        "&noAccessToProcedureBodies=true&autoReconnect=true";
        if(useCompression==true) {
        	url += "&useCompression=true";
        }
        return  url;
    }


	/**
	 * Any failure, checked or not, is wrapped in CException. With auto-commit off, changes wait
	 * for commit or rollback.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit){
		try{
			checkConnection();
			conn.setAutoCommit(autoCommit);
			Log.trace("set autocommit="+autoCommit);
		}catch(Exception e){
			throw new CException("erreur autocommit",e);
		}
	}

	/**
	 * Returning false makes alias and readBlob use bare column names; a subclass may override it
	 * to read columns by table name plus column.
	 */
	public boolean useAliases(){
		return false;
	}
	 
	/**
	 * Does nothing in auto-commit mode, where each statement is already committed on its own.
	 */
	@Override
	public void rollback()throws CException{
	    try{
	        if(conn.getAutoCommit()) return;
			conn.rollback();
			Log.trace("rollback");
	    }catch(SQLException e){
			throw new CException("rollback error",e);
	    }
	}

	/**
	 * Same auto-commit guard as rollback: an explicit commit only runs inside a transaction opened
	 * with setAutoCommit(false).
	 */
	@Override
	public void commit()throws CException{
	    try{
	        if(conn.getAutoCommit()) return;
			Log.trace("<SQL> commit");
	        conn.commit();
	    }catch(SQLException e){
			throw new CException("commit error",e);
	    }
	}
		
	/**
	 * Does nothing when no connection was ever opened.
	 */
	@Override
	public void close()throws CException{
		if(conn!=null){
			try{
			    conn.close();
			}catch(SQLException e ){
				throw new CException("error closing connection",e);
			}
		}
	}

	public Connection getConnection(){
		return conn;
	}
	
	/**
	 * Writes one create table statement from the fields chosen by getTableFields, then creates the
	 * class indexes. Local fields and reverse relations are skipped, since they have no column;
	 * any other field without a column raises CException. Example: a primary id with default
	 * __AUTO_INCREMENT and a name give create table T (`id` ... auto_increment, `name` ...,
	 * primary key (`id`)) character set utf8 collate utf8_general_ci;
	 */
	public void createTable(CClass c) {
		StringBuilder req = new StringBuilder("create table "+c.getTable()+" (");
		List<String> keys = new ArrayList<String>();

		CField f;
		List<CField> fields = getTableFields(c);
		boolean hasAutoIncrement = false;
        // getTableFields returns null for a class under a parametrized superclass mapping, and
        // then no table is created.
        if (fields == null) {
            return;
        }
		for (int i = 0; i < fields.size(); i++) {
			f = fields.get(i);
			if(f.isLocal() || f.getColumn()==null || (f instanceof CRelationField && ((CRelationField)f).isReverse())) {
				if(!(f instanceof CRelationField) ||  !((CRelationField)f).isReverse() ){
                    if (!f.isLocal())
                    {
					    throw new CException ("field "+f+" has no column mapping");
                    }
				}
                continue;
			}

			req.append("`"+f.getColumn()+"` "+f.getSqlType() + "");
			if (f.hasTag(CEntity.Tag.NOT_NULL)) {
				req.append(" not null");
			}
			// __AUTO_INCREMENT is a marker default, not a real value; create checks the same
			// marker to read the generated key back.
			if("__AUTO_INCREMENT".equals(f.getDefaultValue())) {
			    req.append(" auto_increment");
			    hasAutoIncrement = true;
			}

			if (f.hasTag(CEntity.Tag.PRIMARY_KEY)) {
                keys.add(f.getColumn());
			}

			// Each column ends with a comma; the trailing one is removed once the key clause is
			// added.
			req.append(", ");
		}

		if (keys.size() > 0) {
			req.append(" primary key (");
			for (int i = 0; i < keys.size(); i++) {
				req.append("`"+keys.get(i)+"`");
				if (i < keys.size() - 1) {
					req.append(", ");
				}
			}
			req.append("), ");
		}
		
		// Drops the last separator, whether it follows the last column or the primary key clause.
		if (req.toString().endsWith(", ")) {
			req.replace(req.length() - 2, req.length(), "");
		}
		req.append(")  character set utf8 collate utf8_general_ci"); 
		// MyISAM is requested only for a composite primary key combined with an auto-increment
		// column; in every other case the server default engine applies.
		if(keys.size()>1 && hasAutoIncrement){
			req.append(" engine=MyISAM");
		}
		req.append(";");

		try {
			// The statement is closed right away because create table returns no rows.
			exec(req.toString()).close();
			createIndexes(c);
		} catch(SQLException e){
		    throw new CException("cannot create table",e);
        }
	}
	
	/** creates the indexes declared by the class */
	protected void createIndexes(CClass c)throws SQLException{
	    // Each entry of getIndexes maps an index name to its columns. Example: idx_a mapped to [a,
	    // b] on table T gives create index idx_a on T(a,b);. Statements are collected first, then
	    // run in map order; a failing one stops the rest and its SQLException reaches createTable.
	    List<String> indexRequests = null;
	
	    if (c.getIndexes() != null ) {
	    	indexRequests = new ArrayList<String>();
	        LinkedHashMap<String,String[]> indexes = c.getIndexes();
	
	    	for (String iname : indexes.keySet()) {
	            String ireq;
	            ireq = "create index "+iname+" on "+c.getTable()+"(";
	            String[] cols = indexes.get(iname);
	            for (int i = 0; i < cols.length; i++) {
	                ireq += cols[i];
	                if (i < cols.length-1)
	                    ireq += ",";
	            }
	            ireq += ");";
	            indexRequests.add(ireq);
	        }
	
	    	if (indexRequests != null)
	            for (String ireq: indexRequests) {
	               System.out.println("index req="+ireq);
	               exec(ireq).close();
	            }
	    }
	}

	/**
	 * Picks the table columns from the inheritance mapping: a class with no subclasses and no
	 * superclass mapping uses all its fields, a class under a real superclass only its own, a
	 * parametrized superclass none (null), and a root with subclasses the fields of the whole
	 * hierarchy.
	 */
	private List<CField> getTableFields(CClass cclass) {
		List<CClass> subclasses = cclass.getSubClasses();
		CClass.CSuperClass superClass = cclass.getSuperClassMapping();
		if (subclasses.size() == 0 && superClass == null)
			return cclass.getAllFields();
		else if (superClass instanceof CClass.RealSuperClass)
			return cclass.getLocalFields();
		else if (superClass instanceof CClass.ParametrizedSuperClass)
			return null;
		else if (subclasses.size() != 0)
			return cclass.getAllFieldsRecurse();
		else
			throw new IllegalArgumentException(
					"cannot build field list for table creation, cclass="
							+ cclass);
	}
	
	/**
	 * execute a request and return its statement
	 */
	public Statement exec(String request) throws SQLException {
		// A forward-only cursor is enough for callers that read rows once with next.
		return exec(request,ResultSet.TYPE_FORWARD_ONLY);
	}

	/**
	 * The caller owns the returned statement and must close it, which also closes its result set;
	 * execute leaves any rows in getResultSet.
	 */
	public Statement exec(String request,int typeScroll) throws SQLException {
		Log.trace("<SQL> "+request);
		Statement statement=conn.createStatement(typeScroll,ResultSet.CONCUR_READ_ONLY);
		statement.execute(request);
		return statement;
	}
	
	/**
	 * Result of queryDynamic: keeps the scrollable result set open and turns rows into objects
	 * only when get asks for them, caching each in objects so a row is built once.
	 */
	private class SqlSet extends CObjectSet {
	    
	    private ResultSet result;
	    private CObject[] objects;
	    private CObject parent;
	    
	    private SqlSet(CQuery query,CObject parent)throws Exception {
	        super(query.getCClass());
	        this.parent = parent;
	        String req = buildQuery(query);
	        // A scroll-insensitive cursor is needed so that size can come from last and rows can
	        // be reached in any order with absolute.
	        Statement statement = exec(req,ResultSet.TYPE_SCROLL_INSENSITIVE);
	        result = statement.getResultSet();
	        // After last, getRow is the row count, e.g. 25 rows give 25 slots; an empty result
	        // leaves getRow at 0 and the size at 0.
	        result.last();
	        objects = new CObject[result.getRow()];
	    }
	    
	    
	    @Override
	    public int size() {
	        return objects.length;
	    }
	    
	    @Override
	    public CObject get(int index) {
	        // JDBC rows are numbered from 1, so index 3 moves the cursor to row 4.
	        if (objects[index] == null) {
	            try {
	                result.absolute(index+1);
	                CObject obj = new CObject(cclass,false);
	                load(cclass,obj,result);             
	                obj.updateObjectFromValuesNoCheck();            	            
	                obj.setParent(parent);
	                // The cache may return an object the session already holds instead of the new
	                // one; the later steps and the stored slot use the returned instance.
	                obj = session.getCache().add(obj);
	                cclass.firePostLoad(obj);
	                obj.updateObjectFromValues(true);
	        		// The state is set last, after post-load listeners have run and values have
	        		// been applied.
	        		obj.setState(CObject.CObjectState.SYNC);
	                objects[index] = obj;
	            } catch (Exception e) {
	                // Any failure, SQL or model, becomes an unchecked CException naming the index,
	                // since get declares no checked exception.
	                throw new CException("error loading object at index " + index, e);
	            }
	        }
	        return objects[index];
	    }
	    
	}
	/**
	 * Built and read exactly as SqlSet: its constructor and get perform the same steps in the same
	 * order.
	 */
	private class SqlSet2 extends CObjectSet {
	    
	    private ResultSet result;
	    private CObject[] objects;
	    private CObject parent;
	    
	    private SqlSet2(CQuery query,CObject parent)throws Exception {
	        super(query.getCClass());
	        this.parent = parent;
	        String req = buildQuery(query);
	        Statement statement=exec(req,ResultSet.TYPE_SCROLL_INSENSITIVE);
	        result = statement.getResultSet();
	        result.last();
	        objects = new CObject[result.getRow()];
	    }
	    
	    
	    @Override
	    public int size() {
	        return objects.length;
	    }
	    
	    @Override
	    public CObject get(int index) {
	        if (objects[index] == null) {
	            try {
	                result.absolute(index+1);
	                CObject obj = new CObject(cclass,false);
	                load(cclass,obj,result);             
	                obj.updateObjectFromValuesNoCheck();            	            
	                obj.setParent(parent);
	                obj = session.getCache().add(obj);
	                cclass.firePostLoad(obj);
	                obj.updateObjectFromValues(true);
	        		obj.setState(CObject.CObjectState.SYNC);
	                objects[index] = obj;
	            } catch (Exception e) {
	                throw new CException("error loading object at index " + index, e);
	            }
	        }
	        return objects[index];
	    }
	}
    /**
     * Runs the select at once but defers object building to SqlSet.get; any failure while building
     * or running the select is wrapped in CException.
     */
    public CObjectSet queryDynamic(CQuery query, CObject parent) throws CException {
        try {
	        return new SqlSet(query,parent);
	    }catch(Exception e){
	        throw new CException("pb query dynamic",e);
	    }
	}
    
	/**
	 * Runs select count(*) and reads the single value from the first row, closing result and
	 * statement before returning. The order and limit of the query play no part in the count.
	 */
	public int count(CQuery query) throws Exception{
	    try{
            String req = buildCountQuery(query);
            Statement statement = exec(req);
            ResultSet result = statement.getResultSet();
            result.next();
            int count = result.getInt(1);
            result.close();
            statement.close();
            return count;
	    }catch(Exception e){
	        throw new CException("error in count",e);
	    }
	}
	
	/**
	 * Native queries are run by the query itself with this provider. Otherwise the full select
	 * runs and every row is loaded at once; the statement is closed in finally even when loading
	 * fails.
	 */
	@Override
	public List<CObject> query(CQuery query) throws CException {
		checkConnection();		
		CClass c = query.getCClass();
		try {
		    
		    if (query.isNative())
		        return query.execute(this);
		    
		    String req = buildQuery(query);
		            	    
		    Statement statement = exec(req);
		    try {
		        ResultSet result = statement.getResultSet();
		        // buildResult only fills objects through load: unlike SqlSet.get, they are not
		        // added to the session cache, given a parent, sent to post-load listeners or given
		        // a state here.
		        List<CObject> list = buildResult(c,result);
		        result.close();
		        return list;
		    } finally {
		        statement.close();
		    }
		} catch(SQLException e){
		    // An EOFException cause is logged as a lost connection before the same wrapping as any
		    // other SQL failure.
		    if(e.getCause()!=null && e.getCause() instanceof EOFException){
		    	 Log.error("connection sql perdue, relancez !");
		    }
		    throw new CException("Error retrieving data for "+query.getCClass()+" with filter "+ query.getFilter(),e);
		}catch(IOException e){
            throw new CException("Error retrieving data for "+c+" with filter "+query.getFilter(), e);
        }catch(Exception e){
            throw new CException("Error retrieving data for "+c+", query= "+query, e);
        }
	}
	
	/**
	 * Reads forward until next returns false; the getRow check also stops the loop if the driver
	 * reports no current row. An empty result gives an empty list, never null.
	 */
	List<CObject> buildResult(CClass cclass, ResultSet result) throws Exception {

	    List<CObject> list = new ArrayList<CObject>();
	    boolean hasNext = result.next();
	    int row = result.getRow();
	    while ((row != 0) && (hasNext)) {
	        addObject(cclass, list, result);
	        hasNext = result.next();
            row = result.getRow();
	    }
	    return list;
	}
	
	
	/**
	 * Example: table T with a filter of two elements gives select count(*) from T where <filter
	 * sql>; a null filter falls back to the shared basicFilter, and a filter with no elements adds
	 * no where clause.
	 */
	protected String buildCountQuery(CQuery query){
	    CClass cclass = query.getCClass();
	    CFilter filter = query.getFilter();
	    String req = "select count(*) from "+cclass.getTable();
	    if(filter==null) {
	        filter = basicFilter;
	    }
	    if(filter.getElementCount()>0){
	        req += " where "+filter.toSql(cclass,this);
	    }
	    if(query.getHavingClause()!=null){
	        req += " having "+query.getHavingClause();
	    }
	    return req;
	}
	
	/**
	 * The filter writes the whole select (columns, table and where); having, order by and limit
	 * are appended in that order, which SQL requires.
	 */
	protected String buildQuery(CQuery query){
	    CClass c = query.getCClass();
	    CFilter filter = query.getFilter();
	    String req = null;
	    if(filter==null){
	    	req = basicFilter.toFullSql(c,this);
	    }else{
	    	req = filter.toFullSql(c,this);
	    }
	    if(query.getHavingClause()!=null){
	        req += " having "+query.getHavingClause();
	    }
	    
	    req += buildOrderBy(query);
	    req += buildLimit(query);
	    
	    if (req.endsWith("RefMan is null"))
	    {
	        Log.error("pb interne : requete nulle. Merci de nous contacter !", new Exception());
	        Utilities.playSound(Resources.getURL("sounds/coin.wav"));
	    }
	    
	    return req;
	}
	
	/**
	 * Orders on one column only. Example: order field column NAME with reverse order gives " order
	 * by NAME desc"; no order field gives an empty string.
	 */
	public String buildOrderBy(CQuery query) {
	    if (query.getOrderField()!=null) {
            String order = " order by "+query.getOrderField().getColumn();
            if (query.isReverseOrder()){
                order += " desc";
            }
            return order;
        }
	    return "";
	}
	
	/**
	 * An offset of 1 counts as no offset. Example: limit 20 with offset 1 gives " limit 20", with
	 * offset 40 gives " limit 40,20" (offset first), with offset 0 gives " limit 0,20". A limit of
	 * 0 or less adds nothing.
	 */
	public String buildLimit(CQuery query) {
        if(query.getLimit()>0){
            if (query.getLimitOffset()==1) {
                return " limit " + query.getLimit();
            }
            else
            {
                return " limit " + query.getLimitOffset() + "," + query.getLimit();
            }
        }
        return "";
	}
	
	/**
	 * Delegates to the shared basicFilter, so the column list matches the one used in full
	 * selects.
	 */
	public String buildSqlColumnList(CClass cclass) {
	    return basicFilter.buildSqlColumnList(cclass, this);
	}
	
	/**
	 * Builds a fresh object from the current row; cache, parent and state are left to the caller.
	 */
	private void addObject(CClass c, List<CObject> list, ResultSet result)
            throws SQLException, IOException {
        CObject obj = new CObject(c,false);
        load(c, obj, result);
        list.add(obj);
	}
	
	/**
	 * Local classes and classes without a table name count as having no table. Otherwise the
	 * connection metadata is asked for a table of that name in the current catalog, and any row
	 * returned means it exists.
	 */
	@Override
	public boolean tableExists(CClass c) throws CException {
	    if (c.isLocal()) {
	        return false;
	    }
	    String table = c.getTable();
	    if(table==null){
	        return false;
	    }
	    
	    boolean exist = false;
        
	    try{
	    
		    DatabaseMetaData dmd = conn.getMetaData();
		    ResultSet tables = dmd.getTables(conn.getCatalog(), null, table, null);
		    exist = tables.next();
		    tables.close();
	    }catch(SQLException e){
	    	throw new CException("error retrieving table presence",e);
	    }
	    return exist;
	}
	
	/**
	 * Returns true only when a table was found and dropped; local classes, unnamed tables and
	 * missing tables give false without running any drop.
	 */
	public boolean dropTable(CClass c) throws CException {
	    
	    if (c.isLocal()) {
	        return false;
	    }
	    String table = c.getTable();
	    if(table==null){
	        return false;
	    }
	    
	    try{
		    boolean exist = false;
		    DatabaseMetaData dmd = conn.getMetaData();
		    ResultSet tables = dmd.getTables(conn.getCatalog(), null, table, null);
		    exist = tables.next();
		    tables.close();
		    if(!exist){
		    	return false;
		    }
	        String cmd = "drop table "+table;
	        Statement dropStatement = conn.createStatement();
	        dropStatement.execute(cmd);
	        dropStatement.close();
	    }catch(SQLException e){
	    	throw new CException("error retrieving table presence",e);
	    }
	    return true;
	}

    /**
     * Fills obj from the current row for every non-local field. Column labels are gathered first,
     * so that lazy-load fields whose column was not selected are marked NOT_LOADED instead of
     * being read. A field whose value comes back null is left unset rather than set to null.
     */
    private void load(CClass c, CObject obj, ResultSet result)
            throws SQLException, IOException {
        
        ResultSetMetaData meta = result.getMetaData();
        HashSet<String> columns = new HashSet<String>();
        int cols = meta.getColumnCount();
        for(int i=1; i<=cols; i++){
            columns.add(meta.getColumnLabel(i)); 
        }
        
        int num = c.getFieldCount();
        for (int i = 0 ; i < num; i++) {
            CField field = c.getField(i);
            if (field.getFieldType() == CField.CFieldType.LOCAL) {
                continue;
            }
            
            // alias must give the same name as the select labels; otherwise every lazy field looks
            // unselected and is marked NOT_LOADED.
            if(field.hasTag(CEntity.Tag.LAZY_LOAD) && !columns.contains(alias(c.getTable(),field.getColumn()))) {
            	obj.setValueImpl(c,field,CObject.NOT_LOADED);
            }else{
		        Object value = loadField(result, c, field,columns);
		        
		        if (value != null){
		           obj.setValueImpl(c, field, value);
		        }
            }
        }
     }

    /**
     * With useAliases false this returns the bare column, e.g. (T, NAME) gives NAME; with it true,
     * table and column are joined without a separator, giving TNAME.
     */
    protected String alias(String table, String col){
    	return useAliases()? (table+col):col;
    }
    
	/**
	 * Returns null when the field has no column or its column is missing from the row, which load
	 * treats as no value. Non-file CDataField columns are read as raw bytes; every other field is
	 * read as a string and converted by the field. A null columns set skips the presence check.
	 */
	private Object loadField(ResultSet result, CClass cclass, CField field, HashSet<String> columns)  throws IOException, SQLException{
        String table = cclass.getTable();
        String col = field.getColumn();
        String alias = alias(table, col);
        if(alias!=null && (columns==null || columns.contains(alias))){
            if(field instanceof CDataField && !((CDataField)field).isFileType() ){
                byte[] content = readBlob(result, table, col);
                // Content equal to the bytes of __SKIPPED is returned as NOT_LOADED instead of as
                // data.
                if(content!=null && Arrays.equals(content, "__SKIPPED".getBytes())){
                   System.out.println("skipped");
                   return CObject.NOT_LOADED;
                }else{
                	return content;
                }
            }else{
                String value = result.getString(alias);
                if (value != null){
                	return field.convert(value);	
                }
            }
        }
        return null;
    }
	
	/**
	 * Copies the column stream in 1 KB chunks until read returns -1. A SQL null gives a null
	 * stream and so null; with aliases the column is looked up as table.col.
	 */
	protected byte[] readBlob(ResultSet rs, String table, String col) throws SQLException, IOException{
		InputStream is = rs.getBinaryStream(useAliases()? (table+"."+col) : col);
		if(is!=null){
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len=-1;
			while((len = is.read(buffer))>-1){
				os.write(buffer,0,len);
			}
			is.close();
			return os.toByteArray();
		}
		return null;
	}

	/**
	 * create the given object with a single insert into the class table (unless the class is local).
	 * Large values are bound as statement parameters and file data fields are uploaded afterwards.
	 * The generated key, if any, is set on the object, then the composition key of reverse
	 * composition objects is updated with the owner's key.
	 */
	@Override
	public void create(CClass cclass, CObject object) throws CException {
	    checkConnection();
		int n = cclass.getLocalFieldCount();
		StringBuilder columns = new StringBuilder();
		StringBuilder values = new StringBuilder();
		CField keyField = null;
		Object key = null;

		for (int i = 0; i < n; i++) {
			CField field = cclass.getLocalField(i);
			if(field instanceof CVirtualField || field.isLocal() || (field instanceof CRelationField && ((CRelationField)field).isReverse())) {
				continue;
			}
			
			Object val = null;
			// A non-null large value is not written into the SQL text. The ? is filled later by
			// updateStatementValues, which binds non-null large values in getField order, so the
			// markers must appear in that same order.
			if(field.isLarge() && object.getCurrentValue(field)!=null){
			    val = "?";
			}else{
			    val = object.getCurrentValueAsString(field);
			}
			
			// A missing value on a field whose default is a key marker takes the marker, so a key
			// is still generated when the caller gave none.
			if (val == null && ("__AUTO_INCREMENT".equals(field.getDefaultValue()) || "__SEQUENCE".equals(field.getDefaultValue()))) {
				val = field.getDefaultValue();
			}
			// An auto-increment key gets no column in the insert; the database assigns it and it
			// is read back after the insert.
			if (val != null && val.equals("__AUTO_INCREMENT")) {
				keyField = field;
				key = val;
			} else if (val != null) {
				// A sequence key is drawn from SEQUENCE before the insert and written explicitly,
				// e.g. a counter at 41 writes 42.
				if (val.equals("__SEQUENCE")) {
					val = getNextId();
					keyField = field;
					key = val;
				} else {
					val = constructValue(field, val);
				}
				if (columns.length() > 0)
					columns.append(", ");
				columns.append("`"+field.getColumn()+"`");
				if (values.length() > 0)
					values.append(", ");
				values.append(val);
			} else {
				// Null values are left out of the column list, so the table default applies; a
				// NOT_NULL field aborts before any SQL runs.
				if (field.hasTag(CEntity.Tag.NOT_NULL)) {
					throw new CException("field " + field + " cannot be null");
				}
			}
		}

		// A local class runs no insert; it only gets key generation and composition updates.
		if(!cclass.isLocal()){
			String req = "insert into " + cclass.getTable() + "(" + columns
					+ ") values (" + values + ")";
			try {
			    PreparedStatement statement = getConnection().prepareStatement(req);
			    updateStatementValues(cclass,object.getNewValues(),statement);
			    Log.trace("<SQL> "+req);
				statement.execute();
				statement.close();
			} catch (SQLException e) {
				throw new CException("error creating object with req=" + req, e);
			}
	        // File fields are uploaded only after the row exists.
	        uploadDataFields(cclass, object);
		}

		// For __AUTO_INCREMENT, LAST_INSERT_ID on this connection returns the value the insert
		// just generated.
		if (keyField != null) {
			if (key.equals("__AUTO_INCREMENT")) {
				key = getLastInsertId();
			}
			object.setValue(keyField, key);
		}

		
		// then update compositions if any
		for (int i = 0; i < n; i++) {
            CField field = cclass.getLocalField(i);
			if (field instanceof CRelationField && ((CRelationField)field).isReverse() && ((CRelationField) field).getRelationType() == CRelationField.RelationType.COMPOSITION)
            {
				// object composition, change composition key
				String rkey = ((CRelationField) field).getKeyFields().get(0);
				Object r = object.getCurrentValue(field);
				// The value is either a single composed object or a set of them; a null value ends
				// as a null set and is skipped.
				if (r instanceof CObject) {
                    CObject robj = (CObject) r;
					robj.setValue(rkey, object.getCurrentValue(rkey));
				} else {
					CObjectSet set = (CObjectSet) r;
					if (set != null) {
						for (int j = 0; j < set.size(); j++) {
                            CObject robj = set.get(j);
							robj.setValue(rkey, object.getCurrentValue(rkey));
						}
					}
				}
			}
		}
	}
	
    /**
     * For each file-type data field with a new File value, sends the file contents through the
     * session's network provider under the field's current string value, then records that file
     * name as the new value. Without a network provider nothing is sent and the File value stays.
     */
    private void uploadDataFields(CClass cclass, CObject object) {
        int c = cclass.getFieldCount();
        for (int i = 0; i < c; i++) {
            CField field = cclass.getField(i);
            if(field instanceof CDataField && ((CDataField)field).isFileType() && object.hasNewValue(field.getId())){
                Object value = object.getCurrentValue(field);
                if(value!=null && value instanceof File){
                    CNetworkProvider np = object.getCClass().getModel().getSession().getNetworkProvider();
                    if(np!=null){
                        String filename = object.getCurrentValueAsString(field); 
                        np.writeField(object, (CDataField)field,filename,Utilities.readFileData((File)value),null);
                        object.getNewValues().setValue(field,filename);
                    }
                }
            }
        }
    }


    /**
     * construct the value (field) for the insert/update request depending on the value type. Backslashes and
     * single quotes of strings are escaped; null becomes NULL, large and number values are not quoted
     */
	private Object constructValue(CField field, Object value) {
	    // Example: text field O'Neil gives 'O\'Neil', number field 12 gives 12, and a null value
	    // gives NULL.
	    if(value==null){
	        return "NULL";
	    }
		if (value instanceof String) {
			value = normalize((String) value);
		}
		if(field.isLarge()){
		    return value;
	    }
		if (field instanceof CNumberField) {
			return value;
		} else {
			return "\'" + value + "\'";
		}
	}
	
	/**
	 * used to normalize a string requested value
	 */
	public String normalize(String value) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again: a\b'c becomes a\\b\'c.
        return value.replace("\\", "\\\\").replace("\'", "\\\'");
    }

	/**
	 * deletes the given object from the corresponding database table, then deletes
	 * its reverse compositions through the session
	 */
    @Override
    public void delete(CClass cclass, CObject object) throws CException {
		// The row is removed by primary key first, then each reverse composition is deleted
		// through the session after its parent link is cleared. Multiple compositions are walked
		// from the last index down, which keeps the remaining indexes valid if deleting shrinks
		// the set.
		try {
			if("MANOBS".equals(cclass.getTable())) {
                Log.error("GROS BUG OBSERVATIONS GENSYND, APPELER NORVALEX !!");
				throw new CException("GROS BUG OBSERVATIONS GENSYND, APPELER NORVALEX !!");
			}		
			CField[] keys = cclass.getPrimaryFields();
			String req = "delete from " + cclass.getTable() + " where " + createWhereClause(object, keys);
			exec(req).close();
			
			// update compositions
            
			for (int i = 0; i < cclass.getFieldCount(); i++) {
			    CField f = cclass.getField(i);
                if (f instanceof CRelationField && ((CRelationField) f).isReverseComposition()) {
                	if (((CRelationField) f).isMultiple()) {
						CObjectSet comps = (CObjectSet) object.getValue(f);
                		for (int j = comps.size() - 1; j >= 0; j--) {
            				comps.get(j).setParent(null);
                			session.delete(comps.get(j));
                		}					
					} else {
						CObject comp = (CObject)object.getValue(f);
						if (comp != null) {
                            comp.setParent(null);
						    session.delete(comp);
						}
                	}
                }
            }
		} catch (SQLException e) {
			throw new CException("error deleting " + object, e);
		}
	}

	/**
	 * Removes every row of the class table without touching compositions; SQL errors are not
	 * wrapped.
	 */
	public void deleteAll(CClass cclass) throws SQLException {
		 exec("delete from " + cclass.getTable()).close();
	}

	/**
	 * Joins one column=value test per primary field with and. Example: keys ID (number, 7) and
	 * CODE (text, x) give ID=7 and CODE='x'. A key value that is an object is replaced by that
	 * object's id.
	 */
	private String createWhereClause(CObject object, CField[] keys) {
		String clause = "";
		for (int i = 0; i < keys.length; i++) {
			
			Object value = object.getValueAsString(keys[i]);
			if (value instanceof CObject) {
				value = ((CObject)value).getId(); 
			}
			
			if (i != 0) {
				clause += " and ";
			}
			clause += keys[i].getColumn() + "=" + constructValue(keys[i],value.toString());
		}
		return clause;
	}
	
	/**
	 * Creates the single-row counter used by getNextId, starting at 0, so the first id handed out
	 * is 1.
	 */
	public void createSequenceTable() throws CException {
		 try{
	        exec("create table SEQUENCE(id int not null)").close();
			exec("insert into SEQUENCE values (0)").close();
		 }catch(SQLException e){
		     throw new CException("error creating SEQUENCE table",e);
	     }
	}
	
	/**
	 * LAST_INSERT_ID(ID+1) stores the incremented value and makes it what LAST_INSERT_ID() returns
	 * next on this connection, so the read-back sees this update's value, not one from another
	 * session.
	 */
	public int getNextId() throws CException {
		try {
			exec("update SEQUENCE set ID=LAST_INSERT_ID(ID+1)").close();
            return getLastInsertId();
		} catch (SQLException e) {
			throw new CException("error retrieving next id", e);
		}
	}

	/**
	 * Reads the single value from the first row; it reflects the last insert or sequence update
	 * made through conn.
	 */
	private int getLastInsertId() throws CException {
		try {
			Statement s = exec(getLastInsertIdRequest());
			ResultSet rs = s.getResultSet();
			rs.next();
			int ret = rs.getInt(1);
			rs.close();
            s.close();
            Log.trace("last insert id="+ret);
            return ret;
		} catch (SQLException e) {
			throw new CException("error retrieving next id", e);
		}
	}

    /**
     * Subclasses may override this to change the request used to read the generated key.
     */
    protected String getLastInsertIdRequest() {
        return "select LAST_INSERT_ID()";
    }

	/**
	 * updates the modified non-local fields of the given object into the database. The rest of the
	 * model which this object is related to is not considered. The update criteria is made on
	 * fields flagged as 'primary' in the model 
	 */
	@Override
	public void update(CClass cclass, CObject object) throws CException {
	    // Only columns with a new value are written; local fields and fields without a column are
	    // skipped. With no new values the method returns at once; when none of them maps to a
	    // column a warning is logged and nothing runs, not even the file upload.
	    checkConnection();
		CValueSet values = object.getNewValues();
		    
		if(values.getSize()==0){
		    return;
		}

		StringBuilder vals = new StringBuilder();
		int count = cclass.getFieldCount();
		for (int i = 0; i < count; i++) {
		    CField field = cclass.getField(i);
		    if(field.isLocal()){
		        continue;
		    }
		    if(!values.contains(field)){
		        continue;
            }
		    if(field.getColumn()==null){
		        continue;
		    }
		    Object val =null;
		    // Same placeholder rule as create: updateStatementValues fills the ? markers in
		    // getField order, which matches this loop since both walk getField.
		    if(field.isLarge() && values.getValue(field)!=null){
		        val = "?";
		    }else{
		        val = constructValue(field, field.getValueAsString(values.getValue(field)));
		    }

			if (vals.length() > 0) {
				vals.append(", ");
			}
			vals.append("`"+field.getColumn()+"`");
			vals.append("=");
			vals.append(val);
		}
		if(vals.length()==0){
		    Log.warning("aucun update local , on fait rien..");
		}else{
		
    		CField[] keys = cclass.getPrimaryFields();
    		// Example: table T with a new NAME and key ID 7 gives update T set `NAME`='x' where
    		// ID=7.
    		String req = "update " + cclass.getTable() + " set " + vals + " where " + createWhereClause(object, keys);
    		try {
    		    PreparedStatement statement = getConnection().prepareStatement(req);
    		    updateStatementValues(cclass, values, statement);
    		    Log.trace("<SQL> "+req);
    			statement.execute();
    			statement.close();
    		} catch (SQLException e) {
    			throw new CException("error updating, req="+req, e);
    		}
            uploadDataFields(cclass, object);
		}
	}
	
	/**
	 * Binds each non-null large value to the next parameter, starting at 1: byte arrays as they
	 * are, strings as UTF-8 bytes, any other type raising CException. Null large values take no
	 * parameter, matching their absence from the ? list.
	 */
	private void updateStatementValues(CClass cclass, CValueSet values, PreparedStatement statement) throws SQLException{
	    int index = 1;
	    int c = cclass.getFieldCount();
        for(int i=0; i<c; i++){
            CField field = cclass.getField(i);
            if(field.isLarge()){
                Object val = values.getValue(field);
                byte[] value = null;
                if(val instanceof byte[]){
                    value = (byte[]) val;
                }else if(val instanceof String){
                    try {
                        value = ((String)val).getBytes("UTF-8");
                    } catch (Exception ee) {
                        throw new CException("cannot convert "+val+" to utf8");
                    }
                }else if(val!=null){
                    throw new CException("largeField : data "+val+" not supported");
                }
                if(value!=null){
                    statement.setBytes(index,value);
                    index++;
                }
            }
        }
	}

	/**
	 * load a single field of the row matching the given filter. This is used for fields
	 * not always loaded with the object (e.g. blobs)
	 */
    public Object loadField(CClass cclass, CField field, CFilter filter) throws CException {
        // Selects one column of the row matching the filter and decodes it with the private
        // loadField, passing null columns so no label check is made. Extra matching rows are
        // ignored; no matching row raises CException.
        String req;
        try {
            req = "select "+cclass.getTable()+"."+ field.getColumn() + " from "  
            +cclass.getTable()+" where " + filter.toSql(cclass, this);
            Statement statement = exec(req);
            ResultSet result = statement.getResultSet();
            boolean hasNext = result.next();
            if (!hasNext) {
                result.close();
                statement.close();
                throw new CException("no row found calling loadField");
            }
            Object value = loadField(result, cclass, field,null);
            result.close();
            statement.close();
            return value;
        } catch (IOException e) {
            throw new CException("error loading field " + field, e);
        } catch (SQLException e) {
            throw new CException("error loading field " + field, e);
        }
    }
    
    /**
     * Lists host, user and URL; the password is left out.
     */
    @Override
    public String toString(){
        return "<"+getClass().getSimpleName()+" host="+host+" user="+user+" url="+url+">";
    }
    /**
     * Creates the shared filter if no constructor has set it yet.
     */
    public CFilter getBasicFilter() {
        if(basicFilter==null) {
            basicFilter = new CFilter();
        }
        return basicFilter;
    }
    /**
     * Turns on the reconnect check that setAutoCommit, query, create and update run first.
     */
    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }
    public boolean isAutoReconnect() {
        return autoReconnect;
    }
}
