/*
 * Provides a combo box for picking a pay period, meant to be paired with a model whose entries are
 * Calendar months after a first "all" entry. A custom renderer shows Calendar items as month and
 * year, and an item listener stores the selection and passes it to the subclass's onPeriodeChoosed
 * hook.
 */
package com.dormetor.ext.paye.ui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;

public abstract class PeriodePayeChooser extends JComboBox
{
    private Calendar period;
    public PeriodePayeChooser()
    {
    	// The default date format is cast to SimpleDateFormat so its pattern can be replaced,
    	// while month names still follow the default locale.
    	final SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
		dateFormat.applyPattern("MMMM yyyy");
        setRenderer(new DefaultListCellRenderer()
            {
                @Override
                public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus)
                {
                    JLabel l = (JLabel) super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
                    // Non-Calendar values, such as the first entry, keep the default rendering and
                    // alignment.
                    if(value instanceof Calendar)
                    {
                        l.setText(dateFormat.format(((Calendar) value).getTime()));
                        l.setHorizontalAlignment(SwingConstants.RIGHT);
                    }
                    return l; 
                }
            });
        addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    // Swing sends an item event both for the deselected and for the selected item,
                    // so the hook can run twice per change. Index 0 or no selection both give
                    // null.
                    period = null;
                    if(getSelectedIndex() > 0)
                        period = (Calendar) getSelectedItem();
                    onPeriodeChoosed(period);
                }
            });
    }

    /**
     * Returns the month stored by the last item event, or null when the first entry is chosen.
     */
    public Calendar getPeriod()
    {
        return period;
    }

    protected abstract void onPeriodeChoosed(Calendar periode);
}
