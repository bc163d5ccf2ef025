/*
 * Dashboard widget that, on its first getView call, builds a two-row panel showing collected and
 * deductible VAT, each amount taken from getSolde over the period bounds in the application
 * preferences. Later calls return the same panel, so the figures keep the values computed at that
 * first call. The widget has no configuration and saves no properties.
 */
package com.dormetor.compta.ui.dashboard.widget;

import com.dormetor.compta.OmniCompta;
import com.dormetor.compta.misc.ComptaPrefs;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFilterCondition;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.dashboard.DashBoard;
import com.dormetor.ui.dashboard.DashBoardWidget;
import com.dormetor.util.Utilities;

import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Widget showing the collected (accounts 4457) and deductible (accounts 4456) VAT of the current
 * period, computed when the view is built.
 */
public class TVAWidget implements DashBoardWidget
{
FieldPanel2 fp;
JLabel collectee;
JLabel deductible;

@Override
public String getName()
	{
	return "TVA de la période courante";
	}

@Override
public String getIcon()
	{
	return "img/tva.png";
	}

@Override
public JComponent getView(DashBoard dashboard)
	{
	if(fp==null)
		{
		fp = new FieldPanel2()
			{			
			};
		
		collectee = new JLabel()
			{
			@Override
			public Dimension getPreferredSize()
				{
				Dimension d = super.getPreferredSize();
				// Fixes the preferred width at 120 whatever the text; the height stays that of the
				// text.
				d.width = 120;
				return d;				
				}
			};
		
		// Collected VAT builds up on the credit side, so debit minus credit is negative; negating
		// it shows a positive figure. For example, credits of 200 and debits of 50 give -150,
		// shown as 150.
		collectee.setText(Utilities.format2(-getSolde("4457")) + " €");
		collectee.setBorder(new EmptyBorder(0, 0, 0, 0));
		collectee.setHorizontalAlignment(SwingConstants.RIGHT);
		collectee.setFocusable(false);
		
		deductible = new JLabel();
		// Shown without negation, so a debit balance appears as a positive amount.
		deductible.setText(Utilities.format2(getSolde("4456")) + " €");
		deductible.setHorizontalAlignment(SwingConstants.RIGHT);
		deductible.setFocusable(false);
				
		// FLOATING_COLUMN places each label and its amount as columns, and newLine starts the
		// second row.
		fp.addComponent(new JLabel("TVA collectée"), FieldPanel2.AlignType.FLOATING_COLUMN);
		fp.addComponent(collectee, FieldPanel2.AlignType.FLOATING_COLUMN);
		
		fp.newLine();
		
		fp.addComponent(new JLabel("TVA déductible"), FieldPanel2.AlignType.FLOATING_COLUMN);
		fp.addComponent(deductible, FieldPanel2.AlignType.FLOATING_COLUMN);		
		}
	
	return fp;
	}

/**
 * Debit minus credit of the lines of the accounts under racine, between the dates of the current
 * period when they are set.
 */
private double getSolde(String racine)
	{
	ComptaPrefs prefs = (ComptaPrefs) OmniCompta.getInstance().getPrefs();
	// Matches every account whose number starts with racine, so 4457 also covers 44571; a null
	// preference date leaves that side of the range open.
	CFilter f = new CFilter(CClass.get("Compte").getField("numero"), CFilterCondition.STARTS_WITH, racine);
	if(prefs.getDateDebut()!=null)
		f.add(CClass.get("Ecriture").getField("date"), CFilterCondition.AFTER_OR_EQUAL, prefs.getDateDebut());
	if(prefs.getDateFin()!=null)
		f.add(CClass.get("Ecriture").getField("date"), CFilterCondition.BEFORE_OR_EQUAL, prefs.getDateFin());
	CObjectSet lignes = ComptaUtils.getLignesEcritures(null, f);
	double solde = lignes.sum("debit") - lignes.sum("credit");
	// The line set is released once both sums have been taken.
	lignes.dispose();
	return solde;
	}

@Override
public JComponent getConfigView()
	{
	return new JLabel("pouet");
	}

@Override
public String getConfigViewDescription()
	{
	return null;
	}

@Override
public void configViewClosed()
	{
	}

@Override
public boolean isStandalone()
	{
	return false;
	}

@Override
public HashMap<String, String> getProperties()
	{
	return null;
	}

@Override
public void setProperties(HashMap<String, String> props)
	{
	}

}
