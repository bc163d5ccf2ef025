/*
 * Exports the selected objects to a CSV or Excel file, with the format chosen by the file
 * extension. doAction lazily builds a reusable panel through init, then the dialog listener
 * validates the input with checkError and calls export. export dispatches to saveAsCSV or
 * saveAsExcel and, after writing, records the exported field paths with a static syncer. init
 * reads those paths back from the syncer so the next export starts from the same columns. The
 * syncer is shared by every instance.
 */
package com.dormetor.kit.action;

import com.dormetor.kit.misc.CImportExportSyncer;
import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.view.ui.CFieldList;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.FilePanel;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.SmartTextField;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;
import com.dormetor.util.sheet.AsposeExcelSheet;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class CExportAction extends CAction
{
	/**
	 * Static, so one syncer serves all export actions; while it is null, export records nothing
	 * and init restores no field selection.
	 */
	private static CImportExportSyncer syncer;
	
	
	public static void setSyncer(CImportExportSyncer aSyncer)
	{
		syncer = aSyncer;
	}
	
	
	/**
	 * The panel and the widgets below are created once by init and reused, so a later export keeps
	 * the user's previous inputs.
	 */
	protected JPanel panel;
	protected CFieldList fieldsPanel;
	private FieldPanel2 paramsPanel;
	protected FilePanel filePanel;
	protected JCheckBox withHeader;
	protected JTextField separator;
	private boolean withCompositions = false;

	public CExportAction()
	{
		this(false);
	}
	
	public CExportAction(boolean withCompositions)
	{
		this("img/export.png");
		this.withCompositions = withCompositions;
	}
	
	/**
	 * Needs at least one selected object and is not a primary action.
	 */
	public CExportAction(String icon)
	{
		super("__EXPORT");
		setName("Exporter...");
		setIcon(icon);
		setTip("Exporter les données sélectionnées au format Excel ou CSV");
		setMinArgs(1);
		setMaxArgs(Integer.MAX_VALUE);
		setPrimary(false);
	}

	public void doAction(final CActionContext context) throws RuntimeException
	{
		// init must run first because the dialog receives panel, and later calls reuse the
		// existing one.
		init(); // init before dialog

		ActionListener listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The pane is located from the clicked button; setValue on it closes the dialog
				// with true or false.
				JOptionPane pane = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, (Component) e.getSource());
				if (e.getActionCommand().equals("Exporter"))
				{
					String error = checkError();
					// A validation error shows a message and does not call setValue, so the dialog
					// stays open for correction.
					if (error != null)
						UIUtilities.showErrorDialog(context.getView(), error);
					else
					{
						try
						{
							// No progress handler is passed, so the export cannot be cancelled.
							// After a CException the error is shown, but setValue(true) still runs
							// and closes the dialog.
							export(context.getContext(), filePanel.getFile(), fieldsPanel.getFields(), separator.getText(), withHeader.isSelected(), null);
							Dialogs.toaster(context.getView(), "Export terminé");
						} 
						catch(CException ex)
						{
							UIUtilities.showErrorDialog((Component) e.getSource(), ex.getMessage(), ex);
						}
						pane.setValue(true);
					}
				}
				else
					pane.setValue(false);
			}
		};

		UIUtilities.createDialog(context.getView(),
								 "Export",
								 Resources.getIcon("img/import.png"),
								 "Exporte les éléments sélectionnés au format Excel ou CSV",
								 "Choisissez les champs à exporter et le fichier de destination.",
								 panel,
								 listener,
								 "Exporter",
								 "Annuler");
	}

	/**
	 * Checks run in a fixed order and the first failure's message is returned: a separator of
	 * exactly one character (tested even for Excel), a non-empty path, a csv, xls or xlsx
	 * extension in any case, and at least one chosen field.
	 */
	protected String checkError()
	{
		File file = filePanel.getFile();
		if (separator.getText() == null || separator.getText().length() != 1)
			return "Le séparateur est incorrect";
		else if (file == null || file.getAbsolutePath().length() == 0)
			return "Le fichier doit être renseigné";
		else
		{
			String ext = Utilities.getFileExtension(file);
			if (ext == null || !(ext.equalsIgnoreCase("csv") || ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")))
				return "Le fichier doit avoir l'extension xls, xlsx ou csv";
			else if (fieldsPanel.getFields().size() == 0)
				return "Vous devez au moins exporter une colonne";
	
			return null; // tout est ok
		}
	}
	
	public void export(List<CObject> set, 
					   File file,
					   List<CFieldList.FieldDescriptor> fields, 
					   String separator, 
					   boolean header,
					   ProgressHandler progress
	) throws CException
	{
		// Thrown outside the try, so this message reaches the caller without being rewrapped.
		if (set == null || set.size() == 0)
			throw new CException("Aucun élément à exporter");
		
		// Every exception inside the try, including the extension error below, is rewrapped as
		// "erreur lors de l'export" with the original as its cause.
		try
		{
			String extension = Utilities.getFileExtension(file);
			if (extension != null)
			{
				if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx"))
 				{
					saveAsExcel(set, fields, file, header, progress);
					// Runs only after a write returns normally; a cancelled write also returns
					// normally and is synced as well.
					sync(cclass, fields);
					return;
				}
				else if (extension.equalsIgnoreCase("csv"))
				{
					saveAsCSV(set, fields, file, separator, header, progress);
					sync(cclass, fields);
					return;
				}
			}
			throw new CException("Le fichier doit avoir une extension csv, xls ou xlsx");
		}
		catch(Exception e)
		{
			throw new CException("erreur lors de l'export", e);
		}
	}

	/**
	 * Writes UTF-8 text in which each header and value is quoted, the separator goes between
	 * columns but not after the last, and each row ends in CRLF. Example: fields A and B with ";"
	 * give "A";"B" on the header line.
	 */
	private void saveAsCSV(List<CObject> set,
						   List<CFieldList.FieldDescriptor> fields,
						   File file,
						   String separator,
						   boolean header, 
						   ProgressHandler progress) throws Exception
	{
		FileOutputStream os = new FileOutputStream(file);
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));

		if(header)
		{
			for(int j = 0; j < fields.size(); j++)
			{
				writer.write("\""+fields.get(j).getName()+"\"");
				if(j != fields.size() - 1)
					writer.write(separator);
			}
			writer.write("\r\n");
		}
		
		// parcours chaque élément
		for(int i = 0; i < set.size(); i++)
		{
			// Progress reports the row index before the row is written; on cancel the stream is
			// closed, leaving a partial file that holds the rows written so far.
			if (progress != null)
			{
				progress.setProgress(i);
				if (progress.isCancelled())
				{
					writer.flush();
					writer.close();
					os.close();
					return;
				}
			}
			
			CObject obj = set.get(i);
			for(int j = 0; j < fields.size(); j++)
			{
				writeValue(writer, fields.get(j), obj);
				if(j != fields.size() - 1)
					writer.write(separator);
			}
			writer.write("\r\n");
		}
		writer.flush();
		writer.close();
		os.close();
	}

	/**
	 * Header cells are unquoted names. Cell values come from getFieldValue, which differs from the
	 * CSV path, where writeValue uses display values at the field path.
	 */
	private void saveAsExcel(List<CObject> set,
							 List<CFieldList.FieldDescriptor> fields,
							 File file,
							 boolean header,
							 ProgressHandler progress) throws Exception
	{
		AsposeExcelSheet sheet = new AsposeExcelSheet();

		if(header)  // écrit le header
		{
			List<String> list = new ArrayList<String>();
			for(int j = 0; j < fields.size(); j++)
			{
				list.add(fields.get(j).getName());
			}
			sheet.writeRow(list.toArray(new String[0]));
		}
		
		for(int i = 0; i < set.size(); i++)
		{
			if (progress != null)
			{
				progress.setProgress(i);
				// Returning here skips sheet.save, so a cancelled Excel export writes no file at
				// all.
				if (progress.isCancelled())
					return;
			}
			
			CObject obj = set.get(i);
			List<String> list = new ArrayList<String>();
			for(int j = 0; j < fields.size(); j++)
			{
				CFieldList.FieldDescriptor field = fields.get(j);
				String value = getFieldValue(obj, field);
				if (value == null)
					value = "";
				list.add(value);
			}
			sheet.writeRow(list.toArray(new String[0]));
		}
		
		sheet.save(file);
	}
	
	/**
	 * A field whose class has a different base class from the action's class is reached through
	 * its relation. A single-valued relation yields the related object's formatted value, while a
	 * multiple one yields null, which saveAsExcel turns into an empty cell.
	 */
	protected String getFieldValue(CObject obj, CFieldList.FieldDescriptor fieldDesc)
	{
		CField field = fieldDesc.getField();
		if (field == null || field.getCClass() == null)
			System.out.println("erf");
		if (cclass == null)
			System.out.println("u");
		
		if (field.getCClass().getBaseClass() != cclass.getBaseClass())
		{
			CRelationField rel = fieldDesc.getRelation();
			if (!rel.isMultiple())
			{
				return obj.getCObject(rel).getFormattedValue(field);
			}
			else
				return null;
		}
		else
		{
			return obj.getFormattedValue(field);
		}
	}
	
	/**
	 * Builds the path stored in the syncer: a plain field id, or "relation.field" such as
	 * "client.nom". A multiple relation yields null, which sync adds as it is.
	 */
	protected String getFieldPath(CFieldList.FieldDescriptor fieldDesc)
	{
		if (fieldDesc.getRelation() == null)
			return fieldDesc.getField().getId();
		else
		{
			CRelationField rel = fieldDesc.getRelation();
			if (!rel.isMultiple())
			{
				return rel.getId()+"."+fieldDesc.getField().getId();
			}
			else
				return null;
		}
	}

	protected void writeValue(PrintWriter writer, CFieldList.FieldDescriptor field, CObject obj)
	{
		// A null display value is written as an empty quoted field "".
		String value = obj.getDisplayValueAtPath(field.getPath());
		if (value == null)
			value = "";
		
		// Line breaks inside a value become CRLF within the quoted field, and a quote is doubled.
		value = value.replace("\n", "\r\n").replace("\"", "\"\"");
		writer.write("\""+value+"\"");
	}
	
	
	/**
	 * paramsPanel exists only after init has run, so params can be added only once the panel is
	 * built. A null title places the component alone on its own line.
	 */
	public void addParam(String title, Component field)
	{
		if (title != null)
			paramsPanel.addField(title, field);
		else
		{
			paramsPanel.addComponent(field);
			paramsPanel.newLine();
		}
	}


	/**
	 * The panel check makes this idempotent. The default target is "Export-<class id>.xls" on the
	 * desktop, passed through Utilities.getNextFile; the separator defaults to ";".
	 */
	protected void init()
	{
		if (panel != null) return;
		
		fieldsPanel = new CFieldList(cclass, withCompositions);

		String fileName = "Export-"+cclass.getId()+".xls";
		File defaultFile = new File(Utilities.getDesktopPath(), fileName);
		defaultFile = Utilities.getNextFile(defaultFile, false);
		
		separator = new SmartTextField(1);
		separator.setText(";");

		filePanel = new FilePanel();
		filePanel.setFileChooserType(UIUtilities.FileChooserType.SAVE);
		filePanel.setEditable(true);
		filePanel.setFile(defaultFile.getAbsolutePath());

		withHeader = new JCheckBox("Avec ligne d'entête", true);

		paramsPanel = new FieldPanel2();
		paramsPanel.setBorder(UIUtilities.createUnderlineBorder("Paramètres"));
		paramsPanel.newLine();
		paramsPanel.addComponent(fieldsPanel);
		paramsPanel.newLine();
		paramsPanel.addLabel("Séparateur");
		paramsPanel.addComponent(separator);
		paramsPanel.newLine();
		paramsPanel.addLabel("Fichier");
		paramsPanel.addComponent(filePanel);
		paramsPanel.newLine();
		paramsPanel.addComponent(withHeader);

		// Called after fieldsPanel exists; it receives null when no syncer is set.
		fieldsPanel.restoreFields(restore());
		
		panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 5));
		panel.add(fieldsPanel);
		panel.add(paramsPanel);
	}
	
	
	/**
	 * Field paths are added in column order, so the stored spec mirrors the exported layout.
	 */
	private void sync(CClass cclass, List<CFieldList.FieldDescriptor> fields)
	{
		if (syncer != null)
		{
			CImportExportSyncer.ExportSpec spec = new CImportExportSyncer.ExportSpec(cclass);
			for (int i=0; i<fields.size(); i++)
			{
				spec.addField(getFieldPath(fields.get(i)));
			}
			syncer.addExportSpec(spec);
		}
	}
	
	
	private CImportExportSyncer.ExportSpec restore()
	{
		return getExportSpec(cclass);
	}
	
	/**
	 * Returns null when no syncer has been set.
	 */
	public static CImportExportSyncer.ExportSpec getExportSpec(CClass cclass)
	{
		if (syncer == null) return null;
		return syncer.getExportSpec(cclass);
	}
}
