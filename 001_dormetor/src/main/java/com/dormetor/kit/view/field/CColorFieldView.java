/*
 * Shows a color swatch that opens a popup ColorPicker just below it on mouse press, and the picked
 * color becomes the swatch color. Values cross to the model as strings: setValue converts with
 * UIUtilities.stringToColor and getValue with colorToString, and null maps to null both ways. The
 * popup is built on the first press and reused.
 */
package com.dormetor.kit.view.field;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CTextField;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.ui.ColorPicker;
import com.dormetor.ui.ColorPickerListener;
import com.dormetor.ui.GradientPanel;
import com.dormetor.ui.UIUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

public class CColorFieldView extends ColorPicker.ColorPanel implements CFieldView, ColorPickerListener {
	private CTextField field;
	private CObject object;
	private JPopupMenu wpicker;
	private ColorPicker colorPicker;

	public CColorFieldView(CField field) {
		super(new Dimension(50, 15));
		// Starts red until setValue supplies a model value.
		setColor(Color.red);
		this.field = (CTextField) field;
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (!isEnabled()) {
					return;
				}
				// Built once; later presses reuse the same popup and picker.
				if (colorPicker == null) {
					initPicker();
				}
				// Syncs the picker to the swatch so it opens on the shown color.
				colorPicker.setColor(getColor());
				// The offset of 15 matches the panel height set in the constructor, which places
				// the popup just under the swatch.
				Point point = new Point(0, 15); // invoker height
				SwingUtilities.convertPointToScreen(point, CColorFieldView.this);
				wpicker.setLocation(point);
				wpicker.setVisible(true);
				wpicker.repaint();
			}
		});
	}

	private void initPicker() {
		// ColorPicker defined for the popup menu
		colorPicker = new ColorPicker();
		colorPicker.addColorPickerListener(this);
		GradientPanel gp = new GradientPanel();
		gp.add(colorPicker);
		wpicker = new JPopupMenu();
		wpicker.setInvoker(this);
		wpicker.setBorder(new MatteBorder(1, 1, 1, 1, Color.darkGray));
		wpicker.add(gp);
		wpicker.pack();
	}

	/**
	 * Returns the color value
	 */
	public Object getValue() {
		Color c = getColor();
		return (c == null ? null : UIUtilities.colorToString(c));
	}

	/**
	 * Disabling also blocks the popup, since mousePressed returns early when the view is not
	 * enabled.
	 */
	public void setEditable(boolean editable) {
		this.setEnabled(editable);
	}

	public void setObject(CObject object) {
		this.object = object;
	}

	public void setValue(Object value) {
		if (value != null) {
			setColor(UIUtilities.stringToColor((String) value));
		} else {
			setColor(null);
		}
	}

	/**
	 * Only updates the swatch; nothing here writes the bound object.
	 */
	public void colorPicked(Color color) {
		setColor(color);
	}
}
