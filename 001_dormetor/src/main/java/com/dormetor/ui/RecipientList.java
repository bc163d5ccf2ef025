package com.dormetor.ui;

import com.dormetor.ui.look.SmartLookAndFeel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Champ de destinataires : chaque destinataire est une étiquette (un clic la retire), suivie d'une
 * zone de saisie. Le texte tapé devient un ou plusieurs destinataires (séparés par des virgules,
 * points-virgules ou espaces) à Entrée, à la perte du focus ou à la lecture par getRecipients ;
 * Retour arrière dans la zone vide retire le dernier. Les étiquettes passent à la ligne
 * (BetterFlowLayout).
 */
public class RecipientList<T> extends JPanel {

	private List<T> recipients = new ArrayList<T>();
	private JTextField field;

	public RecipientList() {
		super(new BetterFlowLayout(FlowLayout.LEFT));
		((FlowLayout) getLayout()).setHgap(3);
		((FlowLayout) getLayout()).setVgap(1);
		setBackground(Color.white);
		setBorder(SmartLookAndFeel.createRoundBorder());

		field = new JTextField(15);
		field.setBorder(null);
		field.setOpaque(false);
		field.setFont(Graphe.TEXT_FONT);
		field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commitText();
			}
		});
		field.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commitText();
			}
		});
		field.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && field.getText().length() == 0 && !recipients.isEmpty())
					removeRecipient(recipients.size() - 1);
			}
		});
		add(field);
		// Un clic dans le vide du champ donne le focus à la zone de saisie.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				field.requestFocusInWindow();
			}
		});
	}

	/**
	 * Convertit un destinataire tapé ; par défaut le texte lui-même, ce qui convient à
	 * RecipientList&lt;String&gt;. Les autres types redéfinissent cette méthode.
	 */
	@SuppressWarnings("unchecked")
	protected T createRecipient(String text) {
		return (T) text;
	}

	private void commitText() {
		String text = field.getText().trim();
		field.setText(null);
		for (String s : text.split("[,;\\s]+"))
			if (s.length() > 0)
				addRecipient(createRecipient(s));
	}

	public void addRecipient(T recipient) {
		recipients.add(recipient);
		// L'étiquette i est le composant i : la zone de saisie reste en dernier.
		add(new RecipientLabel(recipient), recipients.size() - 1);
		revalidate();
		repaint();
	}

	private void removeRecipient(int index) {
		recipients.remove(index);
		remove(index);
		revalidate();
		repaint();
	}

	public void removeAllRecipients() {
		while (!recipients.isEmpty())
			removeRecipient(0);
		field.setText(null);
	}

	/**
	 * Les destinataires dans l'ordre, y compris le texte encore en saisie.
	 */
	public List<T> getRecipients() {
		commitText();
		return new ArrayList<T>(recipients);
	}

	/** Étiquette arrondie d'un destinataire ; un clic la retire. */
	private class RecipientLabel extends JLabel {

		RecipientLabel(final T recipient) {
			super(recipient + " \u00d7");
			setFont(Graphe.TEXT_FONT);
			setBorder(new EmptyBorder(1, 6, 1, 6));
			setToolTipText("Cliquer pour retirer ce destinataire");
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					removeRecipient(recipients.indexOf(recipient));
				}
			});
		}

		@Override
		public void paintComponent(Graphics g) {
			UIUtilities.antialias(g);
			g.setColor(Graphe.SELECTED_LIGHT_COLOR);
			g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, getHeight(), getHeight());
			super.paintComponent(g);
		}
	}
}
