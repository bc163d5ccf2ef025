/*
 * Shows a set of écritures in two interchangeable cards: a composite view that draws each écriture
 * with one shared EcritureView panel at its own row height, and a flat table of all their lignes.
 * setEcritures must be called before the view is used; it binds both cards to the set and listens
 * to it, rebuilding the flat list and the row heights on each change. Clicking a composite row,
 * double-clicking a list row or pressing a button that carries an "ecriture" client property all
 * push the same detail panel onto the navigation view. The view switch picks the card and stores
 * the choice in the preferences.
 */
package com.dormetor.compta.ui;

import com.dormetor.compta.OmniCompta;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.event.CObjectSetListener;
import com.dormetor.kit.view.CClassCompositeCellRenderer;
import com.dormetor.kit.view.CClassTableModel;
import com.dormetor.kit.view.CListView;
import com.dormetor.ui.BasicScrollable;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.NavigationView;
import com.dormetor.ui.SegmentGroup;
import com.dormetor.ui.grouppane.CGroupPane;
import com.dormetor.ui.look.SimpleSeparatorTableUI;
import com.dormetor.util.Resources;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class EcrituresListView extends BasicScrollable implements ActionListener {

	/**
	 * Created on the first displayEcriture call and reused for every later écriture.
	 */
	private EcritureNavigationPanel ecriturePanel;
	/**
	 * Built lazily by getViewSwitch; segment 0 shows the composite card, segment 1 the flat list.
	 */
	private SegmentGroup viewSwitch;
	private CListView richView;
	/**
	 * Flat card: one row per ligne of every écriture, with the columns named in fields.
	 */
	private CListView listView;
	private CClassCompositeCellRenderer renderer;
	/**
	 * Layout of this component, switching between the "richView" and "listView" cards.
	 */
	private CardLayout clayout;
	private NavigationView navigationView;

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// Fixed 10-pixel step for each unit scroll, whatever the orientation and direction.
		return 10;
	}

	/**
	 * Columns of the flat list in display order, passed as field names to CClassTableModel.
	 */
	private String[] fields = new String[] { "lienDate", "lienJournal", "lienPiece", "libelle", "debit", "credit", "lettrage" };
	/**
	 * Set shown in both cards; null until setEcritures is called.
	 */
	private CObjectSet ecritures;

	private CSimpleObjectSet lignes;
	/**
	 * One handler for every event type: any change to the set rebuilds the flat list through
	 * refresh.
	 */
	private CObjectSetListener listener;

	public EcrituresListView(NavigationView navigationView, boolean roundedBackground) {
		setDoubleBuffered(true);
		this.navigationView = navigationView;
		richView = new CListView() {
			// Left empty so that row heights are set by refreshHeights, one measured height per
			// row.
			public void updateRowHeight() {
			}
		};
		richView.getTable().setUI(new SimpleSeparatorTableUI());
		richView.getTable().setShowHorizontalLines(false);
		richView.getTable().setGridColor(Graphe.GRAY_COLOR);
		renderer = new CClassCompositeCellRenderer() {
			{
				// A single EcritureView is reused for every row: it is filled with the row's
				// écriture just before painting or measuring.
				this.panel = new EcritureView();
			}

			@Override
			protected void prepareRenderer(JComponent container, Object value, boolean isSelected, Color selectionBackground, int index) {
				((EcritureView) panel).setEcriture((CObject) value);

				// Only the selected row paints its own background, in the selected colour, and
				// only it shows the disclosure marker; other rows stay transparent.
				panel.setOpaque(isSelected);
				panel.setBackground(isSelected ? Graphe.SELECTED_LIGHT_COLOR : Color.white);

				((EcritureView) panel).setDisclosureVisible(isSelected);
			}

			// A row is as tall as the panel's preferred height once filled with that écriture, so
			// écritures with more lignes get taller rows.
			public int getRowHeight(CObject value) {
				((EcritureView) panel).setEcriture(value);
				return panel.getPreferredSize().height;
			}
		};

		listView = new CListView();
		listView.setBorder(null);
		listView.getTable().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// Rows of the flat list are LigneEcriture objects; the double-clicked ligne is
					// mapped to its parent through its "ecriture" reference before it is opened.
					CClassTableModel model = (CClassTableModel) listView.getModel();
					int row = listView.getTable().rowAtPoint(e.getPoint());
					// rowAtPoint gives -1 when the click falls below the last row; such clicks are
					// ignored.
					if (row != -1) {
						CObject ligne = model.getObject(row);
						CObject ecriture = ligne.getCObject("ecriture");
						displayEcriture(ecriture);
					}
				}
			}

		});

		JScrollPane scroll = new JScrollPane(richView);
		scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		richView.setOpaque(true);
		richView.setBackground(Color.white);
		richView.setBorder(null);
		richView.getTable().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Hovering a row selects it
		MouseAdapter mouseListener = new MouseAdapter() {

			@Override
			public void mouseMoved(MouseEvent e) {
				// Moving the pointer selects the row under it, which makes the renderer paint that
				// row highlighted.
				int sel = richView.getTable().rowAtPoint(e.getPoint());
				richView.getTable().getSelectionModel().setSelectionInterval(sel, sel);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				richView.select(-1);
			}

		};
		richView.getTable().addMouseListener(mouseListener);
		richView.getTable().addMouseMotionListener(mouseListener);
		richView.getTable().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A single click opens the écriture; the row index is used directly as an index
				// into ecritures, the set the composite model is built on.
				int index = richView.getTable().rowAtPoint(e.getPoint());
				if (index != -1) {
					CObject ecriture = ecritures.get(index);
					displayEcriture(ecriture);
				}
			}
		});

		clayout = new CardLayout();
		setOpaque(false);
		// Both cards are added under the names that getViewSwitch passes to clayout.show.
		setLayout(clayout);
		add(scroll, "richView");
		add(listView.getScrollPane(), "listView");

		listener = new CObjectSetListener() {

			@Override
			public void objectAdded(CObjectSetEvent e) {
				refresh();
			}

			@Override
			public void objectRemoved(CObjectSetEvent e) {
				refresh();
			}

			@Override
			public void objectChanged(CObjectSetEvent e) {
				refresh();
			}

			@Override
			public void setChanged(CObjectSetEvent e) {
				refresh();
			}
		};
	}

	/**
	 * The listener is moved from the old set to the new one so only the current set triggers
	 * refresh. Heights are computed after the model is set so that the rows exist, and the
	 * listener is added last, after the first refresh.
	 */
	public void setEcritures(CObjectSet ecritures) {
		if (this.ecritures != null) {
			this.ecritures.removeListener(listener);
		}

		this.ecritures = ecritures;

		richView.setModel(new CClassTableModel(ecritures) {
			// Each override lets the base model update its rows first, then recomputes every row
			// height, since a changed écriture can change its panel height.
			public void objectAdded(CObjectSetEvent e) {
				super.objectAdded(e);
				refreshHeights();
			}

			public void objectRemoved(CObjectSetEvent e) {
				super.objectRemoved(e);
				refreshHeights();
			}

			public void objectChanged(CObjectSetEvent e) {
				super.objectChanged(e);
				refreshHeights();
			}

			public void setChanged(CObjectSetEvent e) {
				super.setChanged(e);
				refreshHeights();
			}

		});
		richView.setMode(CClassTableModel.CClassTableModelMode.COMPOSITE, renderer);
		richView.getTable().setTableHeader(null);

		refreshHeights();
		refresh();
		ecritures.addListener(listener);
	}

	/**
	 * Rebuilds the flat list from scratch: the lignes of each écriture are concatenated in set
	 * order into a new set, e.g. écritures with 2 and 3 lignes give 5 rows, the first 2 from the
	 * first écriture. A new model replaces the old one each time.
	 */
	private void refresh() {
		CSimpleObjectSet lignes = new CSimpleObjectSet(CClass.get("LigneEcriture"));
		for (CObject ecriture : this.ecritures) {
			lignes.addObjects(ecriture.getCObjectSet("lignes"));
		}
		listView.setModel(createTableModel(lignes));
	}

	/**
	 * Sets one height per row, in the order of ecritures, through renderer.getRowHeight.
	 */
	private void refreshHeights() {
		for (int i = 0; i < ecritures.size(); i++) {
			richView.getTable().setRowHeight(i, renderer.getRowHeight(ecritures.get(i)));
		}
	}

	/**
	 * Every cell is made opaque so that the banding colour is actually painted.
	 */
	private AbstractTableModel createTableModel(CSimpleObjectSet lignes) {
		return new CClassTableModel(lignes, fields) {

			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column, boolean selected) {
				JComponent c = (JComponent) super.prepareRenderer(renderer, row, column, selected);
				// Banding follows the parent écriture rather than the row, so all lignes of one
				// écriture share a colour.
				c.setBackground(isOdd(lignes.get(row)) ? Graphe.TABLE_ALTERNATE_BACKGROUND_COLOR : Color.white);
				c.setOpaque(true);

				return c;
			}

		};
	}

	/**
	 * True when the ligne's parent sits at an odd index in ecritures: indexes 0 and 2 give white,
	 * 1 and 3 the alternate colour. A parent not found gives -1, and -1 % 2 is -1, so false.
	 */
	private boolean isOdd(CObject ligne) {
		CObject ecriture = ligne.getParent();
		if (ecritures.indexOf(ecriture) % 2 == 1) {
			return true;
		}
		return false;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The source button must carry the écriture as its "ecriture" client property.
		CObject ecriture = (CObject) ((JButton) e.getSource()).getClientProperty("ecriture");
		displayEcriture(ecriture);
	}

	/**
	 * Every route to the detail view ends here: the single panel is refilled with the écriture and
	 * pushed onto navigationView.
	 */
	private void displayEcriture(CObject ecriture) {
		if (ecriturePanel == null) {
			ecriturePanel = new EcritureNavigationPanel(CClass.get("Ecriture"));
			ecriturePanel.setBackText("Ecritures");
		}

		ecriturePanel.setEcriture(ecriture);
		navigationView.push(ecriturePanel);
	}

	public void select(int i) {
	}

	public SegmentGroup getViewSwitch() {
		if (viewSwitch == null) {
			viewSwitch = new SegmentGroup(true);
			viewSwitch.setDark(true);
			viewSwitch.setRadioMode(true);
			viewSwitch.addSegment(Resources.getIcon("img/ecritures-detail.png"));
			viewSwitch.addSegment(Resources.getIcon("img/ecritures-full.png"));
			viewSwitch.setMargin(CGroupPane.switchMargin);
			viewSwitch.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					// Shows the chosen card and records the choice under "journauxCompositeView",
					// true for the composite card.
					if (viewSwitch.getSelectedIndex() == 0) {
						clayout.show(EcrituresListView.this, "richView");
						OmniCompta.getInstance().getPrefs().setValue("journauxCompositeView", true);
					} else {
						clayout.show(EcrituresListView.this, "listView");
						OmniCompta.getInstance().getPrefs().setValue("journauxCompositeView", false);
					}
				}
			});
		}
		return viewSwitch;
	}

	/**
	 * Returns the composite table itself, not its scroll pane.
	 */
	public Component getRichView() {
		return richView.getTable();
	}

	public void setCompositeView(boolean composite) {
		// Selects segment 0 for the composite card and 1 for the flat list, creating the switch
		// first if needed.
		getViewSwitch().select(composite ? 0 : 1, true);
	}

	public void setSortable(boolean sortable) {
		// Applies to the composite view only.
		richView.setSortable(sortable);
	}
}
