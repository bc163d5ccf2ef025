package com.dormetor.kit.template.element.table;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;

import java.util.List;

/**
 * base abstract class for CTableProvider which table operate on objects of a CClass
 */
public abstract class CClassAbstractTableProvider implements CTableProvider {
    protected CClass cclass;
    protected List<CObject> objects;

    /**
     * Both references are kept as given. Subclasses read row i from objects.get(i), so changes to
     * this list show in the table.
     */
    protected CClassAbstractTableProvider(CClass cclass, List<CObject> objects) {
        this.cclass = cclass;
        this.objects = objects;
    }

    /**
     * get the objects used to populate this source
     *
     * @return list of objects
     */
    public List<CObject> getObjects() {
        return objects;
    }

    /**
     * get the class associated with the objects
     */
    public CClass getCClass() {
        return cclass;
    }
}
