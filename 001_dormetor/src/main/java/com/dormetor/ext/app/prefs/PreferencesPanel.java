/*
 * Builds the preferences dialog content. A left column holds the module list and an admin lock
 * button. A right column holds the selected module's title, its description and its panel, shown
 * through a CardLayout keyed by module name. Selecting a row calls valueChanged, which swaps the
 * card and labels. The lock button toggles advanced mode, stored only as the button's current
 * icon, and that mode decides which rows may be selected. The constructor creates and sizes the
 * dialog; PreferencesAction then adds modules and calls display.
 */
package com.dormetor.ext.app.prefs;

import com.dormetor.ext.app.DormeTor;
import com.dormetor.kit.view.ui.CComboBox;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.ReflectButton;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.TitlePanel;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Path2D;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class PreferencesPanel extends JPanel implements ListSelectionListener,ActionListener {

	/**
	 * Each label names what clicking the button will do: UNLOCK_LABEL shows while locked,
	 * LOCK_LABEL while unlocked.
	 */
	private static final String LOCK_LABEL = "<html>Empêcher les actions<br/>d'administration</html>";
	private static final String UNLOCK_LABEL = "<html>Autoriser les actions<br/>d'administration</html>";
	/**
	 * isAdvancedMode compares icons by identity, so the button must hold these exact instances.
	 */
	private static final Icon LOCK_ICON = Resources.getIcon("img/lock.png");
	private static final Icon UNLOCK_ICON = Resources.getIcon("img/unlock.png");

	private TitlePanel titleLabel;
	private CLabel subtitleLabel;
	private JPanel content;

	private JList list;
	private DefaultListModel model;

	private JButton lockButton;
	private JLabel lockLabel;

	private PreferencesAction action;

	protected JDialog dialog;


	private Image texture = Resources.getImage("img/texture.png");


	public PreferencesPanel(PreferencesAction action) {

		this.action = action;

		this.model = new DefaultListModel();
		list = new JList() {

			/*
			 * @see javax.swing.JComponent#getPreferredSize()
			 */
			public Dimension getPreferredSize() {

				// Width is fixed at 180 px while height still follows the rows.
				return new Dimension(180, super.getPreferredSize().height);
			}

		};
		list.setOpaque(false);

		list.setFixedCellHeight(30);
		list.setFont(Graphe.TABLE_TEXT_FONT);
		DefaultListCellRenderer renderer = new DefaultListCellRenderer(){


			// The renderer is shared by every cell, so this holds the state of the row last
			// prepared, which is the row about to be painted.
			private boolean selected;

			/*
			 * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
			 */
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				this.selected = isSelected;
				JLabel l = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// While locked, advanced modules render grey to show they cannot be selected.
				l.setForeground(isRowSelectable(index) ? Color.WHITE : Color.GRAY);
				l.setText(((PreferencesModule)value).getName().toUpperCase());
				l.setText(((PreferencesModule)value).getName());
				l.setBorder(new EmptyBorder(0, 10, 0, 0));
				l.setOpaque(false);
				return l;
			}

			/*
			 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
			 */
			public void paintComponent(Graphics g) {


				// Draws a tab with a right-pointing tip: for a 180x30 cell, a rectangle 0..170
				// wide, then a triangle (170,0), (180,15), (170,30).
				if (this.selected) {
					Color c = UIUtilities.getAlphaColor(Graphe.SELECTED_COLOR, 70);
					((Graphics2D)g).setPaint(c);
					g.fillRect(0, 0, getWidth()-10, getHeight());


					Path2D.Double path = new Path2D.Double();
					path.moveTo(getWidth()-10, 0.0d);				// top-left
					path.lineTo(getWidth(), getHeight()/2);	// right
					path.lineTo(getWidth()-10, getHeight());	// bottom-left
					path.closePath();								// return top-left
					((Graphics2D)g).fill(path);


				}

				// Painted after the highlight so the text lands on top; the label is non-opaque,
				// so it leaves the highlight visible.
				super.paintComponent(g);

			}

		};
		list.setCellRenderer(renderer);

		DefaultListSelectionModel sel = new DefaultListSelectionModel(){

			/*
			 * @see javax.swing.DefaultListSelectionModel#setSelectionInterval(int, int)
			 */
			@Override
			public void setSelectionInterval(int start, int end) {
				// Vetoes selection of locked rows for both clicks and setSelectedIndex; the
				// previous selection then stays.
				if (isRowSelectable(start)) {
					super.setSelectionInterval(start, end);
				}
			}

		};

		sel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setSelectionModel(sel);
		list.setModel(model);
		list.addListSelectionListener(this);
		content = new JPanel();
		content.setOpaque(false);
		content.setLayout(new CardLayout());
		titleLabel = createTitlePanel("");
		subtitleLabel = new CLabel(" ",CLabel.CLabelStyle.SMALL_TITLE);

		subtitleLabel.setForeground(Color.WHITE);
		subtitleLabel.setBorder(new EmptyBorder(0,0,20,0));

		JPanel top = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 5)){

			public Dimension getPreferredSize() {
				// With no selection or no description, the header collapses to 0x0 and takes no
				// space.
				if (getCurrentModule() == null ||  getCurrentModule().getDescription() == null) {
					return new Dimension(0, 0);
				} else {
					return super.getPreferredSize();
				}
			}

		};
		top.setOpaque(false);
		top.add(titleLabel, Integer.valueOf(5));
		top.add(subtitleLabel, Integer.valueOf(1));

		lockButton = new JButton(LOCK_ICON);
		UIUtilities.configureButton(lockButton);
		lockLabel = new CLabel(UNLOCK_LABEL);
		lockLabel.setFont(lockLabel.getFont().deriveFont(10.0F));
		lockLabel.setForeground(Color.WHITE);

		JPanel lockPanel = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5));
		lockPanel.setOpaque(false);
		lockPanel.add(lockButton);
		lockPanel.add(lockLabel);
		lockButton.addActionListener(this);

		JPanel right = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT, 0));
		right.setOpaque(false);
		right.add(top, Integer.valueOf(5));
		right.add(content);

		JPanel left = new JPanel(new BorderLayout()){

			public void paintComponent(Graphics g) {
				Color c = new Color(0,0,0,70);
				((Graphics2D)g).setPaint(c);
				g.fillRect(0, 0, getWidth(), getHeight());
				super.paintComponent(g);
			}

		};
		left.setOpaque(false);
		left.add(list, BorderLayout.CENTER);

		left.add(lockPanel, BorderLayout.SOUTH);

		setOpaque(false);
		setLayout(new BorderLayout(0,10));
		left.setBorder(new EmptyBorder(20, 0, 10, 0));
		right.setBorder(new EmptyBorder(10, 10, 10, 10));
		add(left, BorderLayout.WEST);
		add(right, BorderLayout.CENTER);

		// Requires the application's frame to exist before any panel is built.
		dialog = new JDialog(DormeTor.getInstance().getFrame());
		dialog.setTitle("Préférences");
		dialog.setContentPane(this);
		dialog.pack();
		// The fixed size from the action replaces the packed size. It is set once the dialog is
		// not resizable: set before, X11 could fix the dialog at its packed size.
		dialog.setResizable(false);
		dialog.setSize(action.getPreferredSize());
		UIUtilities.centerOnParent(dialog);

	}

	private boolean isRowSelectable(int row){
		PreferencesModule module = ((PreferencesModule)model.get(row));
		// A row is locked only when its module is advanced and the lock is closed.
		if (module.isAdvanced() && !isAdvancedMode()) {
			return false;
		}
		return true;
	}

	public void paintComponent(Graphics g) {
		// Paints the texture over the whole bounds instead of a plain background.
		UIUtilities.paintTexture(g, texture, getBounds());
	}

	private boolean isAdvancedMode(){
		// The mode has no separate flag; the icon on the lock button is the state.
		if (lockButton.getIcon() == UNLOCK_ICON) {
			return true;
		} else {
			return false;
		}
	}

	private PreferencesModule getCurrentModule(){
		return (PreferencesModule) list.getSelectedValue();
	}

	public void actionPerformed(ActionEvent e) {
		if (isAdvancedMode()) {
			lockButton.setIcon(LOCK_ICON);
			lockLabel.setText(UNLOCK_LABEL);
			Utilities.playSound(Resources.getURL("sound/lockClosing.aif"));
			// Closing moves the selection off an advanced page to row 0. The selection model
			// refuses this if row 0 is itself advanced, leaving the selection unchanged.
			if (getCurrentModule() != null && getCurrentModule().isAdvanced()) {
				list.setSelectedIndex(0);
			}
		} else {
			// On interroge l'action pour savoir s'il faut autoriser le déverouillage
			boolean allowed = action.isAdminAllowed();
			if (allowed) {
				lockButton.setIcon(UNLOCK_ICON);
				lockLabel.setText(LOCK_LABEL);
				Utilities.playSound(Resources.getURL("sound/lockOpening.aif"));
			}
		}
		// Row colours depend on the mode, so the list must repaint after a toggle.
		list.repaint();
	}

	public void valueChanged(ListSelectionEvent e) {
		PreferencesModule module = getCurrentModule();
		// Selection can be empty, for instance before any module is added.
		if (module == null) {
			return;
		}
		titleLabel.setTitle(module.getName().toUpperCase());
		subtitleLabel.setText("<html>"+module.getDescription()+"</html>");
		((CardLayout) content.getLayout()).show(content, module.getName());
	}

	public void addModule(PreferencesModule module) {
		// The card key is the module name, so two modules with the same name share one key.
		content.add(module.getPanel(), module.getName());
		model.addElement(module);
		// The first module added is selected automatically, which fills the title and card through
		// valueChanged.
		if (model.size() == 1) {
			list.setSelectedIndex(0);
		}
	}

	public void display(){

		// Recentres on screen each time, overriding the centring on the parent done in the
		// constructor.
		UIUtilities.centerOnScreen(dialog);
		dialog.setVisible(true);
	}

	public static TitlePanel createTitlePanel(String title) {
		TitlePanel titlePanel = new TitlePanel(title.toUpperCase(), TitlePanel.TitlePanelStyle.UNDERLINE);
		titlePanel.setUnderlineHeight(3);
		titlePanel.setColor(Graphe.BORDER_COLOR);
		titlePanel.getTitleLabel().setForeground(ReflectButton.TEXT_COLOR);
		titlePanel.setOpaque(false);
		return titlePanel;
	}

	public void setAuthenticationVisible(boolean show){
		// Hides only the button and label; the current mode stays as it was.
		lockButton.setVisible(show);
		lockLabel.setVisible(show);
	}

	public static JCheckBox createCheckBox(String text) {
		JCheckBox checkbox = new JCheckBox(text) {

			/*
			 * @see javax.swing.JCheckBox#updateUI()
			 */
			@Override
			public void updateUI() {
				super.updateUI();
				// A look-and-feel update resets the font, so it is reapplied after every update.
				setFont(Graphe.TEXT_FONT);
			}
			
		};
		return checkbox;
	}
	
	
	public static JComboBox createCComboBox(Object[] values) {
		CComboBox combo = new CComboBox(values);
		combo.setRenderer(new BasicComboBoxRenderer(){
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Index -1 is the value shown in the closed combo, which uses the label colour
				// unless selected.
				c.setForeground((index == -1 && ! isSelected) ? Graphe.LABEL_COLOR : Graphe.TEXT_COLOR);
				return c;
			}
		});
		combo.setBackgroundPainted(false);
		return combo;
	}

}
