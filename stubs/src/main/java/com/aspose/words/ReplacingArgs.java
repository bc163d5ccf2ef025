// Stand-in for Aspose.Words' ReplacingArgs: one match of Range.replace. Before the callback is called,
// the runs are split and joined so that the match node is a run holding exactly the matched text.
package com.aspose.words;

import java.util.regex.Matcher;

public class ReplacingArgs {
	private final Run matchNode;
	private final Matcher match;
	String replacement = "";

	ReplacingArgs(Run matchNode, Matcher match) {
		this.matchNode = matchNode;
		this.match = match;
	}

	public Node getMatchNode() {
		return matchNode;
	}

	public Matcher getMatch() {
		return match;
	}

	/** The group the match is taken from: always the whole match. */
	public int getGroupIndex() {
		return 0;
	}

	/** Where the match starts in the match node: always its first character (see above). */
	public int getMatchOffset() {
		return 0;
	}
}
