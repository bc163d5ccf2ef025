/*
 * Builds a split pane with a toolbar, a group list and a message panel on the left, and on the
 * right the view of whichever selected CItem has one. A selection in the list calls
 * updateContentView. That method builds the item's view on a background thread if it does not
 * exist yet, then swaps the view into contentView, registers the item's badge and refreshes the
 * toolbar. Mouse listeners on the list's table place a context toolbar beside the hovered item row
 * and fire link items on click, and a custom renderer paints the selection gradient, icons and
 * badges. createGroup adds sections under a private root group, while drop support, keyboard
 * shortcuts, the dynamic toolbar and the misc menu are each switched on by their own call after
 * construction.
 */
package com.dormetor.ui.grouppane;

import com.dormetor.kit.model.CGroup;
import com.dormetor.kit.view.CGroupView;
import com.dormetor.kit.view.CGroupViewRenderer;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.ArrowIcon;
import com.dormetor.ui.BadgeIcon;
import com.dormetor.ui.BalloonMenuButton;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.DndManager;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.MessagePanel;
import com.dormetor.ui.SearchField;
import com.dormetor.ui.ShortcutIcon;
import com.dormetor.ui.TinyToolBar;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.MinimalScrollBarUI;
import com.dormetor.ui.look.SmartSplitPaneUI;
import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panneau à deux parties : une liste et une vue associée.
 * 
 */
public class CGroupPane extends JSplitPane implements Badge.BadgeListener {

	/**
	 * Chooses what getGroupIcon returns when shortcuts are hidden: COLOR gives the real icon, GRAY
	 * the gray icon, MIXED the real icon only on selected rows and the gray one elsewhere, and
	 * NONE gives no icon.
	 */
	public enum IconStyle {
		COLOR, GRAY, MIXED, NONE
	}

	/**
	 * Padding for the sidebar toggle button in the non-flat look; the misc menu button uses only
	 * its top and bottom values.
	 */
	public static final Insets			switchMargin				= new Insets(3, 10, 3, 10);
	/** Marge entre les items */
	public static final int				SECTION_GAP					= 10;
	public static final Color			TEXT_COLOR					= Graphe.MENU_FOREGROUND;
	/** Couleur de la sélection */
	public static Color					SELECTION_START_COLOR		= Graphe.MENU_COLOR;
	/** Couleur de la sélection */
	public static Color					SELECTION_END_COLOR			= Graphe.MENU_COLOR.brighter();
	/** Couleur de fond */
	public static Color					START_COLOR					= new Color(235, 235, 235);
	/**
	 * End of the right background gradient; START_COLOR and END_COLOR are static, so
	 * setRightBackgroundColor on one pane changes the background of every pane.
	 */
	public static Color					END_COLOR					= new Color(150, 150, 150);
	/**
	 * Thickness handed to MinimalScrollBarUI for the list's vertical scroll bar.
	 */
	private static final int			SCROLL_WIDTH				= 4;
	public static final Color			SEPARATOR_COLOR				= Graphe.MENU_SEPARATOR_COLOR;
	/**
	 * Never displayed (setRootDisplayed(false)); createGroup adds each section directly under it,
	 * and the shortcut labels number sections by their visible position among its children.
	 */
	private CGroup						root;
	/**
	 * Null until the first addMiscAction call creates it.
	 */
	protected BalloonMenuButton			miscMenu;
	private MessagePanel				messagePanel;
	private JPanel						leftPanel;
	private CGroupView					groupView;
	/** Panneau qui contient la vue cible */
	protected JPanel					contentView;
	private CGroupPaneToolBar			toolbar;
	/**
	 * View of the item last shown, kept so the next swap can remove it from contentView.
	 */
	private Component					currentView;
	/**
	 * Marks the items whose badge listener is already registered; an item that had no badge is
	 * stored with a null value so it is not registered again.
	 */
	private HashMap<CItem, Badge>		badges;
	/**
	 * A null texture means the left panel paints no background of its own; textured true tiles the
	 * image and false stretches it.
	 */
	private BufferedImage				texture;
	private boolean						textured									= true;
	private BufferedImage				rightTexture;
	private boolean						texturedRight								= true;
	protected ContextToolbar			contextToolbar;
	private IconStyle					iconStyle									= IconStyle.COLOR;
	/**
	 * Translucent overlay shown over the row that would receive a drop; dropGroup is the item
	 * under the pointer at the last drawDropSites call, cleared after each drop.
	 */
	private JComponent					dropRect;
	private CItem						dropGroup;

