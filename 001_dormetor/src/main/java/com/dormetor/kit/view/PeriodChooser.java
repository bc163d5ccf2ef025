/*
 * Lays out two DatePicker fields as a horizontal start-to-end date range, with an optional label
 * before the start picker and a second label between the pickers. Callers set or clear both dates
 * together and style both pickers at once through setFontSize. A single ActionListener can be
 * attached to both pickers, so a change to either date reaches the same code.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.DatePicker;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;

import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class PeriodChooser extends JPanel {

	private CLabel startLabel;
	private CLabel endLabel;
	private DatePicker startDate;
	private DatePicker endDate;

	/**
	 * withFromLabel only decides whether the start label is placed on the panel. When it is false
	 * the label still exists and can be restyled or retitled, but it is not shown, and the start
	 * picker becomes child 0.
	 */
	public PeriodChooser(boolean withFromLabel) {
		startDate = new DatePicker();
		endDate = new DatePicker();
		startLabel = new CLabel("du");
		endLabel = new CLabel(" au");
		setOpaque(false);
		setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER));
		if (withFromLabel) {
			add(startLabel);
		}
		add(startDate);
		add(endLabel);
		add(endDate);
	}

	public void setFontSize(float size) {
		startLabel.setFont(startLabel.getFont().deriveFont(size));
		endLabel.setFont(endLabel.getFont().deriveFont(size));
		// A single compound border instance is built here and shared by both text fields, and so
		// is the calendar icon.
		Border roundBorder = UIUtilities.createRoundBorder(Graphe.BORDER_COLOR);
		Border cborder = new CompoundBorder(roundBorder, new EmptyBorder(0, 2, 0, 2));

		Icon icon = Resources.getIcon("img/calendar-dark.png");
		startDate.setFont(startDate.getFont().deriveFont(size));
		startDate.getButton().setIcon(icon);
		startDate.getButton().setBorder(new EmptyBorder(1, 1, 1, 1));
		startDate.getTextField().setBorder(cborder);
		endDate.setFont(endDate.getFont().deriveFont(size));
		endDate.getButton().setIcon(icon);
		endDate.getButton().setBorder(new EmptyBorder(1, 1, 1, 1));
		endDate.getTextField().setBorder(cborder);
	}

	public void setFromText(String text) {
		startLabel.setText(text);
	}

	public void reset() {
		startDate.setDate(null);
		endDate.setDate(null);
	}

	public void addActionListener(ActionListener l) {
		startDate.addActionListener(l);
		endDate.addActionListener(l);
	}

	/**
	 * Delegates to child 0. That child is the start label when the constructor got true and the
	 * start picker otherwise, so baseline alignment in the parent follows that component.
	 */
	public int getBaseline(int w, int h) {
		return getComponent(0).getBaseline(w, h);
	}

	public Date getStartDate() {
		// Returns a new Date with the same time, so a caller changing the result leaves the
		// picker's value alone; null means no start date is set.
		return startDate.getDate() == null ? null : new Date(startDate.getDate().getTime());
	}

	public Date getEndDate() {
		return endDate.getDate() == null ? null : new Date(endDate.getDate().getTime());
	}

	public CLabel getStartLabel() {
		return startLabel;
	}

	public CLabel getEndLabel() {
		return endLabel;
	}

	public void setDates(Date debut, Date fin) {
		startDate.setDate(debut);
		endDate.setDate(fin);
	}

}
