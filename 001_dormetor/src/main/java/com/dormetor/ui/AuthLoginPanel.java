/*
 * Login screen that makes the user pick a company server before logging in, then opens a session
 * on it. The constructor restyles the login and password fields inherited from LoginPanel. It
 * stacks a read-only company field, the launch button and an error label vertically, and places
 * that stack at the bottom of the inherited panel. Clicking the company field opens the connection
 * manager's server chooser and updates the shared server field. connect() later reads that field,
 * creates the session, runs the application's pre-update handler and then connectImpl(), reporting
 * each failure in the error label.
 */
package com.dormetor.ui;

import com.dormetor.ext.app.DormeTor;
import com.dormetor.ext.app.DormeTorExtended;
import com.dormetor.kit.misc.ConnectionManager;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.ui.look.SmartTextField;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Un panneau de connexion standard pour dormetor.<br>
 * 
 *
 */
public class AuthLoginPanel extends LoginPanel
{
	private ConnectionManager	connectionManager;
	/**
	 * Company server passed in or chosen in the dialog; null means none is selected, and connect()
	 * then refuses to go on.
	 */
	private CObject				server;
	/**
	 * Shows the latest failure message, or a single space when there is none, so the label keeps
	 * its one-line height in the stack.
	 */
	private JLabel				errorLabel;
	/**
	 * Set by any connect() call that gets past the server check, and kept even if the pre-update
	 * or connectImpl() step fails afterwards.
	 */
	private CSession			session;
	private CObject				user;

	/**
	 * srv may be null, which leaves the company field empty until the user picks a server.
	 */
	public AuthLoginPanel(ConnectionManager cm, CObject srv)
	{
		connectionManager = cm;
		server = srv;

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

		// Non-editable field that acts as a button: its text is only ever set from server names,
		// and it paints a disclosure icon at its right edge.
		final SmartTextField societe = new SmartTextField(15)
		{
			Icon	icon	= Resources.getIcon("img/disclosure-thin.png");
			Icon	hicon	= UIUtilities.createHighlightIcon(icon, 70, 255);

			@Override
			public void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				// The icon sits 2 px from the right edge and is centred vertically, so a 30 px
				// high field with a 16 px icon draws it at y = 7. The highlighted variant is used
				// while the panel reports focus.
				if (AuthLoginPanel.this.isFocused())
					hicon.paintIcon(this, g, getWidth() - icon.getIconWidth() - 2, (getHeight() - icon.getIconHeight()) / 2);
				else
					icon.paintIcon(this, g, getWidth() - icon.getIconWidth() - 2, (getHeight() - icon.getIconHeight()) / 2);
			}
		};
		Color phcolor = new Color(120, 120, 120);
		societe.setPlaceHolder("Société");
		societe.setPlaceHolderColor(phcolor);
		societe.setPlaceHolderAlwaysVisible(true);
		societe.setFont(getLogin().getFont());
		societe.setForeground(getLabelForeground());
		societe.setEditable(false);
		societe.setBorder(createTextFieldBorder());
		societe.setForeground(getLabelForeground());
		societe.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		if (server != null)
			societe.setText(server.getName());

		JButton launchButton = getLaunchButton();
		launchButton.setContentAreaFilled(false);
		launchButton.setText("Lancer");
		launchButton.setForeground(color);
		launchButton.setFont(getLoginLabel().getFont());
		launchButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		launchButton.setBorder(new EmptyBorder(10, 0, 0, 5));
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
		fp.addComponent(societeLabel, FieldPanel2.AlignType.FLOATING_COLUMN, true, Integer.valueOf(6));
		fp.addComponent(societe, FieldPanel2.AlignType.FLOATING_COLUMN, false, Integer.valueOf(6));
		fp.addComponent(getLoginLabel(), FieldPanel2.AlignType.FLOATING_COLUMN, true, Integer.valueOf(6));
		fp.addComponent(getLogin(), FieldPanel2.AlignType.FLOATING_COLUMN, false, Integer.valueOf(6));
		fp.addComponent(getPasswordLabel(), FieldPanel2.AlignType.FLOATING_COLUMN, true, Integer.valueOf(6));
		fp.addComponent(getPassword(), FieldPanel2.AlignType.FLOATING_COLUMN, false, Integer.valueOf(6));

