/*
 * Builds a preferences page for the app's appearance: the background (a bundled image, a custom
 * image or a gradient color), the tint color and the text size. Each choice is applied at once and
 * saved in the app preferences, and restore reads the same keys back. getPanel adds one toggle
 * button per background name, then one per color, all in one ButtonGroup. A button's position in
 * its parent therefore decides whether it maps to backgrounds or to colors, and itemStateChanged
 * and the mouse, key and color-picker handlers all rely on that order. The colors array is shared
 * with the caller and changed in place.
 */
package com.dormetor.ext.app.prefs.module;

import com.dormetor.ext.app.DormeTor;
import com.dormetor.ext.app.prefs.PreferencesModule;
import com.dormetor.ext.app.prefs.PreferencesPanel;
import com.dormetor.ui.ColorPicker;
import com.dormetor.ui.ColorPickerListener;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.ReflectButton;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.SmartSliderUI;
import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AppearanceModule implements PreferencesModule, ColorPickerListener, ItemListener, ChangeListener
{
	private JPanel panel;
	private ColorPicker colorPicker;
	private JSlider fontSizeSlider;
	/**
	 * Background names. Index i also names the custom files background-i.jpg and
	 * background-i-thumb.jpg under the preferences directory.
	 */
	private String[] backgrounds;
	/**
	 * Held by reference and written in place. restore puts a saved color in the last slot, and the
	 * swatch picker replaces the entry of the edited button.
	 */
	private Color[] colors;
	/**
	 * Created on the first double-click of any swatch and reused after that. It is moved into
	 * whichever swatch was double-clicked last.
	 */
	private ColorPicker backgroundColorPicker;
	/**
	 * The swatch the shared picker currently edits. The picker's callback reads it, so a later
	 * double-click redirects where picked colors go.
	 */
	private ReflectButton selectedButton;
	
	public AppearanceModule(String[] backgrounds, Color[] colors) 
	{
		this.backgrounds = backgrounds;
		this.colors = colors;
	}
	
	public String getName() 
	{
		return "Apparence";
	}
	
	public String getDescription() { return null; }
	
	public void restore(DormeTor app)
	{
		if(app.getPrefs().getValue("tintColor") != null)
			app.setTintColor( (Color)app.getPrefs().getValue("tintColor") );
		// "background" holds either one of the names or a color string, and anything not in the
		// list is parsed as a color. With names {"a","b"} and saved "b", index 1 is checked for
		// background-1.jpg before the bundled image is used.
		String bg = app.getPrefs().getString("background");
		if(bg != null)
		{
			List<String> bgList = Arrays.asList(backgrounds);
			if( bgList.contains(bg) ) 
			{
				int index = bgList.indexOf(bg);
				File custom = getCustomBackground(index);
				if( custom != null && custom.exists() && custom.canRead() ) 
				{
					app.setBackgroundImage( Resources.getImage(custom.getAbsolutePath()) );
				}
				else
				{
					app.setBackgroundImage(bg);
				}
			}
			else
			{
				app.getGroupPane().setRightBackgroundColor(Resources.parseColor(bg));
				// Puts the restored color in the last color slot, so a panel built afterwards
				// draws that swatch with it.
				colors[ colors.length-1 ] = Resources.parseColor(bg);
			}
		}
		
		// Applied as stored; the slider's 7 to 20 range only limits values chosen in the panel.
		int fontSize = app.getPrefs().getInteger("fontSize");
		Graphe.setFontSize(fontSize);
	}
	
	public Component getPanel() 
	{
		// Two rows with one column per name. With 3 names and 3 colors, the images fill the first
		// row and the swatches the second. The order of the adds is what maps a button index back
		// to an entry.
		JPanel buttons = new JPanel(new GridLayout(2,backgrounds.length,10,0));
		buttons.setOpaque(false);
		
		ButtonGroup group = new ButtonGroup();
		
		for (int i=0; i<backgrounds.length; i++)
		{
			String background = backgrounds[i];
			File f = getCustomBackgroundThumb(i);
			// A saved custom thumbnail takes precedence over the bundled one.
			String bgname = f.exists() ? f.getAbsolutePath() : "img/background/" + background + "-thumb.jpg";
			ReflectButton b = new ReflectButton(null,Resources.getImage( bgname ));
			group.add(b);
			b.addItemListener(this);
			buttons.add(b);
			registerBackgroundImageChooser(b);
		}

		for(Color color : colors)
		{
			ReflectButton b = new ReflectButton(null,createGradientImage(color));
			group.add(b);
			b.addItemListener(this);
			buttons.add(b);
			registerBackgroundColorChooser(b);
		}
		
		colorPicker = new ColorPicker(ColorPicker.ColorPickerType.ColorPickerBasic,200);
		colorPicker.addColorPickerListener(this);
		fontSizeSlider = new JSlider(JSlider.HORIZONTAL,7,20,12); // orientation, min, max, value
		// Overrides the initial 12 with the saved size.
		fontSizeSlider.setValue(DormeTor.getInstance().getPrefs().getInteger("fontSize"));
		fontSizeSlider.setUI(new SmartSliderUI(fontSizeSlider));
		
		JPanel fontSizePanel = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5));
		fontSizePanel.setOpaque(false);
		JLabel small = new JLabel("A");
		small.setFont(small.getFont().deriveFont(Font.BOLD,7.0f));
		small.setForeground(Color.white);
		JLabel big = new JLabel("A");
		big.setForeground(Color.white);
		big.setFont(small.getFont().deriveFont(Font.BOLD,20.0f));
		fontSizePanel.add(small);
		fontSizePanel.add(fontSizeSlider,new JLayout.Constraints(100.0f));
		fontSizePanel.add(big);
		
		// Added after setValue, so loading the saved size does not fire stateChanged and re-save
		// it.
		fontSizeSlider.addChangeListener(this);
		panel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 5));
		panel.setOpaque(false);
		panel.add(PreferencesPanel.createTitlePanel("Image de fond"));
		panel.add(buttons);
		panel.add(PreferencesPanel.createTitlePanel("Couleur"));
		panel.add(colorPicker,Integer.valueOf(0));
		panel.add(PreferencesPanel.createTitlePanel("Texte"));
		panel.add(fontSizePanel,Integer.valueOf(5));
		return panel;
	}
	
	private File getCustomBackground(int i) 
	{
		// Creates the directory as a side effect, so even a plain path lookup ensures the folder
		// exists.
		File dir = new File(DormeTor.getInstance().getPrefs().getDir(),"background");
		if( ! dir.exists()) dir.mkdirs();
		return new File(dir,"background-"+i+".jpg");
	}
	
	private File getCustomBackgroundThumb(int i) 
	{
		File dir = new File(DormeTor.getInstance().getPrefs().getDir(),"background");
		if( ! dir.exists()) dir.mkdirs();
		return new File(dir,"background-"+i+"-thumb.jpg");
	}

	private Image createGradientImage(Color color) 
	{
		// 100x67 matches the custom thumbnail size, so swatches and image buttons line up.
		BufferedImage img = new BufferedImage(100,67,BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		Rectangle rect = new Rectangle(0,0,100,67);
		// When Graphe.FLAT is set, both ends use the same color and the swatch is solid.
		UIUtilities.paintGradient(g, rect, 
				color, 
				Graphe.FLAT ? color : UIUtilities.brighter(color,2.0),
				0);
		g.dispose();
		return img;
	}

	public void itemStateChanged(ItemEvent e) 
	{		
		ReflectButton b = (ReflectButton)e.getSource();
		// Runs on deselect as well, so the previously selected button repaints too. Only the newly
		// selected button applies anything.
		b.revalidate();
		b.repaint();
		if( b.isSelected() ) 
		{
			// An index below backgrounds.length is an image; otherwise it picks colors[index -
			// backgrounds.length]. With 3 names, index 4 gives colors[1].
			int index = UIUtilities.indexOf(b.getParent(),b);
			if( index < backgrounds.length )
			{
				File custom = getCustomBackground(index);
				if( custom != null && custom.exists() && custom.canRead() ) 
				{
					DormeTor.getInstance().setBackgroundImage( Resources.getImage(custom.getAbsolutePath()) );
				}
				else
				{
					DormeTor.getInstance().setBackgroundImage(backgrounds[index]);
				}
				// Saves the name, not the file path, so restore finds the custom file again
				// through the name's index.
				DormeTor.getInstance().getPrefs().setValue("background",backgrounds[index]);
			}
			else
			{
				Color c = colors[ index - backgrounds.length ];
				System.out.println("apply color " + c + " at index " + (index-backgrounds.length));
				DormeTor.getInstance().getGroupPane().setRightBackgroundColor(c);
				// Stored as a string that restore turns back into a Color with parseColor.
				DormeTor.getInstance().getPrefs().setValue("background",UIUtilities.colorToString(c));
			}
			DormeTor.getInstance().getFrame().repaint();
		}
	}
	
	public void colorPicked(Color color) 
	{
		DormeTor.getInstance().setTintColor(color);
		DormeTor.getInstance().getPrefs().setValue("tintColor",color);
		DormeTor.getInstance().getFrame().repaint();
		// panel is only set by getPanel, so this assumes the page has been built.
		SwingUtilities.getRoot(panel).repaint();
	}
	
	public void stateChanged(ChangeEvent e) 
	{
		int value = fontSizeSlider.getValue();
		Graphe.setFontSize( value );
		DormeTor.getInstance().getPrefs().setValue("fontSize",value);
		// Reinstalls the UI delegates of the whole group pane so its components pick up the new
		// size.
		SwingUtilities.updateComponentTreeUI( DormeTor.getInstance().getGroupPane() );
		
		DormeTor.getInstance().getGroupPane().revalidate();
		DormeTor.getInstance().getGroupPane().repaint();
	}
	
	public boolean isAdvanced() 
	{
		return false;
	}
	
	private void registerBackgroundImageChooser(final ReflectButton b) 
	{
		b.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				// A single click only selects the button; a double click opens the file chooser.
				if( e.getClickCount() == 2 ) 
				{
					File file = UIUtilities.chooseFile(b,"Choix d'une image",null,UIUtilities.FileChooserType.LOAD);
					if(file == null) return;
					if ( ! file.canRead() ) return;
					try {
						Image img = Resources.getImage(file.toURI().toURL());
						// Any failure to load, convert or write lands in the catch below and is
						// reported to the user.
						setAndSaveBackground(img,b);
					}
					catch (Exception ex) 
					{
						ex.printStackTrace();
						JOptionPane.showMessageDialog(b, "Impossible d'utiliser cette image comme fond.", "Choix d'une image", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		
		b.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e)
			{
				// Delete or Backspace removes the custom image only if its full-size file exists.
				// The button then falls back to the bundled thumbnail and the app shows the
				// bundled background.
				if( e.getKeyCode() == KeyEvent.VK_DELETE ||
					e.getKeyCode() == KeyEvent.VK_BACK_SPACE )
				{
					// delete the custom background
					ReflectButton b = (ReflectButton)e.getSource();
					int i = UIUtilities.indexOf(b.getParent(),b);
					File background = getCustomBackground(i);
					File backgroundThumb = getCustomBackgroundThumb(i);
					if( background != null && background.exists() ) 
					{
						background.delete();
						backgroundThumb.delete();
						String bgname = "img/background/" + backgrounds[i] + "-thumb.jpg";
						b.setImage( Resources.getImage(bgname) );
						DormeTor.getInstance().setBackgroundImage( backgrounds[i] );
					}
				}
			}
		});
	}

	/**
	 * b must be an image button in the grid, because its index names the output files. Exceptions
	 * propagate to the double-click handler.
	 */
	protected void setAndSaveBackground(Image img,ReflectButton b) throws Exception 
	{
		// load and scale background
		Resources.loadImage(img);
		// Converted to an opaque three-byte type so both images can be written as JPEG.
		img = UIUtilities.createBufferedImage(img,BufferedImage.TYPE_3BYTE_BGR);
		Image thumb = img.getScaledInstance(100,67,Image.SCALE_SMOOTH);
		thumb = UIUtilities.createBufferedImage(thumb,BufferedImage.TYPE_3BYTE_BGR);
		
		// save to file
		File file = getCustomBackground(UIUtilities.indexOf(b.getParent(),b));
		File thumbFile = getCustomBackgroundThumb(UIUtilities.indexOf(b.getParent(),b));
		// Overwrites any earlier custom image and thumbnail for the same slot.
		ImageIO.write((RenderedImage)img, "JPEG", file);
		ImageIO.write((RenderedImage)thumb, "JPEG", thumbFile);
		
		DormeTor.getInstance().setBackgroundImage(img);
		b.setImage(thumb);
	}

	private void registerBackgroundColorChooser(final ReflectButton b)
	{
		b.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				if( e.getClickCount() == 2 ) 
				{
					// Updated on every double-click, so the picker callback always writes to the
					// last swatch double-clicked.
					selectedButton = (ReflectButton)e.getSource();					
					if( backgroundColorPicker == null ) 
					{
						backgroundColorPicker = new ColorPicker(ColorPicker.ColorPickerType.ColorPickerBasic,50) {
							public void colorPicked(Color c) {
								selectedButton.setImage(createGradientImage(c));
								int index = UIUtilities.indexOf(selectedButton.getParent(),selectedButton);
								System.out.println("set color " + c + " at index " + (index-backgrounds.length));
								// Stores the picked color, then sends a synthetic SELECTED event.
								// itemStateChanged checks the button's real selected state, so the
								// color is applied and saved only when this swatch is the selected
								// one.
								colors[ index - backgrounds.length ] = c;
								itemStateChanged(new ItemEvent(selectedButton,ItemEvent.ITEM_STATE_CHANGED,selectedButton,ItemEvent.SELECTED));
							}
						};
					}
				
					// Captures the picker's previous parent before add moves it, so the swatch it
					// left gets repainted.
					Component parent = backgroundColorPicker.getParent();
					selectedButton.setLayout(new BorderLayout());
					selectedButton.add( backgroundColorPicker,BorderLayout.NORTH );
					selectedButton.revalidate();
					selectedButton.repaint();
					if(parent != null) parent.repaint();
				}
			}
		});
	}
}
