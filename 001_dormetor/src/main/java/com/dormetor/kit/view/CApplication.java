/*
 * Minimal launcher that parses a model file, opens an SQL-backed session, creates its schema and
 * shows one tab per named class. main reads the arguments and builds the application. The
 * constructor sets up resources, logging, the look and feel, the model and the session, and
 * creates the tab pane. addTab must come after it, since it uses the model and tab pane, and show
 * comes last to put the pane in a frame. Each tab lists every object of its class.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CModel;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.impl.CSqlDataProvider;
import com.dormetor.ui.GradientPanel;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.SmartLookAndFeel;
import com.dormetor.ui.look.SmartTabPane;
import com.dormetor.ui.look.SmartTabView;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;

public class CApplication
{
	private SmartTabPane tabPane;
	private CModel model;

	public CApplication (String modelName, boolean delete)
	{
		Resources.addResourceFile ("calm");

		Log.setLevel(Log.TRACE);
		
		try {
			// When the look and feel cannot be installed, only a stack trace is printed and
			// startup goes on.
			UIManager.setLookAndFeel(new SmartLookAndFeel ());
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace ();
		}
		
		model = CModel.parse (new File (modelName));
		// The file name comes from the model id: a model with id "shop" gives "/tmp/shop.db",
		// which the delete flag removes.
		String dbFile = "/tmp/"+model.getId ()+".db";
		if (delete)
			new File (dbFile).delete ();
		// Host, port, base and user fall back to localhost, 3306, DEMODB and demo; the password
		// has no default and is null when the property is absent.
		CSqlDataProvider provider = new CSqlDataProvider (System.getProperty ("capplication.db.host", "localhost"), System.getProperty ("capplication.db.port", "3306"), System.getProperty ("capplication.db.base", "DEMODB"), System.getProperty ("capplication.db.user", "demo"), System.getProperty ("capplication.db.password"));
    CSession session = new CSession (provider);
    session.setModel (model);

    // The schema is created before any tab queries data.
    session.createShema ();

		tabPane = new SmartTabPane ();
	}
	
	public void addTab (String className)
	{
		CClass cclass = model.getCClass (className);

		CListDetailView view = new CListDetailView (cclass); 
    view.setSearchEnabled (false);
    view.setBorder (new EmptyBorder (3,3,3,3));
    
    // The list shows the result of an unfiltered query on the class.
    view.setModel (CSession.getInstance ().query (cclass));
    // The tab title is the pluralised class name.
    tabPane.addView (new SmartTabView ("img/defaultTab", Utilities.plurial (cclass.getName ()), view));
	}
	
	public void show ()
	{
		JPanel p = new GradientPanel ();
		p.setLayout (new BorderLayout ());
		p.add (tabPane, BorderLayout.CENTER);
		
		JFrame frame = new JFrame ();
		frame.setContentPane (p);
		frame.pack ();
		// pack runs first, then the size is forced to 1024x700.
		frame.setSize (1024,700);
		UIUtilities.centerOnScreen (frame);
		// The first tab is selected; main's argument check makes sure at least one class was
		// added.
		tabPane.switchToView (0);
		frame.setVisible (true);
	}
	
	public static void main (String[] args)
	{
		// At least a model file and one class are needed, so "-d model.xml" alone also prints the
		// usage.
		if (args.length <= 1 || (args.length == 2 && (args[0].equals ("-d") || args[0].equals ("--delete"))))
		{
			System.out.println ("desc  : basic CFramework launcher. Display a set of classes from a model");
			System.out.println ("usage : CApplication <model.xml> classe1 [,classe2,...]");
			System.exit(0);
		}

		boolean delete = false;
		// index of the model file argument
		int first = 0;
		if (args[0].equals ("-d") || args[0].equals ("--delete"))
		{
			delete = true;
			first = 1;
		}

		final CApplication app = new CApplication (args[first], delete);
		// Every argument after the model file is taken as a class name.
		for (int i=first+1; i<args.length; i++)
			app.addTab (args[i]);

		app.show ();
	}
}
