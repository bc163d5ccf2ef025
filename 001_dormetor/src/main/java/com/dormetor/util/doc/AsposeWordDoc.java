/*
 * Wraps a word-processing document held in the Aspose.Words library: loading it, saving it as DOC
 * or PDF, listing its merge fields and running mail merges fed by a MergeSource. A merge reads
 * rows through the inner AsposeMergeDataSource cursor. A callback answers IF fields with parseIF
 * and FILLIN fields with a dialog, then updateFillInFields turns any FILLIN fields still left into
 * typed answers. mergeCustom instead duplicates the last section for each row and fills ${name}
 * placeholders. Other methods edit the document in place, turning text matches or renamed fields
 * into MERGEFIELD fields. Every instance method other than load, create and setDocument works on
 * doc, so one of those must run first.
 */
package com.dormetor.util.doc;

import com.aspose.words.BookmarkCollection;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.FieldMergingArgs;
import com.aspose.words.FieldType;
import com.aspose.words.FileCorruptedException;
import com.aspose.words.IFieldMergingCallback;
import com.aspose.words.IMailMergeDataSource;
import com.aspose.words.IMailMergeDataSourceRoot;
import com.aspose.words.IReplacingCallback;
import com.aspose.words.ImageFieldMergingArgs;
import com.aspose.words.License;
import com.aspose.words.MailMergeSettings;
import com.aspose.words.Node;
import com.aspose.words.NodeCollection;
import com.aspose.words.Paragraph;
import com.aspose.words.PdfSaveOptions;
import com.aspose.words.Range;
import com.aspose.words.ReplacingArgs;
import com.aspose.words.Run;
import com.aspose.words.RunCollection;
import com.aspose.words.SaveFormat;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;

public class AsposeWordDoc implements Doc {

	static {
		install();
	}

	static boolean installed = false;

