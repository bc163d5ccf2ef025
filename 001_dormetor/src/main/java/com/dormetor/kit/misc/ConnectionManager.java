/*
 * Keeps the list of companies, each either a local database file or a base on a database server,
 * shows it in a Swing panel, and turns the chosen company into a working session. The inner
 * Societe class defines each company's fields, checks, field visibility, actions and cell drawing.
 * The inner ConnectionXmlSyncer reads and writes that list and the panel settings as XML, and also
 * acts as the in-memory data provider behind the manager's own session. showServerChooser builds
 * the view once through load() and shows it in a dialog. The default company is stored by name and
 * turned back into an object on each call to getDefaultServer, and createSession opens providers
 * for a company, through SSH tunnels when its ssh flag says so.
 */
package com.dormetor.kit.misc;

import com.dormetor.kit.action.CCreateAction;
import com.dormetor.kit.action.CDeleteAction;
import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CDataProvider;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CModel;
import com.dormetor.kit.model.CNetworkProvider;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CQuery;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.event.CClassAdapter;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.model.field.CTextField;
import com.dormetor.kit.model.impl.CFileNetworkProvider;
import com.dormetor.kit.model.impl.CSqLiteDataProvider;
import com.dormetor.kit.model.impl.CSqlDataProvider;
import com.dormetor.kit.model.impl.CSshNetworkProvider;
import com.dormetor.kit.view.CClassViewListenerManager;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.kit.view.CObjectView;
import com.dormetor.kit.view.event.CClassViewAdapter;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.ActionPanel;
import com.dormetor.ui.ChoiceGroup;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.FilePanel;
import com.dormetor.ui.GradientPanel;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.SmartDialog;
import com.dormetor.ui.SmartDialogListener;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Command;
import com.dormetor.util.Log;
import com.dormetor.util.Prefs;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlSyncer;
import com.dormetor.util.XmlWriter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Gestion des connexions et des sociétés
 */
public class ConnectionManager extends GradientPanel {
    
    /**
     * Set by the constructor and returned by getInstance, so it is null until a manager has been
     * built and then holds the most recently built one.
     */
    private static ConnectionManager self = null;
    
    /**
     * Attribute names on the root "servers" element that write() produces and startElement() reads
     * back.
     */
    public static final String SHOW_CONNECTIONS_KEY = "showServers";
    public static final String DEFAULT_SERVER_KEY = "defaultServer";
    public static final String BACKUP_PATH_KEY = "backupPath";
    
    /**
     * Gives the directory where getLocaleBasePath places a local base that is named only by a bare
     * name.
     */
    Prefs prefs;
    
    /**
     * Written to the XML root and restored from it; the checkbox built in load() updates it live.
     */
    private boolean showServers = true;
    /**
     * When false, postCreate skips the dialog warning that a server company needs a database
     * server.
     */
    private boolean showServerWarning = true;
    /**
     * Holds only the default company's name, never the object; getServer resolves it against the
     * list. While it is null the chooser dialog refuses to close.
     */
    private String defaultServer = null;
    private CClass societeClass;
    /**
     * Built lazily by load(). hasServer and getServer read its model, so load() has to run before
     * either of them finds anything.
     */
    private CListDetailView list;
    private JCheckBox showSocietes;
    /**
     * Hint shown after a double-click outside startup mode, since the newly chosen company only
     * takes effect after a restart.
     */
    private CLabel relaunch;
    private String backupPath;
    /**
     * True when showServerChooser received a startup label. It decides whether postCreate makes a
     * new company the default and whether the relaunch hint appears.
     */
    private boolean startup;
    /**
     * Label of the dialog's only button at startup. A double-click with closeOnSelect sets it as
     * the dialog value, so the dialog returns as if that button had been pressed.
     */
    private String startupString;
    private boolean closeOnSelect = false;
    /**
     * When true, a local backup also leaves a "-backup" copy next to the live base file.
     */
    private boolean localBackup = false;
    /**
     * The manager's own session over the syncer. It holds only the company list and is separate
     * from the sessions that createSession builds.
     */
    private CSession session;
    private ConnectionXmlSyncer syncer;
    
    /**
     * Class id and field ids; the syncer also uses the field ids as XML attribute names.
     */
    public static final String SOCIETE_CLASS = "Societe";
    public static final String NAME_FIELD = "name";
    public static final String BASE_FIELD = "base";
    public static final String TYPE_FIELD = "type";
    public static final String SERVER_FIELD = "server";
    public static final String LOGIN_FIELD = "login";
    public static final String PASSWORD_FIELD = "password";
    public static final String SSH_FIELD = "ssh";
    public static final String FILESPATH_FIELD = "filesPath";
    
