/*
 * Startup class of the accounting application: it extends a base application class and overrides
 * its setup hooks. main builds the only instance and stores it in a static field.
 * initServerManager shows a login panel that picks the server, session and user, and postInit
 * later reads that user's rights to remove menu groups. viewWillShow creates a first company and
 * runs a modal wizard when none exists, and the wizard field tells displayFrame to hold back the
 * main frame until the wizard closes. Menu visibility follows boolean preferences through
 * updateMenu, which can be called again after the preferences change.
 */
package com.dormetor.compta;

import com.dormetor.compta.misc.ComptaAuthenticator;
import com.dormetor.compta.misc.ComptaPrefs;
import com.dormetor.compta.misc.ComptaSession;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.compta.misc.JournauxSorter;
import com.dormetor.compta.misc.OmniComptaHandler;
import com.dormetor.compta.ui.ComptaLoginPanel;
import com.dormetor.compta.ui.wizard.ComptaStartupWizard;
import com.dormetor.compta.view.ParametresView;
import com.dormetor.ext.app.DormeTor;
import com.dormetor.ext.app.DormeTorExtended;
import com.dormetor.ext.app.OmniPrefs;
import com.dormetor.kit.misc.ConnectionManager;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CGroup;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.impl.CSqlDataProvider;
import com.dormetor.kit.view.QuickFilterView;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.Postit;
import com.dormetor.ui.grouppane.CItem;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;

import java.awt.Color;
import java.awt.Image;
import java.util.Date;

import javax.swing.JComponent;

public class OmniCompta extends DormeTorExtended {

	/**
	 * Very light grey, 245 on each RGB channel; public, static and non-final, so any code can
	 * replace it.
	 */
	public static Color ALTERNATE_COLOR = new Color(245, 245, 245);
	
	private Postit.PostitXmlSyncer postitsSyncer;
	/**
	 * Filled from the login panel in initServerManager or through setUser. postInit reads its
	 * "droits" enums to trim the menus, and a null user keeps every group.
	 */
	private CObject user;

	/**
	 * Looked up by exact group name in postInit.
	 */
	private CGroup analytiqueGroup;
	private CGroup clientsGroup;
	private CGroup fournisseursGroup;
	
	/**
	 * Non-null only while viewWillShow has the startup wizard open; displayFrame checks it to skip
	 * showing the main frame meanwhile.
	 */
	private ComptaStartupWizard wizard;
	/**
	 * Set by main once the constructor returns, so getComptaInstance returns null before that.
	 */
	private static OmniCompta self;
	/**
	 * Private: main is the only place an instance is built. The handler is set before init runs
	 * with the "compta.xml" configuration and the command-line arguments.
	 */
	private OmniCompta(String[] args) {
		setHandler(new OmniComptaHandler());
		init("compta.xml", args);
		installLogo("Omni", "Compta");
	}
	
	@Override
	protected void initResources() {
		super.initResources();
		Resources.addResourceFile("compta");
	}
	
