package com.dormetor.util.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A mail to send: subject, body (html when it starts with "<html>", plain text otherwise),
 * recipients, attached files and the return receipt request.
 */
public class Mail {

	private String subject;
	private String body;
	private boolean returnRecept;
	private List<MailAddress> recipients = new ArrayList<MailAddress>();
	private List<File> attachments = new ArrayList<File>();

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean isReturnRecept() {
		return returnRecept;
	}

	/**
	 * When true, the sender asks for a read receipt (Disposition-Notification-To).
	 */
	public void setReturnRecept(boolean returnRecept) {
		this.returnRecept = returnRecept;
	}

	public List<MailAddress> getRecipients() {
		return recipients;
	}

	public void addRecipient(MailAddress address) {
		recipients.add(address);
	}

	/**
	 * The address is sent as TO.
	 */
	public void addRecipient(String mail) {
		recipients.add(new MailAddress(mail));
	}

	public List<File> getAttachments() {
		return attachments;
	}

	public void addAttachment(File file) {
		attachments.add(file);
	}
}
