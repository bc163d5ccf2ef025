/*
 * Lets the user write and send an email to the selected objects, each of which must give an
 * address through getMail. doAction first checks that every selected object has an address
 * containing "@", stores the context, creates one MailView on first use and refills it. The view's
 * send callback returns to send, which builds Mail objects from the view's fields and passes each
 * to sendImpl with the shared MailManager. With distinctMails set, or a single recipient, one mail
 * is sent per address with its matching object as target; otherwise one mail carries every
 * address.
 */
package com.dormetor.kit.action;

import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.MailView;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.mail.Mail;
import com.dormetor.util.mail.MailAddress;
import com.dormetor.util.mail.MailManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Permet de créer un mail à envoyer
 *
 */
public class CMailAction extends CAction {

	/**
	 * Created once by createMailView and reused on later calls.
	 */
	protected MailView mailView;
	/**
	 * Context of the latest call; send reads it later to find targets and to parent its dialogs.
	 */
	protected CActionContext ac;
	
	/**
	 * Si distinctMails est vrai alors un mail par destinataire sera envoyé
	 */
	private boolean distinctMails=false;

	/**
	 * Only read when the view is first created, so it must be set before the first doAction call.
	 */
	private boolean senderVisible=true;

	public CMailAction() {
		super("mail");
		setName("Envoyer un mail");
		setTip("Envoyer un mail");
		setIcon("img/mail.png");
		setMaxArgs(Integer.MAX_VALUE);
		addShortcutKey("L");
	}
	
	public void setSenderVisible(boolean senderVisible) {
		this.senderVisible = senderVisible;
	}

	@Override
	public void doAction(CActionContext ac) {
		// Runs before the context is stored, so a failed check leaves the earlier context in
		// place.
		if (!checkMails(ac)) {
			return;
		}
		this.ac = ac;
		if (mailView==null) {
			mailView = createMailView();
		}
		// A title is set only while the view has none.
		if (mailView.getTitle()==null) {
			if (ac.getContext().size()==1) {
				mailView.setTitle("Message à "+ac.getContext().get(0).getName());
			}
			else {
				mailView.setTitle("Message ("+ac.getContext().size()+" destinataires)");
			}
		}
		prepareMailView(mailView, ac.getContext());
		mailView.setVisible(true);
	}
	
	protected void prepareMailView(MailView mailView,List<CObject> recipients) {
		// Clears attachments and subject from an earlier use, then fills recipients with getMail
		// of each object in context order.
		mailView.removeAllAttachements();
		mailView.setSubject(null);
		List<String> adds = new ArrayList<String>();
		for (CObject r:recipients) {
			adds.add(getMail(r));
		}
		mailView.setRecipients(adds);
	}
	
	protected MailView createMailView() {
		MailView mailView = new MailView() {
			@Override
			public void send(MailView mailView) {
				CMailAction.this.send(mailView);
			}
		};
		if (!senderVisible) {
			mailView.removeSenderChooser();
		}
		return mailView;
	}

	protected boolean checkMails(CActionContext ac) {
		// An empty selection passes; otherwise the first object whose address is null or lacks "@"
		// stops the action with a message naming it.
		if (ac.getContext().size()>0) {
			Iterator iterator = ac.getContext().iterator();
			while (iterator.hasNext()) {
				CObject user = (CObject) iterator.next();
				String userMail = getMail(user);
				if (userMail==null || !userMail.contains("@")) {
					Dialogs.toaster(ac.getView(), "Le mail du destinataire "+user.getName()+" n'est pas correctement renseigné");
					return false;
				}
			}
		}
		return true;
	}
	
	
	protected void send(MailView mailView) {
		try {
			MailManager mailManager = getMailManager();
			List<MailAddress> recipients = mailView.getRecipients();
			List<Mail>mails = new ArrayList<Mail>();
			// For example, two recipients without distinctMails give one mail with both addresses
			// and a null target; one recipient always takes this branch, so its object can be
			// found as target.
			if (distinctMails || recipients.size()==1) {
				for (MailAddress mailAddress:recipients) {
					Mail mail = prepareMail(mailView);
					mail.addRecipient(mailAddress);
					CObject target = getTarget(ac.getContext(),mailAddress.getMail());
					if (target!=null) {
						mailAddress.setName(target.getName());
					}
					sendImpl(mailManager, mail,target);
					mails.add(mail);
				}
			}
			else {
				Mail mail = prepareMail(mailView);
				for (MailAddress mailAddress:recipients) {
					mail.addRecipient(mailAddress);
				}
				sendImpl(mailManager, mail, null);
				mails.add(mail);
			}
			didSendMails(mails);
			Dialogs.toaster(ac.getView(), "Le mail a été envoyé");
		} catch (MailManager.LocalCopyException e) {
			UIUtilities.showErrorDialog(ac.getView(), "Impossible de créer une copie locale. Le mail a bien été envoyé", e);
		} catch (Exception e) {
			UIUtilities.showErrorDialog(ac.getView(), "Erreur lors de l'envoi du mail", e);
		}
	}

	protected void didSendMails(List<Mail> mails) {
		
	}

	/**
	 * Prépare un mail basé sur mailView
	 */
	protected Mail prepareMail(MailView mailView) {
		Mail mail = new Mail();
		mail.setSubject(mailView.getSubject());
		mail.setBody(mailView.getText());
		mail.setReturnRecept(mailView.isReturnReceiptRequested());
		List<File> attachments = mailView.getAttachments();
		// A null attachment list is tolerated and simply adds nothing.
		if (attachments!=null) {
			for (File attachment:attachments) {
				mail.addAttachment(attachment);
			}
		}
		return mail;
	}

	/**
	 * Envoi un mail
	 */
	protected void sendImpl(MailManager mailManager,Mail mail,CObject target) throws Exception {
		mailManager.send(mail);
	}

	/**
	 * Retourne l'adresse mail associée à un objet
	 */
	protected String getMail(CObject obj) {
		// A class without a "mail" field throws here; since checkMails calls this first, that
		// happens before the view opens.
		if (!obj.getCClass().hasField("mail")) {
			throw new NullPointerException("cannot find 'mail' field on cclass "+obj.getCClass()+", you should override CMailAction.getMail(CObject obj)");
		}
		return obj.getString("mail");
	}

	/**
	 * Retourne l'objet à partir de son adresse mail
	 */
	private CObject getTarget(List<CObject> context,String mail) {
		// Returns the first context object whose address equals the given one exactly, or null, in
		// which case send leaves the address name unchanged.
		Iterator iterator = context.iterator();
		while (iterator.hasNext()) {
			CObject c = (CObject) iterator.next();
			String cmail = getMail(c);
			if (cmail!=null && cmail.equals(mail)) {
				return c;
			}
		}
		return null;
	}

	protected MailManager getMailManager() {
		return MailManager.getSharedInstance();
	}

	/**
	 * Read at send time, so it may change between sends.
	 */
	public void setDistinctMails(boolean distinctMails) {
		this.distinctMails = distinctMails;
	}
	
}
