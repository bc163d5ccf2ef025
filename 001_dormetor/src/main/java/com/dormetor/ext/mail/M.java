/*
 * Names the model classes, their fields and the enum values those fields take, as string constants
 * grouped in one nested holder per class. Code reading or writing CObjects uses these strings to
 * look up classes and fields by name, for example CClass.get and getField in MailboxHandler,
 * against the model that MailboxHandler parses.
 */
package com.dormetor.ext.mail;

import com.dormetor.kit.model.field.CEnumValue;

public class M {
	
	/**
	 * Yes/no values, declared at the top level rather than inside a class holder.
	 */
	public static final CEnumValue ENUM_NO = new CEnumValue("NO", "N", "No", null);
	public static final CEnumValue ENUM_YES = new CEnumValue("YES", "Y", "Yes", null);		

	/**
	 * Connection security choices for the imapSecurity and smtpSecurity fields; the demo account
	 * in MailboxHandler.main sets ENUM_SSL on both.
	 */
	public static final CEnumValue ENUM_TLS = new CEnumValue("TLS", "TLS", "STARTTLS", null);
	public static final CEnumValue ENUM_NONE = new CEnumValue("NONE", "N", "Aucune", null);
	public static final CEnumValue ENUM_SSL = new CEnumValue("SSL", "SSL", "SSL", null);

	/**
	 * Account fields: identity, IMAP and SMTP connection settings, and the folders relation that
	 * MailboxHandler.getFolders reads as a set.
	 */
	public static class Account {
		public final static String ACCOUNT_CLASS = "Account";
	
		public final  static String ACCOUNT_ID_FIELD = "accountId";
		public final  static String NAME_FIELD = "name";
		public final  static String DESCRIPTION_FIELD = "description";

		public final  static String IMAP_SERVER_FIELD = "imapServer";
		public final  static String IMAP_USER_FIELD = "imapUser";
		public final  static String IMAP_PASSWORD_FIELD = "imapPassword";
		public final  static String IMAP_PORT_FIELD = "imapPort";		
		public final static String IMAP_SECURITY_FIELD = "imapSecurity";		

		public final  static String SMTP_SERVER_FIELD = "smtpServer";
		public final  static String SMTP_USER_FIELD = "smtpUser";
		public final  static String SMTP_PASSWORD_FIELD = "smtpPassword";
		public final  static String SMTP_PORT_FIELD = "smtpPort";		
		public final static String SMTP_SECURITY_FIELD = "smtpSecurity";		

		public final  static String FOLDERS_FIELD = "folders";		
	}
	
	
	/**
	 * parentFolderId holds the parent folder object, or null for a top-level folder, which is how
	 * getFolders splits the tree level by level.
	 */
	public static class Folder {
		public final static String FOLDER_CLASS = "Folder";
		public final  static String FOLDER_ID_FIELD = "folderId";
		public final  static String ACCOUNT_ID_FIELD = "accountId";
		public final  static String NAME_FIELD = "name";
		public final  static String PARENT_FOLDER_ID_FIELD = "parentFolderId";
	}
	
	public static class MailAddress {
		public final static String MAIL_ADDRESS_CLASS = "MailAddress";
		
		public final  static String MAIL_ADDRESS_ID_FIELD = "mailAddressId";
		public final  static String MAIL_FIELD = "mail";
		public final  static String NAME_FIELD = "name";
	}
	
	/**
	 * Links a mail to an address; recipientType takes one of the TO, CC or BCC values below.
	 */
	public static class Recipient {
		public final static String RECIPIENT_CLASS = "Recipient";
		
		public final  static String RECIPIENT_ID_FIELD = "recipientId";
		public final  static String MAIL_ID_FIELD = "mailId";
		public final  static String MAIL_ADDRESS_ID_FIELD = "mailAddressId";
		public final  static String RECIPIENT_TYPE_FIELD = "recipientType";
		public final static CEnumValue ENUM_TO = new CEnumValue("TO", "TO", "To", null);
		public final static CEnumValue ENUM_CC = new CEnumValue("CC", "CC", "Cc", null);
		public final static CEnumValue ENUM_BCC = new CEnumValue("BCC", "BCC", "Bcc", null);	
	}
	
	/**
	 * createMessage fills account, folder, subject, sent date, message id, uid and sender. content
	 * stays null until MessageView first downloads the raw message and caches it there.
	 */
	public static class Mail {
		public final static String MAIL_CLASS = "Mail";
		
		public final  static String MAIL_ID_FIELD = "mailId";
		public final  static String ACCOUNT_ID_FIELD = "accountId";
		public final  static String FOLDER_ID_FIELD = "folderId";
		public final  static String MESSAGE_ID_FIELD = "messageId";
		/**
		 * The server's IMAP UID, which MessageView uses with the folder name to fetch the message
		 * again.
		 */
		public final  static String UID_FIELD = "uid";		
		public final  static String SENT_DATE_FIELD = "sentDate";
		public final  static String SENDER_FIELD = "sender";
		public final  static String RECIPIENTS_FIELD = "recipients";
		public final  static String SUBJECT_FIELD = "subject";
		public final  static String LOADED_FIELD = "loaded";
		public final  static String CONTENT_FIELD = "content";
		public final  static String ATTACHMENTS_FIELD = "attachments";
	}
	
	
	/**
	 * An attachment points back to its mail through mailId.
	 */
	public static class Attachment {
		public final static String ATTACHMENT_CLASS = "Attachment";
		
		public final  static String ATTACHMENT_ID_FIELD = "attachmentId";
		public final  static String MAIL_ID_FIELD = "mailId";
	}
	
	public static class Flag {
		public final static String FLAG_CLASS = "Flag";
		
		public final  static String FLAG_ID_FIELD = "flagId";
		public final  static String NAME_FIELD = "name";		
	}

}
