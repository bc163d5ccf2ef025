package com.dormetor.kit.model.event;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;

/**
 * Default adapter for CDataProviderListener
 * @see CDataProviderListener, CClassListener
 */
public class CDataProviderAdapter implements CDataProviderListener {

    /**
     * Create action
     * @param cls class of the object
     * @param object object
     * @throws CException if create is not allowed
     */
    public void create(CClass cls, CObject object) throws CException {
    }

    /**
     * Update action
     * @param cls class of the object
     * @param object object
     * @throws CException if update is not allowed
     */
    public void update(CClass cls, CObject object) throws CException {
    }

    /**
     * Delete action
     * @param cls class of the object
     * @param object object
     * @throws CException if delete is not allowed
     */
    public void delete(CClass cls, CObject object) throws CException {
    }
}
