package com.dormetor.ui;

import com.dormetor.ui.look.SmartTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Fenêtre de connexion modale, sans décoration, peinte avec l'image de createBackground().
 * Elle fournit les champs utilisateur et mot de passe, leurs libellés et le bouton de lancement ;
 * les sous-classes les disposent dans getPanel() et vérifient l'identification dans connect().
 * La fenêtre se ferme quand connect() réussit ; Echap ou la fermeture quittent l'application.
 */
public abstract class LoginPanel extends JDialog
{
	private JLabel loginLabel;
	private JLabel passwordLabel;
	private SmartTextField login;
	private JPasswordField password;
	private JButton launchButton;
	private JPanel panel;
	private Image backgroundImage;

	public LoginPanel()
	{
		super((Frame) null, true);
		setUndecorated(true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		backgroundImage = createBackground();
		Font font = createFont();

		loginLabel = new JLabel("Utilisateur");
		passwordLabel = new JLabel("Mot de passe");
		login = new SmartTextField(15);
		// Without the focused border the field is not filled, so the background shows through.
		login.setEditFocusedBorder(null);
		password = new JPasswordField(15);
		password.setOpaque(false);
		for (JLabel label : new JLabel[] { loginLabel, passwordLabel })
		{
			label.setFont(font);
			label.setForeground(getLabelForeground());
		}
		for (JComponent field : new JComponent[] { login, password })
		{
			field.setFont(font);
			field.setForeground(getLabelForeground());
			field.setBorder(createTextFieldBorder());
		}

		launchButton = new JButton("Connexion");
		launchButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// On failure the subclass has shown why, and the window stays open.
				if (connect())
					dispose();
			}
		});
		// Enter in the login field goes on to the password, where Enter presses the launch button.
		login.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				password.requestFocus();
			}
		});

		panel = new JPanel(new BorderLayout())
		{
			@Override
			protected void paintComponent(Graphics g)
			{
				if (backgroundImage != null)
					g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
				else
					super.paintComponent(g);
			}
		};
		if (backgroundImage != null)
		{
			// ImageIcon waits for the image to be loaded, so its size is known.
			ImageIcon icon = new ImageIcon(backgroundImage);
			panel.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
		}
		setContentPane(panel);
		getRootPane().setDefaultButton(launchButton);

		AbstractAction quit = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				System.exit(0);
			}
		};
		panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "quit");
		panel.getActionMap().put("quit", quit);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});
		// Subclasses paint some parts differently while the window has the focus (isFocused).
		addWindowFocusListener(new WindowAdapter()
		{
			@Override
			public void windowGainedFocus(WindowEvent e)
			{
				repaint();
			}

			@Override
			public void windowLostFocus(WindowEvent e)
			{
				repaint();
			}
		});
		Dragger.setDraggable(this);
	}

	/**
	 * Sized and centred on screen when shown, once the subclass has laid out its components. Blocks
	 * until the window is closed.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			pack();
			setLocationRelativeTo(null);
		}
		super.setVisible(visible);
	}

	/**
	 * Checks the login and password. Returns true to close the window.
	 */
	protected abstract boolean connect();

	public JLabel getLoginLabel()
	{
		return loginLabel;
	}

	public JLabel getPasswordLabel()
	{
		return passwordLabel;
	}

	public SmartTextField getLogin()
	{
		return login;
	}

	public JPasswordField getPassword()
	{
		return password;
	}

	public JButton getLaunchButton()
	{
		return launchButton;
	}

	/**
	 * The content panel, with a BorderLayout, painting the background image.
	 */
	public JPanel getPanel()
	{
		return panel;
	}

	/**
	 * Underline in the label colour, used by the login and password fields.
	 */
	protected Border createTextFieldBorder()
	{
		return new CompoundBorder(new MatteBorder(0, 0, 1, 0, UIUtilities.getAlphaColor(getLabelForeground(), 150)), new EmptyBorder(2, 2, 2, 2));
	}

	public Color getLabelForeground()
	{
		return Graphe.TEXT_COLOR;
	}

	/**
	 * The window takes the size of this image; null paints the plain panel background.
	 */
	protected Image createBackground()
	{
		return null;
	}

	/**
	 * Font of the labels and fields.
	 */
	protected Font createFont()
	{
		return Graphe.TITLE_FONT;
	}
}
