/*
 * Imports the rows of a spreadsheet or CSV file as objects of a chosen class, or passes the file
 * to a custom import handler chosen from the same combo box. Picking a class fills the
 * ColumnsBinder with that class's importable fields. Picking a file reads its first row as source
 * columns and restores any bindings saved for that class and header. The Import button runs
 * importFile on a worker thread: isReady, saveBindings, then importData, which may first delete
 * existing objects, then builds, converts, checks and creates one object per data row. The field
 * list and the binder share one index: a binding maps a field's index in fields to a column index
 * in the file.
 */
package com.dormetor.kit.view;

import com.dormetor.ext.app.DormeTor;
import com.dormetor.kit.action.CImportAction;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CDataProvider;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.event.CDataProviderAdapter;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.impl.CSqlDataProvider;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.ColumnsBinder;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.FilePanel;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.groupedlist.DefaultGroupedListModel;
import com.dormetor.ui.groupedlist.GroupedListComboBoxModel;
import com.dormetor.ui.grouppane.Badge;
import com.dormetor.ui.grouppane.CGroupPaneView;
import com.dormetor.ui.look.SmartTextField;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlSyncer;
import com.dormetor.util.XmlWriter;
import com.dormetor.util.progress.ProgressHandler;
import com.dormetor.util.progress.ProgressManager;
import com.dormetor.util.sheet.AsposeExcelSheet;
import com.dormetor.util.sheet.CSVSheet;
import com.dormetor.util.sheet.Sheet;
import com.dormetor.util.sheet.SheetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Abstract: subclasses supply the class ids through getCClasses and may override the protected
 * hooks (createObject, checkValues, importStarted, importDone, getCustomConfigView,
 * getCustomImportHandlers).
 */
public abstract class CImportView extends JPanel implements CGroupPaneView, ActionListener {
	public static enum ImportType {
		Test, Real
	}

	/**
	 * Choices shown in the deleteCurrent combo, labelled through toString. importData treats combo
	 * index 0 as "no delete", so NoDelete must stay the first constant.
	 */
	public enum DeleteType {
		NoDelete {
			@Override
			public String toString(){return "Aucune";}
		},
		SafeDelete {
			@Override
			public String toString(){return "Oui, sécurisée (plus lent)";}
		},
		QuickDelete {
			@Override
			public String toString(){return "Oui, globale (plus rapide)";}
		}
	}

	/**
	 * When true, importFile runs the import on the calling thread and registers no progress
	 * handler with the ProgressManager.
	 */
	private boolean headless = false;
	private JComboBox cclassChooser;
	private FilePanel filechooser;
	private SmartTextField separator;
	private CLabel separatorLabel;
	protected JComboBox deleteCurrent;
	private JButton importButton;
	private FieldPanel2 fieldsPanel;
	private JPanel customPanel;
	private JPanel configPanel;
	private File errorsFile;
	/**
	 * Importable fields of the selected class, in the same order as the binder's target columns.
	 * Its indices are the keys of binder.getBindings().
	 */
	List<CField> fields;
	ColumnsBinder binder;
	/**
	 * Created on the first addRelationBinder call; maps a field to the lookup used by bind to turn
	 * a file value into an existing object.
	 */
	private HashMap<CField, Binder> relationBinders;
	private CImportAction.CImportHelper helper = new CImportAction.CBasicImportHelper();
	/**
	 * Static, so one syncer and its list of stored specs is shared by every import view.
	 */
	private static CImportSyncer syncer;
	/**
	 * Objects built by the latest import; replaced at the start of each importFile run.
	 */
	private CSimpleObjectSet objects;
	/**
	 * When false, rows are still converted, checked and collected in objects, but nothing is
	 * created in the session.
	 */
	private boolean createObjects = true;
	private List<CClass> classes;
	private List<CImportHandler> customHandlers;

	/**
	 * @return the syncer
	 */
	public static CImportSyncer getSyncer() {
		// Created on first use. Later calls return the same instance, so specs added by any view
		// accumulate here.
		if (syncer == null) {
			syncer = new CImportSyncer();
		}
		return syncer;
	}

