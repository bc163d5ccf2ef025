/*
 * Asks the user to confirm archiving the selected objects, then writes a fixed enum value into a
 * configured field of each one. All changed objects are saved in a single transaction, and a toast
 * reports success. The confirmation text agrees in gender and number with the action's class.
 */
package com.dormetor.kit.action;

import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CBase;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.SmartDialog;
import com.dormetor.util.Resources;

public class CArchiveAction extends CAction {

	private String archiveField;
	private CEnumValue archivedValue;
	
	/**
	 * Needs at least one selected object and has no upper limit. archiveField is the field that is
	 * written, and archivedValue is the value stored in it.
	 */
	protected CArchiveAction(String archiveField, CEnumValue archivedValue) {
		super("archiver", "Archiver...", "img/archive.png");
		setMinArgs(1);
		setMaxArgs(Integer.MAX_VALUE);
		setPrimary(false);
		this.archiveField = archiveField;
		this.archivedValue = archivedValue;
	}

	@Override
	public void doAction(CActionContext context) throws RuntimeException {
		
		// AFFICHAGE D'UN MESSAGE	
		String fem = getCClass().getGender() == CEntity.Gender.FEMININE ? "e" : "";
		String plural = getCClass().getStringVariant(CBase.CStringVariant.CStringVariantPluralLowerCase);
		String msg = "Les " + plural + " sélectionné" + fem + "s vont être archivé" + fem + "s";
		Object res = SmartDialog.showDialog(context.getView(), "Archiver", Resources.getIcon("img/archive.png"), 
				"Archivage", "Les éléments archivés ne sont plus chargés par défaut", 
				new CLabel(msg), null, "Archiver","Annuler");
		
		// SI ACTION CONFIRMEE
		boolean confirm = "Archiver".equals(res);
		if (confirm) {
			// CONSTRUCTION DE LA TRANSACTION
			CTransaction t = new CTransaction();
			// Each value is first set on the object in memory, then queued as an update, so the
			// session receives all updates in one runTransaction call.
			for (CObject object : context.getContext()) {
				object.setValue(archiveField, archivedValue);
				t.addUpdate(object);
			}
			
			CSession.getInstance().runTransaction(t);
			
			Dialogs.toaster(context.getView(), "Archivage effectué");
		}
	}

	
}
