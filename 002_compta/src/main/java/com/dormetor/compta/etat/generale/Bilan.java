/*
 * Report helper bound to the Bilan class, whose edit returns null without reading its config or
 * writing any file.
 */
package com.dormetor.compta.etat.generale;

import com.dormetor.kit.misc.report.CBasicReportHelper;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;
import java.util.List;

public class Bilan extends CBasicReportHelper {

	public Bilan() {
		super(CClass.get("Bilan"));
	}

	public File edit(CObject config, List<CObject> objects, ProgressHandler progress) {
		return null;
	}

}
