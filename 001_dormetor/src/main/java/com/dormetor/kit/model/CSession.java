package com.dormetor.kit.model;

import com.dormetor.kit.model.event.CDataProviderListener;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.impl.CSqlDataProvider;
import com.dormetor.kit.model.message.Message;
import com.dormetor.kit.model.message.MessageListener;
import com.dormetor.kit.model.message.MessageManager;
import com.dormetor.util.Log;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;

/**
 * This class manages an object model.
 * A session hold a model and a database connection.
 * <p>
 * A session can be associated to a {@link MessageManager} to enable
 * inter-application notification.
 */
public class CSession implements MessageListener {

  private static CSession self = null;

  public CNetworkProvider getNetworkProvider() {
    return networkProvider;
  }

  // message properties
  public static final String SERVER_KEY = "server";
  public static final String USER_KEY = "user";
  public static final String CCLASS_KEY = "cclass";
  public static final String ID_KEY = "id";
  public static final String OLD_ID_KEY = "oldId";
  public static final String TYPE_KEY = "type";

  private String user;
  private String host;
  private String database;

  private CDataProvider dataProvider;
  private CNetworkProvider networkProvider;
  protected CCache cache;
  private CModel model;
  private String topic;

  private MessageManager messageManager = null;
  private CRelationBinder relationBinder = null;
  
  private CAuthenticator authenticator;
  
  private boolean hasChanges = false;
  private CDataProviderListener sessionListener;
  private CSessionMessageListener messageListener;
  private CTransaction transaction;

  public CSession(String host, String database, String user, String password) {
    this(host, "3306", database, user, password, false);
  }
  
  public CSession(String host, String port, String database, String user, String password) {
    this(host, port, database, user, password, false);
  }

  /**
   * database is assigned only after the delegated constructor, so it is still null while the
   * provider's init runs.
   */
  public CSession(String host, String port, String database, String user, String password, boolean useCompression) {
    this(new CSqlDataProvider(host, port, database, user, password, useCompression), user);
    this.host = host;
    this.database = database;
  }

  public CSession(CDataProvider dataProvider) {
    this(dataProvider, null);
  }
  
  /**
   * The provider's init receives this session before the cache, relation binder and authenticator
   * exist. A SQL provider's host and user replace the given user. The last session built with a
   * provider becomes the shared instance.
   */
  public CSession(CDataProvider dataProvider, String user) {
    this.dataProvider = dataProvider;
    if(dataProvider != null) dataProvider.init(this);
    this.user = user;

    if(dataProvider instanceof CSqlDataProvider) {
      host = ((CSqlDataProvider)dataProvider).getHost();
      this.user =  ((CSqlDataProvider)dataProvider).getUser();
    }

    cache = new CCache();
    relationBinder = new CRelationBinder(this);
    authenticator = new CAuthenticator.CDefaultAuthenticator();
    
    if(dataProvider != null) self = this;
  }

  /**
   * Unlike the constructor, a null provider fails here, and the shared instance is left unchanged.
   */
  public void setDataProvider(CDataProvider dataProvider) {
    this.dataProvider = dataProvider;
    dataProvider.init(this);

    if(dataProvider instanceof CSqlDataProvider) {
      host = ((CSqlDataProvider)dataProvider).getHost();
      user =  ((CSqlDataProvider)dataProvider).getUser();
    }
  }
  
  public CDataProvider getDataProvider() {
    return dataProvider;
  }
  
  /**
   * Hook for subclasses to pick a provider per class. Here it always returns the session provider.
   */
  protected CDataProvider getDataProvider(CClass c) {
    return getDataProvider();
  }  
    
  public void setNetworkProvider(CNetworkProvider networkProvider) {
    this.networkProvider = networkProvider;
  }
  
  public static CSession getInstance() {
    return self;
  }

  public static void setInstance(CSession session) {
    self = session;
  }

  /**
   * Builds the message topic from the model id and database name: model "crm" with database
   * "sales" gives "c-crm-sales", and with no database name it stays "c-crm". Set the model before
   * any message is sent, since messages carry this topic.
   */
  public void setModel(CModel model) {
    this.model = model;
    model.setSession(this);
    topic = "c-"+model.getId();
    if(database != null) topic += "-"+database;
    else if(dataProvider instanceof CSqlDataProvider) topic += "-"+((CSqlDataProvider)dataProvider).getDatabase();
  }

