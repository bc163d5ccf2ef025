// Stand-in for Aspose.Words' IMailMergeDataSourceRoot: gives the source of each top-level region.
package com.aspose.words;

public interface IMailMergeDataSourceRoot {
	/** Asked once for each region met, in document order; null leaves the region without records. */
	IMailMergeDataSource getDataSource(String tableName) throws Exception;
}
