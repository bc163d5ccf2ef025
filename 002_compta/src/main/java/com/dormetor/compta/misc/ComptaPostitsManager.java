package com.dormetor.compta.misc;

import com.dormetor.compta.ui.EcritureNavigationPanel;
import com.dormetor.ext.app.DormeTor;
import com.dormetor.ext.postit.PostitsManager;
import com.dormetor.kit.model.CObject;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Post-its of the entry shown in an EcritureNavigationPanel. They float over the main frame and
 * are shown only while the panel's post-it button is displayed and the panel still shows their
 * entry.
 */
public class ComptaPostitsManager {

	private EcritureNavigationPanel panel;
	private PostitsManager manager;
	private CObject target;
	private JButton button;
	private boolean visible = true;

	public ComptaPostitsManager(EcritureNavigationPanel panel) {
		this.panel = panel;
	}

	/**
	 * Built once, so the navigation view can remove the same instance it added.
	 */
	public JComponent getPostitsButton() {
		if (button == null) {
			button = new JButton("Post-it", Resources.getScaledIcon("img/postit-widget.png", 16, 16));
			UIUtilities.configureButton(button);
			button.setToolTipText("Ajouter un post-it sur cette écriture");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					addPostit();
				}
			});
			button.addAncestorListener(new AncestorListener() {
				public void ancestorAdded(AncestorEvent e) {
					setPostitsVisible(target != null && panel.getEditView().getModel() == target);
				}
				public void ancestorRemoved(AncestorEvent e) {
					setPostitsVisible(false);
				}
				public void ancestorMoved(AncestorEvent e) {
				}
			});
		}
		return button;
	}

	/**
	 * Loads the post-its stored for object; they stay hidden until the button is displayed.
	 */
	public void setTargetObject(CObject object) {
		target = object;
		if (manager == null) {
			// The panel edits a single class, so one manager serves every entry.
			manager = new PostitsManager(getFrame(), object.getCClass());
			manager.setEnsureVisible(true);
		}
		// loadPostits shows every post-it it loads, so the visibility flag is set to match first.
		setPostitsVisible(true);
		manager.loadPostits(object);
		setPostitsVisible(button != null && button.isShowing());
	}

	private void addPostit() {
		CObject ecriture = panel.getEditView().getModel();
		if (ecriture == null || ecriture.isNew()) {
			Dialogs.toaster(button, "Enregistrez l'écriture avant d'ajouter un post-it");
			return;
		}
		if (ecriture != target) {
			setTargetObject(ecriture);
		}
		// Placed just under the button, towards the centre of the frame.
		Point p = SwingUtilities.convertPoint(button, 0, button.getHeight(), getFrame().getLayeredPane());
		manager.createNewPostit(new Point(Math.max(0, p.x - 150), p.y + 10));
	}

	/**
	 * PostitsManager only toggles, so the current state is tracked here.
	 */
	private void setPostitsVisible(boolean visible) {
		if (manager != null && this.visible != visible) {
			manager.toggleVisibility();
			this.visible = visible;
		}
	}

	private JFrame getFrame() {
		return DormeTor.getInstance().getFrame();
	}
}
