// Stand-in for Aspose.Words' RunCollection: the runs of a paragraph, taken when asked for.
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RunCollection implements Iterable<Run> {
	private final List<Run> runs = new ArrayList<Run>();

	RunCollection(Paragraph paragraph) {
		for (Node n : paragraph.children) {
			if (n instanceof Run) {
				runs.add((Run) n);
			}
		}
	}

	@Override
	public Iterator<Run> iterator() {
		return runs.iterator();
	}
}
