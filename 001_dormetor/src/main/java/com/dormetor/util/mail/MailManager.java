package com.dormetor.util.mail;

import com.dormetor.util.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Sends mails with its MailSender and keeps a local copy of each sent mail, as an .eml file in
 * the "Mails envoyés" folder of the user's home. The shared instance is the one configured for
 * the application (CMailAction sends with it); setting it to null makes it be configured again.
 */
public class MailManager {

	private static MailManager sharedInstance;

	private MailSender sender;

	/**
	 * Thrown when the mail was sent but its local copy could not be written.
	 */
	public static class LocalCopyException extends Exception {
		public LocalCopyException(Throwable cause) {
			super("Impossible de créer une copie locale du mail", cause);
		}
	}

	public MailManager(MailSender sender) {
		this.sender = sender;
	}

	public static MailManager getSharedInstance() {
		return sharedInstance;
	}

	public static void setSharedInstance(MailManager mailManager) {
		sharedInstance = mailManager;
	}

	/**
	 * A sending failure throws before any copy is made; LocalCopyException means the mail has
	 * been sent.
	 */
	public void send(Mail mail) throws MessagingException, IOException, LocalCopyException {
		MimeMessage message = sender.send(mail);
		try {
			File dir = new File(System.getProperty("user.home"), "Mails envoyés");
			dir.mkdirs();
			File file = Utilities.getNextFile(new File(dir, Utilities.format(new Date(), "yyyy-MM-dd HH-mm-ss") + ".eml"), false);
			try (OutputStream os = new FileOutputStream(file)) {
				message.writeTo(os);
			}
		} catch (IOException | MessagingException e) {
			throw new LocalCopyException(e);
		}
	}
}
