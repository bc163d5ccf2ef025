/*
 * Builds a tabbed container: a top bar holds one button per registered view, a message panel, a
 * search field and an optional actions menu, and the selected view's component is shown below
 * through a card layout. addView appends the view to the list and its button to the buttons panel
 * together, so a button's position in that panel equals its view's list index, and later lookups
 * rely on this. switchToView restyles the old and new buttons, adds the view's component as a card
 * the first time it is shown, carries search text between views and notifies listeners. Each paint
 * of the top bar recomputes where a light image sits, centred over the selected button, and typing
 * in the search field passes the text to the current view.
 */
package com.dormetor.ui.look;

import com.dormetor.ui.GradientPanel;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.MenuButton;
import com.dormetor.ui.MessagePanel;
import com.dormetor.ui.SearchField;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.CompoundPainter;
import org.jdesktop.swingx.painter.GlossPainter;
import org.jdesktop.swingx.painter.MattePainter;
import org.jdesktop.swingx.painter.Painter;
import org.jdesktop.swingx.painter.PinstripePainter;

/**
 * Pane showing one button per view in a top bar and the selected view below it.
 */
public class SmartTabPane extends JPanel{
	//use a small font to display titles, or only icons ?
	private static boolean useText = true;
	
	//or big or small icons ?
	public static boolean smallIcons = false;
	
	/**
	 * Created by the first addMiscAction call and null until then; it goes into the top bar, not
	 * the buttons panel, so button indexes are unaffected.
	 */
	MenuButton miscMenu;
	
	private SearchField search;

	private MessagePanel messagePanel;
	
	/*
	 * top contains the message panel and search field. It is also responsible of painting
	 * the top background (gradient and light)
	 */
	private JPanel top;
	/*
	 * buttons is simply a panel to layout buttons
	 */
	private JPanel buttons;
	private JComponent content;
	private CardLayout contentLayout;
	
	private List<SmartTabView> views;
	private SmartTabView currentView;
	
	/**
	 * Drawn across the top bar at lightX, which computeLightX sets on each paint of the top bar.
	 */
	private Image lightImage;
	
	//-1000 means no image
	private int lightX = -1000;
	
	private List<TabPaneListener> listeners;