	@Override
	protected void initModel() {
		super.initModel();
		// Journals get their order from JournauxSorter instead of the default sort criteria.
		appModel.getCClass("Journal").setSortCriteria(new JournauxSorter());		
	}
	@Override
	public void postInit() {
		// Set before super.postInit so the flat drawing mode is already on during the base setup.
		Graphe.FLAT = true;
		super.postInit();
		CSession.getInstance().setAuthenticator(new ComptaAuthenticator(groupPane));
		// The same syncer instance goes both to the preferences and to QuickFilterView, so both
		// use one object.
		QuickFilterView.CQuickFilterSyncer filterSyncer = new QuickFilterView.CQuickFilterSyncer();
		getPrefs().addExtraSyncer(filterSyncer);
		QuickFilterView.setSyncer(filterSyncer);
		
		CClass.get("Facture").addTemplate("composite", "templates/ui/facture.xml");
		CClass.get("Devis").addTemplate("composite", "templates/ui/devis.xml");
		
		analytiqueGroup = getGroupPane().getRootGroup().getGroup("COMPTA ANALYTIQUE");
		clientsGroup = getGroupPane().getRootGroup().getGroup("GESTION CLIENTS");
		fournisseursGroup = getGroupPane().getRootGroup().getGroup("GESTION FOURNISSEURS");
		
		// Trimming applies only to a user with the data-entry right and without the administrator
		// right. A user with both rights keeps every group, and so does a null user.
		if(user != null && user.hasEnum("droits", M.Utilisateur.ENUM_SAISIE) && !user.hasEnum("droits", M.Utilisateur.ENUM_ADMINISTATEUR)) {
			// L'utilisateur est un simple utilisateur, on ne lui donne que la possibilité d'accéder au menu ECRITURE
			getGroupPane().getRootGroup().removeGroup("GESTION");
			getGroupPane().getRootGroup().removeGroup("Paramètres");
			getGroupPane().getRootGroup().removeGroup("COMPTA AUXILIAIRE");
			getGroupPane().getRootGroup().getGroup("COMPTA GÉNÉRALE").removeGroup("Comptes");
			getGroupPane().getRootGroup().getGroup("COMPTA GÉNÉRALE").removeGroup("Journaux");
			getGroupPane().getRootGroup().getGroup("COMPTA GÉNÉRALE").removeGroup("Traitements");
			getGroupPane().getRootGroup().getGroup("COMPTA GÉNÉRALE").removeGroup("Etats");
			getGroupPane().getRootGroup().getGroup("COMPTA ANALYTIQUE").removeGroup("Comptes");
			getGroupPane().getRootGroup().getGroup("COMPTA ANALYTIQUE").removeGroup("Etats");
		}
		// Runs after the removals and applies the preference-driven visibility to the groups that
		// remain.
		updateMenu();
		
		// The period defaults to the fiscal year containing today, and only when no start date is
		// saved yet. If no fiscal year covers today, both dates stay unset.
		if(getPrefs().getValue("dateDebut") == null) {
			CObject exercice = ComptaUtils.getExercice(new Date());
			if(exercice != null) {
				getPrefs().setValue("dateDebut", exercice.getDate("dateDebut"));
				getPrefs().setValue("dateFin", exercice.getDate("dateFin"));
			}
		}
	}
	
	public void viewWillShow() {
		// When the database holds no company, a company with id 1 is created and the wizard runs
		// modally. displayFrame is then called once the wizard is gone.
		int nbSocietes = CSession.getInstance().query("Societe").size();
		if(nbSocietes == 0) {
			// Create a default company
			CObject societe = new CObject(CClass.get("Societe"));
			societe.setValue("societeId", 1);
			societe.setValue("nom", "Nouvelle société");
			CSession.getInstance().create(societe);
			wizard = new ComptaStartupWizard(null, societe);
			wizard.setModal(true);
			wizard.setVisible(true);
			wizard.dispose();
			// Must be cleared before displayFrame, because displayFrame does nothing while wizard
			// is non-null.
			wizard = null;
			displayFrame();
		}
	}
	
	@Override
	protected void loadPrefs() {
		super.loadPrefs();
		// The "log" preference selects level TRACE. Otherwise the level is LOG.
		Log.setLevel(getPrefs().getBoolean("log") ? Log.TRACE : Log.LOG);
	}
	
	@Override
	protected void maybeCreateShema() {
		// A company added since the last start has no tables yet, whatever the version.
		if(!((CSqlDataProvider)session.getDataProvider()).tableExists(CClass.get("Societe"))) {
			session.createShema();
		}
		else {
			super.maybeCreateShema();
		}
	}
	
	public void viewDidShow() {}

	@Override
	protected void displayFrame() {
		if(wizard == null) {
			super.displayFrame();
		}
	}
	
