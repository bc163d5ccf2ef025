/*
 * Listener for CTable cells: tells whether the cell at a row and column is a link and receives
 * clicks on it.
 */
package com.dormetor.kit.view.event;

import com.dormetor.kit.view.ui.CTable;

import java.util.EventListener;

/**
 * @see com.dormetor.kit.view.ui.CTable
 */
public interface CTableLinkListener extends EventListener {
	public boolean isLink(CTable table, int row, int column);
	public void linkClicked(CTable table, int row, int column);
}
