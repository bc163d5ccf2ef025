/*
 * Swing panel that exports objects of a chosen class to a file: a combo box picks the class, a
 * directory chooser builds the target path, a CFieldList picks the columns and a button starts the
 * export. Changing the selection rebuilds the per-class config panel, the default filename and the
 * saved field list. CClassExportHandler objects, kept in a map with one per class, can add a
 * config view, a query filter, a readiness check and custom field values. The export runs on a new
 * thread that checks isReady, queries the objects and writes them through CExportAction, while a
 * ProgressHandler reports progress. Subclasses supply the exportable classes through getCClasses.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.action.CExportAction;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.view.ui.CFieldList;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.FilePanel;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.grouppane.Badge;
import com.dormetor.ui.grouppane.CGroupPaneView;
import com.dormetor.util.Log;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;
import com.dormetor.util.progress.ProgressManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public abstract class CExportView extends JPanel implements CGroupPaneView{
    /**
     * Holds the exportable classes; getCClass reads the current selection from it, so every
     * per-class step below follows this combo box.
     */
    private JComboBox classes;
    private FilePanel filechooser;
    /**
     * Column chooser whose fields are what exportData writes; it is pointed at the new class and
     * refilled from the saved export spec on each class change.
     */
    protected CFieldList fieldsPanel;
    private JButton exportButton;
    /**
     * Holder for the selected handler's config view; emptied and refilled by onCClassSelected.
     */
    private JPanel customPanel;
    /**
     * Null until the first addExportHandler call, so every lookup checks for null first; one
     * handler per class, keyed by CClass.
     */
    private HashMap<CClass, CClassExportHandler> handlers;

    public CExportView(){
        classes = CViewFactory.createCClassComboBox(getCClasses());
        // Selects the first class before the field list and filename are built below, since both
        // read getCClass; on an empty list JComboBox throws IllegalArgumentException.
        classes.setSelectedIndex(0);
        classes.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED is handled, so a selection change triggers one refresh and not a
                // second one for the deselected item.
                if(e.getStateChange() == ItemEvent.SELECTED){
                    onCClassSelected();
                }
            }
        });
        filechooser = new FilePanel(UIUtilities.FileChooserType.DIR){
            protected void chooseFile() {
                super.chooseFile();
                // The chooser picks a directory, so after the pick the text field holds that
                // directory and the export filename is appended; for a class id client the path
                // becomes the directory followed by Export-client.xls.
                filechooser.setFile(filechooser.getTextField().getText()+File.separator+getExportFilename());
            }
        };
        filechooser.setEditable(true);
        fieldsPanel = new CFieldList(getCClass());
        FieldPanel2 fp = new FieldPanel2();
        fp.addField("Données", classes);
        fp.addField("Fichier", filechooser);
        fp.setBorder(UIUtilities.createUnderlineBorder("Données à exporter"));
        exportButton = UIUtilities.createNiceButton("Exporter");
        exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // getFile may return null here; isReady on the worker thread reports that case
                    // to the user.
                    exportFile(filechooser.getFile());
                } catch (Exception ex) {
                    Dialogs.error(CExportView.this, "Erreur lors de l'export : "+ex.getMessage(), ex);
                }
            }
        });
        customPanel = new JPanel(new BorderLayout());
        customPanel.setOpaque(false);

        JPanel content = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 10));
        content.setBackground(Color.white);
        content.setBorder(new EmptyBorder(5, 5, 5, 5));
        
        content.add(fp);
        content.add(customPanel);
        content.add(fieldsPanel, JLayout.FILL);
        content.add(exportButton, Integer.valueOf(JLayout.CENTER));

        setOpaque(false);
        // The shadow border is used only when the look is not flat.
        if(!Graphe.FLAT){
            setBorder(Graphe.BIG_SHADOW_BORDER);
        }
        setLayout(new BorderLayout());
        add(content);
        // Runs the per-class refresh once for the initial selection; no handlers are registered
        // yet at this point, so their config views appear only after a later selection change.
        onCClassSelected();
    }

    /**
     * Retourne le composant de configuration additionnel à ajouter pour le cclass spécifié
     */
    protected JComponent getCustomConfigView(CClass cclass){
        if(handlers != null && handlers.containsKey(cclass)){
            return handlers.get(cclass).getView();
        }
        return null;
    }

    /**
     * Retourne le filtre pour la classe spécifiée
     * @return un CFilter ou null pour aucun filtre
     */
    protected CFilter getFilter(CClass cclass){
        if(handlers != null && handlers.containsKey(cclass)){
            return handlers.get(cclass).getFilter();
        }
        return null;
    }

    /**
     * Refreshes everything tied to the selected class: swaps in the handler's config view, re-lays
     * out the panel, keeps the current directory while replacing the filename, and points the
     * field list at the new class.
     */
    protected void onCClassSelected(){
        customPanel.removeAll();
        JComponent custom = getCustomConfigView(getCClass());
        if(custom != null){
            customPanel.add(custom);
        }
        revalidate();
        repaint();

        File currentFile = filechooser.getFile();
        // When no file is set yet, the desktop directory is used instead of a parent directory.
        File currentDir = currentFile != null ? currentFile.getParentFile() : Utilities.getDesktopPath();
        String file = getExportFilename();

        File newFile = new File(currentDir, file);
        filechooser.setFile(newFile.getAbsolutePath());
        
        fieldsPanel.setCClass(getCClass());

        // Restores the column choice stored for this class by CExportAction; it runs after
        // setCClass so the restored fields belong to the new class.
        fieldsPanel.restoreFields(CExportAction.getExportSpec(getCClass()));
    }

    /**
     * The name depends only on the class id, e.g. id client gives Export-client.xls.
     */
    private String getExportFilename(){
        return "Export-"+getCClass().getId()+".xls";
    }

    /**
     * Starts the export on a new thread so the Swing thread stays free; the handler is registered
     * with the progress manager and given its text before the thread starts.
     */
    protected void exportFile(final File file){
        final ProgressHandler handler = new ProgressHandler(-1);
        handler.setCancelable(true);
        ProgressManager.getInstance().addProgressHandler(handler, CExportView.this);
        final Thread thread = new Thread(){
            public void run() {
                int oldLevel = Log.getLevel();
                // Logging is lowered to errors only while the export runs, and the previous level
                // is restored in finally even after a failure; the level is read and set through
                // static calls, so the change applies beyond this view during the export.
                Log.setLevel(Log.ERROR);
                try{                    
                    if(!isReady(file)){
                        // done is called on each exit path (not ready, success, failure) so the
                        // progress display closes.
                        handler.done();
                        return;
                    }
                    exportData(file, handler);
                    handler.done();
                }catch(Exception ex){
                    handler.done();
                    // Failures are shown as an error dialog instead of escaping from the thread.
                    Dialogs.error(CExportView.this, "Erreur lors de l'export : "+ex.getMessage(), ex);
                }finally{
                    Log.setLevel(oldLevel);
                }
            }
        };
        ProgressManager.getInstance().setWindow(SwingUtilities.getWindowAncestor(this));
        handler.setText("Export des données...");
        thread.start();
    }

    /**
     * Vérifie la validité de données pour le début de l'export
     * @return true pour lancer l'export, false pour annuler
     */
    protected boolean isReady(File file){
        // Checks run in order: no file, then an existing but unreadable file, then the selected
        // class's handler; a path that does not exist yet passes the built-in checks.
        if(file == null){
            Dialogs.toaster(this, "Vous devez sélectionner un fichier");
            return false;
        }
        if(file.exists() && !file.canRead()){
            Dialogs.toaster(this, "Impossible de lire le fichier");
            return false;
        }
        CClass cclass = getCClass();
        if(handlers != null && handlers.containsKey(cclass)){
            // The class's handler has the last word, e.g. to validate the content of its own
            // config view.
            return handlers.get(cclass).isReady(file);
        }
        return true;
    }

    /**
     * Export les données
     */
    protected void exportData(File file, ProgressHandler handler) throws Exception{
        // The object count becomes the progress maximum before writing, and the toast reports that
        // same count after the write returns.
        List<CObject> allObjects = getObjects();
        handler.setMax(allObjects.size());
        exportData(file, allObjects, handler);
        Dialogs.toaster(this, allObjects.size()+" éléments exportés");
    }
    
    /**
     * Retourne la liste des objet à exporter. Par défaut, l'ensemble des objets de la classe courante
     * @return une liste d'objet
     */
    protected List<CObject> getObjects(){
        CClass cclass = getCClass();
        // Queries the session with the handler's filter, or with null when the class has no
        // handler.
        CObjectSet allObjects = CSession.getInstance().query(cclass, getFilter(cclass));
        // The list is taken before the set is disposed, and only the list is returned.
        List<CObject> list = allObjects.toList();
        allObjects.dispose();
        return list;
    }

    /**
     * Export la liste d'objet dans le fichier spécifié en utilisant handler pour la progression
     */
    protected void exportData(File file, List<CObject> objects, ProgressHandler progress) throws Exception{
        final CClass cclass = getCClass();
        // The handler is looked up once and captured by the anonymous exporter below.
        final CClassExportHandler handler = handlers != null ? handlers.get(cclass) : null;
        CExportAction exporter = new CExportAction(){
            protected String getFieldValue(CObject obj, CFieldList.FieldDescriptor field) {
                // For each field value written, the handler's value is used when it claims the
                // field; otherwise CExportAction's default value is written.
                if(handler != null && handler.hasCustomFieldValue(field.getField())){
                    return handler.getFieldValue(obj, field.getField());
                }
                return super.getFieldValue(obj, field);
            }            
        };
        exporter.setCClass(cclass);
        // Columns are the fields currently chosen in fieldsPanel, written with a semicolon
        // separator.
        exporter.export(objects, file, fieldsPanel.getFields(), ";", true, progress);
    }

    /**
     * Retourne la liste des classes exportable. Méthode à implémenter
     * @return une liste de cclass
     */
    protected abstract String[] getCClasses();

    /**
     * Left header of the group pane: a centered white title label; this view provides no right
     * panel and no badge.
     */
    public Component getLeftPanel() {
        JLabel label = new CLabel("Export de données");
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setForeground(Color.white);
        return label;
    }

    public Component getRightPanel() {
        return null;
    }

    public Badge getBadge() {
        return null;
    }

    protected CClass getCClass(){
        // Returns null when nothing is selected or the selected item is not a CClass.
        Object sel = classes.getSelectedItem();
        return sel instanceof CClass ? (CClass)sel : null;
    }

    public void addExportHandler(CClassExportHandler handler){
        if(handlers == null){
            handlers = new HashMap<CClass, CClassExportHandler>();
        }
        // Keyed by the handler's own class, so a second handler for the same class replaces the
        // first.
        handlers.put(handler.getCClass(), handler);
    }


    /**
     * Hooks for one class, used at distinct stages: getView when the class is selected, getFilter
     * when objects are queried, isReady before writing starts, and hasCustomFieldValue with
     * getFieldValue for each field value written.
     */
    public static interface CClassExportHandler{
        /**
         * Le cclass géré par ce handler
         * @return un CClass
         */
        public CClass getCClass();

        /**
         * Le composant view a ajouter pour permettre la configuration de l'export
         * @return un JComponent ou null
         */
        public JComponent getView();

        /**
         * Le filtre qui sera ajouté à la requete
         * @return un CFilter ou null
         */
        public CFilter getFilter();
        /**
         * Vérifie la validité des données de la view
         * @return true pour valider la validation
         */
        public boolean isReady(File file);
        /**
         * Vérifie la présence d'un traitement custom pour la valeur du champ donnée
         * @return true si le getFieldValue peut s'occuper de faire l'export du champ
         */
        public boolean hasCustomFieldValue(CField field);
        /**
         * Permet de customiser le traitement de la valeur du champ
         * @return une valeur texte ou null
         */
        public String getFieldValue(CObject obj, CField field);
    }

}
