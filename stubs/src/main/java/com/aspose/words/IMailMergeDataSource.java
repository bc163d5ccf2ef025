// Stand-in for Aspose.Words' IMailMergeDataSource: the records MailMerge fills merge fields from.
package com.aspose.words;

public interface IMailMergeDataSource {
	/** The region this source fills (executeWithRegions). */
	String getTableName() throws Exception;

	/** Puts the value of the field of the current record in retValue[0]; false when the field is unknown. */
	boolean getValue(String fieldName, Object[] retValue) throws Exception;

	/** Goes to the next record; false when there is none left. */
	boolean moveNext() throws Exception;

	/** The source of a region nested in this one, for the current record, or null. */
	IMailMergeDataSource getChildDataSource(String tableName) throws Exception;
}
