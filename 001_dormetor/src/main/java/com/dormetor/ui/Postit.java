/*
 * Floating sticky-note components, each with an editable rich-text area, a tinted background image
 * and a small toolbar for recolouring and closing. A static list and a static container hold every
 * shown post-it. New ones are added to a JFrame's palette layer or to a plain container, brought
 * to the front, and can be dragged. Text edits and moves start a two-second timer, so a
 * PostitListener gets one postitChanged call after activity stops. PostitXmlSyncer writes all
 * post-its as XML and rebuilds or updates them from XML through SAX callbacks.
 */
package com.dormetor.ui;

import com.dormetor.ui.look.MinimalScrollBarUI;
import com.dormetor.ui.text.Text;
import com.dormetor.ui.text.TextDocument;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlSyncer;
import com.dormetor.util.XmlWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Postit extends JComponent implements ActionListener, ColorPickerListener {

  /**
   * Palette for the quick colour swatches; each entry is passed to setColor, which tints the
   * background image with it.
   */
  private static Color[] COLORS = new Color[] {
    new Color(250, 241, 255), new Color(255, 240, 227), new Color(250, 255, 249),
    new Color(250, 253, 238), new Color(241, 246, 255)
  };

  public static interface PostitListener {
    public void postitChanged(Postit p);
    public void postitDestroyed(Postit p);
  }

  /**
   * Registry of shown post-its, filled by displayPostit, written by PostitXmlSyncer.write, and
   * left null until the first post-it is displayed.
   */
  protected static List<Postit> postits;
  /**
   * Default container used for post-its created while loading XML when the syncer has no parent of
   * its own.
   */
  private static Container container;
  protected static Image baseImg = Resources.getImage("img/postit-background.png");
  static Image foregroundImage = Resources.getImage("img/postit-foreground.png");

  // Attributes
  private Image img;
  protected Color color;
  JTextPane text;
  protected TextDocument document;

  JScrollPane scroll;
  JButton closeButton, colorButton, pickButton;
  protected TinyToolBar buttonsPanel;
  private PostitHandler handler;
  private PostitListener listener = null;
  private Timer timer;
  private ColorPicker picker = new ColorPicker(ColorPicker.ColorPickerType.ColorPickerBasic, 100);
  private JPopupMenu wpicker;
  private ColorsPanel colorsPanel;
  private boolean listenerEnabled = true;



  /**
   * Storing the container also attaches every post-it already registered, so post-its loaded
   * earlier appear once a container exists.
   */
  public static void setContainer(final Container frame) {
    container = frame;
    if (postits != null) {
      for (Postit postit : postits) { addToContainer(postit, container); }
    }
  }

  /**
   * On a JFrame the post-it goes into the layered pane's palette layer so it floats over the
   * content; z-order 0 then puts it in front of its siblings.
   */
  private static void addToContainer(Postit postit, Container frame) {
    if (frame instanceof JFrame) {
      ((JFrame)frame).getLayeredPane().add(postit, JLayeredPane.PALETTE_LAYER);
    } else {
      frame.add(postit);
    }
    postit.getParent().setComponentZOrder(postit, 0);
  }

  @Override
  public Dimension getPreferredSize() {
    return new Dimension(baseImg.getWidth(null), baseImg.getHeight(null));
  }

  /**
   * Keeps a point that fits and otherwise picks a random location inside the area; for a 800x600
   * area and a 200x200 image, any x above 600 or y above 400 triggers a random position. The area
   * must be larger than the image, because Random.nextInt needs a positive bound.
   */
  protected static Point getPostitLocation(Container area, Point p) {
    Rectangle bounds = area.getBounds();
    Dimension size = new Dimension(baseImg.getWidth(null), baseImg.getHeight(null));
    if (p.x > bounds.width - size.width || p.y > bounds.height - size.height) {
      p.x = new Random().nextInt(bounds.width - size.width);
      p.y = new Random().nextInt(bounds.height - size.height);
    }
    return p;
  }
  protected static Point getPostitLocation(final Point p) { return getPostitLocation(container, p); }

  public Postit(Container frame) {
    img = baseImg;

    GradientPanel gp = new GradientPanel();
    gp.add(picker);
    wpicker = new JPopupMenu();
    wpicker.setBorder(new MatteBorder(1, 1, 1, 1, Color.black));
    wpicker.add(gp);
    wpicker.pack();
    picker.addColorPickerListener(this);

    text = new JTextPane() {
      public Dimension getPreferredScrollableViewportSize() { return getMinimumSize(); }
    };
    UIUtilities.registerEditionPopupMenu(text);
    document = new TextDocument();
    text.setOpaque(false);
    text.setDocument(document);
    document.registerKeys(text);
    buttonsPanel = new TinyToolBar();
    // The pick button is created through addButton to get its icons, then taken off the toolbar;
    // it reappears only inside the colours panel built by actionPerformed.
    pickButton = buttonsPanel.addButton("img/postit-pick.png", "img/postit-pick-selected.png", "Couleurs supplémentaires...", null);
    buttonsPanel.remove(pickButton);
    colorButton = buttonsPanel.addButton("img/postit-color.png", "img/postit-color-selected.png", "Changer la couleur", this);
    closeButton = buttonsPanel.addButton("img/postit-remove.png", "img/postit-remove-selected.png", "Supprimer", this);
    // Opens the colour-picker popup 15 pixels below the top-left corner of the colour button, in
    // screen coordinates, starting from red.
    pickButton.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        wpicker.setInvoker(pickButton);
        picker.setColor(Color.red);
        Point p = new Point(0, 15);
        SwingUtilities.convertPointToScreen(p, colorButton);
        wpicker.setLocation(p);
        wpicker.setVisible(true);
        wpicker.repaint();
      }
    });


    // The bottom bar draws its children only while the toolbar reports itself displayed.
    JPanel bottom = new JPanel(new BorderLayout()) {
      @Override
      public void paintChildren(Graphics g) {
        if (!buttonsPanel.isDisplayed()) { return; }
        super.paintChildren(g);
      }
    };
    bottom.setOpaque(false);
    bottom.add(buttonsPanel, BorderLayout.EAST);
    setOpaque(false);
    setLayout(new BorderLayout());
    setBorder(new EmptyBorder(38,21,12,10));
    scroll = new JScrollPane(text);
    scroll.setBorder(null);
    scroll.getVerticalScrollBar().setUI(new PostitScrollUI());
    scroll.setOpaque(false);
    scroll.getViewport().setOpaque(false);
    add(scroll, BorderLayout.CENTER);
    add(bottom, BorderLayout.SOUTH);
    Dimension dim = frame != null ? frame.getSize() : new Dimension(0, 0);
    int w = img.getWidth(null), h = img.getHeight(null);
    // Centres the post-it in the frame; for a 800x600 frame and a 200x200 image it lands at (300,
    // 200). With no frame it sits at negative coordinates until moved.
    setBounds((dim.width - w) / 2, (dim.height - h) / 2, w, h);
    doLayout();
    if (frame != null) addToContainer(this, frame);
    // Every press brings the post-it to the front before the drag behaviour runs.
    new Dragger(this, true) {
      public void mousePressed(MouseEvent e) {
        Postit.this.getParent().setComponentZOrder(Postit.this, 0);
        super.mousePressed(e);
      }
    };
    // The toolbar listens to mouse events on the post-it, its text and its scroll bar, and so
    // tracks whether its controls are displayed.
    addMouseListener(buttonsPanel);
    text.addMouseListener(buttonsPanel);
    scroll.getVerticalScrollBar().addMouseListener(buttonsPanel);

    // Cmd-W or Ctrl-W runs the same path as clicking the close button.
    AbstractAction remove = new AbstractAction("remove") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        Postit.this.actionPerformed(new ActionEvent(closeButton, ActionEvent.ACTION_PERFORMED, null));
      }
    };
    getActionMap().put("remove-postit", remove);
    String shortcut = Utilities.isMac() ? "meta W" : "control W";
    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(shortcut), "remove-postit");
  }

  @Override
  public void requestFocus() { text.requestFocus(); }

  /**
   * The handler is created and attached only when moving from no listener to a listener, and
   * detached when set to null, so replacing one listener with another keeps a single handler.
   */
  public void setPostitListener(PostitListener l) {
    if (l == null) {
      if (listener != null) {
        document.removeDocumentListener(handler);
        removeComponentListener(handler);
        handler = null;
      }
      listener = null;
      return;
    }
    if (listener == null) {
      handler = new PostitHandler();
      document.addDocumentListener(handler);
      addComponentListener(handler);
    }
    listener = l;
  }

  /**
   * Debounces changes: each call restarts a two-second one-shot timer, so a burst of typing gives
   * one postitChanged. Calls while listenerEnabled is false are dropped, which is how XML updates
   * avoid reporting themselves.
   */
  protected synchronized void postitChanged() {
    if (!listenerEnabled) { return; }
    if (timer == null) {
      timer = new Timer(2 * 1000, new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          if (listener != null) { listener.postitChanged(Postit.this); }
        }
      });
      timer.setRepeats(false);
    }
    if (timer.isRunning()) { timer.restart(); } else { timer.start(); }
  }

  public TinyToolBar getToolBar() { return buttonsPanel; }

  private static String colorToString(Color color) {
    return UIUtilities.colorToString(color);
  }

  public void setText(String text) {
    document.setText(new Text(text));
    // The caret goes back to the start so the view shows the beginning of the new text.
    this.text.setCaretPosition(0);
  }

  /**
   * Returns the document's XML form of the text, or an empty string when the document holds none.
   */
  public String getText() {
    if (document.getText() != null) { return document.getText().getXmlText(); }
    return "";
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Closing hides the post-it, drops it from the registry so it is no longer written to XML, and
    // tells the listener.
    if (e.getSource() == closeButton) {
      setVisible(false);
      if (postits != null) postits.remove(this);
      if (listener != null) listener.postitDestroyed(this);
    } else if (e.getSource() == colorButton) {
      // The colours panel is built on first use, holds the swatches plus the pick button, sits
      // first in the toolbar and starts hidden; each click then toggles it.
      if (colorsPanel == null) {
        colorsPanel = new ColorsPanel(this);
        colorsPanel.add(pickButton);
        buttonsPanel.add(colorsPanel, 0);
        colorsPanel.setVisible(false);
      }
      colorsPanel.setVisible(!colorsPanel.isVisible());
    }
  }

  @Override
  public void paintComponent(Graphics g) {
    g.drawImage(img, 0, 0, null);
    g.drawImage(foregroundImage, 0, 0, null);
  }


  /**
   * Writes all registered post-its under a postits element, and reads postit elements back. Built
   * with a Postit it updates that note; built with a container it creates notes there; with
   * neither it creates them in the shared container.
   */
  public static class PostitXmlSyncer extends XmlSyncer {

    private Postit postit;
    private StringBuffer buffer;
    private Container parent;

    public PostitXmlSyncer() { this(null); }
    public PostitXmlSyncer(Postit postit) { this.postit = postit; }
    public PostitXmlSyncer(Container frame) { parent = frame; }


    @Override
    public String getElementName() { return "postits"; }

    @Override
    public void write(XmlWriter writer) {
      if (postits != null) {
        writer.open("postits");
        for(Postit postit : postits) { postit.toXml(writer); }
        writer.close("postits");
      }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
      if (qName.equals("postit")) {
        // x and y are parsed for every postit element but only applied to a newly created note, so
        // updating an existing one keeps its position.
        int x = Integer.parseInt(atts.getValue("x"));
        int y = Integer.parseInt(atts.getValue("y"));
        if (postit == null) {
          postit = displayPostit(parent == null ? container : parent, false);
          postit.setLocation(x, y);
        }
        if (atts.getValue("color") != null) {
          Color color = Resources.parseColor(atts.getValue("color"));
          postit.setColor(color);
        }
        // A fresh buffer starts collecting character data until the matching end element.
        buffer = new StringBuffer();
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (buffer != null) { buffer.append(ch, start, length); }
    }

    @Override
    public void endElement(String namespaceURI, String localName,String qName) {
      if (qName.equals("postit")) {
        postit.setText(buffer.toString());
        buffer = null;
        // Without a parent the syncer forgets the note after each element, so the next postit
        // element creates a new one; with a parent it keeps the note so createPostitFromXml can
        // return it.
        if (parent == null) { postit = null; }
      } else {
        super.endElement(namespaceURI, localName, qName);
      }
    }
  }

  public String getXmlString() {
    StringWriter w = new StringWriter();
    XmlWriter xml = new XmlWriter(new PrintWriter(w));
    toXml(xml);
    xml.close();
    return w.toString();
  }

  /**
   * The colour attribute is built only when a colour has been set; x and y always come from the
   * current location.
   */
  public void toXml(XmlWriter writer) {
    XmlWriter.Attribute catt = null;
    if (color != null) { catt = new XmlWriter.Attribute("color", colorToString(color)); }
    writer.add("postit", getText(),
      new XmlWriter.Attribute("x", String.valueOf(getX())),
      new XmlWriter.Attribute("y", String.valueOf(getY())), catt
    );
  }

  public Color getColor() { return color; }

  /**
   * Tints the base background through ColorFilter into a new image, flushing the previous tinted
   * image but never the shared base, repaints at once and reports the change.
   */
  public void setColor(Color color) {
    this.color = color;
    ImageFilter filter = new ColorFilter(color);
    FilteredImageSource filteredSrc =  new FilteredImageSource(baseImg.getSource(), filter);
    if (img != baseImg) { img.flush(); img = null; }
    img = Toolkit.getDefaultToolkit().createImage(filteredSrc);
    Resources.loadImage(img);
    repaint();
    paintImmediately(getBounds());
    postitChanged();
  }

  @Override
  public void colorPicked(Color color) { setColor(color); }

  public static Postit displayPostit(Container frame, boolean requestFocus) {
    Postit postit = new Postit(frame);
    displayPostit(frame, postit, requestFocus);
    return postit;
  }

  public static Postit displayPostit(Container frame, Postit postit, boolean requestFocus) {
    if (postits == null) postits = new ArrayList<Postit>();
    postits.add(postit);
    if (requestFocus) postit.text.requestFocus();
    return postit;
  }

  /**
   * Parsing creates the note through displayPostit, which registers it; removing it afterwards
   * returns a note that is not in the registry.
   */
  public static Postit createPostitFromXml(Container frame, String xml) throws Exception {
    PostitXmlSyncer syncer = new PostitXmlSyncer(frame);
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // External entities are not needed to read post-it data
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser parser = factory.newSAXParser();
    XMLReader xmlReader = parser.getXMLReader();
    xmlReader.setContentHandler(syncer);
    StringReader input = new StringReader(xml);
    xmlReader.parse(new InputSource(input));
    input.close();
    postits.remove(syncer.postit);
    return syncer.postit;
  }

  public static void updatePostitFromXml(Postit postit, String xml) throws Exception {
    // Change notifications are off during the update and turned back on in finally, even when
    // parsing fails.
    postit.setListenerEnabled(false);
    try {
    PostitXmlSyncer syncer = new PostitXmlSyncer(postit);
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // External entities are not needed to read post-it data
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser parser = factory.newSAXParser();
    XMLReader xmlReader = parser.getXMLReader();
    xmlReader.setContentHandler(syncer);
    StringReader input = new StringReader(xml);
    xmlReader.parse(new InputSource(input));
    input.close();
    } finally {
      postit.setListenerEnabled(true);
    }
  }

  private void setListenerEnabled(boolean b) { listenerEnabled = b; }

  private class PostitScrollUI extends MinimalScrollBarUI {

    public PostitScrollUI() { super(false); }

    @Override
    protected void paintThumb(final Graphics g, final JComponent c, final Rectangle thumbBounds) {
      // The scroll thumb is hidden while the toolbar is not displayed.
      if (!buttonsPanel.isDisplayed()) { return; }
      super.paintThumb(g, c, thumbBounds);
    }
  }

  /**
   * Text edits and moves reach postitChanged; hide, show and resize are ignored.
   */
  private class PostitHandler implements DocumentListener, ComponentListener {

    @Override
    public void changedUpdate(DocumentEvent e) { postitChanged(); }

    @Override
    public void insertUpdate(DocumentEvent e) { postitChanged(); }

    @Override
    public void removeUpdate(DocumentEvent e) { postitChanged(); }


    @Override
    public void componentHidden(ComponentEvent e) { }

    @Override
    public void componentMoved(ComponentEvent e) { postitChanged(); }

    @Override
    public void componentResized(ComponentEvent e) { }

    @Override
    public void componentShown(ComponentEvent e) { }
  }

  private class ColorsPanel extends JPanel {
    public ColorsPanel(Postit postit) {
      super(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 0));
      setOpaque(false);
      for (int i = 0; i < COLORS.length; i++) {
        Color color = COLORS[i];
        // Each swatch shows a fixed yellow filtered through its palette colour, while a click
        // passes the plain palette colour to setColor.
        ColorPicker.ColorPanel panel = new ColorPicker.ColorPanel(new Dimension(12, 12), ColorFilter.filter(new Color(244, 236, 128), COLORS[i])) {
          @Override
          public boolean isFocusTraversable() { return true; }
        };
        panel.addMouseListener(buttonsPanel);
        panel.addMouseListener(new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) { Postit.this.setColor(color); }
        });
        add(panel);
      }
    }
  }

  /**
   * Resets the borders after a look-and-feel change, which can install its own; the null checks
   * cover calls made before the fields are assigned.
   */
  @Override
  public void updateUI() {
    super.updateUI();
    setBorder(new EmptyBorder(38,21,12,10));
    if (scroll != null) scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
    if (text != null) text.setBorder(new EmptyBorder(0, 0, 0, 0));
  }
}
