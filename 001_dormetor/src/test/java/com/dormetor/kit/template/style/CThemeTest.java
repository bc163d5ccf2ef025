/*
 * Parses the writers' default PDF theme, writes it through XmlWriter to a temporary file, parses
 * that file and checks that a border style, an alignment and a font size come back unchanged.
 */
package com.dormetor.kit.template.style;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormetor.util.XmlWriter;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The default theme of the writers saved to a file and read back.
 */
class CThemeTest {

	@Test
	void savedThemeReadsBackItsStyles(@TempDir Path dir) throws Exception {
		CTheme theme = CTheme.parseTheme("pdf/pdf-default.xml");
		File file = dir.resolve("theme.xml").toFile();
		XmlWriter xml = new XmlWriter(file);
		theme.write(xml);
		// The writer is closed before the file is parsed, so the whole XML is on disk.
		xml.close();

		CTheme read = CTheme.parseTheme(file.getPath());
		CStyle title1 = read.getStyle("title1");
		assertEquals(CTheme.CBorderStyle.BOTTOM, ((CTheme.CBorderStyle) title1.get("borderStyle")).getValue());
		assertEquals(CAlign.CENTER, read.getStyle("title").get("align"));
		assertEquals(11f, title1.get("fontSize"));
	}
}
