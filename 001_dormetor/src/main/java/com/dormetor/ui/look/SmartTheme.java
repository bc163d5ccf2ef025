/*
 * Holds one look-and-feel theme: a set of colours and font sizes that it loads from a resource
 * bundle, pushes into Graphe and the Swing UIManager defaults, and saves to or restores from XML.
 * The constructor fills every field from the bundle. install copies the values into Graphe, asks
 * Graphe to recompute its derived colours, and then sets component defaults. write emits one empty
 * "key" element per value inside a "theme" element, and startElement reads them back one attribute
 * at a time, so values from a saved file override the bundle ones. middleColor is computed only in
 * the constructor, so values loaded later from XML leave it unchanged.
 */
package com.dormetor.ui.look;

import com.dormetor.ui.Graphe;
import com.dormetor.util.Resources;
import com.dormetor.util.XmlSyncer;
import com.dormetor.util.XmlWriter;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.xml.sax.Attributes;

public class SmartTheme extends XmlSyncer {

	protected String basename;
	private String name;	

	protected Color startColor;
	protected Color border;
	protected Color endColor;
	protected Color menuColor;
	protected Color selectColor;
	protected Color backgroundColor;
	protected Color middleColor;
	protected Color labelColor;
	protected int labelSize;
	
	protected Color titleColor;
	protected int titleSize;
	
	protected Color textColor;
	protected int textSize;
	
	protected Color tableTextColor;
	protected int tableTextSize;
	
	protected Color panelBackgroundColor;	

	/**
	 * Every key must be present: ResourceBundle.getString throws MissingResourceException for a
	 * missing key, and Integer.valueOf throws NumberFormatException for a size that is not a whole
	 * number.
	 */
	public SmartTheme(String basename) {
		this.basename = basename;
		ResourceBundle bundle = ResourceBundle.getBundle(basename);

		name = bundle.getString("name");

		startColor = Resources.parseColor(bundle.getString("startColor"));
		endColor = Resources.parseColor(bundle.getString("endColor"));
		border = Resources.parseColor(bundle.getString("border"));
		menuColor = Resources.parseColor(bundle.getString("menuColor"));
		selectColor = Resources.parseColor(bundle.getString("selectColor"));
		backgroundColor = Resources.parseColor(bundle.getString("backgroundColor"));

		labelColor = Resources.parseColor(bundle.getString("labelColor"));
		labelSize = Integer.valueOf(bundle.getString("labelSize"));

		titleColor = Resources.parseColor(bundle.getString("titleColor"));
		titleSize = Integer.valueOf(bundle.getString("titleSize"));

		textColor = Resources.parseColor(bundle.getString("textColor"));
		textSize = Integer.valueOf(bundle.getString("textSize"));
		
		tableTextColor = Resources.parseColor(bundle.getString("tableTextColor"));
		tableTextSize = Integer.valueOf(bundle.getString("tableTextSize"));
		
		panelBackgroundColor = Resources.parseColor(bundle.getString("panelBackgroundColor"));
		

		// Channel-by-channel average, truncated by integer division. For example, start
		// (200,100,0) and end (100,50,255) give (150,75,127).
		middleColor = new Color((startColor.getRed() + endColor.getRed()) / 2, (startColor.getGreen() + endColor.getGreen()) / 2, (startColor.getBlue() + endColor.getBlue()) / 2);
	}

	/**
	 * Returns the bundle's "name" value. write never saves it and startElement never reads it, so
	 * it always comes from the bundle.
	 */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Graphe's fields must all be assigned before updateComputedColors runs, or the derived
	 * colours would be built from the previous theme.
	 */
	protected void install() {
		Graphe.START_COLOR = startColor;
		Graphe.END_COLOR = endColor;
		Graphe.BORDER_COLOR = border;
		Graphe.SELECTED_COLOR = selectColor;
		Graphe.BACKGROUND = backgroundColor;

		Graphe.MENU_COLOR = menuColor;
	
		Graphe.LABEL_COLOR = labelColor;
		// The float cast matters: Font.deriveFont(float) changes only the size and keeps the
		// family and style, while deriveFont(int) would set the style instead.
		Graphe.LABEL_FONT = Graphe.LABEL_FONT.deriveFont((float) labelSize);
	
		Graphe.TITLE_COLOR = titleColor;
		Graphe.TITLE_FONT = Graphe.TITLE_FONT.deriveFont((float) titleSize);
		
		Graphe.TEXT_COLOR = textColor;
		Graphe.TEXT_FONT = Graphe.TEXT_FONT.deriveFont((float) textSize);
		Graphe.TEXT_BOLD_FONT = Graphe.TEXT_BOLD_FONT.deriveFont((float) textSize);
		
		Graphe.TITLE_COLOR = titleColor;
		Graphe.TITLE_FONT = Graphe.TITLE_FONT.deriveFont((float) titleSize);
		
		Graphe.TABLE_TEXT_COLOR = tableTextColor;
		Graphe.TABLE_TEXT_FONT = Graphe.TABLE_TEXT_FONT.deriveFont((float) tableTextSize);
		
		Graphe.PANEL_BACKGROUND_COLOR = panelBackgroundColor;
		

		Graphe.updateComputedColors();


		// UIManager defaults are read when a component's UI delegate is installed, so components
		// that already exist show these values only after their UI is updated.
		UIManager.put("ToolTip.background", backgroundColor);
		UIManager.put("ToolTip.border", new MatteBorder(1, 1, 1, 1, border));

		UIManager.put("RadioButton.focus", selectColor);

		UIManager.put("ProgressBar.border", new EmptyBorder(0, 0, 0, 0));
		UIManager.put("ProgressBar.foreground", selectColor);
		UIManager.put("ProgressBar.selectionBackground", backgroundColor);
		UIManager.put("ProgressBar.vertictalSize", 40);

		UIManager.put("PasswordField.selectionBackground", selectColor);

		UIManager.put("TextField.selectionBackground", selectColor);
		UIManager.put("FormattedTextField.selectionBackground", selectColor);

		UIManager.put("Spinner.arrowButtonBorder", new EmptyBorder(1, 1, 1, 1));
		UIManager.put("Spinner.border", SmartLookAndFeel.createRoundBorder());
	}

	
	@Override
	public String getElementName() {
		return "theme";
	}

