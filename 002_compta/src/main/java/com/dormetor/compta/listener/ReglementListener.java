/*
 * Stamps each newly created object with the current société from ComptaUtils.getSociete; no other
 * event is handled.
 */
package com.dormetor.compta.listener;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.event.CClassAdapter;

public class ReglementListener extends CClassAdapter {
    public void create(CClass cClass, CObject object) throws CException {
        object.setValue("societe", ComptaUtils.getSociete());
    }
}
