/*
 * Empty implementations of every CClassListener callback. Because it extends CDataProviderAdapter,
 * the create, update and delete hooks are no-ops as well. A listener can therefore subclass this
 * and override only the events it handles. Any callback left alone lets the operation go on
 * unchanged.
 */
package com.dormetor.kit.model.event;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;

/**
 * Default empty implementation of CClassListener
 * @see CDataProviderListener, CClassListener, CDataProviderAdapter
 */
public class CClassAdapter extends CDataProviderAdapter implements CClassListener {
    public void preCreate(CClass cls, CObject object) {
    }

    /**
     * The post hooks declare CException, so an override may throw to report a failure.
     */
    public void postCreate(CClass cls, CObject object) throws CException {
    }

    public void postUpdate(CClass cls, CObject object) throws CException {
    }

    public void postDelete(CClass cls, CObject object) throws CException {
    }

    public void postLoad(CClass cls, CObject object) throws CException {
    }

    /**
     * The mode argument, the kind of modification, is ignored here.
     */
    public void postTransaction(CClass cls, CObject object, int mode) {
    }

    public void valueChanged(CObject object, CField field) {
    }

		/**
		 * Nothing is added to errorContext here, so this listener reports no value errors.
		 */
		public void checkValues(CObject object, CErrorContext errorContext)
		{
		}

    public void objectUpdated(CObject object, int mode) {
		}

}
