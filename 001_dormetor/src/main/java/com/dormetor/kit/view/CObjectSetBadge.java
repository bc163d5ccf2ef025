package com.dormetor.kit.view;

import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.event.CObjectSetAdapter;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.event.CObjectSetListener;
import com.dormetor.ui.grouppane.Badge;

/**
 * Badge showing the number of objects of a CObjectSet, updated on each change of the set. A hidden
 * badge, or one without set, shows nothing.
 */
public class CObjectSetBadge extends Badge {

	private CObjectSet model;
	private boolean visible = true;

	/** Only the changes of the number of objects repaint the badge. */
	private CObjectSetListener listener = new CObjectSetAdapter() {
		@Override
		public void objectAdded(CObjectSetEvent e) {
			fireBadgeChanged();
		}

		@Override
		public void objectRemoved(CObjectSetEvent e) {
			fireBadgeChanged();
		}

		@Override
		public void setChanged(CObjectSetEvent e) {
			fireBadgeChanged();
		}
	};

	/**
	 * The badge stops following the previous set.
	 */
	public void setModel(CObjectSet model) {
		if (this.model != null) {
			this.model.removeListener(listener);
		}
		this.model = model;
		if (model != null) {
			model.addListener(listener);
		}
		fireBadgeChanged();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		fireBadgeChanged();
	}

	/**
	 * The count, or null (nothing painted) when hidden or without set.
	 */
	@Override
	public String toString() {
		return visible && model != null ? String.valueOf(model.size()) : null;
	}
}
