/*
 * Help tab whose root panel lists two actions: the general chart of accounts and the application
 * help. Each action builds its screen on first use, keeps it in a field and pushes it onto the
 * navigation stack. Later clicks push the same panel again.
 */
package com.dormetor.compta.view;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.ui.ActionsView;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.MultipleView;
import com.dormetor.ui.NavigationPanel;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.grouppane.CGroupPaneNavigationView;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLDocument;

@SuppressWarnings("serial")
public class AideView extends CGroupPaneNavigationView
{
	private ActionsView actionsView;
	private CListDetailView pcgView;
	private NavigationPanel pcgNP;
	private HelpView aideView;
	private NavigationPanel aideNP;
	
	public AideView()
	{
		AbstractAction pcgAction = new AbstractAction("pcg")
		{
			public void actionPerformed(ActionEvent e)
			{
				displayPCG();
			}
		};
		String pcgText = "<html>Plan Comptable Général<br/><font color=\"999999\">Contient la description de l'ensemble des comptes du plan comptable français</font></html>";
		pcgAction.putValue(Action.NAME, pcgText);
		pcgAction.putValue(Action.SMALL_ICON, Resources.getIcon("img/ecriture.png"));
		
		AbstractAction aideAction = new AbstractAction("aide")
		{
			public void actionPerformed(ActionEvent e)
			{
				displayAide();
			}
		};
		String aideText = "<html>Aide OmniCompta<br/><font color=\"999999\">Aide succinte et raccourcis claviers de l'application</font></html>";
		aideAction.putValue(Action.NAME, aideText);
		aideAction.putValue(Action.SMALL_ICON, Resources.getIcon("img/help.png"));

		actionsView = new ActionsView();
		actionsView.addAction(pcgAction);
		actionsView.addAction(aideAction);

		MultipleView multipleView = new MultipleView(10);
		multipleView.addView("Informations", actionsView);
		
		push(new NavigationPanel("Aide", multipleView));
	}
	
	/**
	 * Builds the chart screen on first use. initPCG must succeed before the ComptePCG query runs.
	 * On failure an error dialog is shown and pcgView stays null, so the next click tries again.
	 */
	private void displayPCG()
	{
		if (pcgView == null)
		{
			CClass cclass = CClass.get("ComptePCG");
			
			try
			{
				ComptaUtils.initPCG();
			}
			catch (Exception e)
			{
				Dialogs.error(this, "Impossible d'ouvrir le plan comptable général", e);
				return;
			}
			
			pcgView = new CListDetailView(cclass, 0, false, true);
			pcgView.setModel(CSession.getInstance().query(cclass));
			pcgView.getSplitPane().setDividerLocation(320);
			pcgView.getListView().getTable().setRowHeight(50);
			pcgNP = new NavigationPanel("Plan comptable général", pcgView);
			// The side panels of the list/detail view are shown through the navigation panel.
			pcgNP.setRightComponent(pcgView.getRightPanel());
			pcgNP.setLeftComponent(pcgView.getLeftPanel());
		}
		push(pcgNP);
	}
	
	/**
	 * Builds the help screen on first use, then pushes the same panel each time.
	 */
	public void displayAide()
	{
		if (aideView == null)
		{
			aideView = new HelpView();
			aideNP = new NavigationPanel("Aide OmniCompta", aideView);
		}
		
		push(aideNP);
	}
	
	/**
	 * Read-only HTML view of html/aide.html, loaded through the system class loader. An added body
	 * style rule makes the text use the application font's family and size. For example, a
	 * 12-point font gives "font-size: 12pt".
	 */
	public class HelpView extends JPanel
	{
		public HelpView()
		{
			final JEditorPane editor = new JEditorPane();
			editor.setContentType("text/html");
			editor.setEditable(false);
			String content = Utilities.readReaderAsString(ClassLoader.getSystemResourceAsStream("html/aide.html"));
			editor.setText(content);
			Font font = Graphe.TEXT_FONT;
			String bodyRule = "body { font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt; }";
			((HTMLDocument)editor.getDocument()).getStyleSheet().addRule(bodyRule);
			
			JScrollPane scroll = new JScrollPane(editor);
			// With no horizontal scroll bar, the HTML wraps to the width of the panel.
			scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroll.setBackground(Color.WHITE);
			scroll.setBorder(UIUtilities.EMPTY_BORDER);
			setLayout(new BorderLayout());
			add(scroll, BorderLayout.CENTER);
		}
	}
}
