/*
 * Turns the template writer's calls into a PDF built with iText, laying content out as nested
 * tables. Boxes opened by openHBox or openVBox are pushed on a stack of PdfPTable objects, and the
 * write methods add their cell or table to the top box. When the stack is empty they add it to the
 * document directly, and closing a box pops it into the box below or into the document. The
 * document opens itself on the first content added. PageHelper draws the background, watermark,
 * header and footer at the end of each page and counts the pages. At close it writes the final
 * page total into a shared template.
 */
package com.dormetor.kit.template.pdf;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPCellEvent;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.element.CTemplate;
import com.dormetor.kit.template.element.PAction;
import com.dormetor.kit.template.element.PTableHeaderGroup;
import com.dormetor.kit.template.element.table.CTableProvider;
import com.dormetor.kit.template.style.CAlign;
import com.dormetor.kit.template.style.CFont;
import com.dormetor.kit.template.style.CImage;
import com.dormetor.kit.template.style.CInsets;
import com.dormetor.kit.template.style.CPoint;
import com.dormetor.kit.template.style.CStyle;
import com.dormetor.util.Log;
import com.dormetor.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Page margins, header, footer and page size all live on the one iText Document, so a change only
 * affects pages the document starts after the change.
 */
public class CPdfWriter extends CWriter {
	/**
	 * Base margins of 20 on each side; updateMargin adds the header height to the top margin and
	 * the footer height to the bottom one.
	 */
	private CInsets margins = new CInsets(20, 20, 20, 20);
	private Document document;
	private PdfWriter writer;
	private String title;
	/**
	 * Counts finished pages: PageHelper.onEndPage raises it once per page, after drawing that
	 * page's header and footer.
	 */
	private int pageCount = 0;
	/**
	 * Open boxes, innermost on top; the top table receives every cell written, and when the stack
	 * is empty content goes straight into the document.
	 */
	private Stack<PdfPTable> stack;
	private Watermark watermark;
	/**
	 * One imported template per page of the background PDF, reused in a cycle by onEndPage.
	 */
	private PdfTemplate backgroundPdf[];
	private HeaderFooter footer, header;
	/**
	 * The writer's only registered page event; PageHelper is added first and addPageHelper appends
	 * further helpers to it.
	 */
	private MultiplePdfPageEventHelper pageHelper;
	private CTemplateOrientation orientation = CTemplateOrientation.PORTRAIT;
	/**
	 * Page size taken as portrait; updateDocSize swaps width and height when the orientation is
	 * not PORTRAIT.
	 */
	private Rectangle size = PageSize.A4;

	/**
	 * Wraps the iText Font style flags; getStyle returns the wrapped flag value.
	 */
	public enum PdfFontStyle {
		NORMAL(Font.NORMAL), BOLD(Font.BOLD), ITALIC(Font.ITALIC), UNDERLINE(
				Font.UNDERLINE);

		private int style;

		private PdfFontStyle(int style) {
			this.style = style;
		}

		int getStyle() {
			return style;
		}
	}

	/**
	 * The file and path constructors open a FileOutputStream and hand it to the stream
	 * constructor, so a bad path fails here with FileNotFoundException.
	 */
	public CPdfWriter(String title, String file) throws CException,
			FileNotFoundException {
		this(title, new File(file));
	}

	public CPdfWriter(String title, File file) throws CException,
			FileNotFoundException {
		this(title, file, CTemplateOrientation.PORTRAIT);
	}

	public CPdfWriter(String title, File file,
			CWriter.CTemplateOrientation orientation) throws CException,
			FileNotFoundException {
		this(title, new FileOutputStream(file), orientation);
	}

	/**
	 * Sets the order of setup: date and time properties, orientation, margins, writer, page
	 * events, default footer, then the box stack. Any failure along the way is wrapped in a
	 * CException.
	 */
	public CPdfWriter(String title, OutputStream os,
			CWriter.CTemplateOrientation orientation) throws CException {
		try {
			this.title = title;
			document = new Document();
			Rectangle rect = PageSize.A4;
			if (orientation == CWriter.CTemplateOrientation.PAYSAGE) {
				rect = new Rectangle(rect.getHeight(), rect.getWidth());
			}

			// _DATE and _TIME are captured once, at construction, so every page of the document
			// shows the same date and time.
			setProperty("_DATE", Utilities.format(new Date(), "dd/MM/yyyy"));
			setProperty("_TIME", Utilities.format(new Date(), "HH'h'mm"));

			// setOrientation calls updateDocSize, which sets the page size on the Document, so the
			// Document has to exist before this line runs.
			setOrientation(orientation);
			document.setMargins(margins.left, margins.right, margins.top,
					margins.bottom);
			// Binds the writer to the document and the stream; page events and direct content both
			// go through this writer.
			writer = PdfWriter.getInstance(document, os);

			pageHelper = new MultiplePdfPageEventHelper();
			pageHelper.addPageHelper(new PageHelper());
			writer.setPageEvent(pageHelper);
			// The default footer shows the title in the theme's default font; setFooter also adds
			// the footer's height to the bottom margin.
			setFooter(new SimpleFooter(title, getFont(theme.getDefaultStyle())));
			stack = new Stack<PdfPTable>();
		} catch (Exception e) {
			throw new CException("Error creating " + getClass(), e);
		}
	}

	/**
	 * Accepts either the name of a PageSize constant in any case, for example "a5" resolving to
	 * PageSize.A5, or two numbers for width and height. The string is split with
	 * Utilities.splitString on ", ".
	 */
	public void setPageSize(String pageSize) {
		try {
			Field constant;

			constant = PageSize.class.getField(pageSize.toUpperCase());
			size = (Rectangle) constant.get(null);
		} catch (Exception e) {
			// finally we try to interpret the string as a set of floats
			String[] split = Utilities.splitString(pageSize, ", ");
			// A string that is neither a constant name nor two parseable numbers makes this line
			// throw an unchecked exception out of the method.
			size = new Rectangle(Float.valueOf(split[0]),
					Float.valueOf(split[1]));

		}
		// Applies the new size at once, keeping the current orientation.
		updateDocSize();
	}

	public void setOrientation(CWriter.CTemplateOrientation orientation) {
		this.orientation = orientation;
		updateDocSize();
	}

	public CWriter.CTemplateOrientation getOrientation() {
		return orientation;
	}

	/**
	 * For landscape the dimensions swap: A4's 595 by 842 points becomes 842 by 595.
	 */
	private void updateDocSize() {
		if (orientation == CTemplateOrientation.PORTRAIT) {

			document.setPageSize(size);
		} else {
			document.setPageSize(new Rectangle(size.getHeight(), size
					.getWidth()));
		}
	}

	/**
	 * Every flow element is added through here, so the document opens on the first add. The writer
	 * is flushed after each element. Errors are wrapped in a CException naming the element.
	 */
	private void addToDocument(Element element) throws CException {
		try {
			if (document == null) {
				return;
			}
			if (document.isOpen() == false) {
				document.open();
			}
			document.add(element);
			writer.flush();
		} catch (Exception e) {
			throw new CException("error adding " + element + " to document", e);
		}
	}

