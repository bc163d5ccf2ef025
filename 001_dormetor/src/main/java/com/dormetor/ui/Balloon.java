/*
 * Draws a rounded, shadowed popup bubble with a pointing arrow inside a window's layered pane, and
 * places it next to a target area. pack sizes the component from its content and arrow side and
 * then rebuilds the outline through updateShape. showBalloon picks the arrow side and shifts the
 * bubble to fit the container, then adds it to the popup layer. When modal, it installs a
 * toolkit-wide mouse listener that closes the balloon on a press outside it; hideBalloon reverses
 * both steps. _arrowOffset is written by showBalloon and read by updateShape, so the arrow only
 * lands on the anchor when showBalloon runs first.
 */
package com.dormetor.ui;

import com.dormetor.util.Resources;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboPopup;

import org.jdesktop.swingx.JXMonthView;

import sun.awt.SunToolkit;
import sun.awt.UngrabEvent;

public class Balloon extends JComponent {
	
	private JLayeredPane _layeredPane;

	public static enum ArrowAlign {
		BEGIN, MIDDLE, END
	};

	public static enum ArrowLocation {
		LEFT, RIGHT, BOTTOM, TOP
	};

	/**
	 * Depth of the arrow, which pack reserves as an inset on the arrow side and updateShape
	 * removes from the body.
	 */
	private int _arrowHeight = 10;

	private int _arrowWidth = 20;

	// shadow size
	private int _shadowSize = 3;

	private int _baseArrowOffset = 20;

	/**
	 * Arrow offset from the body edge for the current alignment, recomputed on each updateShape
	 * from the bounds width.
	 */
	private int _computedArrowOffset = 20;

	// used to move the border if it is too close to the sides
	// of the container
	private int _arrowOffset;

	private int _arc = 5;

	private Insets _margin;

	private ArrowLocation _arrowLocation;
	private ArrowAlign _arrowAlign;
	private GeneralPath _shape;

	private JPanel _contentPanel;

	private JButton _closeButton;
	private Paint _paint;
	private boolean _defaultPaint = true;
	private MouseGrabber _mouseGrabber;
	private boolean _modal = true;

	private Component _target;

	public Balloon() {

		this(null, false);
	}

	/**
	 * Field initializers run before the constructor body, so these colors are already set when the
	 * constructor builds its gradient.
	 */
	private Color _startColor = Graphe.START_COLOR;
	private Color _endColor = Graphe.END_COLOR;
	
	@Override
	public void setBackground(Color bg) {
		setPaint(bg);
	}

	public Balloon(JComponent parent) {

		this(((JFrame) SwingUtilities.getWindowAncestor(parent))
				.getLayeredPane(), true);
	}

