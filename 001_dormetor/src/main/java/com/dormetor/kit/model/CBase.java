/*
 * Base for named model elements whose name can have override forms for creation, plural and lower
 * case. Overrides are stored per variant, and missing forms fall back to forms derived from
 * getName.
 */
package com.dormetor.kit.model;

import com.dormetor.util.Log;
import com.dormetor.util.Utilities;

import java.util.HashMap;

public abstract class CBase {
	/**
	 * Stays null until the first non-null setStringVariant call.
	 */
	protected HashMap<CStringVariant, String> stringVariants;
	
	public static enum CStringVariant {
		CStringVariantCreate,
		CStringVariantPlural,
		CStringVariantLowerCase,
		CStringVariantPluralLowerCase
	}
	
	public abstract String getName();
	
	public boolean hasStringVariant(CStringVariant variant) {
		if (stringVariants != null && stringVariants.containsKey(variant))
			return true;
		return false;
	}
	
	public void setStringVariant(CStringVariant variant, String text) {
		// Null text is ignored, so a variant can be set but never cleared.
		if (text != null) {
			if (stringVariants == null) {
				stringVariants = new HashMap<CStringVariant, String>();
			}
			stringVariants.put(variant, text);
		}
	}
	
	/**
	 * A stored override wins. PluralLowerCase recurses through Plural, so a stored plural
	 * "Chevaux" yields "chevaux". Create has no fallback: it logs a warning and returns null.
	 */
	public String getStringVariant(CStringVariant variant) {
		if (hasStringVariant(variant)) {
			return stringVariants.get(variant);
		}
		else
		if (variant == CStringVariant.CStringVariantPlural) {
			return Utilities.plurial(getName());
		}
		else
		if (variant == CStringVariant.CStringVariantLowerCase) {
			return getName().toLowerCase();
		}
		else
		if (variant == CStringVariant.CStringVariantPluralLowerCase) {
			return getStringVariant(CStringVariant.CStringVariantPlural).toLowerCase();
		}
		Log.warning("variant type "+variant+" not implemented !");
		return null;
	}
}
