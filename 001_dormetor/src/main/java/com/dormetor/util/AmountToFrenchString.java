/*
 * Spells a decimal amount as French words and cuts the text into fixed-width pieces. convert
 * formats the double to two decimals and hands the "units.fraction" string to convertRealToString.
 * That method spells each part with the recursive convertIntToString and joins them with the
 * currency words. splitAmount then breaks the spelled text into pieces of a given width, and can
 * pad each piece with a fill character. Every method is static and no state is shared between
 * calls.
 */
package com.dormetor.util;

import java.util.StringTokenizer;

public class AmountToFrenchString {

	/**
	 * Sample run: the returned text and pieces are discarded.
	 */
	public static void main(String[] args){
		String str = AmountToFrenchString.convert(2489.82);
		AmountToFrenchString.splitAmount(str, 40);
		AmountToFrenchString.splitAmount(str, 40, '*');
	}
	
	public static String convert(double amount){
		// convertRealToString splits on '.', so the string from Utilities.format must carry a '.'
		// between the units and the two-decimal fraction.
		return convertRealToString(Utilities.format(amount, 2), " euro", " cent");
	}

	/**
	 * Builds the units text, the currency word, then " et", the fraction text and the cent word.
	 * The currency words are appended directly, so they must carry their own leading space. For
	 * "2489.82" with " euro" and " cent" the result is "deux mille quatre cent quatre-vingt-neuf
	 * euros et quatre-vingt-deux cents".
	 */
	public static String convertRealToString(String amountText, String _devise, String _dev_cent) {

		String result = "";

		// Both nextToken calls need a '.'-separated pair: a string with no fractional token throws
		// NoSuchElementException, and non-digit tokens throw NumberFormatException. "82" reads as
		// 82 and "05" as 5, so the fraction must already have two digits to count as cents.
		StringTokenizer st = new StringTokenizer(amountText, ".");

		int valeurAvantVirgule = Integer.parseInt(st.nextToken());
		int valeurApresVirgule = Integer.parseInt(st.nextToken());

		// gestion des (euros|centimes) sur l'orthographe "*s" si > 1
		if (valeurApresVirgule > 1) {
			// The plural starts at 2, so 1 cent stays singular. A zero fraction never prints its
			// word, because the branch below skips it.
			_dev_cent += "s";
		}

		if (valeurAvantVirgule > 1) {
			// No trailing space here: " et " brings its own leading space.
			_devise += "s";
		}

		// pas de traduction pour les valeurs après la virgule
		if (valeurApresVirgule == 0) {
			// A zero fraction drops the " et ... cent" tail entirely, so "12.00" reads "douze
			// euros".
			result = convertIntToString(valeurAvantVirgule) + _devise;
		} else {
			// avec traduction des valeurs après la virgule
			result = convertIntToString(valeurAvantVirgule)
					+ _devise
					+ " et " + convertIntToString(valeurApresVirgule)
					+ _dev_cent;
		}

		return result;
	}

