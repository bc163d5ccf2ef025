/*
 * Shows the engine's objects as an expandable tree in a CGroupView, with one node per engine
 * object and one child row per field. A search box filters the field rows, and dragging a row
 * hands out the field's prefixed name as a string. updateLabels rebuilds the whole model from a
 * freshly instantiated provider and can put a rubrique first. Once a live provider is set through
 * setPayeProvider, a second column shows each field's current value read from that provider's
 * engine, and a value that differs from the first one read turns green. The search text is shared
 * state that every EngineObjectGroup reads while the tree is displayed.
 */
package com.dormetor.ext.paye.ui;

import com.dormetor.ext.paye.EngineObject;
import com.dormetor.ext.paye.PayeEngineException;
import com.dormetor.ext.paye.util.PayeEngineProvider;
import com.dormetor.kit.model.CGroup;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.view.CGroupView;
import com.dormetor.kit.view.CGroupViewRenderer;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.DndManager;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.SearchField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class EngineObjectsNavigator extends JPanel
{
	/**
	 * Instantiated anew on every updateLabels call only to list the engine objects; live values
	 * come from the provider field instead.
	 */
	private Class<? extends PayeEngineProvider> payeEngineProviderClass;
	
	private String rubriqueClass;
	private String parametresField;
	private String idParametreField;

	private CGroupView fieldsView;
	private CGroup fieldsModel;
	
	/**
	 * Rebuilt on each updateLabels call as each engine object followed by its EngineFields, in
	 * reverse list order because the build loop runs backwards.
	 */
	private List<Object> entries;
	/**
	 * Null until setPayeProvider is called; while it is null the view has one column and
	 * EngineField.getValue returns "v" without touching any engine.
	 */
	private PayeEngineProvider provider;
	
	private SearchField searchField;
	/**
	 * Null when the box is empty, which turns filtering off in EngineObjectGroup; any other value
	 * filters field rows by case-insensitive substring.
	 */
	private String searchText;
	
	@SuppressWarnings("serial")
	public EngineObjectsNavigator(Class<? extends PayeEngineProvider> payeEngineProviderClass, String rubriqueClass, String parametresField, String idParametreField)
	{
		this.payeEngineProviderClass = payeEngineProviderClass;
		this.rubriqueClass = rubriqueClass;
		this.parametresField = parametresField;
		this.idParametreField = idParametreField;
		
		fieldsView = new CGroupView("Variables", null);
		fieldsView.getTable().setBorder(null);
		fieldsView.setBorder(Graphe.BIG_SHADOW_BORDER);
		fieldsView.setRootDisplayed(false);
		fieldsView.setColumnCount(2);
		fieldsView.getScroll().setBorder(new EmptyBorder(0, 0, 0, 0));
		fieldsView.setRenderer(new CGroupViewRenderer(fieldsView) {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				Component r = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// Column 0 of the same row holds the group, so the value column can be colored by
				// whether that row's field has changed since its first reading.
				Object sel = fieldsView.getTable().getModel().getValueAt(row, 0);
				if (sel instanceof FieldGroup && ((FieldGroup) sel).field.hasChanged() && column == 1)
					r.setForeground(Color.green.darker());
				else
					r.setForeground(Graphe.TABLE_TEXT_COLOR);
				return r;
			}
		});
		
		
		searchField = new SearchField();
		searchField.setPlaceHolder("recherche");
		searchField.setSmallMode();
		searchField.setBorder(new CompoundBorder(new EmptyBorder(0, 0, 0, 0), new MatteBorder(1, 0, 0, 0, Color.lightGray)));
		searchField.getTextField().setBorder(new EmptyBorder(2, 3, 2, 3));
		searchField.setBackground(Color.white);
		searchField.setOpaque(true);
		searchField.setPainter(null);
		searchField.removeAll();
		searchField.setLayout(new BorderLayout());
		searchField.add(searchField.getTextField(), BorderLayout.CENTER);
		searchField.add(searchField.getCancelButton(), BorderLayout.EAST);
		searchField.addSearchFieldListener(new SearchField.SearchFieldListener() {
			@Override public void textChanged(SearchField searchField)
			{
				searchText = searchField.getText();
				// An empty string is stored as null so that EngineObjectGroup treats an empty box
				// as no filter.
				searchText = searchText.length() == 0 ? null : searchText;
				System.out.println("searchtext=" + searchText);
				searchField.repaint();
				// Reassigning the same model makes the view query getGroupsFlat again, which
				// applies the new filter.
				fieldsView.setGroup(fieldsModel);
			}
		});
		DndManager.registerDragSupport(fieldsView.getTable(), new DndManager.DragSupport()
		{
			CLabel label = new CLabel();
			@Override public boolean startDrag()
			{
				// Only field rows can start a drag; getName relies on this when it casts the
				// selected row to FieldGroup.
				int index = fieldsView.getSelectedIndex();
				fieldsView.getGroup(index);
				Object sel = fieldsView.getTable().getModel().getValueAt(index, 0);
				return sel instanceof FieldGroup;
			}
			
			@Override public Transferable getTransferable()
			{
				return new DndManager.BasicTransferable(DataFlavor.stringFlavor) {
					@Override public Object getData()
					{
						// The dropped text is the field's prefixed name, for example "temp.x" for
						// a field x of a VariablesTemporaires object.
						return getName();
					}
				};
			}
			
			private String getName()
			{
				int index = fieldsView.getSelectedIndex();
				FieldGroup fg = (FieldGroup) fieldsView.getTable().getModel().getValueAt(index, 0);
				return fg.field.getDropName();
			}
			
			@Override public Image getDragImage(Point offset)
			{
				System.out.println("ask drag image, offset=" + offset);
				label.setText(getName());
				label.setSize(label.getPreferredSize());
				offset.y = 0;
				offset.x = 0;
				return DndManager.createDragImage(label);
			}
		});
		
		setLayout(new BorderLayout());
		add(fieldsView, BorderLayout.CENTER);
		fieldsView.add(searchField, BorderLayout.SOUTH);
		updateLabels();

	}
	
	public void updateLabels()
	{
		updateLabels(null);
	}
	
	public void updateLabels(CObject rubrique)
	{
		entries = new ArrayList<Object>();
		
		// This reads the provider field, not the local variable declared below, so the column
		// count reflects whether setPayeProvider has supplied a live provider.
		fieldsView.setColumnCount(provider == null ? 1 : 2);
		
		PayeEngineProvider provider = null;
		try
		{
			// A fresh provider is created on each call; newInstance needs an accessible
			// no-argument constructor, and any failure is rethrown as PayeEngineException.
			provider = payeEngineProviderClass.newInstance();
		} 
		catch (Exception e)
		{
			throw new PayeEngineException("unable to instanciate PayeEngineProvider", e);
		}
		
		provider.prepareEngine();
		List<EngineObject> objects = provider.listEngineObjects();
		fieldsModel = new CGroup("root");
		
		if (rubrique != null)
		{
			EngineObject rub = provider.createRubrique(null, rubrique);
			// The rubrique, built by the provider from the CObject, is inserted at index 0 so it
			// appears above the other objects; this changes the list the provider returned.
			objects.add(0, rub);
		}

		// Walking backwards while inserting each group at index 0 keeps the tree in list order:
		// for [A, B, C], C goes in first, then B before it, then A, giving A, B, C.
		for (int i = objects.size() - 1; i >= 0; i--)
		{
			EngineObject object = objects.get(i);
			CGroup gobject = new EngineObjectGroup(object);
			fieldsModel.addGroup(gobject, 0);
			entries.add(object);
			for (final String field : object.getFields())
			{
				final EngineField entry = new EngineField(object, field);
				entries.add(entry);
				CGroup fgroup = new FieldGroup(entry) {
					// The value text is recomputed through EngineField.getValue on each call,
					// whatever the column, so every repaint polls the engine.
					public String getValue(int col)
					{
						return entry.getValue().toString();
					}
				};
				fgroup.setEditable(false);
				gobject.addGroup(fgroup);
			}
		}
		fieldsView.setGroup(fieldsModel);
		
		// Only with a live provider, and then the value column is kept narrow and without a
		// header.
		if (fieldsView.getColumnCount() == 2)
		{
			fieldsView.getTable().getColumnModel().getColumn(1).setPreferredWidth(20);
			fieldsView.getTable().getColumnModel().getColumn(1).setHeaderValue("");
		}
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		// The width is fixed at 120 pixels; only the height follows the layout.
		return new Dimension(120, super.getPreferredSize().height);
	}
		
		
	

	/**
	 * The provider is stored before the rebuild so updateLabels sees it and switches to two
	 * columns.
	 */
	public void setPayeProvider(PayeEngineProvider provider)
	{
		this.provider = provider;
		updateLabels();
	}
	
	/**
	 * One field of one engine object; it remembers the first non-null value read so that later
	 * readings can flag a change.
	 */
	private class EngineField
	{
		private EngineObject object;
		private String objectName;
		private String field;
		private boolean changed = false;
		private Object value;
		
		private EngineField(EngineObject object, String field)
		{
			this.object = object;
			// Live objects are matched by simple class name, not by instance, because the tree is
			// built from a different provider instance than the live one.
			this.objectName = object.getClass().getSimpleName();
			this.field = field;
		}
		
		private boolean hasChanged()
		{
			return this.changed;
		}
		
		public Object getValue()
		{
			// Without a live provider nothing is read and the literal "v" is returned.
			if (provider != null)
				{
					Object newVal = null;
					// Sources are checked in this order: the engine's next rubrique, its last
					// ligne, then every engine object. A later match overwrites an earlier one, so
					// an engine object with the same class name wins.
					EngineObject rubrique = provider.getEngine().getNextRubrique();
					EngineObject ligne = provider.getEngine().getLastLigne();
					if (rubrique != null && rubrique.getClass().getSimpleName().equals(this.objectName))
					{
						newVal = rubrique.getProperty(this.field);
						System.out.println("val rubrique=" + newVal);
					}
					else if (ligne != null  && ligne.getClass().getSimpleName().equals(this.objectName))
					{
						newVal = ligne.getProperty(this.field);
						System.out.println("val ligne=" + newVal);
					}
					List<EngineObject> objects = provider.getEngineObjects();
					if (objects != null)
						for (EngineObject o : objects)
							if (o.getClass().getSimpleName().equals(this.objectName))
							{	
								newVal = o.getProperty(this.field);
								System.out.println("val=" + newVal);
							}
							
					// The first non-null reading becomes the baseline. Once a later reading
					// differs, changed stays true for the life of this EngineField, which
					// updateLabels replaces on every rebuild.
					if (this.value == null) this.value = newVal;
					if (newVal != null && !newVal.equals(value))
					{
						System.out.println("value changed, old=" + this.value + " new=" + newVal);
						this.changed = true;
					}
					// A null reading is shown as an empty string, so the renderer's toString call
					// never gets null.
					return newVal == null ? "" : newVal;
				}
			
			return "v";
		}
		
		public String getDropName()
		{
			// The prefix comes from the object itself, for example "temp." from
			// VariablesTemporaires.
			return object.getPrefix() + field;
		}
		
		@Override
		public String toString()
		{
			return field;
		}
	}
	
	/**
	 * Tree row for one field, named after the field so that the search matches field names; the
	 * renderer and the drag code reach the EngineField through this row.
	 */
	private class FieldGroup extends CGroup
	{
		private EngineField field;
		private FieldGroup(EngineField field)
		{
			super(field.field);
			this.field = field;
		}
	}
	
	private class EngineObjectGroup extends CGroup
	{
		private EngineObject object;
		private List<CGroup> match = new ArrayList<CGroup>();
		
		/**
		 * Expandable header row for one engine object, labelled with its simple class name; it
		 * cannot be selected or edited.
		 */
		private EngineObjectGroup(EngineObject object)
		{
			super(object.getClass().getSimpleName());
			this.object = object;
			this.setExpandable(true);
			this.setSelectable(false);
			this.setEditable(false);
		}
		
		// Filters the child groups by the current search text
		@Override
		public List<CGroup> getGroupsFlat(boolean withRoot)
		{
			// With no children, only the group itself is returned, and only when withRoot is set;
			// the search text plays no part.
			if (this.groups == null)
			{
				List<CGroup> l = new ArrayList();
				if (withRoot)
					l.add(this);
				return l;
			}
			
			List<CGroup> sg = super.getGroupsFlat(withRoot);
			if (searchText != null)
			{
				match.clear();
				// The first element is taken as the root and is kept whatever the search text.
				if (withRoot)
					match.add(sg.get(0));
				
				for (int i = (withRoot ? 1 : 0); i < sg.size(); i++)
				{
					CGroup g = sg.get(i);
					// Case-insensitive substring match: searching "TAUX" keeps rows named
					// tauxSalarial and tauxPatronal and drops base.
					if (g.getName().toLowerCase().contains(searchText.toLowerCase()))
						match.add(g);
				}
				// The same match list is cleared and reused on each call, so the list returned
				// here changes at the next filtered call.
				return match;
			}
			else
				return sg;
		}
		
		@Override
		public int getGroupCount()
		{
			// Under a search this is the size left by the last getGroupsFlat call, so it is
			// current only after getGroupsFlat has run with the present text.
			return searchText == null ? super.getGroupCount() : match.size();
		}	
	}

}
