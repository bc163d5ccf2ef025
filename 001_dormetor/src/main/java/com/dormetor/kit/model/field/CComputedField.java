/*
 * A virtual field whose value is computed each time it is read, from a related object set of the
 * owning object. The value is either the number of objects in that set or the sum of one of their
 * fields. Either way it is returned as a String. The computation type, the relation name and the
 * summed field are set after construction and are written out as XML attributes. The field reports
 * no SQL type and a length of 0.
 */
package com.dormetor.kit.model.field;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CVirtualField;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

/**
 * A virtual field for a computed value
 */
public class CComputedField extends CVirtualField {
    public static final String COMPUTED_FIELD = "computed";
    public enum ComputedType {RELATION_SIZE, SUM
    }

    /**
     * Defaults to RELATION_SIZE, which needs only targetField to be set.
     */
    private ComputedType type = ComputedType.RELATION_SIZE;
    private String targetField;
    private String sumField;

    public CComputedField(String id) {
        super(id);
        setLocal(true);
	setColumns(4);
    }

    public void setType(ComputedType type) {
        this.type = type;
    }

    public void setSumField(String sumField) {
        this.sumField = sumField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    /**
     * String, matching the formatted strings getValue returns.
     */
    public Class getFieldClass() {
        return String.class;
    }

    public int getLength() {
        return 0;
    }

    public String getSqlType() {
        return null;
    }

    public String getFieldName() {
        return COMPUTED_FIELD;
    }

    public void write(XmlWriter xml) {
        xml.addEmpty(COMPUTED_FIELD, getXmlAttributes());
    }

    protected XmlWriter.Attributes getXmlAttributes() {
        XmlWriter.Attributes atts = super.getXmlAttributes();
        atts.add("type", type.toString());
        // Unset names are omitted, so a RELATION_SIZE field writes no sumField attribute.
        if (targetField != null)
            atts.add("targetField", targetField);
        if (sumField != null)
            atts.add("sumField", sumField);
        return atts;
    }


    /**
     * targetField names the object set read from obj. A relation holding 3 objects yields "3". For
     * SUM, sumField is summed over that set and the result is formatted by Utilities.format.
     */
    public Object getValue(CObject obj) {
	CObjectSet set;
        if (type == ComputedType.RELATION_SIZE) {
             set = obj.getCObjectSet(targetField);
            return String.valueOf(set.size());
        } else if (type== ComputedType.SUM) {
            set = obj.getCObjectSet(targetField);
            double sum=set.sum(sumField);
            return Utilities.format(sum);
        }
        // The enum has only two values, so this is reached only when the type was set to null.
        throw new IllegalArgumentException("compute type is not defined");
    }

    /**
     * Any value that is not a String, including null, gives null.
     */
    public String getValueAsString(Object value) {
        if (value instanceof String)
            return (String) value;
        return null;
    }
}
