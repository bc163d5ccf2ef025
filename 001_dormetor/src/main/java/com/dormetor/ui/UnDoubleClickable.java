package com.dormetor.ui;

/**
 * Marque un composant dont le double-clic garde son propre sens : CEditView ne lance pas
 * l'édition quand le double-clic vient d'un tel composant.
 */
public interface UnDoubleClickable {
}