	/**
	 * Class ids resolved with CClass.get. It is called from the constructor, before a subclass's
	 * own field initializers have run, so overrides must not depend on subclass fields.
	 */
	protected abstract String[] getCClasses();

	/**
	 * A null list keeps the plain class combo; a non-null list switches the constructor to a
	 * grouped combo with a section of classes and a section of handlers.
	 */
	protected List<CImportHandler> getCustomImportHandlers(){
		return null;
	}

	/**
	 * Constructs a full import view
	 */
	public CImportView() {
		this(true);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public CImportView(boolean full) {
		String[] cc = getCClasses();
		classes = new ArrayList<CClass>();
		for(String name : cc){
			classes.add(CClass.get(name));
		}
		customHandlers = getCustomImportHandlers();
		if (customHandlers == null) {
			// Without custom handlers, the first class is preselected.
			cclassChooser = CViewFactory.createCClassComboBox(getCClasses());
			cclassChooser.setSelectedIndex(0);
		}
		else{
			ComboBoxModel<?> comboBoxModel = createComboBoxModel();
			cclassChooser = new JComboBox();
			cclassChooser.setOpaque(false);
			cclassChooser.setModel(comboBoxModel);
			// In the grouped model, String entries are rendered as section titles, so index 0 is
			// expected to be the first section heading and index 1 the first class.
			cclassChooser.setSelectedIndex(1);
			System.out.println("sel=" + cclassChooser.getSelectedItem());
			cclassChooser.setRenderer(new CViewFactory.CClassListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index,
						boolean isSelected, boolean cellHasFocus) {
					JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index,
							isSelected, cellHasFocus);
					// Handlers are shown by their name and, when they have one, an icon scaled to
					// 16x16.
					if (!(value instanceof CClass) && value instanceof CImportHandler) {
						CImportHandler handler = (CImportHandler) value;
						l.setText(handler.getName());
						if (handler.getIcon() != null) {
							l.setIcon(Resources.getScaledIcon(handler.getIcon(), 16, 16));
						}
					}
					// Swing passes index -1 for the value shown in the closed combo, so title
					// styling applies only inside the popup. In the popup, items are indented by
					// 10 and the rest by 5.
					if (value instanceof String && index != -1) {
						l.setBorder(new EmptyBorder(5, 2, 2, 2));
						l.setFont(Graphe.TITLE_FONT);
					}
					else if (index > 0) {
						Insets i = l.getInsets();
						i.left = 10;
						l.setBorder(new EmptyBorder(i));
					}
					else{
						Insets i = l.getInsets();
						i.left = 5;
						l.setBorder(new EmptyBorder(i));
					}
					return l;
				}
			});
		}
		filechooser = new FilePanel();
		filechooser.setEditable(true);
		filechooser.setOpaque(false);
		// Pressing Enter in the file field re-reads the header row and shows or hides the
		// separator, which depends on the file type.
		filechooser.getTextField().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateSource(filechooser.getFile());
				updateSeparator(filechooser.getFile());
			}
		});
		// One column wide and defaulting to "|"; only CSV sheets read it.
		separator = new SmartTextField(1);
		separator.setText("|");
		separatorLabel = new CLabel("Séparateur");
		updateSeparator(null);
		// Changing the separator re-reads the header, because CSV columns depend on it.
		separator.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateSource(filechooser.getFile());
			}
		});
		deleteCurrent = new JComboBox(DeleteType.values());
		deleteCurrent.setForeground(Graphe.TEXT_COLOR);
		deleteCurrent.setFont(Graphe.TEXT_FONT);
		deleteCurrent.setOpaque(false);
		fieldsPanel = new FieldPanel2();
		// When full is false, the class chooser, the delete choice, the section border and the
		// Import button are left out. Callers then drive the view through setCClass, setFile and
		// importFile.
		if (full)
			fieldsPanel.addField("Données", cclassChooser);
		fieldsPanel.addField("Fichier", filechooser, false);
		fieldsPanel.addComponent(separatorLabel);
		fieldsPanel.addComponent(separator);
		fieldsPanel.newLine();
		if (full)
			fieldsPanel.addField("Suppression", deleteCurrent);
		fieldsPanel.setBackground(Color.white);
		fieldsPanel.setOpaque(true);
		if (full)
			fieldsPanel.setBorder(UIUtilities.createUnderlineBorder("Données à importer"));
		cclassChooser.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED events are handled, so the DESELECTED event that fires with each
				// change does not trigger a second rebuild.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					updateView();
				}
			}
		});
		importButton = UIUtilities.createNiceButton("Importer");
		importButton.addActionListener(this);
		binder = new ColumnsBinder();
		if (Graphe.FLAT)
			binder.setBorder(new MatteBorder(1, 0, 1, 0, Graphe.MENU_COLOR));
		else
			binder.setBorder(Graphe.BIG_SHADOW_BORDER);
		customPanel = new JPanel(new BorderLayout());
		customPanel.setOpaque(false);
		configPanel = new JPanel(new BorderLayout());
		configPanel.setOpaque(false);
		JPanel content = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 10));
		content.setBackground(Color.white);
		content.setBorder(new EmptyBorder(5, 5, 5, 5));
		content.add(fieldsPanel);
		content.add(customPanel);
		content.add(configPanel, Float.valueOf(JLayout.FILL));
		if (full)
			content.add(importButton, Integer.valueOf(JLayout.CENTER));
		setOpaque(true);
		setBackground(Color.white);
		if (!Graphe.FLAT)
			setBorder(Graphe.BIG_SHADOW_BORDER);
		setLayout(new BorderLayout());
		add(content);
		// Builds the target columns for the initially selected class.
		updateView();
	}

	/**
	 * Two sections: the simple classes, then the custom handlers.
	 */
	private ComboBoxModel<?> createComboBoxModel() {
		DefaultGroupedListModel m = new DefaultGroupedListModel();
		m.addSection("Imports simples", classes);
		m.addSection("Imports spécifiques", customHandlers);
		return new GroupedListComboBoxModel(m);
	}

	public void setFile(File file){
		// file must not be null. Only the path text is set; the header is read by updateSource,
		// which this method does not call.
		filechooser.setFile(file.getAbsolutePath());
	}
	
	public void setCClass(CClass cclass){
		// Triggers updateView through the item listener when the selection actually changes.
		cclassChooser.setSelectedItem(cclass);
	}

	public ColumnsBinder getColumnsBinder() {
		return binder;
	}

	/**
	 * Shows the separator only when the SheetFactory maps the file's extension to a CSVSheet. A
	 * null file or an IOException hides it.
	 */
	protected void updateSeparator(File file) {
		boolean visible = false;
		try {
			if (file != null) {
				Sheet sheet = SheetFactory.getInstance().getSheet(Utilities.getFileExtension(file));
				visible = sheet instanceof CSVSheet;
			}
		} catch (IOException e) {
			Log.error("Error guessing file type", e);
		}
		separator.setVisible(visible);
		separatorLabel.setVisible(visible);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		importFile(filechooser.getFile());
	}

	/**
	 * Update the source when the file is changed
	 */
	protected void updateSource(File file) {
		if (getCClass() == null)
			return;
		if (file != null) {
			try {
				Sheet sheet = SheetFactory.getInstance().getSheet(Utilities.getFileExtension(file));
				if(sheet instanceof CSVSheet){
					((CSVSheet)sheet).setSeparator(separator.getText());
				}
				sheet.load(file);
				int rowCount = sheet.getRowCount();
				if(rowCount == 0){
					Dialogs.toaster(this, "Le fichier est vide");
					return;
				}
				List<String> columns = sheet.getRow(0);
				binder.setSourceColumns(columns);
				// Called after the source columns change, so that stored bindings matching this
				// exact header are reapplied.
				maybeLoadBindings();
			} catch (Exception e) {
				binder.setSourceColumns(new ArrayList<String>());
				Dialogs.error(this, "Impossible de lire le fichier", e);
			}
		}
		else {
			reset();
		}
	}

	protected CClass getCClass() {
		Object sel = cclassChooser.getSelectedItem();
		// Null when a handler or a section title is selected.
		return sel instanceof CClass ? (CClass) sel : null;
	}

	private void updateView() {
		if (cclassChooser.getSelectedItem() instanceof CClass) {
			updateFields(getCClass());
			// The binder has no parent only after a handler's config view replaced it. Re-adding
			// it each time would needlessly rebuild the layout.
			if (binder.getParent() == null) {
				configPanel.removeAll();
				configPanel.add(binder, BorderLayout.CENTER);
				revalidate();
				repaint();
			}
		}
		else {
			CImportHandler handler = (CImportHandler) cclassChooser.getSelectedItem();
			configPanel.removeAll();
			// A handler's own configuration view replaces the column binder, and the
			// class-specific custom panel is cleared.
			configPanel.add(handler.getCustomConfigView(), BorderLayout.CENTER);
			customPanel.removeAll();
			revalidate();
			repaint();
		}
	}

	/**
	 * Rebuilds the custom panel and the target columns for cclass; with null, only the custom
	 * panel is cleared.
	 */
	protected void updateFields(CClass cclass) {
		customPanel.removeAll();
		JComponent custom = getCustomConfigView(cclass);
		if(custom != null){
			customPanel.add(custom, BorderLayout.CENTER);
		}
		revalidate();
		repaint();
		if (cclass != null) {
			List<String> targetFields = new ArrayList<String>();
			fields = new ArrayList<CField>();
			// fields and targetFields are filled in the same loop, which keeps target column i and
			// fields.get(i) aligned.
			for (int i = 0; i < cclass.getFieldCount(); i++) {
				CField field = cclass.getField(i);
				if (CUtilities.isImportField(field)) {
					targetFields.add(field.getName());
					fields.add(field);
				}
			}
			binder.setTargetColumns(targetFields);
			maybeLoadBindings();
		}
	}

	protected JComponent getCustomConfigView(CClass cclass) {
		return null;
	}

	/**
	 * Load stored bindings for this cclass and this column
	 */
	private void maybeLoadBindings() {
		// Converts a stored field-to-column-name spec into index bindings. Example: fields [name,
		// city], columns ["City", "Name"], spec {name: "Name"} gives {0: 1}. indexOf returns -1
		// for a field or column no longer present, and that -1 is passed to the binder unchanged.
		CClass cclass = (CClass) cclassChooser.getSelectedItem();
		List<String> columns = binder.getSourceColumns();
		if (cclass == null || columns == null) {
			return;
		}
		// Only a spec stored for this class with exactly this header list is found.
		ImportSpec spec = getSyncer().getBindings(cclass, columns);
		if (spec != null) {
			HashMap<Integer, Integer> binds = new HashMap<Integer, Integer>();
			for (CField field : spec.binds.keySet()) {
				binds.put(fields.indexOf(field), columns.indexOf(spec.binds.get(field)));
			}
			binder.setBindings(binds);
		}
	}

	/**
	 * Stores this cclass bindings in the syncer and saves the preferences
	 */
	public void saveBindings(){
		// The inverse of maybeLoadBindings: bindings {0: 1} with columns ["City", "Name"] store
		// {name: "Name"}.
		CClass cclass = getCClass();
		if(cclass == null){
			return;
		}
		HashMap<Integer, Integer> binds = binder.getBindings();
		List<String> columns = binder.getSourceColumns();
		HashMap<CField, String> spec = new HashMap<CField, String>();
		for(Integer t : binds.keySet()){
			spec.put(fields.get(t), columns.get(binds.get(t)));
		}
		// Stored under the current header list, replacing the binds of an existing spec for the
		// same class and header. All preferences are then written; an IOException there is only
		// logged.
		getSyncer().addBindings(cclass, columns, spec);
		try {
			DormeTor.getInstance().getPrefs().save();
		} catch (IOException e) {
			Log.warning("Error saving bindings", e);
		}
	}

	public void setHeadless(boolean headless) {
		this.headless = headless;
	}

	public void importFile(final File file) {
		final ProgressHandler handler = new ProgressHandler(-1);
		if (!headless) {
			handler.setCancelable(true);
			ProgressManager.getInstance().addProgressHandler(handler, this);
		}
		// The worker raises the log level to WARNING for the import and restores it in finally,
		// even when the import fails.
		Thread thread = new Thread() {
			@Override
			public void run() {
				int oldLevel = Log.getLevel();
				Log.setLevel(Log.WARNING);
				try {
					if (!isReady(file)) {
						handler.done();
						return;
					}
					// Set before importData so that createObjectWithValues can add to it. With a
					// handler selected, getCClass is null here.
					objects = new CSimpleObjectSet(getCClass());
					saveBindings();
					importData(file, handler);
					handler.done();
				}
				catch (Exception ex) {
					// handler.done is called on every path, so the progress display always closes
					// before the error dialog.
					handler.done();
					Dialogs.error(CImportView.this, "Erreur lors de l'import : "+ex.getMessage(), ex);
				} finally{
					Log.setLevel(oldLevel);
				}
			}
		};
		if (!headless)
			ProgressManager.getInstance().setWindow(SwingUtilities.getWindowAncestor(CImportView.this));
		handler.setText("Import des données...");
		if (headless) {
			// run() rather than start() makes the headless import synchronous: importFile returns
			// only after the import ends.
			thread.run();
		}
		else {
			thread.start();
		}

	}

	protected boolean isReady(File file) {
		if (file == null) {
			Dialogs.toaster(this, "Vous devez sélectionner un fichier");
			return false;
		}
		if (!file.canRead()) {
			Dialogs.toaster(this, "Impossible de lire le fichier");
			return false;
		}
		// Bindings are required only for class imports; a custom handler needs only a readable
		// file.
		if (getCClass() != null && binder.getBindings().size() == 0) {
			Dialogs.toaster(this, "<html><center>Vous devez associer les champs du fichier en les glissant <br/>vers les colonnes correspondantes</center></html>");
			return false;
		}
		return true;
	}

	/**
	 * Returns the cclass fields (in order to bind them)
	 * */
	public List<CField> getFields() {
		return fields;
	}

	/**
	 * Returns the fields effectively binded
	 */
	public List<CField> getBindedFields() {
		// Keeps the order of fields and skips fields with no bound column.
		List<CField> binded = new ArrayList<CField>();
		for (int i = 0; i < fields.size(); i++) {
			Integer target = binder.getBindings().get(i);
			if (target != null) {
				binded.add(fields.get(i));
			}
		}
		return binded;
	}

	/**
	 * Import the data in the given file into current cclass, or through the
	 * selected custom handler
	 */
	@SuppressWarnings("unchecked")
	private void importData(File file, final ProgressHandler progress) throws Exception {
		if (getCClass() != null) {
			importStarted();
			// Whether errorsFile is set decides the error policy: without it, the first bad row
			// stops the import; with it, bad rows are collected and the import goes on.
			AsposeExcelSheet errors = null;
			if (errorsFile != null) {
				errors = new AsposeExcelSheet();
			}
	
			Sheet sheet = SheetFactory.getInstance().getSheet(Utilities.getFileExtension(file));
			if(sheet instanceof CSVSheet){
				((CSVSheet)sheet).setSeparator(separator.getText());
			}
			sheet.load(file);
			// Reused for every row. The bound fields are the same for every row, so each row
			// overwrites every entry, and insertion order follows fields.
			LinkedHashMap<CField, String> values = new LinkedHashMap<CField, String>();
			if (deleteCurrent.getSelectedIndex() != 0)
				deleteCurrentObjects(getCClass(), (DeleteType) deleteCurrent.getSelectedItem(), progress);
			// The maximum counts the header row too, while progress runs from 1.
			progress.setMax(sheet.getRowCount());
			progress.setText("Création des éléments");
			// Starts at 1 to skip the header row.
			for (int i = 1; i < sheet.getRowCount(); i++) {
				if(progress.isCancelled()){
					return;
				}
				progress.setProgress(i);
				List<String> row = sheet.getRow(i);
				for (int j = 0; j < fields.size(); j++) {
					Integer target = binder.getBindings().get(j);
					if (target != null) {
						Log.trace("row " + i + " field : " + fields.get(j).getId() + ", value=" + row.get(target));
						values.put(fields.get(j), row.get(target));
					}
				}
				CErrorContext error = null;
				try {
					// Exceptions from conversion or creation are turned into an error context, so
					// they follow the same error policy as failed checks.
					error = createObjectWithValues(getCClass(), values);
				}
				catch (Exception e) {
					Log.error("import error : " + e.getMessage(), e);
					error = new CErrorContext(e.getMessage());
				}
				if (error != null) {
					String errLabel = "Erreur import ligne " + (i + 1) + " :\n" + error.getMessage();
					if (errors == null) {
						// Rows before this one have already been created, and importDone is not
						// called on this path.
						Dialogs.error(CImportView.this, errLabel);
						return;
					}
					else {
						Log.warning(errLabel);
						// Copies the row's original cells into the errors sheet so it can be
						// corrected and imported again.
						errors.writeRow(sheet.getRow(i).toArray(new String[row.size()]));
					}
				}
			}
			importDone();
			if (errors != null && errors.getRowCount() > 0) {
				errors.save(errorsFile);
				Dialogs.message(this, "Import avec erreurs, écrites dans " + errorsFile.getAbsolutePath());
			}
			else {
				// Counts every data row: 11 rows in the file report "10 objets créés".
				Dialogs.toaster(this, (sheet.getRowCount() - 1) + " objets créés");
			}
		} else {
			importStarted();
			CImportHandler importHandler = (CImportHandler) cclassChooser.getSelectedItem();
			// With a handler selected, the whole import is delegated, still framed by
			// importStarted and importDone.
			importHandler.importFile(file, progress);
			importDone();
		}
	}

	public File getFile() {
		return filechooser.getFile();
	}
	
	protected void importStarted() {
	}
	
	/**
	 * Called after all the objects are created
	 */
	protected void importDone() {
	}

	/**
	 * Delete the current objects in database of the current class
	 */
	protected void deleteCurrentObjects(CClass cclass, DeleteType deleteType, final ProgressHandler progress) {
		progress.setText("Suppression des objets...");
		if (deleteType == DeleteType.QuickDelete) {
			CDataProvider provider = CSession.getInstance().getDataProvider();
			if (provider instanceof CSqlDataProvider) {
				try {
					((CSqlDataProvider) provider).deleteAll(cclass);
				}
				catch (SQLException e) {
					// The checked SQLException is wrapped in a CException, which ends the import
					// through importFile's catch.
					throw new CException("error when deleting", e);
				}
			}
		}
		else {
			final CTransaction t = new CTransaction();
			CObjectSet toDelete = CSession.getInstance().query(cclass);
			progress.setMax(toDelete.size());
			for (CObject obj : toDelete) {
				t.addDelete(obj);
			}
			// The listener counts each delete to advance the progress bar, and cancels the
			// transaction once the user cancels.
			t.setTransactionListener(new CDataProviderAdapter() {
				int i = 0;
				@Override
				public void delete(CClass c, CObject object) throws CException {
					if(progress.isCancelled()){
						t.cancel();
					}
					System.out.println("delete " + object);
					i++;
					progress.setProgress(i);
				}
			});
			CSession.getInstance().runTransaction(t);
		}
	}

	/**
	 * Creates an object of the cclass with the given values
	 */
	protected CErrorContext createObjectWithValues(CClass cclass, HashMap<CField, String> values) {
		CObject object = createObject(cclass);
		for (CField field : values.keySet()) {
			String value = values.get(field);
			if (value != null && value.trim().length() == 0) {
				value = null;
			}
			Object val = updateValue(field, value);
			Object converted = field.convert(val);
			if (value != null) {
				object.setValue(field, converted);
			}
		}
		CErrorContext error = checkObject(object);
		if (error != null) {
			return error;
		}
		objects.addObject(object);
		if (createObjects) {
			CSession.getInstance().create(object);
		}
		return null;
	}

	/**
	 * Checks the given object before creating it (if set)
	 */
	protected CErrorContext checkObject(CObject object) {
		CErrorContext error = new CErrorContext();
		object.checkValues(error);
		checkValues(object, error);
		return error.hasError() ? error : null;
	}

	/**
	 * Creates an object, override to create what you want...
	 */
	protected CObject createObject(CClass cclass) {
		return new CObject(cclass);
	}

	/**
	 * Convert and bind value
	 */
	protected Object updateValue(CField field, String value) {
		Object bind = bind(field, value);
		if (bind != null) {
			// relation fields take the object itself, other fields its id
			if (field instanceof CRelationField)
				return bind;
			else if (bind instanceof CObject)
				return ((CObject) bind).getId();
		}
		return helper.updateValue(field, value);
	}

	/**
	 * Hook to add custom checks on the given object, override it
	 */
	protected void checkValues(CObject object, CErrorContext error) {
	}

	/**
	 * Tries to bind a 'sql' relation, value should be in file, corresponding to
	 * a row in the target (related) cclass, that has the same value in the
	 * given field
	 */
	protected CObject bind(CField field, String value) {
		if (relationBinders != null && relationBinders.containsKey(field)) {
			Binder binder = relationBinders.get(field);
			for (CField key : binder.matchingFields) {
				try {
					CFilter filter = new CFilter(key, key.convert(value));
					CObjectSet res = CSession.getInstance().query(binder.cclass, filter);
					res.dispose();
					if (res.size() == 1)
						return res.get(0);
				} catch (CException e) {
				}
			}
			return null;
		}
		else {
			return null;
		}
	}

	/**
	 * Binds record for the given field. See
	 * {@link #addRelationBinder(CField, CClass, CField)}
	 */
	public void addRelationBinder(CRelationField relation, CField keyField) {
		// Uses the relation's own target class as the class to search.
		addRelationBinder(relation, relation.getTargetClass(), keyField);
	}

	/**
	 * Binds record by looking for keyField in given cclass for corresponding
	 * value in file
	 */
	public void addRelationBinder(CField relation, CClass cclass, CField keyField) {
		if (relationBinders == null)
			relationBinders = new HashMap<CField, Binder>();
		if (!relationBinders.containsKey(relation)) {
			relationBinders.put(relation, new Binder(relation, cclass));
		}
		relationBinders.get(relation).matchingFields.add(keyField);
	}

	@Override
	public Component getLeftPanel() {
		JLabel l = new JLabel("Import de données");
		l.setHorizontalAlignment(SwingConstants.CENTER);
		l.setForeground(Color.white);
		return l;
	}

	@Override
	public Component getRightPanel() {
		return null;
	}

	@Override
	public Badge getBadge() {
		return null;
	}

	/**
	 * Compares fields by identity against the bound indices.
	 */
	public boolean isFieldBinded(CField field) {
		binder.getBindings();
		for (Integer i : binder.getBindings().keySet()) {
			if (fields.get(i) == field)
				return true;
		}
		return false;
	}

	/**
	 * Lookup for one field: the class queried and the key fields tried in order.
	 */
	private class Binder {
		CField field;
		CClass cclass;
		List<CField> matchingFields;

		public Binder(CField field, CClass cclass) {
			this.field = field;
			this.cclass = cclass;
			this.matchingFields = new ArrayList<CField>();
		}

	}
	
	/**
	 * A custom import offered in the combo. Name and icon label the entry, getCustomConfigView
	 * replaces the column binder, and importFile receives the file and progress handler on the
	 * import thread.
	 */
	public static interface CImportHandler {
		public String getName();

		public String getIcon();

		public JComponent getCustomConfigView();

		public void importFile(File file, ProgressHandler handler) throws Exception;
	}

	public File getErrorsFile() {
		return errorsFile;
	}

	public FieldPanel2 getFieldsPanel() {
		return fieldsPanel;
	}

	public void setErrorsFile(File errorsFile) {
		this.errorsFile = errorsFile;
	}
	
	/**
	 * Clears the file, the source columns and the separator, but keeps the selected class and its
	 * target columns.
	 */
	public void reset(){
		filechooser.setFile(null);
		binder.setSourceColumns(new ArrayList<String>());
		updateSeparator(null);
	}
	
	public void setCreateObjects(boolean createObjects) {
		this.createObjects = createObjects;
	}
	
	public CSimpleObjectSet getObjects(){
		return objects;
	}
	
	/**
	 * Keeps the stored import specs and persists them as XML under the "imports" element. While
	 * parsing, spec holds the most recent import-spec, so each bind element attaches to the spec
	 * opened before it.
	 */
	public static class CImportSyncer extends XmlSyncer{
		List<ImportSpec> specs = new ArrayList<ImportSpec>();
		private ImportSpec spec;

		public static final String IMPORTS = "imports";
		
		/**
		 * binds replaces the map of an existing spec for this class and header; otherwise a new
		 * spec is appended.
		 */
		public void addBindings(CClass cclass, List<String> columns, HashMap<CField, String> binds){
			ImportSpec spec = getBindings(cclass, columns);
			if(spec == null){
				spec = new ImportSpec(cclass);
				spec.columns = columns;
				specs.add(spec);
			}
			spec.binds = binds;
		}
		
		public ImportSpec getBindings(CClass cclass, List<String> columns){
			for(ImportSpec spec : specs){
				// Classes are compared by identity, and header lists by their Utilities.toString
				// rendering, so two lists that render the same string count as the same header.
				if(spec.cclass == cclass && Utilities.toString(columns, false).equals(Utilities.toString(spec.columns, false) )){
					return spec;
				}
			}
			return null;
		}
		
		@Override
		public String getElementName() {
			return IMPORTS;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if(qName.equals("import-spec")){
				spec = new ImportSpec(CClass.get(attributes.getValue("cclass")));
				// The stored columns string is split on commas to rebuild the header list that
				// getBindings compares against.
				spec.setColumns(Utilities.splitString(attributes.getValue("columns"), ","));
				specs.add(spec);
			}
			else if(qName.equals("bind")){
				// The field id is resolved through the current spec's class in addBind.
				spec.addBind(attributes.getValue("field"), attributes.getValue("column"));
			}
		}

		@Override
		public void write(XmlWriter xml) {
			// Writes nothing at all when no spec is stored.
			if(specs.size() == 0)return;
			xml.open(IMPORTS);
			for(ImportSpec spec : specs){
				spec.write(xml);
			}
			xml.close(IMPORTS);
		}
	}
	
	/**
	 * Bindings saved for one class and one exact header: each field maps to the name of the file
	 * column bound to it.
	 */
	static class ImportSpec{
		CClass cclass;
		List<String> columns;
		HashMap<CField, String> binds;
		
		public ImportSpec(CClass cclass){
			this.cclass = cclass;
			binds = new HashMap<CField, String>();
		}
		
		/**
		 * Saves the class id, the header list, and one bind element per field id and column name.
		 */
		public void write(XmlWriter xml){
			xml.open("import-spec", new XmlWriter.Attribute("cclass", cclass.getId()),
					new XmlWriter.Attribute("columns", Utilities.toString(columns, false)));
			for(CField field : binds.keySet()){
				xml.addEmpty("bind", new XmlWriter.Attribute("field", field.getId()),
						new XmlWriter.Attribute("column", binds.get(field)));
			}
			xml.close("import-spec");
		}

		public void addBind(String field, String column) {
			binds.put(cclass.getField(field), column);
		}

		public void setColumns(String[] cols) {
			this.columns = Arrays.asList(cols);
		}
	}
}
