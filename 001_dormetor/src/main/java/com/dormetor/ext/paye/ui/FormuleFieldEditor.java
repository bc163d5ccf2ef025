/*
 * Split pane with a formula text editor on the left and, while editable, an EngineObjectsNavigator
 * on the right whose variable list follows the edited object. The editor text is the field value.
 * Setting that value, or any value change on the watched CObject, rebuilds the navigator with that
 * object as its rubrique.
 */
package com.dormetor.ext.paye.ui;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.event.CObjectListener;
import com.dormetor.kit.view.CFieldView;

import javax.swing.JSplitPane;

public class FormuleFieldEditor extends JSplitPane implements CFieldView, CObjectListener
{
	private ScriptEditor editor;
	protected CObject object;
	/**
	 * Divider position saved each time the navigator is hidden and restored when it is shown
	 * again.
	 */
	int dividerLocation = 120;
	
	protected EngineObjectsNavigator objectsView;

	protected FormuleFieldEditor(CField field, Class payeEngineProviderClass, String rubriqueClass, String parametresField, String idParametreField)
	{
		editor = new ScriptEditor();
		
	
		objectsView = new EngineObjectsNavigator(payeEngineProviderClass, rubriqueClass, parametresField, idParametreField);
		addLabels();
		
		setOpaque(false);
		setBorder(null);
		setContinuousLayout(true);

		// Extra width goes to the editor; the navigator is attached only by setEditable(true).
		setResizeWeight(1.0);
		setLeftComponent(editor);
	}
	
	private void addLabels()
	{
		objectsView.updateLabels();
	}
	
	protected void updateLabels()
	{
		objectsView.updateLabels(object);
	}
	
	
	@Override
	public void setEditable(boolean editable)
	{
		if (editable)
		{
			setRightComponent(objectsView);
			setDividerLocation(dividerLocation);
		}
		else
		{
			dividerLocation = getDividerLocation();
			setRightComponent(null);
		}			

		editor.setEditable(editable);
		revalidate();
		repaint();
	}

	@Override
	public Object getValue()
	{
		return editor.getText();
	}

	@Override
	public void setValue(Object value)
	{
		editor.setText((String) value);
		updateLabels();
	}

	@Override
	public void setObject(CObject object)
	{
		// Detaches from the previous object so that only the current one triggers navigator
		// rebuilds.
		if (this.object != null)
			this.object.removeObjectListener(this);

		this.object = object;

		if (object != null)
			this.object.addObjectListener(this);
	}

	@Override
	public void valueChanged(CObject object, CField field)
	{
		updateLabels();
	}

	@Override
	public void visibilityChanged(CObject object, CField field)
	{
		
	}

	@Override
	public void objectChanged(CObject object)
	{
		System.out.println("object changed");
	}
}
