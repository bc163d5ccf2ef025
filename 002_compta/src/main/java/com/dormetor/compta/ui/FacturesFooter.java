/*
 * Footer for invoice lists showing the totalHT and totalTTC fields of Facture, each followed by
 * the euro sign and its tax label.
 */
package com.dormetor.compta.ui;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.view.CListFooter;

public class FacturesFooter extends CListFooter {

	public FacturesFooter() {
		addField(CClass.get("Facture").getField("totalHT"), null, " \u20ac HT", "img/credit.png");
		addField(CClass.get("Facture").getField("totalTTC"), null, " \u20ac TTC", "img/credit.png");
	}

}
