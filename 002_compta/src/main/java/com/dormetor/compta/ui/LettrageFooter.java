/*
 * Footer that applies a lettrage code to the lignes selected in a list view. The user types the
 * code and presses Lettrer; the selected lignes get that code in one transaction, and may also be
 * marked as pointed, depending on their accounts' lettrage type and on whether the amounts net to
 * zero. The footer follows the list selection and refreshes its summary through updateFooter on
 * each change.
 */
package com.dormetor.compta.ui;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.view.CListView;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.SmartTextField;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class LettrageFooter extends LignesEcrituresFooter implements ActionListener, ListSelectionListener {

	private SmartTextField textField;

	private CListView ecrituresView;

	public LettrageFooter(CListView ecrituresView) {
		this.ecrituresView = ecrituresView;

		textField = new SmartTextField(30);
		textField.setPlaceHolder("Saisissez le lettrage");

		JButton lettrer = UIUtilities.createNiceButton("Lettrer");
		lettrer.addActionListener(this);
		// The text field and button are inserted at positions 0 and 1, ahead of any component
		// already in the footer.
		add(textField, 0);
		add(lettrer, 1);

		ecrituresView.getSelectionModel().addListSelectionListener(this);

		setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, Color.lightGray), new EmptyBorder(2, 5, 2, 0)));
		setBackground(Graphe.TABLE_ALTERNATE_BACKGROUND_COLOR);
		// Fills the footer for the current selection at once; the event argument is not read, so
		// null is accepted.
		valueChanged(null);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		List<CObject> lignes = ecrituresView.getSelection();
		if (lignes == null || lignes.isEmpty()) {
			Dialogs.toaster(this, "Vous devez sélectionner des écritures");
			return;
		}

		String lettrage = textField.getText();
		if (lettrage == null || lettrage.isEmpty()) {
			Dialogs.toaster(this, "Vous devez saisir le lettrage");
			return;
		}

		// Balance accounts whose amounts sum to zero ask whether to point: "Pointer" and "Ne pas
		// pointer" both apply the lettrage, while "Annuler" or closing does nothing. Otherwise
		// non-balance accounts are always pointed and balance accounts with a non-zero sum are
		// only lettered.
		boolean isBalance = isBalance(lignes);
		if(isBalance && ComptaUtils.sum(lignes) == 0) {
			String ret = UIUtilities.showButtonsDialog(this, "Les montants sont équilibrés, voulez-vous pointer les écritures ?", "Lettrage", new String[]{"Pointer", "Ne pas pointer", "Annuler"});
			if("Pointer".equals(ret)) {
				pointer(lignes, lettrage, true);
			}else if("Ne pas pointer".equals(ret)) {
				pointer(lignes, lettrage, false);
			}
		}else {
			pointer(lignes, lettrage, !isBalance);
		}
	}

	private void pointer(List<CObject> lignes, String lettrage, boolean pointer) {
		// All lignes are updated in one transaction. The selection is read before the reload and
		// set back after it, so the same lignes stay selected.
		CTransaction t = new CTransaction();
		for (CObject ligne : lignes) {
			ligne.setValue("lettrage", lettrage);
			if (pointer) {
				ligne.setValue("pointage", M.ENUM_POINTEE);
			}
			t.addUpdate(ligne);
		}

		List<CObject> selection = ecrituresView.getSelection();
		CSession.getInstance().runTransaction(t);
		ecrituresView.reload();
		Dialogs.toaster(this, "Lettrage effectué");
		ecrituresView.setSelection(selection);
	}

	/**
	 * Combines the accounts' types: equal types keep that type and any mismatch turns the result
	 * into BALANCE, e.g. X, X gives X and false, while X, Y gives BALANCE and true. Expects a
	 * non-empty list, as actionPerformed ensures.
	 */
	private boolean isBalance(List<CObject> lignes) {
		// Mixed lettrage types across the selected accounts count as balance
		CEnumValue all = null;
		for (CObject ligne : lignes) {
			CObject compte = ligne.getCObject("compteId");
			CEnumValue typeLettrage = compte.getEnum("typeLettrage");
			all = all == null ? typeLettrage
					: (typeLettrage.getId().equals(all.getId()) ? all : M.Compte.ENUM_BALANCE);
		}
		return all.getId().equals(M.Compte.ENUM_BALANCE.getId());
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		List<CObject> selection = ecrituresView.getSelection();
		updateFooter(selection);
	}
}