	public SmartTabPane(){
		lightImage = Resources.getImage("img/light.png");
		
		// The bar paints its tube gradient and a black bottom line, then the JXPanel background
		// painter, then the light image.
		top = new JXPanel(){
			@Override
			public void paintComponent(Graphics g) {
				Rectangle b = this.getBounds();
				
				UIUtilities.paintTubeGradient(SmartTabPane.this.top, g);
				computeLightX();
				g.setColor(Color.black);
				g.drawLine(0, b.height -1, b.width, b.height -1);
				super.paintComponent(g);
				// The light is drawn after super.paintComponent so it lies over any painter set by
				// setGlossBackground.
				g.drawImage(lightImage, lightX, 0, null);
			}

			public void paintChildren(Graphics g) {
				super.paintChildren(g);
				// The light is drawn a second time after the children so the glow also covers the
				// buttons.
				g.drawImage(lightImage,  lightX, 0, null);
			}
			
		};
		
		top.setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER));
		top.setOpaque(false);
		top.setBackground(Color.red.darker());
		top.setBorder(new EmptyBorder(0, 0, 0, 10));
		
		buttons = new JPanel();
		buttons.setOpaque(false);
		buttons.setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5));
		
		search = new SearchField();

		messagePanel = new MessagePanel(3, 200, 12000);
		messagePanel.setBorder(new EmptyBorder(2, 6, 2, 6));
		
		messagePanel.registerLogHandler();
		
		top.add(buttons);
		top.add(messagePanel, Boolean.TRUE);
		top.add(search);
		
		views = new ArrayList();

		super.setLayout(new BorderLayout());
		super.add(top, BorderLayout.NORTH);
		this.content = new GradientPanel();
		this.contentLayout = new CardLayout();
		content.setLayout(contentLayout);
		super.add(content, BorderLayout.CENTER);
		
		// Each edit passes the text to the current view, which forwards it to its component when
		// that component is Searchable.
		search.addSearchFieldListener(new SearchField.SearchFieldListener(){
			@Override public void textChanged(SearchField sf){
				updateFilter();
			}
		});
	}
	
	public void setContentBorder(Border b){
		content.setBorder(b);
	}

	/**
	 * main color of the top background, painted with stripes and a gloss over it
	 */
	public void setGlossBackground(Color c){
		GlossPainter gloss = new GlossPainter();

		PinstripePainter stripes = new PinstripePainter();
		// White stripes at 17% opacity, 5 pixels apart.
		stripes.setPaint(new Color(1, 1, 1f, 0.17f));
		stripes.setSpacing(5);

		MattePainter matte = new MattePainter(c);

		// Painters run in order: the flat colour first, then the stripes, then the gloss on top;
		// the cast holds because top is always built as a JXPanel.
		CompoundPainter compound = new CompoundPainter(matte, stripes, gloss);
		((JXPanel)top).setBackgroundPainter(compound);
	}	

	/*
	 * Add an action in the miscellaneous menu
	 */
	public void addMiscAction(Action action){
		if (miscMenu == null){
			miscMenu = new MenuButton();
			miscMenu.setIcon(Resources.getIcon("img/other-actions.png"));
			miscMenu.setArrowColor(Resources.getColor("button.background"));
			UIUtilities.configureButton(miscMenu.getButton());
			top.add(miscMenu);
		}
		miscMenu.addAction(action);
	}
	
	public void addView(SmartTabView view){
		views.add(view);
		
		JButton b = new JButton(view.getIcon()){
			/*
			 * show the tooltip below the button
			 */
			@Override public Point getToolTipLocation(MouseEvent event){
		        // Places the tooltip at the button's left edge, just below its bottom.
		        return new Point(0, getHeight());
			}
		};
		
		if (useText){
			b.setText(view.getName());
		}
		
		b.setHorizontalTextPosition(JButton.CENTER);
		b.setVerticalTextPosition(JButton.BOTTOM);
		
		b.setForeground(Color.white);
		b.setFont(b.getFont().deriveFont(Font.PLAIN, 11f));
		
		// A negative gap pulls the name 5 pixels up into the icon's space.
		b.setIconTextGap(-5);
		b.setToolTipText(view.getTip());
		b.setMargin(new Insets(1, 3, 1, 3));
		b.setBorder(BorderFactory.createEmptyBorder(6, 0, 2, 0));
		b.setFocusPainted(false);
		b.setContentAreaFilled(false);
		b.setRolloverIcon(UIUtilities.createHighlightIcon(view.getIcon()));
		
		buttons.add(b);
		
		//switch view when a view is selected from a button
		b.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				JButton src = (JButton)e.getSource();
				// The index is read from the button's position in its panel at click time, which
				// matches the view's index in views.
				switchToView(UIUtilities.indexOf(src.getParent(), src));
			}
		});
	}
	
	public void addTabPaneListener(TabPaneListener l){
		if (listeners == null){
			listeners = new ArrayList();
		}
		listeners.add(l);
	}
	
	public SmartTabView getView(int i){
		return views.get(i);
	}

	public void updateViewIcon(int i, String icon){
		SmartTabView view = getView(i);
		view.setIcon(icon);
		
		// The button is found at the same index as the view.
		JButton cb = (JButton)buttons.getComponent(i);
		
		// The selected view keeps its selected icon and gets no rollover highlight.
		if (view == currentView){
			cb.setIcon(view.getSelectedIcon());
			cb.setRolloverIcon(null);
		} else {
			cb.setIcon(view.getIcon());
			cb.setRolloverIcon(UIUtilities.createHighlightIcon(view.getIcon()));
		}
	}

	public void switchToView(int i){
        SmartTabView view = views.get(i);
        // Choosing the view already shown does nothing, and listeners get no event.
        if (view == currentView){
        	return;
        }
        // The previous button goes back to its plain icon, font and highlight, and the view keeps
        // the current search text for when it is shown again.
        if (currentView != null){
        	JButton cb = (JButton)buttons.getComponent(views.indexOf(currentView));
        	cb.setIcon(currentView.getIcon());
			cb.setFont(cb.getFont().deriveFont(Font.PLAIN));
        	cb.setRolloverIcon(UIUtilities.createHighlightIcon(currentView.getIcon()));
        	
        	//and remember search
        	currentView.setSearchText(search.getText());
        }
        
        JButton button = (JButton)buttons.getComponent(i);
		button.setIcon(view.getSelectedIcon());
		button.setFont(button.getFont().deriveFont(Font.BOLD));
		button.setRolloverIcon(null);
        
        // getView may build the component on this first call; it is added only while it has no
        // parent, as a card named after the view, the name show uses below.
        if (view.getView().getParent() == null){
        	this.content.add(view.getView(), view.getName());
        }
        
        this.currentView = view;
        // The field is hidden for views without search, and its text is set to the view's stored
        // text, which is null for a view never shown.
        search.setVisible(view.isSearchEnabled());
        search.setText(currentView.getSearchText());
        
		// viewDisplayed runs before the card becomes visible.
		view.viewDisplayed();
        this.contentLayout.show(content, view.getName());
        search.requestFocus();
        
        // The list stays null until the first addTabPaneListener call.
        if (listeners != null){
        	for (TabPaneListener l : listeners){
        		l.viewSwitched(this, i);
        	}
        }
	}
	
	public SmartTabView getCurrentView(){
		return currentView;
	}
	
	/**
	 * Gives -1 while no view has been selected.
	 */
	public int getCurrentViewIndex(){
		return views.indexOf(currentView);
	}
	
	private void computeLightX(){
		if (currentView == null){
			//no view selected
			lightX = -1000;
		} else {
			int index = views.indexOf(currentView);
			JButton b = (JButton)this.buttons.getComponent(index);
			// Centres the image over the button: a button at x=100, 60 wide, with a 120-wide image
			// gives 100 - (120 - 60) / 2 = 70.
			this.lightX = b.getX() - (lightImage.getWidth(null) - b.getWidth())/2;
		}
	}
	
	public int getViewCount(){
		return this.views.size();
	}
	
	public SearchField getSearchField(){
		return search;
	}

	public JPanel getTopPanel(){
		return top;
	}
	
	/*
	 * get the message panel
	 */
	public MessagePanel getMessagePanel(){
		return messagePanel;
	}
	
	private void updateFilter(){
		// Before any view is selected, the typed text is not stored.
		if (currentView != null){
			currentView.setSearchText(search.getText());
		}
	}
	
	/**
	 * Implemented by view components that filter their content; SmartTabView checks for it to
	 * decide whether search is enabled.
	 */
	public static interface Searchable{
		/*
		 * Used to filter contents of the view
		 */
		public void setSearchText(String t);
	}
	
	/**
	 * Called after the pane switches to a different view, with that view's index.
	 */
	public static interface TabPaneListener{
		public void viewSwitched(SmartTabPane pane, int newSelectedIndex);
	}

}
