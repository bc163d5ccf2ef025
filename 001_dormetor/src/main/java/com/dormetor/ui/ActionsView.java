/*
 * Lays out buttons and arbitrary views as a vertical list inside titlePanel, with a
 * SimpleSeparator between neighbouring entries. The views list holds only the entries, so its
 * indices skip the separators. When reordering is on, action buttons become drag sources through
 * DndManager and titlePanel becomes the drop target. The drop callbacks and titlePanel's painting
 * share dropIndex, which moveView uses to rebuild the list in the new order.
 */
package com.dormetor.ui;

import com.dormetor.ui.look.SmartButtonUI;
import com.dormetor.ui.look.TitlePanel;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

/**
 * ActionsView displays actions and views in a vertical list.
 * The entries can optionally be reordered by drag and drop.
 *
 */
public class ActionsView extends BasicScrollable {
	
	/**
	 * Data flavour under which a dragged JButton is transferred between drag source and drop
	 * target.
	 */
	public static DataFlavor flavor = DndManager.createJavaDataFlavor(JButton.class);
	
	/**
	 * Padding of 5 px top and bottom and 15 px left and right, so its insets add 30 px width and
	 * 10 px height.
	 */
	public static final EmptyBorder BUTTON_BORDER = new EmptyBorder(5, 15, 5, 15);
	
	private static Image disclosureImage = Resources.getImage("img/disclosure.png");
	
	/**
	 * A 2 px tall grey rule placed between entries by addView.
	 */
	private class SimpleSeparator extends JComponent {
	    @Override
	    public void paintComponent(Graphics g) {
	        Graphics2D g2 = (Graphics2D) g;
	        g2.setColor(new Color(153, 153, 153));
	        // The line runs from x=20 to width-40, so at width 200 it spans 20 to 160.
	        g2.drawLine(20, 0, getBounds().width - 40, 0);
	    }

	    @Override
	    public Dimension getMaximumSize() {
	        return new Dimension(Integer.MAX_VALUE, 2);
	    }

	    @Override
	    public Dimension getPreferredSize() {
	        return new Dimension(100, 2);
	    }
	}
	
	protected TitlePanel titlePanel;
	/**
	 * Entries in display order, without separators; dropIndex and moveView use these indices.
	 */
	private List<JComponent> views;
	private boolean disclosureDisplayed;
	
	private boolean reorderingEnabled = false;
	private boolean dropSupportRegistered = false;
	/**
	 * Index into views of the entry the drop would land before, or -1 when there is no target.
	 */
	private int dropIndex = -1;
	
	public ActionsView() {
		this(true);
	}

	/**
	 * disclosureDisplayed decides whether hovered buttons show the disclosure image at their right
	 * edge.
	 */
	public ActionsView(boolean disclosureDisplayed) {
		
		this.disclosureDisplayed = disclosureDisplayed;
		
		views = new ArrayList<JComponent>();
		
		titlePanel = new TitlePanel("pouet") {
		    @Override
		    public void paintComponent(Graphics g) {
		    	super.paintComponent(g);
		   		// Draws a 4 px bar at the top of the target entry, inset 5 px from each side.
		   		if (dropIndex != -1) {
		   			g.setColor(Graphe.SELECTED_COLOR);
		   			g.fillRoundRect(5, views.get(dropIndex).getY(), getWidth()-10, 4, 1, 1);
		   		}
		    }
			// Reapplying white opaque rounded styling here keeps it after a look-and-feel change;
			// flat mode turns off the rounding.
			@Override
	        public void updateUI() {
	        	super.updateUI();
	        	setOpaque(true);
	        	setBackground(Color.white);
	        	setRounded(true);
	        	if (Graphe.FLAT) {
	        		setRounded(false);
	        	}
	        }
		};
		titlePanel.setTitleVisible(false);
		titlePanel.setLayout(new JLayout(JLayout.VERTICAL, JLayout.EXPAND));
		titlePanel.updateUI();
		
		setOpaque(false);
		
		setLayout(new BorderLayout());
		if (!Graphe.FLAT)
			setBorder(new EmptyBorder(5, 10, 5, 10));
		
		add(titlePanel);
	}
	
