package com.dormetor.ui;

import com.dormetor.ui.look.FlatButtonUI;
import com.dormetor.ui.look.RoundTitledBorder;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import sun.swing.SwingUtilities2;

/**
 * Boîte à outils Swing statique : dialogues (JOptionPane), centrage des fenêtres, couleurs et
 * leur format texte, images, icônes, bordures, peinture des dégradés et raccourcis clavier.
 * Les rectangles venant d'un getBounds() sont peints depuis l'origine du Graphics : seules leur
 * largeur et leur hauteur comptent, sauf pour paintRoundGradient, paintRoundGradientArrow et
 * drawArrow qui prennent le rectangle tel quel.
 */
public class UIUtilities {

	public static final Border EMPTY_BORDER = new EmptyBorder(0, 0, 0, 0);

	/** LOAD ouvre, SAVE enregistre, DIR choisit un répertoire */
	public enum FileChooserType { LOAD, SAVE, DIR }

	/**
	 * Reçoit les chiffres tapés avec Alt enfoncé. Les raccourcis sont visibles tant que Alt est
	 * enfoncé ; la séquence repart de zéro quand un handler l'accepte ou quand Alt est relâché.
	 */
	public interface ShortcutHandler {
		public void setShortcutsVisible(boolean visible);
		public boolean handleSequence(String capture);
	}

	private static final int ARC = 8;
	private static List<ShortcutHandler> shortcutHandlers;
	private static KeyboardModeManager keyboardModeManager;

	// ------------------------------------------------------------------ dialogues

	public static void showErrorDialog(Component parent, String msg) {
		showErrorDialog(parent, msg, null);
	}

	/**
	 * L'exception est journalisée ; son message est ajouté sur une seconde ligne quand le texte
	 * ne le contient pas déjà.
	 */
	public static void showErrorDialog(Component parent, String msg, Throwable e) {
		String text = msg;
		if (e != null) {
			Log.error(msg, e);
			if (e.getMessage() != null && (msg == null || !msg.contains(e.getMessage())))
				text = msg == null ? e.getMessage() : msg + "\n" + e.getMessage();
		}
		JOptionPane.showMessageDialog(parent, text, "Erreur", JOptionPane.ERROR_MESSAGE);
	}

	/** message est un texte ou un composant */
	public static void showInformationDialog(Component parent, Object message) {
		JOptionPane.showMessageDialog(parent, message, "Information", JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showMessageDialog(Component parent, int type, String title, Object message) {
		JOptionPane.showMessageDialog(parent, message, title, type);
	}

	/** Un seul bouton, libellé button ; la fenêtre est redimensionnable si resizable. */
	public static void showMessageDialog(Component parent, int type, String title, Object message, String button, boolean resizable) {
		showPane(parent, new JOptionPane(message, type, JOptionPane.DEFAULT_OPTION, null, new Object[] { button }, button), title, resizable);
	}

	/** Vrai si le premier bouton (yes) est choisi. */
	public static boolean showTwoButtonsDialog(Component parent, Object message, String title, String yes, String no) {
		return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				new Object[] { yes, no }, yes) == 0;
	}

	/**
	 * Vrai sur OK. Un composant du message peut aussi fermer le dialogue par
	 * JOptionPane.setValue(true).
	 */
	public static boolean showOkCancelDialog(Component parent, Object message, String title) {
		Object value = showPane(parent, new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
				null, new Object[] { "OK", "Annuler" }, "OK"), title, true);
		return "OK".equals(value) || Boolean.TRUE.equals(value);
	}

