package com.dormetor.util.sheet;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An Excel workbook, read (xls or xlsx) and written (xls, or xlsx when the file is named so) with
 * Apache POI. Only the first worksheet is read, and every cell is kept as text.
 */
public class AsposeExcelSheet extends Sheet {

	@Override
	public void load(File file) throws IOException {
		try (InputStream input = new FileInputStream(file)) {
			load(input);
		}
	}

	public void load(InputStream input) throws IOException {
		rows.clear();
		int count = 0;
		try (Workbook workbook = WorkbookFactory.create(input)) {
			org.apache.poi.ss.usermodel.Sheet sheet = workbook.getSheetAt(0);
			for (int i = 0; i <= sheet.getLastRowNum(); i++) {
				Row row = sheet.getRow(i);
				List<String> cells = new ArrayList<String>();
				for (int j = 0; row != null && j < row.getLastCellNum(); j++)
					cells.add(getText(row.getCell(j)));
				// Cells that only carry a format are dropped at the end of a row, and so are such
				// rows at the end of the sheet.
				while (!cells.isEmpty() && cells.get(cells.size() - 1).isEmpty())
					cells.remove(cells.size() - 1);
				rows.add(cells);
				if (!cells.isEmpty())
					count = rows.size();
			}
		}
		rows.subList(count, rows.size()).clear();
		padRows();
	}

	/**
	 * Numbers come without grouping and with a '.' decimal point ("1234.5", "12"). Dates come as
	 * "dd/MM/yyyy", times as "HH:mm:ss" and dates with a time as "yyyy-MM-dd HH:mm:ss", the forms
	 * CDateField.convert reads. A formula gives its last computed value.
	 */
	private static String getText(Cell cell) {
		if (cell == null)
			return "";
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		switch (type) {
		case STRING:
			return cell.getStringCellValue();
		case BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());
		case NUMERIC:
			double value = cell.getNumericCellValue();
			if (!DateUtil.isCellDateFormatted(cell))
				return NumberToTextConverter.toText(value);
			String pattern = value < 1 ? "HH:mm:ss" : value == Math.floor(value) ? "dd/MM/yyyy" : "yyyy-MM-dd HH:mm:ss";
			return new SimpleDateFormat(pattern).format(cell.getDateCellValue());
		default:
			return "";
		}
	}

	/**
	 * Adds a row after the last one.
	 */
	public void writeRow(String[] values) {
		rows.add(new ArrayList<String>(Arrays.asList(values)));
	}

	/**
	 * Writes the rows as text cells of a single worksheet: an xlsx workbook when the file name ends
	 * with .xlsx, an xls one otherwise.
	 */
	public void save(File file) throws IOException {
		try (Workbook workbook = file.getName().toLowerCase().endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
				FileOutputStream output = new FileOutputStream(file)) {
			org.apache.poi.ss.usermodel.Sheet sheet = workbook.createSheet();
			for (int i = 0; i < rows.size(); i++) {
				Row row = sheet.createRow(i);
				List<String> values = rows.get(i);
				for (int j = 0; j < values.size(); j++)
					row.createCell(j).setCellValue(values.get(j));
			}
			workbook.write(output);
		}
	}

	/**
	 * Prints the rows as one table on landscape A4 pages.
	 */
	public void saveToPDF(File file) throws Exception {
		int width = 1;
		for (List<String> row : rows)
			width = Math.max(width, row.size());
		Document document = new Document(PageSize.A4.rotate(), 20, 20, 20, 20);
		try (FileOutputStream output = new FileOutputStream(file)) {
			PdfWriter.getInstance(document, output);
			document.open();
			try {
				PdfPTable table = new PdfPTable(width);
				table.setWidthPercentage(100);
				Font font = FontFactory.getFont(FontFactory.HELVETICA, 8);
				for (List<String> row : rows)
					for (int j = 0; j < width; j++)
						table.addCell(new Phrase(j < row.size() ? row.get(j) : "", font));
				document.add(table);
			} finally {
				document.close();
			}
		}
	}
}
