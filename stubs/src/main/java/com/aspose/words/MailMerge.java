// Stand-in for the Aspose.Words type that Document.getMailMerge() returns: fills the MERGEFIELD fields of a
// Document from data sources. A merged field is replaced by a run holding its value. A region is the
// content between the merge fields TableStart:name and TableEnd:name; it is repeated once per record of its
// source: inline content when both marks are in one paragraph, else the table rows, paragraphs or sections
// the marks lie in.
package com.aspose.words;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailMerge {
	private static final Pattern FORMAT = Pattern.compile("\\\\\\*\\s*(\\w+)");

	private final Document doc;
	private IFieldMergingCallback callback;
	private boolean useNonMergeFields;

	MailMerge(Document doc) {
		this.doc = doc;
	}

	/** The names of all merge fields, region marks included, as they appear. */
	public String[] getFieldNames() {
		List<String> names = new ArrayList<String>();
		for (Field f : Field.all(doc.children)) {
			String name = f.mergeFieldName();
			if (name != null) {
				names.add(name);
			}
		}
		return names.toArray(new String[0]);
	}

	public void setFieldMergingCallback(IFieldMergingCallback callback) {
		this.callback = callback;
	}

	/** When true, the callback is also called for the other fields (IF, FILLIN, ...) and may replace them. */
	public void setUseNonMergeFields(boolean useNonMergeFields) {
		this.useNonMergeFields = useNonMergeFields;
	}

	/**
	 * Merges the fields outside regions, reading the source up to its end: the first record fills the
	 * document, and each next record fills a copy of the document's sections appended to it. Regions are
	 * left for executeWithRegions.
	 */
	public void execute(IMailMergeDataSource dataSource) throws Exception {
		List<Node> template = new ArrayList<Node>();
		for (Node n : doc.children) {
			template.add(n.copy(true));
		}
		boolean first = true;
		while (dataSource.moveNext()) {
			List<Node> target = new ArrayList<Node>();
			for (Node n : first ? doc.children : template) {
				target.add(first ? n : n.copy(true));
			}
			if (!first) {
				for (Node n : target) {
					doc.appendChild(n);
				}
			}
			mergeFields(target, dataSource);
			first = false;
		}
	}

	/** Fills the regions named like the source's table; other regions are left as they are. */
	public void executeWithRegions(final IMailMergeDataSource dataSource) throws Exception {
		expandRegions(new ArrayList<Node>(doc.children), dataSource.getTableName(), new Sources() {
			@Override
			public IMailMergeDataSource get(String region) {
				return dataSource;
			}
		});
	}

	/** Fills every region with the source the root gives for it. */
	public void executeWithRegions(final IMailMergeDataSourceRoot dataSourceRoot) throws Exception {
		expandRegions(new ArrayList<Node>(doc.children), null, new Sources() {
			@Override
			public IMailMergeDataSource get(String region) throws Exception {
				return dataSourceRoot.getDataSource(region);
			}
		});
	}

	private interface Sources {
		IMailMergeDataSource get(String region) throws Exception;
	}

	/** The region name of a TableStart:name or TableEnd:name mark (kind "TableStart:" or "TableEnd:"), or null. */
	private static String region(String fieldName, String kind) {
		return fieldName != null && fieldName.regionMatches(true, 0, kind, 0, kind.length()) ? fieldName.substring(kind.length()) : null;
	}

	/** Merges the fields under the roots that are outside regions, with the current record. */
	private void mergeFields(List<Node> roots, IMailMergeDataSource source) throws Exception {
		int regions = 0;
		for (Field field : Field.all(roots)) {
			String name = field.mergeFieldName();
			if (region(name, "TableStart:") != null) {
				regions++;
			} else if (region(name, "TableEnd:") != null) {
				regions--;
			} else if (regions == 0) {
				merge(field, name, source);
			}
		}
	}

	private void merge(Field field, String name, IMailMergeDataSource source) throws Exception {
		FieldMergingArgs args;
		if (name != null) {
			String image = region(name, "Image:");
			Object[] value = new Object[1];
			if (!source.getValue(image != null ? image : name, value)) {
				return;
			}
			if (image != null) {
				args = new ImageFieldMergingArgs(field);
				if (callback != null) {
					callback.imageFieldMerging((ImageFieldMergingArgs) args);
				}
			} else {
				args = new FieldMergingArgs(field, value[0] == null ? "" : format(value[0].toString(), field.getFieldCode()));
				if (callback != null) {
					callback.fieldMerging(args);
				}
			}
		} else {
			if (!useNonMergeFields || callback == null) {
				return;
			}
			args = new FieldMergingArgs(field, null);
			callback.fieldMerging(args);
			if (args.text == null) {
				return;
			}
		}
		field.replace(args.text == null ? "" : args.text);
	}

	/** Applies the \* Upper, Lower, FirstCap and Caps switches of the field code. */
	private static String format(String text, String code) {
		Matcher m = FORMAT.matcher(code);
		while (m.find()) {
			switch (m.group(1).toLowerCase()) {
			case "upper":
				text = text.toUpperCase();
				break;
			case "lower":
				text = text.toLowerCase();
				break;
			case "firstcap":
				text = text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
				break;
			case "caps":
				StringBuilder caps = new StringBuilder();
				Matcher w = Pattern.compile("(\\p{L})(\\p{L}*)").matcher(text);
				while (w.find()) {
					w.appendReplacement(caps, Matcher.quoteReplacement(w.group(1).toUpperCase() + w.group(2).toLowerCase()));
				}
				text = w.appendTail(caps).toString();
				break;
			}
		}
		return text;
	}

	/**
	 * Expands, one after the other, the regions under the roots that are not inside another region. With
	 * only set, the regions of other names are left as they are.
	 */
	private void expandRegions(List<Node> roots, String only, Sources sources) throws Exception {
		Set<FieldChar> skipped = new HashSet<FieldChar>();
		while (true) {
			Field start = null;
			Field end = null;
			int depth = 0;
			for (Field f : Field.all(roots)) {
				String name = f.mergeFieldName();
				if (region(name, "TableStart:") != null) {
					if (depth == 0 && start == null && !skipped.contains(f.start)) {
						start = f;
					}
					depth++;
				} else if (region(name, "TableEnd:") != null && depth > 0 && --depth == 0 && start != null) {
					end = f;
					break;
				}
			}
			if (start == null) {
				return;
			}
			String name = region(start.mergeFieldName(), "TableStart:");
			if (end == null || (only != null && !only.equalsIgnoreCase(name))) {
				skipped.add(start.start);
				continue;
			}
			expand(start, end, name, sources.get(name));
		}
	}

	/** Puts one filled copy of the region per record after it, then removes the region itself. */
	private void expand(Field start, Field end, String name, final IMailMergeDataSource source) throws Exception {
		CompositeNode p1 = start.start.parent;
		CompositeNode p2 = end.start.parent;
		CompositeNode container = p1;
		List<Node> template = new ArrayList<Node>();
		if (p1 == p2) {
			for (Node n = start.start; n != end.end; n = n.getNextSibling()) {
				template.add(n);
			}
			template.add(end.end);
		} else {
			List<Node> up = new ArrayList<Node>();
			for (Node n = p1; n != null; n = n.parent) {
				up.add(n);
			}
			Node first = null;
			Node last = p2;
			while (!up.contains(last.parent)) {
				last = last.parent;
			}
			container = last.parent;
			first = up.get(up.indexOf(container) - 1);
			if (container instanceof Row) {
				first = last = container;
				container = container.parent;
			}
			template.addAll(container.children.subList(first.index(), last.index() + 1));
		}
		Node anchor = template.get(template.size() - 1);
		if (source != null) {
			while (source.moveNext()) {
				CompositeNode holder = p1 == p2 ? new Paragraph(doc) : new Section(doc);
				for (Node n : template) {
					holder.appendChild(n.copy(true));
				}
				List<Node> roots = new ArrayList<Node>();
				roots.add(holder);
				removeMarks(roots, name);
				expandRegions(roots, null, new Sources() {
					@Override
					public IMailMergeDataSource get(String region) throws Exception {
						return source.getChildDataSource(region);
					}
				});
				mergeFields(roots, source);
				for (Node n : new ArrayList<Node>(holder.children)) {
					container.insertAfter(n, anchor);
					anchor = n;
				}
			}
		}
		for (Node n : template) {
			n.remove();
		}
	}

	/** Removes the first TableStart:name and the last TableEnd:name marks. */
	private static void removeMarks(List<Node> roots, String name) {
		Field start = null;
		Field end = null;
		for (Field f : Field.all(roots)) {
			String n = f.mergeFieldName();
			if (start == null && name.equalsIgnoreCase(region(n, "TableStart:"))) {
				start = f;
			} else if (name.equalsIgnoreCase(region(n, "TableEnd:"))) {
				end = f;
			}
		}
		start.replace("");
		end.replace("");
	}
}
