/*
 * Builds a Swing color chooser whose pickable surfaces are panels that paint into an offscreen
 * image, so a click or drag reads back the exact pixel under the pointer. Mouse events from every
 * surface come to this class, which dispatches on the event source and funnels each pick through
 * setMainColor, updateNoAlpha or updateAlpha into updateColor. updateColor is the only place that
 * assigns the current color, refreshes the preview, fields and slider, and notifies listeners.
 * Sample swatch colors live in a static array shared by every picker instance.
 */
package com.dormetor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.border.DropShadowBorder;

public class ColorPicker extends JPanel implements MouseListener, MouseMotionListener {
	/**
	 * Both ColorPickerBasic and ColorPickerAllInOne use the single gradient panel; Basic also
	 * omits the samples, alpha slider, r/g/b/a fields and border.
	 */
	public enum ColorPickerType {
		ColorPickerBasic,		// Only the color range rendered in a gradient image
		ColorPickerAllInOne,	// The basic colors along with all the color range rendered in a gradient image
		ColorPickerSplitted		// The basic color range in a different panel and lightness range bar in current color
	};
	// Sizes for Preview, Color, and Light, panels
	public static int SIZE = 50;
	
	// Predefined colors
	public static int SAMPLES = 10;
	
	/**
	 * Halved to give a 2-pixel gap between sample swatches.
	 */
	public static int GAP = 4;
	
	/**
	 * Only slots 0 and 1 are preset; null slots are empty swatches. Delete and double-click write
	 * into this array, so new pickers start with the swatches that earlier ones stored.
	 */
	public static Color[] colors = new Color[SAMPLES];
	static {
		colors[0] = Color.black;
		colors[1] = Color.white;
	}
		
	// Predefined color samples
	private ColorPanel[] samples = new ColorPanel[SAMPLES];
	
	// Current color preview
	private ColorPanel sample;
	
	// All colors panel
	private AllColorsPanel allColorsPanel;
	
	// Basic color chooser
	private DominentPanel dominentPanel;
	
	// Lightness color chooser
	private LightPanel lightPanel;
	
	// Alpha slider
	private JSlider alphaSlider;
	
	// Color fields
	private ColorField redField;
	private ColorField greenField;
	private ColorField blueField;
	private ColorField alphaField;
	
	private Color color;
	
	/**
	 * Created on first add and dropped again when the last listener is removed, so null means no
	 * listeners.
	 */
	private Vector listeners;
	
	public ColorPicker() {
		this(ColorPickerType.ColorPickerAllInOne, SIZE);
	}
	