	/** Renvoie le libellé du bouton choisi, ou null si la fenêtre est fermée. */
	public static String showButtonsDialog(Component parent, String message, String title, String[] buttons) {
		int i = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				buttons, buttons[0]);
		return i < 0 ? null : buttons[i];
	}

	/** Renvoie la valeur saisie, ou null si l'utilisateur annule. */
	public static String showAskValueDialog(Component parent, String message, String defaultValue, String title) {
		return showAskValueDialog(parent, message, defaultValue, title, null);
	}

	/** extra, s'il est donné, est placé sous le message (case à cocher par exemple). */
	public static String showAskValueDialog(Component parent, String message, String defaultValue, String title, JComponent extra) {
		Object msg = extra == null ? message : new Object[] { message, extra };
		return (String) JOptionPane.showInputDialog(parent, msg, title, JOptionPane.QUESTION_MESSAGE, null, null, defaultValue);
	}

	/** Titre en gras suivi d'un texte replié sur 40 colonnes ; le panneau accepte les contraintes de JLayout. */
	public static JPanel createMessage(String title, String text) {
		JPanel p = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT, 5));
		p.setOpaque(false);
		JLabel label = new JLabel(title);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		p.add(label);
		JTextArea area = new JTextArea(text, 0, 40);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setEditable(false);
		area.setOpaque(false);
		area.setFont(label.getFont().deriveFont(Font.PLAIN));
		p.add(area);
		return p;
	}

	/**
	 * Dialogue modal avec un en-tête (icône, titre, description) au-dessus de panel. Chaque
	 * bouton a son libellé pour action command et prévient listener, qui ferme le dialogue par
	 * JOptionPane.setValue.
	 */
	public static void createDialog(Component parent, String title, Icon icon, String header, String description, JPanel panel,
			ActionListener listener, String... buttons) {
		JPanel top = createMessage(header, description);
		JPanel message = new JPanel(new BorderLayout(10, 10));
		message.setOpaque(false);
		message.add(new JLabel(icon), BorderLayout.WEST);
		message.add(top, BorderLayout.CENTER);
		message.add(panel, BorderLayout.SOUTH);
		JButton[] options = new JButton[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			options[i] = createNiceButton(buttons[i]);
			options[i].setActionCommand(buttons[i]);
			options[i].addActionListener(listener);
		}
		showPane(parent, new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options[0]), title, true);
	}

	private static Object showPane(Component parent, JOptionPane pane, String title, boolean resizable) {
		JDialog dialog = pane.createDialog(parent, title);
		dialog.setResizable(resizable);
		dialog.setVisible(true);
		dialog.dispose();
		return pane.getValue();
	}

	/** path peut être un répertoire ou un fichier de départ. Renvoie null si l'utilisateur annule. */
	public static File chooseFile(Component parent, String title, String path, FileChooserType type) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(title);
		if (path != null && path.length() > 0) {
			File f = new File(path);
			if (f.isDirectory())
				chooser.setCurrentDirectory(f);
			else
				chooser.setSelectedFile(f);
		}
		int ret;
		if (type == FileChooserType.DIR) {
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			ret = chooser.showDialog(parent, "Choisir");
		} else if (type == FileChooserType.SAVE) {
			ret = chooser.showSaveDialog(parent);
		} else {
			ret = chooser.showOpenDialog(parent);
		}
		return ret == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	// ------------------------------------------------------------------ fenêtres et composants

	public static void centerOnScreen(Window window) {
		window.setLocationRelativeTo(null);
	}

	/** Une fenêtre est centrée sur son propriétaire, un composant dans son parent. */
	public static void centerOnParent(Component c) {
		if (c instanceof Window) {
			((Window) c).setLocationRelativeTo(((Window) c).getOwner());
		} else {
			Container p = c.getParent();
			c.setLocation((p.getWidth() - c.getWidth()) / 2, (p.getHeight() - c.getHeight()) / 2);
		}
	}

	/** Position de c parmi les enfants de parent, -1 s'il n'en est pas. */
	public static int indexOf(Container parent, Component c) {
		return Arrays.asList(parent.getComponents()).indexOf(c);
	}

	/** Vrai si c est ancestor ou l'un de ses descendants ; faux pour null. */
	public static boolean isDescendant(Component c, Component ancestor) {
		for (Component p = c; p != null; p = p.getParent())
			if (p == ancestor)
				return true;
		return false;
	}

	public static boolean isRetina() {
		return !GraphicsEnvironment.isHeadless() && GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration().getDefaultTransform().getScaleX() >= 2;
	}

	public static void scrollToTop(final JScrollPane scroll) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				scroll.getViewport().setViewPosition(new Point(0, 0));
			}
		});
	}

	public static JEditorPane createEditorPane() {
		JEditorPane editor = new JEditorPane();
		editor.setEditable(false);
		editor.setOpaque(false);
		editor.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		editor.setFont(Graphe.TEXT_FONT);
		return editor;
	}

	/** Imprime le label (son image) sur une page, réduit si besoin. */
	public static Action createPrintAction(final JLabel label) {
		Action action = new AbstractAction("Imprimer") {
			public void actionPerformed(ActionEvent e) {
				PrinterJob job = PrinterJob.getPrinterJob();
				job.setPrintable(new Printable() {
					public int print(Graphics g, PageFormat pf, int page) {
						if (page > 0)
							return NO_SUCH_PAGE;
						Graphics2D g2 = (Graphics2D) g;
						g2.translate(pf.getImageableX(), pf.getImageableY());
						double scale = Math.min(1, Math.min(pf.getImageableWidth() / label.getWidth(), pf.getImageableHeight() / label.getHeight()));
						g2.scale(scale, scale);
						label.printAll(g2);
						return PAGE_EXISTS;
					}
				});
				try {
					if (job.printDialog())
						job.print();
				} catch (PrinterException ex) {
					showErrorDialog(label, "Erreur lors de l'impression", ex);
				}
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, "Imprimer l'image");
		return action;
	}

	// ------------------------------------------------------------------ boutons

	public static JButton createNiceButton() {
		return createNiceButton(null, null);
	}

	public static JButton createNiceButton(String text) {
		return createNiceButton(text, null);
	}

	public static JButton createNiceButton(Icon icon) {
		return createNiceButton(null, icon);
	}

	/** Bouton arrondi (propriété "rounded" lue par SmartButtonUI). */
	public static JButton createNiceButton(String text, Icon icon) {
		JButton b = new JButton(text, icon);
		b.putClientProperty("rounded", Boolean.TRUE);
		b.setFocusPainted(false);
		return b;
	}

	/** Bouton réduit à son icône et à son texte : ni fond, ni bordure, ni marge. */
	public static void configureButton(AbstractButton b) {
		b.setOpaque(false);
		b.setContentAreaFilled(false);
		b.setFocusPainted(false);
		b.setBorder(EMPTY_BORDER);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setRolloverEnabled(true);
	}

	public static void flattenButton(JButton b) {
		b.setUI(new FlatButtonUI());
	}

	// ------------------------------------------------------------------ clavier

	/**
	 * key : une lettre seule prend le modificateur des menus (Ctrl, Cmd sur Mac) ; un nom de
	 * touche ("DELETE", "BACK_SPACE") est pris sans modificateur ; toute autre chaîne suit
	 * KeyStroke.getKeyStroke ("ctrl shift X").
	 */
	public static void registerShortcut(Action action, String key, JComponent c, int condition) {
		KeyStroke ks = key.length() == 1 ? KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(key.charAt(0)), getMenuMask())
				: KeyStroke.getKeyStroke(key);
		c.getInputMap(condition).put(ks, action);
		c.getActionMap().put(action, action);
	}

	private static int getMenuMask() {
		return System.getProperty("os.name").startsWith("Mac") ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
	}

	/** Haut et Bas passent au composant précédent ou suivant. */
	public static void registerCustomFocusManager(JComponent c) {
		c.getActionMap().put("focusPrevious", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
			}
		});
		c.getActionMap().put("focusNext", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
			}
		});
		c.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "focusPrevious");
		c.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "focusNext");
	}

	/** Menu contextuel Couper / Copier / Coller / Tout sélectionner. */
	public static void registerEditionPopupMenu(final JTextComponent c) {
		final JPopupMenu menu = new JPopupMenu();
		final Action cut = editAction(c, DefaultEditorKit.cutAction, "Couper");
		final Action copy = editAction(c, DefaultEditorKit.copyAction, "Copier");
		final Action paste = editAction(c, DefaultEditorKit.pasteAction, "Coller");
		menu.add(cut);
		menu.add(copy);
		menu.add(paste);
		menu.addSeparator();
		menu.add(editAction(c, DefaultEditorKit.selectAllAction, "Tout sélectionner"));
		menu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				boolean selection = c.getSelectionStart() != c.getSelectionEnd();
				cut.setEnabled(selection && c.isEditable());
				copy.setEnabled(selection);
				paste.setEnabled(c.isEditable());
			}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
			public void popupMenuCanceled(PopupMenuEvent e) {}
		});
		c.setComponentPopupMenu(menu);
	}

	private static Action editAction(final JTextComponent c, final String name, String label) {
		return new AbstractAction(label) {
			public void actionPerformed(ActionEvent e) {
				c.requestFocusInWindow();
				c.getActionMap().get(name).actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, name));
			}
		};
	}

	/** Ctrl+` (Cmd+` sur Mac) passe à la fenêtre visible suivante de l'application. */
	public static void registerFrameSwitcher(final JFrame frame) {
		Action next = new AbstractAction("frameSwitcher") {
			public void actionPerformed(ActionEvent e) {
				List<Frame> frames = new ArrayList<Frame>();
				for (Frame f : Frame.getFrames())
					if (f.isVisible())
						frames.add(f);
				if (frames.size() > 1) {
					Frame f = frames.get((frames.indexOf(frame) + 1) % frames.size());
					f.toFront();
					f.requestFocus();
				}
			}
		};
		registerShortcut(next, "`", frame.getRootPane(), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public static void addShortcutHandler(ShortcutHandler handler) {
		if (shortcutHandlers == null) {
			shortcutHandlers = new ArrayList<ShortcutHandler>();
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
				private final StringBuilder capture = new StringBuilder();
				private boolean visible;

				public boolean dispatchKeyEvent(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ALT) {
						boolean pressed = e.getID() == KeyEvent.KEY_PRESSED;
						if (pressed != visible) {
							visible = pressed;
							capture.setLength(0);
							for (ShortcutHandler h : shortcutHandlers)
								h.setShortcutsVisible(visible);
						}
					} else if (visible && e.getKeyCode() >= KeyEvent.VK_0 && e.getKeyCode() <= KeyEvent.VK_9) {
						if (e.getID() == KeyEvent.KEY_PRESSED) {
							capture.append((char) e.getKeyCode());
							for (ShortcutHandler h : shortcutHandlers)
								if (h.handleSequence(capture.toString())) {
									capture.setLength(0);
									break;
								}
						}
						return true;
					}
					return false;
				}
			});
		}
		shortcutHandlers.add(handler);
	}

	/** Gestionnaire partagé du mode insertion / remplacement des champs texte. */
	public static KeyboardModeManager getKeyboardModeManager() {
		if (keyboardModeManager == null)
			keyboardModeManager = new KeyboardModeManager();
		return keyboardModeManager;
	}

	// ------------------------------------------------------------------ couleurs

	/**
	 * Accepte "r,g,b" ou "r,g,b,a" (format écrit par colorToString), "#rrggbb" et les noms des
	 * constantes de Color ("darkGray"). Null pour null ou un nom inconnu.
	 */
	public static Color stringToColor(String s) {
		if (s == null)
			return null;
		s = s.trim();
		if (s.startsWith("#"))
			return Color.decode(s);
		if (Character.isDigit(s.charAt(0))) {
			String[] v = s.split("\\s*,\\s*");
			return new Color(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), v.length > 3 ? Integer.parseInt(v[3]) : 255);
		}
		try {
			return (Color) Color.class.getField(s).get(null);
		} catch (Exception e) {
			return null;
		}
	}

	/** "r,g,b", suivi de ",a" pour une couleur non opaque. */
	public static String colorToString(Color c) {
		return c.getRed() + "," + c.getGreen() + "," + c.getBlue() + (c.getAlpha() != 255 ? "," + c.getAlpha() : "");
	}

	/** "#rrggbb" pour le HTML et les CSS */
	public static String colorToHex(Color c) {
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	/** "x,y,largeur,hauteur" ; null pour null */
	public static Rectangle stringToRectangle(String s) {
		if (s == null)
			return null;
		String[] v = s.trim().split("\\s*,\\s*");
		return new Rectangle(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]));
	}

	public static String rectangleToString(Rectangle r) {
		return r.x + "," + r.y + "," + r.width + "," + r.height;
	}

	public static Color getAlphaColor(Color c, int alpha) {
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
	}

	/** Luminosité perçue, de 0 (noir) à 255 (blanc). */
	public static int getBrightness(Color c) {
		return (c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114) / 1000;
	}

	/** Multiplie la luminosité (HSB) par factor : au-dessus de 1 plus clair, en dessous plus sombre. */
	public static Color brighter(Color c, double factor) {
		float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		Color b = Color.getHSBColor(hsb[0], hsb[1], (float) Math.min(1, hsb[2] * factor));
		return getAlphaColor(b, c.getAlpha());
	}

	public static Color getLightColor(Color c) {
		return getLightColor(c, 128);
	}

	/** Rapproche chaque composante du blanc de amount/255 de l'écart (0 : inchangée, 255 : blanc). */
	public static Color getLightColor(Color c, int amount) {
		return new Color(c.getRed() + (255 - c.getRed()) * amount / 255, c.getGreen() + (255 - c.getGreen()) * amount / 255,
				c.getBlue() + (255 - c.getBlue()) * amount / 255);
	}

	// ------------------------------------------------------------------ images

	public static BufferedImage createBufferedImage(Image img) {
		return createBufferedImage(img, BufferedImage.TYPE_INT_ARGB);
	}

	/** Copie img dans une nouvelle image du type donné (BufferedImage.TYPE_...). */
	public static BufferedImage createBufferedImage(Image img, int type) {
		// A Toolkit image has no size until it is loaded; ImageIcon waits for it.
		img = new ImageIcon(img).getImage();
		BufferedImage b = new BufferedImage(img.getWidth(null), img.getHeight(null), type);
		Graphics2D g = b.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return b;
	}

	/** Réduit img pour qu'elle tienne dans un carré size x size ; une image plus petite est renvoyée telle quelle. */
	public static Image resize(Image img, int size) {
		int w = img.getWidth(null), h = img.getHeight(null);
		if (w <= size && h <= size)
			return img;
		double scale = (double) size / Math.max(w, h);
		return resize(img, Math.max(1, (int) Math.round(w * scale)), Math.max(1, (int) Math.round(h * scale)));
	}

	public static Image resize(Image img, int w, int h) {
		return createBufferedImage(new ImageIcon(img.getScaledInstance(w, h, Image.SCALE_SMOOTH)).getImage());
	}

	/** Décode une image (png, jpg, gif, bmp, tif). */
	public static Image createImage(byte[] data) {
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			return img != null ? img : new ImageIcon(data).getImage();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Contenu PNG de l'image */
	public static byte[] getImageContent(Image img) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ImageIO.write(img instanceof BufferedImage ? (BufferedImage) img : createBufferedImage(img), "png", os);
			return os.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static Image createGrayImage(Image img) {
		return createGrayImage(img, 1f);
	}

	/** Niveaux de gris multipliés par factor (0.3 sombre, 10 blanc), transparence conservée. */
	public static Image createGrayImage(Image img, float factor) {
		BufferedImage b = createBufferedImage(img);
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++) {
				int p = b.getRGB(x, y);
				int gray = (int) Math.min(255, (((p >> 16) & 0xff) * 0.30 + ((p >> 8) & 0xff) * 0.59 + (p & 0xff) * 0.11) * factor);
				b.setRGB(x, y, (p & 0xff000000) | (gray << 16) | (gray << 8) | gray);
			}
		return b;
	}

	public static Image createAlphaImage(Image img, double alpha) {
		BufferedImage b = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) alpha));
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return b;
	}

	/** L'image suivie de son reflet inversé, sur un tiers de sa hauteur, qui s'efface vers le bas. */
	public static Image createReflectedImage(Image img) {
		int w = img.getWidth(null), h = img.getHeight(null), rh = h / 3;
		BufferedImage b = new BufferedImage(w, h + rh, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.drawImage(img, 0, 0, null);
		BufferedImage r = new BufferedImage(w, rh, BufferedImage.TYPE_INT_ARGB);
		Graphics2D rg = r.createGraphics();
		rg.drawImage(img, 0, h, w, 0, 0, 0, w, h, null);
		rg.setComposite(AlphaComposite.DstIn);
		rg.setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, 100), 0, rh, new Color(0, 0, 0, 0)));
		rg.fillRect(0, 0, w, rh);
		rg.dispose();
		g.drawImage(r, 0, h, null);
		g.dispose();
		return b;
	}

	/** Variante "-contrast" de l'image grisée à 0.5, ou à défaut l'image grisée à 0.3 (style DARK d'ActionPanel). */
	public static ImageIcon getDarkContrastIcon(String path) {
		Image contrast = Resources.getImage(path.replace(".png", "-contrast.png"));
		return new ImageIcon(contrast != null ? createGrayImage(contrast, 0.5f) : createGrayImage(Resources.getImage(path), 0.3f));
	}

	/** Pave la zone (largeur et hauteur de bounds) avec texture. */
	public static void paintTexture(Graphics g, Image texture, Rectangle bounds) {
		int w = texture.getWidth(null), h = texture.getHeight(null);
		for (int y = 0; y < bounds.height; y += h)
			for (int x = 0; x < bounds.width; x += w)
				g.drawImage(texture, x, y, null);
	}

	// ------------------------------------------------------------------ icônes

	public static Icon createEmptyIcon(Icon icon) {
		return createEmptyIcon(icon.getIconWidth(), icon.getIconHeight());
	}

	public static Icon createEmptyIcon(final int w, final int h) {
		return new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {}
			public int getIconWidth() { return w; }
			public int getIconHeight() { return h; }
		};
	}

	public static Icon createIconWithInsets(final Icon icon, final Insets in) {
		return new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				icon.paintIcon(c, g, x + in.left, y + in.top);
			}
			public int getIconWidth() { return icon.getIconWidth() + in.left + in.right; }
			public int getIconHeight() { return icon.getIconHeight() + in.top + in.bottom; }
		};
	}

	/** top peint centré par-dessus bottom */
	public static Icon createLayeredIcon(final Icon bottom, final Icon top) {
		return new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				bottom.paintIcon(c, g, x + (getIconWidth() - bottom.getIconWidth()) / 2, y + (getIconHeight() - bottom.getIconHeight()) / 2);
				top.paintIcon(c, g, x + (getIconWidth() - top.getIconWidth()) / 2, y + (getIconHeight() - top.getIconHeight()) / 2);
			}
			public int getIconWidth() { return Math.max(bottom.getIconWidth(), top.getIconWidth()); }
			public int getIconHeight() { return Math.max(bottom.getIconHeight(), top.getIconHeight()); }
		};
	}

	/** left puis right côte à côte, centrées verticalement */
	public static Icon createMixedIcon(final Icon left, final Icon right) {
		return new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				left.paintIcon(c, g, x, y + (getIconHeight() - left.getIconHeight()) / 2);
				right.paintIcon(c, g, x + left.getIconWidth(), y + (getIconHeight() - right.getIconHeight()) / 2);
			}
			public int getIconWidth() { return left.getIconWidth() + right.getIconWidth(); }
			public int getIconHeight() { return Math.max(left.getIconHeight(), right.getIconHeight()); }
		};
	}

	public static Icon createHighlightIcon(Icon icon) {
		return createHighlightIcon(icon, 64, 255);
	}

	/**
	 * Copie de l'icône dont chaque composante est ramenée dans [min, max] : (64, 255) éclaircit,
	 * (2, 20) assombrit presque jusqu'au noir. La transparence est conservée.
	 */
	public static Icon createHighlightIcon(Icon icon, int min, int max) {
		BufferedImage b = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++) {
				int p = b.getRGB(x, y);
				int r = min + ((p >> 16) & 0xff) * (max - min) / 255;
				int gr = min + ((p >> 8) & 0xff) * (max - min) / 255;
				int bl = min + (p & 0xff) * (max - min) / 255;
				b.setRGB(x, y, (p & 0xff000000) | (r << 16) | (gr << 8) | bl);
			}
		return new ImageIcon(b);
	}

	/**
	 * Icône w x h avec un triangle de côté size décalé de offset depuis le coin haut gauche,
	 * pointant vers direction (SwingConstants.NORTH, EAST, SOUTH, WEST).
	 */
	public static Icon createArrowIcon(final int w, final int h, final int size, final int offset, final Color color, final int direction) {
		return new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				paintTriangle(g, x + offset, y + offset, size, direction, color);
			}
			public int getIconWidth() { return w; }
			public int getIconHeight() { return h; }
		};
	}

	/** Petit "?" blanc dans un rond, montré à côté des libellés qui ont une aide. */
	public static Icon createContextualHelpIcon() {
		return new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				Graphics2D g2 = (Graphics2D) g.create();
				antialias(g2);
				g2.setColor(Graphe.BORDER_COLOR);
				g2.fillOval(x, y, 11, 11);
				g2.setColor(Color.white);
				g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 9));
				FontMetrics fm = g2.getFontMetrics();
				g2.drawString("?", x + (11 - fm.stringWidth("?")) / 2, y + (11 + fm.getAscent() - fm.getDescent()) / 2);
				g2.dispose();
			}
			public int getIconWidth() { return 11; }
			public int getIconHeight() { return 11; }
		};
	}

	// ------------------------------------------------------------------ bordures

	/** Trait arrondi d'un pixel, 2 pixels de marge */
	public static Border createRoundBorder(final Color color) {
		return new AbstractBorder() {
			public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
				Graphics2D g2 = (Graphics2D) g.create();
				antialias(g2);
				g2.setColor(color);
				g2.drawRoundRect(x, y, w - 1, h - 1, ARC, ARC);
				g2.dispose();
			}
			public Insets getBorderInsets(Component c, Insets in) {
				in.set(2, 2, 2, 2);
				return in;
			}
		};
	}

	/** RoundTitledBorder aux couleurs du thème ; title peut être null. */
	public static Border createRoundTitledBorder(String title) {
		return new CompoundBorder(new RoundTitledBorder(title, Graphe.BORDER_COLOR, Color.white, 10), new EmptyBorder(3, 4, 3, 4));
	}

	/** Titre de section souligné au-dessus du contenu. */
	public static Border createUnderlineBorder(final String title) {
		return new AbstractBorder() {
			public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
				Graphics2D g2 = (Graphics2D) g.create();
				antialias(g2);
				FontMetrics fm = c.getFontMetrics(Graphe.TITLE_FONT);
				g2.setFont(Graphe.TITLE_FONT);
				g2.setColor(Graphe.TITLE_COLOR);
				g2.drawString(title, x, y + fm.getAscent());
				g2.setColor(Graphe.BORDER_COLOR);
				g2.drawLine(x, y + fm.getHeight() + 2, x + w - 1, y + fm.getHeight() + 2);
				g2.dispose();
			}
			public Insets getBorderInsets(Component c, Insets in) {
				in.set(c.getFontMetrics(Graphe.TITLE_FONT).getHeight() + 8, 0, 0, 0);
				return in;
			}
		};
	}

	// ------------------------------------------------------------------ peinture

	public static void antialias(Graphics g) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}

	/**
	 * Dégradé de start à end sur la largeur et la hauteur de bounds. type 0 : de haut en bas
	 * (SwingConstants.HORIZONTAL), 1 : de gauche à droite, 2 : en diagonale.
	 */
	public static void paintGradient(Graphics g, Rectangle bounds, Color start, Color end, int type) {
		int w = bounds.width, h = bounds.height;
		Graphics2D g2 = (Graphics2D) g;
		Paint old = g2.getPaint();
		g2.setPaint(new GradientPaint(0, 0, start, type == 0 ? 0 : w, type == 1 ? 0 : h, end));
		g2.fillRect(0, 0, w, h);
		g2.setPaint(old);
	}

	/** Dégradé vertical start, end, start : effet de tube. */
	public static void paintTubeGradient(JComponent c, Graphics g, Color start, Color end) {
		Graphics2D g2 = (Graphics2D) g;
		Paint old = g2.getPaint();
		int h = c.getHeight();
		g2.setPaint(new LinearGradientPaint(0, 0, 0, Math.max(1, h), new float[] { 0f, 0.5f, 1f }, new Color[] { start, end, start }));
		g2.fillRect(0, 0, c.getWidth(), h);
		g2.setPaint(old);
	}

	public static void paintTubeGradient(JComponent c, Graphics g) {
		paintTubeGradient(c, g, Graphe.START_COLOR, Graphe.END_COLOR);
	}

	public static void paintRoundGradient(Graphics g, Color start, Color end, Color border, boolean roundLeft, boolean roundRight, Rectangle rect) {
		paintRoundGradient(g, start, end, border, roundLeft, roundRight, true, rect, ARC);
	}

	/**
	 * Rectangle rect rempli d'un dégradé vertical, coins gauches et droits arrondis selon
	 * roundLeft et roundRight, bordé de border ; sans rightBorder le côté droit n'est pas tracé
	 * (segments accolés).
	 */
	public static void paintRoundGradient(Graphics g, Color start, Color end, Color border, boolean roundLeft, boolean roundRight,
			boolean rightBorder, Rectangle rect, int arc) {
		Graphics2D g2 = (Graphics2D) g.create();
		antialias(g2);
		int x = rect.x, y = rect.y, w = rect.width - 1, h = rect.height - 1;
		Area shape = new Area(new RoundRectangle2D.Float(x, y, w, h, arc, arc));
		if (!roundLeft)
			shape.add(new Area(new Rectangle(x, y, w / 2, h)));
		if (!roundRight)
			shape.add(new Area(new Rectangle(x + w / 2, y, w - w / 2, h)));
		g2.setPaint(new GradientPaint(0, y, start, 0, y + h, end));
		g2.fill(shape);
		if (!rightBorder)
			g2.clipRect(x, y, w, h + 1);
		g2.setColor(border);
		g2.draw(shape);
		g2.dispose();
	}

	/** Forme de bouton "retour" : pointe à gauche, coins droits arrondis. */
	public static void paintRoundGradientArrow(Graphics g, Rectangle rect, Color start, Color end, Color border, int arc) {
		Graphics2D g2 = (Graphics2D) g.create();
		antialias(g2);
		float x = rect.x, y = rect.y, w = rect.width - 1, h = rect.height - 1, a = arc / 2f;
		Path2D.Float p = new Path2D.Float();
		p.moveTo(x, y + h / 2);
		p.lineTo(x + h / 2, y);
		p.lineTo(x + w - a, y);
		p.quadTo(x + w, y, x + w, y + a);
		p.lineTo(x + w, y + h - a);
		p.quadTo(x + w, y + h, x + w - a, y + h);
		p.lineTo(x + h / 2, y + h);
		p.closePath();
		g2.setPaint(new GradientPaint(0, y, start, 0, y + h, end));
		g2.fill(p);
		g2.setColor(border);
		g2.draw(p);
		g2.dispose();
	}

	/** Dégradé vertical de start à end sur la zone de bounds, coins du haut arrondis. */
	public static void paintRoundOnTopRectangle(Graphics g, Rectangle bounds, Color start, Color end) {
		Graphics2D g2 = (Graphics2D) g.create();
		antialias(g2);
		g2.clipRect(0, 0, bounds.width, bounds.height);
		g2.setPaint(new GradientPaint(0, 0, start, 0, bounds.height, end));
		g2.fill(new RoundRectangle2D.Float(0, 0, bounds.width, bounds.height + 2 * ARC, 2 * ARC, 2 * ARC));
		g2.dispose();
	}

	/** Fond arrondi background entouré d'une ombre douce de 3 pixels couleur shadow. */
	public static void paintRoundShadowBorder(Graphics g, Rectangle bounds, Color background, Color shadow) {
		Graphics2D g2 = (Graphics2D) g.create();
		antialias(g2);
		int w = bounds.width, h = bounds.height, s = 3;
		for (int i = 0; i < s; i++) {
			g2.setColor(getAlphaColor(shadow, 255 * (i + 1) / s));
			g2.drawRoundRect(i, i, w - 1 - 2 * i, h - 1 - 2 * i, 2 * ARC, 2 * ARC);
		}
		g2.setColor(background);
		g2.fillRoundRect(s, s, w - 2 * s, h - 2 * s, 2 * ARC, 2 * ARC);
		g2.dispose();
	}

	/**
	 * text centré dans la zone de bounds, raccourci avec "..." pour laisser margin pixels de
	 * chaque côté ; l'ombre (shadow, décalée d'un pixel) n'est pas peinte si shadow est null.
	 * Un texte "<html>..." (libellé vide de CEditView, "A<br/>B") est rendu en HTML, sur plusieurs
	 * lignes si besoin.
	 */
	public static void paintShadowText(Graphics g, Rectangle bounds, Font font, Color shadow, Color color, int margin, String text) {
		Graphics2D g2 = (Graphics2D) g.create();
		antialias(g2);
		g2.setFont(font);
		if (BasicHTML.isHTMLString(text)) {
			if (shadow != null)
				paintHtml(g2, bounds, font, shadow, margin, text, 1);
			paintHtml(g2, bounds, font, color, margin, text, 0);
			g2.dispose();
			return;
		}
		FontMetrics fm = g2.getFontMetrics();
		String s = SwingUtilities2.clipStringIfNecessary(null, fm, text, bounds.width - 2 * margin);
		int x = (bounds.width - fm.stringWidth(s)) / 2;
		int y = (bounds.height - fm.getHeight()) / 2 + fm.getAscent();
		if (shadow != null) {
			g2.setColor(shadow);
			g2.drawString(s, x + 1, y + 1);
		}
		g2.setColor(color);
		g2.drawString(s, x, y);
		g2.dispose();
	}

	private static void paintHtml(Graphics2D g2, Rectangle bounds, Font font, Color color, int margin, String text, int offset) {
		JLabel label = new JLabel(text);
		label.setFont(font);
		label.setForeground(color);
		View view = (View) label.getClientProperty(BasicHTML.propertyKey);
		int w = Math.min((int) view.getPreferredSpan(View.X_AXIS), bounds.width - 2 * margin);
		int h = (int) view.getPreferredSpan(View.Y_AXIS);
		view.paint(g2, new Rectangle((bounds.width - w) / 2 + offset, (bounds.height - h) / 2 + offset, w, h));
	}

	/** Texte d'invite d'un champ vide, aligné comme le texte du champ. */
	public static void paintPlaceHolder(Graphics g, JTextComponent field, String text, Color color) {
		Graphics2D g2 = (Graphics2D) g.create();
		antialias(g2);
		g2.setFont(field.getFont());
		g2.setColor(color);
		FontMetrics fm = g2.getFontMetrics();
		Insets in = field.getInsets();
		int x = in.left;
		if (field instanceof JTextField) {
			int align = ((JTextField) field).getHorizontalAlignment();
			if (align == JTextField.RIGHT || align == JTextField.TRAILING)
				x = field.getWidth() - in.right - fm.stringWidth(text);
			else if (align == JTextField.CENTER)
				x = (field.getWidth() - fm.stringWidth(text)) / 2;
		}
		g2.drawString(text, x, in.top + (field.getHeight() - in.top - in.bottom - fm.getHeight()) / 2 + fm.getAscent());
		g2.dispose();
	}

	public static String clipStringIfNecessary(JComponent c, FontMetrics fm, String s, int availableWidth) {
		return SwingUtilities2.clipStringIfNecessary(c, fm, s, availableWidth);
	}

	public static void drawFadingLine(Graphics g, Point2D p1, Color c1, Point2D p2, Color c2) {
		Graphics2D g2 = (Graphics2D) g;
		Paint old = g2.getPaint();
		g2.setPaint(new GradientPaint(p1, c1, p2, c2));
		g2.draw(new Line2D.Double(p1, p2));
		g2.setPaint(old);
	}

	/**
	 * Triangle plein dans le carré size x size en (x, y), pointant vers direction
	 * (SwingConstants.NORTH, EAST, SOUTH, WEST), centré sur une demi-hauteur.
	 */
	public static void paintTriangle(Graphics g, int x, int y, int size, int direction, Color color) {
		int half = size / 2, q = size / 4;
		Path2D.Float p = new Path2D.Float();
		switch (direction) {
		case SwingConstants.NORTH:
			p.moveTo(x, y + q + half); p.lineTo(x + size, y + q + half); p.lineTo(x + half, y + q);
			break;
		case SwingConstants.SOUTH:
			p.moveTo(x, y + q); p.lineTo(x + size, y + q); p.lineTo(x + half, y + q + half);
			break;
		case SwingConstants.WEST:
			p.moveTo(x + q + half, y); p.lineTo(x + q + half, y + size); p.lineTo(x + q, y + half);
			break;
		default:
			p.moveTo(x + q, y); p.lineTo(x + q, y + size); p.lineTo(x + q + half, y + half);
		}
		p.closePath();
		fill(g, p, color);
	}

	/** Flèche remplissant rect, pointant vers direction (SwingConstants.NORTH, EAST, SOUTH, WEST). */
	public static void drawArrow(Rectangle r, int direction, Graphics2D g, Color color) {
		Path2D.Float p = new Path2D.Float();
		switch (direction) {
		case SwingConstants.NORTH:
			p.moveTo(r.x, r.y + r.height); p.lineTo(r.x + r.width, r.y + r.height); p.lineTo(r.x + r.width / 2f, r.y);
			break;
		case SwingConstants.SOUTH:
			p.moveTo(r.x, r.y); p.lineTo(r.x + r.width, r.y); p.lineTo(r.x + r.width / 2f, r.y + r.height);
			break;
		case SwingConstants.WEST:
			p.moveTo(r.x + r.width, r.y); p.lineTo(r.x + r.width, r.y + r.height); p.lineTo(r.x, r.y + r.height / 2f);
			break;
		default:
			p.moveTo(r.x, r.y); p.lineTo(r.x, r.y + r.height); p.lineTo(r.x + r.width, r.y + r.height / 2f);
		}
		p.closePath();
		fill(g, p, color);
	}

	private static void fill(Graphics g, Shape s, Color color) {
		Graphics2D g2 = (Graphics2D) g.create();
		antialias(g2);
		g2.setColor(color);
		g2.fill(s);
		g2.dispose();
	}
}
