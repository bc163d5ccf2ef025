/*
 * Deletes the selected objects. If any of them is referenced by other objects, nothing is deleted
 * and the referrers are listed in an error dialog. In a table view, rows are removed from the
 * model without confirmation. Otherwise the user confirms first, with four extra confirmations for
 * more than ten objects. Children of in-memory parents are removed from the list model, and all
 * other objects are deleted through the session. Afterwards a neighbouring row is selected and the
 * didDelete hook runs.
 */
package com.dormetor.kit.action;

import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CBase;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.kit.view.field.CTableView;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Log;
import com.dormetor.util.Utilities;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CDeleteAction extends CAction {

	public static final String  DELETE_ID = "__DELETE";
	/**
	 * Derived tip, cached after its first use.
	 */
	private String				dynTip;
	
	public CDeleteAction() {
		super(DELETE_ID, "img/remove.png");
		addShortcutKey("DEL");
		addShortcutKey("BACK_SPACE");
		addShortcutKey("DELETE");
		setTip("Supprimer les éléments sélectionnés");
		setName("Supprimer les éléments sélectionnés");
		setLocaleOnly(true);
		// Allows any number of selected objects.
		max = Integer.MAX_VALUE;
	}

	@Override
	public String getTip() {
		return tip != null ? tip : getDynTip();
	}
	
	@Override
	public String getName() {
		// The name is always the same text as the tip.
		return getTip();
	}

	/**
	 * For example, a feminine class with plural "factures" gives "Supprimer les factures
	 * sélectionnées".
	 */
	private String getDynTip() {
		if (dynTip == null) {
			dynTip = "Supprimer les " + cclass.getStringVariant(CBase.CStringVariant.CStringVariantPluralLowerCase) 
					+ " sélectionné" + (cclass.getGender() == CEntity.Gender.FEMININE ? "es" : "s");
		}
		return dynTip;
	}

	/**
	 * Overridable source of referrers. By default it asks the session's relation binder.
	 */
	protected List<CObject> listReferences(CObject obj) {
		return CSession.getInstance().getRelationBinder().listReferencesTo(obj);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void doAction(CActionContext ac) throws CException {

		List<CObject> args = ac.getContext();
		Component view = ac.getView();

		// TEST OF RELATIONS
		for (CObject arg : args) {
			List<CObject> inRelation = listReferences(arg);
			// Each selected object is checked for references. If any is referenced, nothing
			// is deleted.
			if (inRelation != null && inRelation.size() > 0) {
				// ERROR RELATION
				displayRelationError(view, arg, inRelation);
				return;
			}
		}

		// TEST OF MEMORY
		if (view instanceof CTableView) {

			((CTableView)view).cancelEdit();
			
			CSimpleObjectSet set = ((CTableView)view).getModel();
			// The first selected object's index is captured before removal, and min(size-1, index)
			// is selected after it. For example, with 5 rows, removing indices 3 and 4 leaves size
			// 3, so row 2 is selected.
			int index = set.indexOf(args.get(0));
			for (int i = 0; i < args.size(); i++) {
				((CTableView)view).getModel().removeObject(args.get(i));
			}
			int size = set.size();
			if (size > 0) {
				((CTableView)view).getListView().select(Math.min(size-1, index));
			}	
			didDelete(ac);
			return;
		}

		// CONFIRM NEEDED
		String msg = createDeleteMessage(args);

		// With more than ten objects, four further OK/Cancel dialogs follow. Cancelling any of
		// them stops the deletion.
		boolean delete = UIUtilities.showTwoButtonsDialog(view, msg, 
				"Supprimer", "Supprimer", "Annuler");
		if (delete && args.size() > 10) {
			delete = UIUtilities.showOkCancelDialog(view,
					"ATTENTION, suppression de " + args.size() + " éléments, "
					+ "êtes-vous vraiment sûr de complétement supprimer ces éléments pour de vrai ?", "Effacer");
			if (delete) {delete = UIUtilities.showOkCancelDialog(view, "Vraiment ?", "Effacer"); }
			if (delete) {delete = UIUtilities.showOkCancelDialog(view, "Sûr ?", "Effacer"); }
			if (delete) {delete = UIUtilities.showOkCancelDialog(view, "Pas de regrets ?", "Effacer"); }			
		}

		if (delete) {
			// index and set are only read when the view is a list-detail view.
			int index = -1;
			CObjectSet set = null;
			if (view instanceof CListDetailView) {
				set = ((CListDetailView)view).getModel();
				index = set.indexOf(args.get(0));
			}
			deleteObjects(ac, args);
			if (view instanceof CListDetailView) {
				int size = set.size();
				if (size > 0) {
					((CListDetailView)view).getListView().select(Math.min(size - 1, index));
				}
			}
			didDelete(ac);
		}
	}

	/**
	 * Hook that does nothing by default. It runs after every deletion, on both the table path and
	 * the confirmed path.
	 */
	protected void didDelete(CActionContext ac) {
	}

	/**
	 * An object whose parent is in MEMORY state is only removed from the list-detail model. Every
	 * other object goes through deleteObject.
	 */
	protected void deleteObjects(CActionContext context, List<CObject> args) {
		Component view = context.getView();
		for (int i = 0; i < args.size(); i++) {
			CObject obj = args.get(i);
			if (obj.getParent() != null && obj.getParent().getState() == CObject.CObjectState.MEMORY) {
				// just remove from model...
				((CListDetailView)view).getModel().removeObject(obj);
			} else {
				// delete object from DB
				deleteObject(args.get(i));
			}
		}
	}

	/**
	 * The article is "l'" when the name begins with a vowel or 'h', and "la" or "le" otherwise.
	 * For example, one feminine "facture" gives "Voulez-vous supprimer la facture sélectionnée ?",
	 * and three give "Voulez-vous supprimer les 3 factures sélectionnées ? ".
	 */
	protected String createDeleteMessage(List<CObject> args) {
		// DELETE ALL
		String cname = cclass.getName();
		String article = Utilities.startsWithVoyel(cname) || cname.toLowerCase().charAt(0) == 'h'? "l'" : 
			(cclass.getGender() == CEntity.Gender.FEMININE ? "la " : "le ");		
		String msg = "Voulez-vous supprimer " + article + cclass.getStringVariant(CBase.CStringVariant.CStringVariantLowerCase)
				+ " sélectionné" + (cclass.getGender() == CEntity.Gender.FEMININE ? "e" : "") + " ?";
		if (args.size() > 1) {
			msg = "Voulez-vous supprimer les " + args.size() + " " 
					+ cclass.getStringVariant(CBase.CStringVariant.CStringVariantPluralLowerCase)
					+ " sélectionné" + (cclass.getGender() == CEntity.Gender.FEMININE ? "es" : "s") + " ? ";
		}
		return msg;
	}

	/**
	 * Overridable. By default it deletes the object through the session.
	 */
	protected void deleteObject(CObject object) {
		CSession.getInstance().delete(object);
	}
	
	/**
	 * Each referrer is listed as "name (class name)" in a scrolling list inside the message panel,
	 * which is then shown as an error dialog.
	 */
	private void displayRelationError(Component parent, CObject obj, List<CObject> referents) {

		// TRACE
		Log.trace("delete not allowed, " + referents.size() + " references found");

		// BUILD PANEL
		JPanel p = UIUtilities.createMessage("Cette suppression n'est pas autorisée.",
				"Vous ne pouvez pas supprimer l'élément '" + obj.getName() + 
				"' parce qu'il est référencé par les éléments suivants : ");
		DefaultListModel<String> model = new DefaultListModel<String>();
		for (int i = 0; i < referents.size(); i++) {
			model.addElement(referents.get(i).getName() + " (" + referents.get(i).getCClass().getName() + ")");
		}
		JList<String> list = new JList<String>(model);
		JScrollPane scroll = new JScrollPane(list);
		scroll.setBorder(Graphe.SHADOW_BORDER);
		scroll.setOpaque(false);
		p.add(scroll, Integer.valueOf(5));

		// DISPLAY IT
		UIUtilities.showMessageDialog(parent, JOptionPane.ERROR_MESSAGE, "Suppression impossible", p);

	}

}
