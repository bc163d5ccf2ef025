/*
 * Callback that decides whether a CTable mouse press may change the selection.
 */
package com.dormetor.kit.view.ui;

import java.awt.event.MouseEvent;

public interface CTableSelectionValidator {
	public boolean isSelectionAllowed(MouseEvent event);
}
