/*
 * Alignment choices; style text is upper-cased before matching these names.
 */
package com.dormetor.kit.template.style;

public enum CAlign
{
	LEFT,RIGHT,CENTER,
	EXPAND,
	BOTTOM,TOP,BASELINE,
	JUSTIFIED
}
