/*
 * Runs MailboxHandler's main against a real IMAPS server, then checks what it stored. Each test
 * starts GreenMail on a free port, delivers messages to one user and sets the system properties
 * that main reads for the database path, server, user and password. After main runs, the test
 * queries the SQLite file in the temporary directory with plain JDBC. The properties are cleared
 * and the server is stopped after each run, so every test starts from an empty account and a fresh
 * session setup.
 */
package com.dormetor.ext.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MailboxHandler's main seeds an account pointed at a local GreenMail IMAPS server and imports
 * its folders and message headers, the sender's name among them, into the SQLite cache.
 */
class MailboxHandlerTest {

	@TempDir
	Path dir;

	@Test
	void importsTheFoldersAndHeadersOfTheSeededAccount() throws Exception {
		// No message is archived, so only INBOX is filled. The two deliveries get uids 1 and 2 in
		// delivery order, which is the order the query sorts by.
		importMailbox(null, message("Bonjour", true), message("Facture 42", true));

		// Joining each mail to its folder and its account gives one row per message, carrying the
		// server name stored for the account.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("mail.db"));
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select Account.imapServer, Folder.name, Mail.subject, Mail.uid, Mail.sender from Mail, Folder, Account"
						+ " where Mail.folderId = Folder.folderId and Folder.accountId = Account.accountId order by Mail.uid")) {
			List<String> rows = new ArrayList<>();
			while (rs.next()) rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getLong(4) + " " + rs.getString(5));
			assertEquals(List.of("127.0.0.1 INBOX Bonjour 1 Alice Martin", "127.0.0.1 INBOX Facture 42 2 Alice Martin"), rows);
		}
	}

	@Test
	void aMessageWithoutSenderIsImportedWithTheOthers() throws Exception {
		// a message with no From header, then an ordinary one
		importMailbox(null, message("Brouillon", false), message("Facture 42", true));

		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("mail.db"));
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select Mail.subject, Mail.sender from Mail order by Mail.uid")) {
			List<String> rows = new ArrayList<>();
			while (rs.next()) rows.add(rs.getString(1) + " " + rs.getString(2));
			// The message without a From header is stored with a null sender, which getString
			// returns as null and the concatenation prints as the text null. The following message
			// is still imported.
			assertEquals(List.of("Brouillon null", "Facture 42 Alice Martin"), rows);
		}
	}

	@Test
	void aSubfolderIsImportedOnceUnderItsParent() throws Exception {
		// One message is stored in INBOX.Archives and one is delivered to INBOX. The left joins
		// keep folders that have no parent or no mail, and grouping by folderId counts the mails
		// of each folder once.
		importMailbox(message("Archivé", true), message("Bonjour", true));

		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("mail.db"));
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select Folder.name, Parent.name, count(Mail.uid) from Folder left join Folder Parent"
						+ " on Folder.parentFolderId = Parent.folderId left join Mail on Mail.folderId = Folder.folderId"
						+ " group by Folder.folderId order by Folder.folderId")) {
			List<String> rows = new ArrayList<>();
			while (rs.next()) rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3));
			// Archives appears as one folder whose parent is INBOX, not as a second top-level row,
			// and each folder holds one mail.
			assertEquals(List.of("INBOX null 1", "Archives INBOX 1"), rows);
		}
	}

	private static MimeMessage message(String subject, boolean fromAlice) throws Exception {
		// A null Session is enough because the message is only built here and handed to GreenMail
		// for delivery, never sent through JavaMail.
		MimeMessage message = new MimeMessage((Session) null);
		if (fromAlice)
			message.setFrom(new InternetAddress("alice@mailbox.local", "Alice Martin"));
		message.setSubject(subject);
		message.setText("texte");
		return message;
	}

	/**
	 * Delivers the messages to a local GreenMail IMAPS account and runs MailboxHandler's main on
	 * it. A non-null archived message goes to the subfolder INBOX.Archives.
	 */
	private void importMailbox(MimeMessage archived, MimeMessage... messages) throws Exception {
		// dynamicPort lets the server take a free port, which is read back below for
		// mail.imaps.port.
		GreenMail greenMail = new GreenMail(ServerSetupTest.IMAPS.dynamicPort());
		greenMail.start();
		String[][] settings = { { "mailboxhandler.db", dir.resolve("mail.db").toString() },
				{ "mailboxhandler.imap.server", "127.0.0.1" }, { "mailboxhandler.imap.user", "contact" },
				{ "mailboxhandler.imap.password", "secret" } };
		// MailAccount connects through JavaMail's JVM-wide default session, which the command line
		// sets up with -Dmail.imaps.port; another test may have created that session already
		Properties mail = Session.getDefaultInstance(new Properties()).getProperties();
		mail.setProperty("mail.imaps.port", String.valueOf(greenMail.getImaps().getPort()));
		// Setting ssl.trust to * makes JavaMail accept the test server's certificate without a
		// trust store entry.
		mail.setProperty("mail.imaps.ssl.trust", "*");
		try {
			GreenMailUser user = greenMail.setUser("contact@mailbox.local", "contact", "secret");
			for (MimeMessage message : messages)
				user.deliver(message);
			if (archived != null)
				greenMail.getManagers().getImapHostManager().createMailbox(user, "INBOX.Archives").store(archived);
			// The properties are set only once the mail is in place, just before main runs, and
			// the finally block clears them even if main throws.
			for (String[] setting : settings) System.setProperty(setting[0], setting[1]);
			MailboxHandler.main(new String[0]);
		} finally {
			for (String[] setting : settings) System.clearProperty(setting[0]);
			// Both keys are removed from the JVM-wide default session, so a later test does not
			// inherit the port of a stopped server.
			mail.remove("mail.imaps.port");
			mail.remove("mail.imaps.ssl.trust");
			greenMail.stop();
		}
	}
}
