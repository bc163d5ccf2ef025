/*
 * Runs a two-page wizard that reads an Excel or CSV file into unsaved objects of this action's
 * class, lets the user edit or delete rows in a table, then checks and saves them. The wizard, its
 * panels and the import view are built on the first doAction call and reused afterwards, and each
 * call resets the view and records the current parent. The first page's isValid parses the file,
 * records each object's row position in rowIndexes and loads the table. The second page's isValid
 * checks every remaining object and, if all pass, passes them to createObjects, which runs one
 * transaction of creates and updates. Subclasses can hook in through prepareImportView,
 * getAssociatedValue and updateObjects.
 */
package com.dormetor.kit.action;

import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.view.CClassTableModel;
import com.dormetor.kit.view.CImportView;
import com.dormetor.kit.view.CListView;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.Wizard;
import com.dormetor.util.Log;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

public class CImportAction2 extends CAction{
	
	private Wizard wizard;
	private CImportView importView;
	private CListView table;
	private boolean withCompositions;
	/**
	 * Parent from the latest doAction call; the view's createObject and the second page's save
	 * read this field rather than the context.
	 */
	private CObject parent;
	private CImportAction.CImportHelper helper;
	/**
	 * Keys are compared by identity, not equals, so two objects with equal values keep separate
	 * zero-based positions from the original import.
	 */
	private final Map<CObject, Integer> rowIndexes = new IdentityHashMap<CObject, Integer>();
	/**
	 * Read on the second page to shift reported line numbers by one when checked.
	 */
	JCheckBox skipFirstLine;


	public CImportAction2() {
		this(false);
	}
	
	public CImportAction2(boolean withCompositions) {
		super("__IMPORT2");
		this.withCompositions = withCompositions;
		setName("Importer (beta)...");
		setIcon("img/import.png");
		setMinArgs(-1);
		setMaxArgs(-1);
		addShortcutKey("I");
		setPrimary(false);
		setLocaleOnly(true);
	}

