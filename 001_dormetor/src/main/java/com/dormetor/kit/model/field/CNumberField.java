/*
 * Defines a numeric model field holding one of four number kinds, chosen by an int type code. That
 * code picks the Java wrapper class and the SQL column type. It also decides how convert turns
 * text or other numbers into a value, and how values are formatted for storage, display and XML.
 * Values are compared as doubles for filters and sorting. Display falls back to a shared
 * Italian-locale format when no format has been set.
 */
package com.dormetor.kit.model.field;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.filter.CFilterCondition;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class CNumberField extends CField
{
  public static final String NUMBER_FIELD = "number";
  
  public static final int DEFAULT_LENGTH = 9;
  
  /**
   * Type codes stored in type; LONG is 3, and any code other than 0, 3 and 1 takes the DOUBLE
   * branch in getFieldClass, convert and the XML writer.
   */
  public static final int INTEGER = 0;
  public static final int LONG = 3;
  public static final int FLOAT = 1;
  public static final int DOUBLE = 2;
  
  /**
   * Shared by every instance whose numberFormat is null: Italian locale, two fraction digits and
   * grouping in threes, so 1234.5 prints as 1.234,50.
   */
  private static DecimalFormat defaultFormat = (DecimalFormat)NumberFormat.getInstance(Locale.ITALIAN);
  static
  {
    defaultFormat.setMinimumFractionDigits(2);
    defaultFormat.setMaximumFractionDigits(2);
    defaultFormat.getDecimalFormatSymbols().setGroupingSeparator('.');
    defaultFormat.getDecimalFormatSymbols().setDecimalSeparator(',');
    defaultFormat.setGroupingUsed(true);
    defaultFormat.setGroupingSize(3);    
  }
  private int type = INTEGER;
  private int length = DEFAULT_LENGTH;
  /**
   * When null, getNumberFormat returns defaultFormat, but INTEGER and LONG display use only a
   * format set explicitly here.
   */
  private NumberFormat numberFormat = null;
  private int numDecimal = 2;
  private String unit = null;
  
  public CNumberField(String id)
  {
    this(id,INTEGER);
  }
    
  public CNumberField(String id, int type)  
  {
    super(id);
    this.setType(type);    
  }
  
  public String getFieldName()
  {
    return NUMBER_FIELD;
  }
  
  public void write(XmlWriter xml)
  {
    xml.addEmpty(NUMBER_FIELD,getXmlAttributes());
  }
  
  protected XmlWriter.Attributes getXmlAttributes()
  {
    XmlWriter.Attributes atts = super.getXmlAttributes();
    // Type codes outside 0, 3 and 1 are written as DOUBLE; length and numDecimal are omitted at
    // their defaults (numDecimal also for INTEGER), while unit is always passed, even when null.
    atts.add("type",type == INTEGER ? "INTEGER" : (type == LONG ? "LONG" : (type == FLOAT ? "FLOAT" : "DOUBLE")));
    if (length != DEFAULT_LENGTH)
      atts.add("length",String.valueOf(length));
    if (numDecimal != 2 && type != INTEGER)
      atts.add("numDecimal", String.valueOf(numDecimal));
    
    atts.add("unit",unit);
    return atts;
  }
  
  public void setType(int type)
  {
    // Choosing DOUBLE also sets the euro sign unit and right alignment; a later switch to another
    // type keeps both.
    this.type = type;
    if (type == DOUBLE)
    {
      setUnit("\u20ac");
      setColumnAlign(CField.CFieldAlign.RIGHT);
    }  
  }
  
  public int getType()
  {
    return type;
  }
  
  public void setNumDecimal(int numDecimal)
  {
    this.numDecimal = numDecimal;
  }
  
  public int getNumDecimal()
  {
    return numDecimal;
  }
  
  public void setNumberFormat(NumberFormat format)
  {
    this.numberFormat = format;
  }
  
  public NumberFormat getNumberFormat()
  {
    return numberFormat != null ? numberFormat : defaultFormat;
  }
  
  /**
   * getFilterConditions returns this array itself, so it is shared by every number field and
   * callers must not write into it.
   */
  private static CFilterCondition[] conditions = {
    CFilterCondition.EQUALS,
    CFilterCondition.DIFFERENT,
    CFilterCondition.IS_NULL,
    CFilterCondition.GREATER,
    CFilterCondition.GREATER_OR_EQUAL,
    CFilterCondition.LESSER,
    CFilterCondition.LESSER_OR_EQUAL,
    CFilterCondition.COMPRISE_IN
  };
  
  public CFilterCondition[] getFilterConditions()
  {
    return conditions;
  }
  
  public boolean compare(CFilterCondition condition, Object val1, Object val2)
  {
    // IS_NULL looks only at val1, whatever val2 is.
    if (condition == CFilterCondition.IS_NULL)
    {
      if (val1 == null)
        return true;
      return false;
    }   
   
    // Ordering and range conditions with a null operand are false; EQUALS or DIFFERENT with a null
    // skip the branches below and reach super.compare. All tests use doubleValue, so Integer 3
    // equals Double 3.0.
    if (condition != CFilterCondition.EQUALS && condition != CFilterCondition.DIFFERENT)
      if (val1 == null || val2 == null)
        return false;
    
    if (condition == CFilterCondition.GREATER)
    {
      if (((Number)val1).doubleValue() > ((Number)val2).doubleValue())
        return true;
      else
        return false;
    }
    else if (condition == CFilterCondition.GREATER_OR_EQUAL)
    {
      if (((Number)val1).doubleValue() >= ((Number)val2).doubleValue())
        return true;
      else
        return false;
    }
    else if (condition == CFilterCondition.LESSER)
    {
      if (((Number)val1).doubleValue() < ((Number)val2).doubleValue())
        return true;
      else
        return false;
    }
    else if (condition == CFilterCondition.LESSER_OR_EQUAL)
    {
      if (((Number)val1).doubleValue() <= ((Number)val2).doubleValue())
        return true;
      else
        return false;
    }
    else if (condition == CFilterCondition.EQUALS && val1 != null && val2 != null)
    {
      if (((Number)val1).doubleValue() == ((Number)val2).doubleValue())
        return true;
      else
        return false;
    }
    else if (condition == CFilterCondition.DIFFERENT && val1 != null && val2 != null)
    {
      if (((Number)val1).doubleValue() != ((Number)val2).doubleValue())
        return true;
      else
        return false;
    } 
    else if (condition == CFilterCondition.COMPRISE_IN)
    {
      // COMPRISE_IN expects val2 to be an Object[] of lower and upper bounds, both inclusive: 5
      // lies in {1, 5}, 6 does not.
      Number v = (Number)val1;
      Number v1 = (Number)((Object[])val2)[0];
      Number v2 = (Number)((Object[])val2)[1];
      if (v.doubleValue() >= v1.doubleValue() && v.doubleValue() <= v2.doubleValue())
        return true;
      else
        return false;
    }
    else
      return super.compare(condition,val1,val2);
  }
     
  public int compare(Object o1, Object o2)
  {
    // Nulls are ordered by the superclass; otherwise the result is -1, 0 or 1 from the double
    // values.
    if (o1 == null || o2 == null)
      return super.compare(o1,o2);
    double n1 = ((Number)o1).doubleValue();
    double n2 = ((Number)o2).doubleValue();
    return (n1 < n2 ? -1 : (n1 > n2 ? 1 : 0));
  }
    
  public String getSqlType()
  {
    // LONG is a 64-bit bigint(length), INTEGER an int(length). Other types get length integer
    // digits plus the decimals: with the defaults, decimal(11,2).
    if (type == INTEGER)
      return "int("+length+")";
    else if (type == LONG)
      return "bigint("+length+")";
    else
      return "decimal("+(length + getNumDecimal())+","+getNumDecimal()+")";
  }
  
  public Class getFieldClass()
  {
    if (type == INTEGER)
      return Integer.class;
    else if (type == LONG)
      return Long.class;
    else if (type == FLOAT)
      return Float.class;
    else
      return Double.class;  
  }
  
  public Object convert(Object value) throws CException
  {
    if (value == null)
      return null;
    if (value instanceof String)
    {
      // Blank or whitespace-only text converts to null rather than failing.
      value = ((String)value).trim();
      if (((String)value).length() == 0)
        return null;    
      try
      {
        if (type == INTEGER)
        {
          return Integer.valueOf((String)value);
        }  
        else if (type == LONG)
        {
          return Long.valueOf((String)value);
        }  
        else
        {
          // a comma is the decimal separator: dots are then grouping separators
          if (((String)value).indexOf(',') != -1)
          {
            // Example: '1.234,56' loses its dots to '1234,56' and becomes 1234.56; '12.5' has no
            // comma and is parsed as is.
            if (((String)value).indexOf('.') != -1)
              value = ((String)value).replace(".","");
            value = ((String)value).replace(",",".");
          }  
          if (type == FLOAT)
          {
            return Float.valueOf((String)value);
          }
          else
          {  
            return Double.valueOf((String)value);
          }  
        }
      }
      catch (NumberFormatException e)
      {
        // Parse failures become a CException naming the field and the offending text.
        String tclass = type == INTEGER ? "Integer" : (type == FLOAT ? "Float" : "Double");
        throw new CException("field "+toString()+", cannot convert '"+value+"' to "+tclass);
      }
    }
    else if (value instanceof Integer)
    {
      // Integer and Long inputs are widened or narrowed to the field's wrapper; Long to INTEGER
      // uses intValue, which keeps only the low 32 bits.
      if (type == INTEGER)
        return value;
      if (type == LONG)
        return Long.valueOf(((Integer)value).longValue());
      if (type == FLOAT)
        return Float.valueOf(((Integer)value).floatValue());
      else
        return Double.valueOf(((Integer)value).doubleValue());
    }
    else if (value instanceof Long)
    {
      if (type == LONG)
        return value;
      if (type == INTEGER)
        return Integer.valueOf(((Long)value).intValue());
      if (type == FLOAT)
        return Float.valueOf(((Long)value).floatValue());
      else
        return Double.valueOf(((Long)value).doubleValue());
    }
    else if (value instanceof Float)
    {
      if (type == FLOAT)
        return value;
      // Float, Double and BigDecimal narrowed to INTEGER or LONG drop the fraction toward zero, so
      // 2.9 becomes 2.
      if (type == INTEGER)
        return Integer.valueOf(((Float)value).intValue());
      if (type == LONG)
        return Long.valueOf(((Float)value).longValue());
      else
        return Double.valueOf(((Float)value).doubleValue());
    }
    else if (value instanceof Double)
    {
      // Doubles go through Utilities.round with numDecimal before being returned or narrowed;
      // other input kinds are not rounded here.
      value = Utilities.round(((Double)value).doubleValue(),getNumDecimal());
      if (type == DOUBLE)
        return value;
      if (type == INTEGER)
        return Integer.valueOf(((Double)value).intValue());
      else if (type == LONG)
        return Long.valueOf(((Double)value).longValue());
      else
        return Float.valueOf(((Double)value).floatValue());
    }
    else if (value instanceof BigDecimal)
    {
      if (type == INTEGER)
        return Integer.valueOf(((BigDecimal)value).intValue());
      if (type == LONG)
        return Long.valueOf(((BigDecimal)value).longValue());
      if (type == FLOAT)
        return Float.valueOf(((BigDecimal)value).floatValue());
      else
        return Double.valueOf(((BigDecimal)value).doubleValue());
    }
    else
    {
      String tclass = type == INTEGER ? "Integer" : (type == FLOAT ? "Float" : (type == LONG ? "Long" : "Double"));
      throw new CException(toString()+", cannot convert '"+value+"' to "+tclass);
    }
  }
  
  public String getValueAsString(Object value)
  {
    if (value == null)
      return null;
    // INTEGER and LONG use plain toString; DOUBLE needs a Double and FLOAT a Float, as convert
    // returns, or the cast fails.
    if (type == INTEGER)
      return value.toString();
    else if (type == LONG)
      return value.toString();
    else if (type == DOUBLE)
      return Utilities.format(Utilities.round(((Double)value).doubleValue(),numDecimal),numDecimal);
    else
      return Utilities.format(Utilities.round(((Float)value).floatValue(),numDecimal),numDecimal);
  }
  
  public String getDisplayValue(Object value)
  {
    // A field formatter, when set, handles every value, including null.
    if (fieldFormatter != null)
      return fieldFormatter.format(this,value);
    
    if (value == null)
      return "";
    if (type == INTEGER)
    {
      if (numberFormat != null)
        return numberFormat.format((Number)value);
      return ((Integer)value).toString();
    }  
    else if (type == LONG)
    {
      if (numberFormat != null)
        return numberFormat.format((Number)value);
      return ((Long)value).toString();
    }  
    else
    {
      // The set format or defaultFormat gets its fraction digits forced to numDecimal on that
      // object itself, so with numDecimal 3 the default prints 1234.5 as 1.234,500.
      NumberFormat f = getNumberFormat();
      f.setMinimumFractionDigits(getNumDecimal());
      f.setMaximumFractionDigits(getNumDecimal());      
      return f.format((Number)value);
    }
  }
  
  public int getLength()
  {
    // With defaults, INTEGER gives 9, while LONG, FLOAT and DOUBLE give 9 + 1 + 2 = 12.
    if (type == INTEGER)
      return length;
    else
      return (length + 1 + getNumDecimal());
  }
  
  public void setLength(int length)
  {
    this.length = length;
  }

  public void setUnit(String unit)
  {
    this.unit = unit;
  }

  public String getUnit()
  {
    return unit;
  }
}
