package com.dormetor.ui;

/**
 * Modèle de liste déroulante dont certaines lignes (titres de groupe...) ne peuvent pas être
 * sélectionnées ; SmartComboPopup les saute au clavier et ignore la souris dessus.
 */
public interface UnselectableComboBoxModel {

	/**
	 * @return false si la ligne index ne peut pas être sélectionnée
	 */
	public boolean isIndexSelectable(int index);
}
