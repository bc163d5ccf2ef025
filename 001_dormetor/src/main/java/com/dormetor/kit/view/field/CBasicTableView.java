package com.dormetor.kit.view.field;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.event.CObjectListener;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.event.CObjectSetListener;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.view.CEditView;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.ui.Graphe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * <code>JPanel</code> that implements <code>CEditView</code> interface. It
 * contains a table where one can select and add CObject.
 * 
 * @see CTableView
 */
public abstract class CBasicTableView extends JPanel implements CFieldView,
    CObjectListener {
	protected CRelationField relation; // from field
	protected CClass cclass;

	/**
	 * User sees displayedModel ordered by the class sort criteria. Content is
	 * not always synchronous with model. The user may have affected, unaffected
	 * or even removed the object.
	 */
	protected CSimpleObjectSet displayedModel;

	protected CObject object;
	private CObjectSet model;
	protected boolean editable = false;
	private CObjectSetListener listener;
	private boolean settingValue = false;

	/**
	 * field must be a CRelationField, or the cast throws; its target class types the displayed
	 * set.
	 */
	protected CBasicTableView(CField field) {
		relation = (CRelationField) field;
		cclass = relation.getTargetClass();
		displayedModel = new CSimpleObjectSet(cclass);

		// Added objects get this view as object listener, removed ones lose it; every change is
		// then pushed to the edited object.
		listener = new CObjectSetListener() {
			public void objectAdded(CObjectSetEvent e) {
				e.getObject().addObjectListener(CBasicTableView.this);
				updateParent();
			}

			public void objectChanged(CObjectSetEvent e) {
				updateParent();
			}

			public void objectRemoved(CObjectSetEvent e) {
				e.getObject().removeObjectListener(CBasicTableView.this);
				updateParent();
			}

			public void setChanged(CObjectSetEvent e) {
				updateParent();
			}
		};
		setOpaque(false);
	}

	private boolean updatingParent = false;

	/**
	 * settingValue stops a reload from being pushed back; updatingParent stops re-entry, since
	 * setValue below rebuilds the set and fires further events.
	 */
	private void updateParent() {
		if (settingValue) {
			return;
		}
		if (updatingParent) {
			return;
		}
		updatingParent = true;
		if (object != null) {
			object.setValue(relation, displayedModel);
		}
		// When read-only, the display is rebuilt from model right after the change is pushed.
		if (!editable) {
			setValue(model);
		}
		updatingParent = false;
	}

	public CObject getObject() {
		return object;
	}

	/**
	 * value must be a CObjectSet; it is sorted in place so model and display share the same order.
	 */
	public void setValue(Object value) {
		settingValue = true;
		model = (CObjectSet) value;
		// sort &= display
		if (cclass.getSortCriteria() != null)
			model.sort(cclass.getSortCriteria());
		updateDisplayedModel();
		settingValue = false;
	}

	/**
	 * Old objects and the old set are detached first, so they no longer call back into this view.
	 */
	public void updateDisplayedModel() {
		// remove listener
		for (int i = 0; i < displayedModel.size(); i++) {
			displayedModel.get(i).removeObjectListener(this);
		}
		displayedModel.removeListener(listener);

		// displays
		displayedModel = new CSimpleObjectSet(cclass);
		for (int i = 0; i < model.size(); i++) {
			CObject obj = model.get(i);
			displayedModel.addObject(obj);
			obj.addObjectListener(this);
		}
		if (cclass.getSortCriteria() != null)
			displayedModel.sort(cclass.getSortCriteria());
		// Listener is attached only after filling, so the addObject calls above do not trigger
		// updateParent.
		displayedModel.addListener(listener);
		setObjects(displayedModel);
		this.revalidate();
	}

	public CClass getCClass() {
		return cclass;
	}

	/**
	 * Placeholder sizing for an empty read-only view: a 100 px wide, 15 px high text gives 120 x
	 * 25.
	 */
	public Dimension getPreferredSize() {
		if (!editable && (displayedModel.size() == 0)
		    && (relation.getPlaceHolder() != null)) {
			FontMetrics fm = getFontMetrics(Graphe.LABEL_FONT);
			Dimension dim = new Dimension(fm.stringWidth(relation
			    .getPlaceHolder())
			    + 20, fm.getHeight() + 10);
			return dim;
		}
		return super.getPreferredSize();
	}

	public void paintComponent(Graphics g) {
		if (!editable && (displayedModel.size() == 0)
		    && (relation.getPlaceHolder() != null)) {
			// Label colour at alpha 100 of 255, so the placeholder draws faded.
			g.setColor(new Color(Graphe.LABEL_COLOR.getRed(), Graphe.LABEL_COLOR.getGreen(),
			    Graphe.LABEL_COLOR.getBlue(), 100));
			g.setFont(Graphe.LABEL_FONT.deriveFont(Font.ITALIC));
			// x = 10 and baseline at ascent + 5 sit inside the 20 and 10 px padding from
			// getPreferredSize.
			g.drawString(relation.getPlaceHolder(), 10, getFontMetrics(
			    Graphe.LABEL_FONT).getAscent() + 5);
		} else {
			super.paintComponent(g);
		}
	}

	protected abstract void setObjects(CSimpleObjectSet displayedModel);

	public void setObject(CObject obj) {
		this.object = obj;
	}

	public CSimpleObjectSet getModel() {
		return displayedModel;
	}

	public void updateValues(CEditView.EditMode mode) {
	}

	/**
	 * Returns the model of the view as-is, that is user can change content AND
	 * re-order the objects. BUT : in the case the user make no change
	 * (no remove, no insert) the model is returned with (objects remain the
	 * same). That is displayedModel is basically the same set as model.
	 */
	public Object getValue() {
		// model is returned only when both sets hold the same objects at the same positions and
		// all are SYNC; any difference returns displayedModel.
		if (displayedModel.size() == model.size()) {
			for (int i = model.size() - 1; i >= 0; i--) {
				if ((displayedModel.get(i) != model.get(i))
				    || (model.get(i).getState() != CObject.CObjectState.SYNC)) {
					return displayedModel;
				}
			}
			System.out.println("no change on relation " + model);
			return model;
		} else {
			return displayedModel;
		}
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void visibilityChanged(CObject object, CField field) {
	}
}
