/*
 * Registers the supplier payments as a report entry that has no run step. The config view is a
 * list-detail view of every Reglement, and the work is done by that list's own actions on the
 * selected rows.
 */
package com.dormetor.compta.traitement;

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

/**
 * The supplier payments (Reglement). Only a list: the lettres-chèques are printed by the list's
 * own action on the selected payments.
 */
public class Reglements implements ReportHelper
{
	CListDetailView listView;

	@Override
	public String getName()
	{
		return "Règlements";
	}

	@Override
	public String getDescription()
	{
		return "Règlements des fournisseurs. Sélectionnez-les pour éditer les lettres-chèques.";
	}

	@Override
	public String getActionName()
	{
		return null;
	}

	@Override
	public Image getPreview()
	{
		return Resources.getImage("img/reglements.png");
	}

	@Override
	public JComponent getConfigView()
	{
		// The view is built on the first call and reused afterwards, so its filter and selection
		// survive, and the Reglement query runs only once.
		if (listView == null)
		{
			listView = new CListDetailView(CClass.get("Reglement"), 0, true, true);
			listView.setModel(CSession.getInstance().query(listView.getCClass()));
			listView.refreshActions();
			listView.setQuickFilterViewVisible(true);
			listView.getSplitPane().setDividerLocation(300);
			// Multiple selection lets several payments go through the list's action together.
			listView.getListView().setMultipleSelectionEnabled(true);
		}
		return listView;
	}

	@Override
	public boolean isRunnable()
	{
		// Not runnable, and edit does nothing: the report framework never starts a run for this
		// entry.
		return false;
	}

	@Override
	public void edit(List<CObject> selection, ProgressHandler handler)
	{
	}

}
