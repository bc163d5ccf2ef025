/*
 * Prints the chart of accounts as a PDF. doAction ignores the selected accounts, queries every
 * Compte, sorts them with ComptesSorter and passes the full list on. prepareWriter then turns that
 * list into a two-column table of number and label, with the company and a title.
 */
package com.dormetor.compta.action;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.compta.misc.ComptesSorter;
import com.dormetor.kit.action.CEditTemplateAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.template.element.table.CBasicTableSource;
import com.dormetor.kit.template.pdf.CPdfWriter;

import java.util.List;

public class CompteActions {

    public static class EditCompteAction extends CEditTemplateAction {
        public EditCompteAction() {
            super("templates/pdf/plan-comptable.xml");
        }
        @Override
        public void doAction(CActionContext ac) {
            CObjectSet comptes = CSession.getInstance().query("Compte");
            // Sorting happens before the list is passed on, so the table rows follow
            // ComptesSorter's order.
            comptes.sort(new CObjectSet.SortCriteria[]{new ComptesSorter()});
            // Remplacer les comptes a editer par l'ensemble des comptes
            super.doAction(new CActionContext(ac.getView(), null, comptes.toList()));
        }
        protected void prepareWriter(CPdfWriter writer, TemplateConfig template, List<CObject> objects) {
            CBasicTableSource src = new CBasicTableSource();
            for(CObject compte : objects) {
                // A row is bold when isCompteElementaire returns false for that account.
                src.addRowMaybeBold(!ComptaUtils.isCompteElementaire(compte), new Object[]{
                    compte.getFormattedValue("numero"),
                    compte.getFormattedValue("intitule")});
            }
            writer.setProperty("societe", ComptaUtils.getSociete());
            writer.setProperty("titre", "Plan comptable");
            writer.setProperty("comptes", src);
        }
    }
}