  public CModel getModel() {
    return model;
  }

  public CAuthenticator getAuthenticator() {
    return authenticator;
  }

  public void setAuthenticator(CAuthenticator authenticator) {
    Log.trace("setAuthenticator to "+authenticator);
    if(authenticator == null) throw new NullPointerException("authenticator cannot be null");
    this.authenticator = authenticator;
  }
  
  /**
   * Returns the login string.
   * @return the login string
   */
  public String getLogin() {
    return user;
  }

  public String getDatabase() {
    return database;
  }

  /**
   * The shared instance is cleared only if it still points to this session.
   */
  public void close() throws CException {
    dataProvider.close();
    if(messageManager!=null) {
      messageManager.removeMessageListener(this);
      messageManager = null;
    }
    if(self == this) self = null;
  }

  public boolean tableExists(CClass cclass) throws CException {
    return dataProvider.tableExists(cclass);
  }

  public void startTransaction() {
  }

  public void rollback() throws CException {
    dataProvider.rollback();
  }

  public void commit() throws CException {
    dataProvider.commit();      
  }

  public CCache getCache() {
    return cache;
  }

  public CRelationBinder getRelationBinder() {
    return relationBinder;
  }

  public void clearCache(CClass cclass) {
    cache.clear(cclass);
  }

  /**
   * Also clears the object sets held statically by CObjectSet, which every session shares.
   */
  public void clearCache() {
    cache.clear();
    CObjectSet.clearSets();
  }

  /**
   * To get messages on object creation, update or deletion.
   * Notification messages are published on the session topic (see {@link #getTopic()}).
   * @param enabled
   */
  public void setNotificationEnabled(boolean enabled) {
    setNotificationEnabled(enabled, null);
  }
  
  /**
   * See {@link #setNotificationEnabled(boolean)}.
   * @param enabled
   * @param port
   */
  public void setNotificationEnabled(boolean enabled, String port) {
    // Uses the session host, which stays null for a session without a SQL provider.
    setNotificationEnabled(enabled, host, port);
  }

  public void setSessionMessageListener(CSessionMessageListener listener) {
    messageListener = listener;
  }

  /**
   * See {@link #setNotificationEnabled(boolean)}.
   * @param enabled
   * @param host
   * @param port
   */
  public void setNotificationEnabled(boolean enabled, String host, String port) {
    // Enabling keeps a listener set earlier through setSessionMessageListener and creates the
    // default one otherwise.
    if(enabled) {
      if(messageManager != null) messageManager.removeMessageListener(this);
      messageManager = new MessageManager(host, port);
      if(messageListener == null) {
        messageListener = new CSessionMessageListener(this);
      }
      messageManager.addMessageListener(this);          
    } else {
      if(messageManager != null) {
        messageManager.removeMessageListener(this);
        messageManager = null;
      }
    }
  }

  public MessageManager getMessageManager() {
    return messageManager;
  }

  public String getTopic() {
    return topic;
  }

  public CObjectSet query(String cclass) throws CException {
    return query(CClass.get(cclass));
  }

  public CObjectSet query(CClass cclass) throws CException {
    // A class mapped onto a parametrized superclass is read from the superclass, filtered on the
    // mapping's field and value. The resulting set is then relabelled as this class.
    if(cclass.getSuperClass() != null && cclass.getSuperClassMapping() instanceof CClass.ParametrizedSuperClass ) {
       CFilter f = new CFilter(((CClass.ParametrizedSuperClass)cclass.getSuperClassMapping()).getField(), 
         ((CClass.ParametrizedSuperClass)cclass.getSuperClassMapping()).getValue());     
       CObjectSet os2 = query(cclass.getSuperClass(), f);
       os2.forceClass(cclass);
       return os2;
    } else {
      return query(cclass, null);
    }
  }

  public CObjectSet query(CClass cclass, CFilter filter) throws CException {
    CQuery query = new CQuery(cclass, filter);
    return query(query, null);
  }
  
  /**
   * Performs a database access.
   * For internal use only.
   * @param cclass
   * @param filter
   * @param parent
   * @return the object set
   */
  CObjectSet query(CClass cclass, CFilter filter, CObject parent) {
    return query(new CQuery(cclass, filter), parent);
  }

