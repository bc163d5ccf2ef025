/*
 * Parses the company model and renders the yes/no field enteteLettreCheque of a Banque through
 * CHtmlEnumFieldCell. It checks that the written HTML carries checked="checked" for the yes value
 * and lacks it for the no value.
 */
package com.dormetor.compta.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormetor.compta.M;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CModel;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.template.html.field.CHtmlEnumFieldCell;
import com.dormetor.util.Resources;
import com.dormetor.util.XmlWriter;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * The HTML form cells of the web pages, on the fields of the company model.
 */
class HtmlFieldsTest {

	@Test
	void aYesNoBoxIsCheckedOnlyWhenTheValueIsYes() {
		CModel.parse(Resources.getInputStream("compta-model.xml"));
		CClass banques = CClass.get("Banque");
		CHtmlEnumFieldCell cell = new CHtmlEnumFieldCell((CEnumField) banques.getField("enteteLettreCheque"));
		// Each pair holds the value to set and whether the box must be checked.
		for (Object[] value : new Object[][] { { M.ENUM_OUI, true }, { M.ENUM_NON, false } }) {
			CObject banque = new CObject(banques);
			banque.setValue("enteteLettreCheque", value[0]);
			StringWriter html = new StringWriter();
			XmlWriter xml = new XmlWriter(new PrintWriter(html));
			cell.writeField(xml, banque);
			// Closing the writer puts all of the output into the StringWriter before it is
			// searched.
			xml.close();
			// On failure, the HTML written is shown as the message.
			assertEquals(value[1], html.toString().contains("checked=\"checked\""), html.toString());
		}
	}
}