	public void addPageHelper(PdfPageEventHelper helper) {
		pageHelper.addPageHelper(helper);
	}

	/**
	 * Setting either the header or the footer recomputes all four margins, so the body never runs
	 * under them.
	 */
	public void setFooter(HeaderFooter footer) {
		this.footer = footer;
		updateMargins();
	}

	public HeaderFooter getFooter() {
		return footer;
	}

	public HeaderFooter getHeader() {
		return header;
	}

	public void setHeader(HeaderFooter header) {
		this.header = header;
		updateMargins();
	}

	@Override
	public void setMargin(CInsets margins) {
		this.margins = margins;
		updateMargins();
	}

	public CInsets getMargin() {
		return margins;
	}

	private void updateMargins() {
		updateMargin(header, footer);
	}
	/**
	 * For example, margins of 20 with a footer 30 high and no header give a top margin of 20 and a
	 * bottom margin of 50.
	 */
	public void updateMargin(HeaderFooter _header, HeaderFooter _footer) {
		document.setMargins(margins.left, margins.right, margins.top
				+ (_header != null ? _header.getHeight() : 0), margins.bottom
				+ (_footer != null ? _footer.getHeight() : 0));
	}

	/**
	 * Centred, upper-cased title in a borderless full-width table with 10 points of spacing above
	 * and below. It always goes straight to the document, even when a box is open.
	 */
	public void writeTitle(String title) throws Exception {
		PdfPTable table = new PdfPTable(1);
		table.setWidthPercentage(100);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(new Phrase(title.toUpperCase(),
				getFont(theme.getStyle("title"))));
		table.setSpacingBefore(10f);
		table.setSpacingAfter(10f);
		addToDocument(table);
	}

	/**
	 * The watermark uses the base font of the theme's default style.
	 */
	public void setWatermark(String text) {
		watermark = new Watermark(text, getFont(theme.getDefaultStyle())
				.getBaseFont());
	}

	/**
	 * The stream is closed by try-with-resources once every page has been imported.
	 */
	public void setBackgroundPdf(File backgroundPdfFile) throws CException {
		try (InputStream is = new FileInputStream(backgroundPdfFile)) {
			setBackgroundPdf(is);
		} catch (IOException e) {
			throw new CException("cannot find background file "
					+ backgroundPdfFile, e);
		}
	}

	/**
	 * Needs the writer, which the constructor creates, because the pages are imported through it.
	 */
	public void setBackgroundPdf(InputStream is) throws CException {
		try {
			PdfReader reader = new PdfReader(is);
			backgroundPdf = new PdfTemplate[reader.getNumberOfPages()];

			for (int i = 0; i < backgroundPdf.length; i++) {
				// PdfReader numbers pages from 1, so array slot i holds page i + 1.
				backgroundPdf[i] = writer.getImportedPage(reader, i + 1);
			}
			// freeReader writes the imported page data into the output, so the reader can be
			// closed right after.
			writer.freeReader(reader);
			reader.close();
		} catch (Exception e) {
			throw new CException("error setting background pdf file", e);
		}
	}

	/**
	 * A null label and value give an empty two-column row; the -1 proportion leaves the two
	 * columns at equal width.
	 */
	public void writeSeparator() throws Exception {
		writeField(null, null, null, null, -1);
	}

	/**
	 * The style's border, insets and background are set on the box's default cell, so every cell
	 * later added with addCell inherits them. The method always returns null.
	 */
	@Override
	public Object openHBox(String title, String subtitle, CStyle style,
			CStyle titleStyle, int numCells, CStyle.Size widths[])
			throws CException {
		try {
			PdfPTable box = new PdfPTable(numCells);

			if (style != null) {
				CInsets margin = (CInsets) style.get("margin");
				if (margin != null) {
					box.setSpacingBefore(margin.top);
					box.setSpacingAfter(margin.bottom);
				}
			}

			// With a null style prepareCellBorder removes the borders and updateCellInsets leaves
			// the padding unchanged.
			prepareCellBorder(box.getDefaultCell(), style);
			updateCellInsets(box.getDefaultCell(), style);
			if (style != null) {
				box.getDefaultCell().setBackgroundColor(
						convertColor(style.getBackgroundColor()));
			}
			box.setWidthPercentage(100);
			if (widths != null) {
				box.setWidths(CStyle.Size.toArray(widths));
			}

			stack.push(box);
			if (title != null) {
				// The title row is marked as a header row, so iText repeats it when the box splits
				// across pages; writeSection spans it over all numCells columns.
				box.setHeaderRows(1);
				writeSection(title, subtitle, theme.getStyle("title1"), true);
			}
			return null;
		} catch (Exception e) {
			throw new CException("error in openBox", e);
		}
	}

	public void openVBox() throws Exception {
		openVBox(null, false);
	}

	/**
	 * The title2 style serves both as the box style and as the title style.
	 */
	public void openVBox(String title, boolean keepTogether) throws Exception {
		openVBox(title, null, theme.getStyle("title2"), theme.getStyle("title2"), keepTogether);
	}

	/**
	 * Returns null. An absolute-position style makes closeHBox draw the box at that point, not in
	 * the flow.
	 */
	@Override
	public Object openVBox(String title, String subtitle, CStyle style,
			CStyle titleStyle, boolean keepTogether) throws CException {
		MyPdfPTable group = new MyPdfPTable(1);

		if (style != null && style.get("absolute-position") != null) {
			group.setAbsolutePosition((CPoint) (style.get("absolute-position")));
		}
		group.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		CInsets margin = style != null ? style.getMargin() : null;
		if (margin != null) {
			group.setSpacingBefore(margin.top);
			group.setSpacingAfter(margin.bottom);
		}
		if (style != null && style.getMargin() != null) {
			updateCellInsets(group.getDefaultCell(), style);
		}
		if (style != null) {
			group.getDefaultCell().setBackgroundColor(
					convertColor(style.getBackgroundColor()));
		}
		group.setWidthPercentage(100);

		// keepTogether moves the whole box to the next page when it does not fit.
		if (keepTogether) {
			group.setKeepTogether(keepTogether);
		} else {
			group.setKeepTogether(false);
			// Otherwise splitLate(false) lets a row that does not fit be split on the current
			// page, instead of being pushed to the next page first.
			group.setSplitLate(false);
		}
		stack.push(group);
		// The title is written after the push, so writeSection adds it as the first row of this
		// box.
		if (title != null) {
			writeSection(title, subtitle, titleStyle, keepTogether);
		}
		return null;
	}

	@Override
	public void closeVBox() throws CException {
		closeHBox();
	}

