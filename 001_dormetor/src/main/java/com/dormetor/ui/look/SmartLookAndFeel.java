package com.dormetor.ui.look;

import com.dormetor.kit.view.CActionPanel;
import com.dormetor.kit.view.CListView;
import com.dormetor.ui.ActionPanel;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

import sun.swing.SwingUtilities2;

/**
 * The Smart Look and Feel.
 */
public class SmartLookAndFeel extends MetalLookAndFeel {

	private static final int CHECK_ICON_SIZE = 12;

	private static List<SmartTheme> themes;

	public static Color startColor;

	public static Color endColor;

	public static Color fontColor;

	public static Color titleColor;

	public static Color selectColor;

	public static Color middleColor;

	public static Color middleDarkerColor;

	public static Color middleBrighterColor;

	public static Color darkerColor;

	public static Color brighterColor;

	public static Color backgroundColor;

	public static Color titleBackgroundColor;

	private static Color disabledColor = Color.gray;

	public static Font titleFont;

	private static boolean init = false;

	private static Icon checkIcon;

	private static SmartTheme currentTheme;

	private static List<SmartThemeListener> listeners;

	private Icon radioButtonIcon;

	private Icon radioButtonSelected;

	private Icon radioButtonUnselected;

	private Icon checkBoxIcon;

	private Icon checkBoxSelected;

	private Icon checkBoxUnselected;

	private Icon closeButtonIcon;

	private Icon closeButtonSelected;

	private Icon closeButtonArmed;

	private Icon closeButtonUnselected;

	private static boolean isSmart = false;

	static {
		init();
	}

	/**
	 * Initialize the look an feel.
	 */
	@Override
	protected void initClassDefaults(UIDefaults table) {
		Log.trace("init SmartLookAndFeel");
		// Set when UIManager installs this look and feel, and cleared in uninitialize.
		SmartLookAndFeel.isSmart = true;
		super.initClassDefaults(table);
		String prefix = "com.dormetor.ui.look.";
		// Pairs of UI key and class name, as putDefaults expects; the array length must stay even.
		Object[] uiDefaults = { "ScrollBarUI", prefix + "SmartScrollBarUI", "SeparatorUI", prefix + "SmartSeparatorUI",
				"SplitPaneUI", prefix + "SmartSplitPaneUI",
				"ComboBoxUI", prefix + "SmartComboBoxUI", "RadioButtonUI", prefix + "SmartRadioButtonUI", "CheckBoxUI",
				prefix + "SmartCheckBoxUI", "ButtonUI", prefix + "SmartButtonUI", "ToggleButtonUI", prefix + "SmartToggleButtonUI",
				"SliderUI", prefix + "SmartSliderUI", "ProgressBarUI", prefix + "SmartProgressBarUI", "TextFieldUI", prefix + "SmartTextFieldUI",
				"SpinnerUI", prefix + "SmartSpinnerUI", };
		table.putDefaults(uiDefaults);
	}

	@Override
	public UIDefaults getDefaults() {
		// The icons below are built once per instance and shared by every component that uses
		// them.
		UIDefaults table = super.getDefaults();
		table.put("RadioButton.icon", createRadioButtonIcon());
		table.put("CheckBox.icon", createCheckBoxIcon());
		table.put("InternalFrame.closeIcon", createCloseButtonIcon());
		table.put("OptionPane.errorIcon", SwingUtilities2.makeIcon(SmartLookAndFeel.class, SmartLookAndFeel.class, "icons/Error.png"));
		table.put("OptionPane.questionIcon", SwingUtilities2.makeIcon(SmartLookAndFeel.class, SmartLookAndFeel.class, "icons/Question.png"));
		table.put("OptionPane.warningIcon", SwingUtilities2.makeIcon(SmartLookAndFeel.class, SmartLookAndFeel.class, "icons/Warning.png"));
		table.put("OptionPane.informationIcon", SwingUtilities2.makeIcon(SmartLookAndFeel.class, SmartLookAndFeel.class, "icons/Information.png"));
		table.put("OptionPane.buttonOrientation", SwingConstants.RIGHT);
		table.put("OptionPane.isYesLast", Boolean.TRUE);
		table.put("OptionPane.buttonAreaBorder", new EmptyBorder(10, 30, 0, 30));
		table.put("OptionPane.border", new EmptyBorder(10, 30, 10, 30));
		return table;
	}

