package com.dormetor.kit.view;

import com.dormetor.kit.model.CGroup;
import com.dormetor.ui.ArrowIcon;
import com.dormetor.ui.Graphe;
import com.dormetor.util.Resources;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a row of a CGroupView: the group name indented by its depth, headers (groups that
 * cannot be selected) in bold, an arrow on expandable groups or else the group icon, and the
 * values of the other columns. The gap of the group is left above the row.
 */
public class CGroupViewRenderer extends DefaultTableCellRenderer {

	private static final int INDENT = 12;

	private CGroupView view;

	public CGroupViewRenderer(CGroupView view) {
		this.view = view;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		CGroup group = view.getGroup(row);
		setFont(Graphe.TABLE_TEXT_FONT);
		setIcon(null);
		int left = 4;
		if (column == 0) {
			int depth = group.getDepth() - view.getGroup().getDepth() - (view.isRootDisplayed() ? 0 : 1);
			left += depth * INDENT;
			if (!group.isSelectable()) {
				setFont(Graphe.TABLE_TEXT_FONT.deriveFont(Font.BOLD));
			}
			if (group.isExpandable()) {
				setIcon(new ArrowIcon(group.isExpanded() ? SwingConstants.SOUTH : SwingConstants.EAST, 8, getForeground()));
			} else if (group.getIcon() != null) {
				setIcon(Resources.getIcon(group.getIcon()));
			}
		}
		setBorder(new EmptyBorder(group.getGap(), left, 0, 4));
		return this;
	}
}
