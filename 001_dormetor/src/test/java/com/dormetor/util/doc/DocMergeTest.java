/*
 * Builds small Word letters with Apache POI and loads them through the docx Doc from DocFactory.
 * It fills their fields from a MergeSource and reads the saved result back as plain text. The
 * first test merges two rows into two copies of a one-line letter; the second checks that an IF
 * field whose condition is false yields its second text.
 */
package com.dormetor.util.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Word letter with merge fields is filled from a MergeSource, one copy per row.
 */
class DocMergeTest {

	/**
	 * Adds a simple field to the paragraph whose instruction names the merge field and whose
	 * displayed run shows the name between guillemets, the placeholder a field shows before
	 * merging.
	 */
	private static void field(XWPFParagraph p, String name) {
		CTSimpleField f = p.getCTP().addNewFldSimple();
		f.setInstr(" MERGEFIELD " + name + " ");
		f.addNewR().addNewT().setStringValue("«" + name + "»");
	}

	@Test
	void mergeFieldsAreFilledFromTheSource(@TempDir Path dir) throws Exception {
		File letter = dir.resolve("lettre.docx").toFile();
		try (XWPFDocument d = new XWPFDocument(); FileOutputStream os = new FileOutputStream(letter)) {
			XWPFParagraph p = d.createParagraph();
			p.createRun().setText("Cher ");
			// The paragraph reads Cher «Nom», de «Ville», so getMergeFields must list Nom then
			// Ville in order of appearance.
			field(p, "Nom");
			p.createRun().setText(", de ");
			field(p, "Ville");
			d.write(os);
		}

		Doc doc = DocFactory.getInstance().getDoc("docx");
		doc.load(letter);
		assertEquals(List.of("Nom", "Ville"), doc.getMergeFields());
		MergeSource src = new MergeSource();
		// The names come first and set the column order for the values of each addRow.
		src.setNames("Nom", "Ville");
		src.addRow("Dupont", "Paris");
		src.addRow("Martin", "Lyon");
		doc.merge(src);
		File merged = dir.resolve("lettres.docx").toFile();
		doc.save(merged);

		try (XWPFDocument d = new XWPFDocument(new FileInputStream(merged)); XWPFWordExtractor text = new XWPFWordExtractor(d)) {
			// One copy per row: the Dupont row, then the Martin row, each on its own line of the
			// extracted text.
			assertEquals("Cher Dupont, de Paris\nCher Martin, de Lyon", text.getText().trim());
		}
	}

	@Test
	void ifFieldGivesItsShorterFalseText(@TempDir Path dir) throws Exception {
		File letter = dir.resolve("lettre.docx").toFile();
		try (XWPFDocument d = new XWPFDocument(); FileOutputStream os = new FileOutputStream(letter)) {
			XWPFParagraph p = d.createParagraph();
			// A complex field is spelled out run by run: a BEGIN marker, the IF instruction text,
			// a nested MERGEFIELD, the comparison with its true and false texts, then an END
			// marker, with no separator or cached result between them.
			p.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
			p.createRun().getCTR().addNewInstrText().setStringValue(" IF ");
			field(p, "Ville");
			p.createRun().getCTR().addNewInstrText().setStringValue(" = \"Paris\" \"Bienvenue à Paris\" \"Bonjour\" ");
			p.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.END);
			d.write(os);
		}

		Doc doc = DocFactory.getInstance().getDoc("docx");
		doc.load(letter);
		MergeSource src = new MergeSource();
		src.setNames("Ville");
		src.addRow("Lyon");
		doc.merge(src);
		File merged = dir.resolve("lettres.docx").toFile();
		doc.save(merged);

		try (XWPFDocument d = new XWPFDocument(new FileInputStream(merged)); XWPFWordExtractor text = new XWPFWordExtractor(d)) {
			// Ville is Lyon, not Paris, so the comparison fails and only the false text Bonjour is
			// left.
			assertEquals("Bonjour", text.getText().trim());
		}
	}
}
