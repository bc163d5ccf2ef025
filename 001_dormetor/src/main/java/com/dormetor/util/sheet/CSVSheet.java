package com.dormetor.util.sheet;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A delimited text file (csv, txt). A cell may be quoted with '"' to hold the separator or line
 * breaks, a doubled quote inside standing for one quote, as CExportAction writes them. Blank lines
 * are skipped.
 */
public class CSVSheet extends Sheet {

	private String separator = ";";

	/**
	 * Must be set before load, since loading parses the file. May be longer than one character.
	 */
	public void setSeparator(String separator) {
		this.separator = separator;
	}

	@Override
	public void load(File file) throws IOException {
		rows.clear();
		String text = decode(Files.readAllBytes(file.toPath()));
		List<String> row = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c != '"')
					cell.append(c);
				else if (i + 1 < length && text.charAt(i + 1) == '"')
					cell.append(text.charAt(++i));
				else
					quoted = false;
			}
			// a quote opens a quoted part only at the start of a cell
			else if (c == '"' && cell.length() == 0)
				quoted = true;
			else if (separator.length() > 0 && text.startsWith(separator, i)) {
				row.add(cell.toString());
				cell.setLength(0);
				i += separator.length() - 1;
			}
			else if (c == '\r' || c == '\n') {
				if (c == '\r' && i + 1 < length && text.charAt(i + 1) == '\n')
					i++;
				endRow(row, cell);
				row = new ArrayList<String>();
			}
			else
				cell.append(c);
		}
		endRow(row, cell);
		padRows();
	}

	private void endRow(List<String> row, StringBuilder cell) {
		if (!row.isEmpty() || cell.length() > 0) {
			row.add(cell.toString());
			rows.add(row);
		}
		cell.setLength(0);
	}

	/**
	 * UTF-8 when the bytes are valid UTF-8 (a leading byte order mark is dropped), Windows-1252
	 * otherwise, the usual encoding of files written by French Windows programs.
	 */
	private static String decode(byte[] data) {
		try {
			String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
			return text.startsWith("\uFEFF") ? text.substring(1) : text;
		} catch (CharacterCodingException e) {
			return new String(data, Charset.forName("windows-1252"));
		}
	}
}
