/*
 * Builds an HTML form from layout calls by keeping a stack of view containers. The constructor
 * pushes a root vertical box. Each open method adds a new box to the box on top of the stack and
 * pushes it, and each close method pops. Fields, text, tables, actions and images are added as
 * leaves to whichever box is on top, so opens and closes must pair up in nesting order. close()
 * then writes the top view through the XmlWriter. For a root writer it wraps that view in a form
 * element with object and template attributes, and for an editable one it adds submit and reset
 * buttons.
 */
package com.dormetor.kit.template.html;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.element.PAction;
import com.dormetor.kit.template.element.PImage;
import com.dormetor.kit.template.element.table.CTableProvider;
import com.dormetor.kit.template.html.view.HtmlAction;
import com.dormetor.kit.template.html.view.HtmlActions;
import com.dormetor.kit.template.html.view.HtmlField;
import com.dormetor.kit.template.html.view.HtmlHBox;
import com.dormetor.kit.template.html.view.HtmlImage;
import com.dormetor.kit.template.html.view.HtmlTable;
import com.dormetor.kit.template.html.view.HtmlText;
import com.dormetor.kit.template.html.view.HtmlVBox;
import com.dormetor.kit.template.html.view.HtmlView;
import com.dormetor.kit.template.style.CAlign;
import com.dormetor.kit.template.style.CInsets;
import com.dormetor.kit.template.style.CStyle;
import com.dormetor.util.XmlWriter;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Stack;

public class CHtmlWriter extends CWriter {

	/**
	 * The constructor writes this CSS once when its html flag is set. The .editable rules hide the
	 * button fieldset from close() unless it sits inside an element with class editing.
	 */
	String header = "<head> <style>"
	+ ".title2,\t.title1 { margin-left:3px; margin-right:3px; border-bottom-style:solid; border-bottom-color:rgb(110,110,0); border-bottom-width:2px; font-weight:bold;}"
	+ ".title1 {border-bottom-color:green;border-bottom-width:4px;text-transform:uppercase;color:rgb(110,110,0);}"
	+ "label span {float:left;width:30%;text-align:right;margin-right:5px;}"
	+ ".editing .editable {display:inline;}"
	+ ".editing span.display {display:none;}"
	+ ".editable {display:none;}"
	+ "</style>"
	+ "</head>";
	XmlWriter xml;
	CHtmlViewFactory factory = new CHtmlViewFactory();
	/**
	 * The bottom element is the root box from the constructor, and it stays in place as long as
	 * every close matches an open.
	 */
	protected Stack<HtmlView> stack = new Stack<HtmlView>();
	/**
	 * When false, close() writes only the views and buttons, with no form tags, and leaves the
	 * XmlWriter open.
	 */
	private boolean isRoot = true;
	private boolean editable = false;
	private CObject object;
	private String services;

	/**
	 * Returns the bottom of the stack, not the box currently open.
	 */
	public HtmlView getRootView() {

		return stack.firstElement();
	}

	public CHtmlWriter(final PrintStream output) throws Exception {

		this(output, false);
	}

	public CHtmlWriter(final PrintStream output, boolean html) {

		this(new PrintWriter(output), html);
	}

	public CHtmlWriter(final PrintWriter writer, boolean html) {

		this.xml = new XmlWriter(writer, null);
		stack.push(new HtmlVBox(null));
		// Written at construction, so the header comes before everything close() later emits.
		if (html) {
			xml.write(header);
		}
	}

	public void setServices(String services) {

		this.services = services;
	}

	public String getServices() {

		return services;
	}

	public CHtmlViewFactory getFactory() {

		return factory;
	}

	@Override
	public Object openHBox(String title, String subtitle, CStyle style, CStyle titleStyle, int numCells, CStyle.Size[] sizes) throws CException {

		HtmlHBox hbox = new HtmlHBox(sizes);
		System.out.println("style name=" + (style != null ? style.getName() : "NONE"));
		hbox.setStyle(style);
		// Runs before the box is pushed, so a width taken from an enclosing hbox uses the parent's
		// next slot.
		updateStyle(hbox, style);
		// The title becomes a sibling placed just before the hbox in the parent. It gets class
		// title1 unless a title style is given.
		if (title != null) {
			XmlWriter.Attribute[] atts = new XmlWriter.Attribute[]{
					new XmlWriter.Attribute("class", titleStyle != null ? titleStyle.getName() : "title1"),
					new XmlWriter.Attribute("style", "size:100%;")
			};
			HtmlText text = new HtmlText(title);
			text.setAttributes(atts);
			stack.peek().add(text);
		}
		stack.peek().add(hbox);
		stack.push(hbox);
		return hbox;
	}

