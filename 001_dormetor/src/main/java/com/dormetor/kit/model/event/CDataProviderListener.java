package com.dormetor.kit.model.event;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;

/**
 * Listener interface for listening create / update / delete events on CDataProvider
 * @see CClassListener CDataProviderAdapter
 */
public interface CDataProviderListener {

    /**
     * Create action
     * @param cls  class for which the create is requested
     * @param object  the object that will be created
     * @throws CException if create is not allowed
     */
    void create(CClass cls, CObject object) throws CException;

    /**
     * Update action
     * @param cls  class for which the update is requested
     * @param object  the object that will be updated
     * @throws CException if update is not allowed
     */
    void update(CClass cls, CObject object) throws CException;

    /**
     * Delete action
     * @param cls  class for which the delete is requested
     * @param object  the object that will be deleted
     * @throws CException if delete is not allowed
     */
    void delete(CClass cls, CObject object) throws CException;

	}