		JPanel topPanel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.RIGHT, 0));
		topPanel.setOpaque(false);
		topPanel.setBorder(new EmptyBorder(40, 40, 0, 40));
		topPanel.add(fp);
		// Boxed values are layout constraints, not child indexes
		topPanel.add(getLaunchButton(), Integer.valueOf(2));
		topPanel.add(errorLabel, Integer.valueOf(5));

		// The trailing 0 is the child index, so the stack is inserted ahead of the panel's
		// existing children at the south position.
		getPanel().add(topPanel, BorderLayout.SOUTH, 0);

		societe.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				CObject s = connectionManager.showServerChooser(AuthLoginPanel.this, "Utiliser cette société", true);
				// A non-null choice replaces the server and clears any old error. If the dialog
				// returns null, the current text is kept only if the manager still knows a server
				// by that name. Otherwise the field and server are both cleared, so connect()
				// reports the missing company.
				if (s != null)
				{
					server = s;
					societe.setText(s.getName());
					errorLabel.setText(" ");
				}
				else
				{
					if (connectionManager.hasServer(societe.getText()) == false)
					{
						societe.setText(null);
						server = null;
					}
				}
				// Focus moves to the launch button in every case, away from the non-editable
				// field.
				getLaunchButton().requestFocus();
			}
		});
	}

	/**
	 * Transmet le login à la partie login du domaine d'autorisation. Seul le mot de passe sera demandé.
	 * 
	 * @param login
	 */
	public void setLogin(String login)
	{
		// With a login given, focus jumps straight to the password field; a null login clears the
		// field and leaves focus where it is.
		getLogin().setText(login);
		if (login != null)
			getPassword().requestFocus();
	}

	/**
	 * Steps run in order and stop at the first failure, each with its own message: no server, no
	 * session, a pre-update exception, then a non-null message from connectImpl(). Only a null
	 * result from connectImpl() returns true and resets the label to a space.
	 */
	@Override
	protected boolean connect()
	{
		if (server == null)
		{
			errorLabel.setText("Renseignez la société");
			return false;
		}
		session = connectionManager.createSession(server);
		if (session == null)
		{
			errorLabel.setText("Impossible de se connecter");
			return false;
		}

		try
		{
			// The pre-update handler is optional; when one is set, it receives the new session
			// before connectImpl() runs.
			if (DormeTor.getInstance().getHandler() != null)
				DormeTor.getInstance().getHandler().runPreUpdate(session);
		}
		catch (Exception e)
		{
			errorLabel.setText("Erreur lors de la pré mise à jour interne");
			Log.error("Erreur lors de la pré mise à jour interne", e);
			return false;
		}
		String error = connectImpl();
		errorLabel.setText(error == null ? " " : error);
		if (error == null)
			return true;
		else
			return false;
	}

	/**
	 * Hook that returns an error message to display, or null for success; this implementation
	 * always returns null, so connect() succeeds once the session and pre-update steps pass.
	 */
	protected String connectImpl()
	{
		return null;
	}

	@Override
	public Color getLabelForeground()
	{
		return Color.white;
	}

	@Override
	protected Image createBackground()
	{
		// The application instance must be an DormeTorExtended, or this cast throws.
		return ((DormeTorExtended) DormeTor.getInstance()).getSplashImage();
	}

	@Override
	protected Font createFont()
	{
		return Resources.loadFont("font/neusamedium.otf", Font.PLAIN, 20);
	}

	public CSession getSession()
	{
		return session;
	}

	public CObject getUser()
	{
		return user;
	}
}
