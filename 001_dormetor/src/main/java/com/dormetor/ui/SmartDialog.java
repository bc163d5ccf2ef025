package com.dormetor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Modal dialog: a header (icon, message, description) above a content component, inside a
 * JOptionPane shown in a JDialog. Each button carries its label; the listener, when given, decides
 * whether a click closes the dialog.
 */
public class SmartDialog {

    /**
     * Shows the dialog and waits until it is closed. May be called from any thread.
     *
     * @param parent may be null: the dialog is then centred on the screen
     * @param content may be null
     * @param listener may be null: every button then closes the dialog
     * @param options button labels, the first one being the default button; null gives a single
     *            "Fermer" button
     * @return the label of the button that closed the dialog, the value given to the option pane
     *         by the content (JOptionPane.setValue), or null when the window was closed
     */
    public static Object showDialog(final Component parent, final String title, final Icon icon, final String message,
            final String description, final Component content, final SmartDialogListener listener, final String... options) {
        if (!SwingUtilities.isEventDispatchThread()) {
            final Object[] ret = new Object[1];
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        ret[0] = showDialog(parent, title, icon, message, description, content, listener, options);
                    }
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return ret[0];
        }

        JPanel header = new JPanel(new BorderLayout(10, 10));
        header.setOpaque(false);
        header.add(new JLabel(icon), BorderLayout.WEST);
        header.add(UIUtilities.createMessage(message, description), BorderLayout.CENTER);

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setOpaque(false);
        panel.add(header, BorderLayout.NORTH);
        if (content != null) {
            panel.add(content, BorderLayout.CENTER);
        }

        final JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION);
        // Buttons rather than strings as options: a string option closes the pane at once, so a
        // click could not be refused.
        String[] labels = options != null && options.length > 0 ? options : new String[] { "Fermer" };
        JButton[] buttons = new JButton[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final String label = labels[i];
            buttons[i] = UIUtilities.createNiceButton(label);
            buttons[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Setting the value closes the dialog made by createDialog.
                    if (listener == null || listener.buttonClicked(pane, label)) {
                        pane.setValue(label);
                    }
                }
            });
        }
        pane.setOptions(buttons);
        pane.setInitialValue(buttons[0]);

        JDialog dialog = pane.createDialog(parent, title);
        dialog.setResizable(true);
        dialog.setVisible(true);
        dialog.dispose();

        // Escape sets CLOSED_OPTION and the close box sets null: both mean no choice.
        Object value = pane.getValue();
        return value == JOptionPane.UNINITIALIZED_VALUE || value instanceof Integer ? null : value;
    }
}
