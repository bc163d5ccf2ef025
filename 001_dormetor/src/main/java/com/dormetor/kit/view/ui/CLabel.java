/*
 * A Swing label whose font and colour follow a style (label, title, small title, value) and a
 * state (normal, mandatory, error, default), unless a set real font overrides the style font.
 * updateFontAndColor applies both and is rerun by the setters and by updateUI. On top of that the
 * label can fill a paint behind its text, fix its preferred width or height, and subtract padding
 * from its insets. It can also show a help icon with tooltips, shrink its font to fit, and export
 * a placeholder for a bound field when dragged.
 */
package com.dormetor.kit.view.ui;

import com.dormetor.kit.model.CField;
import com.dormetor.ui.Baseline;
import com.dormetor.ui.DndManager;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.text.Document;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

public class CLabel extends JLabel implements Baseline {

  public static enum CLabelState {
    NORMAL, MANDATORY, ERROR, DEFAULT
  };

  public static enum CLabelStyle {
    LABEL, TITLE, SMALL_TITLE, VALUE
  };

  /**
   * Starts null, which updateFontAndColor treats like DEFAULT by leaving the foreground as it is.
   */
  private CLabelState state;
  private CField field;
  private CLabelStyle style = CLabelStyle.LABEL;
  /**
   * When set, replaces the style font in updateFontAndColor.
   */
  private Font realFont;
  /**
   * -1 means the computed preferred size is kept in that dimension.
   */
  private int fixedWidth = -1, fixedHeight = -1;
  private Paint backgroundPaint;
  private Insets padding;
  /**
   * -1 turns off shrinking in getAdaptedFont.
   */
  private int minFontSize = -1;
  public CLabel() {
    this((String) null);
  }

  public CLabel(final CLabelStyle style) {
    this(null, style);
  }

  public CLabel(final String text) {
    this(text, CLabelStyle.LABEL);
  }

  public CLabel(final String text, final int align) {
    this(text, CLabelStyle.LABEL);
    setHorizontalAlignment(align);
  }
  
  public CLabel(final CLabelStyle style,final int align) {
    this(null, style);
    setHorizontalAlignment(align);
  }

  public CLabel(final String text, final CLabelStyle style) {
    this(text, null, style);

  }

  public CLabel(final String text, final Icon icon, final CLabelStyle style) {
    // An icon without text is centred; every other case is left-aligned.
    super(text, icon, icon != null && text == null ? JLabel.CENTER : JLabel.LEFT);
    setStyle(style);
    setOpaque(false);
    updateFontAndColor();
  }
  /**
   * The drag payload is getDragText() as a plain string, and the drag image comes from
   * createDragImage.
   */
  public void enableDrag() {
    DndManager.registerDragSupport(this, new DndManager.DragSupport() {
      @Override
      public Image getDragImage(final Point offset) {
        return createDragImage();
      }

      @Override
      public Transferable getTransferable() {
        return new DndManager.BasicTransferable(DataFlavor.stringFlavor) {
          @Override
          public Object getData() {
            return CLabel.this.getDragText();
          }
        };
      }
      
      @Override
      public boolean startDrag() {
        return true;
      }
    });

  }
  public Font getRealFont() {
    return realFont;
  }
  /**
   * Keeps a separate Font at the same size as the override; a null font leaves realFont unchanged
   * and only reaches super.setFont.
   */
  public void setRealFont(Font font) {
    if (font!=null) {
      realFont = font.deriveFont((float)font.getSize());
      updateFontAndColor();
    }
    super.setFont(font);
  }
  
  /**
   * Fills the area inside the insets before the text is painted; because getInsets subtracts
   * padding, a positive padding widens this filled area.
   */
  public void paintComponent(Graphics g) {
    if (backgroundPaint!=null) {
      ((Graphics2D)g).setPaint(backgroundPaint);
      Rectangle r = getBounds();
      Insets insets = getInsets();
      r.x = insets.left;
      r.y = insets.top;
      r.width-=(insets.left+insets.right);
      r.height-=(insets.top+insets.bottom);
      g.fillRect(r.x, r.y, r.width, r.height);
    }
    super.paintComponent(g);
  }
  /**
   * A non-null tooltip also shows the contextual help icon after the text, 1 pixel away; clearing
   * the tooltip removes whatever icon the label had.
   */
  public void setToolTipText(String text) {
    super.setToolTipText(text);
    if (text!=null) {
      setIcon(UIUtilities.createContextualHelpIcon());
      setHorizontalTextPosition(JLabel.LEFT);
      setIconTextGap(1);
    } else {
      setIcon(null);
    }
  }
  public void setBackgroundPaint(Paint backgroundPaint) {
    this.backgroundPaint = backgroundPaint;
  }

  /**
   * Paints a fresh label with this text and alignment at the current size, so the image uses the
   * default LABEL style rather than this label's style or state. The label needs a positive width
   * and height, which BufferedImage requires.
   */
  private Image createDragImage() {
    CLabel dummy = new CLabel(getText());
    dummy.setHorizontalAlignment(getHorizontalAlignment());
    Dimension dim = getSize();
    dummy.setSize(dim);
    BufferedImage img = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
    Graphics g = img.getGraphics();
    dummy.paint(g);
    g.dispose();
    return img;
  }
  public void setStyle(CLabelStyle style) {
    this.style = style;
    updateFontAndColor();
  }

