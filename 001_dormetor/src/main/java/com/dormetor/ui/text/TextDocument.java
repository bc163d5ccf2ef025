/*
 * Swing styled document that converts between editor content and the Text model. getText walks the
 * element tree, turning each content leaf into a Chunk whose style is rebuilt from its character
 * attributes, and each paragraph boundary into a Separator. setText clears the document and
 * inserts each element with attributes derived from its style chain. Bold, italic, underline and
 * strike map to the standard character attributes, emphasis to a fixed foreground color, and links
 * to a custom attribute keyed by LINK. The shared static actions, together with registerKeys, let
 * an editor apply these styles from the keyboard.
 */
package com.dormetor.ui.text;

import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.text.TextStyle.BoldStyle;
import com.dormetor.ui.text.TextStyle.EmphasisStyle;
import com.dormetor.ui.text.TextStyle.ItalicStyle;
import com.dormetor.ui.text.TextStyle.LinkStyle;
import com.dormetor.ui.text.TextStyle.StrikeThroughStyle;
import com.dormetor.ui.text.TextStyle.UnderlineStyle;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

public class TextDocument extends DefaultStyledDocument {

	/**
	 * Attribute key under which a link's href is stored in the document.
	 */
	public static final String LINK ="link";
	
	private static Color EMPHASIS_COLOR = Color.blue;
	private static Color LINK_COLOR = Color.red;
	
	/**
	 * These actions are shared by every editor; each one acts on the editor found from its event.
	 */
	public static final StyledEditorKit.StyledTextAction boldAction = new StyledEditorKit.BoldAction();
	public static final StyledEditorKit.StyledTextAction italicAction = new StyledEditorKit.ItalicAction();
	public static final StyledEditorKit.StyledTextAction underlineAction = new StyledEditorKit.UnderlineAction();
	public static final StyledEditorKit.StyledTextAction strikeThroughAction = new StrikeThroughAction();
	/**
	 * Switches between black and the emphasis color, which getStyle reads back as emphasis.
	 */
	public static final EmphasisAction emphasisAction = new EmphasisAction(Color.black, EMPHASIS_COLOR);
	public static final StyledEditorKit.StyledTextAction linkAction = new LinkAction(LINK_COLOR);

	public TextDocument() {
	}

