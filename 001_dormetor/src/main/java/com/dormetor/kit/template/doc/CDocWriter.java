/*
 * Builds an Aspose Words document by turning nested horizontal and vertical boxes into nested
 * tables. Each open call creates a table and places it either in the next cell of the box on top
 * of the stack or after the builder's current paragraph, then pushes it. Each close call pops it.
 * Text writes take the next cell of the top box, so the order of calls decides which cell each
 * text fills. Open and close calls must nest like brackets, and close saves the document to the
 * file given at construction.
 */
package com.dormetor.kit.template.doc;

import com.aspose.words.Cell;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Paragraph;
import com.aspose.words.PreferredWidth;
import com.aspose.words.Row;
import com.aspose.words.Run;
import com.aspose.words.SaveFormat;
import com.aspose.words.Table;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.element.table.CTableProvider;
import com.dormetor.kit.template.style.CInsets;
import com.dormetor.kit.template.style.CStyle;
import com.dormetor.kit.template.style.CStyle.CColor;
import com.dormetor.kit.template.style.CStyle.Size;
import com.dormetor.util.Command;
import com.dormetor.util.doc.AsposeWordDoc;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class CDocWriter extends CWriter {
	static {
		AsposeWordDoc.install();
	}

	private File file;
	private Document doc;
	private DocumentBuilder builder;
	/**
	 * Open boxes, innermost on top; writeText and nested open calls draw their cells from the top
	 * entry.
	 */
	private Stack<AbstractWordTable> stack;

	public CDocWriter(File file) throws CException {
		try {
			this.file = file;
			doc = new Document();
			builder = new DocumentBuilder(doc);
			stack = new Stack();
		} catch (Exception e) {
			throw new CException("pb creating CDocWriter", e);
		}
	}

	@Override
	public Object openHBox(String title, String subtitle, CStyle style,
			CStyle titleStyle, int numCells, Size[] widths) throws CException {
		HorizontalTable mytable = new HorizontalTable(widths);
		if (stack.size() > 0) {
			// A nested box takes one cell of its parent, so it counts against the parent's cells
			// just like a text would.
			Cell cell = stack.peek().addCell();
			cell.appendChild(mytable.table);
		} else {
			// With no open box the table goes right after the builder's current paragraph; this
			// class never moves the builder, so each top-level box is inserted at that same spot.
			Paragraph p = builder.getCurrentParagraph();
			p.getParentNode().insertAfter(mytable.table, p);
		}
		stack.push(mytable);
		return null;
	}

	@Override
	public void closeHBox() {
		// Pops without checking, so an unmatched close throws EmptyStackException from Stack.
		stack.pop();
	}

	@Override
	public Object openVBox(String title, String subtitle, CStyle style,
			CStyle titleStyle, boolean keepTogether) throws CException {
		VerticalTable mytable = new VerticalTable();
		mytable.style = style;
		if (stack.size() > 0) {
			Cell cell = stack.peek().addCell();
			cell.appendChild(mytable.table);
		} else {
			Paragraph p = builder.getCurrentParagraph();
			p.getParentNode().insertAfter(mytable.table, p);
		}
		stack.push(mytable);
		return null;
	}

	@Override
	public void closeVBox() {
		stack.pop();
	}

	@Override
	public Object writeField(String label, CObject object, String path,
			CStyle style, CStyle labelStyle, boolean skippable, int labelProportion)
			throws CException {
		return null;
	}

	@Override
	public Object writeField(String label, String value, CStyle style,
			CStyle labelStyle, int labelProportion) throws CException {
		// The label and value share one two-cell row; with labelProportion 30 the widths are 30%
		// and 70%, and the two writeText calls below fill those cells in that order.
		openHBox(null, null, null, null, 2, new Size[] {
				new Size(labelProportion), new Size(100 - labelProportion) });
		writeText(label, null, labelStyle);
		writeText(value, null, style);
		closeHBox();
		return null;
	}

	@Override
	public void writeTable(CTableProvider tableProvider, CStyle style,
			CStyle headerStyle, boolean noHeader) throws CException {

	}

	@Override
	public Object writeText(String text, CObject object, CStyle style)
			throws CException {
		String text2 = format(text, object);
		// With no open box the text is formatted but placed nowhere. Each call consumes a new
		// cell, so three calls in a four-width horizontal box fill tracked cells 0 to 2.
		if (stack.size() > 0) {
			Cell cell = stack.peek().addCell();
			prepareCell(cell, style, theme.getStyle("default"));
			Paragraph paragraph = new Paragraph(doc.getDocument());
			Run run = new Run(doc.getDocument(), text2);
			paragraph.appendChild(run);
			cell.appendChild(paragraph);
		}
		return null;
	}

	private void prepareCell(Cell cell, CStyle style, CStyle defstyle) {
		// A null style falls back to the theme's default style; only the margin is applied, its
		// four sides becoming the cell's padding.
		style = (style == null) ? defstyle : style;
		if (style.getMargin() != null) {
			cell.getCellFormat().setTopPadding(style.getMargin().top);
			cell.getCellFormat().setLeftPadding(style.getMargin().left);
			cell.getCellFormat().setBottomPadding(style.getMargin().bottom);
			cell.getCellFormat().setRightPadding(style.getMargin().right);
		}
	}

	@Override
	public void setMargin(CInsets margins) {
		builder.getPageSetup();
	}

	@Override
	public void close() {
		try {
			// Aspose's save(String) picks the output format from the file name's extension.
			doc.save(file.getAbsolutePath());
		} catch (Exception e) {
			throw new CException("Error writing doc", e);
		}
	}

	private class HorizontalTable extends AbstractWordTable {
		private Size[] widths;

		public HorizontalTable(Size[] widths) {
			this.widths = widths;
			// The row starts with one cell outside the cells list, then one tracked cell per
			// width, so four widths give a five-cell row.
			cells = new ArrayList();
			table = new Table(doc.getDocument());
			Cell cell = new Cell(doc.getDocument());
			Row row = new Row(doc.getDocument());
			table.getRows().add(row);
			row.getCells().add(cell);
			for (int i = 0; i < widths.length; i++) {
				Cell c = new Cell(doc.getDocument());
				cells.add(c);
				row.getCells().add(c);
			}
		}

		/**
		 * Hands out the tracked cells in order and sets each one's preferred width as a percentage
		 * from the matching Size; for example, the fourth call uses widths[3], which is 40 in the
		 * demo. Calls beyond widths.length fail in List.get.
		 */
		protected Cell addCell() {
			System.out.println("add cell, cell=" + cellIndex);
			cells.size();
			if (cellIndex == 4)
				System.out.println("y");
			Cell c = cells.get(cellIndex);
			if (widths != null) {
				c.getCellFormat().setPreferredWidth(
						PreferredWidth.fromPercent(widths[cellIndex].value));
			}
			cellIndex++;
			return cells.get(cellIndex - 1);
		}

	}

	public class VerticalTable extends AbstractWordTable {
		private Row firstrow;

		public VerticalTable() {
			table = new Table(doc.getDocument());
			firstrow = new Row(doc.getDocument());
			table.getRows().add(firstrow);
			firstrow.getCells().add(new Cell(doc.getDocument()));
		}

		/**
		 * The first call returns the cell made in the constructor; every later call appends a new
		 * one-cell row, so the table grows downward with no limit.
		 */
		protected Cell addCell() {
			if (cellIndex == 0) {
				cellIndex++;
				return firstrow.getFirstCell();
			} else {
				cellIndex++;
				Row row = new Row(doc.getDocument());
				Cell c = new Cell(doc.getDocument());
				table.getRows().add(row);
				row.getCells().add(c);
				return c;
			}
		}
	}

	/**
	 * cellIndex counts the cells handed out so far; only HorizontalTable fills the cells list.
	 */
	private abstract class AbstractWordTable {
		public CStyle style;
		List<Cell> cells;
		int cellIndex = 0;
		protected Table table;

		protected abstract Cell addCell();
	}

	/**
	 * Demo: a four-width box holds three texts and a vertical box with two nested fields. It is
	 * saved in DOC format directly on doc rather than through close, then opened.
	 */
	public static void main(String[] args) {
		try {
			CDocWriter writer = new CDocWriter(new File("/tmp/test.doc"));
			CStyle style = new CStyle();
			style.put("backgroundColor", CColor.blue);
			style.put("margin", new CInsets(20, 20, 20, 20));
			CStyle style2 = new CStyle();
			style2.put("margin", new CInsets(0, 30, 0, 0));
			style2.put("backgroundColor", CColor.green);
			style2.put("color", CColor.red);
			writer.openHBox("title", "subtitle", null, null, 4, new Size[] {
					new Size(10.0F), new Size(40.0F), new Size(10.0F), new Size(40.0F) });
			writer.writeText("bam du texte !", null, null);
			writer.writeText("et ouais et normalement là il revient à la ligne!", null, null);
			writer.writeText("et encore", null, style);
			writer.openVBox(null, null, style2, null, false);
			writer.writeText("et zon", null, null);
			writer.writeField("le label", "le texte", null, style2, 30);
			writer.writeField("le label 2", "le texte 2", null, null, 30);
			writer.closeVBox();
			writer.closeHBox();
			writer.doc.save(new FileOutputStream("/tmp/test.doc"), SaveFormat.DOC);
			Command.openFile("/tmp/test.doc");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
