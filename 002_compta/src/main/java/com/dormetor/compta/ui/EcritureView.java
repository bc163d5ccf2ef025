/*
 * Displays an accounting entry as a summary card. The left column shows the journal name and the
 * date, with the due date added when it falls on another day. The centre shows the label above one
 * LigneView per line. The right column shows the piece thumbnails and the piece reference, and a
 * disclosure arrow appears at the far right. setEcriture clears the lines panel and rebuilds it on
 * every call. Each LigneView shows an account number, the account name followed by a dotted
 * leader, then the amount and a debit or credit icon.
 */
package com.dormetor.compta.ui;

import com.dormetor.compta.ui.editor.PiecesEcritureFieldEditor;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.ActionsView;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.basic.BasicPanelUI;

public class EcritureView extends JPanel
{
    private CLabel journal ;
    private JLabel date ;
    private JLabel libelle ;
    private JLabel imagePiece ;
    private PiecesEcritureFieldEditor piecesEditor;
    private JPanel lignesPanel ;
    private JLabel piece ;
    private JPanel centerPanel;
    private Icon disclosureIcon ;
    private Icon emptyIcon ;
    private JLabel disclosureLabel;
    
    /**
     * The disclosure label stays in place and only its icon changes, to either the disclosure icon
     * or an empty icon built from it by UIUtilities.createEmptyIcon.
     */
    public void setDisclosureVisible(boolean visible) {
        disclosureLabel.setIcon(visible ? disclosureIcon : emptyIcon);
    }
    public Dimension getPreferredSize() {
        return super.getPreferredSize();
    }
    public void updateUI() {
        super.updateUI();
    }
    public EcritureView()
    {
        setUI(new BasicPanelUI());
        journal = new CLabel(CLabel.CLabelStyle.TITLE);
        journal.setOpaque(false);
        date = new CLabel();
        date.setFont(date.getFont().deriveFont(Font.PLAIN));
        date.setForeground(Color.gray);
        libelle = new CLabel(CLabel.CLabelStyle.TITLE);
        imagePiece = new JLabel();
        imagePiece.setBorder(new CompoundBorder(Graphe.BIG_SHADOW_BORDER,new MatteBorder(2,2,2,2,Color.WHITE)));
        
        // The editor is built on the "pieces" field of the Ecriture class with 60-pixel
        // thumbnails, and only its images panel is added to the card.
        piecesEditor = new PiecesEcritureFieldEditor(CClass.get("Ecriture").getField("pieces"));
        piecesEditor.setThumbSize(60);
        piece = new CLabel();
        piece.setFont(piece.getFont().deriveFont(Font.PLAIN));
        
        lignesPanel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.EXPAND));
        lignesPanel.setOpaque(false);
        lignesPanel.setBorder(new EmptyBorder(0,10,0,0));
        // Same fixed width as elsewhere: fifteen times the title font size, so centre columns
        // align between cards.
        JPanel leftPanel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT)) {
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                int fsize = Graphe.TITLE_FONT.getSize();
                d.width = fsize * 15;
                return d ;
            }
        };
        leftPanel.setOpaque(false);
        leftPanel.add(journal);
        leftPanel.add(date);
        centerPanel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT));
        centerPanel.setOpaque(false);
        centerPanel.add(libelle);
        centerPanel.add(lignesPanel);
        
        JPanel rightPanel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.RIGHT));
        rightPanel.setOpaque(false);
        rightPanel.setBorder(new EmptyBorder(0,0,0,10));
        rightPanel.add(piecesEditor.getImagesPanel());
        rightPanel.add(piece);
        disclosureIcon = Resources.getIcon("img/disclosure.png");
        emptyIcon = UIUtilities.createEmptyIcon(disclosureIcon);
        disclosureLabel = new JLabel();
        setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.TOP, 10));
        setBorder(ActionsView.BUTTON_BORDER);
        setOpaque(false);
        add(leftPanel);
        add(centerPanel,Float.valueOf(JLayout.FILL));
        add(rightPanel,Integer.valueOf(JLayout.CENTER));
        add(disclosureLabel,Integer.valueOf(JLayout.CENTER));

    }
    
    /**
     * Invalidates the card and its inner panels because the number of line rows may differ from
     * the previous entry.
     */
    public void setEcriture(CObject ecriture) 
    {
        invalidate();
        lignesPanel.invalidate();
        centerPanel.invalidate();
        
        Date edate = (Date)ecriture.getCurrentValue("date");
        String dateStr = Utilities.format(edate);

        Date echeance = (Date)ecriture.getCurrentValue("echeance");
        // The due date is appended only when present and on a different day from the entry date,
        // e.g. an entry on the 3rd due on the 31st shows both dates, while a due date on the 3rd
        // adds nothing.
        if (echeance != null && !Utilities.isSameDay(edate,echeance)) {
            dateStr += " (ech. "+Utilities.format(echeance)+")";
        }
        
        // journalId must hold a non-null object, since its name is read directly.
        journal.setText(((CObject)ecriture.getCurrentValue("journalId")).getName());
        date.setText(dateStr);
        libelle.setText((String)ecriture.getCurrentValue("libelle"));
        piece.setText((String)ecriture.getCurrentValue("piece"));
        // Old line views are discarded and a new LigneView is created for each line in the set's
        // iteration order.
        lignesPanel.removeAll();
        CObjectSet lignes = (CObjectSet)ecriture.getCurrentValue("lignes");
        
        for(CObject ligne : lignes) {
            
            LigneView lv = new LigneView();
            lv.setLigne(ligne);
            lignesPanel.add(lv);
        }
    }
    public static class LigneView extends JPanel {
        static private Icon debitIcon = Resources.getIcon("img/debit.png");
        static private Icon creditIcon = Resources.getIcon("img/credit.png");
        
        /**
         * The account number column is five times the text font size wide, so account names start
         * at the same x on every line.
         */
        private JLabel noCompte = new CLabel() {
            public Dimension getPreferredSize ()  {
                Dimension d = super.getPreferredSize();
                d.width = Graphe.TEXT_FONT.getSize() * 5;
                return d;
            }
        };
        private JLabel compte ;
        private JLabel montant ;
        private JLabel creditDebit ;         
        /**
         * Each line is thirty times the text font size wide, e.g. 12 pt gives 360 px, whatever its
         * content.
         */
        public Dimension getPreferredSize () {
            Dimension d = super.getPreferredSize();
            int fsize = Graphe.TEXT_FONT.getSize();
            d.width = 30 * fsize ;
            return d ;
        }
      
        public LigneView() {
            noCompte.setForeground(Color.gray);
            compte = new CLabel() {
                // Dotted leader line from the end of the text to the right edge
                public void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    Graphics2D g2 = (Graphics2D)g;
                    float[] dashPattern = { 2, 2 };
                    g2.setStroke(new BasicStroke(2,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10.0f,dashPattern,0));
                    g2.setColor(new Color(0x99,0x99,0x99));
                    // The dashes start 3 px after the measured text and run along the text
                    // baseline to the label's full width, filling the space the FILL constraint
                    // gives this label.
                    int textWidth= SwingUtilities.computeStringWidth(getFontMetrics(getFont()),getText());
                    int baseline = getBaseline(getWidth(),getHeight());
                    g2.drawLine(textWidth + 3,baseline,getBounds().width,baseline);
                }
            };
            compte.setForeground(Color.gray);
            compte.setFont(compte.getFont().deriveFont(Font.PLAIN));
            montant = new CLabel();
            montant.setForeground(Color.gray);
            creditDebit = new CLabel();
            creditDebit.setForeground(Color.gray);
        
            // Baseline alignment keeps the number, name and amount on one text line even though
            // their fonts differ.
            setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.BASELINE, 5));
            setOpaque(false);
            add(noCompte);
            add(compte,Float.valueOf(JLayout.FILL));
            add(montant);
            add(creditDebit,Integer.valueOf(JLayout.CENTER));
        }
        /**
         * A line with no account shows an empty number and an empty name. A non-null credit is
         * displayed with the credit icon; otherwise the debit is displayed with the debit icon,
         * e.g. debit 50 with a null credit shows 50 with the debit icon.
         */
        public void setLigne(CObject ligne) {
            CObject c = (CObject)ligne.getCurrentValue("compteId");
            if (c == null) System.out.println("xx");
            noCompte.setText(c == null ? "" : c.getCurrentDisplayValue("numero"));
            compte.setText(c == null ? "" : c.getCurrentDisplayValue("intitule"));
            Double credit = (Double)ligne.getCurrentValue("credit");
            Double debit = (Double)ligne.getCurrentValue("debit");
            montant.setText(Utilities.format2(credit == null ? debit : credit));
            creditDebit.setIcon(credit == null ? debitIcon : creditIcon);
        }
      
    }
}
