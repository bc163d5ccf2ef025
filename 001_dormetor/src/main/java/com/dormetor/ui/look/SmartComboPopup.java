/*
 * Combo popup that recolours its list just before each showing. When the model is an
 * UnselectableComboBoxModel, it keeps keyboard selection, hover and clicks off rows that the model
 * marks unselectable.
 */
package com.dormetor.ui.look;

import com.dormetor.ui.Graphe;
import com.dormetor.ui.UnselectableComboBoxModel;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboPopup;

public class SmartComboPopup extends BasicComboPopup
{
	public SmartComboPopup(JComboBox combo)
	{
		super(combo);
		super.configureScroller();
	}
	
	/**
	 * The colours are applied before the visibility listeners are notified.
	 */
	protected void firePopupMenuWillBecomeVisible()
	{
		getList().setBackground(Graphe.BACKGROUND);
		getList().setSelectionBackground(Graphe.SELECTED_COLOR);
		super.firePopupMenuWillBecomeVisible();
	}
	
	protected JList createList() 
	{
		return new JList(comboBox.getModel())
		{
		    public void setSelectedIndex(int index) 
		    {
		        if ( getModel() instanceof UnselectableComboBoxModel )
				{
		            UnselectableComboBoxModel m = (UnselectableComboBoxModel) getModel();
		            int oldIndex = getSelectedIndex();
		            // skip unselectable rows in the direction of movement
		            int diff = (index > oldIndex) ? 1 : -1; 
		            while ( !m.isIndexSelectable(index) && 
		                    index >= 0 && index < getModel().getSize())
		                index += diff;
				}
		        super.setSelectedIndex(index);
		    }

		    public void processMouseMotionEvent(MouseEvent e)
			{
		        int row = list.locationToIndex(e.getPoint());
		        // Motion over an unselectable row is dropped, so the hover highlight never lands
		        // on it.
		        if ( getModel() instanceof UnselectableComboBoxModel &&
		             !(((UnselectableComboBoxModel) getModel()).isIndexSelectable(row)))
		        	return;
		        super.processMouseMotionEvent(e);
		    }

		    public void processMouseEvent(MouseEvent e) 
		    {
		        // A Ctrl-click is rebuilt without the Ctrl mask and with NOBUTTON, so the list
		        // does not treat it as a Ctrl toggle.
		        if (e.isControlDown())
		            e = new MouseEvent((Component) e.getSource(), e.getID(), e.getWhen(),
		                               e.getModifiers() ^ InputEvent.CTRL_MASK,
		                               e.getX(), e.getY(),e.getXOnScreen(), e.getYOnScreen(),e.getClickCount(),
		                               e.isPopupTrigger(), MouseEvent.NOBUTTON);

		        int row = list.locationToIndex(e.getPoint());
		        // Mouse events over an unselectable row are consumed here and never reach the
		        // list.
		        if ( getModel() instanceof UnselectableComboBoxModel &&
		             !((UnselectableComboBoxModel) getModel()).isIndexSelectable(row))
		        {
		        	System.out.println("dfs");
		        	return;
		        }
		        super.processMouseEvent(e);
		    }
		};
	}
}
