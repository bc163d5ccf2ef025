/*
 * Dashboard widget that lists chosen accounts with their balance over a date range, in a
 * three-column table of number, title and balance. The selected accounts and the two dates live in
 * comptes, dateDebut and dateFin, which the widget and its inner config panel share. Any change in
 * the panel rewrites them and calls updateModel, which rebuilds the table and asks the dashboard
 * to resize the widget. getProperties and setProperties save and restore the same state as string
 * pairs. getView must run before updateModel, since it sets the table and the dashboard that
 * updateModel uses.
 */
package com.dormetor.compta.ui.dashboard.widget;

import com.dormetor.compta.etat.generale.model.RecapCompte;
import com.dormetor.compta.ui.editor.CompteElementaireEditor;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.view.CListView;
import com.dormetor.kit.view.PeriodChooser;
import com.dormetor.kit.view.field.CAssociationFieldView;
import com.dormetor.ui.CListModel;
import com.dormetor.ui.DynamicList;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.dashboard.DashBoard;
import com.dormetor.ui.dashboard.DashBoardWidget;
import com.dormetor.ui.look.SmartTableCellRenderer;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

public class SoldesWidget implements DashBoardWidget
{
private DashBoard dashboard;

CListView table;

JPanel panel;

private SoldesConfigView configView;

/**
 * Accounts shown, in display order; the config panel rebuilds this list and setProperties appends
 * to it.
 */
protected List<CObject> comptes = new ArrayList<CObject>();
/**
 * Bounds passed to RecapCompte for each balance; either may be null, and a null bound is neither
 * saved nor restored.
 */
protected Date dateDebut;
protected Date dateFin;

@Override
public String getName()
	{
	return "Soldes";
	}

@Override
public String getIcon()
	{
	return "img/soldes-widget.png";
	}

@Override
public JComponent getView(final DashBoard dashboard)
	{
	// The table and panel are built once and reused by later calls; the dashboard given at that
	// first call is kept for packWidget.
	if(table==null)
		{
		this.dashboard = dashboard;
		
		table = new CListView(); 
		table.setFocusable(false);
		table.setEnabled(false);
		
		table.getTable().getTableHeader().setDefaultRenderer(new SmartTableCellRenderer()
			{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
				{
				JLabel l = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// Column 2 is Solde, right-aligned in the header to match the amounts below it,
				// while No and Intitulé stay left-aligned.
				l.setHorizontalAlignment(column == 2 ? JLabel.RIGHT : JLabel.LEFT);
				return l;
				}
			});
		
		updateModel();	
		
		panel = new JPanel(new BorderLayout());
		panel.setBackground(Color.red);
		
		// The header is added by hand because the table is not inside a scroll pane, which is
		// where Swing would normally show it.
		panel.add(table.getTable().getTableHeader(), BorderLayout.NORTH);
		panel.add(table.getTable(), BorderLayout.CENTER);	
		
		}
	
	return panel;
	}

protected void updateModel()
	{
	// A fresh model is built on each call rather than updated, so the rows always follow the
	// current comptes list; prepareRenderer applies the same column-2 right alignment to the
	// cells.
	CListModel model = new CListModel()
		{
		public Component prepareRenderer(TableCellRenderer renderer, int row, int column, boolean selected) {
			
			((JLabel)renderer).setHorizontalAlignment(column == 2 ? JLabel.RIGHT : JLabel.LEFT);
			return (Component)renderer;
		}
		
		public int getColumnSize(int col)
			{
			return super.getColumnSize(col);
			}
		};	
	
	model.addColumn("No", 6);
	model.addColumn("Intitulé", 16);
	model.addColumn("Solde", 12);

	List<String[]> content = new ArrayList<String[]>();

	for(CObject compte : comptes)
		{
		// Each refresh builds one RecapCompte per account and so recomputes every balance; the
		// amount is the text Utilities.format2 gives for the balance, followed by " €".
		RecapCompte recap = new RecapCompte(compte, dateDebut, dateFin);
		content.add(new String[] { compte.getFormattedValue("numero"), compte.getFormattedValue("intitule"), Utilities.format2(recap.getSolde())  + " €" });
		}

	model.setContent(content.toArray());
	table.setModel(model);
	
	// Lets the dashboard resize the widget after the row count may have changed.
	dashboard.packWidget(this);
	}

@Override
public boolean isStandalone()
	{
	return false;
	}

@Override
public JComponent getConfigView()
	{
	// The panel is created once, but its rows are rebuilt from comptes on every opening, so
	// accounts loaded by setProperties show up in it.
	if(configView==null)
		{
		configView = new SoldesConfigView();
		}
	
	configView.updateFromComptes();
	
	return configView;
	}

@Override
public String getConfigViewDescription()
	{
	return "Sélectionnez les comptes à afficher";
	}

@Override
public void configViewClosed()
	{
	}

@Override
public HashMap<String, String> getProperties()
	{
	HashMap<String, String> props = new HashMap<String, String>();
	// Accounts are stored by index as compte-0, compte-1 and so on, each holding an id, so their
	// order survives a save and reload.
	for(int i=0; i<comptes.size(); i++)
		props.put("compte-" + i, comptes.get(i).getId());
	
	if(dateDebut!=null)
		props.put("dateDebut", Utilities.format(dateDebut));
	
	if(dateFin!=null)
		props.put("dateFin", Utilities.format(dateFin));
	
	return props;
	}

@Override
public void setProperties(HashMap<String, String> props)
	{
	// Tries compte-0 up to compte-(size-1): with two accounts and both dates there are four
	// entries, so indexes 2 and 3 are also tried, find no key and are skipped.
	for(int i=0; i<props.size(); i++)
		{
		String id = props.get("compte-" + i);
		
		if(id!=null)
			comptes.add(CSession.getInstance().get("Compte",  id));
		}
	
	if(props.get("dateDebut")!=null)
		dateDebut = Utilities.parse(props.get("dateDebut"));
	
	if(props.get("dateFin")!=null)
		dateFin = Utilities.parse(props.get("dateFin"));
	
	updateModel();
	}

/***
 * 
 * Config view
 *
 */
private class SoldesConfigView extends JPanel implements ItemListener, ActionListener
	{
	/**
	 * One combo box per account row; updateComptes reads them in list order.
	 */
	private DynamicList<JComboBox> list = new DynamicList<JComboBox>("Ajouter un compte");
	private PeriodChooser periode;
	
