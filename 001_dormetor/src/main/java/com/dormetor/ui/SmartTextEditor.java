/*
 * Wraps a JTextPane showing a TextDocument in a scroll pane, with a row of six style toggle
 * buttons above it that track the style at the caret. Each document change revalidates and
 * repaints the panel, and also calls save, which restarts one non-repeating two-second timer. When
 * that timer fires, the document's current XML text goes to saveDelayed, an empty hook that
 * subclasses override, so a burst of edits produces a single save. setEditable switches the pane,
 * the buttons, the toolbar's presence and the border together. The preferred height comes from
 * rowCount times the row height, and a custom editor kit draws runs carrying a "link" attribute
 * underlined.
 */
package com.dormetor.ui;

import com.dormetor.ui.look.UnderlineToggleButtonUI;
import com.dormetor.ui.text.Text;
import com.dormetor.ui.text.TextDocument;
import com.dormetor.ui.text.TextStyle;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Editeur de texte 'intelligent':
 * - raccourcis clavier (ctrl-b, ctrl-i, ...)
 * - toolbar contextuelle (selon le contexte)
 *
 */
public class SmartTextEditor extends JPanel {

	private JTextPane pane;
	private JScrollPane scroll;
	private SmartTextFormatter formatter;
	private boolean editable = true;
	private TextDocument doc;
	/**
	 * Cached line height in pixels, where 0 means not yet measured; getRowHeight fills it on first
	 * use and never measures again, even if the font changes later.
	 */
	private int rowHeight;
	/**
	 * Shown while editable; basicBorder is an empty border with the same left, bottom and right
	 * insets but no top inset, and it replaces this one in read-only mode.
	 */
	private Border editBorder;
	private Border basicBorder;
	private int rowCount=4;
	/**
	 * A single debounce timer, created on the first save call and reused for every later one.
	 */
	private Timer timer;

	
	public SmartTextEditor(boolean scrollable) {
		this("",scrollable);
	}
	
	public SmartTextEditor(String text) {
		this(text,true);
	}
	
	public SmartTextEditor() {
		this("",true);
	}
	
