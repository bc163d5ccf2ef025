package com.dormetor.ui.dashboard;

import com.dormetor.ui.BalloonMenu;

import java.util.HashMap;

import javax.swing.JComponent;

/**
 * <b>Interface des widgets affichables sur un DashBoard</b>
 */
public interface DashBoardWidget extends BalloonMenu.BalloonMenuItem {
	
	/**
	 * Used as the title of the WidgetView frame.
	 */
	public String getName();
	
	/**
	 * Resource path of the icon; null makes the configuration dialog use img/add.png.
	 */
	public String getIcon();
	
	/**
	 * <b>renvoie la vue du composant graphique que l'on va afficher dans le
	 * cadre du widget</b><br>
	 * <UL>
	 * <LI>les composants retournés ne doivent pas dépasser une taille "normale"
	 * (un tableau ne dépasse pas 256*192)
	 * <LI>les composants n'ont pas besoin d'être resizables
	 * <LI>la taille d'un widget est déterminée par la taille préférentielle du
	 * composant retourné
	 * </UL>
	 */
	public JComponent getView(DashBoard view);
	
	/** si la vue est autonome, il n'y a pas d'encapsulation du composant dans un WidgetView */
	public boolean isStandalone();
	
	/** renvoie une vue configuration si il dispose d'options, si aucunes d'options ne sont necessaire renvoie null */
	public JComponent getConfigView();
	
	/** renvoie la description d'affichage de la vue de configuration */
	public String getConfigViewDescription();
	
	/**
	 * Called by displayConfig once SmartDialog.showDialog has returned.
	 */
	public void configViewClosed();
	
	/** renvoie un hashmap avec les propriétés du widget */
	public HashMap<String,String> getProperties();
	
	/** set les variables du widget en fonction des parametres */
	public void setProperties(HashMap<String,String> properties);
}