	public SoldesConfigView()
		{
		list.setListener(new DynamicList.DynamicListListener<JComboBox>()
			{
			@Override
			public void onAdd(DynamicList<JComboBox> list)
				{
				// Rows added here use an editor bound to the compteId field of LigneEcriture,
				// which refuses grouping accounts, while rows rebuilt by updateFromComptes use a
				// plain association view over every Compte.
				CField field = CClass.get("LigneEcriture").getField("compteId");
				CompteElementaireEditor combo = new CompteElementaireEditor(field);
				combo.addItemListener(SoldesConfigView.this);
				list.addView(combo);
				// Repacks the enclosing window so the new row fits; the list must sit inside a
				// window at that point.
				SwingUtilities.getWindowAncestor(list).pack();
				}

			public boolean onRemove(DynamicList<JComboBox> list, JComponent view)
				{
				((JComboBox)view).removeItemListener(SoldesConfigView.this);
				// updateComptes is deferred to a later event so that it reads the list views after
				// the removal that returning true accepts.
				SwingUtilities.invokeLater(new Runnable()
					{
					@Override
					public void run()
						{
						updateComptes();
						}
					});
				return true;
				}
			});
		
		list.setBorder(UIUtilities.createUnderlineBorder("Comptes"));
		
		periode = new PeriodChooser(true);
		periode.setFromText("Ecritures du");
		// A change of period fires actionPerformed, which recomputes the balances with the new
		// dates.
		periode.addActionListener(this);
		
		setLayout(new BorderLayout(10, 10));
		setOpaque(false);
		
		add(periode, BorderLayout.NORTH);
		add(list, BorderLayout.CENTER);
		}
	
	public void updateFromComptes()
		{
		// Rows are dropped and rebuilt from comptes; each listener is attached after
		// setSelectedItem, so the rebuild itself does not call updateComptes.
		list.clear();
		
		for(CObject compte : comptes)
			{
			JComboBox combo = new CAssociationFieldView(CSession.getInstance().query("Compte"));
			combo.setSelectedItem(compte);
			combo.addItemListener(this);
			list.addView(combo);
			}
		
		periode.setDates(dateDebut, dateFin);
		}
	
	@Override
	public void actionPerformed(ActionEvent e)
		{
		updateComptes();		
		}
	
	@Override
	public void itemStateChanged(ItemEvent e)
		{
		updateComptes();		
		}
	
	private void updateComptes()
		{
		// The state is rebuilt wholly from the panel: the period dates first, then each combo box
		// in order.
		comptes.clear();
		
		dateDebut = periode.getStartDate();
		dateFin = periode.getEndDate();
		
		for(JComboBox box : list.getViews())
			{
			// A combo box left on its first entry adds no account.
			if(box.getSelectedIndex()!=0)
				comptes.add( (CObject) box.getSelectedItem() );			
			}
		
		updateModel();
		}
	}
}