  public CObjectSet query(CQuery query) {
    return query(query, null);
  }
    
  /**
   * Queries the elements of a C-Class matching the query.
   * This versions goes to the database unless the set of the C-Class
   * is in the cache and the query can be answered from it.
   *
   * @param query the query
   * @param parent the parent of the loaded objects
   * @return the CObjectSet
   * @throws CException in case of an error (SQL error)
   */
  protected synchronized CObjectSet query(CQuery query, CObject parent) throws CException {
    CClass cclass = query.getCClass();
    CFilter filter = query.getFilter();
    
    checkPermissions(cclass, CAuthenticator.READ);
    
    // The database is skipped only when the whole set of this class is already cached, the filter
    // uses only this class's fields, no limit is set and the query is not native. Every other case
    // goes to the provider.
    if(!cache.containsSet(cclass) || (filter!=null && !filter.isOnlyOn(cclass)) || query.getLimit() > 0 || query.isNative()) {
      
      CObjectSet objectSet = null;

      // load all if no filter is given or if the full load policy is set
      if((filter == null && query.getLimit() <= 0 && !query.isNative()) ||
          (cclass.getLoadPolicy() == CClass.LoadPolicy.FULL_LOAD && (filter == null || filter.isOnlyOn(cclass)))) {
        // The caller's query loses its filter here, so the whole class is read and cached. The
        // original filter is then applied in memory to the loaded objects.
        query.setFilter(null);
        objectSet = queryImpl(query, parent);  
        cache.addSet(objectSet);
        if(filter != null) objectSet = new CObjectSet(cclass, objectSet.all, filter);
      } else {
        objectSet = queryImpl(query, parent);
      }

      return objectSet;
    }
    else {
      // Answered from the cached set of the class. Sorting happens only when the query names an
      // order field.
      CObjectSet set = new CObjectSet(cclass, cache.getSet(cclass), filter);
      CField sortField = query.getOrderField();    
      if(sortField != null) set.sort(sortField, query.isReverseOrder());
      return set;
    }    
  }

  /**
   * With a superclass, returns a new filter holding the caller's filter plus the superclass field
   * and value condition. Without one, the given filter is returned as is, null included.
   */
  private CFilter maybeUpdateFilter(CClass cclass, CFilter filter) {
      // If the class is single table split, add condition on discriminator field
    
      if(cclass.getSuperClass() != null && cclass.getSuperClassMapping() instanceof CClass.ParametrizedSuperClass) {
        CClass.ParametrizedSuperClass sclass = (CClass.ParametrizedSuperClass)cclass.getSuperClassMapping();  
        CFilter f = new CFilter();
        if(filter != null) f.add(filter);
        f.add(sclass.getField(), sclass.getValue());
        return f;
      } else return filter;
  }
  
  /**
   * Raw CObject query without any check or transform. 
   * @param query
   * @param parent
   * @return the object set
   */
  CObjectSet queryImpl(CQuery query, CObject parent) {
    CObjectSet objectSet = null;   
    List<CObject> list = null;
    CClass cclass = query.getCClass();
    CFilter filter = query.getFilter();
    
    // The caller's query object is changed to carry the filter that includes the superclass
    // condition.
    filter = maybeUpdateFilter(cclass, filter);  // add class filter
    query.setFilter(filter);
    
    // Rows come from the provider of the base class, not from the session provider.
    CDataProvider provider = cclass.getBaseClass().getDataProvider();
    
    list = provider.query(query);
   
    objectSet = new CObjectSet(cclass);
    int n = list.size();
    for(int i=0; i<n; i++) {
      final CObject obj = list.get(i);      
      
      obj.updateObjectFromValuesNoCheck();  // update cache to update or create new object
      obj.setParent(parent);
      obj.setState(CObject.CObjectState.SYNC);
      // From here on only the instance returned by the cache is used, not the freshly loaded one.
      final CObject obj2 = cache.add(obj);
      cclass.firePostLoad(obj2);
      // build secondary fields after cache add and post load, for secondary field
      // as there may have relation to other objects already in cache
      obj2.updateObjectFromValues(true); 
      // Marked SYNC again after the rebuild, so a loaded object always leaves here in SYNC state.
      obj2.setState(CObject.CObjectState.SYNC);
      objectSet.addObject(obj2);
    }
   
    // The set keeps the effective filter, superclass condition included.
    if(filter != null) objectSet.setFilterInternal(filter);
    if(cclass.getSortCriteria() != null) objectSet.sort(cclass.getSortCriteria());

    return objectSet;
  }

