package com.dormetor.ui;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.view.CFieldView;

import javax.swing.JTextArea;

/**
 * Zone de texte sur plusieurs lignes, à retour à la ligne par mots, utilisable comme vue de champ
 * (CFieldView) : la valeur est le texte saisi.
 */
public class JTextAreaExtension extends JTextArea implements CFieldView {

	public JTextAreaExtension(int rows, int columns) {
		super(rows, columns);
		setLineWrap(true);
		setWrapStyleWord(true);
	}

	/**
	 * La zone elle-même : ses réglages de JTextArea (setRows...) passent par ici.
	 */
	public JTextArea getTextArea() {
		return this;
	}

	/**
	 * Un texte vide donne null, comme SmartTextField.
	 */
	public Object getValue() {
		String text = getText();
		return text.length() == 0 ? null : text;
	}

	public void setValue(Object value) {
		setText((String) value);
	}

	/**
	 * Sans champ associé, la zone n'écrit rien dans l'objet : sa valeur est relue par getValue.
	 */
	public void setObject(CObject obj) {
	}
}
