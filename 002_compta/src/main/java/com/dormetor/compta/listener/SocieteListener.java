/*
 * Stamps a new société with the running version number, or 0 when none is available. After every
 * update it clears the shared MailManager instance.
 */
package com.dormetor.compta.listener;

import com.dormetor.ext.app.DormeTor;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.event.CClassAdapter;
import com.dormetor.util.mail.MailManager;

public class SocieteListener extends CClassAdapter {
    public void create(CClass cClass, CObject object) throws CException {
        Integer version = DormeTor.getVersionNumber();
        object.setValue("version", version == null ? 0 : version);
    }

    public void postUpdate(CClass cClass, CObject object) throws CException {
        MailManager.setSharedInstance(null);
    }
}
