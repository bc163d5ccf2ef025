package com.dormetor.ui;

import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.look.SmartLookAndFeel;

import java.awt.Component;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Saisie d'une heure (HH:mm) dans un JSpinner sur un SpinnerDateModel ; les flèches changent les
 * minutes. La valeur est une Date dont seules l'heure et les minutes comptent.
 */
public class TimePicker extends JSpinner {

	private Border editBorder;
	private Border consultBorder;
	private boolean editable = true;

	public TimePicker() {
		super(new SpinnerDateModel(new Date(), null, null, Calendar.MINUTE));
		setEditor(new JSpinner.DateEditor(this, "HH:mm"));
		setOpaque(false);
		editBorder = getBorder();
		// Mêmes marges que la bordure d'édition, pour que le texte ne bouge pas en consultation.
		consultBorder = new EmptyBorder(editBorder.getBorderInsets(this));
	}

	private JFormattedTextField getTextField() {
		return ((JSpinner.DateEditor) getEditor()).getTextField();
	}

	public Date getDate() {
		return (Date) getValue();
	}

	public void setDate(Date date) {
		setValue(date);
	}

	/**
	 * Non éditable, le champ est en lecture seule, les flèches sont masquées et la bordure vide.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		getTextField().setEditable(editable);
		for (Component c : getComponents())
			if (c != getEditor())
				c.setVisible(editable);
		setBorder(editable ? editBorder : consultBorder);
	}

	/**
	 * ERROR entoure le champ de la couleur d'erreur ; tout autre état remet la bordure
	 * d'édition ou de consultation.
	 */
	public void setState(CLabel.CLabelState state) {
		if (state == CLabel.CLabelState.ERROR)
			setBorder(SmartLookAndFeel.createRoundBorder(Graphe.ERROR_COLOR));
		else
			setBorder(editable ? editBorder : consultBorder);
	}
}
