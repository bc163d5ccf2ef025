/*
 * Produces letter-cheques from payment objects through a PDF template. The action registers one
 * template whose parameter view is the fp panel. For each payment, the template helper writes the
 * star-framed amount, the amount in words over three lines, the beneficiary and whether the
 * payment mode is a letter-cheque. It then sets where each of these fields is printed. A position
 * comes from the parameters of the bank linked to the supplier's bank journal, or from fixed
 * defaults when that bank defines none.
 */
package com.dormetor.compta.action;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.action.CEditTemplateAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.CTemplateListener;
import com.dormetor.kit.template.CWriter;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.SegmentGroup;
import com.dormetor.util.AmountToFrenchString;
import com.dormetor.util.Log;
import com.dormetor.util.Utilities;

import java.awt.Component;
import java.util.List;

public class ReglementActions {
    
    public static class EditReglementAction extends CEditTemplateAction {
        FieldPanel2 fp;
        private SegmentGroup typeEdition;
        
        public EditReglementAction() {
            addTemplate(new TemplateConfig("Sélectionnez vos paramètres d'édition","templates/pdf/lettre-cheque.xml") {
                @Override
                public Component getView(CActionContext context) {
                    // The view shown for the template's settings is the fp field, read each time
                    // the template asks for it.
                    return fp;
                }
            });
        }

        @Override
        protected CTemplateListener createTemplateHelper(TemplateConfig template, List<CObject> objects) {
            CTemplateAdapter helper = new CTemplateAdapter() {
                @Override
                public void prepareObject(CWriter writer, CObject object) {
                    // A null object sets none of the per-payment properties.
                    if (object != null) {
                        double montant = object.getDouble("montant");
                        // The figure is framed by two stars on each side so nothing can be written
                        // before or after it.
                        writer.setProperty("montant","**"+Utilities.format2(montant)+"**");
                        String montantLettres = AmountToFrenchString.convert(montant);
                        // The amount in words is cut into chunks of at most 60 characters, and
                        // three of them are read, a missing one as "". Each is padded to 60 with
                        // '*' so no blank space is left on the cheque.
                        String[] split = AmountToFrenchString.splitAmount(montantLettres,60);
                        writer.setProperty("montantLettres1",Utilities.alignLeft(split[0],60,'*'));
                        writer.setProperty("montantLettres2",Utilities.alignLeft(split.length > 1 ? split[1] : "",60,'*'));
                        writer.setProperty("montantLettres3",Utilities.alignLeft(split.length > 2 ? split[2] : "",60,'*'));
                        // The supplier's name is framed by five stars on each side. This assumes
                        // every payment has a "fournisseurId".
                        writer.setProperty("beneficiaire","*****"+object.getCObject("fournisseurId").getName()+"*****");
                        CEnumValue t = object.getEnum("modeReglement");
                        // The flag is true only for the letter-cheque payment mode, and the
                        // template receives it as a boolean property.
                        boolean cheque = t.equals(M.ENUM_LETTRECHEQUE);
                        writer.setProperty("cheque",cheque);
                        updateEmplacements(writer, object);
                    }
                }
            };
            // Currency words and symbol are set once on the helper rather than per payment.
            helper.setProperty("monnaieLettres","euros");
            helper.setProperty("monnaie","\u20ac");
            return helper;
        }
        
        /**
         * Each printed field gets a default "x,y" position, which a parameter of the same name can
         * override: that of the bank of the supplier's bank journal, when it has one.
         */
        protected void updateEmplacements(CWriter writer, CObject reglement) {
            // When the supplier has no bank journal, banque stays null and every field falls back
            // to its default position.
            CObject journal = reglement.getCObject("fournisseurId").getCObject("journalBanqueId");
            CObject banque = journal != null ? ComptaUtils.getBanque(journal) : null;
            setEmplacement("montant",banque,writer,500,710);
            setEmplacement("montantLettres1",banque,writer,260,700);
            setEmplacement("montantLettres2",banque,writer,260,710);
            setEmplacement("montantLettres3",banque,writer,260,720);
            setEmplacement("beneficiaire",banque,writer,260,740);
            setEmplacement("ville",banque,writer,400,760);
            setEmplacement("date",banque,writer,500,760);
        }
        
        private void setEmplacement(String param, CObject banque, CWriter writer, int x, int y) {
            String val = getParamBanque(banque,param);
            // falls back to the default "x,y" position when the bank defines none
            val = val != null ? val : (x+","+y); 
            Log.trace("use '"+val+"' pour emplacement "+param); 
            // The resulting property name is "emplacement" followed by param, with its first
            // letter changed by Utilities.upperCaseFirstLetter.
            writer.setProperty("emplacement"+Utilities.upperCaseFirstLetter(param),val);
        }
        
        private String getParamBanque(CObject banque, String param) {
            if (banque == null) {
                return null;
            }
            // Example: param "montantLettres1" looks for the parameter whose "nom" enum id is
            // "EMPLACEMENT_MONTANTLETTRES1". The first matching parameter wins, and its "valeur"
            // is returned as the position text.
            String enumId = "EMPLACEMENT_"+param.toUpperCase();
            CObjectSet params = banque.getCObjectSet("parametres");
            for (CObject bp : params) {
                if (bp.getEnum("nom").getId().equals(enumId)) {
                    return bp.getString("valeur");
                }
            }
            return null;
        }
    }
}