	@Override
	public void closeHBox() {

		stack.pop();
	}

	@Override
	public Object writeField(String label, CObject object, String path, CStyle style, CStyle labelStyle, boolean skippable, int labelSize) throws CException {

		HtmlField field = new HtmlField(this, label, object, path);
		field.setStyle(style);
		stack.peek().add(field);
		return field;
	}

	@Override
	public Object writeField(String label, String value, CStyle style, CStyle labelStyle, int labelSize) throws CException {

		HtmlField field = new HtmlField(this, label, value);
		field.setStyle(style);
		stack.peek().add(field);
		return field;
	}

	@Override
	public Object openVBox(String title, String subtitle, CStyle style, CStyle titleStyle, boolean keepTogether) throws CException {

		HtmlVBox box = new HtmlVBox(style);
		updateStyle(box, style);
		// Unlike openHBox, the title goes inside the new box as its first child, with class vbox
		// by default.
		if (title != null) {
			XmlWriter.Attribute[] atts = new XmlWriter.Attribute[]{
					new XmlWriter.Attribute("class", titleStyle != null ? titleStyle.getName() : "vbox"),
					new XmlWriter.Attribute("style", "size:100%;")
			};
			HtmlText text = new HtmlText(title);
			text.setAttributes(atts);
			box.add(text);
		}
		stack.peek().add(box);
		stack.push(box);
		return box;
	}

	public static String convertMargin(final CInsets margin) {

		// CSS shorthand order is top, right, bottom, left, so insets with top 1, right 2, bottom 3
		// and left 4 give "1px 2px 3px 4px".
		return margin.top + "px " + margin.right + "px " + margin.bottom + "px " + margin.left + "px";
	}

	@Override
	public void closeVBox() {

		stack.pop();
	}

	@Override
	public Object writeText(final String text, final CObject object, final CStyle style) throws CException {

		// A null text adds nothing to the tree.
		if (text == null) {
			return null;
		}
		CAlign align = CAlign.LEFT;
		if (style != null && style.get("align") != null) {
			align = (CAlign) style.get("align");
		}
		// Alignment defaults to LEFT unless the style carries an "align" entry. The text goes
		// through format with the object before display.
		HtmlText t = new HtmlText(format(text, object), align);
		if (style != null) {
			t.addClass(style.getStyleNames());
		}
		updateStyle(t, style);
		stack.peek().add(t);
		return null;
	}

	@Override
	public void openPager(CStyle style) {

		HtmlVBox pager = new HtmlVBox(style);
		updateStyle(pager, style);
		pager.addClass("pager");
		stack.peek().add(pager);
		stack.push(pager);
	}

	@Override
	public void closePager() {

		stack.pop();
	}

	@Override
	public void openPage(String title, String icon, String subtitle, CStyle style) {

		// The title style comes from the theme's "default" style under the name "page-title". The
		// page box stays pushed until closePage pops it.
		CStyle titleStyle = new CStyle(getTheme(), getTheme().getStyle("default"), "page-title");
		HtmlVBox vbox = (HtmlVBox) openVBox(title, null, style, titleStyle, false);
		updateStyle(vbox, style);
		vbox.addClass("pager-page");
	}

	@Override
	public void closePage() {

		closeVBox();
	}

	@Override
	public void close() {

		if (isRoot()) {
			XmlWriter.Attributes atts = new XmlWriter.Attributes();
			if (object != null) {
				// An object still in MEMORY state gets no name or objectId, only its class id.
				if (object.getState() != CObject.CObjectState.MEMORY) {
					atts.add(new XmlWriter.Attribute("name", object.getName()));
					atts.add(new XmlWriter.Attribute("objectId", object.getId()));
				}
				atts.add(new XmlWriter.Attribute("cclass", object.getCClass().getId()));
			}
			// template is inherited from CWriter.
			if (template != null) {
				atts.add("template", template.getName());
			}
			xml.open("form", atts);
		}
		// Writes whatever is on top. After balanced closes that is the root box, so everything
		// added since construction is emitted.
		stack.peek().write(xml);
		if (editable) {
			// This fieldset carries class editable, which the header CSS shows only inside an
			// element with class editing.
			xml.open("fieldset", new XmlWriter.Attribute[]{new XmlWriter.Attribute("class", "editable")});
			xml.addEmpty("input", new XmlWriter.Attribute("type", "submit"), new XmlWriter.Attribute("class", "button"), new XmlWriter.Attribute("value", "Enregistrer"));
			xml.addEmpty("input", new XmlWriter.Attribute("type", "reset"), new XmlWriter.Attribute("class", "button"), new XmlWriter.Attribute("value", "Annuler"));
			xml.close("fieldset");
		}
		if (isRoot()) {
			xml.close("form");
			xml.close();
		}
	}

