package com.dormetor.kit.view.field;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.view.CClassComboBoxModel;
import com.dormetor.kit.view.CDisposableFieldView;
import com.dormetor.kit.view.ui.CComboBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A view to configure univocal association value. The model is basically a
 * {@link com.dormetor.kit.view.CClassComboBoxModel}.
 * 
 * @see com.dormetor.kit.model.field.CAssociationField
 */
public class CAssociationFieldView extends CComboBox implements
    CDisposableFieldView {
	/**
	 * To implement extra comparison when search occurs in the combobox
	 * 
	 */
	public static class AssociationMatcher implements CComboBox.Matcher {
		/** Use currentName instead of name for persistent objects */
		private boolean useCurrentName = false;

		public String getString(Object item) {
			if (item instanceof CObject) {
				if (useCurrentName) {
					return ((CObject) item).getCurrentName();
				} else {
					return ((CObject) item).getName();
				}
			} else if (item instanceof String) {
				return (String) item;
			} else {
				// Items must be CObject or String; anything else, including null, throws.
				throw new IllegalArgumentException(
				    "Matcher for CAssociationFieldView, wtf " + item);
			}
		}

		public void setUseCurrentName(boolean useCurrentName) {
			this.useCurrentName = useCurrentName;
		}

		/**
		 * A CObject is searched by its full string, while getString shows only its name or current
		 * name, so a search can match text that is not displayed.
		 */
		public boolean match(Object item, String str) {
			if (item instanceof CObject) {
				return CComboBox.DEFAULT_MATCHER.match(((CObject) item)
				    .getFullString(), str);
			} else {
				return CComboBox.DEFAULT_MATCHER.match(getString(item), str);
			}
		}
	}

	protected CObject object;
	protected CRelationField field;
	/**
	 * Set during setValue so the action event fired by a programmatic selection is not written
	 * back into object.
	 */
	protected boolean settingValue;

	/**
	 * Creates an editable view (a combo box) using a
	 * {@link CClassComboBoxModel} built with the given <code>field</code>.
	 */
	public CAssociationFieldView(CRelationField field) {
		this(new CClassComboBoxModel(field));
		// field is still null while the delegated constructor runs, so alignment and write-back
		// use it only from here on.
		this.field = field;
	}

	/**
	 * Creates an editable view (a combo box) using a
	 * {@link com.dormetor.kit.view.CClassComboBoxModel} built with the given
	 * <code>oSet</code>. With a null selectable element.
	 */
	public CAssociationFieldView(CObjectSet oSet) {
		this(oSet, true);
	}

	/**
	 * Creates an editable view (a combo box) using a
	 * {@link com.dormetor.kit.view.CClassComboBoxModel} built with the given
	 * <code>oSet</code>. If the model do not have a null selectable element,
	 * the selected one will be the first.
	 */
	public CAssociationFieldView(CObjectSet oSet, boolean hasNull) {
		this(new CClassComboBoxModel(oSet));
		((CClassComboBoxModel) getModel()).setAllowNull(hasNull);
		// selects the null element
		this.setSelectedIndex(0);
	}

	/**
	 * Creates an editable view (a combo box), using the given
	 * <code>model</code> model whose elements must be CObject.
	 */
	public CAssociationFieldView(CClassComboBoxModel model) {
		this(model, true);
	}

	/**
	 * Creates an uneditable or editable view (a combo box), using the given
	 * <code>model</code> model whose elements must be CObject.
	 */
	public CAssociationFieldView(CClassComboBoxModel model, boolean editable) {
		super(editable);
		this.setMatcher(new AssociationMatcher());
		if (model != null) {
			setModel(model);
		}
		// Done before the listener is added, so the initial selection never reaches
		// updateObjectValue.
		this.setSelectedIndex(0);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!settingValue) {
					updateObjectValue();
				}
			}
		});
	}

	protected void updateObjectValue() {
		if (object != null) {
			object.setValue(field, getValue());
		}
	}

	public void disposeView() {
		CClassComboBoxModel model = (CClassComboBoxModel) getModel();
		if (model != null) {
			model.dispose();
		}
	}

	public void setObject(CObject obj) {
		this.object = obj;
	}

	/**
	 * A null request selects the model's null element, or the fixed placeholder string for other
	 * models; getValue reports either one as null.
	 */
	public void setSelectedItem(Object anObject) {
		if (anObject == null) {
			if (getModel() instanceof CClassComboBoxModel) {
				setSelectedItem(((CClassComboBoxModel) getModel()).getNullValue());
			} else {
				setSelectedItem("(Rien)");
			}
		} else {
			super.setSelectedItem(anObject);
		}
	}

	/** Return CObject value */
	public Object getValue() {
		// Any non-CObject selection, such as the null element or the placeholder, yields null.
		Object v = getSelectedItem();
		return (v instanceof CObject ? v : null);
	}

	public void setValue(Object value) {
		settingValue = true;
		setSelectedItem(value);
		settingValue = false;
	}

	/**
	 * the edited field is the only one who knows how to render the "null"
	 * element.
	 */
	public void setNoneValue(String noneValue) {
		((CClassComboBoxModel) getModel()).setNoneValue(noneValue);
	}

	protected void updateRenderer(JLabel renderer, Object value, int index) {
		super.updateRenderer(renderer, value, index);
		if ((field != null) && (field.getAlign() == CField.CFieldAlign.RIGHT)) {
			// Index -1 is the value shown in the closed combo box; only that is right-aligned,
			// list rows stay left-aligned.
			renderer.setHorizontalAlignment(index == -1 ? SwingConstants.RIGHT
			    : SwingConstants.LEFT);
		}
	}
	
	/**
	 * Has no effect once the matcher has been replaced by one that is not an AssociationMatcher.
	 */
	public void setUseCurrentName(boolean useCurrentName) {
		if (this.getMatcher() instanceof AssociationMatcher) {
			((AssociationMatcher)this.getMatcher()).setUseCurrentName(useCurrentName);
		}
	}
}