	@Override
	public void doAction(CActionContext context) throws RuntimeException {
		// Set on every call, before the wizard is built or shown, because later callbacks read the
		// field.
		parent = context.getParent();
		if (wizard==null) {
			importView = new CImportView(false){
				
				// Limits the importable classes to the single class this action is bound to.
				@Override
				protected String[] getCClasses() {
					System.out.println("cclass="+CImportAction2.this.getCClass());
					return new String[]{CImportAction2.this.getCClass().getId()};
				}
				
				@Override
				protected CObject createObject(CClass cclass) {
					CObject obj = super.createObject(cclass);
					obj.setParent(CImportAction2.this.parent);
					return obj;
				}
				
				@Override
				protected Object updateValue(CField field, String value) {
					Object v = super.updateValue(field, value);
					//check if we have a string value
					if (value!=null && v!=null && v instanceof String && 
							field instanceof CRelationField && 
							((CRelationField)field).getRelationType() == CRelationField.RelationType.ASSOCIATION && 
							!((CRelationField)field).isMultiple()) {
						v = CImportAction2.this.getAssociatedValue((CRelationField) field, value);
					}
					return v;
				}
			};
			importView.setCreateObjects(false);
			importView.setHeadless(true);
			// Called after the default settings above, so a subclass override can change them.
			prepareImportView(importView);
			skipFirstLine = new JCheckBox("Ignorer la première ligne",true);
			importView.getFieldsPanel().addComponent(skipFirstLine);
			
			Wizard.WizardPanel wp1 = new Wizard.WizardPanel(importView, "Import de données", "Sélectionnez le fichier excel ou csv à importer et associez les champs souhaités") {
				
				
				@Override
				public boolean isValid(Wizard wizard) {
					try {
						if (CImportAction2.this.importView.getFile()==null) {
							Dialogs.toaster(CImportAction2.this.importView, "Vous devez sélectionner un fichier");
							return false;
						}
						Log.log("Import du fichier "+CImportAction2.this.importView.getFile());
						CImportAction2.this.importView.importFile(CImportAction2.this.importView.getFile());
						CSimpleObjectSet set = CImportAction2.this.importView.getObjects();
						// Cleared because the wizard is reused, so positions from an earlier
						// import do not linger.
						rowIndexes.clear();
						for (int i=0;i<set.size();i++) rowIndexes.put(set.get(i), i);
						CClassTableModel model = new CClassTableModel(set,CImportAction2.this.importView.getBindedFields());
						model.setEditable(true);
						CImportAction2.this.table.setModel(model);
						CImportAction2.this.table.revalidate();
						return true;
					} catch (Exception e) {
						Log.error("error in import : "+e.getMessage(), e);
						return false;
					}
				}
			};
	
			table = new CListView();
			table.setMultipleSelectionEnabled(true);
			table.setNumRowVisible(20);
			table.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			table.getScrollPane().setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			// Removes every selected object from the set behind the current table model;
			// rowIndexes keeps their entries, so remaining rows still report their original file
			// line.
			AbstractAction deleteRow = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					List sel=CImportAction2.this.table.getSelection();
					CSimpleObjectSet set = (CSimpleObjectSet) ((CClassTableModel)CImportAction2.this.table.getTable().getModel()).getCObjectSet();
					for (int i=0;i<sel.size();i++) {
						set.removeObject((CObject) sel.get(i));
					}
				}
			};
	        table.getTable().getActionMap().put("deleteRow", deleteRow);
	        // Backspace and Delete both trigger the same row deletion.
	        table.getTable().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,0), "deleteRow");
	        table.getTable().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0), "deleteRow");
			table.getScrollPane().setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
			table.setBorder(UIUtilities.EMPTY_BORDER);
			String msg3 = "Les données suivantes vont être importées.";
			String msg4 = "Vous pouvez modifier les valeurs ou supprimer des lignes avant l'importation.";
			
			// Caps the preferred width at 600 pixels so a wide import keeps the wizard narrow and
			// the table scrolls horizontally instead.
			JPanel panel2 = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT, 5)) {
				@Override
				public Dimension getPreferredSize() {
					Dimension d = super.getPreferredSize();
					d.width = Math.min(d.width, 600);
					return d;
				}
			};
			panel2.setOpaque(false);
            panel2.add(table);
            panel2.setLayout(new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 5,true));
			
			Wizard.WizardPanel wp2 = new Wizard.WizardPanel(panel2, msg3, msg4) {
				@Override
				public boolean isValid(Wizard wizard) {
					try {
						CSimpleObjectSet objects = (CSimpleObjectSet) ((CClassTableModel)CImportAction2.this.table.getTable().getModel()).getCObjectSet();
						for (int i=0;i<objects.size();i++) {
							CObject obj = objects.get(i);
							CErrorContext error = new CErrorContext();
							obj.checkValues(error);
							if (error.hasError()) {
								// Turns the zero-based row index recorded before any row was
								// deleted into a one-based file line, adding one when the header
								// is skipped. For example, row index 2 with the header skipped is
								// line 4.
								int ligne = (rowIndexes.containsKey(obj)?rowIndexes.get(obj):i)+1+(CImportAction2.this.skipFirstLine.isSelected()?1:0);
								UIUtilities.showErrorDialog(this,"La ligne "+ligne+" du fichier comporte des erreurs : "+error.getMessage());
								return false;
							}
						}
						CImportAction2.this.createObjects(CImportAction2.this.parent, objects);
						return true;
					} catch (Exception e) {
						UIUtilities.showErrorDialog(this, "Erreur lors de la création des éléments",e);
						return false;
					}
				}
			};
			
			
			// The wizard is attached to the view of the first call's context and reused on later
			// calls.
			wizard = new Wizard(context.getView(), "Import");
			wizard.setIcon(UIUtilities.getDarkContrastIcon("img/import.png"));
			wp1.setNextPanel(wp2);
			wizard.setEndText("Importer");
			wizard.addWizardPanel(wp1);
			wizard.addWizardPanel(wp2);

		}
		// Clears the previous import before the reused wizard is shown again.
		importView.reset();
		wizard.setVisible(true);
	}
	
	/**
	 * Hook for subclasses to adjust the import view once, when it is first built; does nothing
	 * here.
	 */
	protected void prepareImportView(CImportView importView) {
		
	}
	
	protected CObject getAssociatedValue(CRelationField field, String value) {
		// Resolves the cell text to an object through the session's relation binder; override to
		// change the lookup.
		return CSession.getInstance().getRelationBinder().get(field, value);
	}

	/**
	 * Returns at once for an empty set. Otherwise updateObjects may adjust the set first, then new
	 * objects are added as creates under the given parent and existing ones as updates, all in one
	 * transaction run by the session.
	 */
	protected void createObjects(CObject parent, CSimpleObjectSet set) {
		if (set.size()==0) {
			return;
		}
		updateObjects(set);
		CTransaction transaction = new CTransaction();
		for (int i=0;i<set.size();i++) {
			CObject obj = set.get(i);
			if (obj.isNew()) {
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
	 * Hook called just before the transaction is built; does nothing here.
	 */
	protected void updateObjects(CSimpleObjectSet set) {}

}
