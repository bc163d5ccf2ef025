/*
 * Two Swing actions for the accounting application: one opens the PDF user manual and the other
 * shows an about window built on the application's splash screen. The about action builds one
 * splash window and reuses it on later clicks. As a theme listener, it drops that window and asks
 * the application to reset its splash image, so the next click rebuilds the window with the new
 * look.
 */
package com.dormetor.compta.misc;

import com.dormetor.ext.app.DormeTor;
import com.dormetor.ext.app.DormeTorExtended;
import com.dormetor.ui.Dragger;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.SplashScreen;
import com.dormetor.ui.look.SmartLookAndFeel;
import com.dormetor.ui.look.SmartThemeListener;
import com.dormetor.util.Command;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.border.EmptyBorder;

public class MiscActions
{
	public static class HelpAction extends AbstractAction
	{
		public HelpAction()
		{
			super("Aide");
			putValue(SMALL_ICON, Resources.getIcon("img/help.png"));
			putValue("iconName", "img/help.png");
			putValue(ACCELERATOR_KEY, "F1");
		}

		public void actionPerformed(ActionEvent e)
		{
			// The dev build reads the manual from the source tree's misc folder, and any other
			// version string uses the installed doc folder.
			if (DormeTor.getVersion().equals("dev"))
			{
				Command.openFile(Resources.getFile("misc/doc/OmniComptaDoc.pdf").getPath());
			}
			else
			{
				Command.openFile(Resources.getFile("doc/OmniComptaDoc.pdf").getPath());
			}
		}
	}

	public static class AboutAction extends AbstractAction implements SmartThemeListener
	{
		public AboutAction()
		{
			super("A propos...", Resources.getIcon("img/splash-compta.png"));
			SmartLookAndFeel.addThemeListener(this);			
		}

		/**
		 * Built on first use and kept between clicks; null means the next click must rebuild it.
		 */
		SplashScreen splash;

		public void themeChanged()
		{
			this.splash = null;
			((DormeTorExtended)DormeTor.getInstance()).resetSplashImage();
		}

		public void actionPerformed(ActionEvent e)
		{
			if (splash == null)
			{
				splash = new SplashScreen(DormeTor.getInstance().getFrame(), 
						((DormeTorExtended)DormeTor.getInstance()).getSplashImage());
				splash.setText("v 0.1 - " + DormeTor.getVersion() + " - DormeTor");
				// Memory figures are whole megabytes: 268435456 bytes in use shows as 256.
				splash.setSecondText("java : " + System.getProperty("java.version") +
						" mem : " + Utilities.format((Runtime.getRuntime().totalMemory() - 
						Runtime.getRuntime().freeMemory()) / 1024L / 1024L) + "/" +
						Utilities.format(Runtime.getRuntime().maxMemory() / 1024L / 1024L));
				// The listener hides this particular window, so a click still closes it even after
				// a theme change has cleared the field.
				final SplashScreen created = splash;
				splash.getWindow().addMouseListener(new MouseAdapter()
				{
					public void mouseClicked(MouseEvent e)
					{
						created.setVisible(false);
					}
				});
				splash.setInfo("compta-changelog.txt");
				Font font = Graphe.LABEL_FONT;
				splash.setForeground(Color.white);
				splash.getUpdateButton().setFont(font);
				splash.getLabel().setFont(font);
				splash.getLabel().setBorder(new EmptyBorder(0, 0, 5, 0));
				splash.getLabel().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				splash.getInfoEditor().setFont(Graphe.TEXT_FONT);
				Dragger.setDraggable(splash.getWindow());
			}
			// Recomputed on every show so the memory figures are current, not the ones from when
			// the window was built.
			splash.setSecondText("java : " + System.getProperty("java.version") +
					" mem : " + Utilities.format((Runtime.getRuntime().totalMemory() - 
					Runtime.getRuntime().freeMemory()) / 1024L / 1024L) + "/" +
					Utilities.format(Runtime.getRuntime().maxMemory() / 1024L / 1024L));
			splash.setVisible(true);
		}
	}
}
