// Stand-in for Aspose.Words' IFieldMergingCallback: called by MailMerge for each field it merges.
package com.aspose.words;

public interface IFieldMergingCallback {
	void fieldMerging(FieldMergingArgs args) throws Exception;

	/** Called instead of fieldMerging for the merge fields named Image:name. */
	void imageFieldMerging(ImageFieldMergingArgs args) throws Exception;
}
