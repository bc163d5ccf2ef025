/*
 * Builds a one-row filter bar for a CClass in which each added field gets an editor chosen by its
 * field type. Every editor event goes to the shared Handler, which calls updateModel to notify the
 * single QuickFilterViewListener and then sync. getFilter rebuilds a fresh CFilter from the
 * current state of every editor, using the choosers map for built-in editors and the handlers map
 * for custom ones such as toggles. reset returns all editors to a neutral state while the
 * resetting flag keeps updateModel silent. A static CQuickFilterSyncer, shared by all instances,
 * keeps a map of field ids to values per class and reads and writes those maps as XML.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CBase;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.field.CDateField;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.model.field.CLinkField;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.field.CTextField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFilterCondition;
import com.dormetor.kit.view.field.CAssociationFieldView;
import com.dormetor.kit.view.field.CNumberFieldView;
import com.dormetor.kit.view.field.CTextFieldView;
import com.dormetor.ui.GradientPanel;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.SegmentGroup;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.XmlSyncer;
import com.dormetor.util.XmlWriter;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class QuickFilterView extends GradientPanel {

	public static final float FONT_SIZE = Graphe.SMALL_FONT_SIZE;
	public static final int ICON_SIZE = 12;
	
	private static final EmptyBorder LABEL_BORDER = new EmptyBorder(0, 0, 0, 2);
	
	protected CClass cclass;
	/**
	 * Maps each built-in editor to the field it filters; getFilter, reset and getFieldComponent
	 * walk its keys.
	 */
	private HashMap<Component, CField> choosers;
	/**
	 * Custom editors registered with a QuickFilterViewFieldHandler, which builds the filter
	 * condition and resets the editor itself instead of going through the type switches below.
	 */
	private HashMap<Component, QuickFilterViewFieldHandler> handlers;
	/**
	 * Name labels placed before editors, kept so removeView and setLabel can reach them; editors
	 * added with a null name have no entry.
	 */
	private HashMap<Component, JLabel> labels;
	/**
	 * Enum segment groups built without a leading all segment, whose selected index maps straight
	 * to an enum value.
	 */
	private HashSet<Component> segmentsWithoutAll = new HashSet<Component>();
	private Handler handler;
	private QuickFilterViewListener listener;
	/**
	 * True only while reset runs; it makes updateModel return early, so the many editor changes
	 * made during a reset cause no notification.
	 */
	protected boolean resetting = false;
	private boolean resettable = true;
	
	public interface QuickFilterViewFieldHandler<T extends Component> {
		public void reset(T component);
		public void updateFilter(T component, CFilter baseFilter);
	}

	public QuickFilterView(CClass cclass) {
		super(new JLayout(JLayout.HORIZONTAL, JLayout.BASELINE), Color.white, Color.white, 0);
		this.cclass = cclass;
		setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.BASELINE));
		setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, Color.lightGray),  new EmptyBorder(2, 5, 2, 5)));
		choosers = new HashMap<Component, CField>();
		handlers = new HashMap<Component, QuickFilterViewFieldHandler>();
		handler = new Handler();
		labels = new HashMap<Component, JLabel>();
	}

	public CClass getCClass() {
		return cclass;
	}
	
	public QuickFilterView addField(CField field) {
		addFieldImpl(field);
		return this;
	}

	/**
	 * Picks the editor by runtime type in the order shown, so a field matching several of these
	 * classes gets the first matching branch. A CLinkField is unwrapped, and its target field is
	 * added and stored instead. An unknown type is logged and yields null.
	 */
	public Component addFieldImpl(CField field) {
		Component view = null;
		if (field instanceof CRelationField) {
			view = addRelationField((CRelationField) field);
		} else if (field instanceof CDateField) {
			view = addDateField((CDateField) field);
		} else if (field instanceof CEnumField) {
			view = addEnumField((CEnumField) field);
		} else if (field instanceof CLinkField) {
			view = addFieldImpl(((CLinkField) field).getField());
		} else if (field instanceof CTextField) {
			view = addTextField((CTextField) field);
		} else if (field instanceof CNumberField) {
			view = addNumberField((CNumberField) field);
		} else {
			Log.warning("QuickSearchView do not know how to manage a " + field);
		}
		return view;
	}
	
	public CTextFieldView addTextField(CTextField textField) {
		CTextFieldView view = new CTextFieldView(textField);
		addView(textField.getName(), view);
		choosers.put(view, textField);
		view.addActionListener(handler);
		return view;
	}
	
	public CNumberFieldView addNumberField(CNumberField numberField) {
		CNumberFieldView view = new CNumberFieldView(numberField);
		addView(numberField.getName(), view);
		choosers.put(view, numberField);
		view.addActionListener(handler);
		return view;
	}
	
	public CAssociationFieldView addRelationField(CRelationField relationField) {
		return addRelationField(relationField, true);
	}
	
	/**
	 * When the field names a view class, that class is built reflectively through its CField
	 * constructor. A construction failure is logged, a result that is not a CAssociationFieldView
	 * is dropped, and both cases fall through to the default combo box below.
	 */
	public CAssociationFieldView addRelationField(CRelationField relationField, boolean allowNull) {
		CClass tclass = relationField.getTargetClass();
		CEntity.Gender gender = relationField.getGender();
		// The label of the none entry is chosen by grammatical gender, taken from the field or,
		// when the field has none, from the target class.
		if (gender == null) {
			gender = tclass.getGender();
		}
		Class eclass = relationField.getViewClass();
		if (eclass != null) {
			try {
				Component editor = (Component) eclass.getConstructor(CField.class).newInstance(new Object[]{ relationField });
				if (editor instanceof CAssociationFieldView) {
					CAssociationFieldView chooser = (CAssociationFieldView) editor;
					chooser.setFont(chooser.getFont().deriveFont(FONT_SIZE));
					choosers.put(chooser, relationField);
					addView(relationField.getName(), chooser);
					if (chooser.getModel() instanceof CClassComboBoxModel) {
						CClassComboBoxModel model = (CClassComboBoxModel) chooser.getModel();
						model.setNoneValue(gender == CEntity.Gender.FEMININE ? "Toutes" : "Tous");
					}
					chooser.addItemListener(handler);
					return chooser;
				}
			} catch (Exception e) {
				Log.warning("cannot use editor " + eclass + " on field " + relationField + ", defaults to normal", e);
			}
		}
		// The default editor lists the target-class objects the session returns for the field's
		// own filter, sorted when the class defines sort criteria. allowNull decides whether the
		// model offers the none entry, which updateFilter treats as no condition.
		CFilter f = relationField.getFilter();
		CObjectSet set = CSession.getInstance().query(tclass, f);
		if (tclass.getSortCriteria() != null) {
			set.sort(tclass.getSortCriteria());
		}
		CClassComboBoxModel model = new CClassComboBoxModel(set);
		model.setAllowNull(allowNull);
		model.setNoneValue(gender == CEntity.Gender.FEMININE ? "Toutes" : "Tous");
		CAssociationFieldView chooser = new CAssociationFieldView(model);
		chooser.setFont(chooser.getFont().deriveFont(FONT_SIZE));
		addView(relationField.getName(), chooser);
		choosers.put(chooser, relationField);
		chooser.addItemListener(handler);
		return chooser;
	}
	
	public PeriodChooser addDateField(CDateField dateField) {
		// The chooser shows its own from and to labels, so addView gets a null name and no extra
		// label is added.
		PeriodChooser periodeChooser = new PeriodChooser(true);
		periodeChooser.getStartLabel().setBorder(LABEL_BORDER);
		periodeChooser.getEndLabel().setBorder(LABEL_BORDER);
		periodeChooser.setFontSize(FONT_SIZE);
		addView(null, periodeChooser);
		choosers.put(periodeChooser, dateField);
		periodeChooser.addActionListener(handler);
		return periodeChooser;
	}
	
	public SegmentGroup addEnumField(CEnumField enumField) {
		return addEnumField(enumField, false);
	}
	
	public SegmentGroup addEnumField(CEnumField enumField, boolean useIcons) {
		return addEnumField(enumField, null, true, useIcons);
	}

	public SegmentGroup addEnumField(CEnumField enumField, String title, boolean withAll, boolean useIcons) {
		SegmentGroup segment = new SegmentGroup();
		segment.setRadioMode(true);
		if (withAll) {
			// The all segment takes index 0 and shifts every enum value up by one, so the third
			// value sits at index 3; updateFilter undoes that shift.
			segment.addSegment(enumField.getGender() == CEntity.Gender.FEMININE ? "Toutes" : "Tous", useIcons ? UIUtilities.createEmptyIcon(2, ICON_SIZE) : null);
		}
		for (CEnumValue v : enumField.getValues()) {
			Icon icon = null;
			if (useIcons) {
				icon = new ImageIcon(UIUtilities.resize(Resources.getImage(v.getIcon()), ICON_SIZE));
			}
			segment.addSegment(v.getStringVariant(CBase.CStringVariant.CStringVariantPlural), icon);
		}
		segment.setFont(segment.getFont().deriveFont(FONT_SIZE));
		// The first segment is selected before the change listener is attached, so this initial
		// choice cannot reach updateModel.
		segment.select(0);
		addView(title, segment);
		choosers.put(segment, enumField);
		if (! withAll) {
			segmentsWithoutAll.add(segment);
		}
		segment.addChangeListener(handler);
		return segment;
	}
	
	public void addView(String name, Component view) {
		addView(name, view, null);
	}

	/**
	 * Components go onto the panel in this order: spacer, optional label, then the editor. Only
	 * editors given a fieldHandler are registered in handlers, so built-in editors must also be
	 * put in choosers by their caller to take part in filtering and reset.
	 */
	public void addView(String name, Component view, QuickFilterViewFieldHandler fieldHandler) {
		maybeAddSpace();
		if (name != null) {
			JLabel label = new JLabel(name);
			label.setBorder(LABEL_BORDER);
			label.setFont(Graphe.LABEL_FONT.deriveFont(FONT_SIZE));
			labels.put(view, label);
			add(label);
		}
		if (fieldHandler != null) {
			handlers.put(view, fieldHandler);
		}
		add(view);
		// The font is applied after adding, so every view, custom ones included, ends up at
		// FONT_SIZE.
		view.setFont(view.getFont().deriveFont(FONT_SIZE));
	}
	
	/**
	 * Drops the view from all three maps and removes it and its label from the panel; the spacer
	 * added before it stays.
	 */
	public void removeView(CAssociationFieldView view) {
		handlers.remove(view);
		choosers.remove(view);
		JLabel label = labels.remove(view);
		if (label != null) {
			remove(label);
		}
		remove(view);
	}
	
	public JCheckBox addToggle(String text, QuickFilterViewFieldHandler fieldHandler) {
		JCheckBox toggle = new JCheckBox(text);
		toggle.addActionListener(handler);
		toggle.setFont(toggle.getFont().deriveFont(FONT_SIZE));
		toggle.setForeground(Color.black);
		// The toggle goes only into handlers, so its reset and its filter condition come entirely
		// from fieldHandler.
		addView(null, toggle, fieldHandler);
		return toggle;
	}
	
	public QuickFilterView addFiller() {
		// The glue skips maybeAddSpace, but it counts as a child, so any view added after it gets
		// a spacer.
		add(Box.createHorizontalGlue(), JLayout.FILL);
		return this;
	}
	
	private void maybeAddSpace() {
		// A 5-pixel strut separates views; no strut is added before the first child.
		if (getComponentCount() > 0) {
			add(Box.createHorizontalStrut(5));
		}
	}
	
	/**
	 * Reached from every editor event through Handler. It notifies the listener first and then
	 * calls sync, and it does nothing while a reset is in progress.
	 */
	protected void updateModel() {
		if (resetting) {
			return;
		}
		if (listener != null) {
			listener.quickFilterViewChanged(this);
		}
		sync();
	}
	
	/**
	 * Sets each editor to its neutral state: first segment, empty dates, first combo entry, null
	 * number and text, then each custom handler's own reset. resetting suppresses updateModel
	 * throughout, so no listener hears about the reset. Does nothing when resettable is false.
	 */
	public void reset() {
		if (! resettable) return;
		resetting = true;
		for (Component view : choosers.keySet()) {
			if (view instanceof SegmentGroup) {
				((SegmentGroup) view).select(0, false);
			} else if (view instanceof PeriodChooser) {
				((PeriodChooser) view).reset();
			} else if (view instanceof CAssociationFieldView) {
				((CAssociationFieldView) view).setSelectedIndex(0);
			} else if (view instanceof CNumberFieldView) {
				((CNumberFieldView) view).setValue(null);
			} else if (view instanceof CTextFieldView) {
				((CTextFieldView) view).setText(null);
			}
		}
		for (Component view : handlers.keySet()) {
			handlers.get(view).reset(view);
		}
		resetting = false;
	}
	
	/**
	 * Builds a new filter on every call rather than keeping one. Conditions from built-in editors
	 * come first, in HashMap order rather than the order the views were added, and custom handlers
	 * follow.
	 */
	public CFilter getFilter() {
		CFilter filter = new CFilter();
		filter.setCClass(cclass);
		for (Component view : choosers.keySet()) {
			updateFilter(view, choosers.get(view), filter);
		}
		for (Component view : handlers.keySet()) {
			handlers.get(view).updateFilter(view, filter);
		}
		return filter;
	}

	public Handler getHandler() {
		return handler;
	}
	
	private void updateFilter(Component view, CField field, CFilter filter) {
		if (view instanceof SegmentGroup) {
			SegmentGroup segment = (SegmentGroup) view;
			// Index 2 adds enum value 1 when an all segment leads and value 2 when none does; a
			// negative index adds nothing in either case.
			int index = segment.getSelectedIndex();
			// With an "all" segment, index 0 adds no condition.
			if (segmentsWithoutAll.contains(segment)) {
				if (index >= 0) {
					filter.add(field, ((CEnumField) field).getValue(index));
				}
			} else if (index > 0) {
				filter.add(field, ((CEnumField) field).getValue(index - 1));
			}
		} else if (view instanceof PeriodChooser) {
			PeriodChooser chooser = (PeriodChooser) view;
			// Each bound is inclusive and optional, so a range with only a start date yields a
			// single condition.
			if (chooser.getStartDate() != null) {
				filter.add(field, CFilterCondition.AFTER_OR_EQUAL, chooser.getStartDate());
			}
			if (chooser.getEndDate() != null) {
				filter.add(field, CFilterCondition.BEFORE_OR_EQUAL, chooser.getEndDate());
			}
		} else if (view instanceof CAssociationFieldView) {
			CAssociationFieldView chooser = (CAssociationFieldView) view;
			if (chooser.getModel() instanceof CClassComboBoxModel) {
				// Index 0 is the none entry only when the model allows null, so only then is it
				// skipped; without null the selected item is always added. Editors with any other
				// model type add no condition.
				if (! ((CClassComboBoxModel) chooser.getModel()).getAllowNull() || chooser.getSelectedIndex() > 0) {
					Object sel = chooser.getSelectedItem();
					chooser.getSelectedIndex();
					filter.add(field, sel);
				}
			}
		} else if (view instanceof CNumberFieldView) {
			// A null value means the editor is empty, and no condition is added.
			if (((CNumberFieldView) view).getValue() != null) {
				filter.add(field, ((CNumberFieldView) view).getValue());
			}
		} else if (view instanceof CTextFieldView) {
			if (((CTextFieldView) view).getValue() != null) {
				filter.add(field, ((CTextFieldView) view).getValue());
			}
		}
	}

	public QuickFilterViewListener getQuickSearchViewListener() {
		return listener;
	}
	
	public void setQuickSearchViewListener(QuickFilterViewListener listener) {
		this.listener = listener;
	}
	
	public interface QuickFilterViewListener {
		public void quickFilterViewChanged(QuickFilterView view);
	}

	/**
	 * Sends every change, item and action event from the editors, and every key release, to
	 * updateModel.
	 */
	public class Handler implements ChangeListener, ItemListener, ActionListener, KeyListener {
		public void stateChanged(ChangeEvent e) {
			updateModel();
		}
		public void itemStateChanged(ItemEvent e) {
			updateModel();
		}
		public void actionPerformed(ActionEvent e) {
			updateModel();
		}
		public void keyTyped(KeyEvent e) {
		}
		public void keyPressed(KeyEvent e) {
			System.out.println("pressed");
		}
		public void keyReleased(KeyEvent e) {
			System.out.println("release");
			updateModel();
		}
	}

	/**
	 * Only views added with a non-null name have a label in the map.
	 */
	public void setLabel(CAssociationFieldView view, String text) {
		labels.get(view).setText(text);
	}
	
	/**
	 * Linear scan by identity that returns null when no editor matches. A view added through a
	 * CLinkField is stored under the linked field, so it is found only with that field.
	 */
	public Component getFieldComponent(CField field) {
		for (Component c : choosers.keySet()) {
			if (choosers.get(c) == field) {
				return c;
			}
		}
		return null;
	}

	public boolean isResettable() {
		return resettable;
	}

	public void setResettable(boolean resettable) {
		this.resettable = resettable;
	}
	
	/**
	 * Holds one map of field id to value per CClass id, filled from quick-filter and field
	 * elements when parsing and written back in the same shape.
	 */
	public static class CQuickFilterSyncer extends XmlSyncer {

		public static final String QUICK_FILTERS = "quick-filters";
		
		private HashMap<String, HashMap<String, String>> specs = new HashMap<String, HashMap<String, String>>();

		private HashMap<String, String> current;
		
		public HashMap<String, String> getSpec(CClass cclass) {
			return specs.get(cclass.getId());
		}
		
		public void setSpec(CClass cclass, HashMap<String, String> values) {
			specs.put(cclass.getId(), values);
		}

		public String getElementName() {
			return QUICK_FILTERS;
		}

		public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
			// A field element goes into the map opened by the last quick-filter element, so field
			// elements are expected inside a quick-filter element.
			if (qName.equals("quick-filter")) {
				current = new HashMap<String, String>();
				// A later quick-filter element with the same cclass replaces the earlier map.
				specs.put(attrs.getValue("cclass"), current);
			} else if (qName.equals("field")) {
				current.put(attrs.getValue("id"), attrs.getValue("value"));
			}
		}

		public void write(XmlWriter xml) {
			// Nothing is written when no class has a spec, and classes whose spec is empty are
			// skipped.
			if (specs.size() == 0) {
				return;
			}
			xml.open(QUICK_FILTERS);
			for (String key : specs.keySet()) {
				HashMap<String, String> spec = specs.get(key);
				if (spec.size() > 0) {
					xml.open("quick-filter", new XmlWriter.Attribute[]{ new XmlWriter.Attribute("cclass", key) });
					for (String k : spec.keySet()) {
						xml.addEmpty("field", "id", k, "value", spec.get(k));
					}
					xml.close("quick-filter");
				}
			}
			xml.close(QUICK_FILTERS);
		}
		
	}

	/**
	 * Static, so one syncer serves every QuickFilterView; while it is null, sync and restore do
	 * nothing.
	 */
	private static CQuickFilterSyncer syncer;

	public static void setSyncer(CQuickFilterSyncer aSyncer) {
		syncer = aSyncer;
	}
	
	/**
	 * Replaces this class's spec in the syncer with a new empty map on each model update.
	 */
	public void sync() {
		if (syncer != null) {
			HashMap<String, String> values = new HashMap<String, String>();
			syncer.setSpec(getCClass(), values);
		}
	}
	
	public void restore() {
		if (syncer != null) {
			syncer.getSpec(getCClass());
		}
	}
	
	/**
	 * The toggle filters negatively: unchecked, it adds a condition that the named field equals
	 * enumValue; checked, it adds none. The field is looked up on the class each time the filter
	 * is built.
	 */
	public void addSimpleToggle(String title, final String field, final CEnumValue enumValue) {
		addToggle(title, new QuickFilterViewFieldHandler() {
			public void reset(Component view) {
				((JCheckBox) view).setSelected(false);
			}
			public void updateFilter(Component view, CFilter filter) {
				JCheckBox toggle = (JCheckBox) view;
				if (! toggle.isSelected()) {
					filter.add(QuickFilterView.this.getCClass().getField(field), enumValue);
				}
			}
		});
	}

}
