/*
 * Checks and computes the two-digit key of 13-character numbers: the key is 97 minus the number
 * modulo 97, as in French social security numbers. Corsican department codes 2A and 2B are
 * converted to plain numbers before the arithmetic. isSecuValid strips spaces and then accepts two
 * fixed 15-character values, 15-character numbers whose key matches, or 13-character numbers when
 * no key is required.
 */
package com.dormetor.ext.util;

public class SecuUtils {

    private static final int CLE_VERIF = 97;

    public static boolean isSecuValid(String secu, boolean imposeCle) {
        if (secu == null) {
            return false;
        }
        secu = secu.replace(" ", "");
        if (secu.equals("200000000000000")) {
            return true;
        }
        if (secu.equals("100000000000000")) {
            return true;
        }
        if (secu.length() == 15) {
            try {
                // Example: "100000000000047" gives 10^12 mod 97 = 50, so the key is 47 and the
                // check passes.
                int cle = cleSecu(convertSecu(secu.substring(0, 13)));
                // The key is parsed as an int, so a key written "07" matches a computed 7.
                if (cle != Integer.parseInt(secu.substring(13, 15))) {
                    return false;
                }
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        } else if (secu.length() == 13) {
            // si la clé est obligatoire
            if (imposeCle) {
                return false;
            }
            try {
                convertSecu(secu.substring(0, 13));
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public static int cleSecu(long secu) {
        // For a non-negative number this gives 1 to 97, never 0: a multiple of 97 gets key 97.
        return (int) (CLE_VERIF - (secu % CLE_VERIF));
    }

    public static String calculCleSecu(String secu) {
        secu = secu.replace(" ", "");
        if (secu.length() != 13) {
            throw new IllegalArgumentException(
                    "génération de clé, le numéro de secu doit etre sur 13");
        }
        int cle = cleSecu(convertSecu(secu.substring(0, 13)));
        // Keys below 10 are padded so the result always has two digits, for example 5 becomes
        // "05".
        return (cle < 10) ? "0"+ cle : String.valueOf(cle);
    }

    /**
     * Conversion des départements corses (2A / 2B) en valeur numérique
     */
    private static long convertSecu(String strNumero) {
        // Index 6 is the 10^6 place of a 13-digit number, where the letter of 2A or 2B sits.
        final int INDICE_LETTRE_CORSE = 6;
        final int CORSEA = 1000000;
        final int CORSEB = 2000000;
        strNumero = strNumero.toUpperCase();
        // Lowercase letters are uppercased first, so "2a" is handled like "2A". An underscore is
        // kept and makes parseLong fail.
        strNumero = strNumero.replaceAll("[^A-Z0-9_]","");
  
        char corse = strNumero.charAt(INDICE_LETTRE_CORSE);
        if (corse == 'A') {
            // Every A in the string becomes 0, not only the one at index 6.
            strNumero = strNumero.replace('A', '0');
        } else if (corse == 'B') {
            strNumero = strNumero.replace('B', '0');
        }
        long numero = Long.parseLong(strNumero);
        // With the letter set to 0, subtracting 10^6 makes "2A" count as 19 and subtracting 2×10^6
        // makes "2B" count as 18. Example: a number whose digits 5 and 6 are 2A computes the same
        // key as the same number with 19.
        if (corse == 'A') {
            numero -= CORSEA;
        } else if (corse == 'B') {
            numero -= CORSEB;
        }
  
        return numero;
    }
}
