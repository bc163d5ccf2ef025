/*
 * Login screen that picks a company server, opens a session on it and checks the user's
 * credentials. The constructor styles the inherited login and password fields, adds a read-only
 * "Société" field that opens the connection manager's chooser when clicked, and fills in the last
 * login saved in the preferences. connect() creates the session, runs the pre-update, then queries
 * Utilisateur and matches the login. getSession and getUser return what connect stored, and both
 * stay null until it succeeds that far.
 */
package com.dormetor.compta.ui;

import com.dormetor.ext.app.DormeTor;
import com.dormetor.ext.app.DormeTorExtended;
import com.dormetor.ext.app.OmniPrefs;
import com.dormetor.kit.misc.ConnectionManager;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.LoginPanel;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.SmartTextField;
import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ComptaLoginPanel extends LoginPanel {
	private CObject server;
	private ConnectionManager connectionManager;
	private JLabel errorLabel;
	private CSession session;
	private CObject user;
	
	public ComptaLoginPanel(ConnectionManager cm, CObject srv) {
		super();
		this.connectionManager = cm;
		this.server = srv;
		Color color = Graphe.SELECTED_COLOR;
		
		JLabel societeLabel = new JLabel("Société");
		
		societeLabel.setForeground(getLabelForeground());
		societeLabel.setFont(getLoginLabel().getFont());
		
		getPasswordLabel().setHorizontalAlignment(JLabel.RIGHT);
		getLoginLabel().setHorizontalAlignment(JLabel.RIGHT);
		societeLabel.setHorizontalAlignment(JLabel.RIGHT);
		
		getLogin().setForeground(getLabelForeground());
		getLogin().setFont(getLoginLabel().getFont());
		getLogin().setSelectedTextColor(Color.white);
		getLogin().setSelectionColor(Graphe.SELECTED_LIGHT_COLOR);
		
		getPassword().setForeground(getLabelForeground());
		getPassword().setFont(getLoginLabel().getFont());
		getPassword().setSelectionColor(Graphe.SELECTED_LIGHT_COLOR);
		getPassword().setSelectedTextColor(Color.white);
		
		getLogin().setCaretColor(getLabelForeground());
		getPassword().setCaretColor(getLabelForeground());
		

		// Draws a disclosure icon at the field's right edge, centred vertically, with a
		// highlighted variant while the panel has focus. For example, a 12-pixel icon in a
		// 150-pixel field is drawn at x = 136.
		SmartTextField societe = new SmartTextField(15) {
			Icon icon = Resources.getIcon("img/disclosure-thin.png");
			Icon hicon = UIUtilities.createHighlightIcon(icon, 70, 255);
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (ComptaLoginPanel.this.isFocused()) {
					hicon.paintIcon(this, g, getWidth()-icon.getIconWidth()-2, (getHeight()-icon.getIconHeight())/2);
				} else { 
					icon.paintIcon(this, g, getWidth()-icon.getIconWidth()-2, (getHeight()-icon.getIconHeight())/2);
				}
			}
		};
		Color phcolor = new Color(120, 120, 120);
		societe.setPlaceHolder("Société");
		societe.setPlaceHolderColor(phcolor);
		societe.setPlaceHolderAlwaysVisible(true);
		societe.setFont(getLogin().getFont());
		societe.setForeground(getLabelForeground());
		// The field is not editable, so the chooser opened by a click is the only way to set the
		// company.
		societe.setEditable(false);
		societe.setBorder(createTextFieldBorder());
		societe.setForeground(getLabelForeground());
		societe.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		
		if (server != null) {
			societe.setText(server.getName());
		}
		
		OmniPrefs prefs = DormeTor.getInstance().getPrefs();
		// Login saved by the last successful connect, or null if none was stored.
		String l = prefs.getString("login");
		getLogin().setText(l);
		
		JButton launchButton = getLaunchButton();
		
		UIUtilities.flattenButton(launchButton);
		launchButton.setText("Lancer");
		launchButton.setForeground(color);
		launchButton.setFont(getLoginLabel().getFont());
		
		societe.setColumns(15);
		getLogin().setColumns(15);
		getPassword().setColumns(15);
		
		societeLabel.setBorder(new EmptyBorder(0, 0, 0, 15));
		getLoginLabel().setBorder(new EmptyBorder(0, 0, 0, 15));
		getPasswordLabel().setBorder(new EmptyBorder(0, 0, 0, 15));
		
		errorLabel = new JLabel(" ");
		errorLabel.setForeground(color);
		errorLabel.setFont(getLogin().getFont());
		errorLabel.setHorizontalAlignment(JLabel.CENTER);
		errorLabel.setBorder(new EmptyBorder(0, 0, 20, 0));
		
		FieldPanel2 fp = new FieldPanel2();
		
		fp.addComponent(societeLabel, FieldPanel2.AlignType.FLOATING_COLUMN, true, JLayout.BASELINE);
		fp.addComponent(societe, FieldPanel2.AlignType.FLOATING_COLUMN, false, JLayout.BASELINE);
		fp.addComponent(getLoginLabel(), FieldPanel2.AlignType.FLOATING_COLUMN, true, JLayout.BASELINE);
		fp.addComponent(getLogin(), FieldPanel2.AlignType.FLOATING_COLUMN, false, JLayout.BASELINE);
		fp.addComponent(getPasswordLabel(), FieldPanel2.AlignType.FLOATING_COLUMN, true, JLayout.BASELINE);
		fp.addComponent(getPassword(), FieldPanel2.AlignType.FLOATING_COLUMN, false, JLayout.BASELINE);
		
		JPanel topPanel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.RIGHT, 0));
		topPanel.setOpaque(false);
		topPanel.setBorder(new EmptyBorder(40, 40, 0, 40));
		topPanel.add(fp);
		topPanel.add(getLaunchButton(), Integer.valueOf(JLayout.RIGHT));
		topPanel.add(errorLabel, Integer.valueOf(JLayout.EXPAND));
		
		// The form is inserted at index 0, at the bottom of the inherited panel.
		getPanel().add(topPanel, BorderLayout.SOUTH, 0);
		
		societe.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				CObject selectedServer = ComptaLoginPanel.this.connectionManager.showServerChooser(ComptaLoginPanel.this, "Utiliser cette société", true);
				if (selectedServer != null) {
					ComptaLoginPanel.this.server = selectedServer;
					societe.setText(selectedServer.getName());
					errorLabel.setText(" ");
				} else {
					// When the chooser is cancelled, the current company is kept only if the
					// connection manager still knows its name; otherwise both the field and the
					// server are cleared.
					if (! ComptaLoginPanel.this.connectionManager.hasServer(societe.getText())) {
						societe.setText(null);
						ComptaLoginPanel.this.server = null;
					}
				}
				getLaunchButton().requestFocus();
			}
		});
		
		// With a remembered login, the cursor starts in the password field.
		if (l != null) {
			getPassword().requestFocus();
		}
	}
	
	protected boolean connect() {
		if (server == null) {
			errorLabel.setText("Renseignez la société");
			return false;
		}
		// A session is opened before the credentials are checked, and a null session means the
		// connection failed.
		session = connectionManager.createSession(server);
		if (session == null) {
			errorLabel.setText("Impossible de se connecter");
			return false;
		}
		CObjectSet users = null;
		// The pre-update and the user query run only when the Utilisateur table exists, and a
		// failure in either refuses the login.
		if (session.tableExists(CClass.get("Utilisateur"))) {
			try {
				DormeTor.getInstance().getHandler().runPreUpdate(session);
			} catch (Exception e) {
				errorLabel.setText("Erreur lors de la pré mise à jour interne");
				return false;
			}
			try {
				users = session.query("Utilisateur");	
			} catch (Exception e) {
				errorLabel.setText("Erreur lors de l'identification");
				return false;
			}
		}
		// With no Utilisateur table or no users in it, the login is accepted without checking
		// credentials and user stays null.
		if (users == null || users.size() == 0) {
			return true;
		}
		String l = getLogin().getText();
		String p = getPassword().getText();
		for (Iterator iterator = users.iterator(); iterator.hasNext();) {
			CObject u = (CObject) iterator.next();
			String ul = u.getString("login");
			String up = u.getString("password");
			// The login must match exactly. A user with no stored password accepts any password,
			// including an empty one. The first matching user is kept, and the login is remembered
			// for the next launch.
			if (ul.equals(l) && (up == null || up.equals(p))) {
				OmniPrefs prefs = DormeTor.getInstance().getPrefs();
				prefs.setValue("login", l);
				user = u;
				return true;
			}	
		}
		errorLabel.setText("Utilisateur ou mot de passe incorrect");
		return false;
	}
	
	public Color getLabelForeground() { 
		return Color.white;
	}
	
	protected Image createBackground() {
		return ((DormeTorExtended) DormeTor.getInstance()).getSplashImage();
	}
	
	protected Font createFont() {
		return Resources.loadFont("font/neusamedium.otf", Font.PLAIN, 20);
	}
	
	public CSession getSession() {
		return session;
	}
	
	public CObject getUser() {
		return user;
	}
	
	public void setLogin(String login) {
		getLogin().setText(login);
		// A non-null login moves the focus to the password field, as the constructor does.
		if (login != null) {
			getPassword().requestFocus();
		}
	}
}
