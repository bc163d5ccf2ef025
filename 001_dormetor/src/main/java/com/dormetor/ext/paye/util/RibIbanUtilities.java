package com.dormetor.ext.paye.util;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.filter.CFilter;

import org.apache.commons.validator.routines.checkdigit.CheckDigitException;

public class RibIbanUtilities
{
    private static final long MODULUS = 97;

    /**
     * Ceiling on the running total; reducing above it keeps total*100+35 well within long range.
     */
    private static final long MAX = 999999999;

    public static boolean isIbanValid( String code )
    {
        // The length check runs before spaces are removed, so spaces count toward the minimum of
        // 5.
        if( code == null || code.length() < 5 )
        {
            return false;
        }
        code = code.replace( " ", "" );

        try
        {
            // Calcul du "modulo 97".
            int modulusResult = calculateModulus( code );
            // Au final, on teste si le reste du calcul vaut 1 ou non.
            if( modulusResult == 1 )
                return true;

        } catch( CheckDigitException ex )
        {
            return false;
        }

        return false;
    }

    /**
     * We include this small calculation in a separate method, as we'll use it to retrieve Check Digit as well as to
     * validate it.
     * 
     * @param code : the IBAN code to verify.
     * @return the modulus of the long representation for this code...
     * @throws CheckDigitException
     */
    private static int calculateModulus( String code ) throws CheckDigitException
    {
        // Les 4 premiers caractères (code pays et clé) sont déplacés à la fin du code.
        String reformattedCode = code.substring( 4 ) + code.substring( 0, 4 );

        // Les lettres doivent être égales à des chiffres avec "A=10", "B=11", etc.
        // Voici l'algorithme appliqué :

        // Un petit bout de code pour découper le code en sa valeur correspondant aux chiffres.
        long total = 0;
        for( int i = 0; i < reformattedCode.length(); i++ )
        {
            // Digits give 0–9 and letters give 10–35 (A=10 … Z=35); anything else is negative or
            // out of range and is rejected.
            int charValue = Character.getNumericValue( reformattedCode.charAt( i ) );
            if( charValue < 0 || charValue > 35 )
            {
                throw new CheckDigitException( "Invalid Character[" + i + "] = '" + charValue + "'" );
            }
            // A letter's value has two digits, so the total shifts by 100 instead of 10.
            total = (charValue > 9) ? total * 100 + charValue : total * 10 + charValue;
            // si total est trop grand, on fait une division euclidienne, on garde le reste, et on continue.
            if( total > MAX )
                total %= MODULUS;
        }
        return (int)(total % MODULUS);
    }

    /**
     * Pour déterminer la clé d'un IBAN, appliquez cette méthode.
     * 
     * @param code
     * @return the Check Digit that transform that code to a IBAN Format code.
     */
    public String calculate( String code ) throws CheckDigitException
    {
        // Simple VERIFICATION.
        if( (code == null) || (code.length() < 5) )
        {
            // At least 5 characters are required because the first 4 are moved to the end.
            throw new CheckDigitException( "Invalid Code length=" + ((code == null) ? 0 : code.length()) );
        }
        int modulusResult = calculateModulus( code );

        // La clé vaut 98 - le reste du modulo 97
        int keyValue = (int)(MODULUS + 1 - modulusResult);
        String checkDigit = Integer.toString( keyValue );
        // Pads to two digits, for example a remainder of 90 gives a key of 8 and then "08".
        return (keyValue > 9) ? checkDigit : "0" + checkDigit;
    }

    /**
     * Returns an error message, or null when the RIB is valid, null or empty.
     */
    public static String isRIBValid( String rib )
    {

        if( rib != null && rib.length() > 0 )
        {
            rib = rib.replace( " ", "" );

            if( rib.length() != 23 )
            {
                return "Le RIB doit comporter 23 caractères (les espaces sont autorisés).";
            }

            // The first 21 characters are bank, branch and account; the last 2 are the key.
            String cle;
            try
            {
                cle = getCleRIB( rib.substring( 0, 21 ) );
            }
            catch( NumberFormatException e )
            {
                return "Le RIB contient des caractères non valides.";
            }

            if( !cle.equals( rib.substring( 21, 23 ) ) )
            {
                return "La clé RIB n'est pas valide";
            }
        }

        return null;
    }

