/*
 * Round-trips the XML exchanged between client and server. A transaction holding a create, an
 * update and a delete is written by one session, read back by a second session on the same SQLite
 * file and run there, then checked by a third. An error context is written and parsed back with
 * its messages, fields and warning. A table copy between two bases that fails partway must leave
 * none of its copied rows in the target.
 */
package com.dormetor.kit.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.kit.model.impl.CSqlDataProvider;
import com.dormetor.util.XmlWriter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XML the web services exchange: a transaction written by one session is read back and run by
 * another one (the server's), on the same SQLite base; errors go back the other way.
 */
class CUtilitiesTest {

	@TempDir
	Path dir;

	@Test
	void transactionReadBackGivesTheSameObjects() throws Exception {
		CSession client = KitTestModel.sqlite(dir.resolve("kit.db"));
		CObject dupont = KitTestModel.client(client, "Dupont");
		client.create(dupont);
		CObject updated = KitTestModel.facture(client, "F-001", dupont, "Conseil");
		client.create(updated);
		CObject deleted = KitTestModel.facture(client, "F-002", dupont);
		client.create(deleted);
		// The total is changed after the invoice is stored and before the transaction is written,
		// so the XML carries the new value.
		updated.setValue("totalTtc", 99.0);
		CTransaction written = new CTransaction();
		written.addCreate(KitTestModel.facture(client, "F-003", dupont, "Audit", "Suivi"));
		written.addUpdate(updated);
		written.addDelete(deleted);
		String xml = CUtilities.writeTransaction(written);
		// The writing session is closed before the server session opens the same file, so the
		// parsing builds its objects in a session of its own.
		client.close();

		CSession server = KitTestModel.sqlite(dir.resolve("kit.db"));
		CTransaction read = CUtilities.parseTransaction(server, xml);
		assertEquals(3, read.getSize());
		CObject created = read.getTransactionUnit(0).getObject();
		assertTrue(created.isNew());
		assertEquals("F-003", created.getCurrentValue("reference"));
		assertEquals("Dupont", ((CObject) created.getCurrentValue("clientId")).getValue("nom"));
		// The payment mode is never set in this test, yet the parsed new invoice shows this
		// display value.
		assertEquals("Virement", created.getCurrentDisplayValue("modeReglement"));
		assertEquals(2, ((CObjectSet) created.getCurrentValue("lignes")).size());
		// assertSame requires the update and the delete to resolve to the very objects the server
		// session returns for those references.
		assertSame(KitTestModel.find(server, "F-001"), read.getTransactionUnit(1).getObject());
		assertEquals(99.0, read.getTransactionUnit(1).getObject().getCurrentValue("totalTtc"));
		assertSame(KitTestModel.find(server, "F-002"), read.getTransactionUnit(2).getObject());
		server.runTransaction(read);
		server.close();

		CSession check = KitTestModel.sqlite(dir.resolve("kit.db"));
		assertEquals(2, KitTestModel.find(check, "F-003").getCObjectSet("lignes").size());
		assertEquals(99.0, KitTestModel.find(check, "F-001").getDouble("totalTtc"));
		// After the transaction runs, the deleted invoice is gone while the other two show their
		// new lines and total.
		assertNull(KitTestModel.find(check, "F-002"));
		check.close();
	}

	@Test
	void errorContextReadBackKeepsMessagesAndFields() throws Exception {
		CSession session = KitTestModel.sqlite(dir.resolve("kit.db"));
		CField reference = session.getModel().getCClass("Facture").getField("reference");
		CErrorContext error = new CErrorContext();
		// The angle brackets, ampersand and quotes in this message test that the text survives the
		// XML writing and parsing unchanged.
		error.addError(reference, "La référence <F&1> \"existe\" déjà");
		error.addError("Facture verrouillée");
		error.addWarning("Exercice clos");
		StringWriter out = new StringWriter();
		XmlWriter xml = new XmlWriter(new PrintWriter(out));
		error.writeXml(xml);
		xml.close();

		CErrorContext read = CUtilities.parseErrorContext(out.toString());
		assertEquals(error.getMessage(), read.getMessage());
		assertEquals(error.getErrorFields(), read.getErrorFields());
		assertEquals("Exercice clos", read.getWarningMessage());
		session.close();
	}

	@Test
	void aCopyThatFailsOnARowLeavesNoneOfItsRowsInTheTarget() throws Exception {
		CSession from = KitTestModel.sqlite(dir.resolve("from.db"));
		from.create(KitTestModel.client(from, "Dupont"));
		from.create(KitTestModel.client(from, "Martin"));
		CSession to = KitTestModel.sqlite(dir.resolve("to.db"));
		CObject durand = KitTestModel.client(to, "Durand");
		to.create(durand);
		to.create(KitTestModel.client(to, "Leroy"));
		// After this delete the target holds a single client, the count the final assertion
		// expects to find unchanged.
		to.delete(durand);
		CClass clients = from.getModel().getCClass("Client");

		// Martin has the key of Leroy, so his insert fails after Dupont's
		assertThrows(CException.class, () -> CUtilities.duplicate(clients, (CSqlDataProvider) from.getDataProvider(),
				(CSqlDataProvider) to.getDataProvider(), false, null));
		// Only the row present before the copy remains. The source row inserted before the failure
		// is not kept.
		assertEquals(1, to.getDataProvider().query(new CQuery(clients, null)).size());
		from.close();
		to.close();
	}
}
