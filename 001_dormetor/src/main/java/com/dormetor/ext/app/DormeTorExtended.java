package com.dormetor.ext.app;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;
import com.dormetor.util.mail.MailManager;
import com.dormetor.util.mail.MailSender;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A DormeTor program with its own look: a two-part word logo above the group list, a splash image
 * tinted with the theme (background of the login dialog and of the about box), and the setup of
 * mail sending from the SMTP account stored on an object such as the company.
 */
public class DormeTorExtended extends DormeTor {

	private static final String LOGO_FONT = "font/neusamedium.otf";
	private static final int SPLASH_WIDTH = 600;
	private static final int SPLASH_HEIGHT = 400;

	private BufferedImage splashImage;

	/**
	 * Built on first request and kept until resetSplashImage. It does not need installLogo, since
	 * the login dialog shows it while init runs.
	 */
	public Image getSplashImage() {
		if (splashImage == null) {
			BufferedImage img = new BufferedImage(SPLASH_WIDTH, SPLASH_HEIGHT, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			// A dark shade of the tint, so that the white texts drawn over it stay readable.
			UIUtilities.paintGradient(g, new Rectangle(0, 0, SPLASH_WIDTH, SPLASH_HEIGHT),
					UIUtilities.brighter(Graphe.MENU_COLOR, .75), UIUtilities.brighter(Graphe.MENU_COLOR, .45), 0);
			// The logo goes at the top, the login form fills the bottom.
			JComponent logo = createLogo(2);
			Dimension d = logo.getPreferredSize();
			logo.setSize(d);
			Graphics lg = g.create((SPLASH_WIDTH - d.width) / 2, 30, d.width, d.height);
			logo.paint(lg);
			lg.dispose();
			g.dispose();
			splashImage = img;
		}
		return splashImage;
	}

	/**
	 * Drops the splash so that the next getSplashImage paints it with the current theme.
	 */
	public void resetSplashImage() {
		splashImage = null;
	}

	/**
	 * The logo of the splash, 70 * factor pixels high. By default the application name.
	 */
	protected JComponent createLogo(int factor) {
		return createLogo(appName, "", 70 * factor, false);
	}

	/**
	 * A transparent component, size pixels high, showing first in plain and second in bold,
	 * centred. dark draws the text in the tint colour, for a light background; otherwise in white.
	 */
	protected JComponent createLogo(final String first, final String second, int size, final boolean dark) {
		final Font plain = Resources.loadFont(LOGO_FONT, Font.PLAIN, size / 3);
		final Font bold = plain.deriveFont(Font.BOLD);
		JComponent logo = new JComponent() {
			@Override
			public void paintComponent(Graphics g) {
				UIUtilities.antialias(g);
				FontMetrics fp = g.getFontMetrics(plain);
				int x = (getWidth() - fp.stringWidth(first) - g.getFontMetrics(bold).stringWidth(second)) / 2;
				int y = (getHeight() + fp.getAscent() - fp.getDescent()) / 2;
				g.setColor(dark ? Graphe.MENU_COLOR : Color.white);
				g.setFont(plain);
				g.drawString(first, x, y);
				g.setFont(bold);
				g.drawString(second, x + fp.stringWidth(first), y);
			}
		};
		int width = logo.getFontMetrics(plain).stringWidth(first) + logo.getFontMetrics(bold).stringWidth(second);
		logo.setPreferredSize(new Dimension(width + size / 5, size));
		return logo;
	}

	/**
	 * Puts the logo above the group list. Called once the window is built.
	 */
	protected void installLogo(String first, String second) {
		setLogo(createLogo(first, second, 70, true));
		getGroupPane().getLeftPanel().revalidate();
		getGroupPane().getLeftPanel().repaint();
	}

	/**
	 * Sets up the shared MailManager with the SMTP account stored in the given fields of object
	 * (server as "host" or "host:port", user, which is also the sender address, password, and the
	 * secure mode, an enum whose ids are those of MailSender.SecureMode). The sender name is the
	 * object's name. When the server or the user is missing, the user is asked for the account and
	 * it is saved on object. Returns false if the user cancels.
	 */
	public static boolean configureMail(Component parent, CObject object, String serverField, String userField, String passwordField, String secureModeField) {
		// The manager stays until it is dropped, e.g. when the object is updated.
		if (MailManager.getSharedInstance() != null)
			return true;
		if (isBlank(object.getString(serverField)) || isBlank(object.getString(userField))) {
			if (!askMailAccount(parent, object, serverField, userField, passwordField, secureModeField))
				return false;
		}
		CEnumValue mode = object.getEnum(secureModeField);
		MailSender sender = new MailSender(object.getName(), object.getString(serverField), object.getString(userField),
				object.getString(passwordField), mode == null ? MailSender.SecureMode.NONE : MailSender.SecureMode.valueOf(mode.getId()));
		MailManager.setSharedInstance(new MailManager(sender));
		return true;
	}

	private static boolean askMailAccount(Component parent, CObject object, String serverField, String userField, String passwordField, String secureModeField) {
		JTextField server = new JTextField(object.getString(serverField), 20);
		JTextField user = new JTextField(object.getString(userField), 20);
		JPasswordField password = new JPasswordField(object.getString(passwordField), 20);
		CEnumField modeField = (CEnumField) object.getCClass().getField(secureModeField);
		JComboBox<String> mode = new JComboBox<String>();
		for (CEnumValue value : modeField.getValues())
			mode.addItem(value.getName());
		if (object.getEnum(secureModeField) != null)
			mode.setSelectedIndex(modeField.getValues().indexOf(object.getEnum(secureModeField)));

		JPanel panel = new JPanel(new GridLayout(0, 2, 10, 5));
		panel.setOpaque(false);
		panel.add(new JLabel(object.getCClass().getField(serverField).getName()));
		panel.add(server);
		panel.add(new JLabel(object.getCClass().getField(userField).getName()));
		panel.add(user);
		panel.add(new JLabel(object.getCClass().getField(passwordField).getName()));
		panel.add(password);
		panel.add(new JLabel(modeField.getName()));
		panel.add(mode);
		Object[] message = { "Renseignez le compte d'envoi des mails de " + object.getName() + ".\n"
				+ "Le serveur et l'utilisateur (adresse de l'expéditeur) sont obligatoires.", panel };
		do {
			if (!UIUtilities.showOkCancelDialog(parent, message, "Envoi des mails"))
				return false;
		} while (isBlank(server.getText()) || isBlank(user.getText()));

		String pwd = new String(password.getPassword());
		object.setValue(serverField, server.getText().trim());
		object.setValue(userField, user.getText().trim());
		object.setValue(passwordField, pwd.length() == 0 ? null : pwd);
		object.setValue(secureModeField, modeField.getValue(mode.getSelectedIndex()));
		try {
			CSession.getInstance().update(object);
		} catch (CException e) {
			UIUtilities.showErrorDialog(parent, "Erreur lors de l'enregistrement du compte mail", e);
			return false;
		}
		return true;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
