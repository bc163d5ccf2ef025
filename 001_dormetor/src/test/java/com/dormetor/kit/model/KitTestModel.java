package com.dormetor.kit.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.impl.CSqLiteDataProvider;
import com.dormetor.kit.model.impl.CSqlDataProvider;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.function.Supplier;

/**
 * The shared test model (kit-test-model.xml: Client, Facture with its LigneFacture lines), and the
 * round trip of its records run on each data provider. Each step runs in a new session with a
 * freshly parsed model, as a new run of the program would, so what is checked comes from the base.
 */
public class KitTestModel {

	public static final String FILE = "kit-test-model.xml";

	/** Binds a freshly parsed model to the session and creates the missing tables. */
	public static CSession open(CSession session) {
		session.setModel(CModel.parse(KitTestModel.class.getClassLoader().getResourceAsStream(FILE)));
		session.createShema();
		return session;
	}

	public static CSession sqlite(Path file) {
		return open(new CSession(new CSqLiteDataProvider(file.toString())));
	}

	/** Drops the tables of the model (left by a former run) and creates them again. */
	public static void recreateTables(CSession session) {
		for (CClass cclass : session.getModel().getAllClasses()) {
			((CSqlDataProvider) session.getDataProvider()).dropTable(cclass);
		}
		session.createShema();
	}

	public static CObject client(CSession session, String nom) {
		CObject client = new CObject(session.getModel().getCClass("Client"));
		client.setValue("nom", nom);
		return client;
	}

	public static CObject facture(CSession session, String reference, CObject client, String... lignes) {
		CObject facture = new CObject(session.getModel().getCClass("Facture"));
		facture.setValue("reference", reference);
		facture.setValue("clientId", client);
		facture.setValue("dateFacture", Timestamp.valueOf("2024-03-15 00:00:00"));
		facture.setValue("totalTtc", 120.5);
		facture.setValue("numeroRemise", 5000000000L);
		facture.setValue("modeReglement", facture.getCClass().getField("modeReglement").convert("V"));
		for (String libelle : lignes) {
			CObject ligne = new CObject(session.getModel().getCClass("LigneFacture"));
			ligne.setValue("libelle", libelle);
			ligne.setValue("montant", 60.25);
			facture.addToRelation("lignes", ligne);
		}
		return facture;
	}

	/** The invoice with this reference, through a filtered query; null if there is none. */
	public static CObject find(CSession session, String reference) {
		CClass factures = session.getModel().getCClass("Facture");
		CObjectSet set = session.query(factures, new CFilter(factures.getField("reference"), reference));
		return set.size() == 1 ? set.get(0) : null;
	}

	public static void storeQueryUpdateDelete(Supplier<CSession> open) {
		CSession session = open.get();
		recreateTables(session);
		CObject client = client(session, "Dupont");
		session.create(client);
		session.create(facture(session, "F-001", client, "Conseil", "Formation"));
		session.create(facture(session, "F-002", client));
		session.close();

		session = open.get();
		CObject facture = find(session, "F-001");
		assertEquals("Dupont", facture.getCObject("clientId").getValue("nom"), "the relation resolves to its client");
		assertEquals("2024-03-15", facture.getValueAsString("dateFacture"));
		assertEquals(120.5, facture.getDouble("totalTtc"));
		assertEquals(5000000000L, facture.getValue("numeroRemise"), "a LONG past 32 bits");
		assertEquals("O", facture.getValueAsString("etat"), "the enum default");
		assertEquals("Virement", facture.getEnum("modeReglement").getName());
		assertEquals(2, facture.getCObjectSet("lignes").size());
		assertEquals(60.25, facture.getCObjectSet("lignes").get(1).getDouble("montant"));
		facture.setValue("totalTtc", 99.0);
		facture.setValue("etat", facture.getCClass().getField("etat").convert("R"));
		session.update(facture);
		session.close();

		session = open.get();
		facture = find(session, "F-001");
		assertEquals(99.0, facture.getDouble("totalTtc"));
		assertEquals("Réglée", facture.getEnum("etat").getName());
		session.delete(facture);
		session.close();

		session = open.get();
		assertNull(find(session, "F-001"));
		assertEquals("Dupont", find(session, "F-002").getCObject("clientId").getValue("nom"), "the other invoice stays");
		assertEquals(0, session.query(session.getModel().getCClass("LigneFacture")).size(), "the lines went with their invoice");
		session.close();
	}
}
