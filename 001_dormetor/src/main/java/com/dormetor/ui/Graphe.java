/*
 * Holds the application's shared look values as public static fields: spacings, colors and fonts
 * read from Resources at class load, plus colors derived from them. The static block runs
 * updateComputedColors once the loaded values are set, and updateColor and setFontSize later
 * replace fields in place, so code reading these fields sees new values on its next read.
 * setFontSize also fires a theme change so the look and feel can react.
 */
package com.dormetor.ui;

import com.dormetor.ui.look.SmartLookAndFeel;
import com.dormetor.util.Resources;

import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.Field;

import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.jdesktop.swingx.border.DropShadowBorder;

public class Graphe {
	public static final int SPACE_SMALL = 5;
	public static final int SPACE_MEDIUM = 12;
	public static final int SPACE_LARGE = 12 + 3;

	public static Color LIGHT_GRAY_COLOR = new Color(250, 250, 250);
	public static Color GRAY_COLOR = new Color(192, 192, 192);

	public static int FONT_OFFSET = Resources.getInt("font.offset");
	
	public static Color TITLE_COLOR = Resources.getColor("titleColor");
	public static Font TITLE_FONT = Resources.getFont("title.font");
	public static int TITLE_FONT_OFFSET = Resources.getInt("title.font.offset");

	public static Color ERROR_COLOR = Color.red.darker();
	
	public static Color TEXT_COLOR = Resources.getColor("text.color");
	public static Font TEXT_FONT = Resources.getFont("text.font");
	public static Font TEXT_BOLD_FONT = Resources.getFont("text.bold.font");
	
	public static Font LABEL_FONT = Resources.getFont("label.font");
	public static Color LABEL_COLOR = Resources.getColor("label.color");
	public static int LABEL_FONT_OFFSET = Resources.getInt("label.font.offset");
	
	public static Font TABLE_TEXT_FONT = Resources.getFont("table.font");
	public static Color TABLE_TEXT_COLOR = Resources.getColor("label.color");
	
	public static Color MENU_FOREGROUND = Resources.getColor("menu.foreground");
	public static Color MENU_SELECTED_FOREGROUND = Resources.getColor("menu.selectedForeground");
	public static Color MENU_SEPARATOR_COLOR = Resources.getColor("menu.separatorColor");

	public static final Font TABLE_HEADER_FONT = Resources.getFont("table.header.font");

	public static Color MENU_COLOR = LABEL_COLOR;
	
	public static Color START_COLOR = Resources.getColor("startColor");
	public static Color END_COLOR = Resources.getColor("endColor");

	public static Color BORDER_COLOR = Resources.getColor("border");
	
	public static Color SELECTED_COLOR = Resources.getColor("selectColor");
	/**
	 * Depends on SELECTED_COLOR above, so field order matters; the static block later overwrites
	 * it with alpha 50.
	 */
	public static Color SELECTED_LIGHT_COLOR = UIUtilities.getAlphaColor(SELECTED_COLOR, 70);
	/**
	 * Initial value only; updateComputedColors replaces it based on the selected color's
	 * brightness.
	 */
	public static Color SELECTED_TEXT_COLOR = TEXT_COLOR;

	public static Color BACKGROUND = Resources.getColor("backgroundColor");
	
	public static Color PANEL_BACKGROUND_COLOR = Resources.getColor("panelBackgroundColor");
	public static Font TEXT_FONT_SMALL;
	public static int SMALL_FONT_SIZE;
	
	public final static Color TITLE_BACKGROUND = Resources.getColor("title.background");

	public static Border SHADOW_BORDER = new DropShadowBorder(Color.BLACK, 4, 0.5f, 12, false, false, true, true);
	public static Border BIG_SHADOW_BORDER = new DropShadowBorder(Color.BLACK, 6, 0.5f, 12, true, true, true, true);

	public final static Color LINK_COLOR = Resources.getColor("link.color");

	public static final Color BUTTON_BACKGROUND = Resources.getColor("button.background");
	public static final Color BUTTON_FOREGROUND = Resources.getColor("button.foreground");

	public static final Color BORDER_LIGHT_COLOR = Color.lightGray;
	public static final Border GRAY_BORDER = new MatteBorder(1, 1, 1, 1, Color.LIGHT_GRAY);
	
	public static boolean LEFT_ALIGN = true;

	public static Color TABLE_ALTERNATE_BACKGROUND_COLOR; 

	public static boolean FLAT = true;
	
	private static Graphe instance = null;

	/**
	 * Created lazily on first call; panColor is the only instance method, everything else is
	 * static.
	 */
	public static Graphe getInstance() {
		if(instance == null) {
			instance = new Graphe();
		}
		return instance;
	}