	/**
	 * Returns a boolean indicating whether or not this look and feel is the current one.
	 * 
	 * @return a boolean indicating whether or not this look and feel is the current one.
	 */
	public static boolean isCurrentLookAndFeel() {
		return isSmart;
	}

	@Override
	public void uninitialize() {
		SmartLookAndFeel.isSmart = false;
		super.uninitialize();
	}

	/**
	 * Add a theme by its name.
	 * 
	 * @param basename
	 *            the name of the theme.
	 */
	public static void addTheme(String basename) {
		addTheme(new SmartTheme(basename));
	}

	/**
	 * Add a theme instance.
	 * 
	 * @param theme
	 *            the theme.
	 */
	public static void addTheme(SmartTheme theme) {
		themes.add(theme);
	}

	/**
	 * Returns the themes.
	 * 
	 * @return the themes.
	 */
	public static List<SmartTheme> getThemes() {
		return themes;
	}

	/**
	 * Install a theme immediately.
	 * 
	 * @param theme
	 *            the theme to install.
	 */
	public static void installTheme(SmartTheme theme) {
		// The theme is installed before it becomes current and listeners run, so a listener
		// calling getTheme sees the new one.
		theme.install();
		SmartLookAndFeel.currentTheme = theme;
		fireThemeChanged();
	}

	/**
	 * Add a theme listener.
	 * 
	 * @param l
	 *            the theme listener to add.
	 */
	public static void addThemeListener(SmartThemeListener l) {
		// The list is created lazily and dropped again once empty, so fireThemeChanged must allow
		// null.
		if (listeners == null) {
			listeners = new ArrayList<SmartThemeListener>();
		}
		listeners.add(l);
	}

	/**
	 * Remove a thme listener.
	 * 
	 * @param l
	 *            the theme listener to remove.
	 */
	public static void removeThemeListener(SmartThemeListener l) {
		if (listeners != null && listeners.contains(l)) {
			listeners.remove(l);
		}
		if (listeners != null && listeners.size() == 0) {
			listeners = null;
		}
	}

	/**
	 * Fire the theme changed.
	 */
	public static void fireThemeChanged() {
		if (listeners != null) {
			for (SmartThemeListener l : listeners) {
				l.themeChanged();
			}
		}
	}

	/**
	 * Returns the current installed theme.
	 * 
	 * @return the current installed theme.
	 */
	public static SmartTheme getTheme() {
		return currentTheme;
	}

	/**
	 * Initialize the look and feel.
	 */
	public static void init() {
		// Guarded so later calls do nothing; the static block makes the first call.
		if (!init) {
			init = true;
			themes = new ArrayList<SmartTheme>();
			startColor = Resources.getColor("startColor");
			endColor = Resources.getColor("endColor");
			fontColor = Resources.getColor("fontColor");
			titleColor = Resources.getColor("titleColor");
			selectColor = Color.red;
			backgroundColor = Resources.getColor("backgroundColor");
			// Channel-wise mean of the two gradient colors. Example: (200,100,0) and (100,50,255)
			// give (150,75,127).
			middleColor = new Color((startColor.getRed() + endColor.getRed()) / 2, (startColor.getGreen() + endColor.getGreen()) / 2, (startColor
					.getBlue() + endColor.getBlue()) / 2);
			// Shifted by 10 per channel and clamped, so values stay inside 0 to 255 that Color
			// accepts.
			middleDarkerColor = new Color(Math.max(middleColor.getRed() - 10, 0), Math.max(middleColor.getGreen() - 10, 0), Math.max(
					middleColor.getBlue() - 10, 0));
			middleBrighterColor = new Color(Math.min(middleColor.getRed() + 10, 255), Math.min(middleColor.getGreen() + 10, 255), Math.min(
					middleColor.getBlue() + 10, 255));
			brighterColor = getBrighterColor(startColor, endColor);
			darkerColor = getDarkerColor(startColor, endColor);
			titleFont = Resources.getFont("title.font");
			titleBackgroundColor = Resources.getColor("title.background");
			checkIcon = Resources.getIcon("img/check.png");

			UIManager.put("List.focusCellHighlightBorder", new EmptyBorder(1, 1, 1, 1));

			UIManager.put("ScrollBar.minimumThumbSize", Resources.getDimension("scrollbar.minimumThumbSize"));

			UIManager.put("ToolTip.background", Resources.getColor("backgroundColor"));
			UIManager.put("ToolTip.border", new MatteBorder(1, 1, 1, 1, Resources.getColor("border")));

			UIManager.put("RadioButton.focus", selectColor);

			UIManager.put("ProgressBar.foreground", selectColor);
			UIManager.put("ProgressBar.selectionBackground", backgroundColor);
			UIManager.put("ProgressBar.vertictalSize", 40);

			UIManager.put("PasswordField.selectionBackground", selectColor);
			UIManager.put("TextField.selectionBackground", selectColor);

			UIManager.put("FormattedTextField.selectionBackground", selectColor);

			UIManager.put("Spinner.arrowButtonBorder", new EmptyBorder(1, 1, 1, 1));
			UIManager.put("Spinner.border", createRoundBorder());

			UIManager.put("PopupMenu.consumeEventOnClose", Boolean.TRUE);

			// Must run last, as the theme and borders rely on the values set above.
			installClean();
		}
	}