	public String getBasename() {
		return basename;
	}

	@Override
	public void write(XmlWriter writer) {
		writer.open(getElementName());

		writer.addEmpty("key", new XmlWriter.Attribute("startColor", colorToString(startColor)));
		writer.addEmpty("key", new XmlWriter.Attribute("endColor", colorToString(endColor)));
		writer.addEmpty("key", new XmlWriter.Attribute("border", colorToString(border)));
		writer.addEmpty("key", new XmlWriter.Attribute("selectColor", colorToString(selectColor)));
		writer.addEmpty("key", new XmlWriter.Attribute("backgroundColor", colorToString(backgroundColor)));
		writer.addEmpty("key", new XmlWriter.Attribute("panelBackgroundColor", colorToString(panelBackgroundColor)));

		writer.addEmpty("key", new XmlWriter.Attribute("menuColor", colorToString(menuColor)));		
		
		writer.addEmpty("key", new XmlWriter.Attribute("labelColor", colorToString(labelColor)));
		writer.addEmpty("key", new XmlWriter.Attribute("labelSize", String.valueOf(labelSize)));

		writer.addEmpty("key", new XmlWriter.Attribute("titleColor", colorToString(titleColor)));
		writer.addEmpty("key", new XmlWriter.Attribute("titleSize", String.valueOf(titleSize)));

		writer.addEmpty("key", new XmlWriter.Attribute("textColor", colorToString(textColor)));
		writer.addEmpty("key", new XmlWriter.Attribute("textSize", String.valueOf(textSize)));

		writer.addEmpty("key", new XmlWriter.Attribute("tableTextColor", colorToString(tableTextColor)));
		writer.addEmpty("key", new XmlWriter.Attribute("tableTextSize", String.valueOf(tableTextSize)));
		
		
		writer.close(getElementName());

	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		if (qName.equals("key")) {
			String att = atts.getQName(0);
			if (att.equals("startColor")) {
				startColor = Resources.parseColor(atts.getValue(0));
			} else if (att.equals("endColor")) {
				endColor = Resources.parseColor(atts.getValue(0));
			} else if (att.equals("border")) {
				border = Resources.parseColor(atts.getValue(0));
			} else if (att.equals("selectColor")) {
				selectColor = Resources.parseColor(atts.getValue(0));
			} else if (att.equals("backgroundColor")) {
				backgroundColor = Resources.parseColor(atts.getValue(0));
			} else if (att.equals("menuColor")) {
				menuColor = Resources.parseColor(atts.getValue(0));
			} else if (att.equals("labelColor")) {
				labelColor = Resources.parseColor(atts.getValue(0));
			} else if (att.equals("labelSize")) {
				labelSize = Integer.valueOf(atts.getValue(0));
			} else if (att.equals("titleColor")) {
				titleColor = Resources.parseColor(atts.getValue(0));
			} else if (att.equals("titleSize")) {
				titleSize = Integer.valueOf(atts.getValue(0));
			} else if (att.equals("textColor")) {
				textColor = Resources.parseColor(atts.getValue(0));
			} else if (att.equals("textSize")) {
				textSize = Integer.valueOf(atts.getValue(0));
			} else if (att.equals("tableTextColor")) {
				tableTextColor = Resources.parseColor(atts.getValue(0));
			} else if (att.equals("tableTextSize")) {
				tableTextSize = Integer.valueOf(atts.getValue(0));
			}
			else if (att.equals("panelBackgroundColor")) {
				panelBackgroundColor = Resources.parseColor(atts.getValue(0));
			}
			else {
				throw new IllegalArgumentException("bad theme parsing, att=" + att);
			}
		}

	}

	/**
	 * For example, Color(255,128,0) becomes "255,128,0". This is the text that startElement later
	 * hands to Resources.parseColor.
	 */
	private String colorToString(Color color) {
		return "" + color.getRed() + "," + color.getGreen() + "," + color.getBlue();
	}	
}
