/*
 * Starts a Swing desktop application from an XML descriptor. init parses the descriptor through
 * DormeTorParser and builds the model, then loads preferences and may hand control to a
 * self-update. If it continues, it opens a database session, runs version upgrades, and assembles
 * the CGroupPane into a JFrame that it shows. The order is required: the prefs syncers look up
 * model classes, the session comes after the prefs, and schema creation compares the stored last
 * version with the build revision. The instance that last ran init is kept statically and returned
 * by getInstance.
 */
package com.dormetor.ext.app;

import com.dormetor.ext.app.prefs.PreferencesAction;
import com.dormetor.kit.misc.ConnectionManager;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CModel;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.view.CEditView;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.ui.BalloonMenuButton;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.grouppane.CGroupPane;
import com.dormetor.ui.grouppane.CItem;
import com.dormetor.ui.look.SmartLookAndFeel;
import com.dormetor.util.Command;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;
import com.dormetor.util.update.Update;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class DormeTor { 
	
	/**
	 * Key under which a misc action stores its type string; getMiscAction compares that value with
	 * names such as PREFS_ACTION.
	 */
	static final String TYPE_KEY = "type";
	public static final String PREFS_ACTION = "preferences";
	public static final String ABOUT_ACTION = "about";
	/**
	 * Preference keys; initServerManager reads TINT_COLOR as a Color and FONT_SIZE as an Integer.
	 */
	public static final String TINT_COLOR = "tintColor";
	public static final String BACKGROUND = "background";
	public static final String FONT_SIZE = "fontSize";
	
	/**
	 * Set at the start of init, so with several instances getInstance returns the one that ran
	 * init last.
	 */
	private static DormeTor self;

	protected String[] args;
	protected CGroupPane groupPane;
	protected ConnectionManager connectionManager;
	SessionParams sessionParams;

	/**
	 * A configured view entry that turns into a group pane item through createItem.
	 */
	static class AppView {
		public enum AppViewType {
			LIST_DETAIL, SINGLETON
		}
		
		String id;
		String objectId;
		String cclass;
		AppViewType type;
		
		/**
		 * LIST_DETAIL shows every object of the class from the current session, with multiple
		 * selection. SINGLETON shows a flat edit view of one object: the one named by objectId, or
		 * otherwise the only object when the query returns exactly one. With zero or several
		 * objects the view stays empty and a warning is logged. Any other type, null included,
		 * gives null.
		 */
		public Component createView() {
			if ( type == AppViewType.LIST_DETAIL ) {
				CListDetailView view = new CListDetailView(CClass.get(cclass), 0, false, false);
				view.getListView().setMultipleSelectionEnabled(true);
				view.setModel(CSession.getInstance().query(view.getCClass()));
				return view;
			} else if ( type == AppViewType.SINGLETON ) {
				CEditView view = new CEditView(CClass.get(cclass));
				view.setFlat();
				CObject object = null;
				if ( objectId != null ) {
					object = CSession.getInstance().get(cclass, objectId);
				} else {
					CObjectSet set = CSession.getInstance().query(cclass);
					if ( set.size() == 1 ) {
						object = set.get(0);
					}
				}
				if ( object != null ) {
					view.setModel(object);
				} else {
					Log.warning("no object on singleton view " + id);
				}
				return view;
			}
			return null;
		}

		public CItem createItem() {
			// The view is built on the first getView call and then cached, so the session query
			// runs only when the item is first needed. The name falls back to the class name when
			// none was set.
			return new CItem(null, null, (Class) null) {
				private Component view = null;

				@Override
				public Component getView() {
					if ( view == null ) {
						view = createView();
					}
					return view;
				}
				
				@Override
				public String getName() {
					if ( super.getName() != null ) {
						return super.getName();
					} else {
						return CClass.get(cclass).getName();
					}
				}

				@Override
				public boolean hasView() {
					return true;
				}

			};
		}
		
	}
	
	/**
	 * Chooses between the ConnectionManager path and the fixed SessionParams, both when loading
	 * prefs and when opening the session.
	 */
	boolean managedServers = false;
	boolean filesPathVisible = false;

	private OmniPrefs prefs;
	protected String appId;
	String appName;
	String modelName;
	protected String appPackage;
	protected CModel appModel;
	protected CSession session;
	Color tintColor;
	CGroupPane.IconStyle iconStyle;

	protected JFrame frame;
	private DormeTorHandler handler;

	/**
	 * Connection settings used by initSession only when managedServers is false.
	 */
	class SessionParams {
		String host;
		String base;
		String user;
		String password;
		boolean ssh;
	}

	public DormeTor() {
		
	}
	
	public DormeTor(String xmlFile) {
		this(xmlFile, null);
	}
	
	/**
	 * Runs the whole startup, so constructing with a descriptor also shows the window unless an
	 * update takes over.
	 */
	public DormeTor(String xmlFile, String[] args) {
		init(xmlFile, args);
	}

	protected void initLog() {
		Log.setLevel(Log.LOG);
	}

	public void init(String xmlFile, String[] args) {
		self = this;
		this.args = args;
		
		initLog();
		// Set before the look and feel is installed and before any frame exists, so Swing text
		// rendering picks up the antialiasing settings.
		System.setProperty("awt.useSystemAAFontSettings","gasp");
		System.setProperty("swing.aatext", "true");
		
		try {
			initResources();
			UIManager.setLookAndFeel(new SmartLookAndFeel());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			// A parse failure ends startup with a RuntimeException. A tint color is applied only
			// if it is non-null after parsing.
			Utilities.parseXml(xmlFile, new DormeTorParser(this));
			if ( tintColor != null )
				setTintColor(tintColor);
		} catch (Exception e) {
			Log.error("error parsing model " + xmlFile, e);
			throw new RuntimeException("error parsing model " + xmlFile, e);
		}
		Log.log("Lancement de " + appName);
		
		// The model comes before the prefs, whose import and export syncers look up its classes.
		initModel();
		loadPrefs();
		
		// When an update was launched, init stops here, with no session and no frame.
		boolean update = checkUpdate();
		if ( update )
			return;
		
		initSession();
		bindModelToSession();
		// Runs after the model is bound, so the handler works on a session that already knows the
		// model classes.
		runUpdates();	
		// The extra syncers (saved searches) read objects of the company now open.
		try {
			prefs.load(true);
		} catch (Exception e) {
			Log.error("error loading prefs", e);
		}
		
		groupPane.setDynamicToolbar();

		groupPane.setIconStyle(iconStyle);
		groupPane.enableDrop();
		groupPane.enableShortcuts();

		// The misc menu is moved to the bottom right of the message panel. Glue pushes it right,
		// and its icon is half transparent until rollover.
		BalloonMenuButton miscMenu = getGroupPane().getMiscMenu();
		if ( miscMenu != null ) {
			Image img = UIUtilities.createAlphaImage(Resources.getImage("img/other-actions-small.png"), .5);
			miscMenu.setIcon(new ImageIcon(img));
			miscMenu.setRolloverIcon(Resources.getIcon("img/other-actions-small.png"));
			miscMenu.setBorder(new EmptyBorder(2, 4, 4, 4));
			getGroupPane().getMessagePanel().setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.BOTTOM));
			getGroupPane().getMessagePanel().add(Box.createHorizontalGlue(), -1f);
			getGroupPane().getMessagePanel().add(miscMenu);
		}
		
		// Wraps the toolbar above the existing right component in a transparent panel, which then
		// becomes the right component.
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.setOpaque(false);
		centerPanel.add(groupPane.getToolbar(), BorderLayout.NORTH);
		centerPanel.add(groupPane.getRightComponent(), BorderLayout.CENTER);
		groupPane.setRightComponent(centerPanel);

		groupPane.getGroupView().updateUI();

		// Runs before the frame exists, so restored preferences cannot rely on the frame.
		postInit();
		frame = new JFrame();
		registerMacHandler();
		frame.setContentPane(groupPane);
		groupPane.updateUI();
		UIUtilities.registerFrameSwitcher(frame);
		frame.pack();
		// compute size of window
		Rectangle bounds = (Rectangle)prefs.getValue("bounds");
		if ( bounds != null ) {
			frame.setBounds(bounds);
			if ( prefs.getBoolean("maximized") ) {
				frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			}
		} else {
			frame.setBounds(200, 200, 1024, 700);
			UIUtilities.centerOnScreen(frame);
		}
		
		// set title & icon
		frame.setTitle(getApplicationTitle());
		Image img = getApplicationIcon();
		frame.setIconImage(img);

		// manage closing of frame
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if ( quit() ) {
					System.exit(0);
				}
			}
		});
	
		viewWillShow();
		displayFrame();
	}

	protected void displayFrame() {
		frame.setVisible(true);
		
		// Deferred until after the frame is visible. Without a saved selection the group at index
		// 1 is chosen. If there is no ui-state syncer, nothing is selected, but viewDidShow still
		// runs.
		SwingUtilities.invokeLater(new Runnable() { 
			public void run() {
				OmniPrefs.UISyncer uiSyncer = (OmniPrefs.UISyncer)getPrefs().getSyncer("ui-state");
				if ( uiSyncer != null ) {
					int sel = uiSyncer.getSelectedGroup();
					if ( sel != -1 ) {
						getGroupPane().getGroupView().setSelectedIndex(sel);
					} else {
						getGroupPane().getGroupView().setSelectedIndex(1);
					}
				}
				viewDidShow();
			}
		});
	}
	
	protected void initResources() {
		Resources.addResourceFile("calm");
	}
	
	/**
	 * Returns true only when the update run reports the install is not up to date. Any exception
	 * is logged and startup goes on with false.
	 */
	private boolean checkUpdate() {
		try {
			String homeDir = System.getProperty("user.dir");
			String version = getVersion();
			if ( !shouldUpdate() ) 
				return false;
		
			String updateUrl = getUpdateUrl();
			System.out.println("updateUrl=" + updateUrl);
			if ( updateUrl == null )
				return false;
			// Drops everything up to the first space; for example "build 42 (omnikit version 7)"
			// becomes "42 (omnikit version 7)".
			version = version.substring(version.indexOf(' ') + 1);
			if ( Utilities.isMac() ) {
				String javaVersion = System.getProperty("java.version");
				File home = null;
					// On macOS, when user.dir is outside the bundle's Contents and Java is not
					// 1.6, the startup.path property gives the home. Otherwise the home is three
					// levels above user.dir, and the relaunch command opens it.
					if ( !homeDir.contains("Contents") && !javaVersion.startsWith("1.6") ) {
						home = new File(System.getProperty("startup.path"));
					} else {
						home = new File(homeDir, "../../..").getCanonicalFile();
					} 
				System.out.println("home=" + home + " user.dir=" + homeDir);
				boolean uptodate = Update.runUpdate(appId, new URL(updateUrl), version, home.getAbsolutePath(), "open " + home.getAbsolutePath());
				return !uptodate;
			} else {
				// Elsewhere the home is the canonical working directory, and the relaunch command
				// is the appId executable.
				File home = new File(homeDir).getCanonicalFile();
				boolean uptodate = Update.runUpdate(appId, new URL(updateUrl), version, home.getAbsolutePath(), appId  + ".exe");
				return ! uptodate;
			}
		} catch (Exception e) { 
			Log.warning("Erreur lors de la vérif de mise à jour", e);
		}
		return false;
	}

	protected String getUpdateUrl() {
		return getPrefs().getString("updateUrl");
	}

	protected boolean shouldUpdate() {
		String version = getVersion();
		// Auto update defaults to on when the key is missing, and a "dev" version never updates.
		boolean autoUpdate = prefs.hasKey("autoUpdate") ? prefs.getBoolean("autoUpdate") : true;
		return !version.equals("dev") && autoUpdate;
	}

	protected String getApplicationTitle() {
		if ( connectionManager != null ) {
			// For example, appName "App" and default server "Main" give "App - Main".
			return appName + " - " + connectionManager.getDefaultServer().getName();
		} else {
			return appName;
		}
	}

	protected Image getApplicationIcon() {
		return null;
	}

	private void initSession() {
		if ( managedServers ) {
			Log.trace("init servers");
			initServerManager();
			Log.trace("init servers done");
		} else {
			initSession(sessionParams.host, sessionParams.base, sessionParams.user, sessionParams.password, sessionParams.ssh);
		}
	}

	protected void loadPrefs() {
		Log.trace("init prefs");
		prefs = createPrefs();
		// The connection manager and its syncer are added before load, so the server list is
		// restored with the other prefs.
		if ( managedServers ) {
			connectionManager = createConnectionManager(prefs);
			prefs.addSyncer(connectionManager.getSyncer());
		}
		try {
			prefs.load();
		} catch (Exception e1) {
			Log.error("error loading prefs", e1);
		}
		Log.trace("init prefs done");
	}

	protected OmniPrefs createPrefs() {
		return new OmniPrefs(appId);
	}

	protected ConnectionManager createConnectionManager(OmniPrefs prefs) {
		return new ConnectionManager(prefs);
	}
	
	public void postInit() {
		PreferencesAction prefsAction = (PreferencesAction)getMiscAction(PREFS_ACTION);
		if ( prefsAction != null ) {
			prefsAction.restore(this);
		}
	}

	// called just before the frame is made visible
	public void viewWillShow() { }
	
	// just after the frame is made visible
	public void viewDidShow() { }

	public boolean quit() {
		savePrefs();
		// Heap in use, shown in megabytes; for example 52428800 bytes gives 50.
		long mem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		Log.log("exit " + appName + ", used mem is " + Utilities.format(mem/1024f/1024f) + " Mo");
		return true;
	}

	public void savePrefs() {
		try {
			// Bounds are not replaced while maximized, so the normal size is kept alongside the
			// flag.
			if ( frame.getExtendedState() != JFrame.MAXIMIZED_BOTH || prefs.getValue("bounds") == null ) {
				prefs.setValue("bounds", frame.getBounds());
			}
			// Stores the build revision read by the next launch, where hasUpdates and
			// maybeCreateShema compare it.
			prefs.setValue("lastVersion", getVersionNumber());
			prefs.setValue("maximized", frame.getExtendedState() == JFrame.MAXIMIZED_BOTH);
			prefs.save();
		} catch (IOException e) {
			UIUtilities.showErrorDialog(frame, "Erreur lors de la sauvegarde des préférences", e);
		}
	}

	public static DormeTor getInstance() {
		return self;
	}

	public void setTintColor(Color tintColor) {
		Graphe.MENU_COLOR = tintColor;
		// The selection color is derived as a brighter tint. Recomputed colors and the theme event
		// make painted components pick up the change.
		Graphe.SELECTED_COLOR = tintColor.brighter();
		Graphe.updateComputedColors();
		SmartLookAndFeel.fireThemeChanged();
	}

	public void setBackgroundImage(String background) {
		String img = "img/background/" + background + ".jpg";
		setBackgroundImage(Resources.getImage(img));
	}

	public void setBackgroundImage(Image background) {
		getInstance().getGroupPane().setRightBackgroundImage(background, false);
		getGroupPane().repaint();
	}

	protected void initServerManager() {
		CObject server = null;

		if ( prefs.getValue(TINT_COLOR) != null ) {
			setTintColor((Color)prefs.getValue(TINT_COLOR));
		}

		if ( prefs.getInteger(FONT_SIZE) != null ) {
			Graphe.setFontSize(prefs.getInteger(FONT_SIZE));
		}

		connectionManager.setFilesPathVisible(filesPathVisible);

		// A first command-line argument names the server; otherwise the chooser appears when the
		// manager asks for it, and otherwise the default server is used. A null server ends the
		// process.
		if ( args != null && args.length > 0 ) {
			server = connectionManager.getServer(args[0]);
			connectionManager.setDefaultServer(server);
		} else if ( connectionManager.shouldShowServers() ) {
			server = connectionManager.showServerChooser(frame, "Démarrer");
		} else {
			server = connectionManager.getDefaultServer();
		}
		if ( server == null ) {
			System.exit(0);
		}
		session = connectionManager.createSession(server);
		
		// Puts the server list action first among the misc actions.
		groupPane.addMiscAction(new ServerListAction(), 0);
	}

	protected CSession initSession(String host, String base, String user, String password, boolean ssh) {
		// Uses the login user as the SQL user, with a null SQL password and compression on.
		return initSession(host, base, user, password, user, null, ssh, true);
	}

	/**
	 * Defaults connect directly to ports 3306 and 61616, always on localhost. With ssh, each port
	 * is tunneled to the remote host on a random local port, and those local ports are used
	 * instead.
	 */
	protected CSession initSession(String host, String base, String user, String password, String sqlUser, String sqlPassword, boolean ssh, boolean useCompression) {
		String sqlPort = "3306";
		String jmsPort = "61616";
		if ( ssh ) {
			sqlPort = String.valueOf(Command.createTunnelOnRandomPort(host, user, password, 3306));
			jmsPort = String.valueOf(Command.createTunnelOnRandomPort(host, user, password, 61616));
		}
		session = new CSession("localhost", sqlPort, base, sqlUser, sqlPassword, useCompression);
		session.setNotificationEnabled(true, jmsPort);
		return session;
	}

	protected void bindModelToSession() {
		session.setModel(appModel);
		maybeCreateShema();
	}

	protected void maybeCreateShema() {
		// The schema is created for dev builds, after a revision increase, or on a first run with
		// no stored last version.
		if ( isDev() || hasUpdates() || prefs.getLastVersion() == null ) {
			session.createShema();
		}		
	}

	protected boolean isDev() {
		if ( getVersionNumber() == null ) {
			return true;
		}
		return false;
	}

	protected boolean hasUpdates() {
		Integer lastVersion = prefs.getLastVersion();
		Integer currentVersion = getVersionNumber();		
		// Both revisions must be known; for example, stored 41 and current 42 gives true, while
		// equal values give false.
		if ( lastVersion != null && currentVersion != null && currentVersion > lastVersion ) {
			return true;
		}
		return false;
	}

	protected void runUpdates() {
		if ( getHandler() != null ) {
			Integer oldVersion = getHandler().getVersion(this);
			Integer currentVersion = DormeTor.getVersionNumber();
			Log.log("OLD=" + oldVersion + " CURRENT=" + currentVersion);
			// The handler's update runs only when both versions are known, and a failure in it is
			// logged without stopping startup.
			if ( oldVersion != null && currentVersion != null ) {
				try {
					getHandler().update(this, oldVersion, currentVersion);
				} catch (Exception e) {
					Log.error("error running handler.update()", e);
				}
			}
		}
	}

	protected void initModel() {
		try {
			Log.trace("init model from " + modelName);
			// A name ending in "xml" is parsed from resources; any other name is instantiated as a
			// class from the "model" subpackage. On failure appModel stays null.
			if ( modelName.endsWith("xml") ) {
				appModel = CModel.parse(Resources.getInputStream(modelName));
			} else {
				appModel = (CModel)locateClass("model", modelName).newInstance();
			}
			Log.trace("init done");
		} catch (Exception e) {	
			Log.error("error getting model using id " + modelName, e);
		}
	}

	public static String getVersion() {
		Integer version = getVersionNumber();
		// "dev" whenever version.properties cannot be read or parsed; for example, revision 42
		// with library revision 7 gives "build 42 (omnikit version 7)".
		return version == null ? "dev" : "build " + version + " (omnikit version " + getCalmVersionNumber() + ")";
	}

	public static Integer getVersionNumber() {
		return getVersionNumber("version.properties");
	}

	private static Integer getVersionNumber(String versionFile) {
		try {
			Properties vp = new Properties();
			// Reads the "revision" entry from the classpath root. Any failure, such as a missing
			// file or a non-integer value, yields null.
			InputStream in = DormeTor.class.getResourceAsStream("/" + versionFile );
			vp.load(in);
			Integer version = Integer.parseInt(vp.getProperty("revision"));
			in.close();
			return version;
		} catch (Exception e) { }
		return null;
	}


	public static Integer getCalmVersionNumber() {
		return getVersionNumber("calm-version.properties");
	}

	public Class locateClass(String subPackage, String name) throws CException {
		try {
			try {
				// The qualified name is tried first; for example, package "com.x", subpackage
				// "model" and name "Foo" try "com.x.model.Foo", then "Foo" alone.
				String cname = appPackage + "." + subPackage + "." + name;
				return Class.forName(cname);
			} catch (ClassNotFoundException e) {
				return Class.forName(name);
			}
		} catch (ClassNotFoundException e) {
			throw new CException("cannot find " + name + " class (package=" + appPackage  + " subpackage=" + subPackage + ")" , e);
		}
	}


	public OmniPrefs getPrefs() {
		return prefs;
	}

	public CSession getSession() {
		return session;
	}

	public class ServerListAction extends AbstractAction {
		public ServerListAction() {
			super("Sociétés...", Resources.getIcon("img/servers.png"));
			putValue("iconName", "img/servers.png");
		}

		public void actionPerformed(ActionEvent e) {
			connectionManager.showServerChooser(frame, null);
		}
	}

	public Color getTintColor() {
		return tintColor;
	}

	public JFrame getFrame() {
		return frame;
	}

	public CGroupPane getGroupPane() {
		return groupPane;
	}

	public void setLogo(String img) {
		getGroupPane().getLeftPanel().add(new JLabel(Resources.getIcon(img)), Integer.valueOf(1), 0);
	}

	public void setLogo(JComponent logo) {
		getGroupPane().getLeftPanel().add(logo, Integer.valueOf(1), 0);		
	}

	public void onFileDropped(String file) { }

	/**
	 * Returns the first misc action whose type value equals the argument, or null when none
	 * matches or the pane has no action list.
	 */
	public Action getMiscAction(String type) {
		List<Action> actions = groupPane.getMiscActions();
		if ( actions != null ) {
			for (Action action : actions) {
				if ( action.getValue(TYPE_KEY) != null && 
						action.getValue(TYPE_KEY).equals(type) ) {
					return action;
				}
			}
		}
		return null;
	}

	private void registerMacHandler() {
		if ( !Utilities.isMac() )
			return;
		// Throwable is caught so that a failure to load the platform integration is only logged
		// and never stops startup.
		try {
			DormeTorMacApplicationAdapter.register();
		} catch (Throwable e) {
			Log.error("Mac handler not registered", e);
		}
	}

	public DormeTorHandler getHandler() {
		return handler;
	}

	public void setHandler(DormeTorHandler handler) {
		this.handler = handler;
	}

}
