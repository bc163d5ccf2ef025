package com.dormetor.ui.look;

import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Command;
import com.dormetor.util.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * SmartTextField is a rich Text field supporting:
 * <ul>
 * <li>custom valid characters filter</li>
 * <li>text value limit</li>
 * <li>links, editable or not</li>
 * <li>border editable or not</li>
 * <li>place holder</li>
 * <li>copy/cut/paste actions</li>
 * </ul>
 * 
 * Implementation notes:
 * 
 * SmartTextField extends JPasswordField, with no echo char by default so the text is shown in clear.
 * getText and setText are overridden to work on the field value, formatted with format(Object).
 */
public class SmartTextField extends JPasswordField{
	private int columnWidth = 0;
	
	/**
	 * 0 means not yet measured. setColumns clears the cache, so the width of '0' is measured again
	 * on next use.
	 */
	protected int getColumnWidth(){
        if (columnWidth == 0){
            //The column width needs not to be the width of char "m"
            FontMetrics metrics = getFontMetrics(getFont());
            columnWidth = metrics.charWidth('0');
        }
        return columnWidth;
    }
	
	public static Border editBorder = new CompoundBorder(Graphe.SHADOW_BORDER, new EmptyBorder(2, 2, 2, 2));
	
	public static Border editFocusedBorder = new Border(){
		public Insets getBorderInsets(Component c){
			return null;
		}
		public boolean isBorderOpaque(){
			return false;
		}
		// Fills the background as well as drawing the outline. Outside an editor, the shadow's
		// right and bottom insets are left unpainted so the shadow of editBorder stays visible.
		// drawRect covers width+1 pixels, hence the 1 px margin inside an editor.
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height){
			SmartTextField tf = (SmartTextField)c;
			
			int right = 1;
			int bottom = 1;
			
			if (!tf.isEditor){
				right = shadowInsets.right;
				bottom = shadowInsets.bottom;
			}
			
			g.setColor(tf.isEditable() ? Color.white : Graphe.END_COLOR);
			g.fillRect(0, 0, width - right, height - bottom);
			if (tf.hasFocus()){
				g.setColor(Graphe.BORDER_COLOR);
				g.drawRect(0, 0, width - right, height - bottom);
			}
		}
	};
	
	/**
     * TextField Border When Edit Mode and it is in editor mode
     */
    public static Border editEditorBorder = new EmptyBorder(BasicBorders.getTextFieldBorder().getBorderInsets(null));
	
	/**
	 * Same insets as editBorder, so text does not move when the field toggles between editable and
	 * read-only.
	 */
	private static Border emptyBorder = new EmptyBorder(editBorder.getBorderInsets(null));

	private static Border lineBorder = editBorder;

	private static java.awt.Insets shadowInsets = Graphe.SHADOW_BORDER.getBorderInsets(null);
	
	/**
	 * set whether the textfield is just outlined 
	 */
	private boolean borderVisible = false;

	//is textfield used as editor, eg a cell editor (instead of a text field directly put on pane)
	private boolean isEditor = false;
	
	/*
	 * if the text field is rather a link, which cannot be edited, set this prefix.
	 * The prefix is prepended to the text when the link is opened.
	 */
	private String linkPrefix;
	
	/*
	 * Border painted behind the text when editable or outlined. Default is editFocusedBorder
	 */
    private Border _editFocusedBorder;
	
	/**
	 * value is the committed model and may lag behind the document text. edited is true when the
	 * document changed since the last commit or programmatic set.
	 */
	protected Object value;
	protected boolean edited = false;
	
	private String placeHolder;
	private Color placeHolderColor;
	
	/**
     * Tells Whether Placeholder Always Visible.
     */
    private boolean placeHolderAlwaysVisible = false;
	
	/**
	 * -1 makes getMaxLength fall back to the column count. The constructor sets Integer.MAX_VALUE,
	 * so -1 applies only if set explicitly.
	 */
	private int maxLength = -1;

	public SmartTextField(){
		this(20);
	}
	
	/**
	 * Creates a TextField with specified columns and Max Length
	 * 
	 * @param cols int
	 * @param maxLen int
	 */
	public SmartTextField(int cols, int maxLen){
		this(cols);
		setMaxLength(maxLen);
	}
	
	/**
	 * set a character to display text
	 */
	public void setEchoChar(char echoChar){
		// Any echo char set here disables cut and copy. The constructor therefore re-enables them
		// after setting its own (char)0.
		super.setEchoChar(echoChar);
		putClientProperty("JPasswordField.cutCopyAllowed", Boolean.FALSE);
	}

	/**
	 * Creates a TextField with specified columns.
	 * 
	 * @param cols int
	 */
	public SmartTextField(int cols){
		super();
		
		//initialize specific settings of SmartTextField
		
		setColumns(cols);
		setMaxLength(Integer.MAX_VALUE);
		
		//no echo char: show the text in clear
		setEchoChar((char)0);

		// The filter and edit listener are attached to this document. Replacing the document later
		// drops both.
		setDocument(new PlainDocument());
		((AbstractDocument)(getDocument())).setDocumentFilter(new TextLimiter());
		
		//this is the opposite of a password !
		putClientProperty("JPasswordField.cutCopyAllowed", Boolean.TRUE);
		
		UIUtilities.registerCustomFocusManager(this);
		
		// Also fires for setTextImpl's own replace; that method clears edited again afterwards.
		getDocument().addDocumentListener(new DocumentListener(){
			public void insertUpdate(DocumentEvent e){
				edited = true;
			}
            public void removeUpdate(DocumentEvent e){
                edited = true;
            }
            public void changedUpdate(DocumentEvent e){
                edited = true;
            }
        });

		/*
		 * Do not use a uniform background by default
		 */
		setBackground(Color.white);
		
		// Not opaque: the white fill comes from _editFocusedBorder in paintComponent, not from the
		// background color.
		setOpaque(false);
		
		UIUtilities.registerEditionPopupMenu(this);
		
		//we register ENTER key to commit the value when valid, and trigger an ActionEvent in any case
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
		// Invalid text still posts an ActionEvent but keeps the old value. Valid text is committed
		// first.
		getActionMap().put("check", new AbstractAction(){
			public void actionPerformed(ActionEvent ae){
				//check the value is valid
				if (!(SmartTextField.this.isValid(SmartTextField.this.getTextImpl()))){
					postActionEvent();
				} else {
					commitOrRevert();
                    postActionEvent();
				}
			}
		});
		
		_editFocusedBorder = editFocusedBorder;
	}

	public void setEditFocusedBorder(Border border) {
        this._editFocusedBorder = border;
    }

    public void setFont(Font font){
		super.setFont(font);
        columnWidth = 0;
	}

	public void setMaxLength(int maxLength){
		this.maxLength = maxLength;
	}

	public int getMaxLength(){
		// E.g. after setMaxLength(-1) with 20 columns, at most 20 characters are accepted.
		return (maxLength == -1) ? getColumns() : maxLength;
	}
		
	public void setColumns(int cols){
		super.setColumns(cols);
        columnWidth = 0;
	}
	
	public void commitOrRevert(){
		String txt = getTextImpl();
		// An empty field commits null, matching setValue("").
		value = (txt == null || txt.length() == 0) ? null : txt;
		edited = false;
	}
	
	public void updateUI(){
		super.updateUI();
		
		setFont(Graphe.TEXT_FONT);

		setForeground(Graphe.TEXT_COLOR);

		/*
		 * the place holder uses a translucent version of the text color
		 */
		Color c = getForeground();
		placeHolderColor = UIUtilities.getAlphaColor(c, 100);
		
		//to reset selection color
		setSelectionColor(Graphe.SELECTED_LIGHT_COLOR);
	}

	/**
	 * Read-only fields are skipped by focus traversal.
	 */
	public boolean isFocusTraversable(){
		return isEditable();
	}
	
	/*
	 * Get the formated content of the text field. It relies on a format(Object) method.
	 */
	public String getText(){
		// Returns the formatted committed value, not the document. Typed text is visible here only
		// after Enter or focus loss commits it.
		return format(getValue());
	}
	
	
	/**
	 * Check whether the string is valid according to condition.
	 * doesn't assume maxLength
	 */
	protected boolean isValid(String txt){
		return true;
	}
	
	/*
	 * we want the setText(String) method to act as setting the same value as the text field!
	 */
	public void setText(String text){
		setValue(text);
	}

	/**
	 * Sets the given object to the textfield data model; an empty string is stored as null.
	 * Notice that we're not using 'text' since we might get a 
	 * raw object and want to convert it to text.
	 */
	public void setValue(Object value){
		// An empty string is stored as null, so getValue never returns "".
		if ((value != null) && (value instanceof String) && (((String)value).length() == 0)){
			value = null;
		}
		this.value = value;
		setTextImpl(format(value));
	}

	/*
	 * this will convert the object passed to a String
	 */
	protected String format(Object val){
		// Subclasses storing non-String values must override this; the cast fails for any other
		// type.
		return (String)val;
	}
	
    /**
     * Returns the value of TextField
     * 
     * @return Object 
     */ 
    public Object getValue(){
        return value;
    }

	public void setEditor(boolean editor){
		this.isEditor = editor;
		setBorder(isEditable()
						? (isEditor ? editEditorBorder : editBorder)
						: emptyBorder);
	}
	
	/*
	 * raw text of the document
	 */
	public String getTextImpl(){
		return super.getText();
	}
	
	protected final void setTextImpl(String t){
		try {
			Document doc = getDocument();
			// replace runs through the TextLimiter, so programmatic text is also checked against
			// max length and isValid. Rejected text leaves the document unchanged, and a null text
			// clears it.
			if (doc instanceof AbstractDocument) {
				((AbstractDocument)doc).replace(0,
											doc.getLength(),
											t, null);
			} else {
				doc.remove(0, doc.getLength());
				doc.insertString(0, t, null);
			}

			// Reset after the document events, which have just set edited to true.
			edited = false;
		} catch (BadLocationException e) {
			UIManager.getLookAndFeel().provideErrorFeedback(this);
			Log.error("pb setTextImpl, text=" + t, e);
		}
	}
	
	/**
	 * manages a on focus lost/gained text field, which manages placeHolder and save
	 */
	protected void processFocusEvent(FocusEvent e){
		super.processFocusEvent(e);
		
		// Temporary focus changes, such as to a popup, neither commit nor select.
		if (e.isTemporary()){
			return;
		}

		if (!isEditable()){
			return;
		}
		
		if (e.getID() == FocusEvent.FOCUS_GAINED){
			if (getTextImpl() != null){
				selectAll();
			}
			repaint();
		} else if (e.getID() == FocusEvent.FOCUS_LOST){
			doFocusLost();
			//show place holder
			repaint();
		}
	}

	public void doFocusLost(){
		// Acts only when the text was changed by the user since the last commit. Valid text is
		// committed, and an action is fired in any case, as with Enter.
		if (edited){
			if (isValid(getTextImpl())){
				commitOrRevert();
			}
			fireActionPerformed();
		}
	}

	/**
	 * paints the border and placeholder
	 */
	public void paintComponent(Graphics g){
		Rectangle bounds = getBounds();

		// The background and placeholder are painted before super so the text lands on top of
		// them.
		if ((isEditable() || borderVisible) && this._editFocusedBorder != null){
			this._editFocusedBorder.paintBorder(this, g, 0, 0, bounds.width, bounds.height);
		}
		
		// The placeholder shows only while the document is empty, and only on editable fields
		// unless always visible is set.
		if (placeHolder != null && (placeHolderAlwaysVisible || isEditable())
				&& (getTextImpl() == null || getTextImpl().length() == 0)){
			UIUtilities.paintPlaceHolder(g, this, placeHolder, placeHolderColor);
		}
		
		super.paintComponent(g);
	}
	
	public void setBorderVisible(boolean borderVisible){
		this.borderVisible = borderVisible;
	}

	public void setEditable(boolean editable){
		super.setEditable(editable);
		/*
		 * removing shadow on non editable textfields
		 */
		setBorder(editable
						? (isEditor ? editEditorBorder : editBorder)
						: (borderVisible ? lineBorder : emptyBorder));
		updateCursorAndColor();
	}

	/**
	 * Each call adds another click listener, so the link opens once per registered listener.
	 */
	public void setLinkPrefix(String linkPrefix){
		if (linkPrefix == null){
			throw new IllegalArgumentException("install once only");
		}
		this.linkPrefix = linkPrefix;
		
		addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				if (!isEditable()){
					onLinkClicked();
				}
			}
		});
		updateCursorAndColor();
	}

	/*
	 * get the link prefix.
	 */
	public String getLinkPrefix(){
		return linkPrefix;
	}

	protected void onLinkClicked(){
		// Blank text opens nothing. Otherwise the prefix and the formatted value are joined, e.g.
		// "mailto:" + "a@b".
		if (getText() != null && getText().trim().length() > 0){
			Command.openFile(linkPrefix + getText());
		}
	}
	
	private void updateCursorAndColor(){
		if (!isEditable() && linkPrefix != null){
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setForeground(Graphe.LINK_COLOR);
		} else if (isEditable()){
			setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
			setForeground(Graphe.TEXT_COLOR);
		} else {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			setForeground(Graphe.TEXT_COLOR);
		}
	}
	
	/*
	 * set the place holder or null to disable it.
	 */
	public void setPlaceHolder(String placeHolder){
		this.placeHolder = placeHolder;
	}

	/*
	 * get the give place holder, if any, or null
	 */
	public String getPlaceHolder(){
		return this.placeHolder;
	}

	public void setPlaceHolderColor(Color placeHolderColor){
		this.placeHolderColor = placeHolderColor;
	}

	public void setPlaceHolderAlwaysVisible(boolean placeHolderAlwaysVisible){
		this.placeHolderAlwaysVisible = placeHolderAlwaysVisible;
	}

	private class TextLimiter extends DocumentFilter{
		public TextLimiter(){
		}

		public void insertString(FilterBypass fb, int offset, String str, AttributeSet attr)
				throws BadLocationException{
			// Inserts are routed through replace so one length and validity check covers both.
			replace(fb, offset, 0, str, attr);
		}

		/**
		 * In overwrite mode, a single character typed before the end first removes the next
		 * character. E.g. "abc" with caret at 1 and typing "x": "b" is removed, then "x" is
		 * inserted, giving "axc".
		 */
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
				throws BadLocationException{
			/*
			 * replace the char at the current pos instead of inserting
			 */
			if (UIUtilities.getKeyboardModeManager().isReplace() && (text != null) && (text.length() == 1)
					&& (offset != getDocument().getLength())){
				if (length == 0){
					length = 1;
				}
			}
			// The overwritten character counts in length. In the example above: 3 - 1 + 1
			// = 3.
			int newLength = fb.getDocument().getLength() - length + ((text == null) ? 0 : text.length());
			// An edit that would exceed the limit is dropped whole, not truncated. isValid sees
			// only the inserted text.
			if ((newLength <= getMaxLength()) && isValid(text)){
				super.replace(fb, offset, length, text, attrs);
			}
		}
	}

	/**
	 * we filter newLine character in order not to break single line text fields to multi line by a copy/paste
	 * we filt on the top of replaceSelection since replace() only gives you a begin offset. 
	 */
	public void replaceSelection(String content){
		// Only one leading and one trailing newline are stripped, e.g. "\nabc\n" becomes "abc".
		// Inner newlines are kept.
		if (content != null && content.endsWith("\n")){
			content = content.substring(0, content.length() -1);
		}
		if (content != null && content.startsWith("\n")){
			content = content.substring(1);
		}
		super.replaceSelection(content);
	}
}
