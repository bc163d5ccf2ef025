/*
 * Sets up the accounting reports screen on top of the shared reports view. The constructor
 * registers one helper object for each report, then restyles the description label inherited from
 * the parent view.
 */
package com.dormetor.compta.view;

import com.dormetor.compta.etat.generale.Balance;
import com.dormetor.compta.etat.generale.BalanceAgee;
import com.dormetor.compta.etat.generale.CompteDeResultat;
import com.dormetor.compta.etat.generale.CumulsCompte;
import com.dormetor.compta.etat.generale.EtatParametrable;
import com.dormetor.compta.etat.generale.EtatRapprochement;
import com.dormetor.compta.etat.generale.GrandLivre;
import com.dormetor.compta.etat.generale.JournalDesEcritures;
import com.dormetor.kit.misc.report.ReportsView;

import javax.swing.JLabel;

public class EtatsView extends ReportsView
{
    public EtatsView()
    {
        super("Etats comptables");

        // Eight report helpers are registered in this sequence, from the journal of entries
        // through to the configurable report.
        addDocHelper(new JournalDesEcritures());
        addDocHelper(new GrandLivre());
        addDocHelper(new Balance());
        addDocHelper(new CompteDeResultat());
        addDocHelper(new BalanceAgee());
        addDocHelper(new CumulsCompte());
        addDocHelper(new EtatRapprochement());
        addDocHelper(new EtatParametrable());

        // The label comes from the parent view and is only restyled here: it is centred and its
        // current font is scaled to 20 points.
        JLabel label = getDescriptionLabel();
        label.setHorizontalAlignment(JLabel.CENTER);

        label.setFont(label.getFont().deriveFont(20f));
    }
}
