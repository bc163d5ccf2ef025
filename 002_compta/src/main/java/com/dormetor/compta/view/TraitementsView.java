/*
 * Lists accounting treatments as report helpers: cheque deposit, operating result, carry-forward,
 * unpaid items and fee declaration. It restyles the description banner. Through createDocPanel it
 * gives some helper types their own panel title and EXPAND justification, while other helpers get
 * the ReportsView default.
 */
package com.dormetor.compta.view;

import com.dormetor.compta.etat.generale.DeclarationHonoraires;
import com.dormetor.compta.traitement.Reglements;
import com.dormetor.compta.traitement.RemiseDeCheques;
import com.dormetor.compta.traitement.ReportsANouveau;
import com.dormetor.compta.traitement.ResultatExploitation;
import com.dormetor.compta.traitement.impayes.Impayes;
import com.dormetor.kit.misc.report.ReportHelper;
import com.dormetor.kit.misc.report.ReportPanel;
import com.dormetor.kit.misc.report.ReportsView;
import com.dormetor.ui.JLayout;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class TraitementsView extends ReportsView {

    public TraitementsView() {
        super("Traitements");

        // quels sont les rapports proposés
        addDocHelper(new RemiseDeCheques());
        addDocHelper(new ResultatExploitation());
        addDocHelper(new ReportsANouveau());
        addDocHelper(new Impayes());

        addDocHelper(new DeclarationHonoraires());

        setDescription("Sélectionnez le traitement que vous désirez effectuer");
        // The description label is centred and enlarged to 20 points; deriveFont keeps the current
        // family and style.
        JLabel label = getDescriptionLabel();
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setFont(label.getFont().deriveFont(20f));
        setBorder(null);
    }

    @Override
    protected ReportPanel createDocPanel(ReportHelper docHelper) {
        // RemiseDeCheques, Reglements and Impayes get a panel with a fixed title and justification
        // EXPAND. Every other helper falls through to the default panel.
        if (docHelper instanceof RemiseDeCheques) {
            return new ReportPanel(docHelper) {
                @Override
                protected int getJustification(ReportHelper docHelper) {
                    // The docHelper argument is not consulted; the cheque panel is always
                    // expanded.
                    return JLayout.EXPAND;
                }

                @Override
                protected String getTitle() {
                    return "CHEQUES";
                }
            };
        } else
            if (docHelper instanceof Reglements) {
                // Same overrides as the cheque panel; only the title differs.
                return new ReportPanel(docHelper) {
                    @Override
                    protected int getJustification(ReportHelper docHelper) {
                        return JLayout.EXPAND;
                    }

                    @Override
                    protected String getTitle() {
                        return "REGLEMENTS";
                    }
                };
            } else
                if (docHelper instanceof Impayes) {
                    return new ReportPanel(docHelper) {
                        @Override
                        protected int getJustification(ReportHelper docHelper) {
                            return JLayout.EXPAND;
                        }

                        @Override
                        protected String getTitle() {
                            return "IMPAYÉS";
                        }
                    };
                }

        return super.createDocPanel(docHelper);
    }
}