	/**
	 * Install the smart clean theme.
	 */
	private static void installClean() {
		// Installing here also fires theme listeners; during class loading the list is still null,
		// so none run.
		SmartLookAndFeel.installTheme(new SmartTheme("themes/classic"));
		// Values put in UIManager take precedence over look-and-feel defaults, so this mapping
		// wins over the SmartScrollBarUI entry registered in initClassDefaults.
		UIManager.put("ScrollBarUI", "com.dormetor.ui.look.MinimalScrollBarUI");
		CListView.COMMON_LIST_BORDER = Graphe.BIG_SHADOW_BORDER;
		CActionPanel.DEFAULT_ICON_STYLE = ActionPanel.IconStyle.DARK;
		// for JTextField
		Border cborder = createRoundBorder();
		SmartTextField.editBorder = cborder;
		SmartTextField.editEditorBorder = cborder;
		SmartTextField.editFocusedBorder = null;
	}

	/**
	 * Returns the margin empty border.
	 * 
	 * @return the margin empty border.
	 */
	public static Border createMarginEmptyBorder() {
		return new EmptyBorder(3, 3, 3, 3);
	}

	/**
	 * Create a round border with the default theme color.
	 * 
	 * @return the round border .
	 */
	public static Border createRoundBorder() {
		return createRoundBorder(Graphe.BORDER_COLOR);
	}

	/**
	 * Create a round border with a certain color.
	 * 
	 * @param color
	 *            the color of the border.
	 * @return the round border.
	 */
	public static Border createRoundBorder(Color color) {
		Border border = UIUtilities.createRoundBorder(color);
		return new CompoundBorder(border, new EmptyBorder(2, 2, 2, 2));
	}

	/**
	 * Returns the disabled color.
	 * 
	 * @return the disabled color.
	 */
	public static Color getDisabledColor() {
		return disabledColor;
	}

	private Icon createCheckBoxIcon() {
		return createCheckBoxIcon(CHECK_ICON_SIZE);
	}

	private Icon createCheckBoxIcon(final int size) {
		if (checkBoxIcon == null) {
			checkBoxSelected = createCheckBoxIconSelected(size);
			checkBoxUnselected = createCheckBoxIconUnselected(size);
			checkBoxIcon = new Icon() {

				public int getIconHeight() {
					return size;
				}

				public int getIconWidth() {
					return size;
				}

				public void paintIcon(Component c, Graphics g, int x, int y) {
					// The cast requires the icon to be painted only on a JCheckBox.
					boolean selected = ((JCheckBox) c).getModel().isSelected();
					g.translate(x, y);
					if (selected) {
						checkBoxSelected.paintIcon(c, g, 0, 0);
					} else {
						checkBoxUnselected.paintIcon(c, g, 0, 0);
					}
					g.translate(-x, -y);
				}
			};
		}
		return checkBoxIcon;
	}