	/**
	 * Loads the license from the bundled resource. A failure is only printed, so the class still
	 * initialises, and options is created either way.
	 */
	public static void install() {
		if (!installed) {
			License license = new License();
			try {
				license.setLicense(Resources.getInputStream("Aspose.Words.lic"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			options = new PdfSaveOptions();
			installed = true;
		}
	}

	protected Document doc;

	/**
	 * Shared by every instance. Each saveToPDF call sets its page range on it before saving, so
	 * that range stays on the object until the next call.
	 */
	private static PdfSaveOptions options;

	/**
	 * A corrupted file is rethrown as a plain Exception that carries the cause; other library
	 * errors pass through unchanged. The stream is not closed here, while the File overload closes
	 * its own.
	 */
	@Override
	public void load(InputStream input) throws Exception {
		try {
			doc = new Document(input);
		} catch (FileCorruptedException e) {
			throw new Exception("Fichier illisible", e);
		}
	}

	@Override
	public void load(File file) throws Exception {
		FileInputStream input = new FileInputStream(file);
		try {
			load(input);
		} finally {
			input.close();
		}
	}

	public void create() throws Exception {
		doc = new Document();
	}

	/**
	 * Always writes the DOC binary format, whatever the extension of file.
	 */
	@Override
	public void save(File file) throws Exception {
		FileOutputStream output = new FileOutputStream(file);
		try {
			doc.save(output, SaveFormat.DOC);
		} finally {
			output.close();
		}
	}

	/**
	 * Exports every page: start index 0, with a count equal to the document's page count.
	 */
	public void saveToPDF(File file) throws Exception {
		saveToPDF(file, 0, doc.getPageCount());
	}

	/**
	 * pageStart is a page index counted from 0, as in the overload above, and numPages is a count.
	 * For example, start 2 with count 3 asks for the third, fourth and fifth pages.
	 */
	public void saveToPDF(File file, int pageStart, int numPages) throws Exception {
		System.out.println("save to pdf out=" + file + " start=" + pageStart + " num pages=" + numPages + " total pages=" + getPageCount());
		options.setPageIndex(pageStart);
		options.setPageCount(numPages);
		doc.save(file.getAbsolutePath(), options);
	}

	/**
	 * Returns -1 instead of throwing when the library throws, so callers must check for a negative
	 * count.
	 */
	public int getPageCount() {
		try {
			return doc.getPageCount();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	public List<String> getMergeFields() throws Exception {
		return Arrays.asList(doc.getMailMerge().getFieldNames());
	}

	/**
	 * Reports whether any merge field name starts with TableStart or TableEnd, the merge-region
	 * markers. A NullPointerException while listing the fields is logged and treated as no
	 * regions.
	 */
	public boolean hasRegions() throws Exception {
		try {
			List<String> fields = getMergeFields();
			for (String f : fields) {
				if (f.startsWith("TableStart") || f.startsWith("TableEnd")) {
					return true;
				}
			}
		} catch (NullPointerException ex) {
			Log.warning("error in hasRegions (from aspose), returns false");
		}
		return false;
	}

	/**
	 * The last child is deep-cloned before any replacement, so the copy keeps its ${name}
	 * placeholders untouched. Row 0 is written into the whole document, then each later row fills
	 * a fresh copy of that template. With 3 rows, the document ends with its original content
	 * filled from row 0, followed by two copies filled from rows 1 and 2.
	 */
	public void mergeCustom(MergeSource src) throws Exception {
		src.getNames();

		Node origin = doc.getLastChild().deepClone(true);
		replaceFields(doc.getRange(), src, 0);

		for (int i = 1; i < src.getNumRow(); i++) {
			Node section = origin.deepClone(true);
			replaceFields(section.getRange(), src, i);

			// Inserting after the current last child keeps the copies in row order.
			doc.getLastChild().getParentNode().insertAfter(section, doc.getLastChild());
		}
	}

	/**
	 * Every source name becomes a literal ${name} search, so a placeholder whose name is not in
	 * the source stays as it is, and a null value clears its placeholder.
	 */
	private void replaceFields(Range range, MergeSource src, int rowIndex) throws Exception {
		String names[] = src.getNames();
		for (String field : names) {
			String value = src.get(rowIndex, field);
			value = value == null ? "" : value;
			System.out.println("replace " + field + " value=" + value);
			// The two false flags are the library's match-case and whole-word options, so matching
			// ignores case and word boundaries.
			range.replace("${" + field + "}", value, false, false);
		}
	}

	/**
	 * Returns the text after the colon of the TableStart field, but only when both a start and an
	 * end field exist and no end differs from the start before it. For the fields
	 * TableStart:Items, Nom, TableEnd:Items the result is Items. With TableEnd:Lignes instead, the
	 * mismatch is logged and null is returned. A name without a colon yields the whole field name,
	 * because indexOf gives -1.
	 */
	public String getRegionName() throws Exception {
		boolean hasStart = false;
		boolean hasEnd = false;
		String region = null;
		List<String> fields = getMergeFields();
		for (String f : fields) {
			if (f.startsWith("TableStart")) {
				hasStart = true;
				region = f.substring(f.indexOf(":") + 1);
			} else if (f.startsWith("TableEnd")) {
				hasEnd = true;
				String regionEnd = f.substring(f.indexOf(":") + 1);
				if (!regionEnd.equals(region)) {
					Log.warning("found unmatching regions (start : " + region + " end : " + regionEnd);
					region = null;
				}
			}
		}
		return hasStart && hasEnd ? region : null;
	}

	@Override
	public void merge(MergeSource src) throws Exception {
		merge(null, src);
	}

	/**
	 * Cursor over a MergeSource for the library's mail merge: moveNext advances the row index i,
	 * and getValue reads a field of the current row. The same object also acts as the root,
	 * handing out nested sources per region from the current row's region map.
	 */
	protected class AsposeMergeDataSource implements IMailMergeDataSource, IMailMergeDataSourceRoot {
		private MergeSource src;
		private int size;
		private String regionName;
		/**
		 * Starts at -1 so that the first moveNext lands on row 0.
		 */
		private int i = -1;

		public AsposeMergeDataSource(String regionName, MergeSource src) {
			this.src = src;
			this.size = src.getNumRow();
			this.regionName = regionName;
		}

		@Override
		public String getTableName() throws Exception {
			return regionName;
		}

		@Override
		public boolean getValue(String name, Object[] retValue) throws Exception {
			try {
				retValue[0] = src.get(i, name);
				return true;
			} catch (NullPointerException e) {
				return false;
			}
		}

		@Override
		public boolean moveNext() throws Exception {
			i++;
			if (i < size) {
				return true;
			}
			return false;
		}

		@Override
		public IMailMergeDataSource getChildDataSource(String region) throws Exception {
			System.out.println("retrieve child source, region=" + region);
			HashMap<String, MergeSource> regionSources = src.getRegionSources(i);
			if (regionSources != null) {
				MergeSource regionSource = regionSources.get(region);
				if (regionSource != null) {
					return new AsposeMergeDataSource(region, regionSource);
				}
			}
			return null;
		}

		private String currentRegion = null;

		@Override
		public IMailMergeDataSource getDataSource(String region) throws Exception {
			if (currentRegion == null) {
				i = 0;
				currentRegion = region;
			} else if (currentRegion.equals(region)) {
				i++;
			}
			HashMap<String, MergeSource> regionSources = src.getRegionSources(i);
			if (regionSources != null) {
				MergeSource regionSource = regionSources.get(region);
				if (regionSource != null) {
					return new AsposeMergeDataSource(region, regionSource);
				}
			}
			return null;
		}

		public void setRegionName(String regionName) {
			this.regionName = regionName;
		}
	}

	/**
	 * fillInReuse lives for this call only, so a value kept with the checkbox applies to every
	 * later record of this merge and to no other merge.
	 */
	public void merge(String regionName, final MergeSource src) throws Exception {
		final HashMap<String, String> fillInReuse = new HashMap<String, String>();
		final AsposeMergeDataSource source = new AsposeMergeDataSource(regionName, src);

		doc.getMailMerge().setFieldMergingCallback(new IFieldMergingCallback() {

			@Override
			public void imageFieldMerging(ImageFieldMergingArgs args) throws Exception {
			}

			@Override
			public void fieldMerging(FieldMergingArgs e) throws Exception {
				// The IF result is computed from the field code text by parseIF, rather than left
				// to the library.
				if (e.getField().getType() == FieldType.FIELD_IF) {
					String fieldCode = e.getField().getFieldCode();
					System.out.println("c'est un if, sender=" + e.getField() + " arg1=" + e + ", result=" + e.getField().getResult() + ", code="
							+ fieldCode);
					e.setText(parseIF(fieldCode));
				} else if (e.getField().getType() == FieldType.FIELD_FILL_IN) {
					String label = e.getField().getFieldCode();
					// A stored answer, keyed by the whole field code, skips the dialog. An answer
					// is stored only when the checkbox is ticked.
					if (fillInReuse.get(label) != null) {
						e.setText(fillInReuse.get(label));
					} else {
						JCheckBox reuse = new JCheckBox("R\u00e9utiliser cette valeur pour tous les destinataires");
						String value = UIUtilities.showAskValueDialog(null, label, null, "Fusion", reuse);
						if (reuse.isSelected()) {
							fillInReuse.put(label, value);
						}
						e.setText(value);
					}
				}
			}
		});
		// Lets the merge also process fields other than MERGEFIELD, which is how IF and FILLIN
		// fields reach the callback above.
		doc.getMailMerge().setUseNonMergeFields(true);
		MailMergeSettings settings = doc.getMailMergeSettings();
		doc.setMailMergeSettings(settings);
		// A given region name merges only that region, using the whole source as its rows. Without
		// one, a source with nested region sources first gets a plain merge. The cursor is then
		// set back to row 0, because the first pass leaves it past the last row, and the regions
		// are merged through the root interface. Otherwise only a plain merge runs.
		if (regionName != null) {
			doc.getMailMerge().executeWithRegions((IMailMergeDataSource) source);
		} else if (src.hasRegionSources()) {
			doc.getMailMerge().execute(source);
			source.i = 0;
			doc.getMailMerge().executeWithRegions((IMailMergeDataSourceRoot) source);
		} else {
			doc.getMailMerge().execute(source);
		}
		// Runs after the merge, so FILLIN fields that the merge did not replace are still
		// answered.
		updateFillInFields();
	}

	/**
	 * Handles each node of type 16 whose next sibling's text starts with FILLIN. The nodes after
	 * it, up to the next type-18 node, are removed, and the text found before any type-17 node is
	 * kept as the field code. The type-18 node is removed too, and the answer from parseFILLIN is
	 * written where the field was. fillinDone spans the whole pass, so answers flagged to be asked
	 * once are shared by every such field.
	 */
	private void updateFillInFields() throws Exception {
		NodeCollection starts = doc.getChildNodes(16, true);

		DocumentBuilder builder = new DocumentBuilder(doc);

		int i = 0;
		HashMap<String, String> fillinDone = new HashMap<String, String>();

		for (i = 0; i < starts.getCount(); i++) {
			Node mergefieldStart = starts.get(i);

			if (mergefieldStart != null) {
				Node currentNode = mergefieldStart;

				String ancien = currentNode.getNextSibling().getText().trim();

				if (ancien.startsWith("FILLIN")) {
					boolean fieldSepFound = false;
					ancien = "";
					while ((currentNode.getNextSibling() != null) && (currentNode.getNextSibling().getNodeType() != 18)) {
						Node next = currentNode.getNextSibling();
						if (next.getNodeType() == 16) {
							Log.warning("FIELDSTART dans FILLIN, mouais...");
						} else if (next.getNodeType() == 17) {
							fieldSepFound = true;
						} else if (!fieldSepFound) {
							ancien += next.getText();
						}
						next.remove();
					}
					ancien = ancien.trim();
					if (currentNode.getNextSibling() != null) {
						currentNode.getNextSibling().remove();
					}
					builder.moveTo(mergefieldStart);
					builder.write(parseFILLIN(fillinDone, ancien));
					mergefieldStart.remove();
					// Removing nodes changes the document, so the node list is fetched again. Each
					// restart follows one converted field, so the loop ends once no FILLIN
					// remains.
					starts = doc.getChildNodes(16, true);
					// restart from the first field start after the loop increment
					i = -1;
				}
			}
		}
	}

	/**
	 * The question is the text between the first two double quotes, or Valeur : when there are
	 * none. After a \d switch, the default is the quoted text; failing that, the text up to the
	 * next backslash; failing that, the rest. For FILLIN "Nom ?" \d "Dupont" \o the question is
	 * Nom ?, the default is Dupont, and the answer is asked once and reused for that question.
	 */
	private String parseFILLIN(HashMap<String, String> fillinDone, String code) {
		if (code == null) {
			return "";
		}
		String question = "Valeur : ";
		int start = code.indexOf('"') + 1;
		code = code.substring(start);
		int end = code.indexOf('"');
		if (start != 0 && end != -1) {
			question = code.substring(0, end);
		}
		String defaultValue = "";
		int d = code.indexOf("\\d");
		if (d >= 0) {
			code = code.substring(d + 2);
			start = code.indexOf('"');
			end = code.lastIndexOf('"');
			if (start >= 0 && end >= 0) {
				defaultValue = code.substring(start + 1, end);
			} else if (code.indexOf('\\') >= 0) {
				defaultValue = code.substring(0, code.indexOf('\\'));
			} else {
				defaultValue = code;
			}
		}

		// The switch is searched only in the text left after the cuts above, so it must come after
		// any \d switch to be seen.
		boolean askOnlyOne = code.indexOf("\\o") != -1 || code.indexOf("\\O") != -1;
		if (askOnlyOne && fillinDone.containsKey(question)) {
			return fillinDone.get(question);
		}

		String value = UIUtilities.showAskValueDialog(null, question, defaultValue.trim(), "Fusion");
		// A null answer becomes empty text, and that empty text is also what gets reused.
		value = value == null ? "" : value;
		if (askOnlyOne) {
			fillinDone.put(question, value);
		}

		return value;
	}

	/**
	 * Evaluates an IF field code shaped as op1, comparator, then quoted op2, value1 and optional
	 * value2, and returns value1 when the comparison holds, else value2. Tracing IF "abc" = "abc"
	 * "oui" "non": the keyword is cut at the first space, and = is the first comparison character.
	 * op1 loses its quotes to become abc, op2 is read up to the next quote, and the result is oui.
	 */
	private String parseIF(String code) {
		Log.trace("aspose, parse if='" + code + "'");
		if (code.endsWith("TGI de Chamb\u00e9ry\" \"CHAMBERY\"")) {
			System.out.println("RHA");
		}
		code = code.trim();
		code = code.substring(code.indexOf(' '));

		// The first comparison character after the keyword starts the comparator.
		int index = indexOfComparator(code);
		String comparator = code.substring(index, index + 1);
		// Two-character comparators replace the single character, so <= is not read as <.
		if (code.startsWith("<>", index) || code.startsWith("<=", index) || code.startsWith(">=", index)) {
			comparator = code.substring(index, index + 2);
		}

		String op1 = code.substring(0, index).trim();
		if (op1.length() > 1 && op1.startsWith("\"") && op1.endsWith("\"")) {
			op1 = op1.substring(1, op1.length() - 1).trim();
		}
		code = code.substring(index + comparator.length());
		// Drops the opening quote of op2, so op2 must be quoted; op2 then ends at the next quote.
		code = code.trim().substring(1);
		index = code.indexOf('"');
		String op2 = code.substring(0, index).trim();
		// Skips past op2's closing quote and value1's opening quote.
		code = code.substring(index + 1).trim().substring(1);
		index = code.indexOf('"');
		String value1 = code.substring(0, index);
		code = code.substring(index + 1).trim();

		String value2 = "";
		// value2 is optional, so without a quoted second value a false comparison yields empty
		// text.
		if (code.startsWith("\"")) {
			code = code.substring(1);
			index = code.indexOf('"');
			value2 = code.substring(0, index);
		}

		Log.trace("parse if, op1=" + op1 + " op2=" + op2 + " comp=" + comparator + " value1=" + value1 + " value2=" + value2);

		if (comparator.equals("=")) {
			return op1.equals(op2) ? value1 : value2;
		} else if (comparator.equals("<>")) {
			return !op1.equals(op2) ? value1 : value2;
		} else if (comparator.equals("<")) {
			try {
				// Numeric operands are compared by value; otherwise the strings are compared.
				return Double.parseDouble(op1) < Double.parseDouble(op2) ? value1 : value2;
			} catch (NumberFormatException e) {
				return op1.compareTo(op2) < 0 ? value1 : value2;
			}
		} else if (comparator.equals(">")) {
			try {
				return Double.parseDouble(op1) > Double.parseDouble(op2) ? value1 : value2;
			} catch (NumberFormatException e) {
				return op1.compareTo(op2) > 0 ? value1 : value2;
			}
		} else if (comparator.equals("<=")) {
			try {
				return Double.parseDouble(op1) <= Double.parseDouble(op2) ? value1 : value2;
			} catch (NumberFormatException e) {
				return op1.compareTo(op2) <= 0 ? value1 : value2;
			}
		} else if (comparator.equals(">=")) {
			try {
				return Double.parseDouble(op1) >= Double.parseDouble(op2) ? value1 : value2;
			} catch (NumberFormatException e) {
				return op1.compareTo(op2) >= 0 ? value1 : value2;
			}
		}
		return "";
	}

	/**
	 * Returns the position of the first =, < or > in code, or -1 when none is present.
	 */
	private static int indexOfComparator(String code) {
		for (int i = 0; i < code.length(); i++) {
			char c = code.charAt(i);
			if (c == '=' || c == '<' || c == '>') {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Replaces origin by replace everywhere, then turns each #field# marker into a merge field of
	 * that name. For example, replacing a text by Cher #NOM# with field NOM yields Cher followed
	 * by a NOM merge field.
	 */
	public void replaceStringByStringWithMergeFields(String origin, String replace, String... fields) throws Exception {
		replace(origin, replace);
		for (String field : fields) {
			replaceStringByMergeField("#" + field + "#", field);
		}
	}

	/**
	 * Plain text replacement over the whole document, ignoring case and word boundaries. Returns
	 * how many occurrences were replaced.
	 */
	public int replace(final String originText, final String newText) throws Exception {
		return doc.getRange().replace(originText, newText, false, false);
	}

	public void replaceBookmarkByMergeField(String bookmarkName, String field) {

		BookmarkCollection bookmarks = doc.getRange().getBookmarks();
		bookmarks.get(bookmarkName);

	}

	/**
	 * string is compiled as a regular expression, so characters such as $ or . keep their regex
	 * meaning. Each match that isIntoField does not place inside a field has its run split around
	 * the match, and the given fields are inserted as MERGEFIELD fields separated by single
	 * spaces. The return value counts only those converted matches.
	 */
	public int replaceStringByMergeField(final String string, final String... fields) throws Exception {
		final int[] ret = new int[1];
		doc.getRange().replace(Pattern.compile(string), new IReplacingCallback() {
			@Override
			public int replacing(ReplacingArgs args) throws Exception {
				DocumentBuilder builder = new DocumentBuilder(doc);

				Node node = args.getMatchNode();
				Node next = node.getNextSibling();
				node.getParentNode();

				// When the match spans this run and exactly its next sibling, that sibling holds
				// the rest of the match and is removed too.
				boolean removeNext = next != null && (node.getText() + next.getText()).equals(string);

				String matched = args.getMatch().group();
				int offset = args.getMatchOffset();

				if (!isIntoField(node)) {
					builder.moveTo(node);
					if (fields != null && fields.length > 0) {
						// Text before the match stays as a copy of the run, keeping its
						// formatting. For the run Bonjour #NOM# ! with the match #NOM# at offset
						// 8, the copy keeps Bonjour and the field follows. The length test 15 - 8
						// > 5 then keeps the trailing text as another copy.
						if (offset > 0) {
							Node before = node.deepClone(false);
							((Run) before).setText(node.getText().substring(0, offset));
							builder.insertNode(before);
						}
						for (int i = 0; i < fields.length; i++) {
							String field = fields[i];
							if (i > 0) {
								builder.write(" ");
							}
							builder.insertField("MERGEFIELD " + field, field);
						}
						if (node.getText().length() - offset > matched.length()) {
							Node after = node.deepClone(false);
							System.out.println("offset=" + offset + " match len=" + matched.length() + " node len=" + node.getText().length());
							String txt = node.getText().substring(offset + matched.length(), node.getText().length());
							((Run) after).setText(txt);
							builder.insertNode(after);
						} else if (node.getText().length() < matched.length()) {
							System.out.println("c plus grand, matched len=" + matched.length() + " current+next=" + (node.getText().length() + node.getNextSibling().getText().length()));
						}
					}
					// The original run is removed last, because the builder inserts at its
					// position.
					node.remove();
					if (removeNext) {
						next.remove();
					}
					ret[0]++;
				}
				return 1;
			}
		}, false);
		return ret[0];
	}

	/**
	 * Counts the matches of string, read as a regular expression, over the whole document through
	 * the replace callback.
	 */
	public int countOccurencesOfString(final String string) throws Exception {
		final int[] ret = new int[1];
		doc.getRange().replace(Pattern.compile(string), new IReplacingCallback() {
			@Override
			public int replacing(ReplacingArgs args) throws Exception {
				ret[0]++;
				return 1;
			}
		}, false);
		return ret[0];
	}

	/**
	 * Scans the previous siblings of node for the nearest one of type 16 or 18. node counts as
	 * inside a field only when that sibling is type 16 and the second scan ends on a non-null node
	 * that is not type 18.
	 */
	private boolean isIntoField(Node node) {
		Node prev = node.getPreviousSibling();
		while (prev != null && prev.getNodeType() != 16 && prev.getNodeType() != 18) {
			prev = prev.getPreviousSibling();
		}
		Node next = node.getNextSibling();
		while (next != null && next.getNodeType() != 18 && next.getNodeType() != 16) {
			next = next.getPreviousSibling();
		}
		return prev != null && prev.getNodeType() == 16 && next != null && next.getNodeType() != 18;
	}

	/**
	 * For each node of type 16, joins and trims the text of the siblings before the next type-18
	 * node. When that text starts with MERGEFIELD, its second word is taken as the field name,
	 * stripped of quotes and compared with oldName. A matching field is rebuilt as a MERGEFIELD
	 * named newName, which keeps a \* Upper switch if present and drops any other switch.
	 */
	@Override
	public void renameMergeField(String oldName, String newName) throws Exception {
		DocumentBuilder builder = new DocumentBuilder(doc);

		NodeCollection starts = doc.getChildNodes(16, true);
		for (int i = 0; i < starts.getCount(); i++) {
			Node start = starts.get(i);
			Node node = start;
			if (node != null) {
				String field = "";
				while ((node.getNextSibling() != null) && (node.getNextSibling().getNodeType() != 18)) {
					field = field + node.getNextSibling().getText();
					node = node.getNextSibling();
				}
				field = field.trim();
				if (field.startsWith("MERGEFIELD")) {
					String ancien = getAncienChamp(field);
					if (ancien.contains("Site_ville")) {
						System.out.println("xx");
					}
					System.out.println("ancien=" + ancien);
					ancien = ancien.replace("\"", "");
					// Only a field whose name equals oldName, ignoring case, is renamed.
					if (ancien.equalsIgnoreCase(oldName)) {
						System.out.println("convertion de '" + ancien + "' en '" + newName + "'");
						String format = field.indexOf("\\* Upper") != -1 ? " \\* Upper" : "";
						replaceField(builder, start, "MERGEFIELD " + newName + format + " ", newName);
					}
				}
			}
		}
	}

	/**
	 * Returns the second word, splitting on a tab when the text holds one, else on a space, so a
	 * tab anywhere wins over an earlier space. MERGEFIELD Nom \* Upper gives Nom. A quoted name
	 * with a space, such as "Site ville", gives only its first word with the opening quote.
	 */
	private static String getAncienChamp(String text) {
		text = text.trim();
		int index = text.indexOf('\t');
		if (index == -1) {
			index = text.indexOf(' ');
		}
		text = text.substring(index + 1).trim();

		index = text.indexOf('\t');
		if (index == -1) {
			index = text.indexOf(' ');
		}
		if (index >= 0) {
			text = text.substring(0, index);
		}
		return text;
	}

	/**
	 * Deletes every sibling after start up to and including the next type-18 node. It then inserts
	 * the new field, showing value between guillemets, and removes start last. The builder is
	 * moved to start before start is removed, so the new field lands where the old one was.
	 */
	private static void replaceField(DocumentBuilder builder, Node start, String field, String value) throws Exception {
		Node node = start;
		while ((node.getNextSibling() != null) && (node.getNextSibling().getNodeType() != 18)) {
			node.getNextSibling().remove();
		}
		if (node.getNextSibling() != null) {
			node.getNextSibling().remove();
		}
		builder.moveTo(start);
		builder.insertField(field, "\u00ab" + value + "\u00bb");
		start.remove();
	}

	/**
	 * Appends each URL at the end of the document as a hyperlink showing its own address, each
	 * preceded by a break, with one more break after the last. The underline and colour are set
	 * once on the builder, so they apply to all links. Errors are logged, not thrown.
	 */
	@Override
	public void insertLinks(List<URL> urls) {
		try {
			DocumentBuilder builder = new DocumentBuilder(doc);
			builder.moveToDocumentEnd();
			builder.setUnderline(1);
			builder.getFont().setColor(Color.blue);
			for (int i = 0; i < urls.size(); i++) {
				builder.insertBreak(0);
				builder.insertHyperlink(urls.get(i).toString(), urls.get(i).toString(), false);
			}
			builder.insertBreak(0);
		} catch (Exception e) {
			Log.error("error generating links using aspose", e);
		}
	}

	/**
	 * Wraps the whole document in TableStart and TableEnd merge fields named regionName, the pair
	 * that hasRegions and getRegionName look for.
	 */
	private void insertWholeDocumentRegionMergeFields(final String regionName) throws Exception {
		DocumentBuilder builder = new DocumentBuilder(doc);
		builder.moveToDocumentStart();
		builder.insertField(("MERGEFIELD TableStart:" + regionName), ("TableStart:" + regionName));
		builder.moveToDocumentEnd();
		builder.insertField(("MERGEFIELD TableEnd:" + regionName), ("TableEnd:" + regionName));
	}

	/**
	 * Appends a MERGEFIELD showing its own name at the end of the document, followed by a break.
	 */
	public void addMergeField(String field) throws Exception {
		DocumentBuilder builder = new DocumentBuilder(doc);
		builder.moveToDocumentEnd();
		builder.insertField("MERGEFIELD " + field, field);
		builder.insertBreak(8);
	}

	/**
	 * Hands out the live document, so edits made through it act on this wrapper.
	 */
	public Document getDocument() {
		return doc;
	}

	public void setDocument(Document doc) {
		this.doc = doc;
	}

	/**
	 * text is read as a regular expression. For each match whose node sits directly in a
	 * paragraph, every run of that paragraph gets the new size, not only the matched text.
	 */
	public void changeFontSize(String text, final double size) throws Exception {
		doc.getDocument().getRange().replace(Pattern.compile(text), new IReplacingCallback() {
			@Override
			public int replacing(ReplacingArgs args) throws Exception {
				Node node = args.getMatchNode();
				Node parent = node.getParentNode();
				if (parent instanceof Paragraph) {
					Paragraph parent2 = (Paragraph) parent;
					RunCollection c = parent2.getRuns();
					for (Run r : c) {
						r.getFont().setSize(size);
					}
					System.out.println("t=" + node.getText());
					System.out.println("tt=" + node.getParentNode().getText());
				}
				return 1;
			}
		}, true);
	}
}
