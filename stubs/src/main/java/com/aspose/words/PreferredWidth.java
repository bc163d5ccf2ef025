// Stand-in for Aspose.Words' PreferredWidth: a cell width as a percentage of the table width.
package com.aspose.words;

public class PreferredWidth {
	final double percent;

	private PreferredWidth(double percent) {
		this.percent = percent;
	}

	public static PreferredWidth fromPercent(double percent) {
		return new PreferredWidth(percent);
	}
}
