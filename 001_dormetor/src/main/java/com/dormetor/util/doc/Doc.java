/*
 * Contract for a template document that can be loaded, saved, asked for its merge field names,
 * merged with a MergeSource, given appended links and have its fields renamed.
 */
package com.dormetor.util.doc;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public interface Doc {

	public void load(InputStream input) throws Exception;

	public void load(File input) throws Exception;

	public void save(File output) throws Exception;

	public List<String> getMergeFields() throws Exception;

	public void insertLinks(List<URL> urls);

	public void merge(MergeSource src) throws Exception;

	public void renameMergeField(String oldName, String newName) throws Exception;
}
