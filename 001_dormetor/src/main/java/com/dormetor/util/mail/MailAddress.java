package com.dormetor.util.mail;

import javax.mail.Message;

/**
 * One recipient of a mail: its address, an optional display name and its type (TO by default,
 * CC or BCC).
 */
public class MailAddress {

	private String mail;
	private String name;
	private Message.RecipientType type = Message.RecipientType.TO;

	public MailAddress(String mail) {
		this.mail = mail;
	}

	public String getMail() {
		return mail;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Message.RecipientType getType() {
		return type;
	}

	public void setType(Message.RecipientType type) {
		this.type = type;
	}
}