	protected OmniPrefs createPrefs() {
        String prefsFile = System.getProperty("config-file");
        // A "config-file" system property, when set, replaces appId as the preferences file name.
        prefsFile = (prefsFile == null) ? appId : prefsFile;
        return new ComptaPrefs(prefsFile);
    }
	
	public Postit.PostitXmlSyncer getPostitsSyncer() {
		return postitsSyncer;
	}

	protected JComponent createLogo(int factor) {
		// The logo size scales linearly: factor 2 gives 140.
		return createLogo("Omni", "Compta", 70 * factor, false);
	}

	protected String getUpdateUrl() {
		return "http://www.softco.example/updates/ledger";
	}

	public static OmniCompta getComptaInstance() {
		return self;
	}
	
	public static void main(String args[]) {
        // The instance is built inside the constructor call, so self stays null until that call
        // returns.
        self = new OmniCompta(args);
    }

	/**
	 * Server choice: when a first argument is given and names a known server, that server becomes
	 * the default. An unknown name, or no arguments at all, falls back to the current default
	 * server.
	 */
	protected void initServerManager() {
		CObject server = null;
		if(getPrefs().getValue("tintColor") != null) {
			// Teinte de l'interface définie dans les préférences
			setTintColor((Color)getPrefs().getValue("tintColor"));
		}
		if(args != null && args.length > 0) {
			// Un serveur a été passé en argument, on l'utilise
			server = connectionManager.getServer(args[0]);
			if(server != null) {
				connectionManager.setDefaultServer(server);
			}
			else {
				server = connectionManager.getDefaultServer();
			}
		}
		else {
			server = connectionManager.getDefaultServer();
        }
		
		ComptaLoginPanel loginPanel = new ComptaLoginPanel(connectionManager, server);
		loginPanel.setLogin(getPrefs().getString("login"));
		// The session and user are read back from the panel only after setVisible returns.
		loginPanel.setVisible(true);
		
		session = loginPanel.getSession();
		// Index 0 puts the server list action first among the misc actions.
		groupPane.addMiscAction(new DormeTor.ServerListAction(), 0);
		user = loginPanel.getUser();
	}

	protected java.awt.Image getApplicationIcon() {
		return Resources.getImage("img/compta-icon.png");
	}
	
	public CObject getUser() {
		return user;
	}
	
	public void setUser(CObject user) {
		this.user = user;
	}
	
	/**
	 * Sessions are created as ComptaSession, with a data provider attached for the chosen server.
	 */
	protected ConnectionManager createConnectionManager(OmniPrefs prefs) {
		ConnectionManager mgr = new ConnectionManager(prefs) {
			@Override
			public CSession createSession(CObject server) {
				CSession session = new ComptaSession(null);
				createDataProvider(server, session);
				return session;
			}
		};
		return mgr;
	}
	
	/**
	 * Each optional module follows a boolean preference of the same purpose. Immobilisations is
	 * looked up under AUTRES, not at the root.
	 */
	public void updateMenu() {
		getGroupPane().getRootGroup().getGroup("COMPTA ANALYTIQUE").setVisible(getPrefs().getBoolean("analytique"));
		getGroupPane().getRootGroup().getGroup("GESTION CLIENTS").setVisible(getPrefs().getBoolean("clients"));
		getGroupPane().getRootGroup().getGroup("GESTION FOURNISSEURS").setVisible(getPrefs().getBoolean("fournisseurs"));
		getGroupPane().getRootGroup().getGroup("AUTRES").getGroup("Immobilisations").setVisible(getPrefs().getBoolean("immobilisations"));
		
		// The parameters view refreshes its own menu only if it has already been created;
		// otherwise nothing is created here.
		CItem params = (CItem)getGroupPane().getRootGroup().getGroup("AUTRES").getGroup("Paramètres");
		if(params != null && params.isViewCreated()) {
			((ParametresView)params.getView()).updateMenu();
		}
	}

	/**
	 * Returns the same object as getComptaInstance, typed as DormeTor.
	 */
	public static DormeTor getInstance() {
		return getComptaInstance();
	}
}
