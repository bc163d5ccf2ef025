/*
 * Wraps a CTable in a scroll pane and shows it as a selectable, sortable list of rows. The rows
 * come either from a CClassTableModel over a CObjectSet or from a CListModel. setModel installs a
 * model, carries the mode, displayed fields or the class sort criteria over from the previous
 * CClassTableModel, then sizes the columns from font metrics. In NORMAL and FULL modes a click on
 * a column header sorts by that column or reverses it. In COMPOSITE mode one header shows a sort
 * button that opens a balloon menu of fields and directions. The fields sortColumn, sortField and
 * reverse are shared by the header renderer, the click handler and that menu.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity.Tag;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CField.CFieldAlign;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CObjectSet.SortCriteria;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.template.element.CTemplate;
import com.dormetor.kit.template.smart.CSmartWriter;
import com.dormetor.kit.view.CClassTableModel.CClassTableModelMode;
import com.dormetor.kit.view.ui.CTable;
import com.dormetor.ui.Balloon;
import com.dormetor.ui.BalloonMenu;
import com.dormetor.ui.BalloonMenu.BalloonMenuItem;
import com.dormetor.ui.BalloonMenu.BasicSelectableBalloonMenuItem;
import com.dormetor.ui.BalloonMenu.SeparatorBalloonMenuItem;
import com.dormetor.ui.CListModel;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.ReliefBorder;
import com.dormetor.ui.look.SmartLookAndFeel;
import com.dormetor.ui.look.SmartTableCellRenderer;
import com.dormetor.ui.look.SmartThemeListener;
import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Registered as a mouse listener on the table header only, so every mouse callback below refers to
 * header clicks.
 */
public class CListView extends JPanel implements MouseListener {

	CTable table;
	JScrollPane scroll;
	private CListFooter footer;
	public static Border COMMON_LIST_BORDER = Graphe.SHADOW_BORDER;
	private static final int SIZE = 16;
	/**
	 * Shown while the sort is not reversed, because the header renderer picks ascendingIcon only
	 * when reverse is true.
	 */
	private static Icon descendingIcon = UIUtilities.createArrowIcon(SIZE,SIZE,10,3,Resources.getColor("fontColor"),SwingConstants.SOUTH);
	private static Icon ascendingIcon = UIUtilities.createArrowIcon(SIZE,SIZE,12,2,Resources.getColor("fontColor"),SwingConstants.NORTH);
	/**
	 * Takes the same 16 px as the arrows, so header text does not shift when the arrow moves to
	 * another column.
	 */
	private static Icon emptyIcon = UIUtilities.createEmptyIcon(SIZE, SIZE);
	/**
	 * Used only by the composite sort path; sortColumn serves the column-header path.
	 */
	private CField sortField = null;
	private int sortColumn = 0;
	private boolean reverse = false;
	private boolean sortable = false;
	/**
	 * Read by the mouse handlers, while getMode reads the mode stored in the model instead.
	 */
	private CClassTableModelMode mode = CClassTableModelMode.NORMAL;
	private JPopupMenu popup;
	private ListSelectionListener selectionListener;
	private AbstractTableModel model;
	/**
	 * Stored and returned only; nothing in this class reads it.
	 */
	private List<CObject> context;

	/**
	 * Copied into every DefaultCellEditor that getEditor returns; the default of 1 starts editing
	 * on a single click.
	 */
	private int clickCountToStart = 1;
	private JPanel compositeHeader;
	private JButton sortButton;
	private Balloon compositeSortChooser;

	/**
	 * Hands the session's query result for the class to the constructor overload that accepts it.
	 */
	public CListView(CClass cclass) {
		this(CSession.getInstance().query(cclass));
	}

	public CListView(CClassTableModel model ) {
		// Chains to the no-arg constructor first, because setModel needs the table and scroll pane
		// to exist.
		this();
		setModel(model);
	}

	public CListView(CObjectSet set) {
		this();
		setModel(new CClassTableModel(set));
	}

	public CListView(CListModel model) {
		this();
		setModel(model);
	}

	/**
	 * Exports the current selection under CViewFactory.CObjectDataFlavor, for both copy and move.
	 */
	protected TransferHandler createTransfertHandler() {
		TransferHandler handler = new TransferHandler() {
			@Override
			public int getSourceActions(JComponent c) {
				return COPY_OR_MOVE;
			}

			@Override
			protected Transferable createTransferable(JComponent c) {
				return new Transferable() {

					@Override
					public DataFlavor[] getTransferDataFlavors() {
						DataFlavor[] flavors = {CViewFactory.CObjectDataFlavor};
						return flavors;
					}

					@Override
					public boolean isDataFlavorSupported(DataFlavor f) {
						// Compares by identity, so only the exact flavor instance held by
						// CViewFactory is accepted, not an equal copy.
						if(f == CViewFactory.CObjectDataFlavor)
							return true;
						return false;
					}

					@Override
					public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException, IOException {
						// Ignores the requested flavor and returns the selection at the moment of
						// the call, which is null when no row is selected.
						return getSelection();
					}

				};
			}
		};
		return handler;
	}

