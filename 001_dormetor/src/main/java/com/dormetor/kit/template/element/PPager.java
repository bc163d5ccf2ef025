/*
 * Renders a pager, which is a sequence of titled pages. It opens the pager on the writer with this
 * element's style. For each registered page that passes its shouldPrint check, it wraps that
 * page's output between openPage and closePage. It then closes the pager.
 */
package com.dormetor.kit.template.element;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.CWriter;

import java.util.ArrayList;
import java.util.List;

public class PPager extends PElement {

	/**
	 * Pages are written in the order addPage added them.
	 */
	List<PPagerPage> pages = new ArrayList<PPagerPage>();
	
	public void addPage(PPagerPage page) {
		this.pages.add(page);
	}

	@Override
	public void write(CWriter writer, CObject object) throws CException {
		writer.openPager(style);
		for (PPagerPage page : pages) {
			if ("Historique".equals(page.getTitle())) {
				System.out.println("xx");
			}
			if (page.shouldPrint(writer, object)) {
				writer.openPage(page.getTitle(), page.getIcon(), page.getParentPage(), page.getStyle());
				page.write(writer, object);
				writer.closePage();
			}
			else {
				System.out.println("xx");
			}
		}
		writer.closePager();
	}

}