	/**
	 * titlePanel is null while the superclass constructor runs, so a background set then reaches
	 * only this component.
	 */
	@Override
    public void setBackground(Color bg) {
    	super.setBackground(bg);
    	if (titlePanel != null)
    		titlePanel.setBackground(bg);
    }
	
	/**
	 * Wraps a view in a clickable button that takes the view's preferred size plus the button
	 * insets, so an 80x20 view with BUTTON_BORDER gives 110x30.
	 */
	public JButton addViewAsButton(final JComponent view) {
		final JButton button = createButton(null, null);
		button.setUI(new SmartButtonUI(button) {
			@Override
			public Dimension getPreferredSize(JComponent c) {
				Dimension size = view.getPreferredSize();
				Insets insets = c.getInsets();
				size.width += insets.left + insets.right;
				size.height += insets.top + insets.bottom;
				return size;
			};
		});
		button.setLayout(new BorderLayout());
		button.add(view, BorderLayout.CENTER);
		addView(button);
		return button;
	}
	
	/**
	 * A separator is added only when titlePanel already has children, so separators sit only
	 * between entries.
	 */
	public void addView(JComponent view) {
		if (titlePanel.getComponentCount() > 0) {
			SimpleSeparator separator = new SimpleSeparator();
			titlePanel.add(separator);
		}
		views.add(view);
		titlePanel.add(view);
	}
	
	/**
	 * Drag support is set up only if reordering is already enabled here, so
	 * setReorderingEnabled(true) must come before addAction for the button to be draggable.
	 */
	public JButton addAction(Action action) {
		JButton button = createButton((String) action.getValue(Action.NAME), (Icon) action.getValue(Action.SMALL_ICON));
		button.setAction(action);
		if (isReorderingEnabled()) {
			DndManager.registerDragSupport(button, new DndManager.DragSupport() {
				@Override
				public Image getDragImage(Point offset) {
					return DndManager.createDragImage(button);
				}
				@Override
				public Transferable getTransferable() {
					return DndManager.createBasicTransferable(flavor, button);
				}
				@Override
				public boolean startDrag() {
					button.getModel().setArmed(false);
					return true;
				}
			});
		}
		addView(button);
		return button;
	}
	
	public JComponent getView(int index) {
		return views.get(index);
	}
	
	public int getViewCount() {
		return views.size();
	}
	
	public void clear() {
		titlePanel.removeAll();
		views.clear();
	}
	
	public TitlePanel getTitlePanel() {
		return titlePanel;
	}
	
	/**
	 * Properties are set both here and in updateUI so they survive a look-and-feel change.
	 */
	protected JButton createButton(String text, Icon icon) {
		final JButton button = new JButton(text, icon) {
			@Override
			public void paintComponent(Graphics g) {
				// While hovered, a translucent rounded highlight (alpha 70) and the disclosure
				// image are painted before super draws the text and icon on top.
				if (getModel().isRollover()) {
					((Graphics2D) g).setRenderingHint(
	                        RenderingHints.KEY_ANTIALIASING,
	                        RenderingHints.VALUE_ANTIALIAS_ON);
	                ((Graphics2D) g).setRenderingHint(
	                        RenderingHints.KEY_RENDERING,
	                        RenderingHints.VALUE_RENDER_QUALITY);
	                Shape shape = new RoundRectangle2D.Double(1d, 1d, getWidth() - 4d, getHeight() - 4d, 12d, 12d);
	                g.setColor(UIUtilities.getAlphaColor(Graphe.SELECTED_COLOR, 70));
	                ((Graphics2D) g).fill(shape);
	                g.setColor(Color.black);
	                if (disclosureDisplayed) {
	                	paintDisclosureImage(this, g);
	                }
				}
				super.paintComponent(g);
			};
			@Override
			public void updateUI() {
				super.updateUI();
				// The second argument is true only for buttons created without text or icon, such
				// as those from addViewAsButton.
				setUI(new SmartButtonUI(this, text == null && icon == null));
				setIconTextGap(10);
				setBorder(BUTTON_BORDER);
				setContentAreaFilled(false);
			}
		};
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		button.setHorizontalAlignment(JButton.LEFT);
		button.setIconTextGap(10);
		button.setBorder(BUTTON_BORDER);
		button.setContentAreaFilled(false);
		button.setFont(Graphe.TEXT_FONT);
		return button;
	}
	
