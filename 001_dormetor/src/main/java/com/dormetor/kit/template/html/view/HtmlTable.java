/*
 * Writes an HTML table from a CTableProvider. An optional thead holds the column names, each
 * aligned per column. A tbody follows, with one tr per row and one td per column. Row ids come
 * from the provider's objects when it is a CClassAbstractTableProvider. Any exception during
 * writing is wrapped in a CException.
 */
package com.dormetor.kit.template.html.view;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.element.table.CClassAbstractTableProvider;
import com.dormetor.kit.template.element.table.CTableProvider;
import com.dormetor.kit.template.style.CAlign;
import com.dormetor.kit.template.style.CImage;
import com.dormetor.util.XmlWriter;

public class HtmlTable extends HtmlView {

	CTableProvider tableProvider;
	
	boolean noHeader = false;
	
	public HtmlTable(CTableProvider tableProvider, boolean noHeader) {
		this.tableProvider = tableProvider;
		this.noHeader = noHeader;
	}

	@Override
	public void write(XmlWriter xml) {
		try {
			xml.open("table",
					new XmlWriter.Attribute[] {new XmlWriter.Attribute("cellspacing", "0"), new XmlWriter.Attribute(
							"cellpadding", "0"), new XmlWriter.Attribute("border", "0"), new XmlWriter.Attribute("class", "ctable")});
			String[] names = tableProvider.getColumnNames();
			
			if (!noHeader) {
				xml.open("thead");
				xml.open("tr");
				
				for (int i = 0; i < names.length; i++) {
					String field = names[i];
					// getAligns must have at least as many entries as getColumnNames, since both
					// are indexed by the same column number, here and in the body loop.
					CAlign align = tableProvider.getAligns()[i];
		
					xml.open("th", new XmlWriter.Attribute("style", "text-align:"+align.toString()));
					xml.write(field);
					xml.close("th");
				}
				
				xml.close("tr");
				xml.close("thead");
			}
	
			xml.open("tbody");
	
			tableProvider.getFooterRowCount();
	
			// data rows
			int rowCount = tableProvider.getRowCount();
			int colCount = tableProvider.getColumnNames().length;
			for (int row = 0; row < rowCount; row++) {
				
				XmlWriter.Attributes atts = new XmlWriter.Attributes();
				if (tableProvider instanceof CClassAbstractTableProvider)
					atts.add("id", ((CClassAbstractTableProvider) tableProvider).getObjects().get(row).getId());
				// Rows 0, 2, 4 and so on get the class "even", so with zero-based counting the
				// first displayed row is marked.
				if (row % 2 == 0)
					atts.add("class", "even");
				
				xml.open("tr", atts);
	
				for (int col = 0; col < colCount; col++) {
	
					CAlign align = tableProvider.getAligns()[col];
	
					// For LEFT alignment the attribute array holds a single null entry and no
					// text-align style. CENTER or RIGHT produce an inline text-align.
					xml.open(
							"td",
							new XmlWriter.Attribute[] {
									align == CAlign.LEFT ? null : new XmlWriter.Attribute("style", "text-align:"+align.toString()) });
	
					
					String text = tableProvider.getValue(row, col);
					CImage image = tableProvider.getImage(row, col);
					// A cell with an image writes no content at all. Text cells turn newlines into
					// <br/>, so "a\nb" becomes "a<br/>b".
					if (image == null) {
						text = text.replace("\n", "<br/>");
						xml.write(text);
					}
	
					xml.close("td");
				}
	
				xml.close("tr");
			}
	
			xml.close("tbody");
	
			xml.close("table");
		} catch (Exception e) {
			throw new CException("error writing table", e);
		}
		
	}

}
