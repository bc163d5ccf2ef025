package com.dormetor.compta.ui.dashboard.widget;

import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.dashboard.DashBoard;
import com.dormetor.ui.dashboard.DashBoardWidget;

import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Widget showing collected and deductible VAT. The amounts are fixed label text set in getView,
 * not computed values.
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
	// Built once and reused on later calls.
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
				// Fixes only the width at 120 px so the amount column keeps a steady width; the
				// height still comes from the label.
				d.width = 120;
				return d;				
				}
			};
		
		collectee.setText("1200.20 €");
		collectee.setBorder(new EmptyBorder(0, 0, 0, 0));
		collectee.setHorizontalAlignment(SwingConstants.RIGHT);
		collectee.setFocusable(false);
		
		deductible = new JLabel();
		deductible.setText("530.45 €");
		deductible.setHorizontalAlignment(SwingConstants.RIGHT);
		deductible.setFocusable(false);
				
		// Each row pairs a caption with its amount, and newLine starts the second row.
		fp.addComponent(new JLabel("TVA collectée"), FieldPanel2.AlignType.FLOATING_COLUMN);
		fp.addComponent(collectee, FieldPanel2.AlignType.FLOATING_COLUMN);
		
		fp.newLine();
		
		fp.addComponent(new JLabel("TVA déductible"), FieldPanel2.AlignType.FLOATING_COLUMN);
		fp.addComponent(deductible, FieldPanel2.AlignType.FLOATING_COLUMN);		
		}
	
	return fp;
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

/**
 * Nothing is persisted, and callers receive null rather than an empty map.
 */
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
