/*
 * Numeric text fields that turn typed text into Integer, Double or Float values through a
 * pluggable NumberFieldFormat, and show stored values back through the same format.
 * SmartNumberField holds the format. On commitOrRevert it parses the edited text, stores the
 * result in the value inherited from SmartTextField and rewrites the text, so the display shows
 * what was stored. DoubleFieldFormat uses ',' as the decimal separator and '.' for grouping, and
 * evaluates arithmetic such as "2,5*2" with a shared script engine before parsing.
 * SmartIntegerField and SmartDoubleField each create their own format and add typed getters and
 * setters; main opens a small demo window.
 */
package com.dormetor.ui.look;

import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.KeyboardModeManager;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Log;
import com.dormetor.util.Utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.JButton;
import javax.swing.JFrame;

public abstract class SmartNumberField extends SmartTextField
{
    private NumberFieldFormat format;

    /**
     * The format is fixed for the life of the field. The subclasses below create a new instance
     * per field, so a decimal count set on one double field does not affect another. super(10)
     * gives ten columns, which the subclasses then override with setColumns.
     */
    protected SmartNumberField(NumberFieldFormat format)
    {
        super(10);
        this.format = format;
        
    }
    
    @Override
    protected String format(Object val)
    {
        // Null means "no value" and renders as null text without reaching the format.
        if (val == null)
            return null;
        return format.format(val);
    }
    
    /**
     * Commits the edited text. Null or empty text clears the value, parsable text replaces it, and
     * unparsable text is dropped by re-rendering the previous value.
     */
    @Override
    public void commitOrRevert()
    {
        String text = getTextImpl();
        if (text == null || text.length() == 0)
            updateValue(null);
        else
        {
            try
            {
                Object newValue = format.parseObject(text);
                updateValue(newValue);
            }
            catch (ParseException ex)
            {
                // On a parse failure the old value is written back through updateValue, which also
                // replaces the rejected text with its formatted form: typing "abc" over 12 brings
                // back "12".
                updateValue(value);
            }                
        }
        // Cleared after every outcome, so the field no longer counts as having pending edits.
        edited = false;
    }
    
    /**
     * Sets the value and the text together so they never disagree. The text is the formatted
     * value, so "3,14159" committed in a two-decimal double field is stored as 3.14159 but shown
     * as "3,14".
     */
    private void updateValue(Object nvalue)
    {
        value = nvalue;
        setTextImpl(value == null ? null : format(value));
    }
    
    public NumberFieldFormat getNumberFieldFormat()
    {
        return format;
    }    
    
    /**
     * @return true si le texte est null, sinon le résultat de format.isValid(txt)
     */
    public boolean isValid(String txt)
    {
        if (txt == null)
            return true;
        return format.isValid(txt);
    }
    
    /**
     * Contract between a field and its number format: parseObject turns text into a value or
     * throws ParseException, format renders a value, and isValid screens characters only.
     */
    public interface NumberFieldFormat
    {
        Object parseObject(String str) throws ParseException;
        String format(Object o);
        boolean isValid(String str);
    }
    
    public static class IntegerFieldFormat implements NumberFieldFormat
    {
        private NumberFormat intFormat;
        
        public IntegerFieldFormat()
        {
            intFormat = NumberFormat.getIntegerInstance();
            intFormat.setGroupingUsed(false);
        }
        
        @Override
        public Object parseObject(String str) throws ParseException
        {
            // Format.parseObject(String) needs only a parsable prefix, so trailing text is ignored
            // and "12abc" yields 12.
            Number num = (Number)intFormat.parseObject(str);
            // Values that do not fit in an int are rejected rather than narrowed.
            if (num != null && (!(num instanceof Long) || num.longValue() != num.intValue()))
                throw new ParseException(str, 0);
            // At this point num is a Long within int range. "3000000000" parses to a Long whose
            // intValue differs and is rejected, and a number too large for a long comes back as a
            // Double and is rejected too.
            Long val = (Long)num;
            return val == null ? null : Integer.valueOf(val.intValue());
        }
        
        @Override
        public String format(Object obj)
        {
            return intFormat.format(obj);
        }
        
