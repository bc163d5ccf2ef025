/*
 * Adds to ReportHelper a config class, a config check that returns null when valid, and an edit
 * producing a file from a config object.
 */
package com.dormetor.kit.misc.report;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;
import java.util.List;

public interface CReportHelper extends ReportHelper
{
	CClass getConfigClass();
	
	CErrorContext checkConfig(CObject config, List<CObject> objects);
	
	public File edit(CObject config, List<CObject> objects, ProgressHandler progress);
}
