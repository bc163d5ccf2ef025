/*
 * Imports the rows of an Excel or CSV file as objects of the action's class through a two-page
 * wizard, either creating new objects or updating existing ones. doAction builds the wizard on
 * first use, then records the current context and parent before each showing. The parameters page
 * checks its inputs and calls parseFile, which turns each row into a CObject, records its file
 * line in fileLines and fills an editable preview table. The preview page validates the remaining
 * objects, saves them in one transaction through createObjects, then stores the chosen settings in
 * the static syncer, which restore reads back when a wizard is next built. Subclasses can adjust
 * the import through the empty protected hooks and the overridable conversion methods.
 */
package com.dormetor.kit.action;

import com.dormetor.kit.misc.CImportExportSyncer;
import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.view.CClassTableModel;
import com.dormetor.kit.view.CListView;
import com.dormetor.kit.view.ui.CFieldList;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.FilePanel;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.Wizard;
import com.dormetor.ui.look.SmartTextField;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;
import com.dormetor.util.sheet.CSVSheet;
import com.dormetor.util.sheet.Sheet;
import com.dormetor.util.sheet.SheetFactory;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public class CImportAction extends CAction {

    /**
     * Shared by every instance; when it is null, settings are neither restored when the wizard is
     * built nor saved after an import.
     */
    private static CImportExportSyncer syncer;
    /**
     * Built lazily by the first doAction and reused afterwards, so the controls keep their last
     * values between runs.
     */
    private Wizard wizard;
    /**
     * Reassigned on every doAction; the preview page reads it when the user finishes, so objects
     * get the parent of the latest invocation.
     */
    private CObject parent;
    /**
     * Reassigned on every doAction; parseFile passes it to updateUpdateFilter.
     */
    private CActionContext context;
    private boolean withCompositions;
    /**
     * Created lazily by updateValue on first use.
     */
    private CImportHelper helper;
    /**
     * Maps each parsed object to its 1-based line in the file, keyed by reference rather than
     * equals so each parsed object keeps its own entry; cleared at the start of each parse.
     */
    private final Map<CObject, Integer> fileLines = new IdentityHashMap<CObject, Integer>();
    
    /**
     * Delegates with compositions excluded from the selectable fields.
     */
    public CImportAction() {
        this(false);
    }
    
    /**
     * Static, so it affects every instance: it is read when any wizard is built and whenever any
     * import is finished.
     */
    public static void setSyncer(CImportExportSyncer aSyncer) {
        syncer = aSyncer;
    }
    
    public CImportAction(boolean withCompositions) {
        super("__IMPORT");
        this.withCompositions = withCompositions;
        setName("Importer...");
        setIcon("img/import.png");
        setMinArgs(-1);
        setMaxArgs(-1);
        addShortcutKey("I");
        setPrimary(false);
        setLocaleOnly(true);
    }
    
    /**
     * Only the first call builds the wizard, so its owner stays the view of that first context;
     * later calls reuse it and only refresh the context and parent.
     */
    public void doAction(final CActionContext ac) {
        if(wizard == null) {
            init(ac);
        }
        context = ac;
        parent = ac.getParent();
        wizard.setVisible(true);
    }
    
    /**
     * Builds the parameters page and the preview page and chains them; the controls are final
     * locals captured by the anonymous validation code.
     */
    private void init(CActionContext ac) {
        
        // 1er panneau : sélection des colonnes
        final CFieldList fieldsPanel = createFieldList(cclass, withCompositions);
        final JCheckBox skipFirstLine = new JCheckBox("Ignorer la 1ère ligne");
        final JComboBox typeImport = new JComboBox(new String[] {"Création", "Mise à jour"});
        final CLabel descLabel = new CLabel("(la première colonne identifie les éléments à mettre à jour)");
        descLabel.setVisible(false);
        final SmartTextField separator = new SmartTextField(1);
        separator.setText(";");
        final FilePanel file = new FilePanel();
        file.setEditable(true);
        FieldPanel2 panel = new FieldPanel2();
        panel.setBorder(UIUtilities.createUnderlineBorder("Paramètres"));
        panel.newLine();
        panel.addComponent(fieldsPanel);
        panel.newLine();
        panel.addLabel("Séparateur");
        panel.addComponent(separator);
        panel.newLine();
        panel.addLabel("Fichier");
        panel.addComponent(file);
        panel.newLine();
        panel.addLabel("Type d'import");
        panel.addComponent(typeImport);
        panel.addComponent(descLabel);
        panel.newLine();
        panel.addComponent(skipFirstLine);
        
        // A saved spec replaces the default field list with the stored paths, in stored order; a
        // path that throws a NullPointerException while being resolved or added is skipped with a
        // warning, and the other saved settings are still applied.
        CImportExportSyncer.ImportSpec spec = restore();
        if (spec != null) {
            fieldsPanel.removeAllFields();
            for (String field : spec.getFields()) {
                try {
                    fieldsPanel.addField(cclass.getFieldAtPath(field));
                } catch (NullPointerException e) {
                    Log.warning("cannot restore import field " + field + ", skipping");
                }
            }
            skipFirstLine.setSelected(spec.skipFirstLine);
            // Index 1 is update mode, index 0 is creation; the same index test decides update mode
            // when parsing and saving.
            typeImport.setSelectedIndex(spec.isUpdate ? 1 : 0);
        }
        
        // Shows the hint about the first column only while update mode is selected.
        typeImport.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                descLabel.setVisible(typeImport.getSelectedIndex() == 1);
            }
        });
        
        String description = "Importe ou met à jour des " + cclass.getName().toLowerCase() + "s depuis le contenu d'un fichier au format Excel ou CSV.";
        String instruction = "Sélectionnez les champs que vous voulez importer et le fichier d'origine.";
        JPanel fieldsContainer = new JPanel();
        fieldsContainer.setOpaque(false);
        fieldsContainer.setLayout(new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 5));
        fieldsContainer.add(fieldsPanel);
        fieldsContainer.add(panel);
        final CListView table = new CListView();
        table.setMultipleSelectionEnabled(true);
        table.setNumRowVisible(20);
        table.getScrollPane().setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Removes the selected rows from the set behind the preview model, so they are not
        // imported; the casts rely on the model installed by the parameters page.
        AbstractAction deleteRow = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                java.util.List sel = table.getSelection();
                CSimpleObjectSet set = (CSimpleObjectSet)((CClassTableModel)table.getTable().getModel()).getCObjectSet();
                for(int i = 0 ; i < sel.size() ; i++) {
                    set.removeObject((CObject)sel.get(i));
                }
            }
        };
        // Both Backspace and Delete trigger the row deletion while the table has focus.
        table.getTable().getActionMap().put("deleteRow", deleteRow);
        table.getTable().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "deleteRow");
        table.getTable().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteRow");
            
        // Runs when the user leaves the parameters page: it checks the separator, file, field
        // count and readability in that order, then parses the file; any failure shows an error
        // and keeps the user on this page. On success the preview model is replaced, so edits made
        // in an earlier preview are discarded.
        final Wizard.WizardPanel paramsPage = new Wizard.WizardPanel(fieldsContainer, description, instruction) {
            @Override
            public boolean isValid(Wizard wizard) {
                
                // The separator must be exactly one character; the check applies to every format,
                // although parseFile only passes it to CSV sheets.
                if(separator.getText() == null || separator.getText().length() != 1) {
                    UIUtilities.showErrorDialog(this, "Le séparateur est incorrect");
                    return false;
                }
                if(file.getFile() == null || file.getFile().getAbsolutePath().length() == 0) {
                    UIUtilities.showErrorDialog(this, "Le fichier doit être renseigné.");
                    return false;
                }
                if (fieldsPanel.getFields().size() == 0) {
                    UIUtilities.showErrorDialog(this, "Vous devez au moins importer une colonne.");
                    return false;
                }
                if (!file.getFile().canRead()) {
                    UIUtilities.showErrorDialog(this, "impossible de lire le fichier " + file.getFile() + ".");
                    return false;
                }
                // The order of the selected fields gives the column order: field i reads cell i of
                // each row, and in update mode field 0 is the matching key.
                List<CField> importFields = new ArrayList<CField>();
                List<CFieldList.FieldDescriptor> fieldDescriptors = fieldsPanel.getFields();
                for (int i = 0 ; i < fieldDescriptors.size() ; i++) {
                    importFields.add(fieldDescriptors.get(i).getField());
                }
                try {
                    Log.log("Import du fichier " + file.getFile().getAbsolutePath());
                    CSimpleObjectSet set = parseFile(file.getFile(), importFields, separator.getText(), skipFirstLine.isSelected(), typeImport.getSelectedIndex() == 1);
                    CClassTableModel model = new CClassTableModel(set, importFields);
                    model.setEditable(true);
                    table.setModel(model);
                    table.revalidate();
                } catch(ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    UIUtilities.showErrorDialog(this, "Vous avez sélectionné plus de champs que n'en contient le fichier.");
                    return false;
                } catch(Exception e) {
                    UIUtilities.showErrorDialog(this, "Des erreurs sont présentes dans le fichier\n(" + e.getMessage() + ")", e);
                    return false;
                }
                return true;
            }
        };
        
        // 2ème panneau : affichage des données
        
        String dataText = "Les données suivantes vont être importées.";
        String editText = "Vous pouvez modifier les valeurs ou supprimer des lignes avant l'importation.";
        // Caps the preferred width at 600 pixels so a wide table scrolls horizontally rather than
        // widening the wizard.
        JPanel tablePanel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT, 5)) {
            @Override
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                d.width = Math.min(d.width, 600);
                return d;
            }
        };
        tablePanel.setOpaque(false);
        tablePanel.add(table);
        tablePanel.setLayout(new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 5, true));
        // Runs when the user finishes: each object gets the parent before checkValues, stopping at
        // the first invalid row; only when all pass are the objects saved and the settings synced,
        // so a failed import leaves the stored settings unchanged.
        final Wizard.WizardPanel previewPage = new Wizard.WizardPanel(tablePanel, dataText, editText) {
            @Override
            public boolean isValid(Wizard wizard) {
                try {
                    CSimpleObjectSet objects = (CSimpleObjectSet)((CClassTableModel)table.getTable().getModel()).getCObjectSet();
                    for(int i = 0 ; i < objects.size() ; i++) {
                        CObject obj = objects.get(i);
                        obj.setParent(CImportAction.this.parent); 
                        CErrorContext error = new CErrorContext();
                        obj.checkValues(error);
                        if(error.hasError()) {
                            // Uses the file line recorded when the row was parsed, so deleted rows
                            // do not shift it. Row i=0 with a skipped header is otherwise line 2.
                            int ligne = fileLines.containsKey(obj) ? fileLines.get(obj) : i + 1 + (skipFirstLine.isSelected() ? 1 : 0);
                            UIUtilities.showErrorDialog(this, "La ligne " + ligne + " du fichier comporte des erreurs : " + error.getMessage());
                            return false;
                        }
                    }
                    // Any exception from saving or syncing is caught below and keeps the wizard
                    // open.
                    createObjects(CImportAction.this.parent, objects);
                    sync(cclass, fieldsPanel.getFields(), skipFirstLine.isSelected(), typeImport.getSelectedIndex() == 1);
                    return true;
                } catch(Exception e) {
                    UIUtilities.showErrorDialog(this, "Erreur lors de la création des éléments", e);
                    return false;
                }
            }
        };
        
        paramsPage.setNextPanel(previewPage);
        previewPage.setPrevPanel(paramsPage);
        // The wizard is owned by the view of the context used for the first doAction.
        wizard = new Wizard(ac.getView(), "Importation...");
        wizard.setIcon(Resources.getIcon("img/importWizard.png"));
        wizard.setEndText("Importer");
        wizard.addWizardPanel(paramsPage);
        wizard.addWizardPanel(previewPage);
    }
    
    /**
     * Stores the selected field paths in list order with the two options, so restore can rebuild
     * the same selection for this class.
     */
    private void sync(CClass cclass, List<CFieldList.FieldDescriptor> fields, boolean skipFirstLine, boolean isUpdate) {
        if (syncer == null) return;
        CImportExportSyncer.ImportSpec spec = new CImportExportSyncer.ImportSpec(cclass);
        for (int i = 0 ; i < fields.size() ; i++) {
            spec.add(fields.get(i).getPath());
        }
        spec.skipFirstLine = skipFirstLine;
        spec.isUpdate = isUpdate;
        syncer.addImportSpec(spec);
    }
    
    private CImportExportSyncer.ImportSpec restore() {
        if (syncer == null) return null;
        return syncer.getImportSpec(cclass);
    }
    
    protected CFieldList createFieldList(CClass cclass, boolean withCompositions) {
        return new CFieldList(cclass, withCompositions);
    }
   
    /**
     * Picks a sheet reader by file extension and reads rows from index 1 when the header is
     * skipped, otherwise from 0. In update mode the first cell, converted by field 0, must match
     * exactly one stored object, which is then modified; otherwise a new object is created. For
     * example, with fields code, name, price in update mode, row A12;Foo;3 updates the object
     * whose code is A12 with name Foo and price 3. Any failing row aborts the whole parse.
     */
    private CSimpleObjectSet parseFile(File file, List<CField> fields, String separator, boolean skipFirst, boolean update) throws Exception {
        CSimpleObjectSet set = new CSimpleObjectSet(cclass);
        // Clears the line numbers of a previous parse, so only objects from this file keep
        // entries.
        fileLines.clear();
        Sheet sheet = SheetFactory.getInstance().getSheet(Utilities.getFileExtension(file));
        if(sheet == null) {
            throw new CException("Le format du fichier " + file.getAbsolutePath() + " n'est pas géré");
        }
        if(sheet instanceof CSVSheet) {
            ((CSVSheet)sheet).setSeparator(separator);
        }
        sheet.load(file);
        int rowCount = sheet.getRowCount();
        // Only a file with no rows is rejected; a file holding just a skipped header yields an
        // empty set without error.
        if(rowCount == 0) {
            throw new CException("Le fichier " + file.getAbsolutePath() + " est vide");
        }
        int l = skipFirst ? 1 : 0;
        while(l < rowCount) {
            List<String> row = sheet.getRow(l);

            CObject obj = null;
            if(update) { // 1er élément = correspondance entre les spécifs du fichier et celles de l'objet
                CFilter filter = new CFilter(fields.get(0), fields.get(0).convert(row.get(0)));
                // Subclasses can narrow the match, for example to the current context, before the
                // query runs.
                updateUpdateFilter(context, filter);
                CObjectSet matchingObjects = CSession.getInstance().query(cclass, filter);
                if(matchingObjects .size() == 0) {
                    throw new CException("l'objet à mettre à jour identifié par '"+row.get(0)+"' n'existe pas");
                }
                else if(matchingObjects .size() > 1) {
                    throw new CException("l'objet à mettre à jour identifié par '"+row.get(0)+"' n'est pas unique");
                }
                obj = matchingObjects .get(0);
            }
            else {
                obj = new CObject(cclass);
            }
            // In update mode column 0 was used as the key, so assignment starts at field 1; cells
            // beyond the last field are ignored.
            for(int i = update ? 1 : 0 ; i < fields.size() ; i++) {
                if (i >= row.size()) {
                    throw new CException("ligne " + (l+1) + " : " + row.size() + " champs trouvé alors qu'on en attend " + fields.size());
                }
                String val = row.get(i);
                // Strips one pair of enclosing double quotes, so "abc" becomes abc; a lone quote
                // character is kept because it is shorter than two characters.
                if(val != null && val.length() >= 2 && val.startsWith("\"") && val.endsWith("\"")) {
                    val = val.substring(1, val.length()-1);
                }
                CField field = fields.get(i);
                updateObject(l + 1, obj, field, val);
            }
            // Per-row hook, called after every cell of the row has been applied and before the
            // object joins the set.
            updateObject(obj);
            set.addObject(obj);
            fileLines.put(obj, l + 1);
            l++;
        }
        return set;
    }
    
    protected void updateUpdateFilter(CActionContext ac, CFilter filter) {}
    
    protected void updateObject(CObject object) {}
    
    /**
     * A null cell is skipped, leaving the object's current value untouched. A field of another
     * base class is applied to the object reached through the relation from cclass: the single
     * value for a mono relation, or the first element of a multiple one, created when the set is
     * empty. A mono association reads the cell as a display value to look up; every other field is
     * normalized, converted and set, and any exception is rethrown with the line number.
     */
    protected void updateObject(int numLigne, CObject obj, CField field, String value) {
        if(value == null) {
            return;
        }
        
        CObject realObject = obj;
        /*1er - cas : on n'est pas de la bonne classe : retrouver le bon objet*/
        if(field.getCClass() != null && field.getCClass().getBaseClass() != cclass.getBaseClass()) {
            CRelationField rel = cclass.getRelationFieldWithField(field);
            if(!rel.isMultiple()) {
                realObject = (CObject)obj.getCurrentValue(rel);
            }
            else { // on utilise la première valeur, créée si absente
                CSimpleObjectSet relSet = (CSimpleObjectSet)obj.getCurrentValue(rel);
                if(relSet.size() == 0) {
                    relSet.addObject(new CObject(rel.getTargetClass()));
                }
                realObject = relSet.get(0);
            }
        }
        // Si c'est une relation d'association mono, le fichier comporte la valeur d'affichage
        if((field instanceof CRelationField) && (((CRelationField)field).getRelationType() == CRelationField.RelationType.ASSOCIATION) && !((CRelationField)field).isMultiple()) {
            realObject.setValue(field, getAssociatedValue((CRelationField)field, value));
        }
        else { // cas général
            try {
                value = updateValue(field, value);
                // The catch also covers updateValue and setValueOnObject, and the message shows
                // the value after normalization.
                setValueOnObject(realObject, field, field.convert(value));
            }
            catch(Exception e) {
                throw new CException("ligne " + numLigne + " : impossible de convertir " + 
                             "la valeur '" + value + "' pour le champ " + field.getName(), e);
            }
        }
    }

    /**
     * Overridable point where each converted value is written to the target object.
     */
    protected void setValueOnObject(CObject realObject, CField field, Object value) {
        realObject.setValue(field, value);
    }
    
    /**
     * Resolves the cell text to an existing object through the session's relation binder.
     */
    protected CObject getAssociatedValue(CRelationField field, String value) {
        return CSession.getInstance().getRelationBinder().get(field, value);
    }
    
    /**
     * Defaults to CBasicImportHelper the first time; a helper already present is used as is.
     */
    protected String updateValue(CField field, String value) {
        if (helper == null) {
            helper = new CBasicImportHelper();
        }
        return helper.updateValue(field, value);
    }
    
    /**
     * An empty set returns without running a transaction. After the updateObjects hook, new
     * objects receive the parent and are queued as creations, existing ones as updates, and all
     * are applied in a single transaction.
     */
    protected void createObjects(CObject parent, CSimpleObjectSet set) {
        if(set.size() == 0) {
            return;
        }
        updateObjects(set);
        CTransaction transaction = new CTransaction();
        for (int i = 0 ; i < set.size() ; i++) {
            CObject obj = set.get(i);
            if(obj.isNew()) {
                obj.setParent(parent);
                transaction.addCreate(obj);
            }
            else {
                transaction.addUpdate(obj);
            }
        }
        CSession.getInstance().runTransaction(transaction);
    }
    
    /**
     * Hook run on the whole set before the transaction is built.
     */
    protected void updateObjects(CSimpleObjectSet set) {}
    
    /**
     * Normalizes each raw cell before the field converts it.
     */
    public interface CImportHelper {
        String updateValue(CField field, String value);
    }
    
    /**
     * Trims the value; for an enum field, getValueFromAny maps any accepted form to the stored
     * value and an unmatched value is kept; for a number field, spaces are removed, so " 1 234 "
     * becomes "1234". Only the plain space character is removed.
     */
    public static class CBasicImportHelper implements CImportHelper {
        @Override
        public String updateValue(CField field, String value) {
            if (value != null) {
                value = value.trim();
            }
            if(field instanceof CEnumField) {
                CEnumField efield = (CEnumField)field;
                CEnumValue en = efield.getValueFromAny(value);
                if(en != null) {
                    value = en.getValue();
                }
            }
            if(field instanceof CNumberField) {
                value = value != null ? value.replace(" ", "") : value;
            }
            return value;
        }
    }
}
