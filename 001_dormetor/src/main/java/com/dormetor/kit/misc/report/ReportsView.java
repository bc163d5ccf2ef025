/*
 * Shows a strip of thumbnail buttons, one per report helper, above a description label, and swaps
 * the centre of the panel for a report panel when a button is clicked. addDocHelper fills the
 * strip and registers this view as each button's listener. actionPerformed finds the clicked
 * button's helper, creates that helper's panel on first use, caches it in docPanels and puts it in
 * the centre region. The strip paints its own background plus a triangle under the selected
 * button. As a group-pane view it supplies a title label on the left, and no right panel or badge.
 */
package com.dormetor.kit.misc.report;

import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.ReflectButton;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.grouppane.Badge;
import com.dormetor.ui.grouppane.CGroupPane;
import com.dormetor.ui.grouppane.CGroupPaneView;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class ReportsView extends JPanel implements ActionListener, CGroupPaneView {
	private JPanel docs;
	protected ButtonGroup buttonGroup;
	protected ReflectButton selectedButton;
	protected JLabel descLabel;
	private String title;
	private JLabel titleLabel;
	private List<ReportHelper> docHelpers;
	private HashMap<ReportHelper, ReportPanel> docPanels;
	private String description;
	public ReportsView(String title) {
		this.title = title;
		description = "S\u00e9lectionnez l'\u00e9dition \u00e0 effectuer";
		setOpaque(false);
		// The strip is laid out horizontally on the baseline with no gap.
		docs = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.BASELINE, 0)) {
			@Override
			public void paintComponent(Graphics g) {
				// getBounds is in parent coordinates, so x and y are reset to 0 to fill the strip
				// from its own origin.
				Rectangle rect = getBounds();
				rect.y = 0;
				rect.x = 0;
				UIUtilities.paintGradient(g, rect, Graphe.MENU_COLOR, Graphe.MENU_COLOR, 0);
				if (selectedButton != null) {
					// small triangle pointing at the selected button
					Rectangle trect = new Rectangle(selectedButton.getBounds().x + selectedButton.getBounds().width / 2 - 10, docs.getHeight() - 10, 20, 10);
					GeneralPath path = new GeneralPath();
					// The triangle is 20 wide and 10 tall and sits on the strip's bottom edge,
					// centred on the button: a button at x=100 with width 70 gives a base from 125
					// to 145 and an apex at 135.
					path.moveTo(trect.x, trect.y+trect.height);
					path.lineTo(trect.x+trect.width/2, trect.y);
					path.lineTo(trect.x+trect.width, trect.y+trect.height);
					path.closePath();
					// It is filled with the panel background colour, the same as the area below,
					// so the selected button seems to point into it.
					g.setColor(Graphe.PANEL_BACKGROUND_COLOR);
					((Graphics2D)g).fill(path);
				}
			}
		};
		docs.setBorder(new EmptyBorder(5, 0, 5, 0));
		descLabel = new CLabel(getDescription(), CLabel.CLabelStyle.LABEL);
		descLabel.setOpaque(true);
		descLabel.setBorder(new EmptyBorder(30, 30, 0, 30));
		descLabel.setVerticalAlignment(SwingConstants.TOP);
		descLabel.setBackground(Graphe.PANEL_BACKGROUND_COLOR);
		buttonGroup = new ButtonGroup();
		docHelpers = new ArrayList<ReportHelper>();
		docPanels = new HashMap<ReportHelper, ReportPanel>();
		setLayout(new BorderLayout(0, 0));
		setOpaque(false);
		setBackground(Color.white);
		setBorder(Graphe.FLAT ? null : new CompoundBorder(new EmptyBorder(5, 5, 5, 5), Graphe.BIG_SHADOW_BORDER));
		add(docs, BorderLayout.NORTH);
		add(descLabel, BorderLayout.CENTER);
	}

	public void setDescription(String description) {
		this.description = description;
		descLabel.setText(description);
	}

	public JLabel getDescriptionLabel() {
		return descLabel;
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * The helper is read back from the client property that addDocHelper set on the button; this
	 * returns null until some button has been clicked.
	 */
	public ReportPanel getSelectedDocPanel() {
		if (selectedButton != null) {
			ReportHelper docHelper = (ReportHelper)selectedButton.getClientProperty("docHelper");
			return docPanels.get(docHelper);
		}
		return null;
	}

	/**
	 * The old panel must be removed before selectedButton is overwritten, because
	 * getSelectedDocPanel reads it. On the first click the description label is removed instead,
	 * and no code here adds it back.
	 */
	public void actionPerformed(ActionEvent e) {
		ReportPanel currentPanel = getSelectedDocPanel();
		if (currentPanel != null && currentPanel.getParent() != null) {
			remove(currentPanel);
		}
		else
			if (descLabel.getParent() != null) {
				remove(descLabel);
			}
		selectedButton = (ReflectButton)e.getSource();
		ReportHelper docHelper = (ReportHelper)selectedButton.getClientProperty("docHelper");
		// Panels are built through the overridable createDocPanel only once per helper; later
		// clicks reuse the same instance, with whatever state it holds.
		if (docPanels.get(docHelper) == null)
			docPanels.put(docHelper, createDocPanel(docHelper));
		ReportPanel panel = docPanels.get(docHelper);
		add(panel, BorderLayout.CENTER);
		// revalidate lays out the new child; repaint also redraws the strip so the triangle moves
		// to the new button.
		revalidate();
		repaint();
	}


	/**
	 * Subclasses can override this to supply another ReportPanel type; it is called once per
	 * helper.
	 */
	protected ReportPanel createDocPanel(ReportHelper docHelper) {
		return new ReportPanel(docHelper);
	}

	public void addDocHelper(ReportHelper docHelper) {
		docHelpers.add(docHelper);
		String name = docHelper.getName();
		// Names over 14 characters are split by Utilities.splitString and become centred HTML
		// lines joined by <br/>; shorter names are still wrapped in <html> so both kinds of label
		// render the same way.
		if (name.length() > 14) {
			String[] split = Utilities.splitString(name, 14);
			name = "<html><center>" + split[0];
			for (int i = 1; i < split.length; i++)
				name += "<br/>" + split[i];
			name += "</center></html>";
		} else
			name = "<html>" + name + "</html>";
		Image img = docHelper.getPreview();
		// Helpers without a preview get a default thumbnail.
		if (img == null)
			img = Resources.getImage("img/defaultThumb.png");
		ReflectButton button = new ReflectButton(name, img);
		button.putClientProperty("docHelper", docHelper);
		button.addActionListener(this);
		// Being in the ButtonGroup keeps only one button selected at a time.
		buttonGroup.add(button);
		button.updateSize(70);
		docs.add(button, new JLayout.Constraints(-1f));
	}

	public Component getLeftPanel() {
		// The title label is created on the first call and the same component is returned
		// afterwards.
		if (titleLabel == null) {
			titleLabel = CGroupPane.createTitleLabel(title);
		}
		return titleLabel;
	}

	public Component getRightPanel() {
		return null;
	}

	public Badge getBadge() {
		return null;
	}
}
