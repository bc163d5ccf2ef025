package com.dormetor.kit.view;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CCompositeFormat;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.element.CTemplate;
import com.dormetor.kit.template.element.CTemplateParser;
import com.dormetor.kit.template.smart.CSmartWriter;
import com.dormetor.kit.template.style.CStyle;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.CompositeCellRenderer;
import com.dormetor.ui.Graphe;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Renders CObject rows in one of two ways. One is an XML template, where a single panel is shared
 * by all rows. The other is columns built from the class's CCompositeFormat.
 */
public class CClassCompositeCellRenderer extends CompositeCellRenderer
{
  private CCompositeFormat format;
  
  /** Template used in templates composites */
  private CTemplate template;
  /** TemplateWriter for composite templates */
  protected CSmartWriter templateWriter;

  private CClass cclass;

  public CClassCompositeCellRenderer ()
  {
  }
  
  public CClassCompositeCellRenderer (final CClass cclass)
  {
  	// Uses the class's "composite" template. If it is null, the composite format is used, and the
  	// constructor throws if that is also missing.
  	this (cclass, cclass.getTemplate ("composite"));
  }

  /**
   * Build renderer for a template or a composite selection for a CClass
   */
  public CClassCompositeCellRenderer (final CClass cclass, final String xmlTemplate)
  {
  	this.cclass = cclass;

  	// If we have to work with templates
  	if (xmlTemplate != null) 
  	{
  		// Template mode returns early, so format and the columns stay unset. prepareCell must not
  		// be reached in this mode.
  		this.template = new CTemplateParser ().parse (xmlTemplate);
  		/**
  		 * Smart writer whose text labels use the standard text color
  		 */
  		templateWriter = new CSmartWriter ()
  			{{ setTemplate (CClassCompositeCellRenderer.this.template); }
  				  			  		
  				protected CLabel createTextComponent (String text, CStyle style)
  				{
  					CLabel label = super.createTextComponent (text, style);
	          label.setForeground (Graphe.TEXT_COLOR);
	          return label;
 			    }
    		};
    		// The panel is built lazily on first use. This first-render path depends on panel
    		// being null.
    		panel = null;
    	return;
  	}
  	
  	this.format = cclass.getCompositeFormat ();
  	if (format == null)
  		throw new NullPointerException ("CCompositeFormat not set on CClass"+cclass+", cannot"+
  				" display as composite list");
  	
    int n = format.getColumnCount ();
    setColumnCount (n);
    for (int i=0; i<n; i++)
    {
    	CCompositeFormat.ColumnFormat cf = format.getColumnFormat (i);
    	getColumn (i).setWidth (cf.getWidth ());
    	getColumn (i).setExpandable (cf.isExpandable ());
    }
  }
	  
  public int getRowHeight (CObject value)
  {
  	// Only works in template mode, because template and templateWriter are null otherwise. The
  	// shared panel is built once; after that, update applies each object's values.
  	if (panel == null)
  	{
      templateWriter.setConditionsEnabled (false);
      template.write (templateWriter, value);
      templateWriter.setConditionsEnabled (true);
      panel = (JPanel) templateWriter.getView (); 
      panel.setOpaque (true);
  	}
  	// A null value falls back to the renderer's own class for listeners.
  	CClass rc = value != null ? value.getCClass () : cclass;
  	
    CClassViewListenerManager.getInstance ().firePrepareTemplate (rc, value, templateWriter);
  	templateWriter.update (value);
  	
  	// The height is taken after the update for this object, so rows can differ in height.
    return panel.getPreferredSize ().height;
  }
  
  protected void prepareRenderer (JComponent container, Object value, boolean isSelected, Color selectionBackground, int index)
  {
  	 	if (template != null) 
  	 	{
		      if (panel == null)
		      {
		      	// create renderer with conditions disabled
		        templateWriter.setConditionsEnabled (false);
		        template.write (templateWriter, (CObject) value);
		        templateWriter.setConditionsEnabled (true);
		        
		        panel = (JPanel) templateWriter.getView (); 
		        panel.setOpaque (true);
		      }
		      
		      // call for cell specific modifications
	        templateWriter.firePrepareObject ((CObject) value);
          // cclass is null when the no-argument constructor was used. Class listeners are then
          // skipped.
          if (cclass != null)
          	CClassViewListenerManager.getInstance ().firePrepareTemplate (cclass, (CObject) value, templateWriter);
		        
		      // update should call all conditions and methodCalls
		      templateWriter.update ((CObject) value);
		      
		      // Update background : if selected take highlight color else keep background
    		  panel.setBackground (getBackground (container, isSelected, index));
	      } 
	      else
	        super.prepareRenderer (container, value, isSelected, selectionBackground, index);
  }

  protected Color getBackground (JComponent container, boolean isSelected, int index)
  {
  	Color bg = isSelected ? Graphe.SELECTED_LIGHT_COLOR
						              : container.getBackground ();
  	
  	// Alternate color on odd rows (1, 3, 5...), and only when the row is not selected.
  	if (! isSelected && useAlternateBackground && index % 2 == 1)
  	  bg = Graphe.TABLE_ALTERNATE_BACKGROUND_COLOR;

  	return bg;
  }

  public void prepareCell (CompositeColumn column, int row, int col, Object value)
  {
	  CObject obj = (CObject) value;
	  
	  // A null object leaves the cell as it was.
	  if (obj != null)
	  {
	    prepareText (column, col, obj);
	  }
  }

  private void prepareText (CompositeColumn column, int col, CObject value)
  {
  	format.format (column, value, col);
  }
  
  /** @return template used when a composite template was provided, or null */
  public CTemplate getTemplate ()
  {
  	return template;
  }

  /** @return template writer if a template was used, 
   *          or null if table cells are simply strings */
	public CSmartWriter getTemplateWriter ()
  {
  	return templateWriter;
  }
}
