// Stand-in for the Aspose.Words type that Run.getFont() and DocumentBuilder.getFont() return: sets the size
// and colour of a run, or of what the builder writes next (the w:rPr of the .docx).
package com.aspose.words;

import java.awt.Color;
import java.math.BigInteger;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;

public class Font {
	private final CTRPr rPr;

	Font(CTRPr rPr) {
		this.rPr = rPr;
	}

	/** The size in points, written in half-points. */
	public void setSize(double size) {
		CTHpsMeasure sz = rPr.sizeOfSzArray() > 0 ? rPr.getSzArray(0) : rPr.addNewSz();
		sz.setVal(BigInteger.valueOf(Math.round(size * 2)));
	}

	public void setColor(Color color) {
		CTColor c = rPr.sizeOfColorArray() > 0 ? rPr.getColorArray(0) : rPr.addNewColor();
		c.setVal(String.format("%06X", color.getRGB() & 0xFFFFFF));
	}
}