    public ConnectionManager(Prefs prefs) {
        setColors(Graphe.BACKGROUND, Graphe.BACKGROUND);
        this.prefs = prefs;
        self = this;

        // classe data
        societeClass = new Societe();
        // The class goes into the model before the model is attached to the session, so the
        // session can find the class when it is queried.
        CModel model = new CModel("societes");
        model.add(societeClass);

        // session
        syncer = new ConnectionXmlSyncer(societeClass);
        session = new CSession(syncer);
        session.setModel(model);
    }
    
    public CClass getCClass() {
        return societeClass;
    }

    /**
     * If the base value is the path of an existing file that can be both read and written, that
     * path is used as given. Otherwise the value is treated as a bare name and placed in the prefs
     * directory with a ".db" suffix. For example, base "compta" with prefs directory /home/u/app
     * gives /home/u/app/compta.db.
     */
    public String getLocaleBasePath(CObject societe) {
        String basename = societe.getString(BASE_FIELD);
        File f = new File(basename);
        if (f != null && f.exists() && f.canRead() && f.canWrite()) {
            return basename;
        }
        return prefs.getDir().getAbsolutePath()+File.separator+basename+".db";
    }

    /**
     * The syncer's query ignores its criteria, so this returns every loaded company as a new list.
     */
    public CObjectSet getSocietes() {
        return session.query(societeClass);
    }
    
    public CSession getSession() {
        return session;
    }
    
    public static ConnectionManager getInstance() {
        return self;
    }
    
    /**
     * Affiche ou cache le champ filesPath associé
     */
    public void setFilesPathVisible(boolean visible) {
        if (visible) {
            getCClass().getField(FILESPATH_FIELD).removeTag(CEntity.Tag.HIDDEN);
        } else {
            getCClass().getField(FILESPATH_FIELD).addTag(CEntity.Tag.HIDDEN);
        }
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }
    
    public String getBackupPath() {
        return backupPath;
    }

