// Stand-in for Aspose.Words' IReplacingCallback: called by Range.replace for each match. Returning 0
// replaces the match (by an empty text); any other value leaves it as it is.
package com.aspose.words;

public interface IReplacingCallback {
	int replacing(ReplacingArgs args) throws Exception;
}
