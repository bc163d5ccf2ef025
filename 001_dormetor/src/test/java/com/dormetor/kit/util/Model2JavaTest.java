/*
 * Runs the Model2Java main on the kit test model with an output package, capturing what it prints,
 * and checks the generated constants class. The package line must come first and the CEnumValue
 * import must appear. The outer class M must hold the global enum constants. Each model class must
 * get a nested class with its class name, field name and own enum constants, and a closing brace
 * must come last.
 */
package com.dormetor.kit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.kit.model.KitTestModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Model2Java prints the constants class of a model, as 002_compta's M.java.
 */
class Model2JavaTest {

	@Test
	void printsTheConstantsClassOfTheModel() throws Exception {
		String model = new File(getClass().getClassLoader().getResource(KitTestModel.FILE).toURI()).getPath();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Standard output is swapped for a UTF-8 stream so that accented labels such as Réglée
		// survive when the bytes are read back as UTF-8; the finally block restores the console
		// stream even when main throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Model2Java.main(new String[] {model, "com.dormetor.test"});
		} finally {
			System.setOut(stdout);
		}
		String java = out.toString(StandardCharsets.UTF_8.name());
		List<String> lines = Arrays.asList(java.split("\n"));
		assertEquals("package com.dormetor.test;", lines.get(0));
		assertTrue(lines.contains("import com.dormetor.kit.model.field.CEnumValue;"));
		assertTrue(lines.contains("public class M {"));
		assertTrue(lines.contains("    public static final CEnumValue ENUM_REGLEE = new CEnumValue(\"REGLEE\", \"R\", \"Réglée\", \"img/ok-small.png\");"), java);
		// The text between the Facture and LigneFacture class headers is taken as the Facture
		// section; both headers must be present, or indexOf gives -1 and substring throws.
		String facture = java.substring(java.indexOf("  public static class Facture {"), java.indexOf("  public static class LigneFacture {"));
		assertTrue(facture.contains("    public static final String FACTURE_CLASS = \"Facture\";"), java);
		assertTrue(facture.contains("    public static final String MODE_REGLEMENT_FIELD = \"modeReglement\";"), java);
		assertTrue(facture.contains("    public static final CEnumValue ENUM_VIREMENT = new CEnumValue(\"VIREMENT\", \"V\", \"Virement\", null);"), java);
		assertFalse(facture.contains("ENUM_REGLEE"), "a global enum is not repeated in its class");
		assertTrue(java.contains("    public static final String LIGNE_FACTURE_CLASS = \"LigneFacture\";"), java);
		// String.split drops trailing empty strings, so a final newline after the closing brace
		// still leaves "}" as the last element.
		assertEquals("}", lines.get(lines.size() - 1));
	}
}