  /**
   * @param object
   * @param newState
   */
  protected void setObjectState(CObject object, CObject.CObjectState newState) {
    object.setState(newState);
  }

  /**
   * Gets the object by its id value.
   * @param cclass
   * @param id
   * @return the object
   * @throws CException
   */
  public CObject get(CClass cclass, Integer id) throws CException {
    // A null id becomes the text "null".
    return get(cclass, String.valueOf(id));
  }

  /**
  * Gets the object by its id value.
  * @param cclass
  * @param id
  * @return the object
  * @throws CException
  */
  public CObject get(String cclass, String id) throws CException {
    return get(CClass.get(cclass), id);
  }

  /**
  * Gets the object by its id value.
  * @param cclass
  * @param id
  * @return the object
  * @throws CException
  */
  public CObject get(CClass cclass, String id) throws CException {
    // The cache is checked first. No match and more than one match both give null; only the
    // many-match case is logged.
    CObject res = cache.get(cclass, id);
    if(res != null) return res;
    
    CFilter filter = cclass.buildFilterForId(id);
    CObjectSet set = query(cclass, filter);
    set.dispose();
    
    if(set.size() == 0) return null;
    else if(set.size() == 1) return set.get(0);
    else 
    {
      Log.warning("CSession.get("+cclass+", '"+id+"') has more than one result, returns null ("+set.size()+")");
      return null;
    }
  } 
  
  /**
   * Returns false without writing for local classes, for parametrized subclasses with no local
   * fields, and for non-SQL providers. A missing table name throws.
   */
  public boolean createTable(CClass cclass) throws CException {
    if(cclass.isLocal()) return false;
    
    if(cclass.getSuperClass() != null && cclass.getSuperClassMapping() instanceof CClass.ParametrizedSuperClass
        && cclass.getLocalFieldCount() == 0) return false;
    
    if(cclass.getTable() == null)
      throw new CException("no table defined for CClass "+cclass);

    if (cclass.getDataProvider() instanceof CSqlDataProvider) {
      ((CSqlDataProvider)cclass.getDataProvider()).createTable(cclass);
      return true;
    } else 
      return false;
  }

  public void dropTable(CClass cclass) throws CException {
    try {
      exec("drop table "+cclass.getTable()+";").close();
    } catch(SQLException ex) {
      throw new CException("cannot drop table "+cclass.getTable(), ex);
    }    
  }

  /**
   * Creates all missing table in the database from the model.
   */
  public void createShema() {
    createShema(model);
  }

  /**
   * Creates all missing table in the database for the model.
   */
  public void createShema(CModel model) {
    // The session provider is cast to a SQL provider unconditionally, so a SQL provider is
    // required. Tables that already exist are left as they are.
    if (model == null) {
      throw new NullPointerException("no model is set on this session");
    }

    Collection<CClass> classes = model.getAllClasses();      
    if(classes == null) return;
    for (CClass cclass : classes) {
      if (cclass.isLocal()) continue;
      if (!((CSqlDataProvider)dataProvider).tableExists(cclass)) {
		  if(createTable(cclass))
              Log.trace("Shema creation : create table "+ cclass.getTable());
      }
    }
  }
  
  
  /**
   * Only one transaction runs at a time, and a null transaction does nothing. While it runs,
   * create, update and delete on this session are queued on it instead of being executed.
   */
  public synchronized void runTransaction(CTransaction t) throws CException {
    if(transaction != null) throw new IllegalStateException("a transaction is already running");
    if(t == null) return;
    transaction = t;
    
    try {
      // Autocommit is off only around exec and commit, and the finally block restores it whatever
      // happens.
      dataProvider.setAutoCommit(false);
      try {
        t.exec(this);
        commit();
      } catch(Throwable e) {
        // Any failure in exec or commit rolls back. A failure that is not a CException is wrapped
        // in one.
        Log.warning("exception in transaction, ROLLBACK !");
        dataProvider.rollback();
        transaction = null;
        throw (e instanceof CException ? (CException)e :new CException("transaction error", e));
      } finally {
        dataProvider.setAutoCommit(true);       
      }
      // Deferred updates run only after a successful commit, with autocommit back on.
      t.runUpdates(this);  
    } catch(Throwable e) {
      // Reached from the inner rethrow or from a failing runUpdates. The running transaction is
      // always cleared before the error leaves.
      transaction = null;    
      throw (e instanceof CException ? (CException)e :new CException("transaction error", e));
    }
    transaction = null;
}


  
  public void create(CObject object) throws CException {
    create(object, true); 
  }
  
