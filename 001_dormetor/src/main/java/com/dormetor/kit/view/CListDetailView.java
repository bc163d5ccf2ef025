package com.dormetor.kit.view;

import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.template.element.CTemplate;
import com.dormetor.kit.template.element.PAction;
import com.dormetor.kit.template.smart.CSmartWriter;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.kit.view.ui.CTableSelectionValidator;
import com.dormetor.ui.ActionPanel;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.MaskPanel;
import com.dormetor.ui.SearchField;
import com.dormetor.ui.TabPanel2;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.grouppane.Badge;
import com.dormetor.ui.grouppane.CGroupPane;
import com.dormetor.ui.grouppane.CGroupPaneView;
import com.dormetor.ui.look.SmartSplitPaneUI;
import com.dormetor.ui.look.SmartTabPane;
import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Shows a list of objects together with a detail view of the selection, and can switch
 * between the list only and the list+detail modes.
 */
public class CListDetailView
		extends JPanel
		implements CDisposableFieldView, SmartTabPane.Searchable, CGroupPaneView {
	/**
	 * Listens to the list selection and validates selection changes.
	 */
	private Controller controller;

	public static enum ViewType {
		DETAIL,
		LIST_DETAIL,
		LIST,
		COMPOSITE,
		COMPOSITE_DETAIL,
		CUSTOM
	};
	
	static final Icon LIST_FULL_ICON = Resources.getIcon("img/listFull.png");
	static final Icon LIST_DETAIL_HOR_ICON = Resources.getIcon("img/listDetailHorizontal.png");
	static final Icon LIST_DETAIL_VER_ICON = Resources.getIcon("img/listDetailVertical.png");
	protected Icon listFullIcon = LIST_FULL_ICON;
	protected Icon listDetailHIcon = LIST_DETAIL_HOR_ICON;
	protected Icon listDetailVIcon = LIST_DETAIL_VER_ICON;

	/**
	 * The list view.
	 */
	protected CListView listView;
	/**
	 * The action panel of the view.
	 */
	protected CActionPanel listPanel;
	/**
	 * The edit view.
	 */
	private CEditView editView;
	/**
	 * The search field.
	 */
	private SearchField searchField;
	/**
	 * Key listener removed from the search field when the search is disabled.
	 */
	private KeyListener upDownKeyListener;
	/**
	 * The list action panel title label, set through {@code setTitle()}.
	 */
	private CLabel titleLabel;
	/**
	 * Panel used to search.
	 */
	private QuickFilterView quickFilterView;
	/**
	 * True if the quick filter is on top of the list/detail view instead of top of the list
	 * view.
	 */
	private boolean quickFilterViewOnTop;
	/**
	 * The component shown in the list panel (the list view by default). Can be set using
	 * {@code setTopPanel()}.
	 */
	private Component topPanel;
	/**
	 * The model.
	 */
	protected CObjectSet model;
	/**
	 * <code>true</code> indicates the list panel is in 'full' mode, i.e. the whole panel is used
	 * to show only the table.
	 */
	private boolean fullTable = false;
	/**
	 * 0 places the list and the detail side by side, 1 places the detail below the list.
	 */
	private int orientation;

	private boolean loadIndicator = false;
	private MaskPanel listMask;
	private MaskPanel editMask;
	/**
	 * The split pane that contains list view and the edit view.
	 * It may be null if no split pane is used.
	 */
	private JSplitPane splitPane;
	private CSearchFieldHandler searchFieldHandler;
	private boolean selectFirstWhenModelSet = true;
	private CClass cclass;
	/**
	 * The relation that this list represents. Optional. Can be <code>null</code>.
	 */
	protected CRelationField relation;
	/**
	 * The object of the panel.
	 */
	protected CObject object;
	/**
	 * The current context.
	 */
	private List<CObject> context;
	/**<code>true</code> while a creation is in progress.*/
	private boolean createInProgress = false;
	/**
	 * The view mode of the view.
	 */
	private ViewType viewType = ViewType.LIST_DETAIL;
	protected JButton toggle;
	private MouseAdapter switchMouseListener;

	/**
	 * Creates a new {@code CListDetailView} for the specified {@code model} with a small
	 * search field.
	 *
	 * @param model
	 * 		the model
	 */
	public CListDetailView(CObjectSet model, CRelationField.OrientationType orientation) {
		// model must be non-null: its class is read before the delegated constructor runs, and
		// setModel only runs once the list and edit views exist.
		this(model.getCClass(), orientation);
		setModel(model);
	}

	/**
	 * Equivalent to {@code CListDetailView(cclass, 0)}.
	 *
	 * @param cclass
	 * 		the cclass
	 */
	public CListDetailView(CClass cclass) {
		this(cclass, 0);
	}

	public CListDetailView(CRelationField relation) {
		this(relation.getTargetClass(), relation.getOrientation());
		this.relation = relation;
		listView.setNumRowVisible(relation.getRows());

		if (relation.hasTag(CEntity.Tag.TAB_TITLE)) {
			editView.getObjectView().setTabTitle(relation.getDisplayName());
		}
	}

	/**
	 * Creates a new {@code CListDetailView} for the specified class with a small search field.
	 *
	 * @param orientation
	 * 		the orientation; VERTICAL places the detail below the list
	 */
	public CListDetailView(CClass cclass, CRelationField.OrientationType orientation) {
		// Only VERTICAL maps to 1 (detail below); every other orientation gives 0, side by side.
		this(cclass, orientation == CRelationField.OrientationType.VERTICAL ? 1 : 0);
	}

	/**
	 * Creates a new {@code CListDetailView} for the specified class with a small search field.
	 *
	 * @param cclass
	 * 		the cclass
	 * @param orientation
	 * 		the orientation, 0 for side by side or 1 for the detail below the list
	 */
	public CListDetailView(CClass cclass, int orientation) {
		this(cclass, orientation, true);
	}

	/**
	 * Creates a new {@code CListDetailView} for the specified class.
	 *
	 * @param orientation
	 * 		the orientation, 0 for side by side or 1 for the detail below the list
	 * @param smallSearch
	 * 		if true, the search field is the underline-styled one
	 */
	public CListDetailView(CClass cclass, int orientation, boolean smallSearch) {
		this(cclass, orientation, smallSearch, false);
	}

	/**
	 * Creates a new {@code CListDetailView} for the specified class.
	 *
	 * @param orientation
	 * 		the orientation, 0 for side by side or 1 for the detail below the list
	 * @param smallSearch
	 * 		if true, the search field is the underline-styled one
	 * @param useSplit
	 * 		defines if a split panel should be used to hold the list and the detail.
	 */
	public CListDetailView(final CClass cclass, final int orientation, boolean smallSearch,
	                       boolean useSplit) {
		// cclass must be set first: updateActions, installShortcuts and installQuickSearch read
		// it, and installShortcuts dereferences it, so it must be non-null.
		this.cclass = cclass;
		listView = createListView();
		listView.setFont(null);
		listView.setNumRowVisible(8);
		listView.setMultipleSelectionEnabled(true);
		// setViewType removes and re-adds topPanel, so it must start as the component already
		// added to listPanel below.
		topPanel = listView;

		editView = new CEditView(cclass);
		if (editView.getObjectView().getTabPanel() != null) {
			editView.getObjectView().getTabPanel().registerTabSwitcher(this);
		}

		editMask = new MaskPanel("Chargement...");
		editMask.add(editView);

		/**
		 * Initialize searchFieldHandler; the search field is attached later.
		 */
		searchFieldHandler = new CSearchFieldHandler(searchField) {
			@Override
			public void handleEndSearch(CObjectSet m) {
				if (m.size() > 0) {
					listView.select(0);
				}
			}
		};

		listPanel = new CActionPanel(this) {
			@Override
			public void launchAction(CAction action) {
				super.launchAction(action);
			}
		};
		listPanel.setOpaque(false);

		listPanel.add(listView, BorderLayout.CENTER);


		listMask = new MaskPanel("Création");
		listMask.add(listPanel);

		// Needs both editView (for its template) and listPanel, so it has to come after they are
		// built.
		updateActions(cclass, false);

		setLayout(new BorderLayout());
		setOpaque(false);
		/**
		 * Creating the split panel or the plain container holding list and detail.
		 */
		this.orientation = orientation;

		if (useSplit) {
			splitPane = new JSplitPane(orientation == 1 ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
			splitPane.setOpaque(false);
			splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
			splitPane.setContinuousLayout(true);

			splitPane.setLeftComponent(listMask);
			splitPane.setRightComponent(editMask);

			// A weight of 1 gives all extra space from resizing to the list side (left or top), so
			// the detail keeps its size.
			splitPane.setResizeWeight(1);

			add(splitPane, BorderLayout.CENTER);
		} else {
			JPanel right = new JPanel();
			// The mapping is inverted: orientation 1 (detail below) passes VERTICAL to JLayout, and
			// orientation 0 passes HORIZONTAL. setOrientation uses the same mapping and must stay in step
			// with this one.
			int ori = orientation == 1 ? JLayout.VERTICAL : JLayout.HORIZONTAL;
			right.setLayout(new JLayout(ori, JLayout.EXPAND, 0, true));
			right.setOpaque(false);
			right.add(listMask);
			right.add(editMask);
			add(right, BorderLayout.CENTER);
		}

		/**
		 * Registering listeners.
		 */
		controller = new Controller();
		// Selection changes drive the context of the edit view; the validator refuses mouse
		// selection while the edit view is editing.
		listView.addListSelectionListener(controller);
		listView.getTable().addKeyListener(controller);
		listView.getTable().setSelectionValidator(controller);

		/**
		 * At last initializing components.
		 */
		setSearchEnabled(true, smallSearch);

		// The list/detail toggle is installed only for the side-by-side layout.
		if (orientation == 0) {
			setToggleEnabled(true);
		}

		installShortcuts();
		installQuickSearch();

		if (Graphe.FLAT) {
			setFlat();
		}
	}

	/**
	 * Called from the constructor before any subclass field initialisers have run, so an override
	 * must not rely on fields of the subclass; it must return a non-null list view, which the
	 * constructor uses right away.
	 */
	protected CListView createListView() {
		return new CListView();
	}

	public void setSelectFirstWhenModelSet(boolean selectFirstWhenModelSet) {
		this.selectFirstWhenModelSet = selectFirstWhenModelSet;
	}

	/**
	 * Set the component shown in the list panel when the list is visible.
	 *
	 * @param topPanel
	 * 		the top panel
	 */
	public void setTopPanel(Component topPanel) {
		// Only stored; it takes effect at the next switch to DETAIL or LIST_DETAIL. Changing it
		// while shown makes DETAIL remove the new component rather than the one on screen.
		this.topPanel = topPanel;
	}

	/**
	 * Set the view type of this panel.
	 * <li>{@code DETAIL} to show only the detail view
	 * <li>{@code LIST_DETAIL} to show both
	 * <li>{@code LIST} to show only the list
	 * <li>{@code COMPOSITE} to show a composite view of the list
	 *
	 * @param type
	 * 		the view type
	 */
	public void setViewType(ViewType type) {
		setViewType(type, false);
	}

	public void setViewType(ViewType type, boolean force) {
		// Re-applying the current type is a no-op unless force is true.
		if ((!force) && (type == viewType)) {
			return;
		}
		viewType = type;

		if (type == CListDetailView.ViewType.DETAIL) {
			if (splitPane != null) {
				// Collapses the list side; the list panel itself stays, only its content is
				// removed.
				splitPane.setDividerLocation(0.0);
			}
			listPanel.remove(topPanel);
		} else if (type == CListDetailView.ViewType.LIST_DETAIL) {
			listPanel.add(topPanel, BorderLayout.CENTER);
			// "right" is the JSplitPane constraint for the right/bottom component; a plain
			// container takes no constraint. This re-adds the edit mask after LIST or COMPOSITE
			// removed it.
			listMask.getParent().add(editMask, splitPane != null ? "right" : null);

			listView.setMode(CClassTableModel.CClassTableModelMode.NORMAL);
			if (splitPane != null) {
				if (splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
					// Horizontal split: the list gets its preferred width. Vertical split: the
					// detail gets its preferred height from the bottom, e.g. a 600px high view
					// with a 250px edit view puts the divider at 350.
					splitPane.setDividerLocation(listView.getPreferredSize().width);
				} else {
					System.out.println("div loc=" + (getHeight() - editView.getPreferredSize().height));
					splitPane.setDividerLocation(getHeight() - editView.getPreferredSize().height);
				}
			}
		} else if (type == CListDetailView.ViewType.LIST) {
			// The edit view is only detached, not disposed, so a later LIST_DETAIL can add it
			// back.
			listMask.getParent().remove(editMask);
			listView.setMode(CClassTableModel.CClassTableModelMode.NORMAL);
		} else if (type == CListDetailView.ViewType.COMPOSITE) {
			listMask.getParent().remove(editMask);
			listView.setMode(CClassTableModel.CClassTableModelMode.COMPOSITE, getCompositeCellRenderer());
		} else if (type == CListDetailView.ViewType.CUSTOM) {
			listMask.getParent().remove(editMask);
			// Uses getCustomCompositeCellRenderer, which returns null unless a subclass overrides
			// it.
			listView.setMode(CClassTableModel.CClassTableModelMode.COMPOSITE, getCustomCompositeCellRenderer());
		} else if (type == CListDetailView.ViewType.COMPOSITE_DETAIL) {
			if (splitPane != null) {
				splitPane.resetToPreferredSizes();
			}
			// Unlike LIST_DETAIL, this shows the list view itself, not topPanel.
			listPanel.add(listView, BorderLayout.CENTER);
			listMask.getParent().add(editMask, (splitPane != null ? "right" : null));

			listView.setMode(CClassTableModel.CClassTableModelMode.COMPOSITE, getCompositeCellRenderer());
		}
		// Every switch recomputes column widths and relayouts, then scrolls the selection back
		// into view.
		listView.updateColumnsWidths();
		revalidate();
		repaint();
		getListView().makeSelectionVisible();
	}

	/**
	 * Returns the cell renderer that is used when composite view is used.
	 * Sub-class this view and override this method to provide another composite renderer.
	 *
	 * @return the renderer
	 */
	protected CClassCompositeCellRenderer getCompositeCellRenderer() {
		// Valid only once setModel has installed a CClassTableModel in the list view.
		return new CClassCompositeCellRenderer(((CClassTableModel) listView.getModel()).getCClass());
	}

	protected CClassCompositeCellRenderer getCustomCompositeCellRenderer() {
		return null;
	}

	/**
	 * @return current view type. May be LIST_DETAIL even if it doesn't have any split panel at
	 * all.
	 */
	public ViewType getViewType() {
		return viewType;
	}

	public boolean isEditing() {
		return editView.isEditing();
	}

	/**
	 * Indicates that the panel is in "creation mode".
	 * When setting the value to true, a "mask" panel hides the list panel.
	 *
	 * @param inProgress
	 * 		true the set the editor in "creation mode"
	 */
	public void setCreateInProgress(boolean inProgress) {
		createInProgress = inProgress;
		// The mask hides the list panel during a creation; createInProgress itself is only stored
		// here.
		listMask.setMaskVisible(inProgress);
	}

	public Action getAction(CAction action) {
		return listPanel.getActions().get(action);
	}

	/**
	 * Sets the template of the edit view and updates the actions.
	 *
	 * @param template
	 */
	public void setObjectTemplate(String template) {
		getEditView().setTemplate(template);
		updateActions(getCClass(), false);
	}

	/**
	 * Update the action panel actions. The actions of the edit view template are used when it
	 * declares some, otherwise the actions of the given cclass.
	 *
	 * @param cclass
	 * 		the cclass
	 * @param full
	 * 		if true, the panel is considered as fully expanded (table is showed only)
	 */
	protected void updateActions(CClass cclass, boolean full) {
		// Template actions take precedence over the class actions, and the full flag is ignored in
		// that case. A non-null but empty template list still replaces the class actions.
		CTemplate tmpl = getEditView().getObjectView().getTemplate();
		if (tmpl != null) {
			List<PAction> templateActions = tmpl.getActions();
			if (templateActions != null) {
				List<CAction> actions = CSmartWriter.convertActions(templateActions);
				listPanel.setActions(actions);
				return;
			}
		}
		listPanel.updateActions(cclass, full);
	}

	public CRelationField getRelationField() {
		return relation;
	}

	public CClass getCClass() {
		return cclass;
	}


	public void setTitle(String title) {
		// A null title removes an existing label; otherwise a new label is placed with
		// setTopRightComponent, the same slot the toggle button uses.
		if (title == null && titleLabel != null) {
			titleLabel.getParent().remove(titleLabel);
			titleLabel = null;
		} else {
			titleLabel = new CLabel(title);
			listPanel.setTopRightComponent(titleLabel);
		}
	}

	public void setLoadIndicatorEnabled(boolean loadIndicator) {
		this.loadIndicator = loadIndicator;
	}

	public void setToggleEnabled(boolean enabled) {
		if (!enabled && toggle != null) {
			// Disabling also removes the double-click listener so the table stops switching modes.
			toggle.getParent().remove(toggle);
			toggle = null;
			getListView().getTable().removeMouseListener(switchMouseListener);
			return;
		}
		if (!enabled) {
			return;
		}

		toggle = UIUtilities.createNiceButton(listFullIcon);
		toggle.setFocusable(false);
		toggle.setBorder(new EmptyBorder(2, 4, 2, 4));
		toggle.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// From LIST_DETAIL the toggle goes to COMPOSITE when the class has a composite
				// format, otherwise to LIST. From any other type it returns to LIST_DETAIL.
				ViewType type = cclass.hasCompositeFormat() ? ViewType.COMPOSITE : ViewType.LIST;
				setViewType(getViewType() == ViewType.LIST_DETAIL ? type : ViewType.LIST_DETAIL);
				updateToggleIcon();
			}
		});
		listPanel.setTopRightComponent(toggle);

		getListView().getTable().removeMouseListener(switchMouseListener);
		switchMouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					ViewType viewType = getViewType();
					// A double click never leaves CUSTOM mode; every other type toggles like the
					// button.
					if (viewType == CListDetailView.ViewType.CUSTOM) {
						return; // do nothing
					}
					ViewType type = cclass.hasCompositeFormat() ? ViewType.COMPOSITE : ViewType.LIST;
					setViewType(getViewType() == ViewType.LIST_DETAIL ? type : ViewType.LIST_DETAIL);
					updateToggleIcon();
				}
			}
		};
		getListView().getTable().addMouseListener(switchMouseListener);
	}

	protected void updateToggleIcon() {
		ViewType viewType = getViewType();
		// The icon shows the mode a click leads to: the list+detail icon (vertical or horizontal
		// per orientation) while only the list is shown, otherwise the full-list icon.
		Icon ficon = (orientation == 1) ? listDetailVIcon : listDetailHIcon;
		boolean full = (viewType == ViewType.COMPOSITE) || (viewType == ViewType.LIST);
		toggle.setIcon(full ? ficon : listFullIcon);
	}

	public void removeBorderAndTitle() {
		editView.setTitleVisible(false);
		// The edit view's gap is removed only when its parent uses JLayout.
		if (editView.getParent().getLayout() instanceof JLayout) {
			((JLayout) editView.getParent().getLayout()).setGap(0);
		}
	}

	public void setSearchEnabled(boolean enabled) {
		setSearchEnabled(enabled, true);
	}

	/**
	 * Enable or disable the search field at north, depending of the flag.
	 *
	 * @param enabled
	 * 		indicate if the search field must be visible or not.
	 * @param small
	 * 		true to set SearchField.setSmallMode()
	 *
	 * @return The created Searchfield instance or null if no search field exist
	 */
	public SearchField setSearchEnabled(boolean enabled, boolean small) {
		// No-op when the field is already in the requested state; small then has no effect, and
		// the current field (or null) is returned.
		if (enabled == (searchField != null)) {
			return searchField;
		}
		if (enabled) {
			searchField = listPanel.createSearch(false);
			searchFieldHandler.setSearchField(searchField);
			searchField.addPrevNextListener(new SearchField.SearchFieldPrevNextListener() {
				@Override
				public void selectPrev(SearchField searchField) {
					getListView().selectPrev();
				}

				@Override
				public void selectNext(SearchField searchField) {
					getListView().selectNext();
				}
			});
			if (small) {
				searchField.setSmallMode();
			}
		} else {
			// Disabling detaches the field, drops its key listener and clears the handler's
			// reference, so later searches see no field.
			if (searchField.getParent() != null) {
				searchField.getParent().remove(searchField);
			}
			searchField.getTextField().removeKeyListener(upDownKeyListener);
			upDownKeyListener = null;
			searchField = null;
			searchFieldHandler.setSearchField(null);
		}

		return searchField;
	}

	public SearchField getSearchField() {
		return searchField;
	}

	public CSearchFieldHandler getSearchFieldHandler() {
		return searchFieldHandler;
	}

	@Override
	public void setSearchText(String searchText) {
		setSearchText(searchText, false);
	}

	public void setSearchText(String searchText, boolean force) {
		if (searchFieldHandler != null) {
			searchFieldHandler.setSearchText(searchText, force);
		}
	}

	public CObjectSet getModel() {
		return model;
	}

	public void setModel(CObjectSet m) {
		setModel(m, false, null);
	}

	public void setModel(CObjectSet model, boolean full, CClassTableModel.CClassTableModelMode forceMode) {
		// Resetting the same model during an edit would reach setContext below and replace the
		// edit view's content mid-edit, so that case is ignored. A different model is applied even
		// while editing.
		if (isEditing() && (model == this.model)) {
			return;
		}
		if (searchFieldHandler != null) {
			searchFieldHandler.setModel(model);
		}
		if (badge != null) {
			badge.setModel(model);
		}

		// The edit view class and the actions are rebuilt only when the class or the full flag
		// changes.
		if ((cclass != model.getCClass()) || (full != fullTable)) {
			cclass = model.getCClass();
			editView.setCClass(cclass);
			updateActions(cclass, full);
		}

		this.model = model;
		fullTable = full;

		/**
		 * Compute the mode of the model: the forced mode if any, otherwise FULL unless
		 * the view shows a relation outside of full mode.
		 */
		CClassTableModel.CClassTableModelMode mode = CClassTableModel.CClassTableModelMode.NORMAL;
		if (forceMode != null) {
			mode = forceMode;
		} else {
			if (listView.getModel() instanceof CClassTableModel) {
				mode = listView.getMode();
			}
			// Mode rules: a forced mode always wins. Otherwise the mode is FULL when there is no
			// relation or when full is true. Only a relation view outside full mode keeps the
			// current list mode, and it falls back to NORMAL when the list has no CClassTableModel
			// yet. For example, a relation view in COMPOSITE mode keeps COMPOSITE across model
			// changes.
			mode = (relation == null) || full ? CClassTableModel.CClassTableModelMode.FULL : mode;
		}
		listView.setModel(new CClassTableModel(model, mode));

		// Selecting row 0 sets the context through the selection listener. An empty model, or
		// disabled auto-selection, clears the context, so the edit view shows nothing even when
		// rows exist.
		if (model.size() > 0 && selectFirstWhenModelSet) {
			listView.select(0);
		} else {
			setContext(null);
		}
	}

	public CEditView getEditView() {
		return editView;
	}

	public CActionPanel getListPanel() {
		return listPanel;
	}

	public CListView getListView() {
		return listView;
	}

	public JSplitPane getSplitPane() {
		return splitPane;
	}

	/**
	 * @param context
	 * 		the new context
	 */
	public void setContext(List<CObject> context) {
		this.context = context;

		listPanel.setContext(context);
		if (loadIndicator) {
			editMask.setMaskVisible(true);
			// editView.setModel runs on this same thread, so a normal repaint would only happen
			// after loading; paintImmediately makes the mask visible before the load starts.
			editMask.paintImmediately(0, 0, editMask.getBounds().width, editMask.getBounds().height);
		}
		editView.setModel(context);
		if (loadIndicator) {
			editMask.setMaskVisible(false);
		}
		refreshActions();
	}

	/**
	 * Refresh actions in the list panel.
	 */
	public void refreshActions() {
		listPanel.refreshActions();
	}

	/**
	 * @return the current context
	 */
	public List<CObject> getContext() {
		return context;
	}

	@Override
	public Object getValue() {
		return model;
	}

	@Override
	public void setValue(Object value) {
		if (value instanceof CObjectSet) {
			setModel((CObjectSet) value);
		}
	}

	@Override
	public void setEditable(boolean editable) {

	}

	@Override
	public void setObject(CObject obj) {
		this.object = obj;
		listPanel.setObject(object);
	}

	public CObject getObject() {
		return object;
	}

	/**
	 * Controller that follows the list selection and refuses selection changes while editing.
	 */
	private class Controller
			extends KeyAdapter
			implements ListSelectionListener, TableModelListener,
			CTableSelectionValidator {
		/**
		 * Updates the context when the selection of the list changes.
		 *
		 * @param e
		 * 		the list event
		 */
		@Override
		public void valueChanged(ListSelectionEvent e) {
			if (e.getValueIsAdjusting()) {
				// Intermediate events during a drag are skipped; only the final selection updates
				// the context.
				return;
			}
			// Only events from the table's own selection model update the context.
			if (e.getSource() == listView.getTable().getSelectionModel()) {
				setContext(listView.getSelection());
			}
		}

		@Override
		public void tableChanged(TableModelEvent e) {
			System.out.println("table changed");
		}

		@Override
		public boolean isSelectionAllowed(MouseEvent e) {
			return !isEditing();
		}
	}

	@Override
	public void disposeView() {
		if (searchFieldHandler != null) {
			searchFieldHandler.dispose();
		}
	}

	public void reattachEditView() {
		// Puts the edit view back into its mask if it was moved into another container.
		if (editView.getParent() == null) {
			editMask.add(editView);
		}
	}

	@Override
	public Component getLeftPanel() {
		// Side effect: the list panel switches to bright icons whenever the left panel is
		// requested.
		getListPanel().setIconStyle(ActionPanel.IconStyle.BRIGHT);
		return getListPanel().getTopPanel();
	}

	private JPanel auxPanel;

	@Override
	public Component getRightPanel() {
		// Built once. It forces a non-small search field to exist, and switches the toggle to the
		// contrast icons, which all later updateToggleIcon calls then use.
		if (auxPanel == null) {
			setSearchEnabled(true, false);

			auxPanel = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5)) {
				// Focus requests on the aux panel go to the search text field, which must exist
				// because it is created just above.
				@Override
				public void requestFocus() {
					getSearchField().getTextField().requestFocus();
				}
			};
			auxPanel.setOpaque(false);

			if (toggle != null) {
				listFullIcon = Resources.getIcon("img/listFull-contrast.png");
				listDetailHIcon = Resources.getIcon("img/listDetailHorizontal-contrast.png");
				listDetailVIcon = Resources.getIcon("img/listDetailVertical-contrast.png");
				toggle.setBorder(new EmptyBorder(CGroupPane.switchMargin));
				toggle.putClientProperty("dark", Boolean.TRUE);
				updateToggleIcon();
				auxPanel.add(toggle);
			}

			searchField.setDark(true);
			auxPanel.add(searchField);
		}
		return auxPanel;
	}

	private CObjectSetBadge badge;

	@Override
	public Badge getBadge() {
		// Created lazily; setModel keeps it in step with the model afterwards.
		if (badge == null) {
			badge = new CObjectSetBadge();
			badge.setModel(model);
		}
		return badge;
	}

	/**
	 * Sets the quick filter view to install to this view.
	 *
	 * @param view
	 * 		the quick filter view to use
	 * @param onTop
	 * 		install the quick filter on top of the list/detail view
	 */
	public void setQuickFilterView(QuickFilterView view, boolean onTop) {
		quickFilterViewOnTop = onTop;

		if (view == null) {
			// A null view throws even though onTop was already stored. The toggle below needs an
			// enabled search field.
			throw new NullPointerException("cannot use null quick search view");
		}
		quickFilterView = view;
		getSearchFieldHandler().setQuickFilterView(view);
		getSearchField().setToggleMode(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setQuickFilterViewVisible(quickFilterView.getParent() == null);
			}
		}, false);
		view.restore();
	}

	public void setQuickFilterViewVisible(boolean visible) {
		// No-op when there is no quick filter or it is already in the requested state.
		if (quickFilterView == null || ((visible && quickFilterView.getParent() != null) || (!visible && quickFilterView.getParent() == null))) {
			return;
		}
		if (quickFilterView.getParent() == null) {
			// On top, the filter spans the whole list/detail view; otherwise it sits only above
			// the list.
			if (quickFilterViewOnTop) {
				add(quickFilterView, BorderLayout.NORTH);
			} else {
				getListView().add(quickFilterView, BorderLayout.NORTH);
			}
		} else {
			quickFilterView.getParent().remove(quickFilterView);
		}
		revalidate();
		repaint();
	}

	public QuickFilterView getQuickFilterView() {
		return quickFilterView;
	}

	private void installShortcuts() {
		getEditView().installShortcuts(this);
		UIUtilities.registerShortcut(getEditView().getEditAction(), "M", this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		List<CAction> actions = cclass.getActions();
		for (CAction action : actions) {
			List<String> shortcuts = action.getShortcutKeys();
			if (shortcuts != null) {
				Action a = new AbstractAction(action.getId()) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Enablement is checked at key time against the current object and
						// context, so a shortcut does nothing when its action is disabled.
						CActionContext ac = new CActionContext(CListDetailView.this, getObject(), context);
						if ((action != null) && action.isEnabled(ac)) {
							listPanel.launchAction(action);
						}
					}
				};
				for (String shortcut : shortcuts) {
					UIUtilities.registerShortcut(a, shortcut, this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
				}
			}
		}
	}

	private void installQuickSearch() {
		CClass cc = getCClass();
		if (cc == null) {
			setQuickFilterView(null, false);
			return;
		}


		List<CField> fields = cclass.getFieldsWithTag(CEntity.Tag.QUICK_FILTER);
		// Without fields tagged QUICK_FILTER, no quick filter view is installed.
		if (fields.size() == 0) {
			return;
		}
		QuickFilterView searchView = new QuickFilterView(cc);
		for (CField field : fields) {
			searchView.addField(field);
		}
		setQuickFilterView(searchView, false);
	}

	public void setOrientation(int orientation) {
		if (splitPane != null) {
			splitPane.setOrientation(orientation == 1 ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
			this.orientation = orientation;
		} else {
			int ori = orientation == 1
					? JLayout.VERTICAL
					: JLayout.HORIZONTAL;
			// Relies on the first child being the plain container built by the constructor when no
			// split pane is used; quick filter panels added later with BorderLayout.NORTH are
			// appended after it.
			JPanel p = (JPanel) getComponent(0);
			p.setLayout(new JLayout(ori, JLayout.EXPAND, 0, true));
			this.orientation = orientation;
		}
	}

	public void setFlat() {
		getListView().setBorder(null);
		if (getEditView().getObjectView().getTabPanel() != null) {
			((TabPanel2) getEditView().getObjectView().getTabPanel()).setBorderPainted(false);
		}
		setOpaque(true);
		setBackground(Color.white);
		if (getSplitPane() != null && getSplitPane().getUI() instanceof SmartSplitPaneUI) {
			((SmartSplitPaneUI) getSplitPane().getUI()).setColor(Color.red);
			((SmartSplitPaneUI) getSplitPane().getUI()).getDivider().setBorder(new MatteBorder(1, 1, 1, 1, Color.lightGray));
			getSplitPane().setDividerSize(1);
		} else {
			// Without a split pane, a light 1px border separates list and detail: on the right
			// edge when side by side, on the bottom edge when stacked.
			if (orientation == 0) {
				listPanel.setBorder(new MatteBorder(0, 0, 0, 1, Graphe.BORDER_LIGHT_COLOR));
			} else {
				listPanel.setBorder(new MatteBorder(0, 0, 1, 0, Graphe.BORDER_LIGHT_COLOR));
			}
		}
	}
}
