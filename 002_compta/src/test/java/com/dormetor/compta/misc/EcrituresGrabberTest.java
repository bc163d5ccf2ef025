package com.dormetor.compta.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.compta.Societe;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CModel;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFilterCondition;
import com.dormetor.util.Resources;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * EcrituresGrabber's main imports the entry file of a folder into a company on the MariaDB base of
 * the tests (-Ddb.base) and reports by mail; a file whose last rows do not balance imports nothing.
 */
class EcrituresGrabberTest {

	private static final String BASE = System.getProperty("db.base", "dormetor_test");

	@TempDir
	Path dir;

	@AfterEach
	void close() throws Exception {
		CSession.getInstance().close();
	}

	@Test
	void aFileWhoseLastRowsDoNotBalanceImportsNothing() throws Exception {
		Resources.addResourceFile("calm");
		CSession session = new CSession("localhost", BASE, "dormetor", "dormetor");
		session.setModel(CModel.parse(new File("src/main/resources/compta-model.xml")));
		session.createShema();
		// The base outlives the run: its journal, accounts and exercice are made once.
		if (session.query(CClass.get("Exercice")).size() == 0) Societe.exercice("01/01/2024", "31/12/2024");
		if (ComptaUtils.getJournal("VT") == null) Societe.journal("VT");
		if (ComptaUtils.getCompte("411000") == null) Societe.compte("411000");
		if (ComptaUtils.getCompte("706000") == null) Societe.compte("706000");

		// A balanced entry, then a row left alone
		String libelle = "Vente " + System.nanoTime();
		Files.writeString(dir.resolve("ecritures.txt"), "1|15012024|VT|411000||" + libelle + "||100.00|D\n"
				+ "2|15012024|VT|706000||" + libelle + "||100.00|C\n" + "3|16012024|VT|411000||" + libelle + "||50.00|D\n");
		Path log = dir.resolve("grabber.log");
		// Run as the README says, with the run JVM's export; the mail server refuses the report.
		Process grabber = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"--add-exports", "java.base/sun.net.www=ALL-UNNAMED", "-Decrituresgrabber.smtp.server=127.0.0.1:1", EcrituresGrabber.class.getName(), BASE, "dormetor", "dormetor",
				dir.toString(), "compta@mail.example").redirectErrorStream(true).redirectOutput(log.toFile()).start();
		if (!grabber.waitFor(60, TimeUnit.SECONDS)) grabber.destroyForcibly();

		String output = Files.readString(log);
		assertTrue(Files.exists(dir.resolve("old/ecritures.txt")), output);
		CFilter filter = new CFilter(CClass.get("Ecriture").getField("libelle"), CFilterCondition.EQUALS, libelle);
		assertEquals(0, session.query(CClass.get("Ecriture"), filter).size(), output);
	}
}