        @Override
        public boolean isValid(String text)
        {
            // Accepts digits and signs in any position, so "1-2" and the empty string both pass;
            // the structure is left to parseObject.
            for (int i = text.length() - 1; i >= 0; i--)
            {
                char c = text.charAt(i);
                if (!Character.isDigit(c) && c != '-' && c != '+')
                    return false;
            }
            return true;
        }
    }
    
    public static class DoubleFieldFormat implements NumberFieldFormat
    {
        private DecimalFormat doubleFormat;
        /**
         * Nombre de décimales.
         */
        private int numDecimals;
        /**
         * One engine shared by every DoubleFieldFormat, created once when the class loads and used
         * only for texts that contain operators.
         */
        static ScriptEngine engine;
        
        
        
        static
        {
            ScriptEngineManager mgr = new ScriptEngineManager();
            engine = mgr.getEngineByName("JavaScript");
        }
        
        public DoubleFieldFormat()
        {
            // The separators are fixed rather than taken from the locale: ',' is the decimal
            // separator and '.' groups thousands, so 1234.5 displays as "1.234,50" with two
            // decimals.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator(',');
            symbols.setGroupingSeparator('.');
            doubleFormat = new DecimalFormat ("#,##0.###;-#,##0.###", symbols)
            {
                // Normalises the text before the real parse. When both '.' and ',' are present,
                // the dots are grouping marks and are dropped ("1.234,5" becomes "1234,5"). Text
                // with an operator is evaluated as an expression. Any remaining '.' is then turned
                // into ',', so a lone dot counts as the decimal separator: "1.234" parses as
                // 1.234, not 1234.
                @Override
                public Number parse(String text, ParsePosition pos)
                {
                    // si . et , sont présents, les . sont des séparateurs de milliers : on les retire
                    if (text != null && text.indexOf('.') != -1 && text.indexOf(',') != -1)
                    {
                        text = text.replace(".", "");
                    }
                    // Only text made of digits, separators, signs, operators and parentheses
                    // reaches the engine. A leading minus counts as an operator, so "-3" is
                    // evaluated too.
                    if (hasOperators(text) && isValid(text))
                    {
                        try
                        {
                            // The engine expects '.' as the decimal point, so "2,5*2" is evaluated
                            // as "2.5*2". The result is turned back into text and parsed below
                            // like typed input.
                            Object ev = engine.eval(text.replace(",", "."));
                            text = String.valueOf(ev);
                        }
                        catch (ScriptException e)
                        {
                            // If evaluation fails, the text is rejected.
                            Log.warning("unable to evaluate "+text);
                            // Returning null with the parse index left at the start makes
                            // Format.parseObject throw ParseException, which commitOrRevert turns
                            // into a revert.
                            pos.setErrorIndex(pos.getIndex());
                            return null;
                        }

                    }
                    
                    // on se remet au format local car sinon parsage error
                    Number v = super.parse(text.replace(".", ","), pos);
                    // Always yields a Double, even where DecimalFormat would return a Long for a
                    // whole number such as "5", so the cast in parseObject holds.
                    return v != null ? Double.valueOf(v.doubleValue()) : null;
                };
            };
            doubleFormat.setGroupingUsed(true);
            setNumDecimals(2);
            doubleFormat.setGroupingSize(3);
            doubleFormat.setDecimalFormatSymbols(symbols);
                        
            
        }
        
        /**
         * True if the text contains any of + - * / ( ). The parser uses this to decide whether the
         * text goes to the script engine.
         */
        public boolean hasOperators(String text)
        {
            for (int i=text.length()-1;i>=0;i--)
            {
                char c = text.charAt(i);
                if (c == '+' || c == '-' || c == '/' || c == '*' || c=='(' || c==')')
                    return true;
            }
            return false;
        }
        
        
        @Override
        public boolean isValid(String text)
        {
            // Whitelist of characters accepted as number or expression text. Whitespace and
            // letters are rejected; the empty string passes.
            for (int i=text.length()-1;i>=0;i--)
            {
                char c = text.charAt(i);
                if (!Character.isDigit(c) && c != ',' && c != '-' && c != '.' && c != '+' && c != '/' && c != '*' && c != '(' && c != ')')
                    return false;
            }
            return true;
        }
        
        @Override
        public Object parseObject(String str) throws ParseException
        {
            // Goes through the overridden parse above, so separator normalisation and expression
            // evaluation apply here.
            return (Double)doubleFormat.parseObject(str);
        }
        