    /**
     * La classe Societe
     */
    class Societe extends CClass {
        private Societe() {
            super(SOCIETE_CLASS,false);

            setName("Société");
            setGender(Gender.FEMININE);
            
            CTextField name = new CTextField(NAME_FIELD);
            name.setFieldColumns(20);
            name.setColumns(20);
            name.setName("Nom");
            // The name is the primary key, and the default company is matched by this name
            // everywhere, so names are expected to be unique.
            name.addTags(Tag.TABLE,Tag.PRIMARY_KEY,Tag.NOT_NULL,Tag.NAME);
            name.addTag(Tag.NOT_NULL);
            addField(name);

            CTextField baseName = new CTextField(BASE_FIELD);
            baseName.setFieldColumns(20);
            baseName.setName("Base");
            baseName.addTags(Tag.NOT_NULL,Tag.CREATE_ONLY);
            addField(baseName);

            // The "L"/"S" value chosen here drives field visibility, the server warning, backup
            // handling and the kind of provider createDataProvider builds. New companies start as
            // local.
            CEnumField type = new CEnumField(TYPE_FIELD);
            type.setName("Type");
            type.setHelp("Détermine si la base est locale ou sur le serveur");
            CEnumValue local = new CEnumValue("L","Locale");
            CEnumValue serveur = new CEnumValue("S","Serveur");
            type.addValue(local);
            type.addValue(serveur);
            type.addTags(Tag.NOT_NULL,Tag.CREATE_ONLY,Tag.TABLE);
            type.setDefaultValue(local);
            type.setColumns(4);
            addField(type);

            CTextField server = new CTextField(SERVER_FIELD);
            server.setFieldColumns(20);
            server.setColumns(9);
            server.setName("Serveur");
            addField(server);

            CTextField login = new CTextField(LOGIN_FIELD);
            login.setFieldColumns(20);
            login.setName("Login");
            addField(login);

            CTextField password = new CTextField(PASSWORD_FIELD);
            password.setFieldColumns(20);
            password.setSecure(true);
            password.setName("Mot de passe");
            addField(password);

            // createDataProvider opens tunnels only when this value is "O"; new companies default
            // to "O".
            CEnumField ssh = new CEnumField(SSH_FIELD);
            ssh.setName("ssh");
            ssh.addValue(new CEnumValue("O","Oui"));
            ssh.addValue(new CEnumValue("N","Non"));
            ssh.setDefaultValue("O");
            addField(ssh);

            // Hidden by default; setFilesPathVisible is the way to show it. createNetworkProvider
            // runs only when this field has a value.
            CTextField filesPath = new CTextField(FILESPATH_FIELD);
            filesPath.setName("Fichiers");
            filesPath.setHelp("Chemin relatif d'accès aux fichiers");
            filesPath.addTag(Tag.HIDDEN);
            addField(filesPath);

            addCClassListener(new CClassAdapter() {
                @Override
                public void checkValues(CObject obj, CErrorContext error) {
                    // The base is used as a file name and as a database name. Spaces are checked
                    // first, and an accent error is added only when there are no spaces. For
                    // example, "ma société" reports only the space error, and "société" reports
                    // the accent error.
                    String base = (String)obj.getCurrentValue(BASE_FIELD);
                    if (base != null && base.contains(" ")) {
                        error.addError(obj.getCClass().getField(BASE_FIELD),
                                "les espaces ne sont pas autorisés dans le nom de la base");
                    } else if (base != null && !base.equals(Utilities.unaccent(base))) {
                        error.addError(obj.getCClass().getField(BASE_FIELD),
                                "les caractères accentués ne sont pas autorisés dans le nom de la base");
                    }
                }

                @Override
                public void valueChanged(CObject object, CField field) {
                    // visibilité des champs serveur selon le type de base
                    CEnumValue type = (CEnumValue)object.getCurrentValue(TYPE_FIELD);
                    object.setFieldVisible(SERVER_FIELD, type.getValue().equals("S"));
                    object.setFieldVisible(LOGIN_FIELD, type.getValue().equals("S"));
                    object.setFieldVisible(PASSWORD_FIELD, type.getValue().equals("S"));
                    object.setFieldVisible(SSH_FIELD, type.getValue().equals("S"));
                }
                
                @Override
                public void postCreate(CClass c, CObject object) throws CException {
                    // sélection par défaut, depuis le démarrage seulement : ouverte depuis la
                    // fenêtre principale, la société par défaut reste celle choisie
                    if (startup) defaultServer = object.getString(NAME_FIELD);
                    // avertissement pour une base en serveur
                    if (object.getEnum(TYPE_FIELD).getValue().equals("S")) {
                        if (showServerWarning) {
                            Dialogs.message(null,"Attention, une société de ce type impose un serveur mysql");
                        }
                    }
                }
                
            });

            addAction(new CCreateAction());
            addAction(new CDeleteAction() {
                boolean deletingDefault = false;
                @Override
                public void doAction(CActionContext ac) {
                    // suppression de la base par défaut
                    deletingDefault = ac.getContext().get(0) == getDefaultServer();
                    super.doAction(ac);
                }
                @Override
                public void didDelete(CActionContext ac) {
                    super.didDelete(ac);
                    // suppression
                    if (deletingDefault) {
                        // Clears only the stored name. The chooser then refuses to close until
                        // another company is picked.
                        defaultServer = null;
                    }
                }
            });
            
            addAction(new CAction("default","Utiliser cette société","img/check.png") {
                @Override
                public void doAction(CActionContext ac) {
                    CObject sel = ac.getContext().get(0);
                    // Stores the name, and the repaint lets prepareCell draw the newly chosen row
                    // in bold with the check icon.
                    ConnectionManager.this.defaultServer = sel.getString(NAME_FIELD);
                    ac.getView().repaint();
                }
            });

            addAction(new CAction("save", "Sauvegarder/Restaurer", "img/save.png", true) {
                
                // The form and its widgets are built on first use and kept in this action
                // instance, so later runs reuse the last chosen type and directory.
                private FieldPanel2 fp;
                ChoiceGroup type;
                FilePanel file;
                
                @Override
                public void doAction(CActionContext ac) {
                    final CObject societe = ac.getContext().get(0);
                    
                    // bases serveur uniquement depuis les postes "moo*"
                    String hostname = null;
                    // Server bases can be handled only from hosts whose name begins with the
                    // tested prefix. If the host name cannot be read, it becomes empty, which
                    // limits the action to local bases.
                    try {
                        hostname = InetAddress.getLocalHost().getHostName();
                    } catch (Exception e) {
                        Log.error("pb retrieve hostname", e);
                        hostname = "";
                    }
                    
                    if (!hostname.startsWith("moo") && !isLocal(societe)) {
                        Dialogs.toaster(ac.getView(), "<center>Seules les bases locales peuvent être\n sauvegardées et restaurées</center>");
                        return;
                    }

                    if (fp == null) {
                        fp = new FieldPanel2();
                        type = new ChoiceGroup("Sauvegarde","Restauration");
                        file = new FilePanel(UIUtilities.FileChooserType.DIR);
                        file.setEditable(true);

                        // The saved backup directory pre-fills the field only when the form is
                        // first built.
                        String backupPath = getInstance().getBackupPath();
                        if (backupPath != null) {
                            Log.log("restore backup path : "+backupPath);
                            file.setFile(backupPath);
                        }

                        fp.addField("Type",type);
                        fp.addField("Répertoire",file);
                    }
                    SmartDialogListener listener = new SmartDialogListener() {
                        public boolean buttonClicked(JOptionPane dialog, String action) {
                            // Returning true lets the dialog close and false keeps it open, which
                            // is how the directory error leaves the user in the form.
                            if (action.equals("Annuler")) {
                                return true;
                            }
                            File dir = file.getFile();
                            if (dir == null || !dir.isDirectory()) {
                                UIUtilities.showErrorDialog(dialog,"Vous devez sélectionner un répertoire");
                                return false;
                            } else {
                                // The directory is remembered before the operation runs, so it is
                                // written out even if the copy then fails.
                                ConnectionManager.getInstance().setBackupPath(dir.getAbsolutePath());
                                String db = ConnectionManager.this.getLocaleBasePath(societe);
                                File dbFile = new File(db);
                                // The local extra copy sits in the base's own directory, named as
                                // the base name plus "-backup" plus the original extension.
                                File localBackupFile = new File(dbFile.getParent(),Utilities.getFileBasename(dbFile)+"-backup."+Utilities.getFileExtension(dbFile));
                                File backupFile = new File(dir,dbFile.getName());
                                // The backup keeps the base's file name, so choosing the base's
                                // own directory would target the live file itself; that case is
                                // refused.
                                if (dbFile.equals(backupFile)) {
                                    Dialogs.toaster(dialog, "Impossible de sauvegarder sur le fichier en cours d'utilisation");
                                    return false;
                                }

                                try {
                                    if (isLocal(societe)) {
                                        // Index 0 is the first choice, "Sauvegarde", which copies
                                        // the live file out. Any other choice copies the backup
                                        // file over the live file.
                                        if (type.getSelectedIndex() == 0) {
                                            Utilities.copyFile(dbFile, backupFile);

                                            if (isLocalBackup()) {
                                                Utilities.copyFile(dbFile, localBackupFile);
                                            }

                                            UIUtilities.showInformationDialog(dialog,"Sauvegarde effectuée dans "+backupFile.getAbsolutePath());
                                        } else {
                                            Utilities.copyFile(backupFile, dbFile);
                                            UIUtilities.showInformationDialog(dialog,"Restauration effectuée depuis "+backupFile.getAbsolutePath());
                                        }
                                    } else {
                                        // Server bases are dumped as SQL into the chosen directory
                                        // instead of being copied as files.
                                        if (type.getSelectedIndex() == 0) {
                                            dump(societe, dir);
                                        } else {
                                            restore(societe);
                                        }
                                    }
                                } catch (IOException e) {
                                    UIUtilities.showErrorDialog(dialog,"Erreur lors de l'opération",e);
                                    return(false);
                                }
                                return true;
                            }
                        }
                    };
                    SmartDialog.showDialog(ac.getView(), "Sauvegarde/Restauration", Resources.getIcon("img/save.png"), "Sauvegarder ou restaurer une base locale", "Sélectionnez le type d'action et le répertoire de sauvegarde", fp, listener, "Lancer", "Annuler");
                }
            });
            
            // vues
            CClassViewListenerManager.addViewListener(this,new CClassViewAdapter() {
                
                // The empty icon takes the same space as the check icon, so names line up whether
                // or not a row is the default.
                private Icon emptyIcon = UIUtilities.createEmptyIcon(16,16);
                private Icon selectedIcon = Resources.getIcon("img/default-small.png");
                
                @Override
                public void prepareCell(CObject object, CField field, JLabel renderer, boolean composite) {
                    // Every cell of the default company's row turns bold, but only the name column
                    // gets an icon. Other rows get the empty icon in that column.
                    if (object.getString(NAME_FIELD).equals(defaultServer)) {
                        renderer.setFont(renderer.getFont().deriveFont(Font.BOLD));
                        if (field.getId().equals(NAME_FIELD)) {
                            renderer.setIcon(selectedIcon);
                        }
                    } else {
                        if (field.getId().equals(NAME_FIELD)) {
                            renderer.setIcon(emptyIcon);
                        }
                    }
                }
                
                @Override
                public void configureView(CObject object, CObjectView view) {
                    // Does the same visibility work as valueChanged when a view opens, and treats
                    // a missing type as local.
                    CEnumValue type = (CEnumValue)object.getCurrentValue(TYPE_FIELD);
                    boolean visible = type != null && type.getValue().equals("S");
                    object.setFieldVisible(SERVER_FIELD, visible);
                    object.setFieldVisible(LOGIN_FIELD, visible);
                    object.setFieldVisible(PASSWORD_FIELD, visible);
                    object.setFieldVisible(SSH_FIELD, visible);
                }
            });
        }

