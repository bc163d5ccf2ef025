/*
 * Edits a RIB field while also editing its IBAN and BIC. The field's own value is the RIB string.
 * The IBAN and BIC are read from, and written to, the "iban" and "bic" fields of the object set by
 * setObject, so setObject must come before setValue or getValue. A two-segment switch (0 = RIB, 1
 * = IBAN) moves a CardLayout between the RIB panel and the IBAN panel. The RIB panel's convert
 * button checks the RIB with RibIbanUtilities.isRIBValid. When the RIB is valid, it fills the IBAN
 * panel from ribToIban and ribToBic and selects the IBAN segment.
 */
package com.dormetor.ext.paye.util;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.SegmentGroup;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.SmartTextField;
import com.dormetor.util.Resources;

import java.awt.CardLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class RibIbanFieldEditor extends JPanel implements CFieldView
{
    public static final String IBAN = "iban";
    public static final String BIC = "bic";

    private CObject object;
    
    /**
     * Segment indexes are set by the order of addSegment calls. The listener and setValue both
     * depend on 0 being RIB and 1 being IBAN.
     */
    private SegmentGroup ribIbanSwitch = new SegmentGroup()
    {
    };
    
    private IbanPanel ibanPanel;
    
    private RibPanel ribPanel;
    
    private boolean editable;
    
    public RibIbanFieldEditor( CField field )
    {
        ribIbanSwitch.setRadioMode( true );
        ribIbanSwitch.addSegment( "RIB" );
        ribIbanSwitch.addSegment( "IBAN" );
        
        ibanPanel = new IbanPanel();
        ribPanel = new RibPanel();
        
        // Panel de selection
        final JPanel panels = new JPanel();
        panels.setOpaque( false );
        final CardLayout panelsLayout = new CardLayout();
        panels.setLayout( panelsLayout );
        panels.add( ibanPanel, IBAN );
        // The card names "rib" and IBAN must match the names used in the listener below, or show
        // will not switch cards.
        panels.add( ribPanel, "rib" );
        panelsLayout.show( panels, "rib" );
        ribIbanSwitch.addChangeListener( new ChangeListener()
        {
            public void stateChanged( ChangeEvent e )
            {
                // Index 0 shows the RIB card. Any other index shows the IBAN card.
                panelsLayout.show( panels, ribIbanSwitch.getSelectedIndex() == 0 ? "rib" : IBAN );
            }
        });
        
        // Layout
        setOpaque( false );
        setLayout( new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5 ) );
        
        add( ribIbanSwitch );
        add( panels );
    }

    /**
     * The same flag goes to both panels. On the RIB panel it also shows or hides the convert
     * button.
     */
    public void setEditable( boolean editable )
    {
        this.editable = editable;
        
        ribPanel.setEditable( editable );
        ibanPanel.setEditable( editable );
    }

    /**
     * Reading the value also writes the IBAN and BIC text back into the bound object, so each
     * getValue updates those two fields as a side effect.
     */
    public Object getValue()
    {
        object.setValue( IBAN, ibanPanel.getText() );
        object.setValue( BIC, ibanPanel.bic.getText() );
        
        return ribPanel.getText();
    }

    /**
     * The RIB comes from the value itself, while the IBAN and BIC come from the bound object's
     * current values.
     */
    public void setValue( Object value )
    {        
        
        // rib
        ribPanel.setText( (String)value );
        
        // iban & bic
        ibanPanel.setText( object.getCurrentValueAsString( IBAN ) );
        // Next, the IBAN segment is selected whenever the object's iban value is non-null, even if
        // it is an empty string. Only a null iban leaves the RIB segment selected.
        ibanPanel.bic.setText( object.getCurrentValueAsString( BIC ) );
        
        // Panel iban ou rib?
        if( object.getCurrentValueAsString( IBAN ) != null )
            ribIbanSwitch.select( 1, true );
        else
            ribIbanSwitch.select( 0, true );
    }

    public void setObject( CObject object )
    {
        this.object = object;
    }

    /**
     * Uses the switch's baseline, so the whole editor lines up on the segment labels.
     */
    public int getBaseline( int w, int h )
    {
        return ribIbanSwitch.getBaseline( w, h );
    }

    public String getRib()
    {
        return ribPanel.getText();
    }
    
    public String getIban()
    {
        return ibanPanel.getText();
    }
    
    public String getBic()
    {
        return ibanPanel.bic.getText();
    }
    
    /**
     * Base panel for both cards: one text field laid out on the baseline. The subclasses add their
     * extra components after it.
     */
    private class VPanel extends JPanel
    {
        protected SmartTextField textField;

        VPanel()
        {
            super();
            
            setLayout( new JLayout(JLayout.HORIZONTAL, JLayout.BASELINE, 5 ) );
            
            textField = new SmartTextField( 25, 40 );
            
            setOpaque( false );
            add( textField );
        }
        
        public String getText()
        {
            return textField.getText(); 
        }
        
        public void setText( String text )
        {
            textField.setText( text );
        }
        
        public void setEditable( boolean editable )
        {
            textField.setEditable( editable );
        }
        
        public int getBaseline( int w, int h )
        {
            return textField.getBaseline( w, h );
        }
    }
    
    /**
     * Adds the BIC field after the IBAN text field, and extends setEditable so it covers both
     * fields.
     */
    private class IbanPanel extends VPanel
    {
        SmartTextField bic;
        
        public IbanPanel()
        {
            super();
            
            textField.setPlaceHolder( "IBAN" );
            textField.setColumns( 25 );
            
            bic = new SmartTextField( 8 );
            bic.setPlaceHolder( "BIC" );
            
            add( bic );
        }
        
        public void setEditable( boolean editable )
        {
            super.setEditable( editable );
            
            bic.setEditable( editable );
        }
    }
    
    /**
     * Adds a convert button after the RIB text field, and acts as that button's listener.
     */
    private class RibPanel extends VPanel implements ActionListener
    {
        JButton convert;
        
        public RibPanel()
        {
            super();
            
            textField.setPlaceHolder( "RIB" );

            Image img = UIUtilities.createGrayImage( 
                    Resources.getImage( "img/rib2iban.png" ), 0.3f );
            
            convert = new JButton( new ImageIcon( img ) );
            convert.setToolTipText( "Convertir le RIB en IBAN/BIC" );
            UIUtilities.configureButton( convert );

            convert.addActionListener( this );

            add( convert );
        }

        public void setEditable( boolean editable )
        {
            super.setEditable( editable );
            
            // The button is visible only in edit mode, so a read-only editor cannot overwrite the
            // IBAN and BIC.
            convert.setVisible( editable );
        }
        
        /**
         * There are three outcomes. An empty or all-space RIB shows a "not filled in" toast. A
         * non-null error from isRIBValid is shown as a toast; isRIBValid strips spaces, then
         * requires 23 characters, all digits or letters, and a key in the last two characters.
         * Only a valid RIB fills in the IBAN and BIC.
         */
        public void actionPerformed( ActionEvent e )
        {
            String rib = getRib();
            // isRIBValid returns null for null or empty input, so the separate blank check below
            // is what catches an empty RIB.
            String error = RibIbanUtilities.isRIBValid( rib );
            if( rib == null || rib.trim().length() == 0 )
                Dialogs.toaster( this, "Le RIB n'est pas renseigné" );
            else if( error != null )
                Dialogs.toaster( this, error );
            else
            {
                // Génération des champs
                String iban = RibIbanUtilities.ribToIban(rib);
                // ribToBic gives a BIC only when exactly one BicParam row matches the bank and
                // branch codes. Otherwise it returns null.
                String bic = RibIbanUtilities.ribToBic(rib);
                ibanPanel.textField.setText( iban );
                ibanPanel.bic.setText( bic );
                // Selects the IBAN segment so the generated values are displayed.
                ribIbanSwitch.select( 1, true );
            }
        }
    }
}
