package com.dormetor.compta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormetor.kit.util.Model2Java;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Model2Java run on compta-model.xml prints the committed M.java, the constants the code reads the
 * model through: same classes, fields and enum values.
 */
class ModelConstantsTest {

	/** The declarations alone: no comments (the generation date among them), blank lines or indents, escapes read. */
	private static String constants(String java) {
		Matcher escape = Pattern.compile("\\\\u([0-9A-Fa-f]{4})").matcher(java.replaceAll("(?s)/\\*.*?\\*/", ""));
		StringBuilder text = new StringBuilder();
		while (escape.find())
			escape.appendReplacement(text, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
		escape.appendTail(text);
		StringBuilder lines = new StringBuilder();
		for (String line : text.toString().split("\\R"))
			if (!line.trim().isEmpty())
				lines.append(line.trim()).append('\n');
		return lines.toString();
	}

	@Test
	void model2JavaPrintsTheCommittedConstants() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Model2Java.main(new String[] { "src/main/resources/compta-model.xml", "com.dormetor.compta" });
		} finally {
			System.setOut(stdout);
		}
		String committed = new String(Files.readAllBytes(Paths.get("src/main/java/com/dormetor/compta/M.java")), StandardCharsets.UTF_8);
		assertEquals(constants(committed), constants(out.toString("UTF-8")));
	}
}
