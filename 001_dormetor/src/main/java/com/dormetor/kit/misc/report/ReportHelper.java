/*
 * Describes a report shown by a ReportPanel: its texts, preview, optional config view, whether it
 * can run, and the edit that performs it with progress reporting.
 */
package com.dormetor.kit.misc.report;

import com.dormetor.kit.model.CObject;
import com.dormetor.util.progress.ProgressHandler;

import java.awt.Image;
import java.util.List;

import javax.swing.JComponent;

public interface ReportHelper
{
	public String getName();
	
	public String getDescription();
	
	public String getActionName();
	
	public Image getPreview();
	
	public JComponent getConfigView();
	
	public boolean isRunnable();
	
	public void edit(List<CObject> objects, ProgressHandler progress);

}
