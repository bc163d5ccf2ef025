package com.dormetor.kit.model.field;

import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.util.Base64Encoder;
import com.dormetor.util.Log;
import com.dormetor.util.XmlWriter;

import java.io.File;

/**
 * This field represent a byte[] data
 */
public class CDataField extends CField
{

    public static final String DATA_FIELD = "data";
    public static final String SKIPPED = "__SKIPPED";
    public static enum DataType {EMBEDDED, FILE};

    private String nameField;
    private DataType dataType;
    private String relativePath;

    /**
     * One encoder, created on first use, is shared by every CDataField.
     */
    private static Base64Encoder base64Encoder;

    /**
     * @param id the id of the field
     */
    public CDataField(String id)
    {
	super(id);
	// Data fields are tagged NO_SEARCH and start as EMBEDDED.
	addTag(CEntity.Tag.NO_SEARCH);
	dataType=DataType.EMBEDDED;
    }

    /**
     * Returns the field's tag name, ie "data"
     */
    public String getFieldName() {
        return DATA_FIELD;
    }

    /**
     * Returns xml attributes for the <data> tag
     */
    protected XmlWriter.Attributes getXmlAttributes() {
        XmlWriter.Attributes atts = super.getXmlAttributes();
        if (nameField != null) atts.add("nameField", nameField);
        atts.add("dataType", dataType.toString());
        if (relativePath != null) atts.add("relativePath", relativePath);
        return atts;
    }

    /**
     * Writes the field in the od file
     * @param xml the destination <code>XmlWriter</code>
     */
    public void write(XmlWriter xml) {
        xml.addEmpty(DATA_FIELD, getXmlAttributes());
    }

    /**
     * Returns null
     * @return a <code>Class</code>
     */
    public Class getFieldClass() {
        return null;
    }

    /**
     * Returns ""
     * @param object the object value
     * @return a <code>String</code> value
     */
    public String getDisplayValue(Object object)
    {
        return "";
    }

    /**
     * Returns 0 (no fixed length)
     * @return an <code>int</code> value
     */
    public int getLength()
    {
        return 0;
    }

    /**
     * Returns "mediumblob" for embedded data, "varchar(255)" otherwise
     * @return a <code>String</code> value
     */
    public String getSqlType() {
	// EMBEDDED keeps the bytes themselves in a blob. FILE keeps only a reference string, limited
	// to 255 characters.
	if (dataType==DataType.EMBEDDED)
            return "mediumblob";
	return "varchar(255)";
    }

    /**
     * Convert the object into a byte[] value. Strings are Base64 decoded
     * If the object is a byte[] or a File, it is directly returned
     * @param object the <code>object</code> to convert
     * @return a <code>byte[]</code> value
     * @exception CException if an error occurs
     * @see Base64Encoder
     */
    public Object convert(Object object) throws CException
    {
        // byte[] and File values pass through whatever the data type.
        if (object == null) return null;
        if (object instanceof byte[]) return object;
	if (object instanceof File) return object;
	else if (object instanceof String)
	    {
	    // Under FILE a String is kept as a reference; only EMBEDDED Strings are Base64 decoded.
	    if (dataType==DataType.FILE)
		return object;
            if (base64Encoder == null) base64Encoder = new Base64Encoder();
            // CRLF must be removed before LF; the reverse order would leave stray CR characters.
            // Stripping line breaks lets wrapped Base64 decode as one string.
            object=((String)object).replace("\r\n", "");
            object=((String)object).replace("\n", "");
            byte[] ret= base64Encoder.decode((String)object);
            // Padded Base64 has a length divisible by 4, so a nonzero remainder here points to
            // truncated input. For example, 12 characters gives 0.
            Log.log("CDataField : decoding string, len="+((String)object).length()+" %4="+(((String)object).length()%4)+" result="+ret);
            return ret;
        }
        else
            throw new CException("CDataField cannot convert object of class" + object.getClass());
    }


    /**
     * Converts the value to a <code>String</code> usable in the od file
     * @return <code>String</code> value
     * @param object the <code>object</code> containing the value
     */
    public String getValueAsString(Object object)
    {
	// Under FILE, a String is written as is and a File as its bare name, without its path. All
	// other values fall through to Base64, which needs a byte[].
	if (dataType==DataType.FILE)
	    {
	    if (object instanceof String)
		return (String)object;
	    else if (object instanceof File)
		return ((File)object).getName();
	    }
        return object != null ? getBase64(object) : null;
    }

    /**
     * Convert the byte[] value into a Base64 encoded string
     * @param object a <code>byte[]</code> value
     * @return a <code>String</code> value
     * @see Base64Encoder
     */
    public String getBase64(Object object) {
        // Any non-null value reaching this point must be a byte[], because of the cast.
        if (base64Encoder == null) base64Encoder = new Base64Encoder();
        return base64Encoder.encode((byte[]) object);
    }

    /**
     * Returns the field used (if present) to signal the name of the data file or
     * null if no such field exists
     * @return a <code>String</code> value
     */
    public String getNameField()
    {
        return nameField;
    }

    /**
     * Sets the field used to signal the name of the data file.
     * Set to null to unlink the CDataField
     * @param nameField a <code>String</code> value, the name of the field in the same CClass as contain the file name
     */
    public void setNameField(String nameField)
    {
        this.nameField = nameField;
    }

    /**
     * Returns the type of data, which can be <code>EMBEDDED</code> (blob) or <code>FILE</code>
     * @return a <code>DataType</code> value
     */
    public DataType getDataType() {
        return dataType;
    }

    /**
     * Sets the type of data, which can be <code>EMBEDDED</code> (blob) or <code>FILE</code>
     * @param dataType one of <code>EMBEDDED</code>, <code>FILE</code>
     */
    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    /**
     * Only embedded data counts as large; a FILE field holds just a short reference.
     */
    public boolean isLarge()
    {
	return !isFileType();
    }
    /**
     * Returns true if the field should be stored as a file
     * @return <code>boolean</code>
     */
    public boolean isFileType()
    {
	if (dataType==DataType.FILE)
	    return true;
	return false;
    }

    /**
     * Sets the relative path for the field
     * @param path the relative path
     */
    public void setRelativePath(String path) {
        this.relativePath = path;
    }

    public String getRelativePath() {
        return relativePath;
    }


}
