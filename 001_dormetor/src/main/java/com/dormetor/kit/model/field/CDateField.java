package com.dormetor.kit.model.field;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.filter.CFilterCondition;
import com.dormetor.util.ThreadSafeDateFormat;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * A field containing a date
 */
public class CDateField extends CField
{
    /**
     * Tag name of the field
     */
    public static final String DATE_FIELD="date";
    /**
     * String representation of a date
     */
    public static final String DATE_DISPLAY_FORMAT="dd/MM/yyyy";
    /**
     * String representation of a time
     */
    public static final String TIME_DISPLAY_FORMAT="HH':'mm";
    /**
     * String representation of a date and a time
     */
    public static final String DATE_TIME_DISPLAY_FORMAT="dd/MM/yyyy HH'h'mm";

    /**
     * Used as a pseudo value to specify that the current date must be used
     */
    public static final String CURRENT_DATE="__CURRENT_DATE";

    /**
     * @param id the id of the field
     */
    public CDateField(String id)
    {
	super(id);
    }

    /**
     * Returns the associated tag name
     * @return DATE_FIELD
     */
    public String getFieldName()
    {
	return DATE_FIELD;
    }

    /**
     * Writes the field in the specified <code>XmlWriter</code>
     * @param xml a valid <code>XmlWriter</code> (is composed of a single tag)
     */
    public void write(XmlWriter xml)
    {
	xml.addEmpty(DATE_FIELD, getXmlAttributes());
    }

    /**
     * Returns the xml attributes of the field, including the date type and format if set
     * @return the attributes
     */
    protected XmlWriter.Attributes getXmlAttributes()
    {
	XmlWriter.Attributes atts=super.getXmlAttributes();
	if (dateType!=DateType.DATE) atts.add("type", dateType.toString());
	if (format!=null) atts.add("format", format);
	return atts;
    }

    public DateType getDateType() {
        return dateType;
    }

    private DateType dateType=DateType.DATE;
    private String format=null;

    /**
     * Sets the format to be used to display the date contained in the field. Can be null. <br>
     * The pattern should be compatible with ThreadSafeDateFormat.applyPattern()
     * @see ThreadSafeDateFormat
     * @param format a <code>String</code> value
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Returns the associated format. Default value is returned if it is null
     * @return a <code>String</code> value
     */
    public String getFormat() {
        if (format!=null) return format;
        if (dateType== DateType.DATE) return DATE_DISPLAY_FORMAT;
        if (dateType==DateType.TIME) return TIME_DISPLAY_FORMAT;
        return DATE_TIME_DISPLAY_FORMAT;
    }

    /**
     * Type of the associated date
     */
    public enum DateType {
        /**
         * Field only contains a date
         */
        DATE,
        /**
         * Field only contains a time
         */
        TIME,
        /**
         * Field contains a date and a time
         */
        DATE_TIME
    }

    /**
     * Sets the type of the field. Default is CDateField.DATE
     * @param type one of DATE, TIME or DATE_TIME
     */
    public void setDateType(DateType type)
    {
	dateType=type;
    }

    /**
     * Returns the class used to store the info contained in the field, ie <code>java.sql.Timestamp</code>
     * @return the field class
     */
    public Class getFieldClass()
    {
	return Timestamp.class;
    }

    /**
     * These are the conditions handled by compare(CFilterCondition, ...). COMPRISE_IN expects val2
     * as a two-element {from, to} array.
     */
    private static final CFilterCondition[] conditions={CFilterCondition.EQUALS, CFilterCondition.IS_NULL, CFilterCondition.DIFFERENT, CFilterCondition.BEFORE, CFilterCondition.AFTER, CFilterCondition.BEFORE_OR_EQUAL, CFilterCondition.AFTER_OR_EQUAL, CFilterCondition.COMPRISE_IN};
    /**
     * @return the filter conditions usable on a date field
     */

    public CFilterCondition[] getFilterConditions()
    {
        return conditions;
    }