        /**
         * Reads the enum's value code, so it is true only for "L".
         */
        protected boolean isLocal(CObject societe) {
            return societe.getEnum(TYPE_FIELD).getValue().equals("L");
        }

        final void dump(CObject societe, File dir) {
            // With a null session, no session is installed, but SSH tunnels are still opened when
            // the ssh flag is "O". The cast holds because dump is called only for server
            // companies, which get a CSqlDataProvider.
            CSqlDataProvider provider = (CSqlDataProvider)createDataProvider(societe, null);
            // The output file is named after the database, followed by "-backup-" and today's date
            // as yyyy-MM-dd, with an .sql extension, inside the chosen directory.
            String file = dir.getAbsolutePath()+File.separator+provider.getDatabase()+"-backup-"+Utilities.format(new Date(), "yyyy-MM-dd")+".sql";
            // The dump reads the company's server over TCP (through the SSH tunnel, when there is
            // one) with its login and password.
            String password = provider.getPassword() == null ? "" : " --password="+provider.getPassword();
            Command.exec("/usr/local/mysql/bin/mysqldump --default-character-set=utf8 --protocol=tcp -h "+provider.getHost()+" -P "+provider.getPort()+" -u "+provider.getUser()+password+" "+provider.getDatabase()+" --result-file="+file);
        }