  public synchronized void create(CObject object, boolean notify) throws CException {
    if(transaction != null) transaction.addCreate(object);
    else createImpl(object, notify);
  }
  
  /**
   * Objects already SYNC count as stored and are skipped, so creating one twice writes nothing.
   * Needs permission bit 2.
   */
  public void createImpl(CObject object, boolean notify) throws CException {
    CClass cclass = object.getCClass();
    checkPermissions(cclass, CAuthenticator.WRITE);

    if (object.getState() == CObject.CObjectState.SYNC) {
      return;
    }

    if(sessionListener != null) sessionListener.create(cclass, object);

    try {
      List<CClass> hierarchy = cclass.getHierarchy();

      cclass.fireCreate(object);
      // assuming first in parent->child order
      createObject(hierarchy.get(0), object);

      // propagate id in superclasses
      for (int i = 1; i < hierarchy.size(); i++) {
        // Example: for hierarchy [A, B] with B mapped by a real superclass, field1 of A is copied
        // into field2 before B's row is created, so both rows share the key.
        CClass c = hierarchy.get(i);
        CClass.CSuperClass sc = c.getSuperClassMapping();
        if(sc instanceof CClass.RealSuperClass) {
         Object key = object.getValue(hierarchy.get(i-1).getField(
                 ((CClass.RealSuperClass)sc).getField1()));
          object.setValue(((CClass.RealSuperClass)sc).getField2(), key);
          createObject(c, object);
        }
      }
      object.setState(CObject.CObjectState.SYNC);
      // Signal ADDED marks a creation. A single composition part created from createObject passes
      // notify false; the lines of a multiple composition are announced, so their owner's set gets them.
      if (notify)
        updateSets(cclass, CObjectSetEvent.ADDED, object);
      cclass.firePostCreate(object);
      hasChanges = true;
    } catch (CException e) {
      // Only a CException triggers the rollback. A failing rollback is ignored, so the original
      // error is the one reported.
      try {
        dataProvider.rollback();
      } catch (CException e1) {}
      throw new CException("error creating object", e);
    }
  }

  /**
   * Queries require bit 1 and create, update and delete require bit 2. The check fails when the
   * authenticator grants none of the wanted bits.
   */
  private void checkPermissions(CClass cclass, int wantedPermissions) {
    if(authenticator != null && (authenticator.getPermissions(cclass)&wantedPermissions) == 0)
      throw new CException("cannot access "+cclass+", permission denied");
  }