    /**
     * This is a local version which will compare only the part of the date corresponding to the field type (date, time, or date_time)
     */
    public synchronized boolean compare(CFilterCondition condition, Object val1, Object val2)
    {
	// IS_NULL tests only val1; val2 is ignored.
	if(condition==CFilterCondition.IS_NULL)
	    {
	    if (val1==null) return true;
	    return false;
	    }
	// Past this test, either both values are non-null, or the condition is EQUALS or DIFFERENT,
	// which give null a meaning. Any other condition with a null operand returns false.
	if(condition==CFilterCondition.EQUALS || condition==CFilterCondition.DIFFERENT || (val1!=null && val2!=null))
	    {
	    // Two nulls are equal, and exactly one null counts as different.
	    if(condition==CFilterCondition.EQUALS && val1==null && val2==null) return true;
	    if(condition==CFilterCondition.DIFFERENT && ((val1==null && val2!=null) || (val2==null && val1!=null)))
		return true;
	    if(val1!=null && val2!=null)
		{
		// Seconds and milliseconds are cleared so values compare to the minute, matching the
		// display formats. For example, 10:15:42 equals 10:15:05.
		cal1.setTime((Date)val1);
		cal1.set(Calendar.SECOND, 0);
		cal1.set(Calendar.MILLISECOND, 0);

		if (val2 instanceof Date) {
                    cal2.setTime((Date) val2);
                    cal2.set(Calendar.SECOND, 0);
                    cal2.set(Calendar.MILLISECOND, 0);
                }
                else if (val2 instanceof Object[]) //from, to case
			    {
                            // For the {from, to} array, element 0 goes to cal2 and element 1 to
                            // cal2bis.
                            cal2.setTime((Date) ((Object[]) val2)[0]);
                            cal2.set(Calendar.SECOND, 0);
                            cal2.set(Calendar.MILLISECOND, 0);
                            cal2bis.setTime((Date) ((Object[]) val2)[1]);
                            cal2bis.set(Calendar.SECOND, 0);
                            cal2bis.set(Calendar.MILLISECOND, 0);
			    }
		else
			{
		    // val2 must be a Date or an Object[] of Dates; anything else is rejected.
		    throw new IllegalArgumentException("cannot compare date using "+val2);
			}
		// DATE ignores the time of day, and TIME ignores the calendar day. Both operands, and for
		// TIME the upper bound of a range, get the same reset, so the values still line up.
		if (dateType == DateType.DATE) {
                    cal1.set(Calendar.HOUR_OF_DAY, 0);
                    cal1.set(Calendar.MINUTE, 0);
                    cal2.set(Calendar.HOUR_OF_DAY, 0);
                    cal2.set(Calendar.MINUTE, 0);
                } else if (dateType == DateType.TIME) {
                    cal1.set(Calendar.YEAR, 0);
                    cal1.set(Calendar.MONTH, 0);
                    cal1.set(Calendar.DAY_OF_MONTH, 0);
                    cal2.set(Calendar.YEAR, 0);
                    cal2.set(Calendar.MONTH, 0);
                    cal2.set(Calendar.DAY_OF_MONTH, 0);
                    cal2bis.set(Calendar.YEAR, 0);
                    cal2bis.set(Calendar.MONTH, 0);
                    cal2bis.set(Calendar.DAY_OF_MONTH, 0);
                }

		if(condition==CFilterCondition.BEFORE) return cal1.before(cal2);
		if(condition==CFilterCondition.AFTER) return cal1.after(cal2);
		if(condition==CFilterCondition.BEFORE_OR_EQUAL)
		    {
                        // Written as "not after", so equal values pass.
                        if(!cal1.equals(cal2) && !cal1.before(cal2)) return false;
		    return true;
		    }
		if(condition==CFilterCondition.AFTER_OR_EQUAL)
		    {
			if(!cal1.equals(cal2) && !cal1.after(cal2)) return false;
		    return true;
		    }
		if (condition == CFilterCondition.COMPRISE_IN) {
                    // Inclusive at both ends: from <= val1 <= to.
                    if (!(cal1.equals(cal2) || cal1.after(cal2)) || !(cal1.equals(cal2bis) || cal1.before(cal2bis))) return false;
                    return true;
                }
                if (condition == CFilterCondition.EQUALS) return cal1.equals(cal2);
                if (condition == CFilterCondition.DIFFERENT) return !cal1.equals(cal2);
                else throw new CException("condition " + condition + " not handled by CDateField comparaison");
		}
	    return false;
	    }
	return false;
    }

