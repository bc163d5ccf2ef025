/*
 * Keeps a fixed asset's depreciation fields consistent. The acquisition date seeds the
 * depreciation start date. A change of type or duration recomputes the rate and coefficient
 * through updateImmo. The coefficient field is shown only for declining-balance assets, both after
 * loading and after each recompute. Validation rejects a zero or negative duration.
 */
package com.dormetor.compta.listener;

import com.dormetor.compta.M;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.event.CClassAdapter;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.util.Utilities;

public class ImmobilisationListener extends CClassAdapter {
    public void valueChanged(CObject object, CField field) {
        if (field.getId().equals("dateAcquisition")) {
            // This overwrites any start date already entered each time the acquisition date
            // changes.
            object.setValue("dateDebutAmortissement", object.getCurrentValue("dateAcquisition"));
        }
        if (field.getId().equals("typeAmortissement")) {
            updateImmo(object);
        }
        if (field.getId().equals("dureeAmortissement")) {
            updateImmo(object);
        }
    }

    public void checkValues(CObject object, CErrorContext error) {
        Integer duree = (Integer) object.getCurrentValue("dureeAmortissement");
        // A null duration passes here. updateImmo then leaves both rate and coefficient at 0.
        if (duree != null && duree <= 0) {
            error.addError(object.getCClass().getField("dureeAmortissement"), "La durée doit être un nombre d'années positif");
        }

    }

    public void postLoad(CClass cClass, CObject object) throws CException {
        updateVisibleFields(object);
    }

    private void updateImmo(CObject object) {
        // Visibility is refreshed first so the coefficient field follows the type even when
        // duration is still missing.
        updateVisibleFields(object);
        Integer duree = (Integer) object.getCurrentValue("dureeAmortissement");
        CEnumValue type = (CEnumValue) object.getCurrentValue("typeAmortissement");

        double taux = 0.0;
        double coef = 0.0;
        if (duree != null && type != null) {
            if (type.equals(M.Immobilisation.ENUM_LINEAIRE)) {
                // Straight-line rate is 100 divided by years, e.g. 5 years gives 20.
                taux = Utilities.round(100.0 / duree);
            } else {
                // Declining-balance coefficient depends on duration: 3 to 4 years gives 1.25, 5 to
                // 6 gives 1.75, above 6 gives 2.25. For 1 or 2 years coef stays 0, so taux becomes
                // 0.
                if (duree >= 3 && duree <= 4) {
                    coef = 1.25;
                }
                if (duree >= 5 && duree <= 6) {
                    coef = 1.75;
                } else if (duree > 6) {
                    coef = 2.25;
                }
                // Example: 5 years gives 100 / 5 * 1.75 = 35 before Utilities.round.
                taux = Utilities.round((100.0 / duree * coef));
            }
        }

        // Both fields are always written, so a missing type or duration resets them to 0.0.
        object.setValue("tauxAmortissement", taux);
        object.setValue("coefficient", coef);
    }

    private void updateVisibleFields(CObject object) {
        CEnumValue type = (CEnumValue) object.getCurrentValue("typeAmortissement");
        boolean v = type != null && type.equals(M.Immobilisation.ENUM_DEGRESSIF);
        object.setFieldVisible(object.getCClass().getField("coefficient"), v);
    }
}
