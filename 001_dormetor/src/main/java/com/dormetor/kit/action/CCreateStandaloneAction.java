/*
 * Opens the edit view for a new object of the action's class in its own window, whatever view
 * invoked it. The window closes when the creation ends or is cancelled. Only one window exists at
 * a time, because a new run disposes the previous one. The edit and update callbacks do nothing.
 */
package com.dormetor.kit.action;

import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.view.CEditView;
import com.dormetor.kit.view.event.CEditViewListener;
import com.dormetor.ui.UIUtilities;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.border.EmptyBorder;

public class CCreateStandaloneAction extends CCreateAction implements CEditViewListener {

	/**
	 * The window from the last run. It is null before the first doAction call.
	 */
	JFrame frame;

	@Override
	public void doAction(CActionContext ac) {
		
		if (frame != null) frame.dispose();
		
		frame = new JFrame();
		// Unlike the inherited createObject, no current object is passed and no pre-create event
		// is fired.
		CObject obj = new CObject(cclass);
		CEditView editView = new CEditView(cclass);
		editView.setModel(obj);
		// The listener is registered before the window is shown.
		editView.create(this);
		frame.setLayout(new BorderLayout());
		((JComponent)frame.getContentPane()).setBorder(new EmptyBorder(5,5,5,5));
		frame.add(editView);
		frame.pack();
		UIUtilities.centerOnScreen(frame);
		frame.setVisible(true);	
	}

	@Override
	public void cancelCreate(CObject obj) {
		
		frame.setVisible(false);
		frame.dispose();
	}

	@Override
	public void endCreate(CObject obj) {
		
		frame.setVisible(false);
		frame.dispose();
	}

	@Override
	public void cancelEdit(CObject obj) {
		
	}

	@Override
	public void endEdit(CObject obj) {
		
	}

	@Override
	public void updateCreate(CObject obj) {
		
	}

	@Override
	public void updateEdit(CObject obj) {
		
	}
	
	
}