	@Override
	public void writeTable(CTableProvider tableProvider, CStyle style, CStyle headerStyle, boolean noHeader) throws CException {

		HtmlTable table = new HtmlTable(tableProvider, noHeader);
		stack.peek().add(table);
	}

	@Override
	public void writeActions(List<PAction> pActions, List<CObject> cObject) {

		HtmlActions actions = new HtmlActions(this, pActions, cObject);
		stack.peek().add(actions);
	}

	@Override
	public Object writeAction(PAction action) {

		HtmlAction actionView = new HtmlAction(action);
		stack.peek().add(actionView);
		return null;
	}

	@Override
	public Object writeImage(PImage image, CObject object) {

		HtmlImage imageView = new HtmlImage(this, image, object);
		// The style comes from the image element itself rather than from a parameter.
		updateStyle(imageView, image.getStyle());
		stack.peek().add(imageView);
		return imageView;
	}

	public boolean isEditable() {

		return editable;
	}

	public void setEditable(boolean editable) {

		this.editable = editable;
	}

	public boolean isRoot() {

		return isRoot;
	}

	public void setRoot(boolean isRoot) {

		this.isRoot = isRoot;
	}

	public void setObject(CObject object) {

		this.object = object;
	}

	public void updateStyle(HtmlView view, CStyle style) {

		if (view instanceof HtmlImage) {
			System.out.println("Dddd");
		}
		// With no style the view keeps its defaults, including any width an enclosing hbox
		// declares.
		if (style == null) {
			return;
		}
		view.addClass(style.getStyleNames());
		// Margin and padding are added only when set and non-zero, so empty insets leave no CSS
		// behind.
		if (style.getMargin() != null && !style.getMargin().isZero()) {
			view.addStyle("margin:" + convertMargin(style.getMargin()) + ";");
		}
		if (style.getPadding() != null && !style.getPadding().isZero()) {
			view.addStyle("padding:" + convertMargin(style.getPadding()) + ";");
		}
		CStyle.Size size = null;
		if (stack.peek() instanceof HtmlHBox) {
			// inside an hbox, default to the width declared for the next cell
			final HtmlHBox box = (HtmlHBox) stack.peek();
			List<HtmlView> children = box.children();
			System.out.println("use size from hbox parent ?");
			// The index is the number of children already in the box, so the view takes the next
			// slot's width. With widths [30%, 70%] and one child present, it gets 70%.
			size = box.getWidths()[children.size()];
		}
		// An explicit width in the style overrides the hbox slot.
		if (style.get("width") != null) {
			size = (CStyle.Size) style.get("width");
		}
		if (size != null) {
			// A value of -1 means fill and becomes a class. Positive values become a CSS width in
			// percent, or in pixels for any other unit. Zero and other negative values add
			// nothing.
			if (size.value == -1) {
				view.addClass("fill");
			} else {
				if (size.value > 0) {
					view.addStyle("width:" + size.value + (size.getUnit() == CStyle.SizeUnit.PERCENT ? "%" : "px"));
				}
			}
		}
		if (style.get("justification") != null) {
			// Justification becomes a flexbox align-self declaration on the view.
			String justification = convertAlign((CAlign) style.get("justification"));
			view.addStyle(justification);
		}
	}

	/**
	 * Maps an alignment to align-self, plus a -webkit- copy. TOP shares LEFT's output and BOTTOM
	 * shares RIGHT's, since align-self acts on the cross axis only.
	 */
	private static String convertAlign(CAlign align) {

		switch (align) {
		case LEFT:
			return "align-self:flex-start;-webkit-align-self:flex-start";
		case RIGHT:
			return "align-self:flex-end;-webkit-align-self:flex-end";
		case CENTER:
			return "align-self:center;-webkit-align-self:center";
		case EXPAND:
			return "align-self:stretch;-webkit-align-self:stretch";
		case BOTTOM:
			return "align-self:flex-end;-webkit-align-self:flex-end";
		case TOP:
			return "align-self:flex-start;-webkit-align-self:flex-start";
		case BASELINE:
			return "align-self:baseline;-webkit-align-self:baseline";
		}

		// Reached only by a constant not handled above. A null align fails earlier, at the switch.
		throw new IllegalArgumentException("cannot convert " + align + " to JustifiedLayout constant");
	}

}
