/*
 * Keeps one listener that fireBadgeChanged notifies with this badge; toString and getIcon return
 * fixed placeholder values that subclasses can override.
 */
package com.dormetor.ui.grouppane;

import javax.swing.Icon;

public class Badge {
	
	private BadgeListener listener;
	
	public void setBadgeListener(BadgeListener listener) {
		this.listener = listener;
	}
	public void fireBadgeChanged() {
		if(listener!=null) listener.badgeChanged(this);
	}

	public String toString() {
		return "???";
	}
	public Icon getIcon() {
		return null;
	}

	public static interface BadgeListener {
		public void badgeChanged(Badge b);
	}

}