  /**
   * Also runs from JLabel's constructor through updateUI, before this class's field initializers,
   * so on that first call style is still null and the else branch sets LABEL_FONT.
   */
  private void updateFontAndColor() {
    if (realFont != null) {
      setFont(realFont);
    } else if (style != null) {
      // LABEL uses LABEL_FONT, VALUE its plain variant, and TITLE and SMALL_TITLE use TITLE_FONT;
      // SMALL_TITLE then takes 2 points off, e.g. 14 becomes 12.
      setFont(style == CLabelStyle.LABEL ? Graphe.LABEL_FONT : (style == CLabelStyle.VALUE ? Graphe.LABEL_FONT.deriveFont(Font.PLAIN) : Graphe.TITLE_FONT));
      if (style == CLabelStyle.SMALL_TITLE) {
        setFont(Graphe.TITLE_FONT.deriveFont(Graphe.TITLE_FONT.getSize() - 2f));
      }
    } else {
      setFont(Graphe.LABEL_FONT);
    }
    if (state == CLabelState.MANDATORY) {
      setForeground(Graphe.LABEL_COLOR.darker().darker());
    } else if (state == CLabelState.ERROR) {
      setForeground(Graphe.ERROR_COLOR);
    } else if (state == CLabelState.NORMAL) {
      setForeground(style == CLabelStyle.LABEL ? Graphe.LABEL_COLOR : (style == CLabelStyle.VALUE ? Graphe.TEXT_COLOR : Graphe.TITLE_COLOR));
    } else {
      // A null or DEFAULT state keeps the current foreground.
      setForeground(getForeground());
    }
    revalidate();
    repaint();
  }
  /**
   * A bound field exports a placeholder built from the class and field ids: class 'Person' and
   * field 'name' give '${Person_name}'.
   */
  public String getDragText() {
    if (field != null) {
      return "${" + field.getCClass().getId() + "_" + field.getId() + "}";
    }
    return getText();
  }
  /**
   * Binding a field turns dragging on.
   */
  public void setField(CField field) {
    this.field = field;
    enableDrag();
  }
  public CField getField() {
    return field;
  }
  /**
   * Top inset plus the font's maximum ascent, so labels line up on their text baseline.
   */
  @Override
  public int getBaseline() {
    FontMetrics fm = getFontMetrics(getFont());
    return getInsets().top + fm.getMaxAscent();
  }
  public CLabelState getState() {
    return state;
  }
  /**
   * Skips the refresh when the state is unchanged.
   */
  public void setState(CLabelState state) {
    if (this.state == state) {
      return;
    }
    this.state = state;
    updateFontAndColor();
  }

  /**
   * Reapplies this label's font and colour after a look-and-feel change resets them.
   */
  @Override
  public void updateUI() {
    super.updateUI();
    updateFontAndColor();
  }
  
  /**
   * Shrinks realFont, or the label's font when none is set, one point at a time while the base
   * text is wider than the label. Returns that font unchanged when there is no text or
   * minFontSize is -1.
   */
  public Font getAdaptedFont() {
    Font f = realFont != null ? realFont : getFont();
    if (getText()==null) {
      return f;
    }
    if (minFontSize==-1) {
      return f;
    }
    String text = getBaseText();
    FontMetrics fm = getFontMetrics(f);
    // Stops at minFontSize even if the text still overflows: text 120 px wide in a 100 px label at
    // 12 pt with minimum 9 tries 11, 10 and 9, then returns the 9 pt font.
    while (fm.stringWidth(text)>getWidth() && f.getSize()>minFontSize) {
      f=f.deriveFont(f.getSize()-1f);
      fm = getFontMetrics(f);
    }
    return f;
  }

  public void setMinFontSize(int minFontSize) {
    this.minFontSize = minFontSize;
  }
  public int getMinFontSize() {
    return minFontSize;
  }

  /**
   * Swing keeps the rendered HTML view under the 'html' client property, and reading its document
   * yields plain text so tags are not measured. Without such a view, or on any exception, the raw
   * text is returned.
   */
  private String getBaseText() {
    try {
      View view = (View)getClientProperty("html");
      if (view!=null) {
        Document d = view.getDocument();
        if (d instanceof StyledDocument) {
          final StyledDocument doc = (StyledDocument)d;
          return doc.getText(0, doc.getLength());
        }
      } 
    } catch (Exception e) {
      e.printStackTrace();
    }
    return getText();
  }
  private static Image contextualImage = Resources.getImage("img/contextualHelp.png");

  /**
   * Each fixed dimension other than -1 replaces the computed one.
   */
  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    if (fixedWidth != -1)
      d.width = fixedWidth;
    if (fixedHeight != -1)
      d.height = fixedHeight;
    return d;
  }
  public int getFixedWidth() {
    return fixedWidth;
  }
  public void setFixedWidth(int fixedWidth) {
    this.fixedWidth = fixedWidth;
  }
  public int getFixedHeight() {
    return fixedHeight;
  }
  public void setFixedHeight(int fixedHeight) {
    this.fixedHeight = fixedHeight;
  }
  
  public void setPadding(Insets padding) {
    this.padding = padding;
  }
  
  /**
   * Subtracts padding from the border insets, so padding shrinks the inset space: a top inset of 5
   * with padding.top 3 gives 2.
   */
  public Insets getInsets() {
    Insets insets = super.getInsets();
    if (padding!=null) {
      insets.top-=padding.top;
      insets.left-=padding.left;
      insets.bottom-=padding.bottom;
      insets.right-=padding.right;
    }
    return insets;
  }
}
