/*
 * Wraps a dashboard widget's view in a rounded white panel. Above the view is a header row with
 * the widget name and a small toolbar with a delete button and, optionally, a configure button.
 * Toolbar clicks come back to actionPerformed, which asks the owning DashBoard to remove the
 * widget or show its configuration dialog. The panel is draggable and sized to its preferred size
 * once, at construction. DashBoard.displayWidget creates one of these for every widget that is not
 * standalone.
 */
package com.dormetor.ui.dashboard;

import com.dormetor.ext.app.DormeTor;
import com.dormetor.ui.Dragger;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.TinyToolBar;
import com.dormetor.ui.look.TitlePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * <B>Un widget view encapsule un JComponent avec une taille restreinte
 * (256*192 par ex) et un menu pour la configuration du composant</B><br>
 * Le but ici etant d'avoir un composant graphique draggable placé
 * sur un JPanel
 * 
 * @see DashBoard
 */
public class WidgetView extends TitlePanel implements ActionListener {

	public JLabel getTitleLabel() {return title;}
	private final DashBoard dashboard;
	protected TinyToolBar toolbar;
	
	private DashBoardWidget widget;
	protected JPanel content; 
	private JButton closeButton;
	private JButton configButton;
	private JLabel title;
	
	public TinyToolBar getToolBar() {
		return this.toolbar;
	}

	public WidgetView(DashBoard dashboard,DashBoardWidget widget) {
		super(widget.getName(),TitlePanelStyle.ROUNDED);
		this.dashboard=dashboard;
		this.widget=widget;
		setTitleVisible(false);
		setOpaque(true);
		setBackground(Color.white);
		setRounded(true);
		content=new JPanel(new BorderLayout(5,5));
		content.setOpaque(false);
		title=new JLabel(widget.getName());
		title.setFont(Graphe.TITLE_FONT);
		title.setForeground(DormeTor.getInstance().getTintColor().darker());
		JPanel top=new JPanel(new JLayout(JLayout.HORIZONTAL));
		top.setOpaque(false);
		top.add(title,Float.valueOf(JLayout.FILL));
		this.toolbar=new TinyToolBar();
		
		// The configure button exists only when the widget returns a non-null config view;
		// otherwise configButton stays null. The dashboard's displayConfig asks for the view again
		// later.
		JComponent configView=widget.getConfigView();
		if(configView!=null){
			configButton=this.toolbar.addButton("img/widget-config.png","img/widget-config-selected.png",DashBoard.CONFIGURE,this);
		}
		
		closeButton=toolbar.addButton("img/postit-remove.png","img/postit-remove-selected.png",DashBoard.DELETE,this);
		top.add(toolbar);
		content.add(top,BorderLayout.NORTH);
		// This is an overridable hook that places the widget's view in the CENTER slot. It runs
		// before setSize, so the preferred size already includes the view.
		addViewImpl(dashboard, widget);
		content.setBorder(new EmptyBorder(3,5,7,5));
		setContentComponent(content);
		// The DashBoard uses a null layout, so this panel keeps only the size set here; without it
		// the panel would be 0×0.
		setSize(getPreferredSize());
		Dragger.setDraggable(this);
		addMouseListener(toolbar);
	}
	
	protected void addViewImpl(DashBoard dashboard,DashBoardWidget widget) {
		JComponent view=widget.getView(dashboard);
		content.add(view,BorderLayout.CENTER);
		
		// The toolbar also listens for mouse events on the inner view, not only on this frame (see
		// the constructor's last line).
		view.addMouseListener(toolbar);
		
	}
	
	public void actionPerformed(ActionEvent e) {
		if(e.getSource()==closeButton) {
			// Removal takes the view off the dashboard and out of its displayed-widget map, so the
			// next XML write of the dashboard omits it.
			dashboard.removeWidget(widget);
		} else if(e.getSource()==configButton){
			dashboard.displayConfig(widget);
		}
		
	}

}
