package com.dormetor.kit.model.event;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;

/**
 * Listener interface for listening create / update / delete events on CClass
 */
public interface CClassListener extends CDataProviderListener {

    /**
     * Called before an object is created
     * @param cls  class for which the create is requested
     * @param object  the object that will be created
     */
    void preCreate(CClass cls, CObject object);

    /**
     * Called after an object has been created
     * @param cls  class for which the create has been done
     * @param object  the object that has been created
     */
    void postCreate(CClass cls, CObject object) throws CException;

    /**
     * Called after an object has been updated
     * @param cls  class for which the update has been done
     * @param object  the object that has been updated
     */
    void postUpdate(CClass cls, CObject object) throws CException;

    /**
     * Called after an object has been deleted
     * @param cls  class for which the delete has been done
     * @param object  the object that has been deleted
     */
    void postDelete(CClass cls, CObject object) throws CException;

    /**
     * Called after an object has been loaded
     * @param cls  class for which the load has been done
     * @param object  the object that has been loaded
     */
    void postLoad(CClass cls, CObject object) throws CException;

		/**
		 * Called at the end of a transaction
		 * @param cls the class of the object
		 * @param object the object that was modified
		 * @param mode the kind of modification (create, update or delete)
		 */
    void postTransaction(CClass cls, CObject object, int mode);

    /**
     * Called for each value changed on the object
     * @param object the object
     * @param field the field which value changed
     */
    void valueChanged(CObject object, CField field);
	
		/**
		 * Called when the values of the object are checked
		 * @param object the object
		 * @param errorContext the error context
		 */
		void checkValues(CObject object, CErrorContext errorContext);

    /**
     * Called each time an object is updated (created, updated or deleted)
     * @param mode the kind of modification (create, update or delete)
     */
    void objectUpdated(CObject object, int mode);
}
