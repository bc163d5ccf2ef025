/*
 * Generates quote references from the first Societe record, whose dernierDevis counter gives the
 * next number and whose schemaNumeroDevis pattern gives the text. getCreateId only previews the
 * next reference. getNextId increments the counter, writes it to the quote's numero and saves the
 * Societe through the session. buildId fills {numero}, or {numero%N}, where N sets a minimum
 * width.
 */
package com.dormetor.compta.misc;

import com.dormetor.kit.model.CIdGenerator;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;

import java.text.NumberFormat;

public class DevisReferenceGenerator implements CIdGenerator {
     public boolean isMutable(){
        return false;
    }
    public Object getCreateId(CObject object){
        CObject societe = getSociete();
        // Reads the stored counter without changing it, so repeated calls return the same preview.
        Integer count = societe.getInt("dernierDevis");
        count++;
        return buildId(societe.getString("schemaNumeroDevis"), count);
    }
    public Object getNextId(CSession session, CObject object){
        CObject societe = getSociete();
        Integer count = (Integer)societe.getCurrentValue("dernierDevis");
        count++;
        societe.setValue("dernierDevis", count);
        object.setValue("numero", count);
        // Saving the counter immediately is what makes the next call produce a new number.
        session.update(societe);
        return buildId(societe.getString("schemaNumeroDevis"), count);
    }

    private static String buildId(String pattern, int num){
        // With no pattern, the reference is just the number, so 12 gives "12".
        if (pattern == null)
            return String.valueOf(num);
        pattern = ComptaUtils.substitute(pattern,false);
        if (pattern.contains("{numero}"))
            pattern = pattern.replace("{numero}", String.valueOf(num));
        if (pattern.contains("{numero%")){
            int index = pattern.indexOf("{numero%");
            System.out.println("index = "+index+" pattern="+pattern);
            // Only the single character after % is read as the width, so {numero%3} gives 3 and
            // widths above 9 cannot be written.
            int len = Integer.parseInt(pattern.substring(index + 8, index + 9));
            NumberFormat f = NumberFormat.getIntegerInstance();
            f.setGroupingUsed(false);
            f.setMinimumIntegerDigits(len);
            // Pads to at least len digits. With a width of 3, 3 gives "003" and 1234
            // gives "1234".
            f.setMaximumIntegerDigits(Integer.MAX_VALUE);
            f.format(num);
            pattern = pattern.replace("{numero%"+len+"}", f.format(num));
        }
        return pattern;

    }

    private CObject getSociete(){
        // Uses the first Societe returned by the query and assumes at least one exists.
        return CSession.getInstance().query("Societe").get(0);
    }

    public static void main(String[] args) {
        String f = "F-{annee}-{mois}-{numero%3}";
        System.out.println("format de '"+f+"' = "+buildId(f, 3));
    }
}