        final void restore(CObject societe) {
        }
    }
    
    /**
     * XmlSyncer pour conserver les paramètres
     */
    private class ConnectionXmlSyncer extends XmlSyncer implements CDataProvider {
        
        private CClass societeClass;
        /**
         * Filled by parsing and by create(), shrunk by delete(), and written out by write(). The
         * objects stay live, so edits made on them are saved without any call to update().
         */
        private List<CObject> societes = new ArrayList<CObject>();
        
        public ConnectionXmlSyncer(CClass societeClass) {
            this.societeClass = societeClass;
        }

        @Override
        public String getElementName() {
            return "servers";
        }
        
        @Override
        public void write(XmlWriter xml) {
            // Root attributes carry the three panel settings, and each company then becomes one
            // "server" element.
            xml.open(getElementName(),
                     new XmlWriter.Attribute(SHOW_CONNECTIONS_KEY,String.valueOf(showServers)),
                     new XmlWriter.Attribute(DEFAULT_SERVER_KEY,defaultServer),
                     new XmlWriter.Attribute(BACKUP_PATH_KEY,backupPath));
            for (CObject societe : societes) {
                // Type, base and name are always written. Optional fields go through
                // getNullableAttribute, which yields null for unset fields.
                xml.open("server",true,
                         new XmlWriter.Attribute(TYPE_FIELD,societe.getValueAsString(TYPE_FIELD)),
                         new XmlWriter.Attribute(BASE_FIELD,societe.getString(BASE_FIELD)),
                         new XmlWriter.Attribute(NAME_FIELD,societe.getString(NAME_FIELD)),
                         getNullableAttribute(societe,SERVER_FIELD),
                         getNullableAttribute(societe,LOGIN_FIELD),
                         getNullableAttribute(societe,PASSWORD_FIELD),
                         getNullableAttribute(societe,SSH_FIELD),
                         getNullableAttribute(societe,FILESPATH_FIELD));
            }
            xml.close(getElementName());
        }
        