  /**
   * Ids are generated before the row is written, and the object is cached before its compositions
   * are created.
   */
  private void createObject(CClass cclass, CObject object) throws CException {
    // dont propagate id to compositions, as they may also have id to handle
    updateIds(object);
    // create the object
    cclass.getDataProvider().create(cclass, object);
    object.updateObjectFromValues(false);
    cache.add(object);

    // create composed object
    int n = cclass.getFieldCount();
    for(int i=0; i<n; i++) {
      CField field = cclass.getField(i);
      if(field instanceof CRelationField && 
         ((CRelationField)field).getRelationType() == CRelationField.RelationType.COMPOSITION) {

        CRelationField rel = (CRelationField)field;
        if(!rel.isMultiple()) {
          // single composition
          CObject comp = (CObject)object.getNewValue(field);
          // A single composition must be present when its owner is created.
          if(comp == null) {
            throw new CException("cannot create single composition for field "+field+", composed object is null");
          }
          // Only unsaved (MEMORY) parts are created, without set notification. An already stored
          // part is just linked.
          if(comp.getState() == CObject.CObjectState.MEMORY) create(comp, false);  
          object.getValues().setValue(cclass, field, comp);
          // For a non-reverse relation the owner holds the key, so the owner is written again once
          // the part exists.
          if(!rel.isReverse()) {
            object.setValue(rel, comp);
            update(object);            
          }
        }

        // multiple composition
        else {
          if(rel.getTargetClass().getId().equals("Creance")) {
            System.out.println("dx");
          }
          if(!rel.isReverse())
            throw new IllegalArgumentException("reverse multiple compositions are not supported");
          else {
            // wrap possible new subobject into a CObjectSet
            // this is required to allow changes and new subobject on
            // not yet created object (that cannot have childs)
            CFilter filter = CRelationBinder.buildFilterForRelation(object, rel);
            filter = maybeUpdateFilter(rel.getTargetClass(), filter);

            CObjectSet set = new CObjectSet(rel.getTargetClass());
            set.setFilter(filter);
            if(rel.getTargetClass().getSortCriteria() != null) set.sort(rel.getTargetClass().getSortCriteria());
            // The stored value becomes a set defined by the relation filter. The pending parts are
            // still read from the new values just below.
            object.getValues().setValue(cclass, field, set);

            // create subobjects
            CSimpleObjectSet robjs = (CSimpleObjectSet)object.getNewValue(field);
            if(robjs != null) {
              for(int j=0; j<robjs.size(); j++) {
                if(robjs.get(j).getState() == CObject.CObjectState.MEMORY) create(robjs.get(j));          
              }
            }                               
          }
        }
      }      
    }
  }

  /**
   * A child of a reverse relation copies the parent's key fields under the same field names. Id
   * generators run only for objects not yet stored (MEMORY), or on every call when the generator
   * is mutable.
   */
  private void updateIds(CObject object) {
    CClass cclass = object.getCClass();

    // set well know key field
    if(object.getParent() != null) {
      CClass pclass = object.getParent().getCClass();
      CRelationField rel = pclass.getRelationField(cclass);
      // The parent class must declare a relation to this object's class.
      if(rel == null) throw new CException("cannot find single composition on parent of "+object);
      if(rel.isReverse()) {
        List<String> rfields = rel.getKeyFields(); // field on composite cclass

        if(rfields != null) {
          for(int i=0; i<rfields.size(); i++)
            object.setValue(rfields.get(i), object.getParent().getValue(rfields.get(i))); 
        }
      }
    }

    int n = cclass.getFieldCount();
    for(int i=n-1; i>=0; i--) {
      CField field = cclass.getField(i);
      if(field.getDefaultValue() instanceof CIdGenerator) { 
        CIdGenerator generator = (CIdGenerator)field.getDefaultValue();
        if(object.getState() == CObject.CObjectState.MEMORY || (generator.isMutable())) { 
          object.setValue(field, generator.getNextId(this, object));
        }
      }
    }
  }

  public void update(CObject object) {
    update(object, true);
  }

  /**
   * Update object to database.
   *
   * @param object    the object that was changed and must be updated in the db
   * @throws CException
   */
  public void update(CObject object, boolean updateRelations) throws CException {
    // Inside a transaction the update is queued. Otherwise new values are cleared only after
    // updateImpl, which still reads them to decide what to write and which relation sets changed.
    if(transaction != null) transaction.addUpdate(object, updateRelations);
    else {
      updateImpl(object, updateRelations);
      object.getNewValues().clear();  // new values are no more changed values  
     }
  }
  
  public void updateImpl(CObject object, boolean updateRelations) throws CException {
    checkPermissions(object.getCClass(), CAuthenticator.WRITE);

    if(sessionListener != null) sessionListener.update(object.getCClass(), object);

    try {
      CClass cclass = object.getCClass();
      String originId = object.getId();  // save now, before any change

      // update object states
      boolean updateDone = false;
      if(!cclass.isLocal()) { 
        if(object.getNewValues().getSize() != 0) {
          update(cclass, object);
          updateDone = true;
        }
      }
      
      if(updateRelations) updateRelations(cclass, object);

      object.setState(CObject.CObjectState.SYNC); // sync before update interceptor
      cclass.firePostUpdate(object);
      object.updateObjectFromValues(false);                  
      
      // Sets and remote sessions hear of the update only when a row was written, under the id held
      // before the write. An id change therefore reaches them as an old and a new id.
      if(updateDone) {
        updateSets(cclass, CObjectSetEvent.CHANGED, object, originId);           
      }      
      updateObject(object);
      hasChanges = true;
    } catch (SQLException e) {
      throw new CException("error updating object", e);
    }
  }

