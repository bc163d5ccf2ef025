package com.dormetor.kit.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CModel;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.impl.CSqLiteDataProvider;
import com.dormetor.kit.view.ui.CFieldList;
import com.dormetor.util.Resources;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Records exported by CExportAction to a sheet are read back by CImportAction into another base.
 */
class CExportImportTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void resources() {
		Resources.addResourceFile("calm");
	}

	private CClass open(String base) throws Exception {
		CModel model = CModel.parse(new File(getClass().getResource("/carnet-model.xml").toURI()));
		CSession session = new CSession(new CSqLiteDataProvider(dir.resolve(base).toString()));
		session.setModel(model);
		session.createShema();
		return model.getCClass("Contact");
	}

	/** The default columns of the export and import dialogs (the fields tagged TABLE). */
	private static List<CFieldList.FieldDescriptor> columns(CClass cclass) {
		return new CFieldList(cclass).getFields();
	}

	private static String row(CObject o) {
		return o.getString("nom") + "|" + o.getString("ville") + "|" + o.getValue("age");
	}

	@ParameterizedTest
	@ValueSource(strings = { "xls", "xlsx", "csv" })
	void exportedRecordsAreImportedBack(String ext) throws Exception {
		CClass contact = open("source.db");
		String[][] records = { { "Dupont", "Paris, rive \"gauche\"" }, { "Martin", "Lyon" } };
		for (int i = 0; i < records.length; i++) {
			CObject o = new CObject(contact);
			o.setValue("nom", records[i][0]);
			o.setValue("ville", records[i][1]);
			o.setValue("age", 40 + i);
			CSession.getInstance().create(o);
		}
		File file = dir.resolve("contacts." + ext).toFile();
		CExportAction export = new CExportAction();
		export.setCClass(contact);
		List<CObject> selection = new ArrayList<CObject>();
		for (CObject o : CSession.getInstance().query(contact))
			selection.add(o);
		// the separator chosen in both dialogs, with the header line
		export.export(selection, file, columns(contact), ",", true, null);

		contact = open("target.db");
		CImportAction imports = new CImportAction();
		imports.setCClass(contact);
		List<CField> fields = new ArrayList<CField>();
		for (CFieldList.FieldDescriptor d : columns(contact))
			fields.add(d.getField());
		// the first page of the import wizard parses the file, the second one creates the objects
		Method parseFile = CImportAction.class.getDeclaredMethod("parseFile", File.class, List.class, String.class, boolean.class, boolean.class);
		parseFile.setAccessible(true);
		imports.createObjects(null, (CSimpleObjectSet) parseFile.invoke(imports, file, fields, ",", true, false));

		contact = open("target.db"); // read back by a new session, without the cache of this one
		CObjectSet back = CSession.getInstance().query(contact);
		assertEquals(2, back.size());
		assertEquals("Dupont|Paris, rive \"gauche\"|40", row(back.get(0)));
		assertEquals("Martin|Lyon|41", row(back.get(1)));
	}
}