    // Each field has its own calendars, used under its lock, so filters on other threads keep
    // theirs.
    private Calendar cal1=Calendar.getInstance();
    private Calendar cal2=Calendar.getInstance();
    private Calendar cal2bis=Calendar.getInstance();

    /**
     * Orders by exact epoch milliseconds, unlike the minute-level filter compare; a null operand
     * goes to the superclass.
     */
    public int compare(Object o1, Object o2)
    {
	if(o1!=null && o2!=null){
	    long n1 = ((Date)o1).getTime();
	    long n2 = ((Date)o2).getTime();
	    return (n1 < n2 ? -1 : (n1 > n2 ? 1 : 0));
	}
	return super.compare(o1, o2);
    }

    /**
     * Converts the object containing the value into a String in a format suitable for od files
     * @param object the object containing the value to convert (should be a <code>java.util.Date</code>)
     * @return a <code>String</code> value of the Date value (in a sql compatible format, ie "yyyy-MM-dd")
     */
    public String getValueAsString(Object object)
    {
	// CURRENT_DATE is kept as a marker, so it becomes the current time only when converted. Any
	// other String is rejected.
	if(object==null) return null;
	if(object instanceof String)
	    {
	    if (((String)object).equals(CURRENT_DATE))
		return CURRENT_DATE;
	    else
		throw new IllegalArgumentException("cannot convert "+object+" as date");
	    }
	Date date=(Date)object;
	// These are SQL-style patterns, independent of the display format: yyyy-MM-dd, HH:mm:ss, or
	// both together.
	if (dateType==DateType.DATE)
        {
	    dateFormat.applyPattern("yyyy-MM-dd");
	    return dateFormat.format(date);
	}
	else if (dateType==DateType.TIME)
        {
	    dateFormat.applyPattern("HH:mm:ss");
	}
        else dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(date);
    }

    /**
     * Converts the object containing the value into a String in a format suitable for display
     * @param object the object containing the value to convert
     * @return a <code>String</code> representation of the date
     */
    public String getDisplayValue(Object object)
    {
        // A field formatter, when set, takes precedence even for null values.
        if (fieldFormatter != null) return fieldFormatter.format(this, object);
        if (object == null) return "";
        Date date = (Date) object;
        dateFormat.applyPattern(getFormat());
        return dateFormat.format(date);
    }

    /**
     * Returns the given date formatted depending on the <code>DateType</code>
     * @see ThreadSafeDateFormat
     * @param date a <code>Date</code> value
     * @param dateType as <code>DateType</code> value
     * @return a <code>String</code> value
     */
    public String getDisplayValue(Date date, DateType dateType)
    {
	// This overload uses the given type's default pattern and ignores this field's own format and
	// type.
	if (date==null) return "";
	if (dateType==DateType.DATE)
        {
	    dateFormat.applyPattern(DATE_DISPLAY_FORMAT);
	}
	else if (dateType==DateType.TIME)
        {
	    dateFormat.applyPattern(TIME_DISPLAY_FORMAT);
	}
        else if (dateType==DateType.DATE_TIME)
        {
	    dateFormat.applyPattern(DATE_TIME_DISPLAY_FORMAT);
	}
        return dateFormat.format(date);
    }
    /**
     * Returns the field sql type : depends on the associated DateType
     * <ul>
     * <li> DATE : "DATE"
     * <li> TIME : "TIMESTAMP"
     * <li> DATE_TIME : "DATETIME"
     * </ul>
     */
    public String getSqlType()
    {
	if (dateType==DateType.DATE)
        {
	    return "DATE";
	}
	else if (dateType==DateType.DATE_TIME)
        {
	    return "DATETIME";
	}
        else return "TIMESTAMP";
    }