  private void updateObject(CObject object) {
    if(transaction == null) updateObjectImpl(object, true);
    else transaction.addObjectUpdate(object);
  }

  /**
   * For transactions use only.
   * @param object
   * @param propagate
   */
  void updateObjectImpl(CObject object, boolean propagate) {
    object.fireObjectChanged();
    if(propagate) {
      CObject parent = object.getParent();
      while(parent != null) {       
        parent.fireObjectChanged();        
        parent = parent.getParent();
      }        
    }
  }

  private void updateRelations(CClass cclass, CObject obj) {
    // update relations  
    int n = cclass.getFieldCount();
    for(int i=n-1; i>=0; i--) {
      CField field = cclass.getField(i);
      if(field.getId().equals("obsPassif")) {
        System.out.println("yop");
     }
      if(field.getId().equals("passifAnteJO")) {
        System.out.println("yop");
     }
      if(obj.getValue(field) instanceof CObject &&
          ((CObject)obj.getValue(field)).getState() == CObject.CObjectState.CHANGED) {
        update((CObject)obj.getValue(field));
      } else if(obj.getNewValue(field) instanceof CSimpleObjectSet) {
        CObjectSet oldSet = (CObjectSet)obj.getValue(field);
        CSimpleObjectSet newSet = (CSimpleObjectSet)obj.getNewValue(field);

        // delete extra object
        for (int j = oldSet.size()-1; j>=0; j--) {
          // Old members missing from the new set are deleted. Walking from the end keeps the
          // remaining indices valid should deletion remove entries from the old set.
          CObject o = oldSet.get(j);
          if(o != null && !newSet.contains(o)) delete(o);
        }
        
        // update composite object
        for(int j=0; j<newSet.size(); j++) {
          // Changed members first get this object as parent and refreshed ids, so keys taken from
          // the parent are current before the write.
          CObject robj = newSet.get(j);
          if(robj.getState() != CObject.CObjectState.MEMORY && robj.getState() == CObject.CObjectState.CHANGED) {
            // update parent to propagate key value
            robj.setParent(obj);
            updateIds(robj);
            update(robj);
          }
        }
        for(int j=0; j<newSet.size(); j++) {
          // New members are created after the updates. Setting the parent lets updateIds copy its
          // keys.
          CObject robj = newSet.get(j);
          if(robj.getState() == CObject.CObjectState.MEMORY) {  // unsynced object are is state MEMORY
            // propagate parent (that propagate id)
            robj.setParent(obj);
            create(robj);
          }
        }
      }
    }  
  }

  /**
   * Writes this class's row first, then each superclass row up the chain, firing the update event
   * at each level.
   */
  private void update(CClass cclass, CObject object) throws SQLException {   
    cclass.fireUpdate(object);
    cclass.getDataProvider().update(cclass, object);    
    if(cclass.getSuperClass() != null) update(cclass.getSuperClass(), object);        
  }

  public void deleteAll(CClass cclass) {
    // Each object goes through delete, so inside a transaction the deletions are queued rather
    // than run.
    final CObjectSet set = query(cclass);
    final List<CObject> all = set.toList();
    set.dispose();

    for (CObject o : all) {
      delete(o);
    }
  }

  /**
   * Deletes the object in the database.
   *
   * @param object    the object to delete
   * @throws CException
   */
  public void delete(CObject object) throws CException {
    if(transaction != null) transaction.addDelete(object);
    else deleteImpl(object);
  }
  
  /**
   * Sets get signal 1, and the object leaves the cache only after the database delete succeeded.
   */
  public void deleteImpl(CObject object) throws CException {
    Log.trace("deleting object "+object);

    checkPermissions(object.getCClass(), CAuthenticator.WRITE);

    try {
      if(sessionListener != null) sessionListener.delete(object.getCClass(), object);
      delete(object.getCClass(), object);
      updateSets(object.getCClass(), CObjectSetEvent.REMOVED, object);
      Log.trace("before removing from cache, id="+object.getId());
      cache.remove(object);
      object.getCClass().firePostDelete(object);
      hasChanges = true;
    } catch(SQLException e) {
      throw new CException("error deleting object", e);
    }
  }

