package com.dormetor.util.progress;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jdesktop.swingx.JXBusyLabel;

/**
 * Shows a message centred over a component, with a busy animation if asked: a rounded dark box
 * put in the layered pane of the component's window. It leaves the mouse to the components
 * under it. A delayed controller only shows if still visible after a short time, so quick
 * tasks show nothing. It may be driven from any thread.
 */
public class ProgressController
{
	private static final int DELAY = 500;

	private Component target;
	private String text;
	private boolean busyDisplayed = true;
	private boolean delayed;

	private JPanel overlay;
	private JLabel label;
	private JXBusyLabel busyLabel;
	private Timer timer;

	/**
	 * @param target the component to cover; a window (RootPaneContainer) is covered whole
	 */
	public ProgressController(Component target)
	{
		this.target = target;
		label = new JLabel();
		label.setForeground(Color.white);
		label.setFont(label.getFont().deriveFont(Font.BOLD, 14f));
		busyLabel = new JXBusyLabel();

		JPanel box = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0))
		{
			@Override
			protected void paintComponent(Graphics g)
			{
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(new Color(0, 0, 0, 170));
				g2.fillRoundRect(0, 0, getWidth(), getHeight(), 20, 20);
				g2.dispose();
			}
		};
		box.setOpaque(false);
		box.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));
		box.add(busyLabel);
		box.add(label);

		// The box is centred in a transparent panel sized to the target.
		overlay = new JPanel(new GridBagLayout());
		overlay.setOpaque(false);
		overlay.add(box);

		timer = new Timer(DELAY, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				show();
			}
		});
		timer.setRepeats(false);
	}

	public void setText(final String text)
	{
		this.text = text;
		onEventThread(new Runnable()
		{
			public void run()
			{
				label.setText(text);
				if (overlay.getParent() != null)
					overlay.validate();
			}
		});
	}

	/**
	 * Shows the busy animation next to the text; applies on the next setVisible(true).
	 */
	public void setBusyDisplayed(boolean busyDisplayed)
	{
		this.busyDisplayed = busyDisplayed;
	}

	/**
	 * Waits a short time before showing; applies on the next setVisible(true).
	 */
	public void setDelayed(boolean delayed)
	{
		this.delayed = delayed;
	}

	public void setVisible(final boolean visible)
	{
		onEventThread(new Runnable()
		{
			public void run()
			{
				if (visible)
				{
					if (delayed)
						timer.restart();
					else
						show();
				}
				else
				{
					timer.stop();
					hide();
				}
			}
		});
	}

	private void show()
	{
		JRootPane rootPane = SwingUtilities.getRootPane(target);
		// A target not yet in a window has nowhere to show.
		if (rootPane == null)
			return;
		JLayeredPane layeredPane = rootPane.getLayeredPane();
		if (overlay.getParent() != layeredPane)
		{
			hide();
			layeredPane.add(overlay, JLayeredPane.POPUP_LAYER);
		}
		busyLabel.setVisible(busyDisplayed);
		busyLabel.setBusy(busyDisplayed);
		if (target instanceof RootPaneContainer)
			overlay.setBounds(0, 0, layeredPane.getWidth(), layeredPane.getHeight());
		else
			overlay.setBounds(SwingUtilities.convertRectangle(target,
				new Rectangle(0, 0, target.getWidth(), target.getHeight()), layeredPane));
		overlay.validate();
		layeredPane.repaint();
	}

	private void hide()
	{
		busyLabel.setBusy(false);
		Container parent = overlay.getParent();
		if (parent != null)
		{
			parent.remove(overlay);
			parent.repaint();
		}
	}

	private static void onEventThread(Runnable runnable)
	{
		if (EventQueue.isDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}
}