	/**
	 * The last open box goes to the document, unless it has an absolute position: such a box is
	 * drawn under the page content at that point instead of being nested. Any other box becomes a
	 * cell of the box below it. Closing with nothing open surfaces as a CException.
	 */
	@Override
	public void closeHBox() throws CException {
		try {
			// Only the outermost box goes to the document flow, and only if it has no absolute
			// position; an absolute box is drawn at its point even when it is the only one open.
			if (stack.size() == 1 && !(stack.peek() instanceof MyPdfPTable
					&& ((MyPdfPTable) stack.peek()).getAbsolutePosition() != null)) {
				addToDocument(stack.pop());

			} else if (stack.peek() instanceof MyPdfPTable) {
				MyPdfPTable table = (MyPdfPTable) stack.peek();
				if (table.getAbsolutePosition() != null) {
					// writeSelectedRows needs a total width; 72 * 7 is 504 points.
					table.setTotalWidth(72 * 7); // the width of the table
					// completeRow pads a half-filled last row with default cells, so that row is
					// drawn too.
					table.completeRow();
					if (document.isOpen() == false) {
						document.open();
					}
					CPoint position = table.getAbsolutePosition();
					PdfContentByte content = writer.getDirectContentUnder();
					// Rows 0 to -1 select every row, drawn on the direct-content-under layer,
					// beneath the normal page content.
					table.writeSelectedRows(0 /* startRow */, -1 /* endRow */,
							(float) position.getX(this),
							(float) position.getY(this), content);
					stack.pop();
				} else {
					// The receiver is evaluated before pop runs: with three boxes open, get(1)
					// picks the middle box and the pop then removes the top one, which becomes a
					// cell of the middle box.
					stack.get(stack.size() - 2).addCell(stack.pop());
				}
			} else {
				stack.get(stack.size() - 2).addCell(stack.pop());
			}
		} catch (Exception e) {
			throw new CException("error closingBox", e);
		}
	}

	/**
	 * A null field gives a label of a single space; skipIfNull is false, so the row is always
	 * written.
	 */
	public void writeField(CObject obj, CField field) throws Exception {
		String label = field != null ? field.getDisplayName() : " ";
		writeField(label, obj, field, false);
	}

	/**
	 * Because && binds tighter than ||, a false skipIfNull writes the row whatever the value is.
	 */
	private void writeField(String label, CObject obj, CField field,
			boolean skipIfNull) throws Exception {
		// a value is present unless it is null or an empty multiple relation
		if (obj.getValue(field) != null
				&& !(field instanceof CRelationField
						&& ((CRelationField) field).isMultiple()
						&& obj.getCObjectSet(field).size() == 0)
				|| !skipIfNull) {
			String value = obj != null ? obj.getFormattedValue(field) : " ";
			writeField(label, value, null, null, -1);
		}
	}

	/**
	 * Returns null. The displayed value at the path is skipped when empty only if skippable is
	 * set. A null label falls back to the name of the field found at that path.
	 */
	@Override
	public Object writeField(String label, CObject object, String path,
			CStyle style, CStyle labelStyle, boolean skippable, int labelProportion)
			throws CException {
		String val = object.getDisplayValueAtPath(path);
		if (val == null || val.length() == 0) {
			if (skippable)
				return null;
		}
		CField field = object.getFieldAtPath(path);
		String lab = label != null ? label : field.getName();

		writeField(lab, val, style, labelStyle, labelProportion);
		return null;
	}

	/**
	 * Writes a two-column label and value row. Alignment comes from the styles' "align" entries,
	 * defaulting to right for the label and left for the value.
	 */
	@Override
	public Object writeField(String label, String value, CStyle style,
			CStyle labelStyle, int labelProportion) throws CException {
		try {
			int align = Element.ALIGN_LEFT;
			if (style != null && style.get("align") != null) {
				align = convertAlign((CAlign) style.get("align"));
			}
			int labelAlign = Element.ALIGN_RIGHT;
			if (labelStyle != null && labelStyle.get("align") != null) {
				labelAlign = convertAlign((CAlign) labelStyle.get("align"));
			}

			PdfPTable table = new PdfPTable(2);
			table.setHorizontalAlignment(Element.ALIGN_LEFT);
			// labelProportion is a percentage: 30 gives relative widths 30 and 70. A negative
			// value keeps iText's equal columns.
			if (labelProportion >= 0) {
				table.setWidths(new float[] { labelProportion,
						100 - labelProportion });
			}
			table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
			if (style != null && style.get("margin") != null) {
				updateCellInsets(table.getDefaultCell(), style);
			}
			table.getDefaultCell().setPadding(1);
			// setPadding(1) just above sets the label cell's padding on all sides, whatever the
			// margin step before it set.
			table.getDefaultCell().setHorizontalAlignment(labelAlign);

			table.addCell(new Phrase(label, labelStyle != null ? getFont(labelStyle)
					: getFont(theme.getStyle("label"))));
			table.getDefaultCell().setHorizontalAlignment(align);
			// The value cell takes its insets from labelStyle's padding and margin, when
			// labelStyle defines either.
			updateCellInsets(table.getDefaultCell(), labelStyle);

			table.addCell(new Phrase(value, style != null ? getFont(style)
					: getFont(theme.getDefaultStyle())));
			// Inside a box the row table becomes a single cell of that box.
			if (stack.size() > 0) {
				stack.peek().addCell(table);
				if (style != null && style.get("margin") != null) {
					// This changes the box's default cell only after the row has been added, so it
					// affects cells added later, not this one.
					updateCellInsets(stack.peek().getDefaultCell(), style);
				}
			} else {
				addToDocument(table);
			}
			return null;
		} catch (Exception e) {
			throw new CException("error in writeField", e);
		}
	}

	public void writeSubSection(String name, String subtitle, boolean keepTogether)
			throws Exception {
		writeSection(name, subtitle, theme.getStyle("title2"), keepTogether);
	}

	public void writeSection(String name) throws Exception {
		writeSection(name, (String) null);
	}

	public void writeSection(String name, String subtitle, boolean keepTogether)
			throws Exception {
		writeSection(name, subtitle, theme.getStyle("title1"), keepTogether);
	}

	public void writeSection(String name, String subtitle) throws Exception {
		writeSection(name, subtitle, theme.getStyle("title1"), false);
	}