	public CListView( ) {
		table = new CTable() {
			
			@Override
			public void changeSelection(int rowIndex, int columnIndex,boolean toggle, boolean extend) {
				// Rows that a CListModel reports as not selectable ignore both mouse and keyboard
				// selection; other models always pass through.
				if (model instanceof CListModel) {
					if (((CListModel) model).isRowSelectable(rowIndex))
						super.changeSelection(rowIndex, columnIndex, toggle, extend);
				} else super.changeSelection(rowIndex, columnIndex, toggle, extend);
			}

			@Override
			public TableCellEditor getCellEditor(int row, int col) {
				// A null from getEditor falls back to the table's default editor for the column
				// class.
				TableCellEditor editor = CListView.this.getEditor(row,col);
				return editor!=null?editor:super.getCellEditor(row, col);
			}

			@Override
			public TableCellRenderer getCellRenderer(int row, int col) {
				// getRenderer returns null in this class, so the default renderers apply unless a
				// subclass overrides it.
				TableCellRenderer renderer = CListView.this.getRenderer(row,col);
				return renderer!=null?renderer:super.getCellRenderer(row, col);
			}
		};
		table.setAutoResizeMode(CTable.AUTO_RESIZE_LAST_COLUMN);
		// Installs the single-selection model before anything can attach a selection listener.
		setMultipleSelectionEnabled(false);
		scroll = table.createScroll();
		// sortable starts false, so this call really installs the header renderer; setSortable
		// returns early when the value is unchanged.
		setSortable(true);
		setLayout(new BorderLayout(0, 0));
		setBorder(COMMON_LIST_BORDER);
		scroll.setBorder(new EmptyBorder(0,0,0,0));
		add(scroll, BorderLayout.CENTER);
		setOpaque(false);

		SmartLookAndFeel.addThemeListener(new SmartThemeListener() {
			@Override
			public void themeChanged() {
				table.getTableHeader().setFont(Graphe.TITLE_FONT);
				table.setFont(Graphe.TABLE_TEXT_FONT);
				// Row height is the font size plus 6, e.g. a 12 pt table font gives 18 px rows.
				table.setRowHeight(Graphe.TABLE_TEXT_FONT.getSize()+6);
				table.getTableHeader().setDefaultRenderer(table.getTableHeader().getDefaultRenderer());
				((JComponent) table.getTableHeader().getDefaultRenderer()).setFont(Graphe.TITLE_FONT);
				updateColumnsWidths();
			}

		});

		table.setTransferHandler(createTransfertHandler());
		getTable().getTableHeader().setReorderingAllowed(true);

		getTable().getColumnModel().addColumnModelListener(new TableColumnModelListener() {

			@Override
			public void columnAdded(TableColumnModelEvent e) {
			}

			@Override
			public void columnRemoved(TableColumnModelEvent e) {
			}

			@Override
			public void columnMoved(TableColumnModelEvent e) {
				// Swing fires columnMoved repeatedly while a header is dragged; events where from
				// equals to are skipped, and the others swap the same two positions in the model's
				// displayed field list.
				int from = e.getFromIndex();
				int to = e.getToIndex();
				if(from != to && getModel() instanceof CClassTableModel) {
					CClassTableModel model = (CClassTableModel) getModel();
					List<CField> list = model.getDisplayedFields();
					Collections.swap(list, from, to);
				}
			}

			@Override
			public void columnMarginChanged(ChangeEvent e) {
				// Copies every view column width back into the model, except in composite mode.
				if(getModel() instanceof CClassTableModel && !((CClassTableModel) getModel()).isComposite()) {
					DefaultTableColumnModel cm = (DefaultTableColumnModel) e.getSource();
					for(int i=0;i<cm.getColumnCount();i++) {
						((CClassTableModel) getModel()).setColumnWidth(i, cm.getColumn(i).getWidth());
					}
				}
				
			}

			@Override
			public void columnSelectionChanged(ListSelectionEvent e) {
			}

		});
		table.getTableHeader().addMouseListener(this);
	}

