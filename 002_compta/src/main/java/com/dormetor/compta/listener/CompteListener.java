/*
 * Validates chart-of-accounts entries and styles their table cells. Only class accounts may carry
 * a colour, and every create, update or delete calls ComptaUtils.resetColors. Of the view hooks,
 * only prepareCell changes anything; viewUpdated just prints to the console.
 */
package com.dormetor.compta.listener;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.event.CClassAdapter;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.kit.view.CObjectView;
import com.dormetor.kit.view.event.CClassViewListener;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;

import javax.swing.JLabel;

public class CompteListener extends CClassAdapter implements CClassViewListener{

	@Override
	public void checkValues(CObject object, CErrorContext error) {
		CEnumValue type = (CEnumValue)object.getCurrentValue("type");
		// An account of elementary type that has a colour is rejected. Accounts with no type pass.
		if(object.getCurrentValue("couleur")!= null && type != null && type.getId().equals(M.Compte.ENUM_ELEMENTAIRE.getId())){
			error.addError(object.getCClass().getField("couleur"), "Seuls les comptes de classe peuvent avoir une couleur");
		}
	}
	
	
	/**
	 * Creation, update and deletion are handled alike: each one resets the account colours.
	 */
	@Override
	public void postUpdate(CClass c, CObject object) throws CException {
		ComptaUtils.resetColors();
	}
	
	@Override
	public void postCreate(CClass c, CObject object) throws CException {
		ComptaUtils.resetColors();
	}
	
	@Override
	public void postDelete(CClass c, CObject object) throws CException {
		ComptaUtils.resetColors();
	}


	@Override
	public void configureView(CObject object, CObjectView view) {
	}


	@Override
	public void unconfigureView(CObject object, CObjectView view) {
	}


	@Override
	public void configureFieldView(CObject object, CField field, CFieldView view) {
	}


	@Override
	public void viewUpdated(CObject object, CField field, CFieldView view) {
		System.out.println("view updated");
	}


	@Override
	public void prepareCell(CObject object, CField field, JLabel renderer, boolean composite) {
		// Regroupement accounts are shown in bold. Every other row gets the normal font
		// explicitly, because the label renderer is reused from cell to cell.
		CEnumValue type = object.getEnum("type");
		if(type != null && type.getId().equals(M.Compte.ENUM_REGROUPEMENT.getId())){
			renderer.setFont(Graphe.TEXT_BOLD_FONT);
		}
		else
			renderer.setFont(Graphe.TEXT_FONT);
		
		// A one-character numero marks a class account; for example "6" qualifies but "601" does
		// not. Its cell gets a lightened version of the account colour.
		boolean isCompteClasse = object.getString("numero").length() == 1;
		if(isCompteClasse){
			renderer.setBackground(UIUtilities.getLightColor(ComptaUtils.getCompteColor(object), 120));
			
			// A JLabel paints its background only when it is opaque.
			renderer.setOpaque(true);
		}
		
		// The couleur column shows only an icon sized to the cell height. Other columns clear the
		// icon so a reused renderer does not keep it.
		if(field.getId().equals("couleur")){
			renderer.setText("");
			renderer.setIcon(ComptaUtils.createCompteIcon(object, renderer.getHeight()));
		}
		else
			renderer.setIcon(null);
	}



	@Override
	public void prepareTemplate(CObject object, CWriter writer) {
		
	}


	@Override
	public void prepareToolTip(CObject object, CField field, boolean useCurrent, StringBuffer tooltip) {
		
	}
	
	
}
