/*
 * Exercises CSession and its SQLite data provider on the shared test model from KitTestModel. The
 * tests cover storing, querying, updating and deleting records; date field conversion and
 * comparison; a raw multi-row insert; constraint messages; invoice lines that follow their
 * invoice; cached class sets; and filters run both in memory and as SQL. Each test opens its own
 * base in the temporary directory and closes the session at the end.
 */
package com.dormetor.kit.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.kit.model.field.CDateField;

import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFilterCondition;
import com.dormetor.kit.model.filter.CFilterElement;
import com.dormetor.util.db.MultipleInsertRequest;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Records of the test model stored in a SQLite file through sessions.
 */
class CSessionTest {

	@TempDir
	Path dir;

	@Test
	void storesQueriesUpdatesAndDeletesRecords() {
		// The scenario receives a supplier rather than an open session. Each call opens the same
		// kit.db file.
		KitTestModel.storeQueryUpdateDelete(() -> KitTestModel.sqlite(dir.resolve("kit.db")));
	}

	@Test
	void dateFieldsReadEightDigitDatesAndFilterTimeRanges() throws Exception {
		CDateField date = new CDateField("date");
		SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
		// The year-first and day-first eight-digit forms must both give the same date.
		for (String digits : new String[] { "20240315", "15032024" })
			assertEquals("2024-03-15", ymd.format(date.convert(digits)), digits);
		// These digits begin like a year, yet they must come out as 20 March 2024.
		assertEquals("2024-03-20", ymd.format(date.convert("20032024")));

		// 18:00 lies after a 09:00-12:00 range whose bounds are of another day
		CDateField time = new CDateField("heure");
		time.setDateType(CDateField.DateType.TIME);
		SimpleDateFormat at = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Object[] range = { at.parse("2024-03-15 09:00"), at.parse("2024-03-15 12:00") };
		// With the TIME type only the time of day counts, so 10:30 on another day still lies
		// within 09:00 to 12:00.
		assertTrue(time.compare(CFilterCondition.COMPRISE_IN, at.parse("2024-06-01 10:30"), range));
		assertFalse(time.compare(CFilterCondition.COMPRISE_IN, at.parse("2024-06-01 18:00"), range));

		// a filter of the time field on another thread leaves the dates compared here alone
		Date day = ymd.parse("2024-03-15");
		// This thread keeps comparing with the time field while the main thread compares dates.
		// Any wrong result of the date equality is counted, so the two fields must not disturb
		// each other's comparisons.
		Thread other = new Thread(() -> {
			for (int i = 0; i < 200000; i++)
				time.compare(CFilterCondition.COMPRISE_IN, range[0], range);
		});
		other.start();
		int wrong = 0;
		while (other.isAlive())
			if (!date.compare(CFilterCondition.EQUALS, day, day))
				wrong++;
		assertEquals(0, wrong);
	}