	public ColorPicker(ColorPickerType type, int size) {
		// All in one picker (basic & light range in same panel)
		boolean allInOne = type == ColorPickerType.ColorPickerAllInOne || type == ColorPickerType.ColorPickerBasic;
		if (allInOne) {
			// Integer division: with size 50 the panel is 100 wide and 50/3=16, 16*2+4=36 high.
			this.allColorsPanel = new AllColorsPanel(new Dimension(size * 2, size / 3 * 2 + 4));
		}
		// Splitted picker (basic color range in one panel & lightness range in another panel)
		else {
			this.dominentPanel = new DominentPanel(new Dimension(size * 2, size / 3));
			this.lightPanel = new LightPanel(new Dimension(size * 2, size / 3));
		}
		
		this.alphaSlider = new JSlider(0, 255);
		// Sized from the static SIZE, not the size argument.
		this.alphaSlider.setPreferredSize(new Dimension(SIZE * 2, SIZE / 3));
		this.alphaSlider.setOpaque(false);
		// updateColor moves the slider, so this fires again only when alpha really changes; the
		// nested updateColor sets the same value and JSlider fires no further event.
		this.alphaSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				alphaField.setValue(alphaSlider.getValue());
				updateAlpha(alphaSlider.getValue());
			}});
		
		this.redField = new ColorField("r");
		this.greenField = new ColorField("g");
		this.blueField = new ColorField("b");
		this.alphaField = new ColorField("a");
		
		// The color components
		JPanel sliders = new JPanel();
		sliders.setOpaque(false);
		sliders.setLayout(new GridLayout(4, 1, 0, 1));
		sliders.add(this.redField);
		sliders.add(this.greenField);
		sliders.add(this.blueField);
		sliders.add(this.alphaField);
		
		// 2 rows of SAMPLES/2 = 5 columns, 2 pixels apart.
		JPanel samplesPanel = new JPanel(new GridLayout(2, SAMPLES / 2, GAP / 2, GAP / 2));
		for (int i = 0; i < SAMPLES; i++) {
			samples[i] = new ColorPanel(new Dimension(10, 10)) {
				// Lets a swatch take focus (see the requestFocus in mouseClicked) so it receives
				// the Delete key.
				public boolean isFocusTraversable() { return true; }
			};
			samplesPanel.add(samples[i]);
		
			if (colors[i] != null) {
				samples[i].setColor(colors[i]);
				samples[i].setToolTipText("" + colors[i]);
			}
			samples[i].addMouseListener(this);
			// Captured so the key handler clears the matching slot of the static array.
			final int index = i;
			samples[i].addKeyListener(new KeyAdapter() {
	            public void keyPressed(KeyEvent e) {
	            	// Delete clears a sample, except the first two fixed ones
	            	if (e.getKeyCode() == KeyEvent.VK_DELETE) {
	            		ColorPanel p = (ColorPanel)e.getSource();
	            		// The first two children of samplesPanel are samples[0] and samples[1],
	            		// the black and white presets, which cannot be cleared.
	            		if (p.getParent().getComponent(0) != p && p.getParent().getComponent(1) != p) {
	            			p.setColor(null);
	            			colors[index] = null;
	            		}
	            	}
	            }
	        });
		}
		samplesPanel.setOpaque(false);
		
		// With SIZE 50 and 10 samples: 50+4*2 = 58 wide, 25-2 = 23 high.
		this.sample = new ColorPanel(new Dimension(SIZE + (SAMPLES / 2 - 1) * 2, SIZE / 2 - GAP / 2));
		this.sample.addMouseListener(this);
		
		JPanel samplePanel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.CENTER, 4));
		samplePanel.setOpaque(false);
		samplePanel.add(samplesPanel);
		samplePanel.add(sample);
		
		JPanel center = new JPanel();
		center.setLayout(new JLayout(JLayout.VERTICAL, JLayout.CENTER, 4));
		center.setOpaque(false);
		if (allInOne) center.add(this.allColorsPanel);
		else {
			center.add(this.dominentPanel);
			center.add(this.lightPanel);
		}
		if (type != ColorPickerType.ColorPickerBasic) center.add(this.alphaSlider);
		
		setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 4));
		setOpaque(false);
		if (type != ColorPickerType.ColorPickerBasic) setBorder(new EmptyBorder(4, 4, 4, 4));
		if (type != ColorPickerType.ColorPickerBasic) add(samplePanel);
		add(center);
		if (type != ColorPickerType.ColorPickerBasic) add(sliders);
		
		// Every mouse event comes back to this object; mouseClicked and mouseDragged tell the
		// panels apart by event source.
		if (allInOne) {
			this.allColorsPanel.addMouseListener(this);
			this.allColorsPanel.addMouseMotionListener(this);
		}
		else {
			this.dominentPanel.addMouseListener(this);
			this.dominentPanel.addMouseMotionListener(this);
			this.lightPanel.addMouseListener(this);
			this.lightPanel.addMouseMotionListener(this);
		}
	}
	
	/**
	 * Unlike the mouse paths, this keeps the argument's own alpha and also re-renders the
	 * lightness bar around the new color.
	 */
	public void setColor(Color color) {
		updateColor(color);
		if (this.lightPanel != null) this.lightPanel.setColor(color);
	}
	
	/**
	 * A hue pick re-centres the lightness bar on it; the current alpha is kept.
	 */
	private void setMainColor(Color color) {
		updateNoAlpha(color);
		if (this.lightPanel != null) this.lightPanel.setColor(color);
	}
	
	private void updateAlpha(int alpha) {
		// Without a current color there is nothing to change; the slider only replaces alpha.
		if (this.color == null) return;
		updateColor(new Color(this.color.getRed(), this.color.getGreen(), this.color.getBlue(), alpha));
	}
	
	private void updateNoAlpha(Color c) {	
		// With no current color yet, the pick becomes fully opaque (255).
		updateColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), this.color == null ? 255 : this.color.getAlpha()));
	}
	
	/**
	 * c may be null (clicking an empty swatch): the preview then shows the checkerboard, the
	 * fields keep their old values, and listeners receive null.
	 */
	private void updateColor(Color c) {
		this.color = c;
		
		// Update color components
		this.sample.setColor(this.color);
		if (this.color != null) {
			this.redField.setValue(this.color.getRed());
			this.greenField.setValue(this.color.getGreen());
			this.blueField.setValue(this.color.getBlue());
			this.alphaField.setValue(this.color.getAlpha());
			this.alphaSlider.setValue(this.color.getAlpha());
		}
		
		// Notify color picked
		colorPicked(this.color);
	}
	
	public Color getColor() {
		return this.color;
	}
	
	/**
	 * Overridable hook; by default it only forwards to the registered listeners.
	 */
	protected void colorPicked(Color color) {
		// Fire color picked event
		fireColorPicked(color);
	}
	
	public void mouseClicked(MouseEvent e) {
		// A pick on the lightness bar does not re-render that bar, so it keeps showing the hue it
		// was built from.
		if (e.getSource() == this.dominentPanel) setMainColor(this.dominentPanel.getColorAt(e.getPoint()));
		else if (e.getSource() == this.allColorsPanel) setMainColor(this.allColorsPanel.getColorAt(e.getPoint()));
		else if (e.getSource() == this.lightPanel) updateNoAlpha(this.lightPanel.getColorAt(e.getPoint()));
		else if (e.getSource() == this.sample) {
			 // Double click stores the current color in the first empty sample
			 if (e.getClickCount() == 2) {
				// Fills the first empty swatch only; if all ten are full, nothing is stored.
				for (int i = 0; i < samples.length; i++) {
					if (this.samples[i].getColor() == null) {
						this.samples[i].setColor(getColor());
						this.samples[i].setToolTipText("" + getColor());
						colors[i] = getColor();
						break;
					}
				}
			 }
		}
		else {
			((Component)e.getSource()).requestFocus();
			
			// Pick the clicked sample's color
			Color c = ((ColorPanel)e.getSource()).getColor();
			// An empty swatch yields null, which setColor passes on unchanged.
			setColor(c);
		}
	}
	
	/**
	 * Motion listeners are registered only on the gradient panels, so the final else can only be
	 * the lightness bar.
	 */
	public void mouseDragged(MouseEvent e) {
		Point p = e.getPoint();
		Dimension d = ((Component)e.getSource()).getSize();
		// Clamps into the buffer so getRGB stays in range: width 100, x=130 becomes 99; x=-5
		// becomes 0.
		p.x = Math.max(p.x, 0); p.x = Math.min(p.x, d.width - 1);
		p.y = Math.max(p.y, 0); p.y = Math.min(p.y, d.height - 1);
		if (e.getSource() == this.dominentPanel) setMainColor(this.dominentPanel.getColorAt(p));
		else if (e.getSource() == this.allColorsPanel) setMainColor(this.allColorsPanel.getColorAt(p));
		else updateNoAlpha(this.lightPanel.getColorAt(p));
	}
	
	public void mouseMoved(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}

	/**
	 * Keeps a fixed-size offscreen image, rebuilt on every setColor; subclasses change only
	 * paintBufferImpl, and getColorAt samples that image.
	 */
	public static class ColorPanel extends JComponent {		
		protected Dimension size;
		protected Color color;
		private BufferedImage buffer;
		
		public ColorPanel(Dimension size) {
			this(size, null);
		}
		
		public ColorPanel(Dimension size, Color color) {
			this.size = size;
			this.color = color;
			
			// Paint buffer
			paintBuffer();
		}
		
		protected void paintBuffer() {
			if (this.buffer != null) this.buffer.flush();
			// TYPE_INT_RGB has no alpha, so getColorAt always returns opaque colors; the picker
			// reapplies alpha itself in updateNoAlpha.
			this.buffer = new BufferedImage(this.size.width, this.size.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = this.buffer.createGraphics();
			paintBufferImpl(g);
			g.dispose();	
		}
		
		protected void paintBufferImpl(Graphics2D g) {
			if (this.color != null) {
				g.setColor(this.color);
				g.fillRect(0, 0, this.size.width, this.size.height);
			}
			else {
				// Transparent color...
				g.setColor(Color.lightGray);
				// A null color is drawn as a checkerboard: light gray with white top-left and
				// bottom-right quarters.
				g.fillRect(0, 0, this.size.width + 1, this.size.height + 1);
				g.setColor(Color.white);
				g.fillRect(0, 0, this.size.width / 2, this.size.height / 2);
				g.fillRect(this.size.width / 2, this.size.height / 2, this.size.width / 2, this.size.height / 2);
			}
		}

		
		public void paintComponent(Graphics g) {	
			g.setColor(Color.white);
			
	        Insets insets = getInsets();
			g.drawImage(this.buffer, insets.left, insets.top, null);
		}
		
		public Dimension getPreferredSize() {
			Insets insets = getInsets();
			return new Dimension(this.size.width + insets.left + insets.right, this.size.height + insets.top + insets.bottom);
		}
		
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}
		
		/**
		 * p must lie inside the buffer, since BufferedImage.getRGB throws for coordinates out of
		 * range.
		 */
		public Color getColorAt(Point p) {
			return new Color(this.buffer.getRGB(p.x, p.y));
		}
		
		public Color getColor() {
			return this.color;
		}
		
		public void setColor(Color color) {
			this.color = color;
			paintBuffer();
			repaint();
		}
	}
	
	private class AllColorsPanel extends ColorPanel {
        public AllColorsPanel(Dimension size) {
        	super(size);
        }
        
        /**
         * Fills one pixel at a time, so a 100x36 panel costs 3600 fillRect calls per repaint.
         */
        protected void paintBufferImpl(Graphics2D g) {
    		for (int x = 0; x < this.size.width; x++) {
        		for (int y = 0; y < this.size.height; y++) {
        			g.setColor(getColorAt(x, y));
        			g.fillRect(x, y, 1, 1);
        		}
        	}
        }
        
        /**
         * Hue falls from 1 at the left edge to 0 at the right. With height 36, rows y>=33 (33/36 >
         * 0.9) form the gray strip. Otherwise brightness = 2*(1-y/36): y=27 gives 0.5 (dark), y=18
         * gives 1.0 (full color), y=9 gives 1.5, clamped to 1 with saturation 1-0.5 = 0.5, so the
         * top rows fade toward white.
         */
        public Color getColorAt(int x, int y) {
        	float saturation = 1.0f;
    		float grayStripSize = 0.1f;
    		boolean verticalHue = false;
    		boolean inGrayStrip = (float)y / this.size.height > 1.0f - grayStripSize;
    		
    		float hue, brightness;
    		
    		if (verticalHue) { // vertical hue
    			hue = (float)y / this.size.height;
    			brightness = (float)x / this.size.width;
    		} else {
    			if (inGrayStrip) return grayValueFromX(x);
    			hue = 1.0f - (float)x / this.size.width;
    			brightness = 1.0f - (float)y / this.size.height;
    		}
    		
    		// increasing brightness in the lower half, then fading saturation toward white
    		brightness *= 2; float workingSaturation;
    		if (brightness > 1.0f) {
    			workingSaturation = saturation - (brightness - 1.0f) * saturation;
    			brightness = 1.0f;
    		}
    		else workingSaturation = saturation;
    		
			return Color.getHSBColor(hue, workingSaturation, brightness);
    	}
        
		protected Color grayValueFromX(int x) {
			// Zero saturation, so brightness x/width runs from black at the left edge toward white
			// on the right.
			return Color.getHSBColor(0, 0, (float) x / this.size.width);
		}
    }
	
	private class DominentPanel extends ColorPanel {
		public DominentPanel(Dimension size) {
			super(size);
		}
		
		protected void paintBufferImpl(Graphics2D g) {
			// Four equal segments, red to yellow to green to blue and back to red; width 100 gives
			// w = 25.
			Color[] colors = {Color.red, Color.yellow, Color.green, Color.blue, Color.red};
			float w = (float)this.size.width / (colors.length - 1);
			for (int i = 0; i < colors.length - 1; i++) {
				g.setPaint(new GradientPaint(w * i, 0, colors[i], w * (i + 1), 0, colors[i + 1]));
				g.fillRect((int)w * i, 0, (int)w * (i + 1), this.size.height);
			}
		}
	}
	
	private class LightPanel extends ColorPanel {
		public LightPanel(Dimension size) {
			super(size);
		}
		
		protected void paintBufferImpl(Graphics2D g) {
			// With no color set, the buffer stays a fresh image, which is all black, as it is from
			// construction until the first setColor.
			if (this.color != null) {
				// Left half runs black to the base color, right half runs the base color to white.
				g.setPaint(new GradientPaint(0, 0, Color.black, (float)this.size.width / 2, 0, this.color));
				g.fillRect(0, 0, this.size.width / 2, this.size.height);
				g.setPaint(new GradientPaint((float)this.size.width / 2, 0, this.color, this.size.width, 0, Color.white));
				g.fillRect(this.size.width / 2, 0, this.size.width, this.size.height);
				g.setColor(Color.black);
				g.drawLine(0, 0, 0, this.size.height);
				g.setColor(Color.white);
				g.drawLine(0, this.size.height, this.size.width, this.size.height);
			}
		}
	}
	
	private class ColorField extends JPanel {
		private JLabel label;
		private JTextField value;
		
		public ColorField(String text) {
			this.label = new JLabel(text);
			this.label.setBorder(new EmptyBorder(0, 0, 0, 0));
			this.label.setPreferredSize(new Dimension(8, this.label.getPreferredSize().height));
			this.label.setForeground(Color.black);
			this.label.setOpaque(false);
			this.label.setFont(this.label.getFont().deriveFont(8.0f));
			this.label.setHorizontalAlignment(SwingConstants.RIGHT);
			
			// The three-digit text sets the preferred width, which is then fixed.
			this.value = new JTextField("000");
			this.value.setBorder(new DropShadowBorder(Color.black, 2, 0.5f, 12, false, false, true, true));
			this.value.setFont(this.value.getFont().deriveFont(8.0f));
			this.value.setPreferredSize(this.value.getPreferredSize());
			this.value.setForeground(Color.black);
			this.value.setOpaque(false);
			
			setOpaque(false);
			setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 2));
			add(this.label);
			add(this.value);
		}
		
		/**
		 * The text field is private and nothing reads it back, so it only displays values.
		 */
		public void setValue(int value) {
			this.value.setText(String.valueOf(value));
		}
	}
	
	/**
	 * Duplicates are not checked; a listener added twice is notified twice.
	 */
	public void addColorPickerListener(ColorPickerListener l) {
		if (this.listeners == null) this.listeners = new Vector();
		this.listeners.addElement(l);
	}

	public void removeColorPickerListener(ColorPickerListener l) {
		if (this.listeners != null) this.listeners.remove(l);
		if (this.listeners != null && this.listeners.size() == 0) this.listeners = null;
	}
	
	private void fireColorPicked(Color c) {
		if (this.listeners != null) {
			int i;
			// Notifies the newest listener first.
			for (i = this.listeners.size() - 1; i >= 0; i--) ((ColorPickerListener)this.listeners.elementAt(i)).colorPicked(c);
		}
	}
}