	public Text getText() {
		try {
			// An empty document gives null rather than an empty Text.
			if (getLength() == 0) {
				return null;
			}
			Text text = new Text();
			// iterate through the elements and innerElements
			ElementIterator it = new ElementIterator(getDefaultRootElement());
			// Priming the iterator at the root makes the first next() return the root's first
			// child.
			it.current();
			Element next = null;
			boolean inContent = false;
			while ((next = it.next()) != null) {
				// A branch met after content starts a new paragraph, so one separator is emitted;
				// branches before any content or in a row emit none, and no separator follows the
				// last paragraph.
				if (next instanceof AbstractDocument.BranchElement) {
					if (inContent) {
						text.append(new Separator());
						inContent = false;
					}
				} else if (next.getName() == AbstractDocument.ContentElementName) {
					String txt = getText(next);
					// Each leaf gets its own new style objects, so getXmlText writes tags per leaf
					// rather than merging adjacent runs.
					text.append(new Chunk(txt, getStyle(next.getAttributes())));
					inContent = true;
				}
			}
			return text;
		} catch (BadLocationException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void registerKeys(JTextComponent pane) {
		// Meta on macOS, ctrl elsewhere; both B and G map to bold.
		String modifier = Utilities.isMac() ? "meta " : "ctrl ";
		pane.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(modifier + "B"), boldAction);
		pane.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(modifier + "G"), boldAction);
		pane.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(modifier + "I"), italicAction);
		pane.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(modifier + "U"), underlineAction);
		pane.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(modifier + "E"), emphasisAction);
		pane.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(modifier + "T"), strikeThroughAction);
	}
	
	/**
	 * Drops a leaf's paragraph-ending newline, since getText represents it as a Separator; "abc\n"
	 * gives "abc".
	 */
	private String getText(Element elem) throws BadLocationException {
		String text = getText(elem.getStartOffset(), elem.getEndOffset() - elem.getStartOffset());
		if (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
			text = text.substring(0, text.length() - 1);
		}
		return text;
	}
	
	public static TextStyle getStyle(AttributeSet attr) {
		TextStyle style = null;
		// A link attribute wins: the result is a lone LinkStyle, and any other formatting on that
		// run is not kept.
		if (attr.getAttribute(LINK) != null) {
			LinkStyle link = new LinkStyle();
			link.setHRef((String)attr.getAttribute(LINK));
			style = link.setParent(style);
			return style;
		}
		// Each attribute found wraps the previous style as its parent, so bold plus italic gives
		// an ItalicStyle whose parent is bold, written as <b><i>text</i></b>.
		if (StyleConstants.isBold(attr)) {
			style = new BoldStyle().setParent(style);
		} 
		if (StyleConstants.isItalic(attr)) {
			style = new ItalicStyle().setParent(style);
		}
		if (StyleConstants.isStrikeThrough(attr)) {
			style = new StrikeThroughStyle().setParent(style);
		}
		if (StyleConstants.isUnderline(attr)) {
			style = new UnderlineStyle().setParent(style);
		}
		// Emphasis is recognised only when the foreground is exactly the emphasis color.
		if (StyleConstants.getForeground(attr).equals(EMPHASIS_COLOR)) {
			style = new EmphasisStyle().setParent(style);
		}
		return style;
	}
	
	public void setText(Text text) {
		try {
			// Empties the document and resets the attributes at the start to plain so new text
			// does not inherit old formatting.
			remove(0, getLength());
			SimpleAttributeSet plain = new SimpleAttributeSet();
			StyleConstants.setBold(plain, false);
			setCharacterAttributes(0, 1, plain, true);			
			if (text == null) {
				return;
			}
			List<TextElement> elements = text.getElements();
			for (TextElement e : elements) {
				if (e instanceof Separator) {
					// Separators go in as a newline with no attributes, which starts a new
					// paragraph.
					insertString(getLength(), e.getText(), null);
				} else {
					SimpleAttributeSet atts = new SimpleAttributeSet();
					TextStyle style = ((Chunk)e).getStyle();
					if (style != null) {
						// is searches the whole parent chain, so a style nested inside others
						// still sets each flag.
						if (style.is(BoldStyle.class)) {
							StyleConstants.setBold(atts, true);
						}
						if (style.is(ItalicStyle.class)) {
							StyleConstants.setItalic(atts, true);
						}
						if (style.is(UnderlineStyle.class)) {
							StyleConstants.setUnderline(atts, true);
						}
						if (style.is(StrikeThroughStyle.class)) {
							StyleConstants.setStrikeThrough(atts, true);
						}
						if (style.is(EmphasisStyle.class)) {
							StyleConstants.setForeground(atts, EMPHASIS_COLOR);
						}
						if (style.is(LinkStyle.class)) {
							// The href comes from the LinkStyle found in the chain.
							atts.addAttribute(LINK, ((LinkStyle)style.get(LinkStyle.class)).getHRef());
						}
					}
					insertString(getLength(), e.getText(), atts);
				}
			}
		} catch (Exception ex) {
			// Any failure is printed and ends the loop, leaving whatever was inserted so far.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Asks the user for an address and applies it with the link color and underline; a cancelled
	 * dialog leaves the text unchanged.
	 */
	public static class LinkAction extends StyledEditorKit.StyledTextAction {
		private Color linkColor;
		public LinkAction(Color linkColor) {
			super(LINK);
			this.linkColor = linkColor;
		}
		public void actionPerformed(ActionEvent e) {
			JEditorPane editor = getEditor(e);
			StyledEditorKit kit = getStyledEditorKit(editor);
			MutableAttributeSet attr = kit.getInputAttributes();
			String defaultLink = "http://";
			// The prompt is prefilled with the link at the caret, if there is one, or else a bare
			// scheme.
			if (attr.getAttribute(LINK) != null) {
				defaultLink = (String)attr.getAttribute(LINK);
			}
			String href = UIUtilities.showAskValueDialog((Component)e.getSource(), "Lien", defaultLink, "Choisissez une adresse internet");
			if (href != null && editor != null) {
				// Stored as typed; LinkStyle escapes the href when it writes it into XML.
				SimpleAttributeSet attributes = new SimpleAttributeSet();
				attributes.addAttribute(LINK, href);
				StyleConstants.setForeground(attributes, linkColor);
				StyleConstants.setUnderline(attributes, true);
				// Replace mode drops the selection's other character attributes in favour of the
				// link ones.
				setCharacterAttributes(editor, attributes, true);
			}
		}
	}
	
	/**
	 * Sets strike-through on the selection, merged with its existing attributes; it never turns
	 * strike-through off.
	 */
	public static class StrikeThroughAction extends StyledEditorKit.StyledTextAction {
		public StrikeThroughAction() {
			super("strikeThrough");
		}

		public void actionPerformed(ActionEvent e) {
			JEditorPane editor = getEditor(e);
			if (editor != null) {
				SimpleAttributeSet attributes = new SimpleAttributeSet();
				StyleConstants.setStrikeThrough(attributes, true);
				setCharacterAttributes(editor, attributes, false);
			}
		}
	}

	/**
	 * Toggles the selection's foreground: if the caret's input color is the select color it goes
	 * back to the font color, otherwise it becomes the select color.
	 */
	public static class EmphasisAction extends StyledEditorKit.StyledTextAction {
		private Color fontColor;
		private Color selectColor;
		public EmphasisAction(Color fontColor, Color selectColor) {
			super("emphasis");
			this.fontColor = fontColor;
			this.selectColor = selectColor;
		}
		public Color getColor() {
			return fontColor;
		}
		/**
		 * Changes the non-emphasised color for this instance; for emphasisAction that instance is
		 * shared by every editor.
		 */
		public void setColor(Color fc) {
			fontColor = fc;
		}
		public void actionPerformed(ActionEvent e) {
			JEditorPane editor = getEditor(e);
			if (editor != null) {
				StyledEditorKit kit = getStyledEditorKit(editor);
				MutableAttributeSet attr = kit.getInputAttributes();
				Color color = StyleConstants.getForeground(attr).equals(selectColor) ? fontColor : selectColor;
				SimpleAttributeSet attributes = new SimpleAttributeSet();
				StyleConstants.setForeground(attributes, color);
				setCharacterAttributes(editor, attributes, false);
			}
		}
	}

	/**
	 * Demo editor whose dump button prints the current content as markup, or an empty line when
	 * the document is empty.
	 */
	public static void main(String[] args) {
		final TextDocument doc = new TextDocument();
		JTextPane pane = new JTextPane();
		pane.setDocument(doc);
		doc.registerKeys(pane);
		JButton button = new JButton("dump");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Text text = doc.getText();
				System.out.println(text == null ? "" : text.getXmlText());
			}
		});
		JFrame frame = new JFrame();
		frame.setLayout(new BorderLayout());
		frame.add(pane, BorderLayout.CENTER);
		frame.add(button, BorderLayout.SOUTH);
		frame.pack();
		frame.setBounds(200, 200, 400, 300);
		frame.setVisible(true);
	}

}
