/*
 * Defines a model field whose value refers to objects of another class, named by id and looked up
 * through CClass.get on each use. A single relation holds a CObject and a multiple one a
 * CObjectSet. Key fields name the target fields used to convert text input and to print a related
 * object. Reverse relations have no column of their own and count as local. Filters compare
 * related objects by id, sorting uses the target's sort field or display names, and write emits
 * the settings as XML attributes plus nested filter and key elements.
 */
package com.dormetor.kit.model.field;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFilterCondition;
import com.dormetor.util.Log;
import com.dormetor.util.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class CRelationField extends CField
{
  public static final String RELATION_FIELD = "relation";

  
  public static final String DEFAULT_RELATION_SEPARATOR = ",";

  /**
   * These enums are only stored and written as XML attributes here; compositionType is written
   * only for COMPOSITION relations.
   */
  public static enum CompositionType { LINKED, DETAILS, STANDALONE }
  
  public static enum OrientationType { VERTICAL, HORIZONTAL }
  
  public static enum RelationType { ASSOCIATION, COMPOSITION } 
  
  /**
   * Placed between object names by getDisplayValue; the setter turns null into an empty string.
   */
  private String nameSeparator = DEFAULT_RELATION_SEPARATOR;
  
  public static final int DEFAULT_ROWS = 8;
  
  private RelationType relationType = RelationType.ASSOCIATION;
  private CompositionType compositionType = CompositionType.STANDALONE;
  private OrientationType orientation = OrientationType.HORIZONTAL;
  
  private String targetClass;
  /**
   * Null until addKeyField first runs; convert and getValueAsString read it for non-reverse
   * relations, so those need at least one key added first.
   */
  private List<String> keyFields;
  private boolean isMultiple = false;
  private boolean isReverse = false;
  private boolean isStrong = false;
  private int numRows = DEFAULT_ROWS;
  private CFilter filter;
  private String nullValue;

  public CRelationField(String id, String c)
  {
    this(id);
    setTargetClass(c);
  }
  
  public CRelationField(String id)
  {
    super(id);
    setGender(null);
  }
  
  public void setTargetClass(String c)
  {
    targetClass = c;
  }
  
  /**
   * Throws a NullPointerException naming the relation when no target id is set; toString,
   * getSqlType and object comparison call this too.
   */
  public CClass getTargetClass()
  {
    if (targetClass == null)
      throw new NullPointerException("target class for the relation "+getId()+" is not defined");
    return CClass.get(targetClass);
  }

  public List<String> getKeyFields()
  {
    return keyFields;
  }

  public void addKeyField(String keyField)
  {
    if (keyFields == null)
      keyFields = new ArrayList<String>();
    keyFields.add(keyField);   
  }
  
  public CFilter getFilter()
  {
    return filter;
  }

  public void setFilter(CFilter filter)
  {
    this.filter = filter;
  }

  public void setOrientation(OrientationType orientation)
  {
    this.orientation = orientation;
  }

  public OrientationType getOrientation()
  {
    return orientation;
  }

  public void setMultiple(boolean isMultiple)
  {
    this.isMultiple = isMultiple;
  }

  public boolean isMultiple()
  {
    return isMultiple;
  }
  
  /**
   * Local when the inherited rule says so or when the relation is reverse.
   */
  public boolean isLocal()
  {
    if (!super.isLocal() && !isReverse())
      return false;
    return true;
  }

  public void setRelationType(RelationType type)
  {
    this.relationType = type;
  }

  public RelationType getRelationType()
  {
    return relationType;
  }
  
  public boolean isReverseComposition()
  {
    if (isReverse() && relationType == RelationType.COMPOSITION)
      return true;
    return false;
  }
  
  public boolean isSimpleComposition()
  {
    if (relationType == RelationType.COMPOSITION && !isMultiple())
      return true;
    return false;
  }
  
  public void setReverse(boolean reverse)
  {
    this.isReverse = reverse;
  }

  public boolean isReverse()
  {
    return isReverse;
  }

  public void setStrong(boolean strong)
  {
    this.isStrong = strong;
  }

  public boolean isStrong()
  {
    return isStrong;
  }

  public String getSqlType()
  {
    // on peut faire des relations sur des cles multiples union
    if (getTargetClass().getPrimaryFields().length == 1)
      return getTargetClass().getPrimaryFields()[0].getSqlType();
    // With exactly one primary field the column copies its SQL type, for example int(9) for a
    // default INTEGER key; other key counts get varchar(255).
    return "varchar(255)";
  }
  
  public String getColumn()
  {
    // Reverse relations report no column.
    return isReverse() ? null : super.getColumn();
  }
  
  public int getLength()
  {
    return 15;
  } 
  
  public Class getFieldClass()
  {
    if (isMultiple())
      return CObjectSet.class;
    else
      return CObject.class;
  } 
  
  public int getRows()
  {
    return numRows;
  }
  
  public void setRows(int rows)
  {
    numRows = rows;
  }

  public String toString()
  {
    // Needs both a target id and an owning class, since it calls getTargetClass and getCClass.
    return "CRelationField[id="+getId()+" cclass="+getCClass().getId()+" target="+getTargetClass()+"]";
  }
  
  public Object convert(Object obj)
  {
    // Text for a non-reverse relation is converted by the target class's first key field, so an
    // INTEGER number key turns "42" into Integer 42; reverse relations and non-text values come
    // back unchanged.
    if (obj instanceof String)
    {
      if (!isReverse())
        return getTargetClass().getField(getKeyFields().get(0)).convert(obj);
      else
        return obj;
    }    
    else
      return obj;
  }
    
  public String getValueAsString(Object value)
  {
    if (value == null)
      return null;
   
   // Strings pass through and Integers are printed; a reverse CObject or any CObjectSet gives
   // null, and other types throw a CException.
   if (value instanceof String)
     return (String)value;
   else if (value instanceof Integer)
     return ((Integer)value).toString();
   else if (value instanceof CObject)
   {
     CObject rel = (CObject)value;
     if (!isReverse())
     {
       // Exactly one key prints that field of the related object; any other count falls back to
       // the object's id.
       if (getKeyFields().size() != 1)
         return rel.getId();
       else
         return rel.getValueAsString(getKeyFields().get(0));
     }
     else
     {
       System.out.println("reuh, getValue as string sur reverse rel");
       return null;
     }
   }
   else if (value instanceof CObjectSet)
     return null;
   else
     throw new CException("gni, getValueAsString sur rel, obj="+value);
  }
  
  public String getDisplayValue(Object obj)
  {
    if (obj == null)
      return "";
    // A single object shows its name; any other non-null value is cast to CObjectSet.
    if (obj instanceof CObject)
      return ((CObject)obj).getName();
    StringBuffer sb = null;
    CObjectSet set = (CObjectSet)obj;
    if (set.size() == 0)
      return "";
    // Only the first name is guarded: if it fails, a warning is logged and the display is empty.
    try
    {
      sb = new StringBuffer(set.get(0).getName());
    }
    catch (Exception e)
    {
      Log.warning("cannot name relation, value="+obj);
      return "";
    }  
    // Names are joined with nameSeparator, so A, B and C with the default give "A,B,C".
    for (int i=1; i < set.size(); i++)
      sb.append(nameSeparator).append(set.get(i).getName());
    return sb.toString();
  }
  
  public boolean compare(CFilterCondition condition, Object val1, Object val2)
  {
    // A CObject becomes its id and an Integer its decimal string before the inherited comparison,
    // so an object with id "7" and Integer 7 both become "7".
    if (val1 instanceof CObject)
      val1 = ((CObject)val1).getId();
    else if (val1 instanceof Integer)
      val1 = String.valueOf(((Integer)val1).intValue());  
    
    if (val2 instanceof CObject)
      val2 = ((CObject)val2).getId();
    else if (val2 instanceof Integer)
      val2 = String.valueOf(((Integer)val2).intValue());  
    
    return super.compare(condition,val1,val2);
  }
    
  public int compare(Object o1, Object o2)
  {
    if (o1 instanceof CObject && o2 instanceof CObject)
    {
      // Two objects order by the target's sort field, with reverse done by swapping operands;
      // without criteria, and for two sets, the display names are compared as strings.
      CObjectSet.SortCriteria sortCriteria = getTargetClass().getSortCriteria();
      if (sortCriteria != null)
      {  
        CField sortField = sortCriteria.field;
        if (sortCriteria.reverse)
          return sortField.compare(((CObject)o2).getValue(sortField),((CObject)o1).getValue(sortField));
        else
          return sortField.compare(((CObject)o1).getValue(sortField),((CObject)o2).getValue(sortField));
      }  
      else
        return getDisplayValue(o1).compareTo(getDisplayValue(o2));
    }  
    else if (o1 instanceof CObjectSet && o2 instanceof CObjectSet)
      return getDisplayValue(o1).compareTo(getDisplayValue(o2));
    else
      return super.compare(o1,o2);
  }
    
  protected void checkValue(Object value) throws IllegalArgumentException
  {
    // Null values and fields without a filter always pass; a mismatch throws
    // IllegalArgumentException.
    if (value != null && fieldFilter != null && fieldFilter.match(this,value) == false)
      throw new IllegalArgumentException("cannot setValue on field "+this+", '"+value+"' does not match format "+fieldFilter);
  }

  public CompositionType getCompositionType()
  {
    return compositionType;
  }

  public void setCompositionType(CompositionType compositionType)
  {
    this.compositionType = compositionType;
  }

  public String getFieldName()
  {
    return RELATION_FIELD;
  }
  
  public void write(XmlWriter xml)
  {
    xml.open(RELATION_FIELD,keyFields == null && filter == null,getXmlAttributes());
    // Any filter is written before the keys.
    if (filter != null)
      filter.writeXml(xml);
    // The relation element is closed here only when key fields or a filter exist. Each key id goes into a key
    // element inside keys.
    if (keyFields != null)
    {
      xml.open("keys");
      for (String key : keyFields)
        xml.addEmpty("key","id",key);
      xml.close("keys");
    }
    if (keyFields != null || filter != null)
      xml.close(RELATION_FIELD);
  }
  
  protected XmlWriter.Attributes getXmlAttributes()
  {
    // relationType, targetClass, multiple, orientation and reverse are always written; rows
    // (multiple relations only), nameSeparator, nullValue and strong appear only when they differ
    // from their defaults.
    XmlWriter.Attributes atts = super.getXmlAttributes();
    atts.add("relationType", relationType.toString());
    if (relationType == RelationType.COMPOSITION)
      atts.add("compositionType", compositionType.toString());
    atts.add("targetClass", targetClass);
    atts.add("multiple", String.valueOf(isMultiple));
    atts.add("orientation", orientation.toString());
    atts.add("reverse", String.valueOf(isReverse));
    if (isMultiple && numRows != DEFAULT_ROWS)
      atts.add("rows",String.valueOf(numRows));
    if (!DEFAULT_RELATION_SEPARATOR.equals(nameSeparator))
      atts.add("nameSeparator", nameSeparator);
    if (nullValue != null)
      atts.add("nullValue",nullValue);
    if (isStrong)
      atts.add("strong",String.valueOf(isStrong));
    return atts;
  }

  public String getNameSeparator()
  {
    return nameSeparator;
  }

  public void setNameSeparator(String nameSeparator)
  {
    if (nameSeparator == null)
      nameSeparator = "";
    this.nameSeparator = nameSeparator;
  }

  public String getNullValue()
  {
    return nullValue;
  }

  public void setNullValue(String nullValue)
  {
    this.nullValue = nullValue;
  }
}
