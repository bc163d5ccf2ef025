// Stand-in for the Aspose.Words type that Cell.getCellFormat() returns: sets the padding and preferred
// width of a cell (its w:tcPr).
package com.aspose.words;

import java.math.BigInteger;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

public class CellFormat {
	private final CTTcPr tcPr;

	CellFormat(CTTcPr tcPr) {
		this.tcPr = tcPr;
	}

	private CTTcMar margins() {
		return tcPr.isSetTcMar() ? tcPr.getTcMar() : tcPr.addNewTcMar();
	}

	/** Paddings are in points, written in twentieths of a point. */
	private static void points(CTTblWidth width, double points) {
		width.setType(STTblWidth.DXA);
		width.setW(BigInteger.valueOf(Math.round(points * 20)));
	}

	public void setTopPadding(double points) {
		CTTcMar m = margins();
		points(m.isSetTop() ? m.getTop() : m.addNewTop(), points);
	}

	public void setLeftPadding(double points) {
		CTTcMar m = margins();
		points(m.isSetLeft() ? m.getLeft() : m.addNewLeft(), points);
	}

	public void setBottomPadding(double points) {
		CTTcMar m = margins();
		points(m.isSetBottom() ? m.getBottom() : m.addNewBottom(), points);
	}

	public void setRightPadding(double points) {
		CTTcMar m = margins();
		points(m.isSetRight() ? m.getRight() : m.addNewRight(), points);
	}

	/** A width in percent is written in fiftieths of a percent of the table width. */
	public void setPreferredWidth(PreferredWidth width) {
		CTTblWidth w = tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
		w.setType(STTblWidth.PCT);
		w.setW(BigInteger.valueOf(Math.round(width.percent * 50)));
	}
}
