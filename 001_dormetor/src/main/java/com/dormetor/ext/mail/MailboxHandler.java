/*
 * Imports mail from an IMAP account into a local SQLite-backed object store and answers folder and
 * message queries against it. The constructor parses the mail model, opens the database named by
 * the mailboxhandler.db property and creates the schema. loadFolders then walks the server
 * folders, stores each folder once through createFolder and createdFolders, and stores one Mail
 * object per message, built from its envelope. The static getFolders and getMessages read the
 * stored data back for the UI.
 */
package com.dormetor.ext.mail;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CModel;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.impl.CSqLiteDataProvider;
import com.dormetor.util.Resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailboxHandler {

	/**
	 * Session bound to the SQLite provider and the mail model; getAccounts queries through it.
	 */
	private CSession session;
	/** the folders made so far, by full name */
	private Map<String, CObject> createdFolders = new HashMap<String, CObject>();

	public MailboxHandler() {
		CModel model = CModel.parse(Resources.getFile("mail-model.xml"));
		CSqLiteDataProvider provider = new CSqLiteDataProvider(System.getProperty("mailboxhandler.db", "misc/mail.db"));
		session = new CSession(provider);
		session.setModel(model);
		session.createShema();
	}
	
	
	public List<CObject> getAccounts() {
		return session.query(M.Account.ACCOUNT_CLASS).toList();
	}
	
	
    /**
     * Each folder is opened read-only, and envelope, content info, flags and UID are fetched for
     * all its messages in one batch, so the reads in createMessage need no round trip per message.
     * The folder is then closed with false, so nothing is expunged.
     */
    private void loadFolders(CObject a) throws Exception {
	
    	MailAccount account = new MailAccount(a.getString(M.Account.IMAP_SERVER_FIELD), a.getString(M.Account.IMAP_USER_FIELD), a.getString(M.Account.IMAP_PASSWORD_FIELD));
		List<Folder> folders = account.getFolders();
		for(Folder f : folders) {
			// The list holds the nested folders too, which createFolder has made under their parent.
			CObject folder = createdFolders.containsKey(f.getFullName()) ? createdFolders.get(f.getFullName()) : createFolder(a, f, null);
			f.open(Folder.READ_ONLY);
			Message[] messages = f.getMessages();		
			FetchProfile fetchProfile = new FetchProfile();
			fetchProfile.add(FetchProfile.Item.ENVELOPE);
			fetchProfile.add(FetchProfile.Item.CONTENT_INFO);
			fetchProfile.add(FetchProfile.Item.FLAGS);
			fetchProfile.add(UIDFolder.FetchProfileItem.UID);
			f.fetch(messages, fetchProfile);
			
			for (int i = 0; i < messages.length; i++) {
				Message msg = messages[i];
				System.out.println("create msg "+i+"/"+messages.length);
				createMessage(msg, folder);
			}
			f.close(false);
		}    	
	
	}
     
    /**
     * The account id is read through the folder's account link. The uid is asked of the message's
     * folder, so msg must still belong to an open folder that supports UIDs.
     */
    private void createMessage(Message msg, CObject f) throws Exception {
		CObject message = new CObject(CClass.get(M.Mail.MAIL_CLASS));
		message.setValue(M.Mail.FOLDER_ID_FIELD, f);
		message.setValue(M.Mail.ACCOUNT_ID_FIELD, f.getCObject(M.Folder.ACCOUNT_ID_FIELD).getValue(M.Account.ACCOUNT_ID_FIELD) );
		message.setValue(M.Mail.SUBJECT_FIELD, msg.getSubject());
		message.setValue(M.Mail.SENT_DATE_FIELD, msg.getSentDate());
		
		// Both casts expect a MIME message in a UID-capable folder; any other kind throws, and the
		// exception ends loadFolders.
		String msgId = ((MimeMessage)msg).getMessageID();
		message.setValue(M.Mail.MESSAGE_ID_FIELD, msgId);
		long uid = ((UIDFolder)msg.getFolder()).getUID(msg);
		message.setValue(M.Mail.UID_FIELD, uid);


		// sender: the name, else the address, as MessageCellRenderer shows it
		Address[] froms = msg.getFrom(); 
		InternetAddress from = null;
		if (froms != null && froms.length > 0) {
			from = (InternetAddress)froms[0];
			message.setValue(M.Mail.SENDER_FIELD, from.getPersonal() != null ? from.getPersonal() : from.getAddress());
		}


		
		
		CSession.getInstance().create(message);

	

	}
	
	/**
	 * Stores f and then, depth first, every subfolder with a link to its parent. Each folder is
	 * registered under its full name, so loadFolders reuses it rather than storing it twice.
	 * Example: INBOX with a child Work gives two rows, and the second row points to the first.
	 */
	private CObject createFolder(CObject account, Folder f, CObject parent) throws Exception {
		CObject folder = new CObject(CClass.get(M.Folder.FOLDER_CLASS));
		folder.setValue(M.Folder.ACCOUNT_ID_FIELD, account);
		folder.setValue(M.Folder.NAME_FIELD, f.getName());
		folder.setValue(M.Folder.PARENT_FOLDER_ID_FIELD, parent);
		CSession.getInstance().create(folder);
		createdFolders.put(f.getFullName(), folder);
		for(Folder child : f.list()) {
			createFolder(account, child, folder);
		}
		
		return folder;
    }


	/**
	 * Creates a demo account from system properties when the store has none, then imports the
	 * first account.
	 */
	public static void main(String[] args) {

		MailboxHandler mailbox = new MailboxHandler();
		
		if(mailbox.getAccounts().size() == 0) {
			CObject account = new CObject(CClass.get(M.Account.ACCOUNT_CLASS));
			account.setValue(M.Account.NAME_FIELD, "Demo");
			account.setValue(M.Account.IMAP_USER_FIELD, System.getProperty("mailboxhandler.imap.user", "contact@mailbox.example"));
			account.setValue(M.Account.IMAP_PASSWORD_FIELD, System.getProperty("mailboxhandler.imap.password", "<password>"));
			account.setValue(M.Account.IMAP_PORT_FIELD, "993");
			account.setValue(M.Account.IMAP_SERVER_FIELD, System.getProperty("mailboxhandler.imap.server", "ssl0.ovh.net"));
			account.setValue(M.Account.IMAP_SECURITY_FIELD, M.ENUM_SSL);

			account.setValue(M.Account.SMTP_USER_FIELD, "contact@mailbox.example");
			account.setValue(M.Account.SMTP_PASSWORD_FIELD, "<password>");
			account.setValue(M.Account.SMTP_PORT_FIELD, "465");
			account.setValue(M.Account.SMTP_SERVER_FIELD, "ssl0.ovh.net");
			account.setValue(M.Account.SMTP_SECURITY_FIELD, M.ENUM_SSL);
	
			
			CSession.getInstance().create(account);
		}
		
		try {
			mailbox.loadFolders(mailbox.getAccounts().get(0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		
	}

	/**
	 * Keeps the account's folders whose parent is parent; pass null for top-level folders. The
	 * check uses ==, so parent must be the same instance that the folder set holds.
	 */
	public static List<CObject> getFolders(CObject account, CObject parent) {
		CObjectSet all = account.getCObjectSet(M.Account.FOLDERS_FIELD);
		List<CObject> folders = new ArrayList<>();
		for (CObject f : all) {
			if(f.getCObject(M.Folder.PARENT_FOLDER_ID_FIELD) == parent) {
				folders.add(f);
			}
		}	
		return folders;
	}


	/**
	 * Queries the Mail objects whose folderId equals folder, through the shared session instance.
	 */
	public static CObjectSet getMessages(CObject folder) {
	
		folder.getParent();
		CFilter f = new CFilter();
		CClass mclass = CClass.get(M.Mail.MAIL_CLASS);
		f.add(mclass.getField(M.Mail.FOLDER_ID_FIELD), folder);
		return CSession.getInstance().query(mclass, f);
	}
	
	
	


}
