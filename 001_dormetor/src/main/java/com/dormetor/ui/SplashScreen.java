package com.dormetor.ui;

import com.dormetor.ui.look.MinimalScrollBarUI;
import com.dormetor.util.Command;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Classe qui permet de gérer un écran d'accueil (splash screen) pour une 
 * application ou juste un écran de chargement avec un texte en bas.
 * 
 *
 */
public class SplashScreen {
    
    private JWindow window;
    private JLabel text;
    /**
     * Indique si le repaint a bien été fait
     */
    private boolean paintCalled = false;
    /**
     * Force le repaint sur le thread graphique
     */
    private Runnable run;
    /**
     * Largeur de l'image
     */
    private int width;
    /**
     * Hauteur de l'image
     */
    private int height;
    private JPanel panel;
    private String txt;
	private String txt2;
	LinkButton notesMaj;
	JEditorPane editor;
    
    /**
     * Créé une nouvelle fenetre de splash screen.
    
     * @param image L'image de présentation
     */
    public SplashScreen(Image image) {
        this(null, image);
    }

    /**
     * Créé une nouvelle fenetre de splash screen.
     * 
     * @param parent Le parent
     * @param image L'image
     */
    public SplashScreen(Window parent, Image image) {

        // Image.getWidth and getHeight return -1 until the size is known, so the image should
        // already be loaded.
        width = image.getWidth(null);
        height = image.getHeight(null);

        panel = new JPanel() {

            public Dimension getPreferredSize() {
                return new Dimension(width, height);
            }

            public void paintComponent(Graphics g) {
            	// Sets paintCalled, which marks that a paint has happened since repaintNow reset
            	// it.
            	g.drawImage(image, 0, 0, width, height, null);
                paintCalled = true;
            }
        };

        text = new JLabel(" ");
        text.setHorizontalAlignment(JLabel.CENTER);
        text.setForeground(Graphe.LABEL_COLOR);
        text.setFont(text.getFont().deriveFont(Font.PLAIN, 11f));
        text.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e) {
				updateText();
			}
			
		});
        panel.setLayout(new BorderLayout());
        panel.add(text, BorderLayout.SOUTH);

        window = new JWindow(parent);
        window.getContentPane().add(panel);
        window.pack();
        UIUtilities.centerOnScreen(window);

        run = new Runnable() {
            public void run() {
                panel.paintImmediately(new Rectangle(0, 0, panel.getWidth(),
                        panel.getHeight()));
            }
        };
    }

    protected void updateText() {
    	
    	if(txt2!=null) {
    		// When a second text exists, each call switches between the two by comparing with what
    		// is shown. If both texts are equal, the label stays the same.
    		text.setText(txt2.equals(text.getText())?txt:txt2);
    	} else {
    		text.setText(txt);
    	}
		repaintNow();
	}

	/**
     * Modifie le texte affiché en bas de l'image.
     */
    public void setText(String txt) {
    	this.txt = txt;
    	updateText();
    }
    
    
    /**
     * Modifie le second texte, affiché en alternance par un clic sur le texte.
     */
    public void setSecondText(String txt) {
    	txt2 = txt;
    	updateText();
    }

    public Window getWindow() {
        return window;
    }
    
    /**
     * Renvoi le panel qui est derriere la fenetre.
     */
    public JPanel getPanel() {
        return panel;
    }
    
    /**
     * Forcer le repaint de l'image.
     */
    private void repaintNow() {
        paintCalled = false;
        // On the event thread the panel is painted synchronously. From other threads the caller
        // blocks in invokeAndWait, and any exception is ignored.
        if (!EventQueue.isDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(run);
            } catch (Exception e) {
            }
        } else {
            panel.paintImmediately(new Rectangle(0, 0, panel.getWidth(),
                    panel.getHeight()));
        }
    }

    /**
     * Permet de rendre l'image visible ou non.
     * 
     * @param visible True pour la rendre visible, False sinon
     */
    public void setVisible(boolean visible) {
        window.setVisible(visible);
    }

	public void setInfo(String info) {

		editor = UIUtilities.createEditorPane();
		editor.setContentType("text/html");
		editor.setText(Utilities.readReaderAsString(Resources.getInputStream(info)));
		final JScrollPane scroll = new JScrollPane(editor);
		UIUtilities.scrollToTop(scroll);
		scroll.setBorder(new EmptyBorder(5, 10, 5, 10));
		// Alpha 220 leaves the background slightly translucent so the image shows through the
		// notes.
		scroll.getViewport().setBackground(new Color(255,255,255,220));
		scroll.setOpaque(false);
        scroll.getVerticalScrollBar().setUI(new MinimalScrollBarUI(Graphe.DARKER_COLOR));
		editor.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					// getURL is null when the link is not a valid URL. In that case only a warning
					// is logged.
					if(e.getURL()!=null){
						Command.openFile(e.getURL().toExternalForm() );
					} else {
						Log.warning("Impossible d'ouvrir l'url. check prefixe !!");
					}
				}
			}
		});;
		// A click on the notes or on the window hides the splash.
		editor.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				setVisible(false);
			}
		});
		notesMaj = new LinkButton("Notes de mise à jour");
		notesMaj.setNormalColor(Graphe.LABEL_COLOR);
		notesMaj.setFocusedColor(Graphe.LABEL_COLOR);		
		notesMaj.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The notes panel starts hidden. Each click on the button adds it to the center or
				// removes it again.
				if(scroll.getParent()==null) {
					getPanel().add(scroll, BorderLayout.CENTER);
				} else {
					scroll.getParent().remove(scroll);
				}
				getPanel().revalidate();
				getWindow().repaint();
			}
		});
		JPanel dummy = new JPanel(new BorderLayout());
		dummy.setOpaque(false);
		dummy.setBorder(new EmptyBorder(3, 0, 0, 5));
		dummy.add(notesMaj, BorderLayout.EAST);
		getPanel().add(dummy, BorderLayout.NORTH);
		getWindow().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				setVisible(false);
			}
		});
	}

	public LinkButton getUpdateButton() {
		return notesMaj;
	}
	
	public JLabel getLabel() {
		return text;
	}

	public JEditorPane getInfoEditor() {
		return editor;
	}

	public void setForeground(Color color) {
		text.setForeground(color);
		// notesMaj is null until setInfo has been called.
		if(notesMaj!=null) {
			notesMaj.setNormalColor(color);
			notesMaj.setFocusedColor(color);
		}
	}
    


}