	/**
	 * Requires a non-null style, since its margin, padding and font are read directly.
	 */
	protected void writeSection(String name, String subtitle, CStyle style,
			boolean keepTogether) throws CException {
		// One column for the name, or two when a subtitle is given, with the subtitle
		// right-aligned.
		PdfPTable table = new PdfPTable(subtitle == null ? 1 : 2);
		table.setWidthPercentage(100);
		if (keepTogether) {
			table.setKeepTogether(true);
		}
		CInsets margin = style.getMargin();
		if (margin != null) {
			table.setSpacingBefore(margin.top);
			table.setSpacingAfter(margin.bottom);
		}
		prepareCell(table.getDefaultCell(), style);
		// A null name is written as an empty cell.
		name = name == null ? "" : name;
		table.addCell(new Phrase(style.isUpperCase() ? name.toUpperCase()
				: name, getFont(style)));
		if (subtitle != null) {
			table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_RIGHT);
			table.addCell(new Phrase((style.isUpperCase() ? subtitle.toUpperCase()
					: subtitle), getFont(style)));
		}
		if (stack.size() > 0) {
			// The span is widened to the box's column count only for this add and then restored,
			// so the section fills a whole row and later cells keep the old span.
			int oldSpan = stack.peek().getDefaultCell().getColspan();
			stack.peek().getDefaultCell().setColspan(stack.peek().getNumberOfColumns());
			stack.peek().addCell(table);
			stack.peek().getDefaultCell().setColspan(oldSpan);
		} else {
			addToDocument(table);
		}
	}

	/**
	 * getBorderStyle is a bitmask of Rectangle side flags. Widths are set only for the flagged
	 * sides, while the colour is set on all four. A null style removes every border.
	 */
	private void prepareCellBorder(PdfPCell cell, CStyle style) {
		if (style != null) {
			int borderStyle = style.getBorderStyle();
			cell.setBorder(style.getBorderStyle());
			if ((borderStyle & Rectangle.BOTTOM) > 0) {
				cell.setBorderWidthBottom(style.getBorder().bottom);
			}
			if ((borderStyle & Rectangle.TOP) > 0) {
				cell.setBorderWidthTop(style.getBorder().top);
			}
			if ((borderStyle & Rectangle.LEFT) > 0) {
				cell.setBorderWidthLeft(style.getBorder().left);
			}
			if ((borderStyle & Rectangle.RIGHT) > 0) {
				cell.setBorderWidthRight(style.getBorder().right);
			}
			cell.setBorderColorBottom(convertColor(style.getBorderColor()));
			cell.setBorderColorTop(convertColor(style.getBorderColor()));
			cell.setBorderColorLeft(convertColor(style.getBorderColor()));
			cell.setBorderColorRight(convertColor(style.getBorderColor()));
		} else {
			cell.setBorder(Rectangle.NO_BORDER);
		}
	}

	/**
	 * Copies the style's padding to the cell, then its border; the style must not be null.
	 */
	private void prepareCell(PdfPCell cell, CStyle style) {
		cell.setPaddingTop(style.getPadding().top);
		cell.setPaddingBottom(style.getPadding().bottom);
		cell.setPaddingLeft(style.getPadding().left);
		cell.setPaddingRight(style.getPadding().right);

		prepareCellBorder(cell, style);
	}

	@Override
	public void newPage() {
		document.newPage();
	}

	/**
	 * Passes nulls and false for the other arguments of the five-argument write.
	 */
	public void write(CClass cclass, List<CObject> objects) throws Exception {
		write(cclass, objects, null, null, false);
	}

	/**
	 * Column count and widths come from the provider. Header groups become nested tables that span
	 * their columns. Each body cell is styled through prepareTableCell before it is added. The
	 * finished table goes into the open box or straight into the document.
	 */
	@Override
	public void writeTable(CTableProvider tableProvider, CStyle style,
			CStyle headerStyle, boolean noHeader) throws CException {

		// A null style or header style falls back to the theme's table-cell or table-header style.
		style = style == null ? theme.getStyle("table-cell") : style;
		headerStyle = headerStyle == null ? theme.getStyle("table-header")
				: headerStyle;
		try {
			PdfPTable table = new PdfPTable(
					tableProvider.getColumnNames().length);
			table.setWidthPercentage(100);
			float widths[] = tableProvider.getColumnWidths();
			if (widths != null) {
				table.setWidths(widths);
			}
			table.setSpacingAfter(3);
			// One header row, repeated by iText on every page the table runs over.
			table.setHeaderRows(1);
			// Header cells keep only a bottom border, in the header style's width and colour.
			configureCellWithStyle(table.getDefaultCell(), headerStyle);
			String[] names = tableProvider.getColumnNames();
			CAlign[] aligns = tableProvider.getAligns();
			List<PTableHeaderGroup> groups = tableProvider.getGroups();
			HashMap<PTableHeaderGroup, PdfPTable> subHeaders = null;

			// For each group, a nested table is built with one column per grouped column: a
			// centred title row spanning them all, then one cell per column name in that column's
			// alignment.
			if (groups != null) {
				subHeaders = new HashMap<PTableHeaderGroup, PdfPTable>();
				int col = 0;
				for (int i = 0; i < groups.size(); i++) {
					PTableHeaderGroup group = groups.get(i);
					int columns[] = group.getColumns();
					PdfPTable t = new PdfPTable(columns.length);

					t.getDefaultCell().setBorderWidth(0);
					t.getDefaultCell().setBorderWidthBottom(1);
					t.getDefaultCell().setBorderWidthBottom(0.2f);
					t.getDefaultCell().setBorderColorBottom(
							convertColor(headerStyle.getBorderColor()));
					// The colspan equals the group's column count, so the title takes the nested
					// table's whole first row.
					t.getDefaultCell().setColspan(columns.length);
					t.getDefaultCell().setHorizontalAlignment(
							Element.ALIGN_CENTER);
					t.addCell(new Phrase(group.getTitle(),
							getFont(headerStyle)));
					t.getDefaultCell().setColspan(1);
					t.getDefaultCell()
							.setHorizontalAlignment(Element.ALIGN_LEFT);
					t.getDefaultCell().setBorderWidthBottom(1);
					t.getDefaultCell().setPaddingBottom(4);
					// Grouped columns read from aligns without a null check, so a provider with
					// groups has to supply alignments.
					for (int colIndex : columns) {
						String field = tableProvider.getColumnNames()[colIndex];
						t.getDefaultCell().setHorizontalAlignment(
								convertAlign(aligns[colIndex]));
						t.addCell(new Phrase(field, getFont(headerStyle)));
					}
					subHeaders.put(group, t);
				}
			}
			if (noHeader == false) {

				// A column found in a group adds the group's whole nested table as one cell and
				// skips the group's other columns.
				for (int i = 0; i < names.length; i++) {
					PTableHeaderGroup group = getGroup(i, groups);
					if (group != null) {
						PdfPCell cell = new PdfPCell(subHeaders.get(group));
						cell.setBorderWidth(0);
						cell.setColspan(group.getColumns().length);
						table.addCell(cell);
						// The skip takes the group's columns to be consecutive and to start at i.
						// For a group over columns 2, 3 and 4, i moves from 2 to 4 and the loop
						// step takes it to 5.
						i += (group.getColumns().length - 1);
					} else {
						if (aligns != null) {
							table.getDefaultCell().setHorizontalAlignment(
									convertAlign(aligns[i]));
						}
						// Column names may carry the same inline markup as cell text.
						HtmlHandler htmlHandler = new HtmlHandler();
						Paragraph p = htmlHandler.parse(names[i],
								getFont(headerStyle));
						table.addCell(p);
					}
				}
			}
			// Resets the default cell for the body rows after the header cells have been added.
			table.getDefaultCell().setBorderWidthBottom(0);
			table.getDefaultCell().setPaddingBottom(3);
			table.getDefaultCell().setPaddingTop(3);
			table.getDefaultCell().setVerticalAlignment(Element.ALIGN_MIDDLE);

			int numFooterRows = tableProvider.getFooterRowCount();
			int rowCount = tableProvider.getRowCount();
			int colCount = tableProvider.getColumnNames().length;
			HtmlHandler htmlHandler = new HtmlHandler();
			// prepareTableCell rewrites the default cell for every cell, so the colours and
			// borders set for one row never leak into the next.
			for (int row = 0; row < rowCount; row++) {
				for (int col = 0; col < colCount; col++) {
					// An unchanging copy of col that the anonymous cell event below can capture.
					int ccol = col;
					prepareTableCell(table, tableProvider, style, headerStyle,
							rowCount, colCount, row, col, numFooterRows,
							groups, names[col]);
					// A null value becomes empty text, so the cell is still added and the row
					// keeps its width.
					String text = tableProvider.getValue(row, col);
					if (text == null) {
						text = "";
					}
					CImage cimage = tableProvider.getImage(row, col);
					Image image = cimage == null ? null : Image.getInstance(cimage
							.getBytes());

					Paragraph p = htmlHandler.parse(text, getFont(style));
					if (aligns != null) {
						table.getDefaultCell().setHorizontalAlignment(
								convertAlign(aligns[col]));
					}
					// vertAlign stays ALIGN_MIDDLE unless the style sets vertical-align, and the
					// image cell uses it either way.
					int vertAlign = Element.ALIGN_MIDDLE;
					if (style != null && style.get("vertical-align") != null) {
						vertAlign = convertAlign((CAlign) style
								.get("vertical-align"));
						table.getDefaultCell().setVerticalAlignment(vertAlign);
					}

					if (image == null) {
						table.addCell(p);
					} else {
						// The text goes in through getColumn().addElement. The cell event draws
						// the image when the cell is laid out, because the image is not cell
						// content.
						PdfPCell ic = new PdfPCell(null, true);
						ic.setBackgroundColor(table.getDefaultCell()
								.getBackgroundColor());
						ic.setBorder(Rectangle.NO_BORDER);
						ic.setVerticalAlignment(vertAlign);
						ic.getColumn().addElement(p);
						// The left padding keeps the text clear of the image's width plus 3
						// points.
						ic.setPaddingLeft(image.getWidth() + 3);
						ic.setCellEvent(new PdfPCellEvent() {
							@Override
							public void cellLayout(PdfPCell cell,
									Rectangle rect, PdfContentByte[] canvases) {
								// The image is drawn on the table's line canvas, above the cell
								// backgrounds.
								PdfContentByte cb = canvases[PdfPTable.LINECANVAS];
								try {
									// Centres the image vertically: a cell 40 high with an image
									// 20 high starting at bottom 100 draws it from y = 110.
									float y = rect.getBottom()
											+ (rect.getHeight() - image
													.getHeight()) / 2f;
									float x = rect.getLeft();
									// The x position follows the column's alignment. For a cell
									// 100 wide at left 50 with an image 20 wide, RIGHT gives 130,
									// CENTER gives 90, and anything else keeps 50.
									if (aligns != null) {
										CAlign align = aligns[ccol];
										if (align == CAlign.RIGHT) {
											x = rect.getWidth()
													- image.getWidth()
													+ rect.getLeft();
										} else if (align == CAlign.CENTER) {
											x = rect.getLeft()
													+ (rect.getWidth() - image
															.getWidth()) / 2f;
										}
									}
									cb.addImage(image, image.getWidth(), 0, 0,
											image.getHeight(), x, y);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						table.addCell(ic);
					}
				}
			}

			// Inside a box, the table is wrapped in a borderless cell through addElement, so the
			// table keeps its own width settings.
			if (stack.size() > 0) {
				PdfPCell c = new PdfPCell();
				c.setBorderWidth(0);
				c.addElement(table);
				stack.peek().addCell(c);
			} else {
				addToDocument(table);
			}
		} catch (Exception e) {
			throw new CException("error writing table", e);
		}
	}

	/**
	 * Used only for header cells: every border is cleared except the bottom one, which takes the
	 * style's width and colour.
	 */
	private void configureCellWithStyle(PdfPCell defaultCell, CStyle style) {
		defaultCell.setBorderWidth(0);
		defaultCell.setBorderWidthBottom(style.getBorder().bottom);
		defaultCell.setBorderColorBottom(convertColor(style.getBorderColor()));
		defaultCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		defaultCell.setPaddingBottom(style.getPadding().bottom);
	}

	/**
	 * Mutates the table's default cell just before one body cell is added. The caller must add the
	 * cell right after.
	 */
	protected void prepareTableCell(PdfPTable table,
			CTableProvider tableProvider, CStyle style, CStyle headerStyle,
			int rowCount, int colCount, int row, int col, int numFooterRows,
			List<PTableHeaderGroup> groups, String columnName) {
		CStyle tableStyle = style != null ? style : theme.getStyle("table");

		// Padding and borders always come from the theme's table-cell style, whatever style was
		// passed in.
		CStyle cellStyle = theme.getStyle("table-cell");
		headerStyle = headerStyle != null ? headerStyle : theme
				.getStyle("table-header");

		PdfPCell cell = table.getDefaultCell();
		// Alternating background: even rows take the background colour and odd rows the alternate
		// colour, with row 0 counted as even.
		CStyle.CColor ccolor = row % 2 == 0 ? tableStyle
				.getBackgroundColor() : tableStyle.getAlternateBackgroundColor();
		BaseColor color = convertColor(ccolor);
		cell.setBackgroundColor(color);
		prepareCell(cell, cellStyle);

		// Grouped columns get 0.2-point side rules: a left rule on the group's first column, and a
		// right rule on its last unless the next column also belongs to a group.
		PTableHeaderGroup group = getGroup(col, groups);
		boolean isFirstGroup = group != null && group.indexOf(col) == 0;
		boolean isLastGroup = group != null && group.indexOf(col) == group.size() - 1;
		boolean hasGroupAfter = (group != null && col + 1 < colCount && getGroup(
				col + 1, groups) != null);

		CInsets tableBorder = tableStyle.getBorder();
		CStyle.CColor tbc = tableStyle.getBorderColor();
		BaseColor tableBorderColor = convertColor(tbc);
		int tableBorderStyle = tableStyle.getBorderStyle();

		// The outer table border then overrides these rules where the table style's bitmask asks
		// for that side.
		if (isFirstGroup) {
			cell.setBorderWidthLeft(0.2f);
			cell.setBorderColorLeft(tableBorderColor);
		}
		if (isLastGroup && !hasGroupAfter) {
			cell.setBorderWidthRight(0.2f);
			cell.setBorderColorRight(tableBorderColor);
		}
		if (col == 0 && (tableBorderStyle & Rectangle.LEFT) > 0) {
			cell.setBorderWidthLeft(tableBorder.left);
			cell.setBorderColorLeft(tableBorderColor);
		}
		if (row == 0 && (tableBorderStyle & Rectangle.TOP) > 0) {
			cell.setBorderWidthTop(tableBorder.top);
			cell.setBorderColorTop(tableBorderColor);
		}
		if (col == colCount - 1 && (tableBorderStyle & Rectangle.RIGHT) > 0) {
			cell.setBorderWidthRight(tableBorder.right);
			cell.setBorderColorRight(tableBorderColor);
		}
		if (row == rowCount - 1 && (tableBorderStyle & Rectangle.BOTTOM) > 0) {
			cell.setBorderWidthBottom(tableBorder.bottom);
			cell.setBorderColorBottom(tableBorderColor);
		}
		// Footer rows keep the plain background and lose their borders. For example, with 10 rows
		// and 2 footer rows, row 8 also gets a 1-point top rule in the header border colour, and
		// row 9 has none.
		if (numFooterRows > 0) {
			if (row == rowCount - numFooterRows) {
				table.getDefaultCell().setBackgroundColor(
						convertColor(tableStyle.getBackgroundColor()));
				table.getDefaultCell().setBorderWidth(0);
				table.getDefaultCell().setBorderWidthTop(1);
				table.getDefaultCell().setBorderColorTop(
						convertColor(headerStyle.getBorderColor()));
			} else if (row > rowCount - numFooterRows) {
				table.getDefaultCell().setBackgroundColor(
						convertColor(tableStyle.getBackgroundColor()));
				table.getDefaultCell().setBorderWidth(0);
			}
		}
		// Called last, so any change firePrepareTableCell makes to the default cell takes
		// precedence.
		firePrepareTableCell(table, tableProvider, row, col, style, headerStyle);
	}

	/**
	 * Linear scan that returns the first group listing the index, or null when there are no groups
	 * or none matches.
	 */
	private PTableHeaderGroup getGroup(int fieldIndex,
			List<PTableHeaderGroup> groups) {
		if (groups == null) {
			return null;
		}
		for (PTableHeaderGroup group : groups) {
			for (int f : group.getColumns()) {
				if (fieldIndex == f) {
					return group;
				}
			}
		}
		return null;
	}

	public void write(CObject obj) throws Exception {

	}

	/**
	 * Returns the paragraph, or null for null text or absolute placement. Text with an absolute
	 * position is formatted and drawn by writeAbsolute outside the flow; other text is parsed for
	 * inline markup into a paragraph.
	 */
	@Override
	public Object writeText(String text, CObject object, CStyle style)
			throws CException {
		if (text == null) {
			return null;
		}
		if (style != null && style.get("absolute-position") != null) {
			CPoint position = (CPoint) style.get("absolute-position");
			String formatted = format(text, object);
			writeAbsolute(formatted, style, (float) position.getX(this),
					(float) position.getY(this));
			return null;
		}
		int align = Element.ALIGN_LEFT;
		if (style != null && style.get("align") != null) {
			align = convertAlign((CAlign) style.get("align"));
		}
		Font font = style != null ? getFont(style) : getFont(theme
				.getDefaultStyle());
		HtmlHandler htmlHandler = new HtmlHandler();
		Paragraph p = htmlHandler.parse(format(text, object), font);
		// Line spacing is 1.2 times the font size, with no fixed part.
		p.setLeading(0, 1.2f);
		p.setAlignment(align);
		p.setFont(font);

		if (stack.size() > 0) {

			if (style != null) {
				// prepareCell leaves the style's padding and border on the box's default cell
				// after this call, so they carry over to later cells.
				prepareCell(stack.peek().getDefaultCell(), style);
			}
			stack.peek().getDefaultCell().setHorizontalAlignment(align);
			// The saved insets are cast to int, so a padding of 2.5 is restored as 2.
			CInsets save = saveCellInsets(stack.peek().getDefaultCell());
			updateCellInsets(stack.peek().getDefaultCell(), style);
			stack.peek().getDefaultCell().setLeading(0, 1.3f);

			stack.peek().addCell(p);
			updateCellInsets(stack.peek().getDefaultCell(), save);
		} else {
			addToDocument(p);
		}
		return p;
	}

	/**
	 * Any failure is logged and null returned, so a broken image never stops the document.
	 */
	@Override
	public Object writeImage(byte[] img, CStyle style, int size) {
		try {
			Image image = Image.getInstance(img);

			resizeImage(image, size);
			return writeImage(image, style);
		} catch (Exception e) {
			Log.error("error writing image into pdf", e);
		}
		return null;
	}

	/**
	 * Scales the longer side to size and keeps the ratio: 200 by 100 with size 50 becomes 50 by
	 * 25, and 100 by 200 becomes 25 by 50. A size of -1 keeps the natural size.
	 */
	private void resizeImage(Image image, int size) {
		if (size != -1) {
			// We scale the image relative to the given size (the
			// size is applied on the wider side).
			float w = image.getWidth();
			float h = image.getHeight();
			if (w > h) {
				image.scaleAbsolute(size, h / w * size);
			} else {
				image.scaleAbsolute(w / h * size, size);
			}
		}
	}

	protected Object writeImage(Image image, CStyle style) throws Exception {
		// The position is taken from the top left down to the image's top edge: on an 842-high
		// page, y = 100 and height 25 put the image's bottom at 717.
		if (style != null && style.get("absolute-position") != null) {
			PdfContentByte cb = writer.getDirectContent();
			Rectangle rect = document.getPageSize();

			float width = image.getScaledWidth();
			float height = image.getScaledHeight();
			CPoint position = (CPoint) style.get("absolute-position");
			// We have to flip because the origin is bottom left in image
			cb.addImage(image, width, 0, 0, height, (float) position.getX(this),
					(float) (rect.getHeight() - position.getY(this) - height));
			return null;
		} else {

			// fit is false, so the image keeps its own or scaled size inside the cell.
			PdfPCell ic = new PdfPCell(image, false);
			ic.setBorder(Rectangle.NO_BORDER);
			ic.setVerticalAlignment(Element.ALIGN_MIDDLE);
			updateCellInsets(ic, style);
			ic.setCellEvent(new PdfPCellEvent() {
				@Override
				public void cellLayout(PdfPCell cell, Rectangle rect,
						PdfContentByte[] canvases) {
					PdfContentByte cb = canvases[PdfPTable.LINECANVAS];
					try {
						float y = rect.getBottom()
								+ (rect.getHeight() - image.getHeight()) / 2f;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// This branch needs an open box, since peek on an empty stack throws
			// EmptyStackException.
			stack.peek().addCell(ic);
			return null;
		}
	}

	public void writeBarCode(String src, CStyle style) {
		// The null object means only the writer's own placeholders and whatever super.format
		// supports are replaced.
		String code = format(src, null);
		Barcode128 barcode = new Barcode128();
		barcode.setCodeType(Barcode128.CODE128);
		barcode.setCode(code);
		barcode.setX(1.1f);
		barcode.setBarHeight(28);
		// A null font leaves out the human-readable text under the bars.
		barcode.setFont(null);

		// The document is opened first, because iText's direct content is only available once the
		// document is open.
		if (document.isOpen() == false) {
			document.open();
		}
		Image img = barcode.createImageWithBarcode(
				writer.getDirectContent(), null, null);
		
		try {
			writeImage(img, style);
		} catch (Exception e) {
			Log.error("error writing barcode", e);
		}
	}

	/**
	 * Does nothing for a null style, or for one defining neither padding nor margin; otherwise the
	 * cell's padding becomes the two combined by CInsets.sum.
	 */
	protected void updateCellInsets(PdfPCell cell, CStyle style) {
		if (style != null
				&& (style.get("padding") != null || style.get("margin") != null)) {
			CInsets ins = CInsets.sum(style.getPadding(), style.getMargin());
			updateCellInsets(cell, ins);
		}
	}

	protected void updateCellInsets(PdfPCell cell, CInsets ins) {
		cell.setPaddingLeft(ins.left);
		cell.setPaddingRight(ins.right);
		cell.setPaddingTop(ins.top);
		cell.setPaddingBottom(ins.bottom);

	}

	/**
	 * Reads the cell's four paddings, cut down to int, so they can be restored afterwards.
	 */
	protected CInsets saveCellInsets(PdfPCell cell) {
		CInsets insets = new CInsets(0, 0, 0, 0);
		insets.left = (int) cell.getPaddingLeft();
		insets.right = (int) cell.getPaddingRight();
		insets.top = (int) cell.getPaddingTop();
		insets.bottom = (int) cell.getPaddingBottom();
		return insets;
	}

	/**
	 * Builds an iText font from the style's family, size and colour, looked up through
	 * FontFactory.
	 */
	public Font getFont(CStyle style) {
		CFont font = style.getFont();
		String fontName = font.getFamily();
		int fstyle = Font.NORMAL;
		if (font.isBold()) {
			// The flags are ORed together, so bold and italic give Font.BOLD | Font.ITALIC.
			fstyle |= Font.BOLD;
		}
		if (font.isItalic()) {
			fstyle |= Font.ITALIC;
		}
		if (font.isUnderline()) {
			fstyle |= Font.UNDERLINE;
		}

		CStyle.CColor color = style.getColor();
		BaseColor bc = new BaseColor(color.r, color.g, color.b);

		Font ifont = FontFactory
				.getFont(fontName, font.getSize(), fstyle, bc);
		return ifont;
	}

	/**
	 * Draws one line of text at (x, y) measured from the top left of the page; the style must not
	 * be null.
	 */
	public void writeAbsolute(String text, CStyle style, float x, float y) {
		if (document.isOpen() == false) {
			document.open();
		}
		Font font = getFont(style);
		PdfContentByte cb = writer.getDirectContent();
		cb.beginText();
		cb.setFontAndSize(font.getBaseFont(), font.getSize());
		// Character spacing stays in force in the page's text state, so it is reset to 0 when the
		// style sets none.
		if (style.get("characterSpacing") != null) {
			cb.setCharacterSpacing((Float) style.get("characterSpacing"));
		} else {
			cb.setCharacterSpacing(0);
		}

		Rectangle rect = document.getPageSize();

		// We have to "flip" the y coordinate. If we ask for a location from the
		// top, the font size will be subtracted from it.
		// Therefore we use a matrix to specify the text postion.
		cb.setTextMatrix(x, rect.getHeight() - y - font.getSize());
		cb.showText(text);
		cb.endText();
	}

	public void writeImageAbsolute() {
	}

	public void open() {
		document.open();
	}

	/**
	 * Closing fires PageHelper.onCloseDocument, which writes the total page count into the
	 * template.
	 */
	@Override
	public void close() {
		document.close();
	}

	public Document getDocument() {
		return document;
	}

	public PdfWriter getWriter() {
		return writer;
	}

	/**
	 * Created when the document opens and filled only at close, so any page can place it and still
	 * show the final total.
	 */
	PdfTemplate template;

	public PdfTemplate getTotalPageNumberTemplate() {
		return template;
	}

	/**
	 * Page events that draw everything outside the flow and count finished pages.
	 */
	private class PageHelper extends PdfPageEventHelper {

		@Override
		public void onOpenDocument(PdfWriter writer, Document document) {
			PdfContentByte cb = writer.getDirectContent();

			// A 30 by 10 area, large enough for a page number in the default font.
			template = cb.createTemplate(30, 10);
		}

		@Override
		public void onCloseDocument(PdfWriter writer, Document document) {
			try {
				template.beginText();
				template.setFontAndSize(
						getFont(theme.getDefaultStyle()).getBaseFont(),
						theme.getDefaultFont().getSize());
				template.setTextMatrix(0, 0);
				// At close the writer's page counter is one past the last page, so 5 written pages
				// show as 5.
				template.showText(String.valueOf(writer.getPageNumber() - 1));
				template.endText();
				template.fill();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onStartPage(PdfWriter writer, Document document) {
			fireStartPage();
		}

		@Override
		public void onEndPage(PdfWriter writer, Document document) {

			// Background pages cycle: with 2 background pages, pages 0, 1 and 2 use templates 0, 1
			// and 0.
			if (backgroundPdf != null) {
				System.out.println("page number=" + pageCount
						+ " number of background pages="
						+ backgroundPdf.length + " use template "
						+ (pageCount % backgroundPdf.length));

				writer.getDirectContentUnder().addTemplate(
						backgroundPdf[pageCount % backgroundPdf.length], 0, 0);
			}
			// The watermark is drawn next, then the header and the footer, on top of the page.
			if (watermark != null) {
				watermark.drawWatermark(writer, document);
			}
			if (header != null) {
				header.draw(CPdfWriter.this, document);
			}
			if (footer != null) {
				footer.draw(CPdfWriter.this, document);
			}
			// Raised last, so headers and footers formatted during this call still see the
			// zero-based index of the page being closed.
			pageCount++;
		}
	}

	/**
	 * Orientation is set before page size, and setPageSize recomputes the document size, so the
	 * final size reflects both.
	 */
	@Override
	protected void prepareTemplate(CTemplate template) {
		if (template.getHeader() != null) {
			setHeader(new BaseHeaderFooter(this, template.getHeader(), true));
		}
		if (template.getFooter() != null) {
			setFooter(new BaseHeaderFooter(this, template.getFooter(), false));
		}
		setOrientation(template.getOrientation());
		setPageSize(template.getPageSize());
	}

	@Override
	public void writeActions(List<PAction> actions, List<CObject> objects) {

	}

	public int getPageCount() {
		return pageCount;
	}

	/**
	 * Fills the page placeholders from pageCount, then hands the text to super.format.
	 */
	@Override
	public String format(String text, CObject obj) {
		if (text != null) {
			if (text.contains("[_PAGE]")) {
				// While the third page's footer is drawn, pageCount is 2, so [_PAGE] becomes 3 and
				// [_PAGECOUNT] becomes 2.
				text = text.replace("[_PAGE]",
						String.valueOf(getPageCount() + 1));
			}
			if (text.contains("[_PAGECOUNT]")) {
				text = text.replace("[_PAGECOUNT]",
						String.valueOf(getPageCount()));
			}
			if (text.contains("[_TITLE]")) {
				text = text.replace("[_TITLE]", title != null ? title : "");
			}
		}
		return super.format(text, obj);
	}

	/**
	 * Returns the live stack, so callers can see or change the open boxes.
	 */
	public Stack<PdfPTable> getStack() {
		return stack;
	}

	/**
	 * Converts the given {@link CAlign} constant to an iText {@link Element}
	 * alignment constant.
	 */
	private static int convertAlign(CAlign align) {
		switch (align) {
		case LEFT:
			return Element.ALIGN_LEFT;
		case RIGHT:
			return Element.ALIGN_RIGHT;
		case CENTER:
			return Element.ALIGN_CENTER;
		case BOTTOM:
			return Element.ALIGN_BOTTOM;
		case TOP:
			return Element.ALIGN_TOP;
		case BASELINE:
			return Element.ALIGN_BASELINE;
		case JUSTIFIED:
			return Element.ALIGN_JUSTIFIED;
		// A null align never reaches this line: a switch on a null enum throws
		// NullPointerException first.
		default:
			throw new IllegalArgumentException("cannot convert " + align
					+ " to JustifiedLayout constant");
		}
	}

	/**
	 * Returns null for a null colour, and drops any alpha the colour may carry.
	 */
	public BaseColor convertColor(CStyle.CColor color) {
		if (color == null) {
			return null;
		}
		return new BaseColor(color.r, color.g, color.b);
	}

	/**
	 * Extends HTMLEditorKit only to use its parser for inline markup.
	 */
	private class HtmlHandler extends HTMLEditorKit {

		/**
		 * Font stack: the last entry is the current font, and each handled start tag pushes one.
		 */
		private List<Font> stack;
		private List<HTML.Tag> handledTags;

		public HtmlHandler() {
			handledTags = new ArrayList<HTML.Tag>();
			stack = new ArrayList<Font>();
			handledTags.add(HTML.Tag.B);
			handledTags.add(HTML.Tag.I);
			handledTags.add(HTML.Tag.U);
			handledTags.add(HTML.Tag.EM);
			handledTags.add(HTML.Tag.STRIKE);
			handledTags.add(HTML.Tag.FONT);
		}

		/**
		 * Checks first that the text is well-formed XML inside a wrapper element, then lets the
		 * Swing HTML parser turn it into chunks. For example, "a <b>b</b>" yields "a " in the base
		 * font and "b" in bold.
		 */
		public Paragraph parse(String text, final Font ff) throws CException {
			final Paragraph paragraph = new Paragraph();
			// Each call starts again from the given font, so one handler can parse several texts.
			this.stack.clear();
			this.stack.add(ff);
			text = Utilities.cleanupHtml(text);

			// only checks that the text is well-formed XML
			DefaultHandler handler = new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
						throws SAXException {
				}

				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
				}

				@Override
				public void endElement(String uri, String localName,
						String qName) throws SAXException {

				}
			};
			try {
				// Malformed text, such as an unclosed tag, fails here with a CException before any
				// chunk is built.
				Utilities.parseXmlString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<toto>" + text + "</toto>\n", handler);
			} catch (Exception e) {
				throw new CException("error parsing " + text, e);
			}

			// Newlines become line breaks only after the XML check, so they survive as
			// Chunk.NEWLINE.
			text = text.replace("\n", "<br/>");
			ParserCallback cb = new ParserCallback() {
				@Override
				public void handleText(char[] data, int pos) {
					String txt = new String(data);
					txt = Utilities.decodeFromHtml(txt);
					// Each text run gets the font on top of the stack.
					Chunk chunk = new Chunk(txt, stack.get(stack.size() - 1));
					paragraph.add(chunk);
				}

				@Override
				public void handleComment(char[] data, int pos) {

				}

				@Override
				public void handleStartTag(HTML.Tag t, MutableAttributeSet a,
						int pos) {
					// Unhandled tags are ignored on start and on end, which keeps the pushes and
					// pops matched.
					if (handledTags.contains(t) == false) {
						return;
					}
					if (t == HTML.Tag.B) {
						pushStyle(Font.BOLD);
					} else if (t == HTML.Tag.I) {
						pushStyle(Font.ITALIC);
					} else if (t == HTML.Tag.STRIKE) {
						pushStyle(Font.STRIKETHRU);
					} else if (t == HTML.Tag.U) {
						pushStyle(Font.UNDERLINE);
					} else if (t == HTML.Tag.EM) {
						// EM copies the current font and colours it red.
						Font f = stack.get(stack.size() - 1);
						f = new Font(f.getBaseFont(), f.getSize(), f.getStyle());
						f.setColor(new BaseColor(1f, 0.0f, 0.0f));
						stack.add(f);
					} else if (t == HTML.Tag.FONT) {
						Font f = stack.get(stack.size() - 1);
						f = new Font(f.getBaseFont(), f.getSize(), f.getStyle());
						if (a.getAttribute(HTML.Attribute.COLOR) != null) {
							BaseColor c = parseColor((String) a
									.getAttribute(HTML.Attribute.COLOR));
							f.setColor(c);
						}
						if (a.getAttribute(HTML.Attribute.SIZE) != null) {
							f.setSize(Float.parseFloat((String) a
									.getAttribute(HTML.Attribute.SIZE)));
						}
						stack.add(f);
					}
				}

				// The family comes from the theme's default style, not from the current font. The
				// style bits are ORed onto the current ones, so <b><i> gives bold italic.
				private void pushStyle(int style) {
					Font f = stack.get(stack.size() - 1);

					Font ff = FontFactory.getFont(
							(String) getTheme().getStyle("default").get("font"),
							f.getSize(), f.getStyle() | style, f.getColor());
					stack.add(ff);
				}

				private BaseColor parseColor(String color) {
					CStyle.CColor c = CStyle.CColor.parse(color);
					return new BaseColor(c.red(), c.green(), c.blue(),
							c.alpha());
				}

				@Override
				public void handleEndTag(HTML.Tag t, int pos) {
					// A handled end tag pops whatever font is on top.
					if (handledTags.contains(t)) {
						stack.remove(stack.size() - 1);
					}
				}

				@Override
				public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a,
						int pos) {
					// BR is the only simple tag that produces output.
					if (t == HTML.Tag.BR) {
						paragraph.add(Chunk.NEWLINE);
					}
				}

				@Override
				public void handleEndOfLineString(String eol) {
				}
			};
			try {
				// The final false tells the parser not to stop on a charset declaration.
				HTMLEditorKit.Parser parser = getParser();
				parser.parse(new StringReader(text), cb, false);
			} catch (Exception e) {
				throw new CException("error parsing " + text, e);
			}
			return paragraph;
		}
	};

	/**
	 * A custom implementation of a {@link PdfPTable} that can be written at
	 * a fixed position anywhere on a given page.
	 */
	private static class MyPdfPTable extends PdfPTable {
		/**
		 * Null for a box in the normal flow; otherwise the point where closeHBox draws the table.
		 */
		private CPoint point;

		public MyPdfPTable(int cols) {
			super(cols);
		}

		public void setAbsolutePosition(CPoint point) {
			this.point = point;
		}

		public CPoint getAbsolutePosition() {
			return point;
		}
	}

}
