// Stand-in for Aspose.Words' Range: the text of a node and of everything under it, for find and replace
// and for bookmarks.
package com.aspose.words;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Range {
	private final Node node;

	Range(Node node) {
		this.node = node;
	}

	public BookmarkCollection getBookmarks() {
		return new BookmarkCollection(node);
	}

	/** Replaces a plain text everywhere in the range; returns how many matches were replaced. */
	public int replace(String pattern, final String replacement, boolean isMatchCase, boolean isWholeWord) throws Exception {
		String regex = Pattern.quote(pattern);
		if (isWholeWord) {
			regex = "\\b" + regex + "\\b";
		}
		Pattern compiled = Pattern.compile(regex, isMatchCase ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		return replace(compiled, new IReplacingCallback() {
			@Override
			public int replacing(ReplacingArgs args) {
				args.replacement = replacement;
				return 0;
			}
		}, true);
	}

	/**
	 * Hands each match to the handler, from the first to the last when isForward, else from the last to the
	 * first. A match lies in one paragraph, within consecutive runs; those runs are first split and joined
	 * so that the match is exactly one run. Returns how many matches the handler had replaced.
	 */
	public int replace(Pattern pattern, IReplacingCallback handler, boolean isForward) throws Exception {
		List<Node> roots = new ArrayList<Node>();
		roots.add(node);
		List<Paragraph> paragraphs = Field.paragraphs(roots);
		if (!isForward) {
			Collections.reverse(paragraphs);
		}
		int count = 0;
		for (Paragraph p : paragraphs) {
			List<List<Run>> segments = new ArrayList<List<Run>>();
			List<Run> segment = null;
			for (Node n : p.children) {
				if (n instanceof Run) {
					if (segment == null) {
						segments.add(segment = new ArrayList<Run>());
					}
					segment.add((Run) n);
				} else {
					segment = null;
				}
			}
			if (!isForward) {
				Collections.reverse(segments);
			}
			for (List<Run> runs : segments) {
				StringBuilder joined = new StringBuilder();
				for (Run r : runs) {
					joined.append(r.text);
				}
				String text = joined.toString();
				List<int[]> matches = new ArrayList<int[]>();
				Matcher m = pattern.matcher(text);
				while (m.find()) {
					if (m.end() > m.start()) {
						matches.add(new int[] { m.start(), m.end() });
					}
				}
				if (matches.isEmpty()) {
					continue;
				}
				List<Run> matchRuns = isolate(p, runs, matches);
				for (int i = 0; i < matches.size(); i++) {
					int k = isForward ? i : matches.size() - 1 - i;
					Matcher match = pattern.matcher(text);
					match.find(matches.get(k)[0]);
					Run run = matchRuns.get(k);
					ReplacingArgs args = new ReplacingArgs(run, match);
					if (handler.replacing(args) == 0) {
						run.text = args.replacement;
						if (run.text.isEmpty()) {
							run.remove();
						}
						count++;
					}
				}
			}
		}
		return count;
	}

	/** Splits the runs at each match start and end, then joins the pieces of each match into its first one. */
	private static List<Run> isolate(Paragraph p, List<Run> runs, List<int[]> matches) {
		TreeSet<Integer> cuts = new TreeSet<Integer>();
		for (int[] m : matches) {
			cuts.add(m[0]);
			cuts.add(m[1]);
		}
		List<Run> pieces = new ArrayList<Run>();
		List<Integer> starts = new ArrayList<Integer>();
		int pos = 0;
		for (Run r : runs) {
			String text = r.text;
			int from = pos;
			pos += text.length();
			List<Integer> bounds = new ArrayList<Integer>(cuts.subSet(from, false, pos, false));
			bounds.add(pos);
			Run piece = r;
			int at = from;
			for (int bound : bounds) {
				if (piece != r) {
					p.insert(pieces.get(pieces.size() - 1).index() + 1, piece);
				}
				piece.text = text.substring(at - from, bound - from);
				pieces.add(piece);
				starts.add(at);
				at = bound;
				piece = (Run) r.copy(false);
			}
		}
		List<Run> result = new ArrayList<Run>();
		for (int[] m : matches) {
			Run first = null;
			for (int i = 0; i < pieces.size(); i++) {
				int start = starts.get(i);
				if (start >= m[0] && start < m[1]) {
					if (first == null) {
						first = pieces.get(i);
					} else {
						first.text += pieces.get(i).text;
						pieces.get(i).remove();
					}
				}
			}
			result.add(first);
		}
		return result;
	}
}
