/*
 * Turns a DashBoard into a group-pane view whose left panel holds a single add button. Clicking
 * the button opens a balloon menu over the dashboard's available widgets, and picking an entry
 * puts a new widget of that class on the board. The view has no right panel and no badge.
 */
package com.dormetor.ui.dashboard;

import com.dormetor.ui.BalloonMenu;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.grouppane.Badge;
import com.dormetor.ui.grouppane.CGroupPaneView;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * <b>Classe qui permet d'utiliser un dashboard comme vue, avec un bouton d'ajout de widget dans le panel de gauche</b>
 */
public class DashBoardView extends DashBoard implements CGroupPaneView {

	
	private JButton createButton; 
	private JPanel panel;
	private BalloonMenu widgetChooser;

	public DashBoardView() {
		super();
		createButton=new JButton();
		createButton.setToolTipText("Ajouter un widget");
		createButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				showWidgetChooser();
			}
		});
		UIUtilities.configureButton(createButton);
		createButton.setIcon(Resources.getIcon("img/add-contrast.png"));
		createButton.setRolloverIcon(Resources.getIcon("img/add-rollover.png"));
		// The button sits in the WEST slot with a 5 px left inset, and this panel is what
		// getLeftPanel returns.
		this.panel=new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(0, 5, 0, 0));
		panel.setOpaque(false);
		panel.add(createButton,BorderLayout.WEST);
	}
	
	/** affiche le balloon de selection de widget, et ajoute une nouvelle instance
	 * du widget choisi à la vue */
	private void showWidgetChooser() {
		// The menu is built lazily on the first click and reused afterwards.
		if(this.widgetChooser==null) {
			this.widgetChooser=new BalloonMenu(this,getAvailableWidgets()) {
				public void itemSelected(BalloonMenu.BalloonMenuItem i) {
					try {
						// The chosen menu item acts only as a prototype: a fresh instance of its
						// class is made through the no-argument constructor, so each pick adds a
						// separate widget. A failed instantiation or cast is logged and nothing is
						// added.
						displayWidget((DashBoardWidget)i.getClass().newInstance());
					} catch(Exception e) {
						Log.error("error creating new widget instance",e);
					}
				}
			};
		}
		widgetChooser.showBalloon(createButton);
	}
	
	public Component getLeftPanel() {return this.panel;}
	
	public Component getRightPanel() {return null;}

	public Badge getBadge() {return null;}

}