	/**
	 * Spells a whole number by peeling off milliards, millions, thousands and hundreds from the
	 * top, recursing on each count. It then names the 0–99 remainder from the table. Every piece
	 * is appended with a leading space, and the final trim removes the first one.
	 */
	private static String convertIntToString(int number) {

		int valeur = number;

		String result = "";

		// The sign is kept as a "-" prefix and the rest of the method works on the magnitude.
		if (valeur < 0) {
			result = "-";
			valeur = valeur * (-1);
		}

		if (valeur >= 1000000000) {

			// For example, 2,500,000,000 gives a count of 2, which recurses to "deux", and the
			// remaining 500,000,000 falls through to the lower tiers.
			int valeurSupMilliard = valeur / 1000000000;
			result = result + " " + convertIntToString(valeurSupMilliard) + " milliard";
			valeur = valeur - valeurSupMilliard * 1000000000;

		}

		if (valeur >= 1000000) {

			int valeurMillion = valeur / 1000000;
			result = result + " " + convertIntToString(valeurMillion) + " million";
			valeur = valeur - valeurMillion * 1000000;

		}

		if (valeur >= 1000) {

			int valeurMille = valeur / 1000;
			// Above one thousand the count is spelled and "mille" stays invariable: 2000 gives
			// "deux mille".
			if (valeurMille > 1) {
				result = result + " " + convertIntToString(valeurMille) + " mille";
			} else {
				// si 1000, on ne traduit pas par "un mille" mais juste par "mille"
				result = result + " mille";
			}

			valeur = valeur - valeurMille * 1000;

		}

		if (valeur >= 100) {

			// Hundreds follow the same pattern: 100 gives "cent" and 300 gives "trois cent".
			int valeurCent = valeur / 100;
			if (valeurCent > 1) {
				result = result + " " + convertIntToString(valeurCent) + " cent";
			} else {
				result = result + " cent";
			}

			valeur = valeur - valeurCent * 100;

			// "cent" takes an s only when it is multiplied and ends the number: 200 gives "deux
			// cents", 201 gives "deux cent un" and 100 gives "cent".
			if (valeur == 0 && valeurCent > 1) {
				result = result + "s";
			}

		}

		// The remainder is now 0..99. The table holds the irregular French forms, such as "et un"
		// for 21 to 61, "soixante et onze", and "quatre-vingts" with an s only at exactly 80.
		switch (valeur) {
		case 0:
			// The == test holds only while result still references the untouched literal, because
			// nothing was appended. So 0 gives "zéro", while 1000 ends as "mille" with no trailing
			// "zéro".
			if (result == "" || result == "-") {
				result = "zéro";
			}
			break;
		case 1:
			result = result + " un";
			break;
		case 2:
			result = result + " deux";
			break;
		case 3:
			result = result + " trois";
			break;
		case 4:
			result = result + " quatre";
			break;
		case 5:
			result = result + " cinq";
			break;
		case 6:
			result = result + " six";
			break;
		case 7:
			result = result + " sept";
			break;
		case 8:
			result = result + " huit";
			break;
		case 9:
			result = result + " neuf";
			break;
		case 10:
			result = result + " dix";
			break;
		case 11:
			result = result + " onze";
			break;
		case 12:
			result = result + " douze";
			break;
		case 13:
			result = result + " treize";
			break;
		case 14:
			result = result + " quatorze";
			break;
		case 15:
			result = result + " quinze";
			break;
		case 16:
			result = result + " seize";
			break;
		case 17:
			result = result + " dix-sept";
			break;
		case 18:
			result = result + " dix-huit";
			break;
		case 19:
			result = result + " dix-neuf";
			break;
		case 20:
			result = result + " vingt";
			break;
		case 21:
			result = result + " vingt et un";
			break;
		case 22:
			result = result + " vingt-deux";
			break;
		case 23:
			result = result + " vingt-trois";
			break;
		case 24:
			result = result + " vingt-quatre";
			break;
		case 25:
			result = result + " vingt-cinq";
			break;
		case 26:
			result = result + " vingt-six";
			break;
		case 27:
			result = result + " vingt-sept";
			break;
		case 28:
			result = result + " vingt-huit";
			break;
		case 29:
			result = result + " vingt-neuf";
			break;
		case 30:
			result = result + " trente";
			break;
		case 31:
			result = result + " trente et un";
			break;
		case 32:
			result = result + " trente-deux";
			break;
		case 33:
			result = result + " trente-trois";
			break;
		case 34:
			result = result + " trente-quatre";
			break;
		case 35:
			result = result + " trente-cinq";
			break;
		case 36:
			result = result + " trente-six";
			break;
		case 37:
			result = result + " trente-sept";
			break;
		case 38:
			result = result + " trente-huit";
			break;
		case 39:
			result = result + " trente-neuf";
			break;
		case 40:
			result = result + " quarante";
			break;
		case 41:
			result = result + " quarante et un";
			break;
		case 42:
			result = result + " quarante-deux";
			break;
		case 43:
			result = result + " quarante-trois";
			break;
		case 44:
			result = result + " quarante-quatre";
			break;
		case 45:
			result = result + " quarante-cinq";
			break;
		case 46:
			result = result + " quarante-six";
			break;
		case 47:
			result = result + " quarante-sept";
			break;
		case 48:
			result = result + " quarante-huit";
			break;
		case 49:
			result = result + " quarante-neuf";
			break;
		case 50:
			result = result + " cinquante";
			break;
		case 51:
			result = result + " cinquante et un";
			break;
		case 52:
			result = result + " cinquante-deux";
			break;
		case 53:
			result = result + " cinquante-trois";
			break;
		case 54:
			result = result + " cinquante-quatre";
			break;
		case 55:
			result = result + " cinquante-cinq";
			break;
		case 56:
			result = result + " cinquante-six";
			break;
		case 57:
			result = result + " cinquante-sept";
			break;
		case 58:
			result = result + " cinquante-huit";
			break;
		case 59:
			result = result + " cinquante-neuf";
			break;
		case 60:
			result = result + " soixante";
			break;
		case 61:
			result = result + " soixante et un";
			break;
		case 62:
			result = result + " soixante-deux";
			break;
		case 63:
			result = result + " soixante-trois";
			break;
		case 64:
			result = result + " soixante-quatre";
			break;
		case 65:
			result = result + " soixante-cinq";
			break;
		case 66:
			result = result + " soixante-six";
			break;
		case 67:
			result = result + " soixante-sept";
			break;
		case 68:
			result = result + " soixante-huit";
			break;
		case 69:
			result = result + " soixante-neuf";
			break;
		case 70:
			result = result + " soixante-dix";
			break;
		case 71:
			result = result + " soixante et onze";
			break;
		case 72:
			result = result + " soixante-douze";
			break;
		case 73:
			result = result + " soixante-treize";
			break;
		case 74:
			result = result + " soixante-quatorze";
			break;
		case 75:
			result = result + " soixante-quinze";
			break;
		case 76:
			result = result + " soixante-seize";
			break;
		case 77:
			result = result + " soixante-dix-sept";
			break;
		case 78:
			result = result + " soixante-dix-huit";
			break;
		case 79:
			result = result + " soixante-dix-neuf";
			break;
		case 80:
			result = result + " quatre-vingts";
			break;
		case 81:
			result = result + " quatre-vingt-un";
			break;
		case 82:
			result = result + " quatre-vingt-deux";
			break;
		case 83:
			result = result + " quatre-vingt-trois";
			break;
		case 84:
			result = result + " quatre-vingt-quatre";
			break;
		case 85:
			result = result + " quatre-vingt-cinq";
			break;
		case 86:
			result = result + " quatre-vingt-six";
			break;
		case 87:
			result = result + " quatre-vingt-sept";
			break;
		case 88:
			result = result + " quatre-vingt-huit";
			break;
		case 89:
			result = result + " quatre-vingt-neuf";
			break;
		case 90:
			result = result + " quatre-vingt-dix";
			break;
		case 91:
			result = result + " quatre-vingt-onze";
			break;
		case 92:
			result = result + " quatre-vingt-douze";
			break;
		case 93:
			result = result + " quatre-vingt-treize";
			break;
		case 94:
			result = result + " quatre-vingt-quatorze";
			break;
		case 95:
			result = result + " quatre-vingt-quinze";
			break;
		case 96:
			result = result + " quatre-vingt-seize";
			break;
		case 97:
			result = result + " quatre-vingt-dix-sept";
			break;
		case 98:
			result = result + " quatre-vingt-dix-huit";
			break;
		case 99:
			result = result + " quatre-vingt-dix-neuf";
			break;
		}

		// Removes the leading space that the first appended piece carries.
		return result.trim();

	}
	
	/**
	 * Each piece from the two-argument overload is passed to Utilities.align with the same width
	 * and the fill character c, for example '*' in main.
	 */
	public static String[] splitAmount(String _sommeLettre, int _taille, char c){
		String[] splitted = splitAmount(_sommeLettre, _taille);
		for(int i = 0 ; i < splitted.length ; i++){
			splitted[i] = Utilities.align(splitted[i], _taille, c, false);
		}
		return splitted;
	}
	
	public static String[] splitAmount(String _sommeLettre, int _taille){
		
		// The width is passed through unchanged; the pieces come entirely from
		// Utilities.splitString.
		String[] splitted = Utilities.splitString(_sommeLettre, _taille);

		return splitted;
	
	}

}
