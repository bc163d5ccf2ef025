/*
 * Shows one analytic entry as a three-column row. The left column holds the analytic account as a
 * title, then the date and the type; the centre holds the label, the journal and the general
 * account; the right holds a single amount with a debit or credit icon. setEcriture fills every
 * label from the object's formatted values and shows only one of the two amounts. The amount
 * labels have a cached fixed width, so amounts line up from row to row.
 */
package com.dormetor.compta.ui;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.util.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class EcritureAnalytiqueView extends JPanel
{
    private JLabel compteAnalytique = new CLabel(CLabel.CLabelStyle.TITLE);
    private JLabel journal = new CLabel();
    private JLabel compte ;
    private JLabel date ;
    private JLabel libelle ;
    private JLabel debit;
    private JLabel credit;
    private JLabel type ;
        
    public EcritureAnalytiqueView()
    {
        journal.setFont(journal.getFont().deriveFont(Font.PLAIN));
        journal.setForeground(Color.gray);
        compte = new CLabel();
        compte.setFont(compte.getFont().deriveFont(Font.PLAIN));
        compte.setForeground(Color.gray);
        date = new CLabel();
        date.setFont(date.getFont().deriveFont(Font.PLAIN));
        libelle = new CLabel(CLabel.CLabelStyle.TITLE);
        debit = new MontantLabel(Resources.getIcon("img/debit.png"));
        credit = new MontantLabel(Resources.getIcon("img/credit.png"));
        type = new CLabel();
        type.setFont(date.getFont().deriveFont(Font.PLAIN));
        type.setForeground(Color.gray);
        
        
        // The width is fixed at fifteen times the title font size, e.g. 13 pt gives 195 px, so the
        // centre column starts at the same x in every row whatever the left texts are.
        JPanel leftPanel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT)) {
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                int fsize = Graphe.TITLE_FONT.getSize();
                d.width = fsize * 15;
                return d ;
            }
        };
        leftPanel.setOpaque(false);
        leftPanel.add(compteAnalytique);
        leftPanel.add(date);
        leftPanel.add(type);
        JPanel centerPanel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT));
        centerPanel.setOpaque(false);
        centerPanel.add(libelle);
        centerPanel.add(journal);
        centerPanel.add(compte);
        JPanel rightPanel = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER));
        rightPanel.setOpaque(false);
        rightPanel.setBorder(new EmptyBorder(0,0,0,10));
        rightPanel.add(debit);
        rightPanel.add(credit);

        // The centre column takes the spare width, and the amount column is centred vertically
        // against the top-aligned text columns.
        setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.TOP, 10));
        setBorder(new EmptyBorder(5,5,5,15));
        setOpaque(false);
        add(leftPanel);
        add(centerPanel,Float.valueOf(JLayout.FILL));
        add(rightPanel,Integer.valueOf(JLayout.CENTER));
    }
        
    /**
     * The object must provide libelle, dateEcriture, compteAnalytiqueId, compteId, journalId,
     * type, debit and credit, each shown through its formatted value.
     */
    public void setEcriture(CObject ecriture) 
    {
        libelle.setText(ecriture.getFormattedValue("libelle"));
        date.setText(ecriture.getFormattedValue("dateEcriture"));
        
        compteAnalytique.setText(ecriture.getFormattedValue("compteAnalytiqueId"));
        compte.setText(ecriture.getFormattedValue("compteId"));
        journal.setText(ecriture.getFormattedValue("journalId"));
        type.setText(ecriture.getFormattedValue("type"));
        
        // Any non-zero debit selects the debit label; otherwise the credit label is shown. For
        // example, debit 0 and credit 150 display only the credit amount with its icon.
        boolean isDebit = ecriture.getDoubleNotNull("debit") != 0 ;
        
        debit.setText(ecriture.getFormattedValue("debit"));
        credit.setText(ecriture.getFormattedValue("credit"));
        
        debit.setVisible(isDebit);
        credit.setVisible(!isDebit);
    }
    /**
     * Amount label whose preferred width is cached in width, with -1 meaning not yet measured.
     */
    private class MontantLabel extends CLabel {
        private int width = -1 ;
        public MontantLabel (Icon icon) {
            super(null,icon,CLabel.CLabelStyle.LABEL);
            setHorizontalAlignment(CLabel.RIGHT);
        }
        /**
         * A look-and-feel change can alter the font, so the cached width is dropped and measured
         * again.
         */
        public void updateUI() {
            super.updateUI();
            width = -1 ;
            maybeComputeWidth();
        }
        private void maybeComputeWidth() {
            // The width is that of "000.000.000,00" in the current font, plus the icon gap and the
            // icon width, so amounts up to hundreds of millions fit.
            if (width == -1) width = getFontMetrics(getFont()).stringWidth("000.000.000,00") + getIconTextGap() + getIcon().getIconWidth();
        }
        /**
         * Height comes from the label itself; only the width is replaced by the cached value.
         */
        public Dimension getPreferredSize() {
            maybeComputeWidth();
            Dimension d = super.getPreferredSize();
            d.width = width ;
            return d;
        }
    }
}