        @Override
        public String format(Object obj)
        {
            // Doubles are rounded to numDecimals before formatting; values of other types are
            // formatted as they are.
            if (obj instanceof Double)
                obj = Utilities.round(((Double)obj).doubleValue(), numDecimals);
            return doubleFormat.format(obj);
        }

        public int getNumDecimals()
        {
            return numDecimals;
        }

        /**
         * Minimum and maximum fraction digits are set to the same count, so the output always
         * shows exactly that many decimals: with 2, the value 3 renders as "3,00".
         */
        public void setNumDecimals(int decimals)
        {
            numDecimals = decimals;
            doubleFormat.setMaximumFractionDigits(decimals);
            doubleFormat.setMinimumFractionDigits(decimals);
        }
    }
    
    public static class FloatFieldFormat extends DoubleFieldFormat
    {
        public Object parseObject(String str) throws ParseException
        {            
            // Parsed as a Double with the same rules, then narrowed to float.
            Double d = (Double)super.parseObject(str);
            return d.floatValue();
        }
    }
    
    public static class SmartIntegerField extends SmartNumberField
    {
        public SmartIntegerField()
        {
            this(10);
        }
        public SmartIntegerField(int cols)
        {
            this(cols, false);
        }
        public SmartIntegerField(int cols, boolean borderVisible)
        {
            super(new IntegerFieldFormat());
            setColumns(cols);
            setBorderVisible(borderVisible);
        }
        
        public Integer getInt()
        {
            return (Integer) getValue();
        }
        /**
         * @param value peut etre null
         */
        public void setInt(Integer value)
        {
            setValue(value);
        }
    }

    public static class SmartDoubleField extends SmartNumberField
    {
        public SmartDoubleField()
        {
            this(12);
        }
        
        public SmartDoubleField(int cols)
        {
            this(cols, false);
        }

        public SmartDoubleField(int cols, boolean borderVisible)
        {
            super(new DoubleFieldFormat());
            setColumns(cols);
            setBorderVisible(borderVisible);
        }

        /**
         * The stored value keeps full parse precision, because only the display is rounded. It is
         * therefore rounded here to the current decimal count: 3.14159 with two decimals returns
         * 3.14.
         */
        public Double getDouble()
        {
            Double stored = (Double)getValue();
            return stored != null ? Double.valueOf(Utilities.round(stored.doubleValue(), ((DoubleFieldFormat)getNumberFieldFormat()).getNumDecimals())) : null;
        }


        /**
         * @param value peut etre null
         */
        public void setDouble(Double value)
        {
            // Rounded before storing, so the stored value matches the displayed text.
            Double rounded = value != null ? Double.valueOf(Utilities.round(value.doubleValue(), ((DoubleFieldFormat)getNumberFieldFormat()).getNumDecimals())) : null;            
            setValue(rounded);
        }

        /**
         * Changes the decimal count of this field's own format. This affects later formatting and
         * the rounding in getDouble and setDouble.
         */
        public void setNumDecimals(int decimals)
        {
            ((DoubleFieldFormat)getNumberFieldFormat()).setNumDecimals(decimals);
        }
    }
    
    public static void main(String[] args)
    {    
        // Demo: switches the keyboard mode to INSERT, then shows a plain text field, a double
        // field, an integer field and a button that prints their current values.
        UIUtilities.getKeyboardModeManager().setMode(KeyboardModeManager.KeyboardMode.INSERT);
        final SmartTextField field0 = new SmartTextField(10);
        final SmartDoubleField field1 = new SmartDoubleField();
        field1.setValue(0.0);
        final SmartIntegerField field2 = new SmartIntegerField();

        JButton b = new JButton("valeurs");
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                System.out.println("field1="+field0.getText());
                System.out.println("field1="+field1.getDouble());
                System.out.println("field2="+field2.getInt());
            }
            
        });
        FieldPanel2 p = new FieldPanel2();        
        p.addField("texte", field0);
        p.addField("double", field1);
        p.addField("entier", field2);
        p.addComponent(b);
        
        JFrame frame = new JFrame();
        frame.getContentPane().add(p);
        frame.pack();
        frame.setVisible(true);
    }
}
