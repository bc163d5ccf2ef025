package com.dormetor.kit.model.event;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;

/**
 * Listener interface for listening to value and visibility changes on CObject
 */
public interface CObjectListener
{
	 /**
	* For a CObject event, this method is called
	* each time a field value changed on the object
	 * @param object the object
	 * @param field the field whose value changed
	 */
	void valueChanged(CObject object, CField field);


	 /**
	* For a CObject event, this method is called
	* each time a field visibility changed on the object
	 * @param object the object
	 * @param field the field whose visibility changed
	 */
	void visibilityChanged(CObject object, CField field);


	 /**
	* For a CObject event, this method is called
	* each time a field value OR visibility changed on the object
	 * @param object the object
	 */
	void objectChanged(CObject object);
}
