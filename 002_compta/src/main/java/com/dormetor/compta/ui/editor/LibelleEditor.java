/*
 * Label editor made of a text field and a button of predefined labels taken from the Libelle
 * query. Picking a label runs it through ComptaUtils.substitute, sets it as the value and commits
 * the field. The other CFieldView calls go straight to the text field.
 */
package com.dormetor.compta.ui.editor;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.field.CTextField;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.kit.view.TemplatesButton;
import com.dormetor.kit.view.field.CTextFieldView;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.look.SmartTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class LibelleEditor extends JPanel implements CFieldView, ActionListener
{
private TemplatesButton templatesButton;
private SmartTextField textField;

public LibelleEditor(CField field)
  {
  // Without a field, a plain 30-column text field is used; setObject then cannot be called,
  // because it casts to CTextFieldView.
  if(field!=null)
  	textField = new CTextFieldView((CTextField)field);
  else
  	textField = new SmartTextField(30);
  
  templatesButton = new TemplatesButton(this);
  templatesButton.setValues(CSession.getInstance().query("Libelle"));
  templatesButton.setFocusable(false);
  templatesButton.setToolTipText("Libellés prédéfinis");
 
  setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER));
  setOpaque(false);
  add(textField, Integer.valueOf(JLayout.EXPAND));
  add(templatesButton);
  }

@Override
public Object getValue()
	{
	return textField.getValue();
	}

@Override
public void setObject(CObject object)
	{
	((CTextFieldView)textField).setObject(object);
	}

public String getText()
	{
	return textField.getText();
	}

public void setText(String text)
	{
	textField.setText(text);
	}

@Override
public void setValue(Object value)
	{
	textField.setValue(value);
	}

@Override
public void setEditable(boolean editable)
	{
	textField.setEditable(editable);
	// The button is hidden when the editor is read-only, so a predefined label cannot replace the
	// text.
	templatesButton.setVisible(editable);
	}

@Override
public void actionPerformed(ActionEvent e)
	{
	String libelle = templatesButton.getSelection().getString("texte");
	libelle = ComptaUtils.substitute(libelle, true);
	setValue(libelle);
	
	// Commits or reverts the field right away instead of leaving the chosen value pending.
	textField.commitOrRevert();
	}

@Override
public int getBaseline(int w, int h)
	{
	// Delegates so that layouts aligning on baselines line the panel up with the text inside the
	// field.
	return textField.getBaseline(w, h);
	}

}