	/**
	 * With scrollable false, the pane asks for at least rowCount rows and grows with its content;
	 * with true, ScrollableTextPane fixes the height at rowCount rows and the scroll pane scrolls
	 * the rest.
	 */
	public SmartTextEditor(String text, boolean scrollable) {
		
		setOpaque(false);
		
		if(scrollable) {
			pane = new ScrollableTextPane();
		} else {
			pane = new JTextPane() {

				@Override
				public boolean getScrollableTracksViewportWidth() {
					return true;
				}

				@Override
				public boolean getScrollableTracksViewportHeight() {
					return false;
				}
				
				
				public Dimension getPreferredSize() {
					Dimension d = super.getPreferredSize();
					// Example: a 15-pixel row and rowCount 4 give at least 60 pixels even for
					// empty text, while longer text keeps its larger natural height.
					d.height = Math.max(d.height, getRowHeight()*rowCount);
					return d;
				};

				@Override
				public Dimension getPreferredScrollableViewportSize() {
					return getPreferredSize();
				}
			};
		}
		pane.setDragEnabled(true);
		pane.setSelectionColor(Graphe.SELECTED_COLOR);
		pane.setFont(Graphe.TEXT_FONT);
		UIUtilities.registerEditionPopupMenu(pane);
		doc = new TextDocument();
		// The initial text is set before either listener is attached, so loading it neither
		// triggers a save nor a relayout.
		doc.setText(new Text(text));
		// Revalidates on every edit so the non-scrolling variant's preferred height follows the
		// text length.
		doc.addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				revalidate();
				repaint();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				revalidate();
				repaint();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				revalidate();
				repaint();
			}
		});
		SmartEditorKit kit = new SmartEditorKit();
		// The kit must be set before the document: JEditorPane.setEditorKit installs the kit's own
		// default document, which would replace doc if the order were reversed.
		pane.setEditorKit(kit);
		pane.setDocument(doc);
		doc.registerKeys(pane);
		pane.setOpaque(false);
		pane.setBorder(new EmptyBorder(2,2,2,2));

		// Routes every change to save. A null Text skips saving, and any exception is printed and
		// swallowed so it does not propagate into the document mutation.
		DocumentListener listener = new DocumentListener() {

		    @Override
			public void changedUpdate(DocumentEvent e) {
		        updateInfo();
		    }

		    @Override
			public void insertUpdate(DocumentEvent e) {
		        updateInfo();
		    }

		    @Override
			public void removeUpdate(DocumentEvent e) {
		        updateInfo();
		    }

		    private void updateInfo() {
		    	try {
		    		Text t = doc.getText();	    		
		    		if(t != null) {				    			
				        save(t.getXmlText());
		    		} 		    			
		    	} catch (Exception e) {
		    		e.printStackTrace();
				}
		    }
		};
		pane.getDocument().addDocumentListener(listener);
		
		
		scroll = new JScrollPane(pane);
		scroll.addMouseWheelListener(new ScrollPaneMouseWheelListener(scroll));
		if(Graphe.FLAT) {			
			editBorder = Graphe.getRoundBorder();
		} else {
			editBorder = Graphe.BIG_SHADOW_BORDER;
		}
		Insets binsets = editBorder.getBorderInsets(scroll);
		// Built from editBorder's insets as measured on the scroll pane, so both borders keep the
		// same side and bottom spacing.
		basicBorder = new EmptyBorder(0,binsets.left,binsets.bottom,binsets.right);
		// Under the native Mac look and feel the Aqua inset border is used and the viewport keeps
		// its default background; setEditable later still swaps in editBorder or basicBorder.
		if(UIManager.getLookAndFeel().isNativeLookAndFeel() && Utilities.isMac()) {
			scroll.setBorder(UIManager.getBorder("InsetBorder.aquaVariant") );
		} else {
			scroll.setBorder(editBorder);
			scroll.getViewport().setBackground(Color.white);
			scroll.getViewport().setOpaque(true);
			scroll.setOpaque(false);
		}
		// A click in the viewport area outside the pane, for example below short text, still gives
		// the pane focus.
		scroll.getViewport().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				pane.requestFocus();
			}
		});
		formatter = new SmartTextFormatter();
		formatter.setBorder(new EmptyBorder(0, 0, 2, 0));
		// Registers the formatter as the pane's caret listener so the buttons follow the caret.
		formatter.setTextPane(pane);
		setLayout(new BorderLayout(0, 0));
		add(formatter,BorderLayout.NORTH);
		add(scroll,BorderLayout.CENTER);
		
		pane.addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseDragged(MouseEvent e) {
			}
			@Override
			public void mouseMoved(MouseEvent e) {
			}
		});
		
		
	}

	/**
	 * Only stores the count; the new height applies at the next layout pass, since nothing here
	 * revalidates.
	 */
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}
	
	public void setFormatterVisible(boolean visible) {
		
		// The parent check keeps the toolbar from being added twice or removed when absent.
		if(visible && formatter.getParent() == null) {
			add(formatter, BorderLayout.NORTH);
		} else if(!visible && formatter.getParent() != null) {
			remove(formatter);
		}
		
	}
	
	public void setFlat() {
		
		scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		formatter.setFlat();
		pane.setOpaque(false);
		
	}
	
	protected int getRowHeight() {
		if(rowHeight==0) {
			// Measures this panel's font, not the text pane's TEXT_FONT.
			FontMetrics metrics = getFontMetrics(getFont());
			rowHeight = metrics.getHeight();
		}
		return rowHeight;
	}
	
	
	public TextDocument getDocument() {
		return doc;
	}
	
	public void setTopRightComponent(Component c) {
		// The glue pushes c to the far right of the toolbar; each call adds another glue.
		formatter.add(Box.createHorizontalGlue(), JLayout.FILL);
		formatter.add(c);
	}

	public SmartTextFormatter getFormatter() {
		return formatter;
	}

	
	/**
	 * Enregistre le contenu du document via saveDelayed, 2 secondes après la dernière modification.
	 */
	public void save(String text) {
		
		// Each call starts or restarts the 2000 ms countdown, and the text is read again from doc
		// when it fires. Example: edits at 0, 1.5 and 3 seconds produce a single saveDelayed call
		// at about 5 seconds.
		if(timer==null) {
			timer = new Timer(2000,new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Text t = doc.getText();	    		
					// A document with no Text is reported as null.
					saveDelayed(t==null?null:t.getXmlText());
				}
			});
			timer.setRepeats(false);
		}
		
		if(timer.isRunning()) {
			// restart discards the pending countdown and begins a fresh one.
			timer.restart();
		} else {
			timer.start();
		}
		
	}
	
	/**
	 * Doit être implementé ou offrir d'écouter le changement dans le document pour
	 * enregistrer le texte renvoyé ici n'importe quand.
	 */
	public void saveDelayed(String text) {
		
	}

	public void setEditable(boolean editable) {
		// An unchanged value returns early, so the toolbar and border are only swapped on a real
		// change.
		if(this.editable == editable) {
			return;
		}
		this.editable = editable;
		pane.setEditable(editable);	
		formatter.setEditable(editable);
		// This adds the toolbar back when editable becomes true, even if
		// setFormatterVisible(false) had hidden it.
		toggleButtons(editable);
		scroll.setBorder(editable?editBorder:basicBorder);
		revalidate();
	}

	protected void toggleButtons(boolean editable) {
		if(editable) {
			add(formatter,BorderLayout.NORTH);
		} else {
			remove(formatter);
		}
	}

	public boolean isEditable() {
		return editable;
	}
	
	public void setText(String text) {		
		doc.setText(new Text(text));
	}

	public JTextPane getTextPane() {
		return pane;
	}
	
	public JScrollPane getScroll() {
		return scroll;
	}

	public SegmentGroup getSegmentGroup() {
		// Segments 0 to 5 are bold, italic, underline, emphasis, strike-through and link, in that
		// order.
		return formatter.group;
	}
	
	public String getText() {
		Text text = doc.getText();
		return text==null?null:text.getXmlText();
	}
	
	/**
	 * Tracks the viewport width so lines wrap, and its fixed height makes the scroll bar appear
	 * once the text is taller. A unit step is a tenth of the visible height and a block step is a
	 * full page; for example, 200 visible pixels give 20 and 200.
	 */
	public class ScrollableTextPane extends JTextPane implements Scrollable {
		
		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return visibleRect.height/10;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return visibleRect.height;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}

		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			// Replaces the height outright, unlike the non-scrolling pane's Math.max, so the
			// content never enlarges it.
			d.height = getRowHeight()*rowCount;
			return d;
		};

	}
	
	
	public static class SmartEditorKit extends StyledEditorKit {

		/**
		 * One factory instance is shared by every kit.
		 */
		private static final SmartViewFactory defaultFactory = new SmartViewFactory();

		public ViewFactory getViewFactory() {
			return defaultFactory;
		}
		
	}
	
	static class SmartViewFactory implements ViewFactory {

		public View create(Element elem) {
			// Any element carrying a "link" attribute gets LinkLabelView, whatever its kind. Other
			// elements follow the standard mapping, and unknown names fall back to LabelView.
			if(elem.getAttributes().getAttribute("link") != null) {
				return new LinkLabelView(elem);
			}
			String kind = elem.getName();
			if (kind != null) {
				if (kind.equals(AbstractDocument.ContentElementName)) {
					return new LabelView(elem);
				} else if (kind.equals(AbstractDocument.ParagraphElementName)) {
					return new ParagraphView(elem);
				} else if (kind.equals(AbstractDocument.SectionElementName)) {
					return new BoxView(elem, View.Y_AXIS);
				} else if (kind.equals(StyleConstants.ComponentElementName)) {
					return new ComponentView(elem);
				} else if (kind.equals(StyleConstants.IconElementName)) {
					return new IconView(elem);
				}
			}
			// default to text display
			return new LabelView(elem);
		}
	}


	/**
	 * Always draws underlined and in LABEL_COLOR, overriding the element's own attributes.
	 */
	private static class LinkLabelView extends LabelView {

		public LinkLabelView(Element element) {
			super(element);
		}
		
		public boolean isUnderline() {
			return true;
		}
		
		public Color getForeground() {
			return Graphe.LABEL_COLOR;
		}
	}


	public void setEmphasisColor(Color color) {
		// emphasisAction is reached through the class, so it is shared, and the new colour affects
		// every editor that uses it. The emphasis button label is then recoloured to match.
		TextDocument.emphasisAction.setColor(color);
		String c = UIUtilities.colorToHex(color);
		formatter.group.setSegmentText(3,"<html><font color=\""+c+"\">E</font></html>");	
	}
	
	
	public static class SmartTextFormatter extends JPanel implements CaretListener {
		
		SegmentGroup group;
		JTextPane pane;
		
		public SmartTextFormatter() {
			
			setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 3));
			setOpaque(false);
			group = new SegmentGroup(6,false);
			group.setMargin(new Insets(2, 8, 2, 8));
			// Bold uses Swing's own BoldAction, while the other five use TextDocument's shared
			// actions.
			group.getSegment(0).setAction(new StyledEditorKit.BoldAction());
			group.getSegment(1).setAction(TextDocument.italicAction);
			group.getSegment(2).setAction(TextDocument.underlineAction);
			group.getSegment(3).setAction(TextDocument.emphasisAction);
			group.getSegment(4).setAction(TextDocument.strikeThroughAction);
			group.getSegment(5).setAction(TextDocument.linkAction);
			
			group.setSegmentText(0, "<html><b>G</b></html>");
			group.setSegmentText(1, "<html><i>I</i></html>");	
			group.setSegmentText(2, "<html><u>S</u></html>");
			// This initial label colour is overwritten by setEmphasisColor.
			group.setSegmentText(3, "<html><font color=\"0000FF\">E</font></html>");
			group.setSegmentText(4, "<html><s>B</s></html>");
			group.setSegmentText(5, "<html>link</html>");
			
			add(group);
			
		}
		
		public void setEditable(boolean editable) {
			group.setEnabled(editable);
		}
		

		public void setTextPane(JTextPane pane) {
			
			// Detaching from the previous pane means only one pane drives the buttons at a time.
			if(this.pane != null) {
				this.pane.removeCaretListener(this);
			}
			
			this.pane = pane;
			pane.addCaretListener(this);
			
		}

		
		public void setFlat() {
			group.setButtonUI(new UnderlineToggleButtonUI(Graphe.SELECTED_COLOR, Graphe.SELECTED_LIGHT_COLOR, false));
			group.setFont(group.getFont().deriveFont(10f));
		}
		
		public void caretUpdate(CaretEvent e) {
		
			// met à jour l'état des boutons selon le style à la position du curseur
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Runs later so that StyledEditorKit's own caret listener has already
					// refreshed the input attributes for the new caret position, whatever order
					// the listeners run in.
					StyledEditorKit kit = ((StyledEditorKit)pane.getEditorKit());
					MutableAttributeSet attr = kit.getInputAttributes();
					// If no style is found, every button is deselected.
					TextStyle st = TextDocument.getStyle(attr);
					group.getSegment(0).setSelected(st!=null && st.is(TextStyle.BoldStyle.class));
					group.getSegment(1).setSelected(st!=null && st.is(TextStyle.ItalicStyle.class));
					group.getSegment(2).setSelected(st!=null && st.is(TextStyle.UnderlineStyle.class));
					group.getSegment(3).setSelected(st!=null && st.is(TextStyle.EmphasisStyle.class));
					group.getSegment(4).setSelected(st!=null && st.is(TextStyle.StrikeThroughStyle.class));
					group.getSegment(5).setSelected(st!=null && st.is(TextStyle.LinkStyle.class));
				}
			});
			
		}
		
		
		
	}
	
	
	
}
