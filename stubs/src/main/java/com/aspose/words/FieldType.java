// Stand-in for Aspose.Words' FieldType: the field types a field-merging callback tells apart (the numbers
// are this stand-in's own).
package com.aspose.words;

public class FieldType {
	static final int FIELD_NONE = 0;
	public static final int FIELD_IF = 1;
	public static final int FIELD_FILL_IN = 2;
	static final int FIELD_MERGE_FIELD = 3;
}
