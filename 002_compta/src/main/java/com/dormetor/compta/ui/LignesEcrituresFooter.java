/*
 * Sums the debit and credit of the listed entry lines and adds a balance field that shows the
 * difference with its sign as a label. Clicking the balance builds a recap table for the account
 * and date range of the enclosing ComptesView and shows it in a modal balloon.
 */
package com.dormetor.compta.ui;

import com.dormetor.compta.etat.generale.model.GrandLivreModel;
import com.dormetor.compta.view.ComptesView;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.element.table.CTableProvider;
import com.dormetor.kit.template.smart.CTableModel;
import com.dormetor.kit.view.CListFooter;
import com.dormetor.kit.view.CListView;
import com.dormetor.ui.Balloon;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;
import com.dormetor.util.progress.ProgressHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

public class LignesEcrituresFooter extends CListFooter{
	
	@SuppressWarnings("serial")
	public LignesEcrituresFooter() {
		final FooterField debit = addField(CClass.get("LigneEcriture").getField("debit"), "Débit", " €", "img/debit.png");
		final FooterField credit = addField(CClass.get("LigneEcriture").getField("credit"), "Crédit", " €", "img/credit.png");
		
		// The balance is the debit total minus the credit total. Its sign picks the text and the
		// icon, and the field shows the absolute value. Example: a debit of 150 and a credit of
		// 200 give -50, shown as "Solde créditeur" with 50.
		CListFooter.FooterField solde = new FooterField(null, null, "Solde", " €", null) 
		{
			public double sum(List<CObject> set) {
			double sum = debit.sum(set) - credit.sum(set);
			text = sum > 0 ? "Solde débiteur" : sum < 0 ? "Solde créditeur" : "Solde";
			
			label.setIcon(sum > 0 ? debit.getIcon() : sum < 0 ? credit.getIcon() : Resources.getIcon("img/debitCredit.png"));
			return Math.abs(sum);
		}};
		
		addFooterField(solde);
		
		
		solde.getComponent().addMouseListener(new MouseAdapter() {
			/**
			 * {@inheritDoc}<br>
			 * Affichage du détail des soldes des ecritures
			 */
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// The footer must sit inside a ComptesView, or cview is null and the next call
				// fails.
				ComptesView cview = (ComptesView) SwingUtilities.getAncestorOfClass(ComptesView.class, (Component) e.getSource());
				Date debut = cview.getDateDebut();
				Date fin = cview.getDateFin();
				CObject compte = cview.getCompte(); 
				ProgressHandler progress = new ProgressHandler(-1);
				GrandLivreModel model = new GrandLivreModel(compte, null, debut, fin, null, progress);
				// The recap covers only the account and the dates shown in the enclosing view.
				CTableProvider dc = model.getRecap(compte).getSimpleTableSource();
				CTableModel tableModel = new CTableModel(dc);

				
				// Sets the sizes of the first three columns of the recap table.
				tableModel.setColumnSize(0, 35);
				tableModel.setColumnSize(1, 12);
				tableModel.setColumnSize(2, 12);

				
				System.out.println("rows="+tableModel.getRowCount());

				CListView view = new CListView() {};
				view.setBorder(UIUtilities.EMPTY_BORDER);
				view.setSortable(false);
				// The table asks for two more visible rows than it has rows, so the balloon can
				// fit it without scrolling.
				view.getTable().setVisibleRowCount(tableModel.getRowCount() + 2);
				view.setModel(tableModel);
				Balloon balloon = new Balloon();
				balloon.setArrowAlign(Balloon.ArrowAlign.MIDDLE);
				balloon.setBackground(Color.white);
				balloon.setContent(view);
				balloon.setModal(true);
				balloon.showBalloon(solde.getComponent());
			}
		});
}}