	/**
	 * groupView, the listeners and the renderer are wired first, and the split pane UI is applied
	 * by the updateUI call at the end.
	 */
	public CGroupPane() {
		root = new CGroup("root");
		badges = new HashMap<>();
		// Reads the selection colors again from Graphe.MENU_COLOR, so a change made after class
		// loading is picked up by each new pane.
		SELECTION_START_COLOR = Graphe.MENU_COLOR;
		SELECTION_END_COLOR = Graphe.MENU_COLOR.brighter();
		contextToolbar = new ContextToolbar();
		groupView = new CGroupView(null, root) {
			// Returns the same Dimension object on every call: a fixed width of 200 and an
			// unbounded height.
			Dimension pref = new Dimension(200, Integer.MAX_VALUE);

			@Override
			public Dimension getPreferredSize() {
				return pref;
			}

			@Override
			public Dimension getMinimumSize() {
				Dimension d = super.getMinimumSize();
				// A minimum width of 200 applies only while the list is shown (divider location
				// above 0); when the list is hidden, the inherited minimum is used.
				if (isGroupsVisible()) {
					d.width = 200;
				}
				return d;

			}
		};
		// The toolbar is a child of the table, so moving the pointer onto it fires the table's
		// mouseExited, which hides it; this listener shows it again.
		contextToolbar.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseEntered(MouseEvent e) {
				contextToolbar.setDisplayed(true);
			}
		});
		groupView.getTable().add(contextToolbar);
		groupView.getTable().addMouseListener(new MouseAdapter() {

			@Override
			public void mouseExited(MouseEvent e) {
				contextToolbar.setDisplayed(false);
			}

		});
		groupView.getTable().addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseMoved(MouseEvent e) {
				// Leaves the toolbar where it is while a cell is being edited.
				if (groupView.getTable().isEditing()) {
					return;
				}
				int index = groupView.getTable().rowAtPoint(e.getPoint());
				CGroup group = groupView.getGroup(index);
				if (group instanceof CItem) {
					// The toolbar is rebuilt and moved only when the hovered item changes;
					// hovering over the same row only keeps it shown.
					if (contextToolbar.getGroup() != group) {
						contextToolbar.setGroup((CItem) group);
						int y = groupView.getRowOffset(index);
						y += group.getGap() / 2;
						boolean hasBadge = getBadge((CItem) group) != null;
						// Aligned to the right edge with a 4 px gap, or a 32 px gap when the item
						// has a badge, so the badge painted at the right stays visible. For
						// example, with a width of 200 and a 40 px toolbar, x is 128 with a badge
						// and 156 without. y is the row offset plus half the group's gap, plus the
						// room left in the row, halved to center it: a 25 px row and a 17 px
						// toolbar add 4.
						contextToolbar.setLocation(groupView.getWidth() - contextToolbar.getWidth() - (hasBadge ? 32 : 4),
								y + (int) ((groupView.getTable().getRowHeight(index) - contextToolbar.getHeight()) / 2f));
						boolean isLink = ((CItem) group).isLink();
						// A hand cursor marks link items, which the click listener below fires
						// directly.
						groupView.getTable().setCursor(Cursor.getPredefinedCursor(isLink ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
					}
					contextToolbar.setDisplayed(true);
				} else {
					// Rows that are not CItems hide the toolbar.
					contextToolbar.setDisplayed(false);
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
			}
		});
		groupView.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A click on a link item calls its groupSelected hook directly, without going
				// through the selection listener or showing a view.
				CGroup g = groupView.getGroupAtPoint(e.getPoint());
				if (g instanceof CItem && ((CItem) g).isLink()) {
					((CItem) g).groupSelected();
				}
			}
		});
		// One renderer component serves every cell, so isSelected and group are set in
		// getTableCellRendererComponent and then read by the paintComponent call that follows for
		// the same cell.
		CGroupViewRenderer renderer = new CGroupViewRenderer(groupView) {

			private boolean		isSelected;
			private Color		savedColor;
			private CItem		group;
			private BadgeIcon	badgeIcon;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				JComponent c = (JComponent) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				c.setOpaque(false);
				this.isSelected = isSelected;
				c.setForeground(Color.white);
				if (value instanceof CItem) {
					group = (CItem) value;
					Icon realIcon = getGroupIcon(isSelected, group);
					if (realIcon != null) {
						int h = table.getRowHeight(row);
						// Only ImageIcons taller than the row height minus 2 are scaled down; for
						// example, a 32 px icon in a 25 px row is resized to 23.
						if (realIcon.getIconHeight() > h - 2 && realIcon instanceof ImageIcon) {
							realIcon = new ImageIcon(UIUtilities.resize(((ImageIcon) realIcon).getImage(), h - 2));
						}
					}
					setIcon(realIcon);
					// Items that have children are drawn as headers, with a larger title font and
					// 10 more pixels of left inset.
					if (group.getGroupCount() > 0) {
						c.setFont(Graphe.TITLE_FONT.deriveFont(Graphe.TEXT_FONT.getSize() + 1f));
						Insets ins = c.getBorder().getBorderInsets(c);
						ins.left += 10;
						c.setBorder(new EmptyBorder(ins));
					}
				} else {
					group = null;
				}
				return c;
			}

			@Override
			public void paintComponent(Graphics g) {
				// Graphe.TABLE_TEXT_COLOR is a shared static, so it is swapped for this cell's
				// color only while super.paintComponent draws and is restored afterwards.
				savedColor = Graphe.TABLE_TEXT_COLOR;
				Graphe.TABLE_TEXT_COLOR = isSelected ? Graphe.MENU_SELECTED_FOREGROUND : TEXT_COLOR;
				setForeground(Graphe.TABLE_TEXT_COLOR);
				// The selection gradient is painted before super.paintComponent so the non-opaque
				// label draws its text on top.
				if (isSelected) {
					Rectangle bounds = getBounds();
					bounds.y = 0;
					bounds.x = 0;
					UIUtilities.paintGradient(g, bounds, Graphe.FLAT ? Graphe.MENU_COLOR : Graphe.MENU_COLOR.darker(),
							Graphe.MENU_COLOR, SwingConstants.HORIZONTAL);
					g.setColor(Graphe.FLAT ? Graphe.MENU_COLOR : Graphe.MENU_COLOR.darker());
					g.drawRect(0, 0, bounds.width - 1, bounds.height - 1);
				}
				if (group != null) {
					Badge badge = getBadge(group);
					if (badge != null) {
						// Try to get an icon at first.
						Icon toPaint = badge.getIcon();
						// The badge's own icon comes first; otherwise one BadgeIcon, created the
						// first time it is needed, is reused for each paint with the current badge
						// text. The badge is placed 5 px from the right edge and centered
						// vertically.
						if (toPaint == null) {
							// Use the generic balloon icon.
							if (badgeIcon == null) {
								badgeIcon = new BadgeIcon(this, new Color(150, 150, 150), new Color(100, 100, 100));
								badgeIcon.setBaseSize(15);
							}
							badgeIcon.setBadge(badge.toString());
							toPaint = badgeIcon;
						}
						int w = toPaint.getIconWidth();
						int h = toPaint.getIconHeight();
						toPaint.paintIcon(this, g, getWidth() - w - 5, (getHeight() - h) / 2);
					}
				}
				super.paintComponent(g);
				Graphe.TABLE_TEXT_COLOR = savedColor;
			}
		};
		groupView.setEditable(false);

		// Registered for Object.class, so it renders every column.
		groupView.getTable().setDefaultRenderer(Object.class, renderer);
		Border border = new EmptyBorder(0, 0, 0, 0);
		groupView.setOpaque(false);
		// groupView, the table, the scroll pane and the viewport are all made non-opaque so the
		// left panel's background shows through the list.
		groupView.getScroll().getVerticalScrollBar().setUI(new MinimalScrollBarUI(Color.black, SCROLL_WIDTH));
		groupView.getScroll().getVerticalScrollBar().setOpaque(false);
		groupView.getTable().setOpaque(false);
		groupView.getTable().setTableHeader(null);
		// The 25 px row height is the height that enableDrop gives the drop overlay at the start
		// of a drag.
		groupView.getTable().setRowHeight(25);
		groupView.setRootDisplayed(false);
		groupView.getScroll().setOpaque(false);
		groupView.getScroll().setDoubleBuffered(false);
		groupView.getScroll().getViewport().setOpaque(false);
		groupView.setBorder(border);
		groupView.getScroll().setBorder(border);

		// Paints only the background; super.paintComponent is not called, so the normal background
		// fill is replaced entirely.
		contentView = new JPanel() {
			@Override
			public void paintComponent(Graphics g) {
				paintRightBackground(this, g);
			}
		};
		contentView.setLayout(new BorderLayout());
		toolbar = new CGroupPaneToolBar(this);

		messagePanel = new MessagePanel(3, 3, 7000);
		messagePanel.setFont(messagePanel.getFont().deriveFont(10f));
		messagePanel.registerLogHandler();
		JLayout leftLayout = new JLayout(JLayout.VERTICAL, JLayout.EXPAND);
		leftPanel = new JPanel(leftLayout) {
			@Override
			public void paintComponent(Graphics g) {
				paintLeftBackground(this, g);
				super.paintComponent(g);
			}
		};
		groupView.setEditable(true);
		leftPanel.setOpaque(false);
		leftPanel.add(toolbar);

		leftPanel.add(groupView);
		// The list takes the vertical space left between the toolbar above and the message panel
		// below.
		leftLayout.setFill(groupView, true);
		leftPanel.add(messagePanel);

		setContinuousLayout(true);
		setLeftComponent(leftPanel);
		setRightComponent(contentView);
		groupView.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Acts only on the final event of a selection change; selecting an item whose
				// hasView is false leaves the current view in place.
				if (e.getValueIsAdjusting()) {
					return;
				}
				CGroup group = groupView.getSelectedGroup();
				if (group != null && group instanceof CItem && ((CItem) group).hasView()) {
					updateContentView((CItem) group);
				}
			}
		});
		// Called again here because JSplitPane already calls updateUI during super construction,
		// while groupView is still null.
		updateUI();
	}

	@Override
	public void updateUI() {
		super.updateUI();
		// Null during the super constructor's call to updateUI.
		if (groupView != null) {
			groupView.updateUI();
		}
		// Each call replaces the look-and-feel UI with a new SmartSplitPaneUI, giving a 2 px
		// divider with a 1 px border in the separator color.
		SmartSplitPaneUI ui = new SmartSplitPaneUI();
		setUI(ui);
		ui.getDivider().setDividerSize(2);
		ui.getDivider().setBorder(new MatteBorder(1, 1, 1, 1, SEPARATOR_COLOR));
		setBorder(UIUtilities.EMPTY_BORDER);
	}

	public Component getCurrentView() {
		return currentView;
	}

	private void updateContentView(final CItem group) {
		// A view that already exists is swapped in synchronously; otherwise the busy dialog covers
		// the background build.
		if (group.isViewCreated()) {
			updateContentViewImpl(group);
		} else {
			Dialogs.setRoot(this);
			Dialogs.busy("Chargement en cours...");
			// The view is built on this thread while the busy panel shows, then put in place on
			// the event thread; the busy panel goes even if either step throws.
			new Thread() {
				public void run() {
					try {
						group.getView();
					} catch (RuntimeException e) {
						// On failure, the busy dialog is closed and the exception ends the thread,
						// so no view is installed and the previous one stays.
						Dialogs.unbusy();
						throw e;
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								updateContentViewImpl(group);
							} finally {
								Dialogs.unbusy();
							}
						}
					});
				}

			}.start();
		}
	}

	/**
	 * Step order: the badge listener is registered once per item, the old view is removed before
	 * the new one takes CENTER, then the subclass hook and the item hook run. After that come
	 * layout and repaint, the toolbar update, and finally focus, which goes to the aux panel if
	 * there is one, else to the view.
	 */
	private void updateContentViewImpl(CItem group) {
		Component oldView = currentView;
		currentView = group.getView();
		if (!badges.containsKey(group)) {
			Badge badge = group.getBadge();
			if (badge != null) {
				badge.setBadgeListener(this);
			}
			badges.put(group, badge);
		}
		if (oldView != null) {
			contentView.remove(oldView);
		}
		contentView.add(currentView, BorderLayout.CENTER);
		groupSelected(group);
		group.groupSelected();
		contentView.revalidate();
		contentView.repaint();
		updateToolbar();
		if (group.getAuxPanel() != null) {
			group.getAuxPanel().requestFocus();
		} else {
			currentView.requestFocus();
		}
	}

	/**
	 * Reads the badge from the item each time rather than from the badges map, so painting always
	 * shows the item's current badge.
	 */
	private Badge getBadge(CItem group) {
		return group.getBadge();
	}

	public void groupChanged(CGroup group) {
	}

	/**
	 * Ajoute une action au menu des actions supplémentaires. <br>
	 * Si l'action de définit point d'accélérateur alors elle est enregistrée en local.
	 * 
	 */
	public void addMiscAction(Action action) {
		addMiscAction(action, -1);
	}

	/**
	 * On the first call the button is created and added to the current toolbar. An accelerator
	 * must be a String in KeyStroke.getKeyStroke syntax, because the value is cast to String. It
	 * is bound under the action's NAME for the whole focused window, so two actions with the same
	 * name replace each other's binding.
	 */
	public void addMiscAction(Action action, int index) {
		if (miscMenu == null) {
			miscMenu = new BalloonMenuButton("Afficher les options");
			miscMenu.putClientProperty("rounded", "true");
			miscMenu.setBorder(new EmptyBorder(switchMargin.top, 5, switchMargin.bottom, 5));
			miscMenu.putClientProperty("dark", Boolean.TRUE);
			miscMenu.setIcon(Resources.getIcon("img/other-actions-small.png"));
			getToolbar().add(miscMenu);
		}
		miscMenu.addAction(action, index);
		if (action.getValue(Action.ACCELERATOR_KEY) != null) {
			KeyStroke ks = KeyStroke.getKeyStroke((String) action.getValue(Action.ACCELERATOR_KEY));
			getActionMap().put(action.getValue(Action.NAME), action);
			getInputMap(WHEN_IN_FOCUSED_WINDOW).put(ks, action.getValue(Action.NAME));
		}
	}

	public List<Action> getMiscActions() {
		return miscMenu != null ? miscMenu.getActions() : null;
	}

	/**
	 * Only a CItem selection refreshes the toolbar; any other selection leaves it as it was.
	 */
	public void updateToolbar() {
		CGroup group = groupView.getSelectedGroup();
		if (group instanceof CItem) {
			toolbar.update(group);
		}
	}

	/**
	 * Tiling anchors a TexturePaint at 0,0 with the image's own size, so a 64x64 image repeats
	 * across a 300x600 panel; otherwise the image is stretched once over the whole component.
	 */
	private void paintTexture(Component c, Graphics g, BufferedImage img, boolean isTextured) {
		if (isTextured) {
			TexturePaint paint = new TexturePaint(img, new Rectangle2D.Double(0, 0, img.getWidth(), img.getHeight()));
			((Graphics2D) g).setPaint(paint);
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
		} else {
			g.drawImage(img, 0, 0, c.getWidth(), c.getHeight(), null);
		}
	}

	/**
	 * Without an image, the fill size comes from the whole split pane's bounds with the origin
	 * moved to 0,0: flat looks use START_COLOR alone, and other looks use a horizontal gradient
	 * from START_COLOR to END_COLOR.
	 */
	private void paintRightBackground(Component c, Graphics g) {
		if (rightTexture != null) {
			paintTexture(c, g, rightTexture, texturedRight);
		} else {
			Rectangle rect = getBounds();
			rect.y = 0;
			rect.x = 0;
			if (Graphe.FLAT) {
				g.setColor(START_COLOR);
				g.fillRect(0, 0, rect.width, rect.height);
			} else {
				UIUtilities.paintGradient(g, rect, START_COLOR, END_COLOR, SwingConstants.HORIZONTAL);
			}
		}
	}

	private void paintLeftBackground(Component c, Graphics g) {
		// No background image set yet
		if (texture != null) {
			paintTexture(c, g, texture, textured);
		}
	}

	/**
	 * The overlay is added to the table when a drag starts. drawDropSites moves it over an item
	 * whose supported flavors are non-null and remembers that item, and drop hands the data to the
	 * remembered item.
	 */
	public void enableDrop() {
		dropRect = new JComponent() {
			@Override
			public void paintComponent(Graphics g) {
				g.setColor(UIUtilities.getAlphaColor(Graphe.SELECTED_COLOR, 150));
				g.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);
			}
		};
		DndManager.registerDropSupport(getGroupView().getTable(), new DndManager.DropSupport() {

			@Override
			public void setDragging(boolean dragging) {
				System.out.println("dragging :" + dragging);
				if (dragging) {
					dropRect.setSize(getGroupView().getTable().getWidth(), 25);
					getGroupView().getTable().add(dropRect);
				} else {
					dropRect.setVisible(false);
				}
			}

			@Override
			public void drawDropSites(Point p) {
				CGroup group = getGroupView().getGroupAtPoint(p);
				if (group instanceof CItem && ((CItem) group).getSupportedDataFlavors() != null) {
					Rectangle rect = getGroupView().getGroupRect(group);
					dropGroup = (CItem) group;
					dropRect.setBounds(rect);
					dropRect.setVisible(true);
				} else {
					dropRect.setVisible(false);
				}
			}

			@Override
			public DataFlavor[] getSupportedDataFlavors() {
				// Null when the pointer is not over an item that accepts data.
				if (dropGroup != null) {
					return dropGroup.getSupportedDataFlavors();
				}
				return null;
			}

			@Override
			public boolean drop(Transferable transferable, int dropAction) {
				// Only the transferable's first flavor is read. Any exception makes the drop
				// return false, and the finally block hides the overlay and clears dropGroup
				// before the next drag.
				try {
					DataFlavor[] flavors = transferable.getTransferDataFlavors();
					Object data = transferable.getTransferData(flavors[0]);
					System.out.println("drop :" + data);
					dropGroup.drop(data);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				} finally {
					dropRect.setVisible(false);
					dropGroup = null;
				}
				return true;
			}

		});
		groupView.getTable().add(contextToolbar);
	}

	protected Icon getGroupIcon(boolean isSelected, CItem group) {
		// While shortcuts are shown, any item with a real icon gets the numbered shortcut icon,
		// whatever the icon style is.
		if (groupView.isShortcutsVisible() && group.getRealIcon() != null) {
			return new CItemShortcutIcon(group);
		}
		if (iconStyle == IconStyle.NONE) {
			group.getRealIcon();
			return null;
		}
		// MIXED gives the real icon only on the selected row; every other case that reaches this
		// point gives the gray icon.
		if (iconStyle == IconStyle.COLOR || (iconStyle == IconStyle.MIXED && isSelected)) {
			return group.getRealIcon();
		} else {
			return group.getGrayIcon();
		}
	}

	/**
	 * Appelée lors de la sélection d'un groupe.
	 */
	protected void groupSelected(CItem group) {
		// Sous classe
	}

	/**
	 * Fixed preferred size, whatever the content.
	 */
	public Dimension getPreferredSize() {
		return new Dimension(800, 500);
	}

	public CItem createGroupItem(String name) {
		return createGroupItem(name, false);
	}

	public CItem createGroupItem(String name, boolean expandable) {
		return createGroup(name, expandable, null);
	}

	public CItem createItem(String name, String icon, Class<? extends Component> viewClass) {
		return new CItem(name, Resources.getIcon(icon), viewClass);
	}

	public void setMainGroupExpanded(CItem group, boolean expanded) {
		// Relies on the first context action being the expander that createGroup adds, so it is
		// meant only for groups created with expandable set to true. The arrow points north when
		// expanded and south when collapsed.
		Action action = group.getContextActions().get(0);
		group.setExpanded(expanded);
		action.putValue(Action.SMALL_ICON, expanded ? createArrowIcon(SwingConstants.NORTH) : createArrowIcon(SwingConstants.SOUTH));
	}

	private Icon createArrowIcon(int direction) {
		return new ArrowIcon(direction, 16, Graphe.MENU_FOREGROUND);
	}

	/**
	 * Creates a section header under root that cannot be selected or edited, with SECTION_GAP
	 * spacing. An expandable section gets an arrow action as its first context action, which shows
	 * up in the hover toolbar and toggles through setMainGroupExpanded.
	 */
	public CItem createGroup(String name, boolean expandable, DndManager.DropAction dropAction) {
		final CItem group = new CItem(name, null);
		group.setSelectable(false);
		group.setGap(SECTION_GAP);
		group.setEditable(false);
		root.addGroup(group);
		if (expandable) {
			Action expander = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					setMainGroupExpanded(group, !group.isExpanded());
				}
			};
			// The arrow starts pointing north, the icon that setMainGroupExpanded uses for the
			// expanded state.
			expander.putValue(Action.SMALL_ICON, createArrowIcon(SwingConstants.NORTH));
			group.addContextAction(expander);
		}
		return group;
	}

	public void setSelectionColor(Color color) {
	}

	public void setBackgroundImage(Image img, boolean textured) {
		// The previous image is flushed, and the new one is copied into a BufferedImage, which
		// TexturePaint requires.
		if (texture != null) {
			texture.flush();
		}
		this.texture = UIUtilities.createBufferedImage(img);
		this.textured = textured;
	}

	public void setRightBackgroundImage(Image img, boolean textured) {
		if (rightTexture != null) {
			rightTexture.flush();
		}
		this.rightTexture = UIUtilities.createBufferedImage(img);
		// The caller's image is flushed once copied, so its cached pixel data is released.
		img.flush();
		this.texturedRight = textured;
	}

	public CGroup getRootGroup() {
		return root;
	}

	public CGroupPaneToolBar getToolbar() {
		return toolbar;
	}

	public void setToolbar(CGroupPaneToolBar toolbar) {
		// Only replaces the field; it does not add the component to any container.
		this.toolbar = toolbar;
	}

	public void addGlobalAction(Action action) {
		toolbar.addGlobalAction(action);
	}

	public CGroupView getGroupView() {
		return groupView;
	}

	public JPanel getLeftPanel() {
		return leftPanel;
	}

	public void setIconStyle(IconStyle iconStyle) {
		this.iconStyle = iconStyle;
	}

	/**
	 * Labels an item "section.item" using 1-based visible positions; for example, the third
	 * visible item of the second section reads "2.3", the same pair that enableShortcuts expects.
	 * The item must have a parent and a grandparent.
	 */
	private class CItemShortcutIcon extends ShortcutIcon {

		private CItem item;

		public CItemShortcutIcon(CItem item) {
			super(item.getRealIcon());
			this.item = item;
		}

		@Override
		protected String getShortcut() {
			CGroup parent = item.getParent();
			return parent.getParent().indexOfVisible(parent) + 1 + "." + (item.getParent().indexOfVisible(item) + 1);
		}
	}

	/**
	 * Placed by absolute coordinates inside the table, so it sets its own size after each rebuild
	 * instead of relying on a layout manager.
	 */
	static class ContextToolbar extends TinyToolBar {
		CItem	group;

		public ContextToolbar() {
			super(TinyToolBar.Orientation.HORIZONTAL);
			setSize(getPreferredSize());
			setAlwaysVisible(true);
			doLayout();
		}

		public CItem getGroup() {
			return group;
		}

		public void setGroup(CItem group) {
			// Hovering over the same item again does not rebuild the buttons.
			if (this.group == group) {
				return;
			}
			this.group = group;
			removeAll();
			List<Action> actions = group.getContextActions();
			if (actions != null) {
				for (Action action : actions) {
					addAction(action);
				}
			}
			setSize(getPreferredSize());
			doLayout();
		}

		@Override
		protected JButton createButton(Icon icon, Icon selectedIcon, String tip) {
			JButton b = new JButton(icon) {

				// updateUI resets the border on a look-and-feel change, so the flat settings are
				// applied again here.
				@Override
				public void updateUI() {
					super.updateUI();
					if (Graphe.FLAT) {
						setBorder(UIUtilities.EMPTY_BORDER);
						setMargin(null);
					}
				}
			};
			b.setSelectedIcon(selectedIcon);
			b.setToolTipText(tip);
			if (Graphe.FLAT) {
				b.setOpaque(false);
				b.setContentAreaFilled(false);
				b.setBorder(UIUtilities.EMPTY_BORDER);
				b.setMargin(null);
			} else {
				b.putClientProperty("rounded", "true");
				b.setBackground(Color.gray.brighter());
			}
			// Not focusable, so clicking a button does not take focus from the table.
			b.setFocusable(false);
			return b;
		}
	}

	public void toggleGroupsVisible() {
		// Hiding moves the divider to 0, and showing restores the location the split pane last
		// recorded.
		if (getDividerLocation() == 0) {
			setDividerLocation(getLastDividerLocation());
		} else {
			setDividerLocation(0);
		}
	}

	public boolean isGroupsVisible() {
		if (getDividerLocation() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a sidebar toggle button, also bound to F2, and removes the current toolbar from its
	 * parent, which must therefore still be attached. It then installs a replacement toolbar whose
	 * update rebuilds its contents for each selected item. The toggle button comes first in the
	 * flat look and last otherwise, followed by the view's left panel stretched to fill, its right
	 * panel and the misc menu.
	 */
	public void setDynamicToolbar() {
		final JButton b = new JButton() {
			@Override
			public void updateUI() {
				super.updateUI();
				if (Graphe.FLAT) {
					setBorder(UIUtilities.EMPTY_BORDER);
					setMargin(null);
				}
			}
		};
		b.setToolTipText("Afficher/Masquer la barre latérale (F2)");
		if (Graphe.FLAT) {
			b.setIcon(Resources.getIcon("img/side-contrast.png"));
			b.setRolloverIcon(Resources.getIcon("img/side-rollover.png"));
			b.setPressedIcon(Resources.getIcon("img/side-rollover.png"));
			b.setOpaque(false);
			b.setContentAreaFilled(false);
			b.setBorder(UIUtilities.EMPTY_BORDER);
			b.setMargin(null);
		} else {
			b.setIcon(Resources.getIcon("img/fullView.png"));
			b.putClientProperty("rounded", "true");
			b.setBorder(new EmptyBorder(switchMargin));
			b.putClientProperty("dark", Boolean.TRUE);
		}
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleGroupsVisible();
				// full means the list is hidden; only the non-flat look switches the button's icon
				// to match.
				boolean full = getDividerLocation() == 0;
				if (!Graphe.FLAT) {
					b.setIcon(Resources.getIcon(full ? "img/splitView.png" : "img/fullView.png"));
				}
			}
		});
		b.setFocusable(false);
		Action switchKeyAction = new AbstractAction("switchGroups") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The key runs the button's click, so F2 also updates the icon.
				b.doClick();
			}
		};
		getActionMap().put("switchGroups", switchKeyAction);
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F2"), "switchGroups");
		getToolbar().getParent().remove(getToolbar());
		CGroupPaneToolBar toolbar = new CGroupPaneToolBar(this) {
			@Override
			public void update(CGroup group) {
				if (group == null) {
					return;
				}
				// The cast assumes a CItem, which updateToolbar is the only shown caller to
				// guarantee.
				CItem item = (CItem) group;
				Component view = item.getView();
				removeAll();
				if (Graphe.FLAT) {
					add(b);
				}
				if (view instanceof CGroupPaneView) {
					Component topPanel = ((CGroupPaneView) view).getLeftPanel();
					// An empty placeholder still fills the middle when the view has no left panel.
					topPanel = topPanel != null ? topPanel : new JComponent() {
					};
					add(topPanel);
					((JLayout) getLayout()).setFill(topPanel, true);
					Component auxPanel = ((CGroupPaneView) view).getRightPanel();
					if (auxPanel != null) {
						add(auxPanel);
						if (auxPanel instanceof SearchField) {
							((SearchField) auxPanel).setDark(true);
						}
					}
				}
				// Glue pushes the buttons to the right when no item components were added.
				if (getComponentCount() == 0) {
					add(Box.createHorizontalGlue(), new JLayout.Constraints(JLayout.FILL));
				}
				if (!Graphe.FLAT) {
					add(b);
				}
				// Adding the menu here takes it out of its previous container, as Swing allows one
				// parent per component; the check leaves it in the message panel when it has been
				// placed there.
				if (miscMenu != null && miscMenu.getParent() != getMessagePanel()) {
					add(miscMenu);
				}
				revalidate();
				repaint();
			}
		};
		toolbar.setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER));
		toolbar.setBorder(new EmptyBorder(0, 0, 0, 5));
		setToolbar(toolbar);
	}

	public void setRightBackgroundColor(Color c) {
		// Clearing the right image makes paintRightBackground use the colors. In the flat look
		// both ends are c; otherwise the end is UIUtilities.brighter(c, 2d).
		rightTexture = null;
		START_COLOR = c;
		END_COLOR = Graphe.FLAT ? c : UIUtilities.brighter(c, 2d);
	}

	public MessagePanel getMessagePanel() {
		return messagePanel;
	}

	public void badgeChanged(Badge badge) {
		// Any badge change repaints the whole list, since the badge is drawn inside the row's
		// renderer.
		groupView.repaint();
	}

	public BalloonMenuButton getMiscMenu() {
		return miscMenu;
	}

	public void setMiscMenu(BalloonMenuButton miscMenu) {
		this.miscMenu = miscMenu;
	}

	public static JLabel createTitleLabel(String title) {
		CLabel titleLabel = new CLabel(title);
		titleLabel.setHorizontalAlignment(JLabel.CENTER);
		titleLabel.setForeground(Color.white);
		return titleLabel;
	}

	/**
	 * A two-character sequence selects an item: the first digit is the 1-based section under the
	 * view's top group, and the second is the 1-based item in that section. For example, "23"
	 * selects the third item of the second section. Both characters must be digits, since
	 * Integer.valueOf throws otherwise; sequences of any other length return false.
	 */
	public void enableShortcuts() {
		UIUtilities.addShortcutHandler(new UIUtilities.ShortcutHandler() {

			public void setShortcutsVisible(boolean visible) {
				getGroupView().setShortcutsVisible(visible);
			}

			public boolean handleSequence(String capture) {
				if (capture.length() == 2) {
					int parentIndex = Integer.valueOf(capture.substring(0, 1));
					int childIndex = Integer.valueOf(capture.substring(1, 2));
					CGroup parent = getGroupView().getGroup().getGroup(parentIndex - 1);
					System.out.println("parent=" + parent);
					CGroup group = parent.getGroup(childIndex - 1);
					getGroupView().select(group);
					return true;
				}
				return false;
			}
		});
	}
}
