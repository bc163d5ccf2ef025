/*
 * Describes the stored record type for notes attached to other records. The constructor builds the
 * whole schema: a numeric primary key with the "__AUTO_INCREMENT" default value, the class id and
 * object id of the record the note belongs to, and the note's content.
 */
package com.dormetor.ext.postit;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.model.field.CTextField;

public class PostitCClass extends CClass {

        public static final String POSTIT_CLASS = "Postit";
        public static final String ID_FIELD = "postitId";
        /**
         * The target class and target id are text fields, so the ids are stored as strings
         * whatever their type in the target class.
         */
        public static final String TARGET_CCLASS_FIELD = "targetClass";
        public static final String TARGET_ID_FIELD = "targetId";
        public static final String CONTENT_FIELD = "content";

        public PostitCClass() {
            super(POSTIT_CLASS);
            setName("Post-it");
	    CNumberField id = new CNumberField(ID_FIELD);
            id.addTag(CEntity.Tag.PRIMARY_KEY);
	    id.setDefaultValue("__AUTO_INCREMENT");
	    addField(id);
	    
            CTextField targetCClass = new CTextField(TARGET_CCLASS_FIELD);
            targetCClass.addTag(CEntity.Tag.NOT_NULL);
            addField(targetCClass);

            CTextField targetId = new CTextField(TARGET_ID_FIELD);
            targetId.addTag(CEntity.Tag.NOT_NULL);
	    addField(targetId);

	    CTextField content = new CTextField(CONTENT_FIELD);
	    content.addTag(CEntity.Tag.NOT_NULL);
            // The long text type is used because PostitsManager stores each note's whole XML here.
            content.setType(CTextField.TEXT);
	    addField(content);
	}

}
