/*
 * A line break element that is always one newline character and is equal to every other Separator.
 */
package com.dormetor.ui.text;

public class Separator implements TextElement {
	
	public Separator() {
	}
	
	public int getLength() {
		return 1;
	}
	
	public String getText() {
		return "\n";
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof Separator) {
			return true;
		}
		return false;
	}

}
