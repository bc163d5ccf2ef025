/*
 * Opens a window listing the objects of one class in a list-detail view. The window is built on
 * the first run and reused on later runs. The action's name and tip are the class name with "s"
 * appended.
 */
package com.dormetor.kit.action;

import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.ui.GradientPanel;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Log;

import javax.swing.JFrame;

public class CClassAction extends CAction {
	
	/**
	 * Stays null until the first doAction call. After that it is the same window every time.
	 */
	private JFrame frame;
	private CClass cclass;
	private int orientation;
	
	/**
	 * Uses orientation 1 for the list-detail view.
	 */
	public CClassAction(final CClass cclass) {
		this(cclass, 1);		
	}
	
	public CClassAction(final CClass cclass, final int orientation) {
		super(cclass.getId() + "Action");
		Log.trace("icon=" + cclass.getIcon());
		setIcon(cclass.getIcon());
		this.cclass = cclass;
		setMinArgs(-1);
		setMaxArgs(-1);
		this.orientation = orientation;
	}
	
	@Override
	public String getName() {
		// For example, a class named "Client" gives "Clients...".
		return cclass.getName() + "s...";
	}
	
	@Override
	public String getTip() {
		return cclass.getName() + "s";
	}
	
	@Override
	public void doAction(CActionContext ac) {
		// The session query runs only when the window is built. Later calls just show the existing
		// window again with the model it already has.
		if (frame == null) {
			frame = new JFrame();
			frame.setTitle(cclass.getName() + "s");
			CListDetailView view = new CListDetailView(cclass, orientation); 
			view.setModel(CSession.getInstance().query(cclass));
			GradientPanel panel = new GradientPanel();
			panel.add(view);
			frame.getContentPane().add(panel);
			frame.pack();
			UIUtilities.centerOnScreen(frame);
		}
		frame.setVisible(true);
	}
}