	public void panColor(JPanel pan) {
		pan.setBackground(new Color(254, 249, 231));
	}

	/**
	 * f is written with a null target, so it must be a static field of this class; a derived-color
	 * refresh may follow.
	 */
	public static void updateColor(Field f, Color c) throws Exception {
		f.set(null, c);
		if(f != Graphe.class.getField("START_COLOR") && f != Graphe.class.getField("END_COLOR")) {
			updateComputedColors();
		}
	}

	public static void updateComputedColors() {
		// Each channel is the integer mean, e.g. start (200, 100, 0) and end (100, 50, 40) give
		// (150, 75, 20); the darker and brighter variants shift each channel by 10, clamped to
		// 0..255, giving (140, 65, 10) and (160, 85, 30).
		MIDDLE_COLOR = new Color((START_COLOR.getRed() + END_COLOR.getRed()) / 2, (START_COLOR.getGreen() + END_COLOR.getGreen()) / 2, (START_COLOR.getBlue() + END_COLOR.getBlue()) / 2);
		MIDDLE_DARKER_COLOR = new Color(Math.max(MIDDLE_COLOR.getRed() - 10, 0), Math.max(MIDDLE_COLOR.getGreen() - 10, 0), Math.max(MIDDLE_COLOR.getBlue() - 10, 0));
		MIDDLE_BRIGHTER_COLOR = new Color(Math.min(MIDDLE_COLOR.getRed() + 10, 255), Math.min(MIDDLE_COLOR.getGreen() + 10, 255), Math.min(MIDDLE_COLOR.getBlue() + 10, 255));

		BRIGHTER_COLOR = SmartLookAndFeel.getBrighterColor(START_COLOR, END_COLOR);
		DARKER_COLOR = SmartLookAndFeel.getDarkerColor(START_COLOR, END_COLOR);
		TABLE_ALTERNATE_BACKGROUND_COLOR = new Color(240, 240, 240);

		SELECTED_LIGHT_COLOR = UIUtilities.getAlphaColor(SELECTED_COLOR, 50);
		// A 12-point text font gives a small size of 9.
		SMALL_FONT_SIZE = TEXT_FONT.getSize() - 3;
		TEXT_FONT_SMALL = TEXT_FONT.deriveFont((float) SMALL_FONT_SIZE);
		int b = UIUtilities.getBrightness(Graphe.SELECTED_COLOR);
		// Selections brighter than 130 keep the table text color; darker ones get white text.
		SELECTED_TEXT_COLOR = (b > 130 ? TABLE_TEXT_COLOR : Color.white);
		UIManager.put("ProgressBar.foreground", DARKER_COLOR);
	}

	public static void setFontSize(int i) {
		// Each font becomes i plus its offsets. With i=11 and FONT_OFFSET=1, text is 12 and the
		// small size is 9.
		TEXT_FONT = TEXT_FONT.deriveFont((float) i + FONT_OFFSET);
		TEXT_BOLD_FONT = TEXT_BOLD_FONT.deriveFont((float) i + FONT_OFFSET);
		SMALL_FONT_SIZE = i + FONT_OFFSET - 3;
		TEXT_FONT_SMALL = TEXT_FONT.deriveFont((float) SMALL_FONT_SIZE);
		// Titles and labels add their own offset on top, e.g. i=11, FONT_OFFSET=1 and
		// TITLE_FONT_OFFSET=4 give a 16-point title.
		TITLE_FONT = TITLE_FONT.deriveFont((float) i + TITLE_FONT_OFFSET + FONT_OFFSET);
		LABEL_FONT = LABEL_FONT.deriveFont((float) i + LABEL_FONT_OFFSET + FONT_OFFSET);
		TABLE_TEXT_FONT = TABLE_TEXT_FONT.deriveFont((float) i + FONT_OFFSET);
		// Fired after every font is replaced, so listeners see a consistent set.
		SmartLookAndFeel.fireThemeChanged();
	}

	public static Border getRoundBorder() {
		return new CompoundBorder(UIUtilities.createRoundBorder(BORDER_COLOR), new EmptyBorder(2, 2, 2, 2));
	}

	static {
		// Runs after all the initializers above it, whose values it reads.
		updateComputedColors();
	}

	/**
	 * Set only by updateComputedColors; these fields have no initializer, and one added here would
	 * run after the static block and overwrite its result.
	 */
	public static Color MIDDLE_COLOR, MIDDLE_DARKER_COLOR, MIDDLE_BRIGHTER_COLOR;
	public static Color BRIGHTER_COLOR, DARKER_COLOR;
}
