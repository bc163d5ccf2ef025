/*
 * A Swing window for composing a mail, with a sender combo, To/Cc/Cci recipient lists, a subject,
 * a rich text editor, attachments and a return-receipt toggle. The constructor builds the whole
 * layout. The send button first runs shouldSend for confirmation, then calls send, which does
 * nothing unless overridden, and then only hides the window. The attachment list and its panel are
 * created on the first attachment and dropped when the last one is removed, so attachments is null
 * whenever there are none. getRecipients flattens the three lists into MailAddress objects tagged
 * TO, CC or BCC.
 */
package com.dormetor.ui;

import com.dormetor.ui.look.SmartTextField;
import com.dormetor.util.Command;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;
import com.dormetor.util.mail.MailAddress;
import com.dormetor.util.mail.MailSender;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class MailView extends JFrame implements ActionListener {

	private SmartTextField subject;
	private SmartTextEditor editor;
	/**
	 * updateRecipients tells these three lists apart by reference identity to pick each address's
	 * recipient type.
	 */
	private RecipientList<String> recipientsList, ccList, bccList;
	private GradientPanel panel;
	private JPanel attachmentsPanel;
	private JButton sendButton, attachmentButton;
	private JToggleButton returnReceiptButton;
	private JSeparator separator;
	/**
	 * Created at declaration, so it already exists when the constructor body starts; it holds the
	 * send button.
	 */
	private JPanel topLeftPanel = new JPanel(new JLayout(JLayout.HORIZONTAL));
	/**
	 * Exposed through getTopRightPanel so callers can add their own controls next to the
	 * attachment and receipt buttons.
	 */
	private JPanel topRightPanel;
	private FieldPanel2 fp;
	private JComboBox senderChooser;
	/**
	 * Null until the first addSender; its full contents are copied into the combo model on each
	 * add.
	 */
	private List<MailSender> senders;
	/**
	 * Null whenever no file is attached, so getAttachments can return null; getAttachmentCount
	 * turns that into 0.
	 */
	private List<File> attachments;

	public MailView() {
		topLeftPanel.setOpaque(false);
		topRightPanel = new JPanel(new JLayout(JLayout.HORIZONTAL));
		topRightPanel.setOpaque(false);

		// boutons
		sendButton = UIUtilities.createNiceButton(Resources.getIcon("img/sendMail-contrast.png"));
		sendButton.setToolTipText("Envoyer le message");
		sendButton.addActionListener(this);
		UIUtilities.configureButton(sendButton);
		sendButton.setRolloverIcon(Resources.getIcon("img/sendMail-rollover.png"));
		topLeftPanel.add(sendButton);
		attachmentButton = UIUtilities.createNiceButton(Resources.getIcon("img/attachment-contrast.png"));
		attachmentButton.setToolTipText("Joindre un fichier");
		attachmentButton.addActionListener(this);
		UIUtilities.configureButton(attachmentButton);
		attachmentButton.setRolloverIcon(Resources.getIcon("img/attachment-rollover.png"));
		topRightPanel.add(attachmentButton);
		returnReceiptButton = createToggle("img/returnReceipt.png", "Demander un accusé de réception");
		topRightPanel.add(returnReceiptButton);

		GradientPanel topPanel = new GradientPanel(new BorderLayout(), Graphe.MENU_COLOR, Graphe.MENU_COLOR);
		topPanel.add(topLeftPanel, BorderLayout.WEST);
		topPanel.add(topRightPanel, BorderLayout.EAST);

		// champs
		subject = new SmartTextField(20);
		subject.setMaxLength(1024);
		editor = new SmartTextEditor(false);
		editor.getFormatter().setFlat();
		recipientsList = new RecipientList<String>();
		ccList = new RecipientList<String>();
		bccList = new RecipientList<String>();

		fp = new FieldPanel2();
		fp.setVerticalGap(2);
		JLayout layout = (JLayout)fp.getLayout();
		layout.setJustification(JLayout.EXPAND);
		senderChooser = new JComboBox();
		fp.addLabel("De");
		fp.addComponent(senderChooser, FieldPanel2.AlignType.FLOATING, JLayout.EXPAND);
		((JLayout)senderChooser.getParent().getLayout()).setFill(senderChooser, true);
		fp.newLine();
		// East arrow means Cc/Cci are hidden and south arrow means they are shown; the listener
		// reads the state from which of these two instances is set.
		final Icon collapsedIcon = UIUtilities.createArrowIcon(16, 16, 10, 3, Color.darkGray, SwingConstants.EAST);
		final Icon expandedIcon = UIUtilities.createArrowIcon(16, 16, 10, 3, Color.darkGray, SwingConstants.SOUTH);
		final JButton toButton = new JButton("À");
		UIUtilities.configureButton(toButton);
		toButton.setIcon(collapsedIcon);
		// affiche ou masque les champs Cc et Cci
		toButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// State is detected by reference equality, so the button's icon must only ever be
				// one of these two instances.
				if (toButton.getIcon() == collapsedIcon) {
					// A null preferred size lets the layout compute it again, which shows the row;
					// a 0x0 size hides the row while keeping it in the panel.
					ccList.getParent().setPreferredSize(null);
					bccList.getParent().setPreferredSize(null);
					toButton.setIcon(expandedIcon);
				} else {
					ccList.getParent().setPreferredSize(new Dimension(0, 0));
					bccList.getParent().setPreferredSize(new Dimension(0, 0));
					toButton.setIcon(collapsedIcon);
				}
				fp.revalidate();
			}
		});
		fp.addComponent(toButton, FieldPanel2.AlignType.FLOATING_COLUMN);
		fp.addComponent(recipientsList, FieldPanel2.AlignType.FLOATING, new JLayout.Constraints(JLayout.BASELINE, JLayout.FILL));
		fp.newLine();
		fp.addLabel("Cc");
		fp.addComponent(ccList, FieldPanel2.AlignType.FLOATING, new JLayout.Constraints(JLayout.BASELINE, JLayout.FILL));
		fp.newLine();
		fp.addLabel("Cci");
		fp.addComponent(bccList, FieldPanel2.AlignType.FLOATING, new JLayout.Constraints(JLayout.BASELINE, JLayout.FILL));
		fp.newLine();
		// Start collapsed, matching the collapsedIcon already set on the button.
		ccList.getParent().setPreferredSize(new Dimension(0, 0));
		bccList.getParent().setPreferredSize(new Dimension(0, 0));

		fp.addLabel("Sujet");
		fp.addComponent(subject, FieldPanel2.AlignType.FLOATING, JLayout.EXPAND);
		((JLayout)subject.getParent().getLayout()).setFill(subject, true);
		fp.newLine();

		// ajout des composants
		panel = new GradientPanel();
		// Stacking order is top bar, fields, separator, editor; addAttachment inserts before the
		// last component and so relies on the editor staying last.
		panel.setLayout(new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 3, true));
		panel.add(topPanel);
		panel.add(fp);
		panel.add(new JSeparator());
		panel.add(editor);

		// panel fenêtre
		setLayout(new BorderLayout());
		setTitle("Message");
		add(panel, BorderLayout.CENTER);
		setSize(600, 500);
		recipientsList.setSize(500, 20);
		ccList.setSize(500, 20);
		bccList.setSize(500, 20);
		recipientsList.doLayout();
		ccList.doLayout();
		bccList.doLayout();
		UIUtilities.centerOnScreen(this);
		// Closing must not hide the frame by itself, so the window listener alone decides whether
		// to dispose after the confirmation dialog.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				boolean res = true;
				// With both subject and text null no dialog is shown and res stays true, so the
				// window is disposed at once.
				if (getSubject() != null || getText() != null)
					res = UIUtilities.showTwoButtonsDialog((Component)e.getSource(), "Voulez-vous annuler le mail en cours ?", "Fermer", "Fermer la fenêtre", "Annuler");
				if (res) dispose();
			}
		});
	}

	/**
	 * Removes the combo's enclosing container from its own parent; senderChooser is still
	 * referenced, so getSender keeps reading its selection.
	 */
	public void removeSenderChooser() {
		senderChooser.getParent().getParent().remove(senderChooser.getParent());
	}

	/**
	 * Unselected, the toggle shows a grayed copy of the icon (factor 1.3 passed to
	 * createGrayImage); selected, it shows the original, so the state is visible from the image
	 * alone.
	 */
	private JToggleButton createToggle(String iconName, String tooltip) {
		Icon icon = Resources.getIcon(iconName);
		Icon disabledIcon = new ImageIcon(UIUtilities.createGrayImage(Resources.getImage(iconName), 1.3f));
		JToggleButton button = new JToggleButton(icon);
		button.setFocusPainted(false);
		button.setOpaque(false);
		button.setContentAreaFilled(false);
		button.setToolTipText(tooltip);
		UIUtilities.configureButton(button);
		button.setBorder(new EmptyBorder(0, 2, 0, 2));
		button.setSelectedIcon(icon);
		button.setIcon(disabledIcon);
		button.setSelected(false);
		UIUtilities.configureButton(button);
		return button;
	}

	public JPanel getTopRightPanel() {
		return topRightPanel;
	}

	public String getSubject() {
		// Prints to standard output on every call, including the calls from shouldSend and the
		// close handler.
		System.out.println("subject=" + subject.getText());
		return subject.getText();
	}

	public void setSubject(String t) {
		subject.setText(t);
	}

	/**
	 * A null editor text stays null so callers can test for a missing body; otherwise, for
	 * example, Bonjour becomes <html>Bonjour</html>.
	 */
	public String getText() {
		if (editor.getText() == null) return null;
		return "<html>" + editor.getText() + "</html>";
	}

	public void setText(String text) {
		editor.setText(text);
	}

	public boolean isReturnReceiptRequested() {
		return returnReceiptButton.isSelected();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == sendButton) {
			if (shouldSend()) {
				send(this);
				// The window is only hidden, not disposed, so its fields keep their values until
				// reset clears them.
				setVisible(false);
			}
		} else if (e.getSource() == attachmentButton) {
			chooseAttachment();
		}
	}

	/**
	 * The subject is checked first; when it is null the body check is skipped, so at most one
	 * dialog appears, and with both present it returns true with no dialog.
	 */
	private boolean shouldSend() {
		if (getSubject() == null)
			return UIUtilities.showTwoButtonsDialog(this, "Le sujet n'est pas renseigné, voulez-vous tout de même l'envoyer ?", "Confirmer", "Envoyer", "Annuler");
		else if (getText() == null)
			return UIUtilities.showTwoButtonsDialog(this, "Le contenu du mail n'est pas renseigné, voulez-vous tout de même l'envoyer ?", "Confirmer", "Envoyer", "Annuler");
		return true;
	}

	public void chooseAttachment() {
		File file = UIUtilities.chooseFile(this, "Attachement", null, UIUtilities.FileChooserType.LOAD);
		// A null file, as when the chooser is cancelled, adds nothing.
		if (file != null) addAttachment(file);
	}

	public void addAttachment(File file) {
		if (attachments == null) {
			attachments = new ArrayList<File>();
			attachmentsPanel = new JPanel(new BetterFlowLayout(FlowLayout.LEFT));
			attachmentsPanel.setOpaque(false);
		}
		// Runs for the first file after creation. With four components (top bar, fields,
		// separator, editor), the panel goes in at index 3 and the separator at index 4, both
		// ending up just above the editor.
		if (attachments.size() == 0) {
			separator = new JSeparator();
			panel.add(attachmentsPanel, panel.getComponentCount() - 1);
			panel.add(separator, panel.getComponentCount() - 1);
		}
		attachments.add(file);
		AttachmentButton button = new AttachmentButton(file);
		// Rows are added in the same order as the list, which lets removeAttachment use one index
		// for both.
		attachmentsPanel.add(button);
		panel.revalidate();
		panel.repaint();
	}

	public void send(MailView mailView) {};

	/**
	 * One attachment row: the file name with its formatted size, which opens the file when
	 * clicked, plus a small toolbar whose button removes the attachment.
	 */
	private class AttachmentButton extends JPanel {
		private JButton button;
		private File file;

		private AttachmentButton(final File attachment) {
			file = attachment;

			String size = "(" + Utilities.formatSize(attachment.length()) + ")";
			button = new JButton("<html>" + file.getName() + " <font color=\"gray\">" + size + "</font></html>");
			button.setIcon(Resources.getIcon("img/attachmentSmall.png"));
			button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Command.openFile(attachment.getAbsolutePath());
				}
			});

			TinyToolBar toolbar = new TinyToolBar();
			toolbar.setAlwaysVisible(true);
			toolbar.addButton("img/removeAttachment.png", "img/removeAttachment.png", "Supprimer la pièce jointe", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The index is looked up at click time, so removals of earlier attachments
					// have no effect on which entry this row removes.
					removeAttachment(attachments.indexOf(file));
				}
			});

			UIUtilities.configureButton(button);
			button.addMouseListener(toolbar);

			setLayout(new BorderLayout());
			setOpaque(false);
			add(button, BorderLayout.CENTER);
			add(toolbar, BorderLayout.EAST);
		}
	}

	public void addSender(MailSender sender) {
		if (senders == null) senders = new ArrayList<MailSender>();
		senders.add(sender);
		// Rebuilding the model from the whole list resets the selection; a DefaultComboBoxModel
		// built from a non-empty array selects its first element.
		senderChooser.setModel(new DefaultComboBoxModel(senders.toArray()));
	}

	public JComboBox getSenderChooser() {
		return senderChooser;
	}

	/**
	 * The selected item is cast to MailSender; with no senders added the selection is null.
	 */
	public MailSender getSender() {
		return senderChooser != null ? (MailSender)senderChooser.getSelectedItem() : null;
	}

	public void removeAllSenders() {
		if (senders != null) {
			senders.clear();
			// Only runs once a sender list exists; the combo gets a fresh empty model.
			senderChooser.setModel(new DefaultComboBoxModel());
		}
	}

	public List<File> getAttachments() {
		return attachments;
	}

	public int getAttachmentCount() {
		return attachments != null ? attachments.size() : 0;
	}

	private void removeAttachment(int index) {
		Log.log("remove piece jointe");
		// The same index is removed from the list and from the panel rows, which stay in step
		// because addAttachment appends to both.
		attachments.remove(index);
		attachmentsPanel.remove(index);
		// After the last removal, the list, panel and separator are dropped, so the next
		// addAttachment rebuilds them and inserts them again.
		if (attachments.size() == 0) {
			attachments = null;
			panel.remove(separator);
			panel.remove(attachmentsPanel);
			attachmentsPanel = null;
		}
		panel.revalidate();
		panel.repaint();
	}

	public void removeAllAttachements() {
		// Ends because removeAttachment sets attachments to null after the last file; with none
		// attached the loop never runs.
		while (attachments != null) {
			removeAttachment(0);
		}
	}

	/**
	 * Clears subject, body and attachments only; recipients, senders and the receipt toggle keep
	 * their state.
	 */
	public void reset() {
		setSubject(null);
		setText(null);
		removeAllAttachements();
	}

	/**
	 * recs must not be null; all three lists are emptied, but only the To list is filled.
	 */
	public void setRecipients(List<String> recs) {
		recipientsList.removeAllRecipients();
		ccList.removeAllRecipients();
		bccList.removeAllRecipients();
		for (String r : recs)
			recipientsList.addRecipient(r);
	}

	/**
	 * The list holds To addresses first, then Cc, then Bcc, each in its list's own order.
	 */
	public List<MailAddress> getRecipients() {
		List<MailAddress> recps = new ArrayList<MailAddress>();
		updateRecipients(recipientsList, recps);
		updateRecipients(ccList, recps);
		updateRecipients(bccList, recps);
		return recps;
	}

	private void updateRecipients(RecipientList<String> list, List<MailAddress> recps) {
		// A list whose getRecipients returns null adds nothing.
		if (list.getRecipients() != null)
			for (String ad : list.getRecipients()) {
				MailAddress address = new MailAddress(ad);
				address.setType(
						list == recipientsList ? Message.RecipientType.TO :
								list == ccList ? Message.RecipientType.CC : Message.RecipientType.BCC);
				recps.add(address);
			}
	}
}
