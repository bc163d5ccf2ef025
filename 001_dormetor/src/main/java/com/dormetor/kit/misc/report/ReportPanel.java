/*
 * Panel that presents one ReportHelper: its description, its config view under a title, and an
 * action button with an E shortcut when the helper is runnable. Clicking runs helper.edit on a new
 * thread with a cancelable progress handler registered in ProgressManager. setCustom, called at
 * the end of the constructor, then restyles the panel once with underlined titles and moves the
 * description into its own titled panel at the top.
 */
package com.dormetor.kit.misc.report;

import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.TitlePanel;
import com.dormetor.util.progress.ProgressHandler;
import com.dormetor.util.progress.ProgressManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ReportPanel extends JPanel
{

	protected ReportHelper helper;
	private JLabel description;
	private TitlePanel titlePanel;

	public ReportPanel(ReportHelper helper)
	{
		this.helper = helper;
		setOpaque(false);
		setLayout(new JLayout(JLayout.VERTICAL, JLayout.CENTER, 10));
		description = new JLabel("<html>"+helper.getDescription()+"</html>");
		description.setFont(Graphe.TEXT_FONT);
		description.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
		description.setOpaque(false);

		JComponent configView = helper.getConfigView();

		JPanel p = new JPanel(new JLayout(0, getJustification(helper)));
		if (configView != null) p.add(configView, -1f);
		p.setOpaque(false);
		// Without a config view the title reads Résultats instead of getTitle's text.
		titlePanel = new TitlePanel((configView != null) ? getTitle() :
			"Résultats", p);
		p.setBorder(null);

		String buttonLabel = helper.getActionName();

		final JButton button = UIUtilities.createNiceButton(buttonLabel);
		button.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						editDoc();
					}
				});

		// The shortcut exists only when the button is added; it clicks the button, so both paths
		// go through editDoc.
		if (helper.isRunnable()) UIUtilities.registerShortcut(new AbstractAction("editDoc")
		{
			public void actionPerformed(ActionEvent e)
			{
				button.doClick();
			}
		}, "E", this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		setBorder(new EmptyBorder(20, 0, 0, 0));

		add(description);
		add(titlePanel);
		setOpaque(false);
		if (helper.isRunnable()) add(button);
		setOpaque(true);
		setBackground(Color.white);

		setCustom();
	}

	public void setDescription(String desc)
	{
		this.description.setText("<html>" + desc + "</html>");
	}

	/**
	 * Hook for the justification of the config view's row; the default is 0.
	 */
	protected int getJustification(ReportHelper helper)
	{
		return 0;
	}

	protected String getTitle()
	{
		return "PARAMETRES";
	}

	public void setTitle(String title)
	{
		titlePanel.setTitle(title);
	}

	public ReportHelper getHelper()
	{
		return helper;
	}

	/**
	 * Registers handler with ProgressManager for view and for view's window, then starts runnable
	 * on a new thread. runnable must call handler.done itself, as editDoc does in its finally
	 * block.
	 */
	public static void editInThread(Component view,
	        final ProgressHandler handler, final Runnable runnable)
	{
		handler.setCancelable(true);
		ProgressManager.getInstance().addProgressHandler(handler, view);
		Thread thread = new Thread(runnable);

		final Window window = SwingUtilities.getWindowAncestor(view);
		ProgressManager.getInstance().setWindow(window);

		handler.setText("Edition en cours...");

		thread.start();
	}

	protected void editDoc()
	{
		final ProgressHandler handler = new ProgressHandler(-1);
		handler.setCancelable(true);

		Runnable runnable = new Runnable()
		{
			public void run()
			{
				try
				{
					// Null is passed as the object list; done runs in finally, so the progress
					// ends even when edit throws.
					helper.edit(null, handler);
				}
				finally
				{
					handler.done();
				}
			}
		};

		editInThread(this, handler, runnable);
	}

	public void setCustom()
	{
		// The style check makes this run once: a second call finds UNDERLINE and adds no second
		// description panel.
		if (titlePanel.getStyle() != TitlePanel.TitlePanelStyle.UNDERLINE)
		{
			titlePanel.setStyle(TitlePanel.TitlePanelStyle.UNDERLINE);
			titlePanel.setUnderlineHeight(2);
			titlePanel.setTitle((helper.getConfigView() != null) ? getTitle() :
				"RESULTATS");

			((JLayout) getLayout()).setJustification(titlePanel, 5);
			((JLayout) getLayout()).setFill(titlePanel, true);

			TitlePanel descPanel = new TitlePanel("DESCRIPTION",
					TitlePanel.TitlePanelStyle.UNDERLINE);
			descPanel.setUnderlineHeight(2);
			descPanel.setContentComponent(description);
			description.setOpaque(false);
			description.setFont(description.getFont().deriveFont(Font.PLAIN));
			// Index 0 places the description panel above everything added in the constructor.
			add(descPanel, new JLayout.Constraints(5), 0);

			setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			if (helper.getConfigView() != null) helper.getConfigView()
					.setBorder(
							BorderFactory.createEmptyBorder(5,0,0,0));

			description.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		}
	}
}
