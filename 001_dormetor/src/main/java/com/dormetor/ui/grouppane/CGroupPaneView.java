/*
 * Panels and badge that a CItem reads from its view when the view implements this.
 */
package com.dormetor.ui.grouppane;

import java.awt.Component;

public interface CGroupPaneView {
	
	Component getLeftPanel();
	Component getRightPanel();
	Badge getBadge();

}