	/**
	 * Right-aligned 15 px from the edge and centred vertically: a 200x40 button with an 8x12 image
	 * draws it at (177, 14).
	 */
	private static void paintDisclosureImage(Component c, Graphics g) {
		g.drawImage(
				disclosureImage,
				c.getWidth() - disclosureImage.getWidth(null) - 15,
				(c.getHeight() - disclosureImage.getHeight(null)) / 2,
				null);
	}
	
	public boolean isReorderingEnabled() {
		return reorderingEnabled;
	}

	/**
	 * The index means the slot before the element currently there, so moving past the object's own
	 * slot is reduced by one after its removal.
	 */
	protected static <T> void move(List<T> list, T object, int index) {
		if (list.indexOf(object) == index)
			return;
		// For [A,B,C,D], moving A to 3 yields 2, then remove and insert give [B,C,A,D]; moving D
		// to 0 gives [D,A,B,C].
		if (index > list.indexOf(object))
			index--;
		list.remove(object);
		list.add(index, object);
	}

	/**
	 * Rebuilds titlePanel through addView, so the separators are recreated in the new order.
	 */
	public void moveView(JComponent view, int index) {
		if (views.indexOf(view) == index)
			return;
		// Reorders a copy because views is cleared and then refilled by addView.
		List<JComponent> old = new ArrayList<JComponent>(views);
		move(old, view, index);
		views.clear();
		titlePanel.removeAll();
		for (JComponent o : old) {
			addView(o);
		}
		revalidate();
		repaint();
	}
	
	/**
	 * The drop target is registered once; turning reordering off later leaves it in place, but
	 * drawDropSites then sets no target.
	 */
	public void setReorderingEnabled(boolean reorderingEnabled) {
		this.reorderingEnabled = reorderingEnabled;
		if (!reorderingEnabled || dropSupportRegistered)
			return;
		dropSupportRegistered = true;
		
		DndManager.registerDropSupport(titlePanel, new DndManager.DropSupport() {
			
			@Override
			public void setDragging(boolean dragging) {
				System.out.println("ActionsViews : setDragging to " + dragging);
				// When the drag ends, clearing dropIndex and repainting removes the drop bar.
				if (!dragging) {
					dropIndex = -1;
					repaint();
				}
			}

			@Override
			public DataFlavor[] getSupportedDataFlavors() {
				return new DataFlavor[] {flavor};
			}
			
			@Override
			public boolean drop(Transferable transferable, int dropAction) {
				// A drop is accepted only when drawDropSites found a target entry; the dropped
				// JButton is moved to that index.
				if (dropIndex != -1) {
					try {
	                    ActionsView.this.moveView((JComponent) transferable.getTransferData(flavor), dropIndex);
                    } catch (Exception e) {
	                    Log.error("pb drop", e);
                    }
					dropIndex = -1;
					return true;
				}
				repaint();
				return false;
			}
			
			@Override
			public void drawDropSites(Point p) {
				// The component under the pointer decides the target; a separator or empty space
				// gives no entry in views and so -1.
				Component c = titlePanel.getComponentAt(p);
				dropIndex = UIUtilities.indexOf(titlePanel, c);
				if (c instanceof SimpleSeparator)
					dropIndex--;
				dropIndex = reorderingEnabled ? views.indexOf(c) : -1;
				
				repaint();
			}
		});
	}
}
