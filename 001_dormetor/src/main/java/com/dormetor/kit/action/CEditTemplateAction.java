/*
 * Generates a PDF from a template for the selected objects, either directly or after a dialog that
 * lets the user pick a template and fill in its configuration view. doAction writes at once when
 * exactly one template has no view; otherwise it builds a combo box whose listener swaps the
 * matching view into the dialog. createPdf names a temporary file after the template resource,
 * runs the prepareWriter and createTemplateHelper hooks, then writes the template. The last
 * generated file is kept in a field for getFile.
 */
package com.dormetor.kit.action;

import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CBase;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.template.CTemplateListener;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.kit.view.ui.CComboBox;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.SmartDialog;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Command;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class CEditTemplateAction extends CAction
{
	/**
	 * Set only when a PDF is generated; a cancelled dialog or a failure leaves the previous value
	 * in place.
	 */
	private File file;
	private boolean openFile = true;
	public static final String EDIT_TEMPLATE_ID = "__EDIT_TEMPLATE";
	/**
	 * The combo box is built from this list and its selected index is read back into it, so both
	 * must keep the same order.
	 */
	protected List<TemplateConfig> templates;
	
	public CEditTemplateAction()
	{
		this((String)null);
	}
	
	public CEditTemplateAction(TemplateConfig ... templates)
	{
		this((String)null);
		for (TemplateConfig t: templates)
			addTemplate(t);
	}
	
	/**
	 * A non-null template path is used as both display name and resource path; at least one
	 * selected object is required.
	 */
	public CEditTemplateAction(String template)
	{
		super(EDIT_TEMPLATE_ID);
		this.templates = new ArrayList<TemplateConfig>();
		setIcon("img/edit.png");
		setName("Editer");
		setMinArgs(1);
		setMaxArgs(Integer.MAX_VALUE);
		addShortcutKey("P");
		if (template != null)
			addTemplate(new TemplateConfig(template, template));
	}
	
	public void addTemplate(TemplateConfig template)
	{
		templates.add(template);
	}
	
	public List<TemplateConfig> getTemplates()
	{
		return templates;
	}
	
    public void setCClass(CClass cclass)
    {
        super.setCClass(cclass);
    }
    
    @Override
    public String getTip()
    {
    		// Example: a feminine class with plural "Factures" gives "Editer les factures
    		// sélectionnées".
    		String tip = new StringBuilder("Editer ")
			.append("les ")
			.append(cclass.getStringVariant(CBase.CStringVariant.CStringVariantPlural).toLowerCase())
			.append(" sélectionné").append(cclass.getGender()==CEntity.Gender.FEMININE ? "es" : "s")
			.toString();
		return tip;
    }
    
	
	@Override
	public void doAction(final CActionContext context) throws RuntimeException
	{
		try
		{
			// un seul modèle sans vue de configuration : édition directe
			if (templates.size() == 1 && templates.get(0).getView(context) == null)
			{
				this.file = createPdf(context.getContext(), templates.get(0));
				if (openFile) Command.openFile(file);
			}
			else
			{
				final int count = context.getContext().size();
				String name = getCClass().getName().toLowerCase();
        		String article = CUtilities.cclassNameWithArticle(cclass);
        		String fem = getCClass().getGender()==CEntity.Gender.FEMININE ? "e" : "";
        		// Pluralises by appending "s" unless the name already ends in "s"; e.g. "facture"
        		// with 3 objects gives "factures".
        		final String tname = count == 1 ? name :  name.endsWith("s") ? name : name+"s";
				
				final String msg1 = count == 1 ? 
						article+" sélectionné"+fem+" va être édité"+fem 
						: "Les "+count+" "+tname+" sélectionné"+fem+"s vont être édité"+fem+"s";
				
				final String msg2 = templates.size() > 1
						? "Sélectionnez le type d'édition souhaitée" 
						: templates.get(0).getName();
				
				final JPanel panel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.CENTER));
				panel.setOpaque(false);
				
				final JPanel configPanel = new JPanel(new BorderLayout());
				configPanel.setOpaque(false);
				
				FieldPanel2 fp = new FieldPanel2();
				fp.setBorder(new EmptyBorder(10,0,10,0));
				// Created even for one template so that the listener below can install that
				// template's configuration view; it is only shown when there is a choice.
				final CComboBox type = new CComboBox(templates.toArray());
				if (templates.size() > 1)
				{
					fp.addLabel("Type d'édition");
					fp.addComponent(type);
				}
				panel.add(fp);
				panel.add(configPanel);
				
				// Before the dialog is shown, getWindowAncestor returns null and no pack happens;
				// afterwards each switch repacks so the dialog fits the new view.
				type.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						TemplateConfig tc = templates.get(type.getSelectedIndex());
						configPanel.removeAll();
						Component cview = tc.getView(context);
						if (cview != null)
							configPanel.add(cview);
						JDialog dialog = (JDialog)SwingUtilities.getWindowAncestor(panel);
						if (dialog != null)
							dialog.pack();
					}
				});
				
				// Set after the listener is registered so the initial selection can fill
				// configPanel for the first template.
				type.setSelectedIndex(0);
				
				Object res = SmartDialog.showDialog (context.getView(), "Edition",
						Resources.getIcon("img/edit-big.png"), msg1, msg2, panel, 
						null, "Editer", "Annuler");
				
				// Only the "Editer" button produces a file; cancelling or closing the dialog
				// generates nothing.
				if (res != null && res.equals("Editer"))
				{
					this.file = createPdf(context.getContext(), templates.get(type.getSelectedIndex()));
					if (file != null && openFile) Command.openFile(file);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including an unknown template from getBasename, ends in an error dialog
			// instead of propagating.
			UIUtilities.showErrorDialog(context.getView(), "Erreur lors de l'édition : "+e.getMessage(), e);
		}
	}

	public File getFile()
	{
		return file;
	}
	
	public void setOpenFile(boolean openFile)
	{
		this.openFile = openFile;
	}
	
	public boolean isOpenFile()
	{
		return openFile;
	}
	
	/**
	 * The PDF lands in a temporary file named after the template, e.g. template "liste.odt" gives
	 * "liste.pdf"; prepareWriter runs before writeTemplate so subclasses can configure the writer
	 * first.
	 */
	public File createPdf(List<CObject> objects, TemplateConfig template) throws Exception
	{
		String output = getBasename(objects, template);
		File file = Utilities.getTmpFile(null, output+".pdf");
		CPdfWriter pdf = new CPdfWriter("Liste", file);
		prepareWriter(pdf, template, objects);
		CTemplateListener helper = createTemplateHelper(template, objects);
		pdf.writeTemplate(template.file, helper, objects);
		return file;
	}
	
	/**
	 * Strips everything from the last dot; the resolved file name must therefore contain a dot,
	 * since lastIndexOf returns -1 otherwise and substring throws.
	 */
	protected String getBasename(List<CObject> objects, TemplateConfig template)
	{
		File templateFile = Resources.getFile(template.file);
		if (templateFile == null)
			throw new NullPointerException("cannot find template " + template.file);
		String output = templateFile.getName();
		output = output.substring(0, output.lastIndexOf('.'));
		return output;
	}
	
	/**
	 * Subclass hook, empty by default, called before the template is written.
	 */
	protected void prepareWriter(CPdfWriter writer, TemplateConfig template, List<CObject> objects)
	{
		
	}
	
	/**
	 * Subclass hook; the default null listener is passed straight to writeTemplate.
	 */
	protected CTemplateListener createTemplateHelper(TemplateConfig template, List<CObject> objects)
	{
		return null;
	}

	/**
	 * name is what the combo box shows through toString; file is the resource path that createPdf
	 * reads directly.
	 */
	public static class TemplateConfig
	{
		private String name, file;
		
		public TemplateConfig(String name, String file)
		{
			this.name = name;
			this.file = file;
		}
		
		/**
		 * Returning a component from an override forces the dialog even when only one template
		 * exists.
		 */
		public Component getView(CActionContext context)
		{
			return null;
		}
		
		public String toString()
		{
			return name;
		}

		public String getName()
		{
			return name;
		}

		public String getFile()
		{
			return file;
		}
	}
}
