/*
 * JavaFX pane that shows one stored mail in an HTMLEditor. setMessage finds the mail's account and
 * then takes the raw MIME text from the content field. On first view the text is fetched from the
 * IMAP server by folder name and UID instead, then saved back for later views. It then picks a
 * body part and gives it to the editor as HTML; any failure clears the editor.
 */
package com.dormetor.ext.mail;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;

import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MessageView extends VBox {

	JFXPanel fxPanel = new JFXPanel();
	Scene scene;

	private HTMLEditor editor = new HTMLEditor();

	public MessageView() {
		getChildren().add(editor);
	}

	public void setMessage(CObject msg) {
		int accountId = msg.getInt(M.Mail.ACCOUNT_ID_FIELD);
		CObject folder = msg.getCObject(M.Mail.FOLDER_ID_FIELD);
		CObject account = CSession.getInstance().get(CClass.get(M.Account.ACCOUNT_CLASS), accountId);
		System.out.println("yo="+accountId);		
		MailAccount ma = new MailAccount(account.getString(M.Account.IMAP_SERVER_FIELD), account.getString(M.Account.IMAP_USER_FIELD), account.getString(M.Account.IMAP_PASSWORD_FIELD));

		Message m = null;
		try {
			if(msg.getValue(M.Mail.CONTENT_FIELD) == null) {
				// not cached yet: fetch the raw message from the server and store it
				Store store = ma.getStore();
				Folder f = store.getFolder(folder.getString(M.Folder.NAME_FIELD));
				// The stored uid is cast straight to long, so the store must return it as a Long.
				long uid = (long)msg.getValue(M.Mail.UID_FIELD);
				try {
					f.open(Folder.READ_ONLY);
					m = ((UIDFolder)f).getMessageByUID(uid);
					if(m instanceof MimeMessage) {
						System.out.println("mime");
					    ByteArrayOutputStream os = new ByteArrayOutputStream();
					    ((MimeMessage)m).writeTo(os);
						String str = new String(os.toByteArray(), "UTF-8");
						msg.setValue(M.Mail.CONTENT_FIELD, str);
						CSession.getInstance().update(msg);
						m = new MimeMessage(ma.getSession(), new ByteArrayInputStream(os.toByteArray()));
					}
				} finally {
					// finally releases the folder and the connection even when the fetch fails;
					// isOpen covers the case where open itself threw.
					if(f.isOpen()) {
						f.close(false);
					}
					store.close();
				}
			} else { 
				String str = msg.getString(M.Mail.CONTENT_FIELD);
				InputStream is = new ByteArrayInputStream( str.getBytes( StandardCharsets.UTF_8 ) );
				m = new MimeMessage(ma.getSession(), is);
			}
			
			Object content = m.getContent();
			 if(content instanceof MimeMultipart) {
				 // prefer the second part when there is one
				 BodyPart bodyPart = ((MimeMultipart)content).getBodyPart(0);
				 // Example: multipart/alternative with text/plain then text/html has two parts, so
				 // part 1, the HTML, is shown.
				 if(((MimeMultipart)content).getCount() > 1) {
					 bodyPart = ((MimeMultipart)content).getBodyPart(1);
				 }
				 System.out.println("content type="+bodyPart.getContentType());
				 Object bcontent = bodyPart.getContent();
				 // A nested multipart is unwrapped one more level with the same second-part rule.
				 if(bcontent instanceof MimeMultipart) {
					 BodyPart bodyPart2 = ((MimeMultipart)bcontent).getBodyPart(0);
					 if(((MimeMultipart)bcontent).getCount() > 1) {
						 bodyPart2 = ((MimeMultipart)bcontent).getBodyPart(1);
					 }
					 editor.setHtmlText(bodyPart2.getContent().toString());
				 } else {
					editor.setHtmlText(bcontent.toString());
				 }
			} else {
				System.out.println("not mimemultipart");
				 Object scontent = m.getContent();
				 String ss = scontent.toString();
				 // Plain text gets &, < and > escaped so the editor does not read it as markup,
				 // while HTML passes through unchanged. Line breaks become <br/> in both cases;
				 // CRLF is folded to LF first so each break gives one tag.
				 if(m.isMimeType("text/plain")) {
					 ss = ss.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				 }
				 editor.setHtmlText(ss.replace("\r\n", "\n").replace("\n", "<br/>"));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			editor.setHtmlText("");
		}
		
	}


}
