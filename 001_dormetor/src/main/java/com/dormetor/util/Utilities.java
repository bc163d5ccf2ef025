package com.dormetor.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Static helpers shared by the framework and the applications: numbers and dates in French
 * conventions, strings, files and streams, SAX parsing, system checks and sounds.
 */
public class Utilities
{
	private static final String DATE_FORMAT = "dd/MM/yyyy";
	private static final String DATE_TIME_FORMAT = "dd/MM/yyyy HH'h'mm";
	private static final Locale FRENCH = Locale.FRANCE;
	private static final String OS = System.getProperty("os.name", "");
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String PASSWORD_CHARS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final Map<String, String> ENTITIES = Map.of("amp", "&", "lt", "<", "gt", ">", "quot", "\"",
			"apos", "'", "nbsp", "\u00a0", "euro", "\u20ac");
	private static final Pattern ENTITY = Pattern.compile("&#(\\d+);|&#[xX]([0-9a-fA-F]+);|&(\\w+);");

	// ---------------------------------------------------------------- numbers

	/** Rounds to 2 decimals, half up: 1.005 gives 1.01. */
	public static double round(double value)
	{
		return round(value, 2);
	}

	/** Rounds half up on the decimal value, so float noise does not show. NaN and infinities are returned as is. */
	public static double round(double value, int decimals)
	{
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/** Plain text with 2 decimals and a dot, no grouping: 1234.5 gives "1234.50". */
	public static String format(double value)
	{
		return format(value, 2);
	}

	/** Plain text with the given decimals and a dot, no grouping, that Double.valueOf reads back: "2489.82". */
	public static String format(double value, int decimals)
	{
		return format(value, decimals, '.');
	}

	/** Plain text with the given decimals and decimal separator, no grouping: "1234,50". */
	public static String format(double value, int decimals, char separator)
	{
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString().replace('.', separator);
	}

	public static String format(long value)
	{
		return String.valueOf(value);
	}

	/** Amount in French conventions, 2 decimals, non-breaking space between thousands: "1 234,56". */
	public static String format2(double value)
	{
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(FRENCH);
		symbols.setGroupingSeparator('\u00a0');
		symbols.setDecimalSeparator(',');
		// rounded first so that -0.001 does not print as "-0,00"
		return new DecimalFormat("#,##0.00", symbols).format(round(value, 2) + 0.0);
	}

	/** Same as format2(double); null gives "". */
	public static String format2(Double value)
	{
		return value == null ? "" : format2(value.doubleValue());
	}

	/** Size in bytes for the user: "512 o", "1,5 Ko", "12,3 Mo". */
	public static String formatSize(long size)
	{
		if (size < 1024)
			return size + " o";
		String[] units = { "Ko", "Mo", "Go", "To" };
		double value = size / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(FRENCH, "%.1f %s", value, units[unit]);
	}

	public static double millimetersToPoints(double mm)
	{
		return mm * 72d / 25.4d;
	}

	public static double pointsToMillimeters(double points)
	{
		return points * 25.4d / 72d;
	}

	// ---------------------------------------------------------------- dates

	/** dd/MM/yyyy; null gives "". */
	public static String format(Date date)
	{
		return format(date, DATE_FORMAT);
	}

	/** Formats with the pattern, month and day names in French; null gives "". */
	public static String format(Date date, String pattern)
	{
		return date == null ? "" : new SimpleDateFormat(pattern, FRENCH).format(date);
	}

	/** dd/MM/yyyy HH'h'mm, e.g. "05/03/2024 14h30". */
	public static String formatWithTime(Date date)
	{
		return format(date, DATE_TIME_FORMAT);
	}

	/** "aujourd'hui", "hier" or "demain", otherwise dd/MM/yyyy; null gives "". */
	public static String formatDateFriendly(Date date)
	{
		if (date == null)
			return "";
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		int diff = daysBetween(Calendar.getInstance(), day);
		return diff == 0 ? "aujourd'hui" : diff == -1 ? "hier" : diff == 1 ? "demain" : format(date);
	}

	/** "10:00 - 11:30", with the dates when the two ends fall on different days. */
	public static String formatInterval(Calendar start, Calendar end)
	{
		String pattern = isSameDay(start, end) ? "HH:mm" : "dd/MM HH:mm";
		return format(start.getTime(), pattern) + " - " + format(end.getTime(), pattern);
	}

	/** dd/MM/yyyy; see parse(String, String). */
	public static Date parse(String str)
	{
		return parse(str, DATE_FORMAT);
	}

	/** Strict parse (31/02 is refused); null text or a text that does not match gives null. */
	public static Date parse(String str, String pattern)
	{
		if (str == null)
			return null;
		SimpleDateFormat df = new SimpleDateFormat(pattern, FRENCH);
		df.setLenient(false);
		try {
			return df.parse(str.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/** Moves the given date itself by days and returns it, so callers clone what they must keep. */
	public static Date addDay(Date date, int days)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		date.setTime(cal.getTimeInMillis());
		return date;
	}

	/** Same calendar day whatever the time; false when one of them is null. */
	public static boolean isSameDay(Date d1, Date d2)
	{
		if (d1 == null || d2 == null)
			return false;
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c1.setTime(d1);
		c2.setTime(d2);
		return isSameDay(c1, c2);
	}

	public static boolean isSameDay(Calendar c1, Calendar c2)
	{
		return c1.get(Calendar.ERA) == c2.get(Calendar.ERA) && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	/** Calendar days from start to end, ignoring the time: negative when end is before start. */
	public static int daysBetween(Calendar start, Calendar end)
	{
		return (int) ChronoUnit.DAYS.between(toLocalDate(start), toLocalDate(end));
	}

	private static LocalDate toLocalDate(Calendar c)
	{
		return LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/** Compares the instants: negative, zero or positive. */
	public static int compare(Calendar c1, Calendar c2)
	{
		return c1.compareTo(c2);
	}

	/** Quarter of the year, 1 to 4. */
	public static int getTrimester(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.MONTH) / 3 + 1;
	}

	// ---------------------------------------------------------------- strings

	/** Tokens between any of the delimiter characters; empty tokens are dropped. */
	public static String[] splitString(String str, String delimiters)
	{
		StringTokenizer st = new StringTokenizer(str, delimiters);
		String[] result = new String[st.countTokens()];
		for (int i = 0; i < result.length; i++)
			result[i] = st.nextToken();
		return result;
	}

	/** Cuts the text into lines of at most width characters, between words; a longer word is cut. */
	public static String[] splitString(String str, int width)
	{
		List<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		for (String word : splitString(str, " ")) {
			while (word.length() > width) {
				if (line.length() > 0) {
					lines.add(line.toString());
					line.setLength(0);
				}
				lines.add(word.substring(0, width));
				word = word.substring(width);
			}
			if (line.length() > 0 && line.length() + 1 + word.length() > width) {
				lines.add(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0)
				line.append(' ');
			line.append(word);
		}
		if (line.length() > 0)
			lines.add(line.toString());
		return lines.toArray(new String[0]);
	}

	/** Brings str to exactly width characters: padded with c on the right (left aligned) or on the left, or cut. */
	public static String align(String str, int width, char c, boolean right)
	{
		if (str.length() >= width)
			return str.substring(0, width);
		String fill = filler(c, width - str.length());
		return right ? fill + str : str + fill;
	}

	public static String alignLeft(String str, int width)
	{
		return align(str, width, ' ', false);
	}

	/** Left aligned, padded on the right: alignLeft("401", 6, '0') gives "401000". */
	public static String alignLeft(String str, int width, char c)
	{
		return align(str, width, c, false);
	}

	public static String alignRight(String str, int width)
	{
		return align(str, width, ' ', true);
	}

	/** Right aligned, padded on the left: alignRight("f", 2, '0') gives "0f". */
	public static String alignRight(String str, int width, char c)
	{
		return align(str, width, c, true);
	}

	public static String filler(char c, int count)
	{
		char[] chars = new char[Math.max(count, 0)];
		Arrays.fill(chars, c);
		return new String(chars);
	}

	/** Items joined with ",", e.g. "a,b,c", which splitString(str, ",") reads back. */
	public static String toString(Object[] array)
	{
		return toString(array, false);
	}

	/** Items joined with "," or, with spaces, with ", ". */
	public static String toString(Object[] array, boolean spaces)
	{
		return toString(Arrays.asList(array), spaces);
	}

	public static String toString(Collection<?> list, boolean spaces)
	{
		StringBuilder sb = new StringBuilder();
		for (Object o : list) {
			if (sb.length() > 0)
				sb.append(spaces ? ", " : ",");
			sb.append(o);
		}
		return sb.toString();
	}

	public static String toString(float[] array)
	{
		StringBuilder sb = new StringBuilder();
		for (float f : array) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(f);
		}
		return sb.toString();
	}

	/** The arguments without the first one. */
	public static String[] shift(String[] args)
	{
		return Arrays.copyOfRange(args, 1, args.length);
	}

	/** A modifiable list holding the single value. */
	public static <T> List<T> singleton(T value)
	{
		List<T> list = new ArrayList<T>();
		list.add(value);
		return list;
	}

	public static String bold(String str)
	{
		return "<b>" + str + "</b>";
	}

	/** True when str holds at least one of the characters of chars. */
	public static boolean contains(String str, String chars)
	{
		for (int i = 0; i < chars.length(); i++)
			if (str.indexOf(chars.charAt(i)) >= 0)
				return true;
		return false;
	}

	/** Number of lines, i.e. line feeds plus one. */
	public static int countLines(String str)
	{
		int lines = 1;
		for (int i = 0; i < str.length(); i++)
			if (str.charAt(i) == '\n')
				lines++;
		return lines;
	}

	/** True for a non-empty string of digits 0-9 only. */
	public static boolean isDigit(String str)
	{
		if (str == null || str.length() == 0)
			return false;
		for (int i = 0; i < str.length(); i++)
			if (str.charAt(i) < '0' || str.charAt(i) > '9')
				return false;
		return true;
	}

	public static String removeDigits(String str)
	{
		return str.replaceAll("[0-9]", "");
	}

	public static String upperCaseFirstLetter(String str)
	{
		return str.length() == 0 ? str : Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}

	public static String lowerCaseFirstLetter(String str)
	{
		return str.length() == 0 ? str : Character.toLowerCase(str.charAt(0)) + str.substring(1);
	}

	/** Removes accents and other combining marks: "Écriture" gives "Ecriture". */
	public static String unaccent(String str)
	{
		return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	/** True when the word starts with a vowel (y and accented vowels included), as French elides "le" before it. */
	public static boolean startsWithVoyel(String str)
	{
		return str != null && str.length() > 0 && "aeiouy".indexOf(Character.toLowerCase(unaccent(str.substring(0, 1)).charAt(0))) >= 0;
	}

	/**
	 * French plural of a name: the words before a preposition take the mark, e.g. "Compte analytique" gives
	 * "Comptes analytiques", "Mode de règlement" gives "Modes de règlement", "Journal" gives "Journaux".
	 */
	public static String plurial(String name)
	{
		List<String> stops = Arrays.asList("de", "du", "des", "à", "au", "aux", "en", "pour", "par", "sur", "sans", "avec");
		String[] words = name.split(" ");
		for (int i = 0; i < words.length; i++) {
			String lower = words[i].toLowerCase();
			if (stops.contains(lower) || lower.startsWith("d'"))
				break;
			if (lower.length() == 0 || lower.endsWith("s") || lower.endsWith("x") || lower.endsWith("z"))
				continue;
			if (lower.endsWith("al"))
				words[i] = words[i].substring(0, words[i].length() - 2) + "aux";
			else if (lower.endsWith("au") || lower.endsWith("eu"))
				words[i] += "x";
			else
				words[i] += "s";
		}
		return String.join(" ", words);
	}

	public static String createRandomPassword(int length)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
		return sb.toString();
	}

	// ---------------------------------------------------------------- html

	/** Escapes the characters XML and HTML reserve: &amp; &lt; &gt; &quot; and '. */
	public static String encodeToHtml(String text)
	{
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Replaces numeric entities and the common named ones (amp, lt, gt, quot, apos, nbsp, euro) by their characters. */
	public static String decodeFromHtml(String text)
	{
		Matcher m = ENTITY.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String r;
			if (m.group(1) != null)
				r = new String(Character.toChars(Integer.parseInt(m.group(1))));
			else if (m.group(2) != null)
				r = new String(Character.toChars(Integer.parseInt(m.group(2), 16)));
			else
				r = ENTITIES.getOrDefault(m.group(3), m.group());
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Makes light HTML well-formed XML: drops html tags, closes br and hr, turns &amp;nbsp; into &amp;#160;, and
	 * escapes an &amp; that starts no entity and a &lt; that starts no tag.
	 */
	public static String cleanupHtml(String html)
	{
		return html.replaceAll("(?i)</?html>", "")
				.replaceAll("(?i)<(br|hr)\\s*/?>", "<$1/>")
				.replace("&nbsp;", "&#160;")
				.replaceAll("&(?!#?\\w+;)", "&amp;")
				.replaceAll("<(?![/!a-zA-Z])", "&lt;");
	}

	// ---------------------------------------------------------------- files and streams

	/** Copies everything from is to os; neither stream is closed. */
	public static void copyStream(InputStream is, OutputStream os) throws IOException
	{
		is.transferTo(os);
		os.flush();
	}

	public static void copyFile(File src, File dest) throws IOException
	{
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void moveFile(File src, File dest) throws IOException
	{
		Files.move(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The content of the file; a read error is thrown as UncheckedIOException. */
	public static byte[] readFileData(File file)
	{
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Reads the whole stream and closes it; a read error is thrown as UncheckedIOException. */
	public static byte[] readFileData(InputStream is)
	{
		try (InputStream in = is) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The UTF-8 content of the file; a read error is thrown as UncheckedIOException. */
	public static String readFileAsString(File file)
	{
		try {
			return Files.readString(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The UTF-8 text of the stream, which is closed; a read error is thrown as UncheckedIOException. */
	public static String readReaderAsString(InputStream is)
	{
		return new String(readFileData(is), StandardCharsets.UTF_8);
	}

	public static void writeBytesToFile(byte[] data, File file) throws IOException
	{
		Files.write(file.toPath(), data);
	}

	/** File name without its extension, e.g. "compta" for "/data/compta.db". */
	public static String getFileBasename(String name)
	{
		name = new File(name).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static String getFileBasename(File file)
	{
		return getFileBasename(file.getName());
	}

	/** Extension without the dot, in its own case; null when the name has none. */
	public static String getFileExtension(String name)
	{
		name = new File(name).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1) : null;
	}

	public static String getFileExtension(File file)
	{
		return getFileExtension(file.getName());
	}

	/**
	 * Type of a content from its first bytes, as a lower-case extension: png, jpg, gif, tif, pdf, doc, xls,
	 * docx, xlsx, odt, ods or zip; null when unknown.
	 */
	public static String getFileType(byte[] data)
	{
		if (data == null)
			return null;
		if (startsWith(data, 0x89, 'P', 'N', 'G'))
			return "png";
		if (startsWith(data, 0xFF, 0xD8, 0xFF))
			return "jpg";
		if (startsWith(data, 'G', 'I', 'F', '8'))
			return "gif";
		if (startsWith(data, 'I', 'I', '*', 0) || startsWith(data, 'M', 'M', 0, '*'))
			return "tif";
		if (startsWith(data, '%', 'P', 'D', 'F'))
			return "pdf";
		if (startsWith(data, 0xD0, 0xCF, 0x11, 0xE0)) {
			// OLE document: the stream names tell Word from Excel
			String content = new String(data, StandardCharsets.UTF_16LE);
			return content.contains("WordDocument") ? "doc" : content.contains("Workbook") || content.contains("Book") ? "xls" : null;
		}
		if (startsWith(data, 'P', 'K', 3, 4)) {
			try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data))) {
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					if (entry.getName().startsWith("word/"))
						return "docx";
					if (entry.getName().startsWith("xl/"))
						return "xlsx";
					if (entry.getName().equals("mimetype")) {
						String mime = new String(zis.readAllBytes(), StandardCharsets.US_ASCII);
						if (mime.endsWith("opendocument.text"))
							return "odt";
						if (mime.endsWith("opendocument.spreadsheet"))
							return "ods";
					}
				}
			} catch (IOException e) {
				// truncated archive: still a zip
			}
			return "zip";
		}
		return null;
	}

	private static boolean startsWith(byte[] data, int... magic)
	{
		if (data.length < magic.length)
			return false;
		for (int i = 0; i < magic.length; i++)
			if ((data[i] & 0xFF) != magic[i])
				return false;
		return true;
	}

	/** The file name in the temporary directory, or in its sub directory dir when dir is not null. */
	public static File getTmpFile(String dir, String name) throws IOException
	{
		File folder = new File(System.getProperty("java.io.tmpdir"));
		if (dir != null) {
			folder = new File(folder, dir);
			if (!folder.isDirectory() && !folder.mkdirs())
				throw new IOException("cannot create directory " + folder);
		}
		return new File(folder, name);
	}

	/**
	 * The file itself when it does not exist yet (unless numbered), otherwise the first free "name (n).ext" beside
	 * it, n starting at 2 (at 1 when numbered).
	 */
	public static File getNextFile(File file, boolean numbered)
	{
		if (!numbered && !file.exists())
			return file;
		String base = getFileBasename(file);
		String ext = getFileExtension(file);
		for (int i = numbered ? 1 : 2;; i++) {
			File next = new File(file.getParentFile(), base + " (" + i + ")" + (ext != null ? "." + ext : ""));
			if (!next.exists())
				return next;
		}
	}

	/** The user's Desktop folder, or the home folder when there is none. */
	public static File getDesktopPath()
	{
		File home = new File(System.getProperty("user.home"));
		File desktop = new File(home, "Desktop");
		return desktop.isDirectory() ? desktop : home;
	}

	/** Downloads the URL into a temporary file named after its last path segment. */
	public static File wget(URL url) throws IOException
	{
		String name = URLDecoder.decode(new File(url.getPath()).getName(), StandardCharsets.UTF_8);
		File file = getTmpFile(null, name.length() > 0 ? name : "download");
		try (InputStream is = url.openStream()) {
			Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** The response of the URL as UTF-8 text; post, when not null, is sent as the body of a POST. */
	public static String wget(URL url, String post) throws IOException
	{
		URLConnection connection = url.openConnection();
		if (post != null) {
			connection.setDoOutput(true);
			try (OutputStream os = connection.getOutputStream()) {
				os.write(post.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream is = connection.getInputStream()) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// ---------------------------------------------------------------- xml

	/** SAX parse of the stream with the handler; the stream is closed. */
	public static void parseXml(InputStream is, DefaultHandler handler) throws IOException, SAXException, ParserConfigurationException
	{
		try (InputStream in = is) {
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
		}
	}

	public static void parseXml(File file, DefaultHandler handler) throws IOException, SAXException, ParserConfigurationException
	{
		parseXml(new FileInputStream(file), handler);
	}

	/** Parses a local file or a resource, as found by Resources.getInputStream. */
	public static void parseXml(String name, DefaultHandler handler) throws IOException, SAXException, ParserConfigurationException
	{
		InputStream is = Resources.getInputStream(name);
		if (is == null)
			throw new FileNotFoundException(name);
		parseXml(is, handler);
	}

	public static void parseXmlString(String xml, DefaultHandler handler) throws IOException, SAXException, ParserConfigurationException
	{
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
	}

	// ---------------------------------------------------------------- reflection

	/**
	 * Applies "name=value" pairs separated by commas or semicolons through the public setters of the target,
	 * e.g. "min=2, max=10" calls setMin(2) and setMax(10). Values are converted to the setter's type (String,
	 * numbers, boolean or enum constant).
	 */
	public static void applyArgs(Object target, String args)
	{
		for (String arg : splitString(args, ",;")) {
			int eq = arg.indexOf('=');
			if (eq < 0)
				throw new IllegalArgumentException("argument '" + arg + "' is not name=value");
			String setter = "set" + upperCaseFirstLetter(arg.substring(0, eq).trim());
			String value = arg.substring(eq + 1).trim().replaceAll("^[\"']|[\"']$", "");
			Method method = null;
			for (Method m : target.getClass().getMethods())
				if (m.getName().equals(setter) && m.getParameterCount() == 1)
					method = m;
			if (method == null)
				throw new IllegalArgumentException("no " + setter + " in " + target.getClass().getName());
			try {
				method.invoke(target, convertArg(value, method.getParameterTypes()[0]));
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("cannot apply " + arg + " to " + target.getClass().getName(), e);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convertArg(String value, Class<?> type)
	{
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(value);
		if (type == long.class || type == Long.class)
			return Long.valueOf(value);
		if (type == float.class || type == Float.class)
			return Float.valueOf(value);
		if (type == double.class || type == Double.class)
			return Double.valueOf(value);
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(value);
		if (type.isEnum())
			return Enum.valueOf((Class) type, value);
		return value;
	}

	// ---------------------------------------------------------------- system

	public static boolean isMac()
	{
		return OS.startsWith("Mac");
	}

	public static boolean isWindows()
	{
		return OS.startsWith("Windows");
	}

	/** Windows 95, 98 or Me. */
	public static boolean isWindows98()
	{
		return OS.startsWith("Windows 9") || OS.equals("Windows Me");
	}

	/** Windows of the NT family (NT, 2000, XP and later). */
	public static boolean isWindowsNT()
	{
		return isWindows() && !isWindows98();
	}

	/** Major version of the running Java: 8 for 1.8, 17 for 17. */
	public static int getJavaVersion()
	{
		return Runtime.version().feature();
	}

	/** True on Java 1.7 or 1.8. */
	public static boolean isJava17or18()
	{
		int version = getJavaVersion();
		return version == 7 || version == 8;
	}

	// ---------------------------------------------------------------- sounds

	public static SoundPlayer playSound(URL url)
	{
		return playSound(url, 1);
	}

	/** Plays the sound count times in the background; a sound that cannot be played is only logged. */
	public static SoundPlayer playSound(URL url, int count)
	{
		return new SoundPlayer(url, count);
	}

	/** A sound playing in the background, that cancel stops. */
	public static class SoundPlayer
	{
		private Clip clip;

		private SoundPlayer(URL url, int count)
		{
			try (AudioInputStream ais = AudioSystem.getAudioInputStream(url)) {
				clip = AudioSystem.getClip();
				clip.open(ais);
				clip.addLineListener(e -> {
					if (e.getType() == LineEvent.Type.STOP)
						e.getLine().close();
				});
				if (count > 1)
					clip.loop(count - 1);
				else
					clip.start();
			} catch (Exception e) {
				Log.warning("cannot play sound " + url, e);
			}
		}

		public void cancel()
		{
			if (clip != null) {
				clip.stop();
				clip.close();
			}
		}
	}
}