	/**
	 * The renderer is installed even when sorting is switched off; it reads the live sortable
	 * flag, so the icons simply stop being drawn.
	 */
	public void setSortable(boolean sortable) {
		if(sortable==this.sortable)
			return;
		this.sortable = sortable;
		table.setHeaderRenderer(new SmartTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table,Object value, boolean isSelected, boolean hasFocus, int row,int column) {
				SmartTableCellRenderer r = (SmartTableCellRenderer)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				r.setHorizontalTextPosition(LEFT);
				if(CListView.this.sortable) {
					// The sorted column shows a direction arrow and every other column shows the
					// empty icon.
					if (sortColumn == column) {
						r.setIcon(reverse?ascendingIcon:descendingIcon);
					} else {
						r.setIcon(emptyIcon);
					}
				}
				if(getModel() instanceof CClassTableModel) {
					CField f = ((CClassTableModel)getModel()).getField(column);
					if(f!=null) {
						// Only LEFT, RIGHT and CENTER change the alignment; any other value keeps
						// the renderer's default.
						CFieldAlign align = f.getColumnAlign();
						if(align==CFieldAlign.LEFT)
							r.setHorizontalAlignment(SwingConstants.LEFT);
						else if(align==CFieldAlign.RIGHT)
							r.setHorizontalAlignment(SwingConstants.RIGHT);
						else if(align==CFieldAlign.CENTER)
							r.setHorizontalAlignment(SwingConstants.CENTER);
					}
				}
				return r;
			}
		});
	}

	private void createColumnChooser() {
		// Builds the popup only once; later model changes refresh it through updateColumnChooser.
		if(popup==null) {
			popup = new JPopupMenu();
			popup.setInvoker(table.getTableHeader());
			popup.setBackground(Graphe.BACKGROUND);
			popup.setBorder(new ReliefBorder());
			if(model instanceof CClassTableModel) 
				updateColumnChooser();
		}
	}

	/**
	 * Rebuilds the popup with one checkbox per displayable field of the model's class. It does
	 * nothing until createColumnChooser has run, and it casts the model without checking, so
	 * callers must test it first.
	 */
	private void updateColumnChooser() {
		if(popup==null)
			return;
		CClassTableModel m = (CClassTableModel) getModel();
		CClass cclass = m.getCClass();
		popup.removeAll();

		JPanel p = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT));
		p.setOpaque(false);

		if(cclass!=null) {
			for(int i = 0;i<cclass.getFieldCount();i++) {
				final CField field = cclass.getField(i);
				if(m.isFieldDisplayable(field)) {
					JCheckBox cb = new JCheckBox(field.getName());
					// The item listener toggles visibility on each state change, so the checkbox
					// must start in step with isFieldDisplayed.
					cb.setSelected(m.isFieldDisplayed(field));
					cb.addItemListener(new ItemListener() {
						@Override
						public void itemStateChanged(ItemEvent e) {
							((CClassTableModel) getModel()).toggleFieldVisibility(field);
						}
					});
					p.add(cb);
				}
			}
		}

		// Up to 20 checkboxes go straight into the popup; 21 or more go into a scroll pane fixed
		// at 500 px high.
		if(p.getComponentCount()<=20)
			popup.add(p);
		else {
			JScrollPane scroll = new JScrollPane(p) {
				@Override
				public Dimension getPreferredSize() {
					return new Dimension(super.getPreferredSize().width,500);
				}
			};
			scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroll.setBorder(null);
			scroll.setOpaque(false);
			scroll.getViewport().setOpaque(false);
			popup.add(scroll);
		}
	}



	public boolean isSortable() {
		return sortable;
	}

	public JScrollPane getScrollPane() {
		return scroll;
	}

	public ListSelectionModel getSelectionModel() {
		return table.getSelectionModel();
	}

	@Override
	public Dimension getPreferredSize() {
		// Asks for the table's full preferred width plus the border insets, so all columns fit
		// without horizontal scrolling; the height comes from the layout.
		Dimension dim = new Dimension(table.getPreferredSize().width,super.getPreferredSize().height);
		Insets insets = getInsets();
		dim.width += insets.left+insets.right; 
		return dim;
	}

	/**
	 * Composite sort path: records the field and direction but leaves sortColumn alone and does
	 * not repaint the header.
	 */
	public void sort(CField sortField,boolean reverse) {
		this.sortField = sortField;
		this.reverse = reverse;
		if(table.getModel() instanceof CClassTableModel)
			((CClassTableModel)table.getModel()).sort(sortField, reverse);
	}

	/**
	 * Header sort path: the repaint moves the arrow icon to the new column.
	 */
	public void sort(int col,boolean reverse) {
		sortColumn = col;
		this.reverse = reverse;
		if(table.getModel() instanceof CClassTableModel)
			((CClassTableModel)table.getModel()).sort(sortColumn, reverse);
		table.getTableHeader().repaint();
	}

	public int getSortColumn() {
		return sortColumn;
	}

	public boolean isSortReverse() {
		return reverse;
	}

	/**
	 * Builds a fresh editor per call from the column's field and the row's object. Other models
	 * get null, so the table default applies.
	 */
	public TableCellEditor getEditor(int row,int col) {
		if(model instanceof CClassTableModel) {
			CField field = ((CClassTableModel)model).getField(col);
			CObject obj = ((CClassTableModel)model).getObject(row); 
			TableCellEditor editor = CViewFactory.createCellEditor(field, obj);
			if(editor instanceof DefaultCellEditor)
				((DefaultCellEditor)editor).setClickCountToStart(getClickCountToStart());
			return editor;
		}

		return null;
	}

	public TableCellRenderer getRenderer(int row,int col) {
		return null;
	}

	/**
	 * Replaces the whole selection model, so the current selection is dropped. The single listener
	 * is moved from the old model onto the new one.
	 */
	public void setMultipleSelectionEnabled(boolean enabled) {
		if(selectionListener!=null)
			table.getSelectionModel().removeListSelectionListener(selectionListener);
		DefaultListSelectionModel sel = null;
		if(enabled) {
			sel = new DefaultListSelectionModel();
			sel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			// With this override, a selected row index stays fixed when rows are inserted above
			// it.
			sel = new DefaultListSelectionModel() {
				// rows inserted into the model do not shift or extend the selection
				@Override
				public void insertIndexInterval(int index, int length, boolean before) {
				}
			};
			sel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		table.setSelectionModel(sel);
		if(selectionListener!=null)
			table.getSelectionModel().addListSelectionListener(selectionListener);
	}

	public void setModel(CObjectSet set) {
		setModel(new CClassTableModel(set));
	}

	public TableModel getModel() {
		return table.getModel();
	}

	/**
	 * Runs the table's own "selectPreviousRow" action, so this behaves exactly like the table's
	 * previous-row key binding.
	 */
	public void selectPrev() {
		Action action = getTable().getActionMap().get("selectPreviousRow");
		ActionEvent e = new ActionEvent(getTable(), ActionEvent.ACTION_PERFORMED, (String) action.getValue(Action.NAME));
		action.actionPerformed(e);
	}
	
	/**
	 * Same as selectPrev, using the table's "selectNextRow" action.
	 */
	public void selectNext() {
		Action action = getTable().getActionMap().get("selectNextRow");
		ActionEvent e = new ActionEvent(getTable(), ActionEvent.ACTION_PERFORMED, (String) action.getValue(Action.NAME));
		action.actionPerformed(e);
	}

	public void setModel(AbstractTableModel model) {
		// The old CClassTableModel is disposed, and its mode is copied to the new one, before the
		// new model is installed.
		if(this.model instanceof CClassTableModel) {
			((CClassTableModel)this.model).dispose();
			if(model instanceof CClassTableModel)
				((CClassTableModel)model).setMode(((CClassTableModel)this.model).getMode());
		}
		if(model instanceof CClassTableModel) {
			CClassTableModel mm = (CClassTableModel) model;
			// Classes are compared by identity; with the same class the user's column choice is
			// kept and the current sort column and direction are reused.
			if(this.model instanceof CClassTableModel && ((CClassTableModel)this.model).getCClass()==mm.getCClass())
				mm.setDisplayedFields(((CClassTableModel)this.model).getDisplayedFields());
			else if(mm.getCClass()!=null && mm.getCClass().getSortCriteria()!=null) {
				SortCriteria sortCriteria = mm.getCClass().getSortCriteria();
				// When the class's sort field is hidden, sorting falls back to column 0 ascending.
				if(mm.isFieldDisplayed(sortCriteria.field)) {
					sortColumn =mm.getColumn(sortCriteria.field);
					reverse = sortCriteria.reverse;
				} else {
					sortColumn=0;
					reverse = false;
				}
			} else {
				sortColumn=0;
				reverse = false;
			}

			// Sorting happens before table.setModel, so the first paint already shows sorted rows.
			if(sortable)
				mm.sort(sortColumn, reverse);
			if(footer!=null)
				footer.setObjects(mm.getCObjectSet());
		}
		// Must be assigned before updateColumnChooser and updateColumnsWidths, which read this
		// field.
		this.model = model;
		table.setModel(model);
		if(model instanceof CClassTableModel) {
			updateColumnChooser();
		}

		// Widths are only recomputed when the table rebuilds its columns from the model; otherwise
		// the existing columns keep theirs.
		if(table.getAutoCreateColumnsFromModel())
			updateColumnsWidths();

		if(model instanceof CClassTableModel) {
			if(getMode()==CClassTableModelMode.COMPOSITE) {
				scroll.setColumnHeaderView(createCompositeHeader());
			}
		}
	}

	public void setCompositeMode(CClassCompositeCellRenderer compositeRenderer) {
		setMode(CClassTableModelMode.COMPOSITE, compositeRenderer);
	}
	
	public void setMode(CClassTableModelMode mode) {
		setMode(mode, null);
	}
	
	public void setMode(CClassTableModelMode mode, CClassCompositeCellRenderer r) {
		// Returns early when the mode is unchanged and either no renderer is given or the given
		// one is already installed.
		if(this.mode==mode && (r==null || getTable().getDefaultRenderer(CObject.class)==r))
			return;
		this.mode = mode;
		// Captured before the model's mode changes, then restored object by object at the end,
		// because row positions may differ afterwards.
		List selection = getSelection();
		table.setCustomTableHeader(null);
		if(mode == CClassTableModelMode.NORMAL) {
			((CClassTableModel)getModel()).setMode(CClassTableModelMode.NORMAL);
			getTable().setRowHeight(Graphe.TABLE_TEXT_FONT.getSize()+6);
			scroll.setColumnHeaderView(table.getTableHeader());
		} else if(mode == CClassTableModelMode.FULL) {
			((CClassTableModel)getModel()).setMode(CClassTableModelMode.FULL);
			getTable().setRowHeight(Graphe.TABLE_TEXT_FONT.getSize()+6);
		} else if(mode == CClassTableModelMode.COMPOSITE) {
			getTable().setDefaultRenderer(CObject.class,r);
			if(getModel() instanceof CClassTableModel)
				((CClassTableModel)getModel()).setMode(CClassTableModelMode.COMPOSITE);
			// With a template, the row height is measured by the renderer; without one, rows are
			// fixed at 40 px.
			if(r.getTemplate()!=null)
				updateRowHeight();
			else getTable().setRowHeight(40);
			if(r.getTemplate()!=null) {
				if(r.getTemplate().getHeader()!=null) {
					// Writes the template header with a null object into a CSmartWriter, giving a
					// static component that replaces the column header.
					CSmartWriter w = new CSmartWriter();
					r.getTemplate().getHeader().write(w, (CObject) null);
					JComponent header = w.getView();
					header.setOpaque(true);
					header.setBackground(Color.white);
					header.setBorder(new MatteBorder(0,0,2,0,Graphe.MENU_COLOR));
					table.setCustomTableHeader(header);
					scroll.setColumnHeaderView(header);
				} else {
					Component header = createCompositeHeader();
					table.setCustomTableHeader(header);
					scroll.setColumnHeaderView(header);
				}
			} else scroll.setColumnHeaderView(null);
		}
		// The upper-right corner renderer is built with false in NORMAL and FULL and with true in
		// COMPOSITE.
		if(mode==CClassTableModelMode.NORMAL || mode==CClassTableModelMode.FULL)
			scroll.setCorner(JScrollPane.UPPER_RIGHT_CORNER, new SmartTableCellRenderer(false));
		else scroll.setCorner(JScrollPane.UPPER_RIGHT_CORNER, new SmartTableCellRenderer(true));
		if(selection != null) {
			for(Object o:selection ) {
				int index = ((CClassTableModel)model).indexOf((CObject) o);
				getSelectionModel().addSelectionInterval(index, index);
			}
			repaint();
		}
	}


	@Override
	public void updateUI() {
		// JPanel's constructor calls updateUI before this class's field initializers run; mode is
		// then still null, so updateRowHeight does nothing on that first call.
		super.updateUI();
		updateRowHeight();
		revalidate();
		repaint();
	}
	
	/**
	 * Returns null when the default CObject renderer is not a composite renderer; the cast failure
	 * is caught for that.
	 */
	public CTemplate getTemplateWriter() {
		try {
			CClassCompositeCellRenderer r = (CClassCompositeCellRenderer) getTable().getDefaultRenderer(CObject.class);
			return r.getTemplate();
		}catch (ClassCastException e)
		{
			return null;
		}
	}

	/**
	 * Measures the first row, or a new empty object of the class when the table is empty, so the
	 * height is known before data arrives.
	 */
	public void updateRowHeight() {
		if(mode == CClassTableModelMode.COMPOSITE) {
			CClassTableModel m = (CClassTableModel) getModel();
			CObject obj = null;
			if(m.getRowCount()>0)
				obj= m.getObject(0);
			else
				obj = new CObject(m.getCClass());
			CClassCompositeCellRenderer r = (CClassCompositeCellRenderer) getTable().getDefaultRenderer(CObject.class);
			int h = r.getRowHeight(obj);
			table.setRowHeight(h);
		}
	}

	private Component createCompositeHeader() {
		if(compositeHeader==null) {
			// Built once and reused. paintComponent fills it light gray with a 1 px gray line at
			// the bottom, so the white background set below is never painted.
			compositeHeader = new JPanel(new BorderLayout()) {
				@Override
				public void paintComponent(Graphics g) {
					Color color = g.getColor();
					g.setColor(Graphe.LIGHT_GRAY_COLOR);
					g.fillRect(0, 0,getWidth(),getHeight());
					g.setColor(Graphe.GRAY_COLOR);
					g.fillRect(0,getHeight()-1, getWidth(), 1);
					g.setColor(color);
				}
			};
			compositeHeader.setBorder(new EmptyBorder(2,0,2,0));
			sortButton = UIUtilities.createNiceButton("trier par");
			if(Graphe.FLAT)
				sortButton.setContentAreaFilled(false);
			sortButton.setIcon(Resources.getIcon("img/arrowDown.png"));
			sortButton.setBorder(new EmptyBorder(2,5,2,5));
			sortButton.setHorizontalTextPosition(SwingConstants.LEFT);
			sortButton.setFont(Graphe.TEXT_FONT_SMALL);
			compositeHeader.setBackground(Color.white);
			compositeHeader.add(sortButton,BorderLayout.EAST);
			sortButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					displayCompositeSortChooser(sortButton);
				}
			});
		}
		return compositeHeader;
	}

	/**
	 * Throws for any other model type; toString checks the type first so it never throws here.
	 */
	public CClassTableModelMode getMode() {
		if(!(model instanceof CClassTableModel))
			throw new IllegalStateException("model is not a CClassTableModel, cannot use getMode");
		return ((CClassTableModel)model).getMode();
	}

	@Override
	public String toString() {
		CClassTableModelMode mode = model instanceof CClassTableModel?getMode():null;
		return getClass().getName() + "[mode=" +mode+ ",model=" +getModel()+"]";
	}

	/**
	 * Column width is a character count times the width of 'n' in the table font, but at least the
	 * header text width plus 4. E.g. 'n' = 7 px and 10 characters gives 70; a 30 px header gives
	 * 34; max is 70, plus 22 when sortable gives 92. Composite mode returns before touching any
	 * column.
	 */
	protected void  updateColumnsWidths()
	{
		if(model==null)
			return;
		if(this.toString().contains("class=Mandat"))
			System.out.println("dd");
		int w = Toolkit.getDefaultToolkit().getFontMetrics(Graphe.TABLE_TEXT_FONT).charWidth('n');
		int cols = model.getColumnCount();
		FontMetrics headerMetrics =  Toolkit.getDefaultToolkit().getFontMetrics(Graphe.TITLE_FONT);
		for(int i = 0;i<cols;i++)
		{
			int width = 0;
			if(model instanceof CListModel) {
				width = w*((CListModel)model).getColumnSize(i);
			} else {
				if(((CClassTableModel)model).getMode()==CClassTableModelMode.COMPOSITE)
					return;
				width = ((CClassTableModel)model).getColumnWidth(i);
				width = w*((CClassTableModel)model).getFieldColumns(i);
			}
			String cname = model.getColumnName(i);
			width = Math.max(width, headerMetrics.stringWidth(cname)+4);
			if(width>0)
			{
				// The extra 22 px leaves room for the 16 px sort icon; without sorting, 6 px of
				// padding is added.
				width += isSortable()?22:6;
				// CListModel columns cannot shrink below the computed width, while
				// CClassTableModel columns can shrink to 30 px.
				table.getColumnModel().getColumn(i).setMinWidth(model instanceof CListModel?width:30);
				table.getColumnModel().getColumn(i).setPreferredWidth(width);
				if(model instanceof CClassTableModel) {
					boolean fixedColumnWidth = ((CClassTableModel)model).isFixedColumnWidth(i);
					// Fixed-width columns are also capped at the computed width, so they cannot
					// grow.
					if(fixedColumnWidth)
						table.getColumnModel().getColumn(i).setMaxWidth(width);
				}
			}
		}
	}

	public CTable getTable() {
		return table;
	}

	/**
	 * Only one listener is allowed, because this field is what setMultipleSelectionEnabled moves
	 * onto each new selection model.
	 */
	public void addListSelectionListener(ListSelectionListener listener) {
		if(selectionListener!=null)
			throw new IllegalStateException("already one ListSelectionListener");
		selectionListener = listener;
		table.getSelectionModel().addListSelectionListener(listener);
	}

	public void setNumRowVisible(int rows) {
		table.setVisibleRowCount(rows);
	}

	public void setShowHorizontalLines(boolean enabled) {
		table.setShowHorizontalLines(enabled);
	}

	/**
	 * Valid only in single-selection mode; returns the selected row's value, or null when nothing
	 * is selected.
	 */
	public Object getSingleSelection() {
		if(table.getSelectionModel().getSelectionMode()!=ListSelectionModel.SINGLE_SELECTION)
			throw new IllegalStateException("getSingleSelection cannot be called if multi selection is enabled");
		List<Object> selection = getSelection();
		if(selection==null)
			return null;
		return selection.get(0);
	}
	
	/**
	 * Returns null, not an empty list, when there is no model or no selection. Rows are scanned in
	 * model order; a CClassTableModel gives row objects, and other models give column 0 values.
	 */
	public List getSelection() {
		if (model == null)
			return null;
		ListSelectionModel sm = table.getSelectionModel();
		if (sm.isSelectionEmpty()) {
			return null;
		}
		
		List selection= (model instanceof CClassTableModel) ? new ArrayList<CObject>() :new ArrayList();
		int count = model.getRowCount();
		for (int i = 0; i < count; i++) {
			if (sm.isSelectedIndex(i)) {
				if (model instanceof CClassTableModel) {
					selection.add(((CClassTableModel)model).getObject(i));
				} else {
					selection.add(model.getValueAt(i, 0));
				}
			}
		}

		return selection;
	}
	
	/**
	 * Clears the selection first; objects not found in the model are skipped. The model is cast
	 * without checking.
	 */
	public void setSelection(List<CObject> selection) {
		table.getSelectionModel().clearSelection();
		for(CObject obj:selection) {
			int index = ((CClassTableModel)model).indexOf(obj);
			if(index!=-1)
				table.getSelectionModel().addSelectionInterval(index, index);
		}
	}

	/**
	 * Returns the lead index, which in multiple selection is the last row touched rather than the
	 * whole selection, and -1 when there is none.
	 */
	public int getSelectedIndex() {
		return table.getSelectionModel().getLeadSelectionIndex();
	}

	public void select(int index) {
		// An index of -1 or an empty model clears the selection; otherwise the row is selected and
		// scrolled into view.
		if (getModel().getRowCount() == 0 || index == -1) { 
			table.getSelectionModel()
					.clearSelection();
		} else {
			table.getSelectionModel()
					.setSelectionInterval(index, index);
			Rectangle r = table.getCellRect(index, 0, true); 	
			table.scrollRectToVisible(r);
		}
	}

	public void selectAll() {
		table.selectAll(); 
	}
	
	/**
	 * Matches rows by identity, scanning from the bottom, so a duplicate's last occurrence wins.
	 * An object not found gives -1, which clears the selection; other model types are left
	 * untouched.
	 */
	public void select(CObject obj) {
		int index = -1;
		if(table.getModel() instanceof CClassTableModel) {
			CClassTableModel model = ((CClassTableModel)table.getModel());
			for(int i=model.getRowCount()-1;i>=0;i--) {
				if(model.getObject(i)==obj) {
					index = i;
					break;
				}
			}
			select(index);
		}
	}

	public void makeSelectionVisible() {
		int index = getSelectedIndex();
		if(index!=-1) {
			// Only the rectangle's y is used; the viewport moves so the selected row is at the
			// top.
			final Rectangle rect = table.getCellRect(index, index, true);
			// Deferred so that any pending layout from a model change finishes before the position
			// is set.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					scroll.getViewport().setViewPosition(new Point(0,rect.y));
				}
			});
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Composite mode ignores clicks because mousePressed already opened the sort balloon.
		if(mode== CClassTableModelMode.COMPOSITE)
			return;
		if (e.getButton() == MouseEvent.BUTTON1) {
			int col = table.columnAtPoint(e.getPoint());
			boolean reverse = false;
			// Clicking the sorted column flips the direction; any other column starts unreversed.
			if (col == sortColumn) {
				reverse = !this.reverse;
			}
			sort(col, reverse);
		}
	}

	private void displayCompositeSortChooser(Component headerView) {
		// The balloon is built on first use and reused, so later changes to the model's fields are
		// not reflected.
		if(compositeSortChooser==null)
			compositeSortChooser = createCompositeSortChooser(headerView);
		compositeSortChooser.showBalloon(headerView);
	}

	private Balloon createCompositeSortChooser(Component headerView) {
		CClass cclass = ((CClassTableModel) getModel()).getCClass();
		// Uses the fields tagged COMPOSITE_SORT, or, when there are none, every field tagged TABLE
		// or DISPLAYABLE.
		List<CField> fields = cclass.getFieldsWithTag(Tag.COMPOSITE_SORT);
		if(fields.size()==0) {
			List<CField> all = cclass.getAllFields();
			for(CField f:all) {
				if(f.hasTag(Tag.TABLE) || f.hasTag(Tag.DISPLAYABLE))
					fields.add(f);
			}
		}

		final List<BalloonMenuItem> items = new ArrayList<BalloonMenuItem>();

		// Field items are added first and in list order, so an item's index in items equals its
		// field's index in fields.
		for(final CField field:fields) {
			BasicSelectableBalloonMenuItem item = new BasicSelectableBalloonMenuItem(field.getName()) {
				@Override
				public boolean isSelected() {
					if(field == sortField)
						return true;
					return false;
				}
			};
			items.add(item);
		}
		// The direction items start unselected, and choosing one only sets reverse.
		final BasicSelectableBalloonMenuItem ascending = new BasicSelectableBalloonMenuItem("Croissant");
		final BasicSelectableBalloonMenuItem descending = new BasicSelectableBalloonMenuItem("Décroissant");
		items.add(new SeparatorBalloonMenuItem());
		items.add(ascending);
		items.add(descending);
		BalloonMenu balloon = new BalloonMenu(headerView,items) {
			@Override
			protected void itemSelected(BalloonMenuItem item) {
				if(item==ascending) {
					CListView.this.reverse = false;
					ascending.setSelected(true);
					descending.setSelected(false);
				}
				else if(item==descending) {
					CListView.this.reverse = true;
					ascending.setSelected(false);
					descending.setSelected(true);
				}
				else {
					int index = items.indexOf(item);
					CListView.this.sortField = fields.get(index);
				}
				// If a direction is chosen before any field, the direction is stored and no sort
				// runs.
				if(CListView.this.sortField==null)
					return;
				CListView.this.sortButton.setText("Trier par "+CListView.this.sortField.getName());
				CListView.this.sort(CListView.this.sortField, CListView.this.reverse);
			}
		};
		balloon.setArrowAlign(Balloon.ArrowAlign.MIDDLE);
		balloon.setPaint(Color.white);
		return balloon;
	}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {
		// Composite mode opens the sort balloon on press; otherwise the press is checked as a
		// popup trigger, which some platforms raise on press and others on release.
		if(mode==CClassTableModelMode.COMPOSITE)
			displayCompositeSortChooser((Component) e.getSource());
		else displayColumnChooserPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		displayColumnChooserPopup(e);
	}

	private void displayColumnChooserPopup(MouseEvent e) {
		// The popup is created even in composite mode, but only shown in the other modes.
		createColumnChooser();
		if(mode==CClassTableModelMode.COMPOSITE) 
			return;
		if(e.isPopupTrigger()) {
			Point p = new Point();
			SwingUtilities.convertPointToScreen(p, table.getTableHeader());
			// Adds the header's screen origin to the event offset, because setLocation takes
			// screen coordinates.
			popup.setLocation(e.getX()+p.x, p.y + e.getY());
			popup.setVisible(true);
		}
	}

	public void setContext(List<CObject> context) {
		this.context = context;
	}

	public List<CObject> getContext() {
		return context;
	}

	/**
	 * Needs a CClassTableModel already installed; switches to composite mode with a renderer built
	 * from the class and the template text.
	 */
	public void setTemplate(String template) {
		if(!(getModel() instanceof CClassTableModel))
			throw new CException("Model must be set before setting template");
		CClass cclass = ((CClassTableModel) getModel()).getCClass();
		setMode(CClassTableModelMode.COMPOSITE, new CClassCompositeCellRenderer(cclass, template));
	}

	/**
	 * Removes any previous footer, then feeds the new one the current object set; setModel
	 * refreshes it later.
	 */
	public void setFooter(CListFooter footer) {
		if(this.footer!=null)
			remove(this.footer);
		this.footer = footer;
		add(footer,BorderLayout.SOUTH);
		if(getModel() instanceof CClassTableModel)
			footer.setObjects(((CClassTableModel) getModel()).getCObjectSet());
	}

	public void reload() {
		// Fires a full data change so every row is redrawn; the cast assumes the model is an
		// AbstractTableModel.
		TableModel model = getTable().getModel();
		((AbstractTableModel)model).fireTableDataChanged();
		repaint();
	}

	public int getClickCountToStart() {
		return clickCountToStart;
	}

	/**
	 * Only affects editors created after this call, since getEditor reads the value each time it
	 * builds one.
	 */
	public void setClickCountToStart(int clickCountToStart) {
		this.clickCountToStart = clickCountToStart;
	}
}