	@Test
	void aQuotedValueIsInsertedIntoSqliteAsGiven() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("rows.db"));
				Statement s = c.createStatement()) {
			s.execute("create table Client (nom varchar(40))");
			MultipleInsertRequest insert = new MultipleInsertRequest(c, "Client", "nom");
			// The apostrophe must reach the base as part of the value and must not end or break
			// the SQL text.
			insert.addRow("L'Oréal");
			insert.finish();
			try (ResultSet rs = s.executeQuery("select nom from Client")) {
				rs.next();
				assertEquals("L'Oréal", rs.getString(1));
			}
		}
	}

	@Test
	void checkValuesReportsConstraintErrors() {
		CSession session = KitTestModel.sqlite(dir.resolve("kit.db"));
		CErrorContext error = new CErrorContext();
		// A one-letter name triggers the minimum length error, and an empty invoice triggers the
		// required reference error. The messages are joined with a newline in the order they were
		// checked, and the first error field is nom.
		KitTestModel.client(session, "X").checkValues(error);
		new CObject(session.getModel().getCClass("Facture")).checkValues(error);
		assertEquals("Le champ nom doit faire au minimum 2 caractères\nLe champ Référence doit être renseigné", error.getMessage());
		assertEquals("nom", error.getErrorFields().get(0).getId());
		session.close();
	}

	@Test
	void linesCreatedWithTheirInvoiceFollowItInTheSession() {
		CSession session = KitTestModel.sqlite(dir.resolve("kit.db"));
		CClass lignes = session.getModel().getCClass("LigneFacture");
		// Querying the lines first puts the class set in the session cache, so the checks below
		// cover lines added to an already cached set.
		session.query(lignes); // the class set is now cached
		CObject client = KitTestModel.client(session, "Dupont");
		session.create(client);
		CObject facture = KitTestModel.facture(session, "F-001", client, "Conseil", "Formation");
		session.create(facture);

		assertEquals(2, session.query(lignes, new CFilter(lignes.getField("factureId"), facture.getValue("factureId"))).size());
		assertEquals(2, facture.getCObjectSet("lignes").size());
		session.delete(facture);
		// The count goes through the data provider, not the session cache, so deleting the invoice
		// must remove its two lines from the base itself.
		assertEquals(0, session.getDataProvider().query(new CQuery(lignes, null)).size(), "no line is left in the base");
		session.close();
	}

	@Test
	void clientsCreatedAfterAFullQueryAreInTheNextQueries() {
		CSession session = KitTestModel.sqlite(dir.resolve("kit.db"));
		CClass clients = session.getModel().getCClass("Client");
		clients.setLoadPolicy(CClass.LoadPolicy.LAZY_LOAD); // as Ecriture in OmniCompta's model
		CQuery page = new CQuery(clients);
		page.setLimit(30);
		CObjectSet list = session.query(page); // a list kept open, as Saisie keeps its last entries
		session.query(clients); // every client read: the class set is now cached
		// The garbage collection runs before the create, so the check below holds even after
		// unreferenced query results have been collected.
		System.gc();
		session.create(KitTestModel.client(session, "Dupont"));
		// The new client must appear in the full query although the class set was cached before
		// the client existed.
		assertEquals(1, session.query(clients).size());
		list.dispose();
		session.close();
	}

	@Test
	void invertedFilterSelectsTheOtherInvoicesInSql() {
		CSession session = KitTestModel.sqlite(dir.resolve("kit.db"));
		CClass factures = session.getModel().getCClass("Facture");
		CObject dupont = KitTestModel.client(session, "Dupont");
		session.create(dupont);
		session.create(KitTestModel.facture(session, "F-001", dupont));
		session.create(KitTestModel.facture(session, "F-002", dupont));
		CFilter filter = new CFilter(factures.getField("reference"), "F-001");
		// Inverting the filter on F-001 leaves only F-002. Going through the data provider checks
		// the inversion in the generated SQL.
		filter.setInverted(true);
		assertEquals("F-002", references(session.getDataProvider().query(new CQuery(factures, filter))));
		session.close();
	}

	@Test
	void anInvoiceAddedTwiceToASetIsListedOnce() {
		CSession session = KitTestModel.sqlite(dir.resolve("kit.db"));
		CClass factures = session.getModel().getCClass("Facture");
		CObject dupont = KitTestModel.client(session, "Dupont");
		session.create(dupont);
		CObject facture = KitTestModel.facture(session, "F-001", dupont);
		session.create(facture);
		CObjectSet set = new CObjectSet(factures);
		set.addObject(facture);
		// Adding the same object a second time keeps the size at one.
		set.addObject(facture);
		assertEquals(1, set.size());
		set.dispose();
		session.close();
	}

	/**
	 * Sorting the references and joining them with spaces gives one string to compare, whatever
	 * order the query returns. Duplicate references collapse into one.
	 */
	private static String references(List<CObject> factures) {
		TreeSet<String> references = new TreeSet<String>();
		for (CObject facture : factures) {
			references.add((String) facture.getCurrentValue("reference"));
		}
		return String.join(" ", references);
	}

	@Test
	void filterConditionsSelectTheSameInvoicesInSqlAndInMemory() {
		CSession session = KitTestModel.sqlite(dir.resolve("kit.db"));
		CClass factures = session.getModel().getCClass("Facture");
		CObject dupont = KitTestModel.client(session, "Dupont");
		session.create(dupont);
		CObject martin = KitTestModel.client(session, "Martin");
		session.create(martin);
		session.create(KitTestModel.facture(session, "F-001", dupont));
		// F-002 differs from the defaults in its total, date and state, and G-003 has no total, so
		// each condition below singles out its own invoices.
		CObject facture = KitTestModel.facture(session, "F-002", martin);
		facture.setValue("totalTtc", 50.0);
		facture.setValue("dateFacture", Timestamp.valueOf("2024-05-01 00:00:00"));
		facture.setValue("etat", factures.getField("etat").convert("R"));
		session.create(facture);
		facture = KitTestModel.facture(session, "G-003", dupont);
		facture.setValue("totalTtc", null);
		session.create(facture);

		// Each case holds the field id, the condition, zero or more values and then the expected
		// references. For example, the COMPRISE_IN row passes the values 40.0 and 100.0, and the
		// IS_NULL row passes none.
		Object[][] cases = {
			{"reference", CFilterCondition.CONTAINS, "-00", "F-001 F-002 G-003"},
			{"reference", CFilterCondition.STARTS_WITH, "F-", "F-001 F-002"},
			{"totalTtc", CFilterCondition.COMPRISE_IN, 40.0, 100.0, "F-002"},
			{"totalTtc", CFilterCondition.IS_NULL, "G-003"},
			{"dateFacture", CFilterCondition.AFTER, Timestamp.valueOf("2024-04-01 00:00:00"), "F-002"},
			{"etat", CFilterCondition.EQUALS, factures.getField("etat").convert("O"), "F-001 G-003"},
			{"clientId", CFilterCondition.DIFFERENT, martin, "F-001 G-003"},
		};
		for (Object[] c : cases) {
			// The values are the slice between the condition and the last element.
			Object[] values = Arrays.copyOfRange(c, 2, c.length - 1);
			CFilter filter = new CFilter(new CFilterElement(factures.getField((String) c[0]), (CFilterCondition) c[1], values));
			// The same filter is checked twice: once through the session query, filtered in
			// memory, and once through the data provider's query, built as SQL. Both must select
			// the same invoices.
			assertEquals(c[c.length - 1], references(session.query(factures, filter).toList()), "in memory: " + c[0] + " " + c[1]);
			assertEquals(c[c.length - 1], references(session.getDataProvider().query(new CQuery(factures, filter))), "in SQL: " + c[0] + " " + c[1]);
		}
		session.close();
	}
}
