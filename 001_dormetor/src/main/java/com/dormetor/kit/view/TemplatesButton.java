/*
 * Menu button that offers one entry per object in a CObjectSet. Picking an entry records that
 * object as the selection and forwards the event to the ActionListener given at construction,
 * which can then read getSelection. The button listens to its set and rebuilds the whole menu on
 * every set event.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.event.CObjectSetListener;
import com.dormetor.ui.MenuButton;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

public class TemplatesButton extends MenuButton implements CObjectSetListener {

	private CObjectSet values;
	/**
	 * Null until an entry is first chosen, and it keeps the last choice across menu rebuilds.
	 */
	protected CObject selection;
	private ActionListener listener;

	public TemplatesButton(ActionListener listener) {
		super();
		this.listener = listener;
		setArrowColor(new Color(127, 127, 127));
		setIcon(Resources.getIcon("img/insertText.png"));
		setToolTipText("Insérer une observation prédéfinie");
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		UIUtilities.configureButton(getButton());
	}
	
	/**
	 * Detaches from the previous set, attaches to the new one and rebuilds every entry, disabling
	 * the button when the set is empty; values must not be null. Set events call back here with
	 * the same set, so the button is removed as a listener and then added again.
	 */
	public void setValues(CObjectSet values) {
		if (this.values != null) {
			this.values.removeListener(this);
		}
		this.values = values;
		values.addListener(this);
		removeAllActions();
		setEnabled(values.size() > 0);
		for (int i = 0; i < values.size(); i++) {
			final CObject template = values.get(i);
			addAction(new AbstractAction(template.getName()) {

				public void actionPerformed(ActionEvent e) {
					selection = template;
					listener.actionPerformed(e);
				}
				
			});
		}
	}

	public CObject getSelection() {
		return selection;
	}

	public void objectAdded(CObjectSetEvent e) {
		setValues(values);
	}

	public void objectChanged(CObjectSetEvent e) {
		setValues(values);
	}

	public void objectRemoved(CObjectSetEvent e) {
		setValues(values);
	}

	public void setChanged(CObjectSetEvent e) {
		setValues(values);
	}
	
}
