// Stand-in for the Aspose.Words type that FieldMergingArgs.getField() returns: a field of a paragraph, from
// its start character to its end character.
package com.aspose.words;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;

public class Field {
	final FieldChar start;
	/** Null when the field has no shown result. */
	final FieldChar separator;
	final FieldChar end;

	Field(FieldChar start, FieldChar separator, FieldChar end) {
		this.start = start;
		this.separator = separator;
		this.end = end;
	}

	/** Read from the first word of the code: IF, FILLIN, MERGEFIELD or another. */
	public int getType() {
		String[] words = getFieldCode().trim().split("\\s+", 2);
		switch (words[0].toUpperCase()) {
		case "IF":
			return FieldType.FIELD_IF;
		case "FILLIN":
			return FieldType.FIELD_FILL_IN;
		case "MERGEFIELD":
			return FieldType.FIELD_MERGE_FIELD;
		default:
			return FieldType.FIELD_NONE;
		}
	}

	/** The code, where a nested field counts for its result (so a merged nested field counts for its value). */
	public String getFieldCode() {
		return text(start, separator != null ? separator : end);
	}

	public String getResult() {
		return separator == null ? "" : text(separator, end);
	}

	@Override
	public String toString() {
		return "Field[" + getFieldCode().trim() + "]";
	}

	/** The name of a MERGEFIELD (quotes removed), or null for another field. */
	String mergeFieldName() {
		if (getType() != FieldType.FIELD_MERGE_FIELD) {
			return null;
		}
		String rest = getFieldCode().trim().substring("MERGEFIELD".length()).trim();
		if (rest.startsWith("\"")) {
			int close = rest.indexOf('"', 1);
			return close < 0 ? rest.substring(1) : rest.substring(1, close);
		}
		return rest.split("\\s+", 2)[0];
	}

	/** Puts a run with the text (line breaks kept) in place of the whole field, formatted like its result. */
	void replace(String text) {
		Run model = null;
		for (Node n = separator != null ? separator : start; n != end && model == null; n = n.getNextSibling()) {
			model = n instanceof Run ? (Run) n : null;
		}
		CompositeNode paragraph = start.parent;
		int at = start.index();
		Node n = start;
		while (n != end) {
			Node next = n.getNextSibling();
			n.remove();
			n = next;
		}
		end.remove();
		if (!text.isEmpty()) {
			Run run = new Run(start.document, text.replace("\r\n", "\u000b").replace('\n', '\u000b').replace('\r', '\u000b'));
			CTRPr rPr = model != null ? model.rPr : start.rPr;
			run.rPr = rPr == null ? null : (CTRPr) rPr.copy();
			paragraph.insert(at, run);
		}
	}

	/** The shown text between two siblings: the codes of nested fields are left out. */
	private static String text(Node from, Node to) {
		StringBuilder text = new StringBuilder();
		Deque<Boolean> inCode = new ArrayDeque<Boolean>();
		int codes = 0;
		for (Node n = from.getNextSibling(); n != null && n != to; n = n.getNextSibling()) {
			int type = n.getNodeType();
			if (type == Node.FIELD_START) {
				inCode.push(true);
				codes++;
			} else if (type == Node.FIELD_SEPARATOR && !inCode.isEmpty()) {
				codes -= inCode.pop() ? 1 : 0;
				inCode.push(false);
			} else if (type == Node.FIELD_END && !inCode.isEmpty()) {
				codes -= inCode.pop() ? 1 : 0;
			} else if (type == Node.RUN && codes == 0) {
				text.append(n.getText());
			}
		}
		return text.toString();
	}

	/** The fields whose three characters lie in one paragraph, a nested field before the one holding it. */
	static List<Field> all(List<Node> roots) {
		List<Field> fields = new ArrayList<Field>();
		for (Paragraph p : paragraphs(roots)) {
			Deque<FieldChar[]> open = new ArrayDeque<FieldChar[]>();
			for (Node n : p.children) {
				if (!(n instanceof FieldChar)) {
					continue;
				}
				FieldChar c = (FieldChar) n;
				if (c.type == Node.FIELD_START) {
					open.push(new FieldChar[] { c, null });
				} else if (!open.isEmpty() && c.type == Node.FIELD_SEPARATOR) {
					open.peek()[1] = c;
				} else if (!open.isEmpty()) {
					FieldChar[] f = open.pop();
					fields.add(new Field(f[0], f[1], c));
				}
			}
		}
		return fields;
	}

	/** The paragraphs in and under the nodes, in document order. */
	static List<Paragraph> paragraphs(List<Node> roots) {
		List<Node> nodes = new ArrayList<Node>();
		for (Node n : roots) {
			if (n instanceof Paragraph) {
				nodes.add(n);
			} else if (n instanceof CompositeNode) {
				((CompositeNode) n).collect(Node.PARAGRAPH, true, nodes);
			}
		}
		List<Paragraph> paragraphs = new ArrayList<Paragraph>();
		for (Node n : nodes) {
			paragraphs.add((Paragraph) n);
		}
		return paragraphs;
	}
}
