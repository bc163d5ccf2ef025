/*
 * Defines the "BicParam" model class, which links a bank code and a branch code to a BIC. It has a
 * hidden auto-increment key, three required text fields shown in the table, an index on the
 * bank/branch pair, and standard create and delete actions. RibIbanUtilities.ribToBic uses this
 * class: it filters on banque and guichet and takes the BIC only when exactly one row matches.
 * isBicValid filters on the bic field alone.
 */
package com.dormetor.ext.paye.util;

import com.dormetor.kit.action.CCreateAction;
import com.dormetor.kit.action.CDeleteAction;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.model.field.CTextField;

/**
 * Classe conteneur des liens entre codes BIC et RIB.
 * 
 */
@SuppressWarnings("serial")
public class BicCClass extends CClass
{
    public final static String BIC_PARAM_CLASS      = "BicParam";

    public final static String BIC_PARAM_ID_FIELD   = "bicParamId";
    public final static String BANQUE_FIELD         = "banque";
    public final static String GUICHET_FIELD        = "guichet";
    public final static String BIC_FIELD            = "bic";

    public BicCClass()
    {
        super( BIC_PARAM_CLASS );
        
        setName( "Code BIC" );

        // The index covers the same two fields, banque and guichet, that ribToBic filters on when
        // it looks up a BIC.
        addIndex( "banqueGuichetIndex", BANQUE_FIELD, GUICHET_FIELD );

        // ID paramètre
        CNumberField id = new CNumberField(BIC_PARAM_ID_FIELD);
        id.addTags(CEntity.Tag.PRIMARY_KEY, CEntity.Tag.HIDDEN);
        id.setDefaultValue("__AUTO_INCREMENT");
        addField(id);

        // Code banque (5 caractères)
        CTextField banque = new CTextField(BANQUE_FIELD);
        // Five characters, matching ribToBic, which takes the first five characters of a
        // space-stripped RIB as the bank code.
        banque.setLength(5);
        banque.setName("Banque");
        banque.addTags(CEntity.Tag.NOT_NULL, CEntity.Tag.TABLE);
        addField(banque);

        // Code guichet (5 caractères)
        CTextField guichet = new CTextField(GUICHET_FIELD);
        // Five characters, matching ribToBic, which takes characters 5 to 9 of the RIB as the
        // branch code.
        guichet.setLength(5);
        guichet.setName("Guichet");
        guichet.addTags(CEntity.Tag.NOT_NULL, CEntity.Tag.TABLE);
        addField(guichet);

        // BIC (15 caractères)
        CTextField bic = new CTextField(BIC_FIELD);
        bic.setLength(15);
        bic.setName("BIC");
        bic.addTags(CEntity.Tag.NOT_NULL, CEntity.Tag.TABLE);
        addField(bic);

        // Actions standard
        addAction( new CCreateAction() );
        addAction( new CDeleteAction() );
    }
}
