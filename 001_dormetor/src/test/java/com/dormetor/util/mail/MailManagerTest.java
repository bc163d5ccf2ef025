/*
 * Sends a mail with an HTML body and a CSV attachment through the shared MailManager to a
 * GreenMail SMTP server on localhost. It checks the received subject, the named recipient, the two
 * MIME parts and the exact attachment bytes. It also checks that one sent copy lands under Mails
 * envoyés in the redirected home. The finally block restores user.home, clears the shared instance
 * and stops the server.
 */
package com.dormetor.util.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A mail with an attachment, sent as CMailAction sends it (through the shared MailManager), reaches
 * an SMTP server on this machine, and a copy is kept in the user's home.
 */
class MailManagerTest {

	@Test
	void aMailWithAnAttachmentReachesTheServer(@TempDir Path dir) throws Exception {
		int port;
		// Opening a server socket on port 0 lets the system pick a free port; the socket is closed
		// at once so GreenMail can bind to it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		GreenMail server = new GreenMail(new ServerSetup(port, "localhost", "smtp"));
		// The account registered here uses the same login and password that MailSender is given
		// below.
		server.setUser("compta@localhost", "compta@localhost", "secret");
		server.start();
		String home = System.getProperty("user.home");
		// user.home points at the temporary folder so the local copy of the sent mail is written
		// there and can be counted.
		System.setProperty("user.home", dir.toString());
		try {
			File attachment = dir.resolve("facture-12.csv").toFile();
			// The CRLF line ends are part of the expected bytes, so the attachment must reach the
			// server unaltered.
			Files.writeString(attachment.toPath(), "numero;montant\r\n12;120,50\r\n");
			MailManager.setSharedInstance(new MailManager(new MailSender("Société", "localhost:" + port, "compta@localhost", "secret",
					MailSender.SecureMode.NONE)));
			// as CMailAction.prepareMail and send with one recipient
			Mail mail = new Mail();
			mail.setSubject("Votre facture n°12");
			mail.setBody("<html>Veuillez trouver la facture ci-jointe.</html>");
			mail.addAttachment(attachment);
			MailAddress to = new MailAddress("client@localhost");
			to.setName("Client Dupont");
			mail.addRecipient(to);
			MailManager.getSharedInstance().send(mail);

			assertTrue(server.waitForIncomingEmail(5000, 1));
			MimeMessage got = server.getReceivedMessages()[0];
			assertEquals("Votre facture n°12", got.getSubject());
			// A recipient with a display name is rendered as the name followed by the address in
			// angle brackets.
			assertEquals("Client Dupont <client@localhost>", got.getRecipients(Message.RecipientType.TO)[0].toString());
			MimeMultipart parts = (MimeMultipart) got.getContent();
			// There are two parts: the HTML body first, then the attachment with its file name
			// kept.
			assertEquals(2, parts.getCount());
			assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
			Part part = parts.getBodyPart(1);
			assertEquals("facture-12.csv", part.getFileName());
			assertEquals("numero;montant\r\n12;120,50\r\n", new String(part.getInputStream().readAllBytes(), "UTF-8"));
			File[] copies = dir.resolve("Mails envoyés").toFile().listFiles();
			assertEquals(1, copies.length, "the local copy");
		} finally {
			System.setProperty("user.home", home);
			// Clearing the shared instance stops later tests from sending through this test's
			// server.
			MailManager.setSharedInstance(null);
			server.stop();
		}
	}
}