        /**
         * Checks the raw value, so a field that was never set does not produce an attribute.
         */
        private XmlWriter.Attribute getNullableAttribute(CObject societe, String fieldId) {
            if (societe.getValue(fieldId) != null) {
                return(new XmlWriter.Attribute(fieldId, societe.getValueAsString(fieldId)));
            }
            return null;
        }
        
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (qName.equals("servers")) {
                // Boolean.parseBoolean gives false for a missing attribute, so a file without it
                // turns off showing companies at startup.
                showServers = Boolean.parseBoolean(attributes.getValue(SHOW_CONNECTIONS_KEY));
                defaultServer = attributes.getValue(DEFAULT_SERVER_KEY);
                backupPath = attributes.getValue(BACKUP_PATH_KEY);
            } else if (qName.equals("server")) {
                // Each element becomes a new object appended to the list, with no check for
                // duplicate names; getServer then returns the first match. Optional attributes are
                // copied only when present, so absent fields stay unset and are omitted again by
                // write().
                CObject obj = new CObject(societeClass);
                obj.setValueImpl(BASE_FIELD,attributes.getValue(BASE_FIELD));
                obj.setValueImpl(NAME_FIELD,attributes.getValue(NAME_FIELD));
                obj.setValueImpl(TYPE_FIELD,attributes.getValue(TYPE_FIELD));
                if (attributes.getValue(SERVER_FIELD) != null) {
                    obj.setValueImpl(SERVER_FIELD,attributes.getValue(SERVER_FIELD));
                }
                if (attributes.getValue(LOGIN_FIELD) != null) {
                    obj.setValueImpl(LOGIN_FIELD,attributes.getValue(LOGIN_FIELD));
                }
                if (attributes.getValue(PASSWORD_FIELD) != null) {
                    obj.setValueImpl(PASSWORD_FIELD,attributes.getValue(PASSWORD_FIELD));
                }
                if (attributes.getValue(SSH_FIELD) != null) {
                    obj.setValueImpl(SSH_FIELD,attributes.getValue(SSH_FIELD));
                }
                if (attributes.getValue(FILESPATH_FIELD) != null) {
                    obj.setValueImpl(FILESPATH_FIELD,attributes.getValue(FILESPATH_FIELD));
                }
                // mémoire
                societes.add(obj);
            }
        }

        @Override
        public void close() throws CException {
        }

        @Override
        public void commit() throws CException {
        }

        @Override
        public void init(CSession session) {
        }

        @Override
        public List<CObject> query(CQuery query) throws CException {
            // Ignores the query and returns every company in a new list, so callers changing the
            // result do not change the store.
            List<CObject> ret = new ArrayList<CObject>();
            for (CObject obj : societes) {
                ret.add(obj);
            }
            return ret;
        }

        @Override
        public void rollback() throws CException {
        }

        @Override
        public void setAutoCommit(boolean autoCommit) throws CException {
        }

        @Override
        public boolean tableExists(CClass c) throws CException {
            // Always reports false, whatever class is asked about.
            return false;
        }

        @Override
        public void create(CClass c, CObject object) throws CException {
            // Appends the new object, so write() saves it with the next document.
            societes.add(object);
        }

        @Override
        public void delete(CClass c, CObject object) throws CException {
            // Removes the object from the list if it is there, so it is missing from the next
            // document written.
            societes.remove(object);
        }

