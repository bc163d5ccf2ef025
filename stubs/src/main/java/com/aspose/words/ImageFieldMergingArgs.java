// Stand-in for Aspose.Words' ImageFieldMergingArgs: the merge of a field named Image:name. The stand-in
// inserts no picture: the field is replaced by the text set on it, empty by default.
package com.aspose.words;

public class ImageFieldMergingArgs extends FieldMergingArgs {
	ImageFieldMergingArgs(Field field) {
		super(field, "");
	}
}
