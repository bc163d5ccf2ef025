package com.dormetor.util.mail;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * SMTP account mails are sent from: the sender's name, the server ("host" or "host:port"), the
 * user, which is also the sender's address, its password and the secure mode. Without a port,
 * NONE uses 25, SSL 465 and TLS (STARTTLS) 587.
 */
public class MailSender {

	public static enum SecureMode {
		NONE, SSL, TLS
	};

	private String name;
	private String server;
	private String user;
	private String password;
	private SecureMode secureMode;

	public MailSender(String name, String server, String user, String password, SecureMode secureMode) {
		this.name = name;
		this.server = server;
		this.user = user;
		this.password = password;
		this.secureMode = secureMode;
	}

	/**
	 * Builds the message and sends it to all its recipients (TO, CC and BCC). The user logs in
	 * only when a password is given. Returns the message as sent.
	 */
	public MimeMessage send(Mail mail) throws MessagingException, IOException {
		String host = server;
		int port = secureMode == SecureMode.SSL ? 465 : secureMode == SecureMode.TLS ? 587 : 25;
		int colon = server.lastIndexOf(':');
		if (colon > 0) {
			host = server.substring(0, colon);
			port = Integer.parseInt(server.substring(colon + 1));
		}
		Properties props = new Properties();
		props.put("mail.smtp.auth", String.valueOf(password != null));
		props.put("mail.smtp.connectiontimeout", "30000");
		props.put("mail.smtp.timeout", "60000");
		if (secureMode == SecureMode.SSL) {
			props.put("mail.smtp.ssl.enable", "true");
		} else if (secureMode == SecureMode.TLS) {
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
		}
		Session session = Session.getInstance(props);
		MimeMessage message = createMessage(session, mail);
		Transport transport = session.getTransport("smtp");
		try {
			transport.connect(host, port, user, password);
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			transport.close();
		}
		return message;
	}

	private MimeMessage createMessage(Session session, Mail mail) throws MessagingException, IOException {
		MimeMessage message = new MimeMessage(session);
		InternetAddress from = new InternetAddress(user, name, "UTF-8");
		message.setFrom(from);
		for (MailAddress address : mail.getRecipients()) {
			message.addRecipient(address.getType(), new InternetAddress(address.getMail(), address.getName(), "UTF-8"));
		}
		message.setSubject(mail.getSubject(), "UTF-8");
		message.setSentDate(new Date());
		if (mail.isReturnRecept()) {
			message.setHeader("Disposition-Notification-To", from.toString());
		}
		// A body starting with <html> (as MailView gives it) goes as html, any other as plain text.
		String body = mail.getBody() != null ? mail.getBody() : "";
		String subtype = body.regionMatches(true, 0, "<html", 0, 5) ? "html" : "plain";
		if (mail.getAttachments().isEmpty()) {
			message.setText(body, "UTF-8", subtype);
		} else {
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(body, "UTF-8", subtype);
			multipart.addBodyPart(text);
			for (File file : mail.getAttachments()) {
				MimeBodyPart part = new MimeBodyPart();
				part.attachFile(file);
				multipart.addBodyPart(part);
			}
			message.setContent(multipart);
		}
		message.saveChanges();
		return message;
	}

	/**
	 * Shown in MailView's sender chooser.
	 */
	@Override
	public String toString() {
		return name + " <" + user + ">";
	}
}
