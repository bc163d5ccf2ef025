/*
 * Registers the unpaid-direct-debit screen as a report with a fixed name, description and preview
 * image, and no action name. isRunnable returns false and edit does nothing, so the screen's
 * content is the list-detail view from getConfigView. That view is built on the first request over
 * SepaNotification objects queried from the session, with a quick filter, a 300-pixel divider and
 * multiple selection, and the same instance is returned on every later call.
 */
package com.dormetor.compta.traitement.impayes;

import com.dormetor.kit.misc.report.ReportHelper;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.util.Resources;
import com.dormetor.util.progress.ProgressHandler;

import java.awt.Image;
import java.util.List;

import javax.swing.JComponent;

public class Impayes implements ReportHelper
{
	CListDetailView listView;
	
	@Override
	public String getName()
	{
		return "Impayés";
	}
	
	@Override
	public String getDescription()
	{
		return "Import et visualisation des prélèvements impayés de La Banque Postale au format SEPA.";
	}

	@Override
	public String getActionName()
	{
		return null;
	}
	
	@Override
	public Image getPreview()
	{
		return Resources.getImage("img/impayes.png");
	}
	
	@Override
	public JComponent getConfigView()
	{
		if (listView == null)
		{
			listView = new CListDetailView(CClass.get("SepaNotification"), 0, true, true);
			listView.setModel(CSession.getInstance().query(listView.getCClass()));
			listView.refreshActions();
			listView.setQuickFilterViewVisible(true);
			listView.getSplitPane().setDividerLocation(300);
			listView.getListView().setMultipleSelectionEnabled(true);
		}
		return listView;
	}
	
	@Override
	public boolean isRunnable()
	{
		return false;
	}

	@Override
	public void edit(List<CObject> selection, ProgressHandler handler)
	{
	}

}