	private Icon createRadioButtonIcon() {
		if (radioButtonIcon == null) {
			radioButtonSelected = createRadioButtonIconSelected();
			radioButtonUnselected = createRadioButtonIconUnselected();
			radioButtonIcon = new Icon() {

				public int getIconHeight() {
					return CHECK_ICON_SIZE;
				}

				public int getIconWidth() {
					return CHECK_ICON_SIZE;
				}

				public void paintIcon(Component c, Graphics g, int x, int y) {
					((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					boolean selected = false;
					// Any other component gets the unselected look instead of failing.
					if (c instanceof JRadioButton) {
						selected = ((JRadioButton) c).getModel().isSelected();
					}
					g.translate(x, y);
					if (selected) {
						radioButtonSelected.paintIcon(c, g, 0, 0);
					} else {
						radioButtonUnselected.paintIcon(c, g, 0, 0);
					}
					g.translate(-x, -y);
				}
			};
		}
		return radioButtonIcon;
	}

	private Icon createCloseButtonIcon() {
		if (closeButtonIcon == null) {
			closeButtonSelected = createCloseButtonIcon(Graphe.LABEL_COLOR.brighter());
			closeButtonArmed = createCloseButtonIcon(Graphe.SELECTED_COLOR);
			closeButtonUnselected = createCloseButtonIcon(Graphe.LABEL_COLOR);
			closeButtonIcon = new Icon() {

				public int getIconHeight() {
					return CHECK_ICON_SIZE;
				}

				public int getIconWidth() {
					return CHECK_ICON_SIZE;
				}

				public void paintIcon(Component c, Graphics g, int x, int y) {
					((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					// The cast requires a JButton. Armed wins over rollover, which wins over the
					// plain state.
					boolean armed = ((JButton) c).getModel().isArmed();
					boolean over = ((JButton) c).getModel().isRollover();
					g.translate(x, y);
					if (armed) {
						closeButtonArmed.paintIcon(c, g, 0, 0);
					} else if (over) {
						closeButtonSelected.paintIcon(c, g, 0, 0);
					} else {
						closeButtonUnselected.paintIcon(c, g, 0, 0);
					}
					g.translate(-x, -y);
				}
			};
		}
		return closeButtonIcon;
	}

	/**
	 * Create a radio button unselected state icon.
	 * 
	 * @return the radio button unselected state icon.
	 */
	public static Icon createRadioButtonIconUnselected() {
		// An arc equal to the size makes the rounded square a circle.
		return new SquareIcon(CHECK_ICON_SIZE, 0, CHECK_ICON_SIZE);
	}

	/**
	 * Create a radio button selected state icon.
	 * 
	 * @return the radio button selected state icon.
	 */
	public static Icon createRadioButtonIconSelected() {
		// Inner disc 8px wide, drawn 2px in, leaves a 2px ring of the 12px outer circle.
		final Icon internal = new SquareIcon(CHECK_ICON_SIZE - 4, 0, CHECK_ICON_SIZE - 4) {
			protected Color getStartColor() {
				return Graphe.LABEL_COLOR;
			}

			protected Color getEndColor() {
				return Graphe.LABEL_COLOR.darker();
			}

		};
		return new SquareIcon(CHECK_ICON_SIZE, 0, CHECK_ICON_SIZE) {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				super.paintIcon(c, g, x, y);
				internal.paintIcon(c, g, x + 2, y + 2);
			}
		};
	}

	/**
	 * Create the close button icon with a certain state color.
	 * 
	 * @param crossColor
	 *            the close button state color.
	 * @return the close button state icon.
	 */
	public static Icon createCloseButtonIcon(final Color crossColor) {
		return new SquareIcon(CHECK_ICON_SIZE, 0, CHECK_ICON_SIZE) {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				// Bar length and thickness in pixels for each stroke of the cross.
				float w = 9.6f;
				float h = 3f;
				g.translate(x, y);
				super.paintIcon(c, g, 0, 0);
				// Centred on the origin so rotating turns it about its own middle.
				Rectangle2D.Float rect = new Rectangle2D.Float(-w / 2f, -h / 2f, w, h);
				GeneralPath path = new GeneralPath(rect);
				Graphics2D g2 = (Graphics2D) g;
				g2.setColor(crossColor);
				// Rotate before translating; the reverse order would rotate about the icon corner.
				// 6,6 is the centre of a 12px icon.
				path.transform(AffineTransform.getRotateInstance(Math.PI / 4f));
				path.transform(AffineTransform.getTranslateInstance(6f, 6f));
				g2.fill(path);
				// A fresh path from the unchanged rectangle, since the first path was already
				// rotated and moved.
				path = new GeneralPath(rect);
				path.transform(AffineTransform.getRotateInstance(-Math.PI / 4f));
				path.transform(AffineTransform.getTranslateInstance(6f, 6f));
				g2.fill(path);
				g.translate(-x, -y);
			}
		};
	}

	/**
	 * Returns the check box unselected state icon.
	 * 
	 * @return the check box unselected state icon.
	 */
	public static Icon createCheckBoxIconUnselected() {
		return createCheckBoxIconUnselected(CHECK_ICON_SIZE);
	}

	/**
	 * Returns the check box unselected state icon.
	 * 
	 * @param size
	 *            the size of the icon.
	 * 
	 * @return the check box unselected state icon.
	 */
	public static Icon createCheckBoxIconUnselected(int size) {
		return new SquareIcon(size, 0);
	}

	/**
	 * Returns the check box selected state icon.
	 * 
	 * @return the check box selected state icon.
	 */
	public static Icon createCheckBoxIconSelected() {
		return createCheckBoxIconSelected(CHECK_ICON_SIZE);
	}

	/**
	 * Returns the check box selected state icon.
	 * 
	 * @param size
	 *            the size of the icon.
	 * @return the check box selected state icon.
	 */
	public static Icon createCheckBoxIconSelected(int size) {
		return new SquareIcon(size, 0) {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				super.paintIcon(c, g, x, y);
				// The check image is drawn one pixel higher than the box.
				checkIcon.paintIcon(c, g, x, y - 1);
			}
		};
	}

	/**
	 * Returns the darkest color of the two.
	 * 
	 * @param c1
	 *            the first color.
	 * @param c2
	 *            the second color.
	 * @return the darkest color of the two.
	 */
	public static Color getDarkerColor(Color c1, Color c2) {
		int s1 = c1.getBlue() + c1.getGreen() + c1.getRed();
		int s2 = c2.getBlue() + c2.getGreen() + c2.getRed();
		// On equal channel sums c1 counts as darker, so getBrighterColor then returns c2 and the
		// two never return the same argument.
		return s1 > s2 ? c2 : c1;
	}

	/**
	 * Returns the brightest color of the two.
	 * 
	 * @param c1
	 *            the first color.
	 * @param c2
	 *            the second color.
	 * @return the brightest color of the two.
	 */
	public static Color getBrighterColor(Color c1, Color c2) {
		return getDarkerColor(c1, c2) == c1 ? c2 : c1;
	}

	/**
	 * A light square icon with rounded borders.
	 * 
	 */
	public static class SquareIcon implements Icon {

		/**
		 * The size of the square icon.
		 */
		private int size = CHECK_ICON_SIZE;

		/**
		 * The margin of the square icon.
		 */
		private int margin = 0;

		/**
		 * The arc of the round border.
		 */
		private int arc = 0;

		public SquareIcon(int size, int margin) {
			this(size, margin, 0);
		}

		public SquareIcon(int size, int margin, int arc) {
			this.size = size;
			this.margin = margin;
			this.arc = arc;
		}

		public int getIconHeight() {
			return size + margin * 2;
		}

		public int getIconWidth() {
			return size + margin * 2;
		}

		protected Color getStartColor() {
			return Graphe.START_COLOR;
		}

		protected Color getEndColor() {
			return Graphe.END_COLOR;
		}

		/**
		 * The border color fills the whole square, then the gradient covers it 1px in, leaving a
		 * 1px outline; the gradient runs from top to bottom edge.
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(Graphe.BORDER_COLOR);
			g.translate(x + margin, y + margin);
			g.fillRoundRect(0, 0, size, size, arc, arc);
			GradientPaint gradient = new GradientPaint(0, 0, getStartColor(), 0, size, getEndColor());
			((Graphics2D) g).setPaint(gradient);
			g.fillRoundRect(1, 1, size - 2, size - 2, arc, arc);
			g.translate(-x - margin, -y - margin);
		}
	}

	public String getDescription() {
		return "Smart Look and Feel";
	}

	public String getID() {
		return "Smart";
	}

	public String getName() {
		return "Smart";
	}

	public boolean isNativeLookAndFeel() {
		return false;
	}

	public boolean isSupportedLookAndFeel() {
		return true;
	}

}