	public Balloon(JLayeredPane layeredPane, boolean modal) {
		_layeredPane = layeredPane;
		_modal = modal;

		// The height is still zero here; pack rebuilds this gradient once the size is known,
		// unless setPaint has replaced it.
		_paint = new GradientPaint(0, 0, _startColor, 0, getHeight(),
				_endColor);

		setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.EXPAND));

		_contentPanel = new JPanel();
		_contentPanel.setOpaque(false);
		// A listener, even one that handles nothing, enables mouse events on the panel, so Swing
		// sends clicks inside the balloon to it rather than to components beneath.
		_contentPanel.addMouseListener(new MouseAdapter() {

		});
		_contentPanel.setLayout(new BorderLayout());
		add(_contentPanel);

		_arrowLocation = ArrowLocation.LEFT;
		_arrowAlign = ArrowAlign.BEGIN;

		// The right inset is larger than the others, 20 against 10.
		_contentPanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 20)));

		updateShape();
	}

	public void setModal(boolean modal) {
		_modal = modal;
	}

	public void setPaint(Paint paint) {

		_defaultPaint = false;
		_paint = paint;
	}

	public void setMargin(Insets margin) {
		_contentPanel.setBorder(new EmptyBorder(margin));
		pack();
	}

	/**
	 * get the component embedded into this balloon
	 */
	public Component getContent() {

		return _contentPanel.getComponent(0);
	}

	public void setContent(Component content) {
		_contentPanel.removeAll();
		_contentPanel.add(content, BorderLayout.CENTER);

		revalidate();

		pack();
		repaint();
	}

	/**
	 * Recomputes size and outline; every setter that changes geometry calls it.
	 */
	public void pack() {
		((JLayout) getLayout()).invalidateLayout(this);

		// Shadow always takes the bottom and right; TOP and LEFT assign the arrow inset while
		// RIGHT and BOTTOM add to the shadow, e.g. RIGHT gives right = 3 + 10 = 13.
		Insets insets = new Insets(0, 0, _shadowSize, _shadowSize);

		if (_arrowLocation == ArrowLocation.TOP) {
			insets.top = _arrowHeight;
		} else if (_arrowLocation == ArrowLocation.LEFT) {
			insets.left = _arrowHeight;
		} else if (_arrowLocation == ArrowLocation.RIGHT) {
			insets.right += _arrowHeight;
		} else if (_arrowLocation == ArrowLocation.BOTTOM) {
			insets.bottom += _arrowHeight;
		}

		setBorder(new EmptyBorder(insets));

		_contentPanel.invalidate();
		// The size must be set before the default gradient and the shape are built, since both
		// read the new height and width.
		setSize(getPreferredSize());
		if (_defaultPaint) {
			_paint = new GradientPaint(0, 0, _startColor, 0, getHeight(),
					_endColor);
		}
		doLayout();
		updateShape();
		repaint();
	}

	public void setCloseButtonEnabled(boolean enabled) {
		if (_closeButton != null) {
			remove(_closeButton);
			_closeButton = null;
		}
		if (!enabled) {
			pack();
			return;
		}
		_closeButton = new JButton();
		_closeButton
				.setIcon(Resources.getIcon("img/close.png"));
		_closeButton.setRolloverEnabled(true);
		_closeButton.setContentAreaFilled(false);

		_closeButton.setBorder(new EmptyBorder(3, 0, 0, 3));

		_closeButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// This hides the balloon, removes it from the layered pane and releases the mouse
				// grab.
				hideBalloon();
			}

		});
		// The Integer is passed as a constraint to this component's JLayout.
		add(_closeButton, new Integer(3));
		pack();
	}

	public void setArrowLocation(ArrowLocation location) {
		_arrowLocation = location;
		pack();
	}

	public void setArrowAlign(ArrowAlign arrowAlign) {
		// Unlike the other setters this does not pack, so the new alignment applies only when
		// updateShape next runs through pack or showBalloon.
		_arrowAlign = arrowAlign;
	}

	public void setArrowOffset(int offset) {
		_baseArrowOffset = offset;
		pack();
	}

	/**
	 * update the bounding shape if this component
	 */
	private void updateShape() {

		Rectangle rect = getBounds();

		// Examples with a 203-pixel width: MIDDLE gives (203 - 20) / 2 - 3 = 88, END gives 203 -
		// 20 - 20 = 163.
		if (_arrowAlign == ArrowAlign.BEGIN) {
			_computedArrowOffset = _baseArrowOffset;
		} else if (_arrowAlign == ArrowAlign.MIDDLE) {
			_computedArrowOffset = (rect.width - _arrowWidth) / 2
					- _shadowSize;
		} else if (_arrowAlign == ArrowAlign.END) {
			_computedArrowOffset = rect.width - _arrowWidth - 20;
		}

		// rect becomes the body in local coordinates, excluding the shadow strip and the arrow
		// strip; e.g. 200x100 bounds with a TOP arrow give a 197x87 body at y = 10.
		rect.y = 0;
		rect.x = 0;
		rect.width -= _shadowSize;

		rect.height -= _shadowSize;

		if (_arrowLocation == ArrowLocation.TOP
				|| _arrowLocation == ArrowLocation.BOTTOM) {
			rect.height -= _arrowHeight;
		} else {
			rect.width -= _arrowHeight;
		}

		if (_arrowLocation == ArrowLocation.TOP) {
			rect.y = _arrowHeight;
		} else if (_arrowLocation == ArrowLocation.LEFT) {
			rect.x = _arrowHeight;
		}

		// The outline runs clockwise from the top-left corner, with a notch of _arrowWidth at
		// _arrowOffset on whichever edge carries the arrow and a quadratic curve of radius _arc at
		// each corner.
		_shape = new GeneralPath();

		if (_arrowLocation == ArrowLocation.TOP) {

			_shape.moveTo(_arc, _arrowHeight);

			_shape.lineTo(_arrowOffset, _arrowHeight);
			// The arrow tip touches y = 0, the top of the reserved arrow strip.
			_shape.lineTo(_arrowOffset + _arrowWidth / 2, 0);
			_shape.lineTo(_arrowOffset + _arrowWidth, _arrowHeight);

			_shape.lineTo(rect.width - _arc, _arrowHeight);

		} else {
			_shape.moveTo(rect.x + _arc, rect.y);
			_shape.lineTo(rect.x + rect.width - _arc, rect.y);
		}

		_shape.quadTo(rect.x + rect.width, rect.y, rect.x + rect.width, rect.y
				+ _arc);

		if (_arrowLocation == ArrowLocation.RIGHT) {

			_shape.lineTo(rect.x + rect.width, rect.y + _arrowOffset);
			_shape.lineTo(rect.x + rect.width + _arrowHeight, rect.y
					+ _arrowOffset + _arrowWidth / 2);
			_shape.lineTo(rect.x + rect.width, rect.y + _arrowOffset
					+ _arrowWidth);

			_shape
					.lineTo(rect.x + rect.width, rect.y + rect.height - _arc);
		} else {

			_shape.lineTo(rect.x + rect.width, rect.height + rect.y - _arc);
		}

		_shape.quadTo(rect.x + rect.width, rect.height + rect.y, rect.x
				+ rect.width - _arc, rect.y + rect.height);

		if (_arrowLocation == ArrowLocation.BOTTOM) {

			_shape.lineTo(rect.x + _arrowOffset + _arrowWidth, rect.y
					+ rect.height);
			_shape.lineTo(rect.x + _arrowOffset + _arrowWidth / 2, rect.y
					+ rect.height + _arrowHeight);
			_shape.lineTo(rect.x + _arrowOffset, rect.y + rect.height);

			_shape.lineTo(rect.x + _arc, rect.y + rect.height);
		} else {
			_shape.lineTo(rect.x + _arc, rect.y + rect.height);
		}

		_shape.quadTo(rect.x, rect.y + rect.height, rect.x, rect.y + rect.height
				- _arc);

		if (_arrowLocation == ArrowLocation.LEFT) {

			_shape.lineTo(rect.x, rect.y + _arrowOffset + _arrowWidth);
			// The left arrow's tip sits at x = 0, since the body starts at x = _arrowHeight.
			_shape.lineTo(0, rect.y + _arrowOffset + _arrowWidth / 2);
			_shape.lineTo(rect.x, rect.y + _arrowOffset);

			_shape.lineTo(rect.x, rect.y + _arc);
		} else {
			_shape.lineTo(rect.x, rect.y + _arc);
		}

		_shape.quadTo(rect.x, rect.y, rect.x + _arc, rect.y);
	}

	/**
	 * paint this component
	 */
	public void paint(Graphics g) {

		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// The hint is set before super.paint, so paintComponent and the children paint with
		// antialiasing.
		super.paint(g);
	}

	/**
	 * paint this component
	 */
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;

		// A clone is drawn, so the shared _shape is never handed to the Graphics object.
		GeneralPath path = (GeneralPath) _shape.clone();

		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				1.0f));

		g2.setPaint(_paint);
		g2.fill(path);

		g2.setColor(Color.lightGray);
		g2.draw(path);
	}

	/**
	 * close this balloon
	 */
	public void hideBalloon() {

		// Hides the balloon and takes it out of its layered pane, which isBalloonVisible relies
		// on; then releases the mouse grab.
		setVisible(false);

		if (_layeredPane != null) {
			_layeredPane.remove(this);

			_layeredPane.revalidate();
			_layeredPane.repaint();
		}

		if (_mouseGrabber != null) {
			_mouseGrabber.ungrabMouse();
		}
	}

	/**
	 * show this balloon at specified component position
	 */
	public void showBalloon(Component target) {

		showBalloon(target, 5);
	}

	public void setTarget(Component target) {

		if (_layeredPane == null) {
			JFrame f = (JFrame) SwingUtilities.getWindowAncestor(target);
			_layeredPane = f.getLayeredPane();
		}

		_target = target;
	}

	public void showBalloon(Component target, int offset) {

		setTarget(target);

		// Converts the target's origin into layered-pane coordinates, which showBalloon(Rectangle)
		// works in.
		Point p = SwingUtilities.convertPoint(target, 0, 0, _layeredPane);

		Rectangle rect = new Rectangle(p.x, p.y, target.getWidth(), target
				.getHeight());

		showBalloon(rect);
	}

	/**
	 * show this balloon at specified position
	 */
	public void showBalloon(Point location) {

		// Uses a zero-size rectangle, so the anchor is the point itself.
		showBalloon(new Rectangle(location));
	}

	/**
	 * show this balloon at specified area
	 */
	public void showBalloon(Rectangle target) {
		// The anchor starts at the bottom center of the target, for a balloon below it with the
		// arrow on top.
		Point location = new Point(target.x + target.width / 2, target.y
				+ target.height);
		ArrowLocation arrowLoc = ArrowLocation.TOP;
		// Starts from the offset that the last updateShape computed; the fitting steps below
		// adjust it.
		_arrowOffset = _computedArrowOffset;
		int startOffset = _arrowOffset;

		Component container = _layeredPane != null ? _layeredPane : getParent();

		// Example: pane height 600, anchor y 500, content 150 gives 600-(500+10+3+150) = -63, so
		// the balloon goes above.
		int remainingBottom = container.getHeight()
				- (location.y + _arrowHeight + _shadowSize + _contentPanel.getHeight());
		if (remainingBottom < 0) {
			arrowLoc = ArrowLocation.BOTTOM;
			// Moves the anchor to the target's top edge so the balloon sits above with its arrow
			// at the bottom.
			location.y -= target.height;

			int remainingTop = location.y
					- (_contentPanel.getHeight() + _shadowSize + _arrowHeight);

			if (remainingTop < 0) {

				System.out.println("pas de place en vertical");

				// With no room above or below, the arrow goes to the left side and the anchor to
				// the target's vertical middle.
				arrowLoc = ArrowLocation.LEFT;
				location.y = target.y + target.height / 2;

			}
		}

		// place horizontale a droite
		int remainingRight = container.getWidth()
				- (location.x + _shadowSize + _contentPanel.getWidth() - _arrowOffset - _arrowWidth
						/ 2);

		// Overflow is moved onto the arrow: e.g. width 800, anchor x 780, content 200, offset 20
		// gives -153, so the offset becomes 173 and x becomes 627, and the final placement still
		// puts the arrow tip at 780.
		if (remainingRight < 0) {

			_arrowOffset -= remainingRight;
			location.x += remainingRight;
		}

		int remainingLeft = location.x - _arrowOffset - _arrowWidth / 2
				- _shadowSize;

		// The same trade on the left side: the bubble moves right by the shortfall and the arrow
		// offset shrinks by it, keeping the tip on the anchor.
		if (remainingLeft < 0) {
			_arrowOffset += remainingLeft;
			location.x -= remainingLeft;
		}

		// This packs, so the size is set before getWidth and getHeight are read below; the shape
		// is then rebuilt with the adjusted _arrowOffset moved to the new computed offset.
		setArrowLocation(arrowLoc);
		_arrowOffset += _computedArrowOffset - startOffset;
		updateShape();

		if (location != null) {
			// Distance from the balloon's edge to the arrow's center, used to line the arrow tip
			// up with the anchor.
			int o = _computedArrowOffset + _arrowWidth / 2;

			if (_arrowLocation == ArrowLocation.LEFT) {

				location.y -= o;
			} else if (_arrowLocation == ArrowLocation.TOP) {
				location.x -= o;
			} else if (_arrowLocation == ArrowLocation.BOTTOM) {
				location.x -= o;
				// For a bottom arrow the balloon goes up by its full height minus the shadow, so
				// the tip touches the anchor.
				location.y -= getHeight() - _shadowSize;
			} else if (_arrowLocation == ArrowLocation.RIGHT) {

				location.x -= getWidth();
				location.y -= o;
			}
			setLocation(location);
		}

		setVisible(true);
		if (_layeredPane != null) {

			// The popup layer draws above ordinary content in the pane.
			_layeredPane.add(this, JLayeredPane.POPUP_LAYER);
			_layeredPane.repaint();
		}

		if (_modal) {
			// One grabber is created lazily and reused across showings.
			if (_mouseGrabber == null)
				_mouseGrabber = new MouseGrabber();
			_mouseGrabber.grabMouse();
		}

		revalidate();
		repaint();
	}

	public void setBounds(int x, int y, int w, int h) {

		super.setBounds(x, y, w, h);
	}

	/**
	 * mouse grabber
	 */
	private class MouseGrabber implements AWTEventListener {
		private MouseGrabber() {
		}

		private void grabMouse() {
			final Toolkit tk = Toolkit.getDefaultToolkit();
			// The call runs as a privileged action, since adding or removing a toolkit-wide
			// listener can be refused under a security manager.
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					// mouse, mouse motion, mouse wheel and window events plus the toolkit grab bit
					tk.addAWTEventListener(MouseGrabber.this, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK | SunToolkit.GRAB_EVENT_MASK);
					return null;
				}
			});
		}

		public void ungrabMouse() {
			final Toolkit tk = Toolkit.getDefaultToolkit();
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					tk.removeAWTEventListener(MouseGrabber.this);
					return null;
				}
			});
		}

		public void eventDispatched(AWTEvent ev) {

			boolean consumeEvent = UIManager
					.getBoolean("PopupMenu.consumeEventOnClose");

			// The toolkit's ungrab signal closes the balloon the same way an outside press does.
			if (ev instanceof UngrabEvent) {
				// Popup menu cancelled by a focus lost
				hideBalloon();
				return;
			}
			if (!(ev instanceof MouseEvent)) {
				// Ignore key events
				return;
			}
			MouseEvent me = (MouseEvent) ev;
			Component invoker = me.getComponent();

			switch (me.getID()) {

			case MouseEvent.MOUSE_CLICKED:

				// Clicks on the target are marked consumed.
				if (invoker == _target) {
					System.out.println("consume clicked !!");
					me.consume();
				}
				break;
			case MouseEvent.MOUSE_PRESSED:

				// Presses inside this or any balloon, a combo popup or a month view leave the
				// balloon open.
				if (isInPopup(invoker)) {
					return;
				}

				if (consumeEvent || invoker == _target) {

					me.consume();
				}

				// Any other press closes the balloon, and that also removes this listener.
				hideBalloon();
				break;
			case MouseEvent.MOUSE_RELEASED:

				if (!(invoker instanceof MenuElement)) {
					if (isInPopup(invoker)) {
						break;
					}
				}

				// Releases go to the menu selection manager, except those on plain menu items that
				// are not menus.
				if ((invoker instanceof JMenu)
						|| (!(invoker instanceof JMenuItem))) {
					MenuSelectionManager.defaultManager().processMouseEvent(me);
				}

				if (invoker == _target) {
					System.out.println("consume !!");
					me.consume();
				}
				break;
			case MouseEvent.MOUSE_MOVED:
				if (consumeEvent) {
					me.consume();
				}
				break;
			case MouseEvent.MOUSE_DRAGGED:
				if (!(invoker instanceof MenuElement)) {
					if (isInPopup(invoker)) {
						break;
					}
				}
				MenuSelectionManager.defaultManager().processMouseEvent(me);
				break;
			default:
				break;
			} // end switch(me.getID())
		}

		/**
		 * Walks up the parent chain: a combo popup or month view answers true at once, a window or
		 * applet ends the walk, and any Balloon along the way sets the result to true.
		 */
		boolean isInPopup(Component src) {
			boolean ret = false;
			Component parent = src;

			while (parent != null) {
				if (parent instanceof BasicComboPopup || parent instanceof JXMonthView) {
					ret = true;
					break;
				} else if (parent instanceof Applet
						|| parent instanceof Window) {
					break;
				} else if (parent instanceof Balloon) {
					ret = true;
				}
				parent = parent.getParent();
			}
			return ret;
		}
	}

	public boolean isBalloonVisible() {
		// Visibility is judged by having a parent, which hideBalloon removes and showBalloon
		// restores.
		if (getParent() != null) return true;
		return false;
	}

}