  /**
   * Deletes the subclass row before the superclass rows, the reverse of creation order. A local
   * class fires the delete event but stops there, without touching the provider or its
   * superclasses.
   */
  private void delete(CClass cclass, CObject object) throws SQLException {
    cclass.fireDelete(object);
    if(cclass.isLocal()) return;
    cclass.getDataProvider().delete(cclass, object);
    if(cclass.getSuperClass() != null) delete(cclass.getSuperClass(), object);
  }

  /**
   * Executes a SQL statment.
   * Works only for a SQL based data provider.
   */
  public Statement exec(String request) throws SQLException {
    // A non-SQL provider raises IllegalAccessError, an Error rather than an exception.
    if (dataProvider instanceof CSqlDataProvider) {
      return ((CSqlDataProvider)dataProvider).exec(request);
    } else
      throw new IllegalAccessError("provider is not sql ("+dataProvider.getClass()+")");
  }

  /**
   * Signal values used in this class: 0 create, 1 delete, 2 update.
   */
  void updateSets(CClass cclass, int signal, CObject object) {
    updateSets(cclass, signal, object, object.getId());
  }

  private void updateSets(CClass cclass, int signal, CObject object, String originId) {
    if(transaction == null) updateSetsImpl(cclass, signal, object, originId);
    else transaction.addObjectSetUpdate(cclass, signal, object, originId);    
  }
  
  /**
   * Local sets are updated first. Remote sessions are told only while notification is enabled.
   */
  void updateSetsImpl(CClass cclass, int signal, CObject object, String originId) {
    CObjectSet.updateSets(cclass, signal, object, originId);
    
    // update remote sessions
    if(messageManager != null) {
        sendMessage(cclass.getId(), signal, originId, object.getId());
    }
  }

  /**
   * Needs an enabled message manager. A send failure is only logged, so remote sessions then miss
   * that change.
   */
  public void sendMessage(String cclassId, int type, String originId, String newId) {
      Message msg = createMessage(cclassId, type, originId, newId);
      try {
          messageManager.sendMessage(msg);
      } catch (IOException e) {
          Log.error("message not send : " + e.getMessage());
      }
  }

  /**
   * The type property is the signal as text, for example "2" for an update. Host may be null for a
   * session built without a SQL provider.
   */
  public Message createMessage(String cclassId, int type, String originId, String newId) {
      Message msg = new Message();
      msg.setTopic(topic);
      msg.setProperty(SERVER_KEY, host);
      msg.setProperty(USER_KEY, user);
      msg.setProperty(CCLASS_KEY, cclassId);
      msg.setProperty(TYPE_KEY, String.valueOf(type));
      msg.setProperty(OLD_ID_KEY, originId);
      msg.setProperty(ID_KEY, newId);
      return msg;
  }
  
  @Override
  public void messageReceived(Message msg) { 
    // Messages are dropped until a session message listener exists. Enabling notification installs
    // a default one.
    if(messageListener != null) messageListener.messageReceived(msg);
  }

  /**
   * Tells if object have been created, updated or deleted.
   * @return true if there have changes
   */
  public boolean hasChanges() {
    return hasChanges;
  }

  /**
   * Sets the listener notified of object creation, update and deletion.
   * @param sessionListener
   */
  public void setSessionListener(CDataProviderListener sessionListener) {
    this.sessionListener = sessionListener;
  }

  /**
   * Resets the change flag returned by {@link #hasChanges()}.
   * This should be used carefully ...
   */
  public void setSynced() {
    hasChanges = false;        
  }  
  
  /** 
   * Loads the value of the field manualy, mainly for lazy loading.
   * @param object
   * @param field
   * @return the field value
   */
  public Object loadField(CObject object, CField field) {
    // Only a SQL provider can load a single field; other providers give null.
    if(dataProvider instanceof CSqlDataProvider) {
      final CFilter filter = object.getCClass().buildFilterForId(object.getId());
      return ((CSqlDataProvider)dataProvider).loadField(object.getCClass(), field, filter);
    } else {
      return null;
    }
  }  
    
}
