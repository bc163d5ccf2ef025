/*
 * Holds IMAP login details and opens a connection to the server on demand. The constructor sets
 * the store protocol in the JVM system properties and takes the JavaMail default session. Each
 * getFolders or getFolder call connects a new store. Failures are printed and give an empty list
 * or null.
 */
package com.dormetor.ext.mail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

public class MailAccount {
	
	private String server;
	private String user;
	private String password;
	private Session session;

	public MailAccount(String server, String user, String password) {
		super();
		this.server = server;
		this.user = user;
		this.password = password;
		Properties props = System.getProperties();
        props.setProperty("mail.store.protocol", "imaps");
        // getDefaultInstance returns the session first created in the JVM, so all accounts share
        // it.
        session = Session.getDefaultInstance(props, null);
	}
	
	public Session getSession() {
		return session;
	}

	protected Store getStore() throws Exception {
		 Store store = session.getStore("imaps");
		 store.connect(server, user, password);
		 return store;
	}
	
	public List<Folder> getFolders() {
		try {
			Store store = getStore();		
			Folder f = store.getDefaultFolder();
			// The "*" pattern lists folders at every depth, not only the top level.
			Folder[] folders = f.list("*");
			List<Folder> folds = new ArrayList<Folder>();
			Collections.addAll(folds, folders);
			return folds;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return new ArrayList<Folder>();

	}
	
	public Folder getFolder(String name) {
		try {
			Store store = getStore();			
			return store.getFolder(name);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return null;

	}



}