        /**
         * Nothing to do here, since the list already holds the edited object itself.
         */
        @Override
        public void update(CClass c, CObject object) throws CException {
        }
    }

    public boolean shouldShowServers() {
        return(showServers);
    }
    
    public void setShowServers(boolean showServers) {
        this.showServers = showServers;
    }

    public void setShowServerWarning(boolean showServerWarning) {
        this.showServerWarning = showServerWarning;
    }
    
    /**
     * Goes through the shared instance and calls load() first, so the view model exists, then
     * scans it linearly by name. A null or unknown name logs a warning and returns null, which is
     * what getDefaultServer returns when no default is set.
     */
    public CObject getServer(String name) {
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.load();
        CObjectSet societes = manager.list.getModel();
        for (CObject obj : societes.toArray()) {
            if (obj.getString(NAME_FIELD).equals(name)) {
                return obj;
            }
        }
        Log.warning("no server with name '"+name+"'");
        return null;
    }
    


    /**
     * Builds the view only on the first call; later calls return at once.
     */
    private void load() {
        if (list == null) {
            ActionPanel p = new ActionPanel();
            list = new CListDetailView(societeClass);
            list.getListView().setMultipleSelectionEnabled(false);
            list.setSearchEnabled(false);
            list.setToggleEnabled(false);
            list.getListView().getTable().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A double-click runs the "default" action on the selected row and shows the
                    // relaunch hint only outside startup. With closeOnSelect it also finds the
                    // enclosing option pane, sets its value to the startup label, and hides it, so
                    // showServerChooser gets a non-null result.
                    if (e.getClickCount() == 2) {
                        CObject s = (CObject)list.getListView().getSingleSelection();
                        CClass c = s.getCClass();
                        c.getAction("default").doAction(new CActionContext((Component)e.getSource(),s));
                        relaunch.setVisible(!startup);
                        if (closeOnSelect) {
                            JOptionPane dialog = (JOptionPane)SwingUtilities.getAncestorOfClass(JOptionPane.class, list);
                            dialog.setValue(startupString);
                            dialog.setVisible(false);
                        }
                    }
                }
            });
            // The view model comes from the manager's session, meaning the same company objects
            // the syncer holds.
            list.setModel(session.query(societeClass));
            // selection de la base par défaut
            if (this.defaultServer != null) {
                // Pre-selects the stored default by resolving its name through getServer.
                list.getListView().select(getDefaultServer());
            }
            
            showSocietes = new JCheckBox("Afficher les sociétés au démarrage");
            showSocietes.setSelected(showServers);
            showSocietes.addChangeListener(new ChangeListener() {
                
                public void stateChanged(ChangeEvent e) {
                    // Keeps showServers in step with the checkbox, so the next write() stores the
                    // user's choice.
                    showServers = showSocietes.isSelected();
                }
            });
            
            relaunch = new CLabel("Relancez l'application pour utiliser la société choisie", CLabel.CLabelStyle.LABEL);
            relaunch.setState(CLabel.CLabelState.ERROR);
            relaunch.setVisible(false);
            

            JPanel panel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.CENTER, 7));
            panel.setOpaque(false);
            panel.add(list);
            panel.add(showSocietes,Integer.valueOf(1));
            panel.add(relaunch,Integer.valueOf(0));
            p.add(panel);
            
            setLayout(new BorderLayout());
            setBorder(new EmptyBorder(5,5,5,5));
            add(p,BorderLayout.CENTER);
        }
    }
    
    public void setDefaultServer(CObject server) {
        // Stores only the name; the object is looked up again whenever it is needed.
        this.defaultServer = server.getString(NAME_FIELD);
    }

    public CObject getDefaultServer() {
        // Resolves the stored name on every call, so a rename or deletion shows up at once.
        return getServer(defaultServer);
    }
    
    // A appeler au démarrage des soft: 
    public CObject showServerChooser(Component parent, String startup) {
        return showServerChooser(parent, startup, false);
    }
    
    /**
     * Startup state is set before the dialog opens, so the double-click handler and postCreate see
     * it. Only a non-null startup label gets a button. The listener keeps the dialog open until a
     * default exists, and a null result, meaning the dialog was dismissed, gives null.
     */
    public CObject showServerChooser(Component parent, String startup, boolean closeOnSelect) {
        load();
        this.startup = startup != null;
        this.startupString = startup;
        this.closeOnSelect = closeOnSelect;
        SmartDialogListener listener = new SmartDialogListener() {

            public boolean buttonClicked(JOptionPane dialog, String action) {
                if (defaultServer == null) {
                    UIUtilities.showErrorDialog(dialog,"Vous devez sélectionner une société");
                    return false;
                }
                return true;
            }
        };
        Object result = SmartDialog.showDialog(parent, "Sociétés", Resources.getIcon("img/server.png"), "Gestion des sociétés", "Gérer les différentes bases", ConnectionManager.this, listener, (startup != null) ? new String[]{startup} : null );
        if (result == null) {
            return null;
        }
        return(getDefaultServer());
    }

    public XmlSyncer getSyncer() {
        return syncer;
    }

    /**
     * Création des data provider et de la session.
     */
    public CSession createSession(CObject societe) {
        // The data provider must be created first: it makes this session the current instance, and
        // createNetworkProvider registers its provider on that instance.
        CSession session = new CSession(null);
        createDataProvider(societe, session);
        createNetworkProvider(societe, session);
        return(session);
    }

    /**
     * A missing login falls back to "gs". sqlPassword keeps the stored password, possibly null,
     * for the SQL connection, while password gets a fixed fallback used only to open the tunnels.
     * Local companies resolve their base file path. Server companies use ports 3306 and 61616;
     * when ssh is "O", each port is forwarded to a random local port and the host becomes
     * localhost. For example, server "db1" with ssh would connect to localhost on the random SQL
     * port.
     */
    public CDataProvider createDataProvider(CObject societe, CSession session) {

        CDataProvider dataProvider = null;
        String base = societe.getString(BASE_FIELD);
        String jmsPort = null;
        String login = societe.getString(LOGIN_FIELD);
        String password = societe.getString(PASSWORD_FIELD);
        login = (login == null) ? "gs" : login;
        String sqlPassword = (password != null) ? password : null;
        password = (password == null) ? "CHANGE_ME" : password;
        
        if (societe.getEnum(TYPE_FIELD).getValue().equals("L")) {
            base = getLocaleBasePath(societe);
            dataProvider = createLocalDataProvider(base);
        } else {
            String server = societe.getString(SERVER_FIELD);
            String sqlPort = "3306";
            jmsPort = "61616";

            boolean ssh = (societe.getValue(SSH_FIELD) != null && societe.getEnum(SSH_FIELD).getValue().equals("O"));

            if (ssh) {
                // mysql
                sqlPort = String.valueOf(Command.createTunnelOnRandomPort(server, login, password, 3306));
                // activemq
                jmsPort = String.valueOf(Command.createTunnelOnRandomPort(server, login, password, 61616));
                server = "localhost";
            }
            dataProvider = createServerDataProvider(server, sqlPort, base, login, sqlPassword);
        }
        Log.log("Utilise la base "+base);

        // session
        if (session != null) {
            session.setDataProvider(dataProvider);
            CSession.setInstance(session);
        }
        // activemq
        if (session != null && jmsPort != null) {
            session.setNotificationEnabled(true, jmsPort);
        }

        return(dataProvider);
    }
    
    /**
     * Nothing is created when filesPath is empty. Otherwise an SSH provider on port 22, using the
     * company's server, login and password, or a plain file provider is registered on the current
     * session instance, which createSession set just before.
     */
    private CNetworkProvider createNetworkProvider(CObject societe, CSession session) {
        String filesPath = societe.getString(FILESPATH_FIELD);
        boolean isSsh = societe.getValue(SSH_FIELD) != null && societe.getEnum(SSH_FIELD).getId().equals("O");
        if (filesPath != null) {
            if (isSsh) {
                CSshNetworkProvider np = new CSshNetworkProvider(societe.getString("server"), 22, societe.getString("login"), societe.getString("password"), filesPath);
                CSession.getInstance().setNetworkProvider(np);
                return(np);
            } else {
                CFileNetworkProvider np = new CFileNetworkProvider(filesPath);
                CSession.getInstance().setNetworkProvider(np);
                return(np);
            }
        }
        return null;
    }

    /**
     * Overridable factory for local bases; createDataProvider passes it the path resolved by
     * getLocaleBasePath.
     */
    protected CDataProvider createLocalDataProvider(String base) {
        return new CSqLiteDataProvider(base);
    }

    /**
     * Overridable factory for server bases; it receives the tunnelled host and port when SSH is in
     * use.
     */
    protected CDataProvider createServerDataProvider(String server, String sqlPort, String base, String login, String sqlPassword) {
        return new CSqlDataProvider(server, sqlPort, base, login, sqlPassword);
    }

    public boolean isLocalBackup() {
        return localBackup;
    }

    public void setLocalBackup(boolean localBackup) {
        this.localBackup = localBackup;
    }

    /**
     * Blank or null text gives false without a lookup. Otherwise it scans the view model, so
     * load() must have built the list first.
     */
    public boolean hasServer(String text) {
        if (text == null || text.trim().length() == 0) {
            return(false);
        }
        for (CObject server : this.list.getModel()) {
            if (server.getString(NAME_FIELD).equals(text)) {
                return(true);
            }
        }
        return(false);
    }

    public void createServer(String name, String base, boolean isLocal, String server, String login, String password, boolean isSsh, String filesPath) {
        // The class is looked up from the session's model, so the object matches the class the
        // syncer stores.
        CObject object = new CObject(session.getModel().getCClass(SOCIETE_CLASS));
        object.setValue(NAME_FIELD, name);
        object.setValue(BASE_FIELD, base);
        // Converts the two flags into the enum codes the rest of the class tests: "L"/"S" for the
        // type and "O"/"N" for ssh.
        object.setValue(TYPE_FIELD, isLocal ? "L" : "S");
        object.setValue(SERVER_FIELD, server);
        object.setValue(LOGIN_FIELD, login);
        object.setValue(PASSWORD_FIELD, password);
        object.setValue(SSH_FIELD, isSsh ? "O" : "N");
        if (filesPath != null) {
            object.setValue(FILESPATH_FIELD, filesPath);
        }
        // Saved through the manager's session, whose data provider is the syncer; it appends the
        // object so the next write() includes it.
        getSession().create(object);
    }

}
