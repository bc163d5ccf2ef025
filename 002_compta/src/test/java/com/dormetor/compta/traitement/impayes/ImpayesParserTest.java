/*
 * Writes a minimal camt.054 document with one header, one notification and one entry into the
 * company's temporary folder. It then parses the file with ImpayesParser and checks the resulting
 * objects.
 */
package com.dormetor.compta.traitement.impayes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormetor.compta.Societe;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.field.CEnumField;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The import of unpaid debits reads a SEPA notification (camt.054) file into a message, its
 * notifications and their entries; checked on the dates, currency, amount and direction it reads.
 */
class ImpayesParserTest {

	@TempDir
	Path dir;

	@AfterEach
	void close() throws Exception {
		Societe.close();
	}

	@Test
	void notificationSepa() throws Exception {
		Societe.open(dir);
		Path file = dir.resolve("impayes.xml");
		// The entry total of 150.00 differs from its transaction amount of 120.00, so the amount
		// assertion shows which of the two the parser keeps.
		Files.write(file, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:camt.054.001.02\"><BkToCstmrDbtCdtNtfctn>"
				+ "<GrpHdr><MsgId>MSG1</MsgId><CreDtTm>2023-03-15T12:30:00</CreDtTm></GrpHdr>"
				+ "<Ntfctn><Id>N1</Id><CreDtTm>2023-03-15T12:30:00</CreDtTm>"
				+ "<Acct><Id><IBAN>FR7630004000031234567890143</IBAN></Id><Ccy>EUR</Ccy></Acct>"
				+ "<Ntry><NtryRef>E1</NtryRef><Amt Ccy=\"EUR\">150.00</Amt><CdtDbtInd>CRDT</CdtDbtInd>"
				+ "<NtryDtls><TxDtls><AmtDtls><TxAmt><Amt Ccy=\"EUR\">120.00</Amt></TxAmt></AmtDtls></TxDtls></NtryDtls>"
				+ "</Ntry></Ntfctn></BkToCstmrDbtCdtNtfctn></Document>").getBytes(StandardCharsets.UTF_8));

		CObject message = new ImpayesParser().parse(file.toFile());

		// Month 2 is March for GregorianCalendar. The calendar uses the default time zone, so the
		// zoneless CreDtTm must be read in that zone to match.
		assertEquals(new GregorianCalendar(2023, 2, 15, 12, 30).getTime(), message.getCurrentValue("date"));
		CObject notification = ((CObjectSet) message.getCurrentValue("notifications")).get(0);
		assertEquals(new GregorianCalendar(2023, 2, 15, 12, 30).getTime(), notification.getCurrentValue("date"));
		assertEquals("EUR", notification.getCurrentValue("currency"));
		CObject entry = ((CObjectSet) notification.getCurrentValue("entries")).get(0);
		assertEquals(150.0, entry.getCurrentValue("amount"));
		// CRDT is expected to map to the direction value whose code is C.
		assertEquals(((CEnumField) entry.getCClass().getField("direction")).getValue("C"), entry.getCurrentValue("direction"));
	}
}