    /**
     * Shared by every CDateField, and every method applies its own pattern, so a pattern must be
     * reapplied before each format or parse.
     */
    private static ThreadSafeDateFormat dateFormat=new ThreadSafeDateFormat();

    protected void checkValue(Object value) throws IllegalArgumentException
        {
        }

    /**
     * Lengths match the display formats: dd/MM/yyyy is 10 characters, HH:mm is 5, and dd/MM/yyyy
     * HH'h'mm is 16.
     */
    public int getLength()
        {
	if (dateType==DateType.DATE)
        {
	    return 10;
	}
        else if (dateType==DateType.TIME)
        {
	    return 5;
	}
        else
        {
	    return 16;
	}
    }

    /**
     * Converts the object containing the value into a <code>java.util.Date</code> object
     * @param object the value to convert
     * @return a <code>java.util.Date</code> object
     * @exception CException if an error occurs
     */
    public synchronized Object convert(Object object) throws CException
    {
        if (object == null) return null;
        if (object instanceof Date) return object;

        if (object instanceof String) {
            String initDate = (String) object;
            // The marker is checked before trimming, so only an exact match gives the current
            // time.
            if (object.equals(CURRENT_DATE)) return new Date();
            initDate = initDate.trim();
            object = initDate;
            // A blank string converts to null.
            if (initDate.length() == 0) return null;

            try {
                if (dateType == DateType.DATE) {
                    // An all-zero SQL date is read as no date.
                    if (object.equals("0000-00-00")) return null;
                    if (initDate.indexOf("/")>=0)
                    {
                        // Eight characters with slashes means a two-digit year, as in dd/MM/yy.
                        if (initDate.length() == 8) {
                            dateFormat.applyPattern("dd/MM/yy");
                        } else
                            dateFormat.applyPattern("dd/MM/yyyy");
                    }
                    // A dash selects the ISO pattern, overriding any pattern chosen for slashes.
                    if (initDate.indexOf("-")>=0)
                        dateFormat.applyPattern("yyyy-MM-dd");
                    else if (Utilities.isDigit(initDate) && initDate.length() == 8) {
                            // Year first when it starts with 20, unless 20 also stands at 4-6,
                            // where a month never can: 20240315 and 15032024, 20032024.
                            String month = initDate.substring(4,6);
                            if (initDate.startsWith("20") && !month.equals("20"))
                            {
                                dateFormat.applyPattern("yyyyMMdd");
                            }
                            else
                            {
                                dateFormat.applyPattern("ddMMyyyy");
                            }

                    }
                        return dateFormat.parse(initDate);
                } else if (dateType == DateType.TIME) {
                    String time = (String) object;
                    // HH:mm input gets zero seconds appended, so 09:30 becomes 09:30:00.
                    if (initDate.length() == 5)
                        time += ":00";
                    object = time;
                    dateFormat.applyPattern("HH:mm:ss");
                    return dateFormat.parse(time);
                } else {
                    // DATE_TIME input must be the full yyyy-MM-dd HH:mm:ss form.
                    dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
                    return dateFormat.parse(initDate);
                }
            } catch (Exception ex) {
                // Parse failures are wrapped with the field id and the date type to locate the bad
                // value.
                throw new CException("field '" + getId() + "' : cannot convert '" + object + "' of class " + object.getClass() + "' to Date (type=" + dateType + ")", ex);
            }
        }
        else throw new CException("CDateField : conversion not implemented, value="+object+" value class="+object.getClass());
    }
}
