/*
 * Renders one account object as a row made of a coloured strip, the account number and its name,
 * and serves both list and table cells. The table path reads the row's object from the table model
 * and hands it to the list path, which sets every part of this one shared panel. The list path
 * also records whether the cell is selected, and paintComponent reads that flag to draw a
 * disclosure image. updateUI refreshes the fonts and the fixed number width, so number columns
 * line up across rows.
 */
package com.dormetor.compta.ui;

import com.dormetor.compta.M;
import com.dormetor.compta.OmniCompta;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.view.CClassTableModel;
import com.dormetor.kit.view.CDetailedListView;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class CompteRenderer extends JPanel implements ListCellRenderer, TableCellRenderer
{
    private JPanel colorPanel;
    private JLabel numeroLabel;
    private JLabel nomLabel;
    Font plainFont ;
    Font boldFont ;
    private boolean selected = false ;
    private int numeroWidth ;
    /**
     * The closing updateUI call refreshes both fonts and numeroWidth after the labels are added,
     * since the number label's preferred size reads numeroWidth.
     */
    public CompteRenderer()
    {
        colorPanel = new JPanel();
        colorPanel.setPreferredSize(new Dimension(4,12));
        colorPanel.setBackground(Color.red);
        colorPanel.setBorder(new EmptyBorder(2,0,2,0));
        
        // Preferred width is forced to numeroWidth, the width of "0000000" in the bold font, so
        // names start at the same x whether the number is "6" or "601100".
        numeroLabel = new JLabel("1") {
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                d.width = numeroWidth ;
                return d ;
            }
        };
        nomLabel = new JLabel("compte");
        
        plainFont = Graphe.TEXT_FONT ;
        boldFont = Graphe.TEXT_BOLD_FONT ;
        setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5));
        setBorder(new EmptyBorder(0, 5,0,5));
        add(colorPanel,Integer.valueOf(JLayout.EXPAND));
        add(numeroLabel);
        add(nomLabel,Float.valueOf(JLayout.FILL));
        updateUI();
    }

    /**
     * The same panel is returned for every cell, so each call must set the background, strip,
     * texts and fonts again, or values from the previous row would show through.
     */
    public Component getListCellRendererComponent(
        JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean cellHasFocus)
    {
        selected = isSelected ;
        CObject compte = (CObject)value;
        Color color = ComptaUtils.getCompteColor(compte);
        // A one-character number marks a class account: "6" gets a background lightened from its
        // account colour by 120, while "601" gets white or ALTERNATE_COLOR by index parity.
        // Selection overrides both.
        boolean isCompteClasse = compte.getString("numero").length() == 1 ;
        setBackground(isSelected ? Graphe.SELECTED_LIGHT_COLOR : isCompteClasse? UIUtilities.getLightColor(color,120) : index % 2 == 0 ? Color.white : OmniCompta.ALTERNATE_COLOR );
        // Accounts of type regroupement are drawn in bold for both the number and the name.
        boolean isGroup = compte.getEnum("type").getId().equals(M.Compte.ENUM_REGROUPEMENT.getId());

        // With no colour the strip turns transparent, so the row background shows in its place.
        if (color != null) {
            colorPanel.setOpaque(true);
            colorPanel.setBackground(color);
        } else {
            colorPanel.setOpaque(false);
        }

        numeroLabel.setText(compte.getFormattedValue("numero"));
        numeroLabel.setFont(isGroup ? boldFont : plainFont);
        nomLabel.setText(compte.getFormattedValue("intitule"));
        nomLabel.setFont(isGroup ? boldFont : plainFont);
        
        return this;
    }
    /**
     * The cell value is ignored; the object is read from the model by row, and the model must be a
     * CClassTableModel for the cast. The list is passed as null, and the row index drives the
     * alternating colour.
     */
    public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        CObject object =  ((com.dormetor.kit.view.CClassTableModel)table.getModel()).getObject(row);
        return getListCellRendererComponent(null,object,row,isSelected,hasFocus);
    }
    /**
     * Fonts are fetched again after a look-and-feel change, and the number width is measured
     * against the new bold font.
     */
    public void updateUI() {
        super.updateUI();
        plainFont = Graphe.TEXT_FONT ;
        boldFont = Graphe.TEXT_BOLD_FONT ;
        
        numeroWidth = SwingUtilities.computeStringWidth(getFontMetrics(boldFont),"0000000");
    }
    
    /**
     * selected holds the state from the latest render call, which is the cell being painted.
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g) ;
        if (selected) CDetailedListView.paintDisclosureImage(this,g);
    }
}