    /**
     * Expects at least 21 characters; a character that is still not a digit after letter
     * replacement makes Integer.valueOf throw NumberFormatException.
     */
    public static String getCleRIB( String rib )
    {
        // Remplacement éventuel des lettres du RIB par des chiffres.
        rib = replaceLetters( rib );

        // Calcul par blocs de 7 chiffres
        int x = (Integer.valueOf( rib.substring( 0, 7 ) ).intValue() * 62
                + Integer.valueOf( rib.substring( 7, 14 ) ).intValue() * 34
                + Integer.valueOf( rib.substring( 14, 21 ) ).intValue() * 3) % 97;

        // The key ranges from 1 to 97.
        int cle = 97 - x;

        String ret = String.valueOf( cle );
        if( ret.length() == 1 )
        {
            ret = "0" + ret;
        }

        return ret;
    }

    public static String replaceLetters( String rib )
    {
        rib = rib.toUpperCase();
        String ret = "";
        for( int i = 0; i < rib.length(); i++ )
        {
            ret += replaceLetter( rib.charAt( i ) );
        }
        return ret;
    }

    public static char replaceLetter( char c )
    {
        switch( c )
        {
        case 'A':
        case 'J':
            return '1';
        case 'B':
        case 'K':
        case 'S':
            return '2';
        case 'C':
        case 'L':
        case 'T':
            return '3';
        case 'D':
        case 'M':
        case 'U':
            return '4';
        case 'E':
        case 'N':
        case 'V':
            return '5';
        case 'F':
        case 'O':
        case 'W':
            return '6';
        case 'G':
        case 'P':
        case 'X':
            return '7';
        case 'H':
        case 'Q':
        case 'Y':
            return '8';
        case 'I':
        case 'R':
        case 'Z':
            return '9';
        default:
            return c;
        }
    }

    public static String ribToIban( String rib )
    {
        rib = rib.replace( " ", "" );

        // The country code and a 00 key are appended at the end for the check computation, as an
        // IBAN check requires.
        String iban = rib + "FR00";
        // Each letter becomes two digits, for example "FR00" becomes "152700".
        iban = replaceIbanLetters( iban );
        // La clé est égale à 98 - le reste de la division par 97
        int k = 98 - modulo97( iban );

        String key = "";

        if( k < 10 )
        {
            key = "0" + k;
        }
        else
        {
            key = String.valueOf( k );
        }

        iban = "FR" + key + rib;
        return iban;
    }

    public static String replaceIbanLetters( String iban )
    {
        iban = iban.toUpperCase();
        String ret = "";
        for( int i = 0; i < iban.length(); i++ )
        {
            ret += replaceIbanLetter( iban.charAt( i ) );
        }
        return ret;
    }

    public static String replaceIbanLetter( char c )
    {
        int val = c;
        // Only uppercase A–Z (65–90) are converted; A gives "10" and Z gives "35".
        if( val >= 65 && val <= 90 )
        {
            return String.valueOf( val - 55 );
        }
        else
        {
            return String.valueOf( c );
        }
    }

    /**
     * Reduces a digit string chunk by chunk, so no value exceeds 9 digits. For example
     * "1234567890": 123456789 % 97 = 39, then "390" % 97 = 2.
     */
    public static int modulo97( String val )
    {
        if( val.length() <= 9 )
            return (int)(Long.valueOf( val ).longValue() % MODULUS);
        else
        {
            int mod = (int)(Long.valueOf( val.substring( 0, 9 ) ).longValue() % MODULUS);
            return modulo97( mod + val.substring( 9 ) );
        }

    }

    public static String ibanToRib( String iban )
    {
        iban = iban.replace( " ", "" );
        // Drops the country code and the two key digits.
        return iban.substring( 4 );
    }

    public static String ibanToBic( String iban )
    {
        String rib = ibanToRib( iban );
        return ribToBic( rib );
    }

    public static String ribToBic( String rib )
    {
        rib = rib.replace( " ", "" );

        // Bank code is characters 0–5 and branch code is 5–10, matching the BicParam index.
        String banque = rib.substring( 0, 5 );
        String guichet = rib.substring( 5, 10 );

        CClass iclass = CClass.get( BicCClass.BIC_PARAM_CLASS );
        CFilter f = new CFilter();
        f.add( iclass.getField( BicCClass.BANQUE_FIELD ), banque );
        f.add( iclass.getField( BicCClass.GUICHET_FIELD ), guichet );

        CObjectSet set = CSession.getInstance().query( iclass, f );
        set.dispose();
        return set.size() == 1 ? set.get( 0 ).getString( BicCClass.BIC_FIELD ) : null;
    }

    public static boolean isBicValid( String bic )
    {
        CClass iclass = CClass.get( BicCClass.BIC_PARAM_CLASS );
        CFilter f = new CFilter();
        f.add( iclass.getField( BicCClass.BIC_FIELD ), bic );

        CObjectSet set = CSession.getInstance().query( iclass, f );
        set.dispose();

        // True when at least one BicParam row carries this BIC.
        if( set.size() >= 1 )
            return true;
        else
            return false;
    }
}
