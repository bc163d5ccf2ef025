package com.dormetor.compta.misc;

import com.dormetor.compta.M;
import com.dormetor.compta.OmniCompta;
import com.dormetor.ext.postit.PostitCClass;
import com.dormetor.kit.action.CCloneAction;
import com.dormetor.kit.action.CCreateAction;
import com.dormetor.kit.action.CDeleteAction;
import com.dormetor.kit.action.CMultipleUpdateAction;
import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CAuthenticator;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.grouppane.CGroupPane;

import java.awt.Component;
import java.util.Date;

/**
 * Rights of the logged-in user (Utilisateur.droits). With no user (none defined) everything is
 * allowed. An administrator may do everything; the saisie or suppression right gives write
 * access, except to the users, which only administrators change; a user with none of these
 * rights only reads (post-its stay allowed). An entry, a line or an analytic entry is edited only
 * when its date is in an open entry period, and deleting an entry needs the suppression right.
 * The journal and account-extract editions need their edition right (Utilisateur.editions).
 */
public class ComptaAuthenticator extends CAuthenticator.CDefaultAuthenticator {

	private CGroupPane groupPane;

	public ComptaAuthenticator(CGroupPane groupPane) {
		this.groupPane = groupPane;
	}

	@Override
	public int getPermissions(CClass clazz) {
		CObject user = OmniCompta.getComptaInstance() != null ? OmniCompta.getComptaInstance().getUser() : null;
		if (user == null || user.hasEnum("droits", M.Utilisateur.ENUM_ADMINISTATEUR)
				|| clazz.getId().equals(PostitCClass.POSTIT_CLASS)) {
			return READ | WRITE;
		}
		if (clazz.getId().equals("Utilisateur")) {
			return READ;
		}
		return user.hasEnum("droits", M.Utilisateur.ENUM_SAISIE) || user.hasEnum("droits", M.Utilisateur.ENUM_SUPPRESSION_ECRITURE)
				? READ | WRITE : READ;
	}

	@Override
	public boolean isEditEnabled(Object view, CClass clazz, CObject obj) {
		Component parent = view instanceof Component ? (Component) view : groupPane;
		if ((getPermissions(clazz) & WRITE) == 0) {
			Dialogs.toaster(parent, "Vous n'avez pas les droits pour modifier ces données");
			return false;
		}
		if (obj != null && !obj.isNew() && !isDateOk(clazz, obj)) {
			Dialogs.toaster(parent, "Impossible de modifier une écriture hors d'une période de saisie valide");
			return false;
		}
		return true;
	}

	@Override
	public boolean isActionEnabled(CClass clazz, CAction action) {
		if (!isActionVisible(clazz, action)) {
			Dialogs.toaster(groupPane, "Vous n'avez pas les droits pour cette action");
			return false;
		}
		return true;
	}

	/**
	 * Creating, cloning, deleting and multiple updates need the write permission; deleting an
	 * entry also needs the suppression right. The editions launched from the journal and account
	 * lists need the matching edition right.
	 */
	@Override
	public boolean isActionVisible(CClass clazz, CAction action) {
		if (action.getId().equals("journalDesEcritures")) {
			return ComptaUtils.isEditionAllowed(M.Utilisateur.ENUM_JOURNALDESECRITURES);
		}
		if (action.getId().equals("extraitDeCompte")) {
			return ComptaUtils.isEditionAllowed(M.Utilisateur.ENUM_GRANDLIVRE);
		}
		if (clazz == null) {
			return true;
		}
		boolean write = action instanceof CCreateAction || action instanceof CCloneAction
				|| action instanceof CDeleteAction || action instanceof CMultipleUpdateAction;
		if (write && (getPermissions(clazz) & WRITE) == 0) {
			return false;
		}
		return !(action instanceof CDeleteAction && clazz.getId().equals("Ecriture")
				&& !ComptaUtils.hasDroits(M.Utilisateur.ENUM_SUPPRESSION_ECRITURE));
	}

	private boolean isDateOk(CClass clazz, CObject obj) {
		String id = clazz.getId();
		if (id.equals("Ecriture") || id.equals("LigneEcriture")) {
			return ComptaUtils.isDateOk(obj);
		}
		if (id.equals("EcritureAnalytique")) {
			Date date = obj.getDate("dateEcriture");
			return date == null || ComptaUtils.isDateOk(date);
		}
		return true;
	}
}
