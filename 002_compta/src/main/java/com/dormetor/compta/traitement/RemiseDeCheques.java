/*
 * Registers the cheques to deposit as a report entry that has no run step. The config view lists
 * every ChequeARemettre, and the deposit slip is produced by that list's own action on the
 * selected cheques.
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
 * The cheques received and still to deposit (ChequeARemettre). Only a list: the deposit slip is
 * printed by the list's own bordereau action on the selected cheques.
 */
public class RemiseDeCheques implements ReportHelper
{
	CListDetailView listView;

	@Override
	public String getName()
	{
		return "Remise de chèques";
	}

	@Override
	public String getDescription()
	{
		return "Chèques encaissés à remettre en banque. Sélectionnez-les puis éditez le bordereau de remise : "
				+ "les chèques non remis sont alors numérotés et marqués remis.";
	}

	@Override
	public String getActionName()
	{
		return null;
	}

	@Override
	public Image getPreview()
	{
		return Resources.getImage("img/remise-cheques.png");
	}

	@Override
	public JComponent getConfigView()
	{
		// The view is built once and then returned again on later calls. The ChequeARemettre query
		// runs only at that point, so the filter and selection are kept between calls.
		if (listView == null)
		{
			listView = new CListDetailView(CClass.get("ChequeARemettre"), 0, true, true);
			listView.setModel(CSession.getInstance().query(listView.getCClass()));
			listView.refreshActions();
			listView.setQuickFilterViewVisible(true);
			listView.getSplitPane().setDividerLocation(300);
			// Multiple selection is needed because a single slip covers all the cheques selected
			// together.
			listView.getListView().setMultipleSelectionEnabled(true);
		}
		return listView;
	}

	@Override
	public boolean isRunnable()
	{
		// Not runnable, and edit is empty: the printing is done only from the list itself.
		return false;
	}

	@Override
	public void edit(List<CObject> selection, ProgressHandler handler)
	{
	}

}
