/*
 * Builds Swing views, table cell editors and pop-up windows for model fields and objects. The
 * static entry points pass each request to a replaceable CViewFactoryImpl. The default
 * implementation picks a view from the field's configured view class or, failing that, from its
 * concrete field type, and keeps one table editor and its view per field in two shared tables.
 * Choice dialogs show a CObjectSet in a SearchTablePanel, which filters it with an AND of
 * full-text search and the set's own filter, then put the caller's filter back when the dialog
 * closes.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CBase;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.field.CComputedField;
import com.dormetor.kit.model.field.CDataField;
import com.dormetor.kit.model.field.CDateField;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CFilterField;
import com.dormetor.kit.model.field.CLinkField;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.field.CTextField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFullTextFilter;
import com.dormetor.kit.view.event.CEditViewListener;
import com.dormetor.kit.view.field.CAssociationFieldView;
import com.dormetor.kit.view.field.CComputedFieldView;
import com.dormetor.kit.view.field.CDataFieldView;
import com.dormetor.kit.view.field.CDateFieldView;
import com.dormetor.kit.view.field.CEnumFieldView;
import com.dormetor.kit.view.field.CFilterFieldView;
import com.dormetor.kit.view.field.CMultipleAssociationFieldView;
import com.dormetor.kit.view.field.CMultipleCompositionFieldView;
import com.dormetor.kit.view.field.CNumberFieldView;
import com.dormetor.kit.view.field.CSingleObjectView;
import com.dormetor.kit.view.field.CTableView;
import com.dormetor.kit.view.field.CTextFieldView;
import com.dormetor.kit.view.field.CTextView;
import com.dormetor.ui.ActionPanel;
import com.dormetor.ui.DndManager;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JTextAreaExtension;
import com.dormetor.ui.SearchField;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.SmartLookAndFeel;
import com.dormetor.ui.look.SmartTextField;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.FocusManager;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.TableCellEditor;

public class CViewFactory {

	/**
	 * Data flavor made by DndManager for CObject values, so drag-and-drop code can recognise model
	 * objects.
	 */
	public static DataFlavor CObjectDataFlavor = DndManager.createJavaDataFlavor(CObject.class);

	/**
	 * Every static entry point delegates to this implementation; being static, it is shared by all
	 * callers until setViewFactoryImpl replaces it.
	 */
	private static CViewFactoryImpl factory = new CDefaultViewFactoryImpl();

	/**
	 * Filled lazily by createCellEditor and keyed only by field, so every table that edits the
	 * same field gets the same editor instance.
	 */
	private static Hashtable<CField, TableCellEditor> editors = new Hashtable<CField, TableCellEditor>();

	/**
	 * View wrapped by each cached editor, kept so each createCellEditor call can rebind it to the
	 * current row's object.
	 */
	private static Hashtable<CField, CFieldView> editorViews = new Hashtable<CField, CFieldView>();

	/**
	 * A single border instance, shared by every multi-line plain text area that createView builds.
	 */
	private static Border shadowBorder = SmartLookAndFeel.createRoundBorder();

	public static CViewFactoryImpl getImpl() {
		return factory;
	}

	/**
	 * Affects only later calls; editors already held in the shared tables stay there.
	 */
	public static void setViewFactoryImpl(CViewFactoryImpl impl) {
		factory = impl;
	}

	public static CFieldView createView(CField field) {
		return factory.createView(field);
	}

	public static TableCellEditor createCellEditor(CField field, CObject obj) {
		return factory.createCellEditor(field, obj);
	}

	/**
	 * Each name is turned into a CClass through CClass.get and added in the order given; with no
	 * names the combo is empty.
	 */
	public static JComboBox createCClassComboBox(String... classes) {
		JComboBox combo = new JComboBox();
		combo.setOpaque(false);
		combo.setFont(Graphe.TEXT_FONT);
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		for (String cclass : classes) {
			model.addElement(CClass.get(cclass));
		}

		combo.setModel(model);
		combo.setRenderer(new CClassListCellRenderer());

		return combo;
	}

	/**
	 * Shows each CClass by its plural name and, when it has one, its icon scaled to 16x16; other
	 * values keep the default rendering.
	 */
	public static class CClassListCellRenderer extends DefaultListCellRenderer {

		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {

			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			label.setFont(Graphe.TEXT_FONT);
			if (value instanceof CClass) {
				CClass cclass = (CClass) value;
				String n = cclass.getStringVariant(CBase.CStringVariant.CStringVariantPlural);
				label.setText(n);
				if (cclass.getIcon() != null) {
					label.setIcon(Resources.getScaledIcon(cclass.getIcon(), 16, 16));
				}
			}

			return label;
		}
	}

	/* opens a choice dialog to choose an element
	 * 
	 */
	public static CObject displayChoiceDialog(Component parent, CClass cclass, String baseFilter) {
		// Uses the set returned by the session's query for the class as the list model.
		return displayChoiceDialog(parent, cclass, CSession.getInstance().query(cclass), baseFilter);
	}

	/**
	 * Single-selection variant: null when the dialog is cancelled, otherwise the first object of
	 * the returned selection.
	 */
	public static CObject displayChoiceDialog(Component parent, CClass cclass, CObjectSet model, String baseFilter) {
		List<CObject> ret = displayChoiceDialog(parent, cclass, model, baseFilter, false);
		return ret == null ? null : ret.get(0);
	}

	public static List<CObject> displayChoiceDialog(Component parent, CClass cclass, CObjectSet model, String baseFilter, boolean multi) {
		// Saved because the panel replaces the set's filter with its own search filter; it is
		// restored on both the confirm and the cancel path.
		CFilter originFilter = model.getFilter();

		SearchTablePanel panel = createTable(model, baseFilter);
		panel.list.setMultipleSelectionEnabled(multi);
		// The multi-selection title uses the plural name; the single one picks its article by
		// gender, so a feminine class named facture gives "Choix d'une facture" and any other
		// gender gives "Choix d'un ...".
		String title = null;
		if (multi) {
			title = new StringBuilder().append("Choix de ").append(Utilities.plurial(cclass.getName())).toString();
		} else {
			title = "Choix d'un ";
			if (cclass.getGender() == CEntity.Gender.FEMININE) {
				title = "Choix d'une ";
			}
			title = new StringBuilder().append(title).append(cclass.getName()).toString();
		}
		/* display dialog and result
		 * 
		 */
		if (UIUtilities.showOkCancelDialog(parent, panel, title)) {
			// The selection is read before the filter is restored, since restoring the filter
			// changes the rows the list holds.
			List<CObject> selection = panel.getList().getSelection();
			model.setFilter(originFilter);
			return selection;
		}

		model.setFilter(originFilter);
		return null;
	}

	/**
	 * Besides building the panel, adds double-click and keyboard shortcuts that end the enclosing
	 * option pane as though it had been confirmed.
	 */
	public static SearchTablePanel createTable(CObjectSet model, String searchText) {
		SearchTablePanel panel = new SearchTablePanel(model, searchText);
		final CListView list = panel.getList();
		list.getTable().addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				/* double-clic : on valide la fenetre de dialogue
				 * 
				 */
				if (e.getClickCount() == 2) {
					// Walks up the parent chain from the table to the nearest JOptionPane; if
					// there is none, the double click does nothing.
					Component c = (Component) e.getSource();
					// on remonte jusqu'a trouver la JOptionPane parent
					while (c != null && c instanceof JOptionPane == false) {
						c = c.getParent();
					}
					if (c != null) {
						((JOptionPane) c).setValue(true);
						((JOptionPane) c).setVisible(false);
					}
				}
			}

		});

		panel.getSearchField().getTextField().addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// Up and down arrows in the search text field move the list selection, so the user
				// can pick a row without leaving the text field.
				if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					list.selectNext();
				} else if (e.getKeyCode() == KeyEvent.VK_UP) {
					list.selectPrev();
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// Enter closes the dialog only when the list has a selection; the pane is found as
				// the nearest JOptionPane ancestor of the text field.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					if (list.getSelection() != null) {
						JOptionPane pane = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, (Component) e.getSource());
						pane.setValue(true);
						pane.setVisible(false);
					}
				}
			}

		});

		return panel;
	}

	/**
	 * Shows the object read-only in a plain dialog; when bounds are given they replace the packed
	 * size before the dialog is centered.
	 */
	public static void displayObject(CObject obj, Rectangle bounds) {
		CObjectView edit = new CObjectView();
		edit.setBorder(null);
		edit.setCClass(obj.getCClass());
		edit.setValue(obj);
		edit.setEditable(false);
		JDialog dialog = new JDialog();
		dialog.setTitle("Visualisation du mandat " + obj.getName());
		dialog.getContentPane().add(edit);
		dialog.getContentPane().setBackground(Graphe.BACKGROUND);
		dialog.pack();
		if (bounds != null) {
			dialog.setBounds(bounds);
		}
		UIUtilities.centerOnScreen(dialog);
		dialog.setVisible(true);
	}

	public static JFrame displayObject(CObject obj) {
		return displayObject(obj, null, null);
	}

	/**
	 * Editable, with no template, so the whole single-object view is shown.
	 */
	public static JFrame displayObject(CObject obj, String title, CEditViewListener listener) {
		return displayObject(obj, title, null, listener, false);
	}

	/**
	 * With a listener, an object still in MEMORY state is opened in create mode and any other
	 * state in edit mode; without one, neither mode is started. A template shows only the inner
	 * object view, flat and without buttons; otherwise the full single-object view goes in the
	 * frame.
	 */
	public static JFrame displayObject(CObject obj, String title, String template, CEditViewListener listener, boolean readOnly) {
		CSingleObjectView editView = new CSingleObjectView(obj.getCClass());
		editView.getEditView().setReadOnly(readOnly);
		if (template != null) {
			editView.getEditView().setTemplate(template);
		}
		editView.setValue(obj);
		if (listener != null) {
			if (obj.getState() == CObject.CObjectState.MEMORY) {
				editView.getEditView().create(listener);
			} else {
				editView.getEditView().edit(listener);
			}
		}
		JFrame frame = new JFrame();
		// Without a title, the frame shows "Edition : " followed by the object's name.
		frame.setTitle(title == null ? "Edition : " + obj.getName() : title);
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		p.setBackground(Graphe.BACKGROUND);
		p.setBorder(new EmptyBorder(5, 5, 5, 5));
		frame.setContentPane(p);
		if (template != null) {
			frame.add(editView.getEditView().getObjectView());
			editView.getEditView().setButtonsVisible(false);
			editView.getEditView().setFlat();
		} else {
			frame.add(editView);
		}
		frame.pack();
		UIUtilities.centerOnScreen(frame);
		frame.setVisible(true);
		return frame;
	}

	/**
	 * The set's filter is captured once as baseFilter, and each search rebuilds a fresh AND from
	 * it, so repeated searches never nest earlier search filters inside each other.
	 */
	public static class SearchTablePanel extends ActionPanel implements SearchField.SearchFieldListener {

		private CListView list;

		private CObjectSet model;

		private CFilter baseFilter;

		/**
		 * The search listener is added last, after updateContent has already applied the initial
		 * search text to the set.
		 */
		public SearchTablePanel(CObjectSet model, String searchText) {
			this.model = model;
			baseFilter = model.getFilter();
			SearchField search = createSearch(true);
			search.setText(searchText);

			// The list shows all columns and ten visible rows; the first row is selected before
			// filtering and again after it.
			list = new CListView(new CClassTableModel(model, CClassTableModel.CClassTableModelMode.FULL));
			list.setNumRowVisible(10);
			list.setBorder(new CompoundBorder(new EmptyBorder(5, 0, 0, 0), new MatteBorder(1, 1, 1, 1, Color.LIGHT_GRAY)));
			if (model.size() > 0) {
				list.select(0);
			}
			add(list);

			updateContent();

			search.addSearchFieldListener(this);
		}

		/**
		 * Swaps in another set, re-captures its filter as the new base and limits the table to the
		 * given fields.
		 */
		public void setModel(CObjectSet model, List<CField> fields) {
			this.model = model;
			this.baseFilter = model.getFilter();
			CClassTableModel tableModel = new CClassTableModel(model, CClassTableModel.CClassTableModelMode.FULL);
			tableModel.setDisplayedFields(fields);
			list.setModel(tableModel);
			updateContent();
		}

		public CListView getList() {
			return list;
		}

		/**
		 * For search text "dupont" and base filter F, the set gets AND(fulltext "dupont", F); with
		 * no base filter, the AND holds only the full-text filter. On an empty result the
		 * selection is left as it was.
		 */
		private void updateContent() {
			// on ajoute le filtre fullText dans un and
			// avec le base
			CFilter filter = new CFilter(CFilter.CFilterType.AND_FILTER);
			filter.add(new CFullTextFilter(getSearchField().getText()));
			if (baseFilter != null) {
				filter.add(baseFilter);
			}
			model.setFilter(filter);
			if (model.size() > 0) {
				list.select(0);
				list.makeSelectionVisible();
			}
		}

		public void textChanged(SearchField sf) {
			updateContent();
		}
	}

	/**
	 * Wraps a date view for table editing; a typed date is parsed before editing may end.
	 */
	private static class DateFieldEditor extends AbstractCellEditor implements TableCellEditor {

		private CDateFieldView view;

		public DateFieldEditor(CDateFieldView view) {
			this.view = view;
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			view.setValue(value);
			return view;
		}

		public Object getCellEditorValue() {
			return view.getValue();
		}

		@Override
		public boolean stopCellEditing() {
			// When the date picker cannot parse its text, this returns false and the cell stays in
			// edit mode instead of storing a value.
			boolean canCommit = commitChange();
			if (canCommit) {
				return super.stopCellEditing();
			}
			return false;
		}

		protected boolean commitChange() {
			try {
				view.getDatePicker().commitEdit();
				return true;
			} catch (ParseException e) {
				return false;
			}
		}

		/**
		 * Mouse edits need at least a double click; other events, such as typing, use
		 * AbstractCellEditor's default answer.
		 */
		@Override
		public boolean isCellEditable(EventObject anEvent) {
			if (anEvent instanceof MouseEvent) {
				if (((MouseEvent)anEvent).getClickCount() >= 2) {
					return true;
				}
				return false;
			}
			return super.isCellEditable(anEvent);
		}


	}


	/**
	 * Besides building views and editors, an implementation can store per-class column lists and
	 * column widths for tables.
	 */
	public static interface CViewFactoryImpl {
		public CFieldView createView(CField field);
		public TableCellEditor createCellEditor(CField field, CObject obj);
		public List<CField> getTableColumns(CClass cclass);
		public void setTableColumns(CClass cclass, List<CField> fields);
		public void setColumnWidth(CClass cclass, CField field, int width);
		public int getColumnWidth(CClass cclass, CField field);
	}

	public static class CDefaultViewFactoryImpl implements CViewFactoryImpl {

		/**
		 * A link field is first replaced by the field it points to. A configured view class is
		 * built through its constructor taking a CField, then given the editor arguments. Any
		 * exception there is printed, c stays null, and the check below throws. Without a view
		 * class, the instanceof checks run in order, so a field matching several types gets the
		 * first matching view.
		 */
		public CFieldView createView(CField field) {
			
			if (field instanceof CLinkField) {
				field = ((CLinkField)field).getField();
			}
			
			CFieldView c = null;

			Class viewClass = field.getViewClass();
			if (viewClass != null) {
				try {
					c = (CFieldView) viewClass.getConstructor(CField.class).newInstance(field);
					String args = field.getEditorArgs();
					if (args != null) {
						Utilities.applyArgs(c, args);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// One row gives a single-line field; several rows give a CTextView when FORMATTED,
				// and otherwise a plain text area with arrow-key navigation.
				if (field instanceof CTextField) {
					// sous-cas text formate ou pas
					if (((CTextField) field).getRows() == 1) {
						c = new CTextFieldView((CTextField) field);
					} else if (((CTextField) field).getTextStyle() == CTextField.TextStyle.FORMATTED) {
						c = new CTextView((CTextField) field);
					} else {
						c = new JTextAreaExtension(((CTextField) field).getRows(), ((CTextField) field).getColumns());
						((JTextAreaExtension) c).setFocusTraversalKeysEnabled(true);
						UIUtilities.registerEditionPopupMenu(((JTextAreaExtension) c).getTextArea());
						((JTextAreaExtension) c).setBorder(shadowBorder);
						((JTextAreaExtension) c).addKeyListener(new KeyAdapter() {

							@Override
							public void keyPressed(KeyEvent e) {
								// Down with the caret at the end moves focus to the next
								// component, and up at position 0 moves it back. With text "abc",
								// pressing down at caret 3 leaves the area, as in a single-line
								// field.
								int pos = ((JTextArea) e.getSource()).getCaretPosition();
								int len = ((JTextArea) e.getSource()).getText().length();
								if (e.getKeyCode() == KeyEvent.VK_DOWN && pos == len) {
									((Component) e.getSource()).transferFocus();
								} else if (e.getKeyCode() == KeyEvent.VK_UP && pos == 0) {
									FocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
								}
							}
						});
					}
				} else if (field instanceof CComputedField) {
					c = new CComputedFieldView((CComputedField) field);
				} else if (field instanceof CNumberField) {
					c = new CNumberFieldView((CNumberField) field);
				} else if (field instanceof CEnumField) {
					c = new CEnumFieldView((CEnumField) field);
				} else if (field instanceof CFilterField) {
					c = new CFilterFieldView((CFilterField) field);
				} else if (field instanceof CRelationField) {
					// Multiple compositions pick by composition type. STANDALONE gives a
					// list-detail view with multi-selection, search unless the target class has
					// NO_FULLTEXT_SEARCH, and read-only editing when the field has CONSULT.
					// DETAILS gives a detail view, and any other type a table.
					if (((CRelationField) field).getRelationType() == CRelationField.RelationType.COMPOSITION) {
						if (((CRelationField) field).isMultiple()) {
							if (((CRelationField) field).getCompositionType() == CRelationField.CompositionType.STANDALONE) {
								c = new CListDetailView((CRelationField) field);
								((CListDetailView) c).getListView().setMultipleSelectionEnabled(true);
								((CListDetailView) c).setSearchEnabled(!((CRelationField) field).getTargetClass().hasTag(CEntity.Tag.NO_FULLTEXT_SEARCH));
								if (field.hasTag(CEntity.Tag.CONSULT)) {
									((CListDetailView) c).getEditView().setReadOnly(true);
								}
							} else if (((CRelationField) field).getCompositionType() == CRelationField.CompositionType.DETAILS) {
								c = new CMultipleCompositionFieldView((CRelationField) field);
							} else {
								c = new CTableView((CRelationField) field);
							}
						} else {
							// A single composition embeds an object view of the target class with
							// its tabs hidden.
							CClass tclass = ((CRelationField) field).getTargetClass();
							c = new CObjectView();
							((CObjectView) c).setCClass(tclass);
							((CObjectView) c).updateActions(tclass, true);
							if (((CObjectView) c).getTabPanel() != null) {
								((CObjectView) c).getTabPanel().setTabsVisible(false);
							}
						}
					} else {
						// Associations, that is any non-composition relation, choose between the
						// multiple and single association views.
						if (((CRelationField) field).isMultiple()) {
							c = new CMultipleAssociationFieldView((CRelationField) field);
						} else {
							c = new CAssociationFieldView((CRelationField) field);
						}
					}
				} else if (field instanceof CDateField) {
					c = new CDateFieldView((CDateField) field);
				} else if (field instanceof CDataField) {
					c = new CDataFieldView((CDataField) field);
				} else {
					throw new IllegalArgumentException("cannot build view for " + field);
				}
			}
			
			if (c == null) {
				throw new IllegalArgumentException("cannot build view for " + field);
			}

			// Every view starts non-editable; createCellEditor switches its own views to editable.
			c.setEditable(false);

			return c;
		}

		/**
		 * The first call for a field builds a view, using the list variant for enum fields, and
		 * wraps it in an editor chosen by the view's type: text field, combo box, enum view, then
		 * date view. Any other view throws, and nothing is cached. Later calls reuse the cached
		 * editor and only rebind its view to obj.
		 */
		@SuppressWarnings("serial")
		public TableCellEditor createCellEditor(CField field, CObject obj) {
			if (!editors.containsKey(field)) {
				final CFieldView view = field instanceof CEnumField
						? new CEnumFieldView.CListEnumFieldView((CEnumField) field) : createView(field);
				view.setEditable(true);
				view.setObject(obj);
				TableCellEditor editor = null;
				if (view instanceof SmartTextField) {
					editor = new DefaultCellEditor((SmartTextField) view) {
						@Override
						public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
							// Loads the cell's value into the shared text field each time editing
							// starts.
							SmartTextField tf = (SmartTextField) view;
							tf.setValue(value);
							return tf;
						}

						@Override
						public Object getCellEditorValue() {
							System.out.println("getCellEditorValue");
							((SmartTextField) view).commitOrRevert();
							return ((CFieldView) getComponent()).getValue();
						}

					};
					// on edite en simple clic
					((DefaultCellEditor) editor).setClickCountToStart(1);
					if (view instanceof SmartTextField) {
						((SmartTextField) view).setEditor(true);
					}
				} else if (view instanceof JComboBox) {
					// The value comes from the view's getValue rather than the combo's selected
					// item.
					editor = new DefaultCellEditor((JComboBox) view) {
						@Override
						public Component getComponent() {
							return super.getComponent();
						}

						@Override
						public Object getCellEditorValue() {
							return ((CFieldView) getComponent()).getValue();
						}

					};
				} else if (view instanceof CEnumFieldView) {
					editor = new DefaultCellEditor((JComboBox) view) {
						@Override
						public Object getCellEditorValue() {
							return ((CFieldView) getComponent()).getValue();
						}

					};
				} else if (view instanceof CDateFieldView) {
					// edition borderless
					Border border = ((CDateFieldView) view).getDatePicker().getTextField().getBorder();
					// The picker's text-field border is swapped for an empty border with the same
					// insets, so the text keeps its position inside the cell without a drawn
					// frame.
					if (border != null) {
						border = new EmptyBorder(border.getBorderInsets((JComponent) view));
						((CDateFieldView) view).getDatePicker().setEditBorder(border);
					}
					editor = new DateFieldEditor((CDateFieldView) view);
				} else {
					throw new IllegalArgumentException("dont know how to build table editor for " + field);
				}
				editors.put(field, editor);
				editorViews.put(field, view);
			}

			// Both cache paths end here, binding the shared view to the row being edited.
			TableCellEditor editor = editors.get(field);
			editorViews.get(field).setObject(obj);
			return editor;
		}

		/**
		 * The default implementation stores no column settings: no column list, -1 for every
		 * width, and setters that keep nothing.
		 */
		public List<CField> getTableColumns(CClass cclass) {
			return null;
		}

		public void setTableColumns(CClass cclass, List<CField> fields) {

		}
		
		public void setColumnWidth(CClass cclass, CField field, int width) {
			
		}

		public int getColumnWidth(CClass cclass, CField field) {
			return -1;
		}

	}

}
