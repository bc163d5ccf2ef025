/*
 * Shows each object of a CObjectSet as a two-line HTML row in a borderless, scrollable list. Each
 * row has the name, then the detail name in small grey text. The chosen object goes to the
 * abstract objectSelected. setModel wraps the set in an inner list model, which registers as the
 * set's listener and turns its add, remove, change and reset events into Swing list events. The
 * selection can follow the mouse pointer, and an unconsumed click or selectCurrent passes on the
 * selected object. selectPrev and selectNext reuse the list's own selection actions, and the
 * selected row can draw a disclosure image at its right edge.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.event.CObjectSetListener;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.look.MinimalScrollBarUI;
import com.dormetor.util.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

abstract public class CDetailedListView extends JScrollPane{
    
    /**
     * Loaded once and shared by every instance through paintDisclosureImage.
     */
    static private Image disclosureImage = Resources.getImage("img/disclosure.png");

    private JList list;

    private CObjectSet model;
    
    private CObjectSetListener listener; 

    /**
     * Read by both renderers' paintComponent to decide whether the selected row draws the
     * disclosure image.
     */
    private boolean disclosureDisplayed = true; 
   
    /**
     * Gives every cell of the built-in renderer five pixels of padding on the left and right.
     */
    private Border cellBorder = new EmptyBorder(0, 5, 0, 5);
           
    /**
     * While null, the built-in renderer keeps the background DefaultListCellRenderer chose;
     * otherwise rows alternate between white and this color.
     */
    private Color alternateColor = null;
   
    
    public CDetailedListView() {
        this(true);
    }
    
    public CDetailedListView(boolean selectionFollowMouse) {
        
        // Must be assigned before setRowHeight below, which does nothing while list is null.
        list = new JList(){};
                        
        this.setRowHeight(40);            
        list.setVisibleRowCount(4);
        list.setSelectionBackground(Graphe.SELECTED_LIGHT_COLOR);
        setViewportView(list);
        this.setOpaque(false);
        this.setBorder(new EmptyBorder(0, 0, 0, 0));
        this.getVerticalScrollBar().setUI(new MinimalScrollBarUI());
        
        DefaultListCellRenderer renderer = createCellRenderer();
        list.setCellRenderer(renderer);
        list.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        if (selectionFollowMouse){
            list.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) { 
                    // locationToIndex returns the nearest row, so moving below the last row still
                    // selects the last row.
                    int index = list.locationToIndex(e.getPoint());
                    list.setSelectedIndex(index);            
                }      
             });
        }

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
            	// Uses the current selection rather than the clicked point, and ignores clicks
            	// that another listener already consumed.
            	if (!e.isConsumed() && list.getSelectedIndex() >= 0)
            		objectSelected(model.get(list.getSelectedIndex()));              	
            }
        });        
    }

    
    public void setRowHeight(int rowHeight){
        // A fixed height gives every row the same height without measuring cells; the constructor
        // uses 40.
        if (list != null) list.setFixedCellHeight(rowHeight);
    }
        
    /**
     * Subclasses may override this to supply another renderer; the constructor installs the result
     * once.
     */
    protected DefaultListCellRenderer createCellRenderer(){
        DefaultListCellRenderer renderer = new DefaultListCellRenderer() { 
            // Keeps the selection state of the cell just configured, because paintComponent has no
            // isSelected argument; the list configures each cell and then paints it.
            private boolean selected = false;
        
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel renderer = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);                                        
                renderer.setBorder(cellBorder);
                renderer.setFont(Graphe.TEXT_FONT);            
                renderer.setHorizontalTextPosition(SwingConstants.LEFT);
                CObject object = (CObject)value;
                // For example, name "Report" with detail "PDF" shows "Report" on the first line
                // and a small grey "PDF" below it.
                renderer.setText("<html>" + object.getName() + "<br/><font size='2' color=\"999999\">" + object.getDetailName() + "</font></html>");
                selected = isSelected;
                // With alternateColor set, row 0 is white, row 1 uses alternateColor, row 2 is
                // white again, and any selected row uses SELECTED_LIGHT_COLOR.
                if (alternateColor != null) this.setBackground(isSelected ? Graphe.SELECTED_LIGHT_COLOR : index%2==0 ? Color.white : alternateColor);
                return renderer;
            }

            @Override
            public void paintComponent(Graphics g) { 
                super.paintComponent(g);

                if (selected && disclosureDisplayed)
                    paintDisclosureImage(this, g);
            }         
        };       
        return renderer;
    }
    
    public void setAlternateCellBackground(Color color){
        alternateColor = color;
    }
         
    public CObjectSet getModel(){
        return model;
    }
    
    /**
     * Each call builds a new list model that registers itself on the given set; a null set shows
     * an empty list.
     */
    public void setModel(CObjectSet _model) {
        model = _model;        
        list.setModel(new CObjectSetListModel(_model));
    }

    /**
     * Same effect as a click, without the mouse; does nothing when no row is selected.
     */
    public void selectCurrent(){
        if (list.getSelectedIndex() >= 0)
            objectSelected(model.get(list.getSelectedIndex())); 
    }
    
    abstract public void objectSelected(CObject object);
                   
    public static void paintDisclosureImage(Component renderer, Graphics g){
        // Right-aligned 15 pixels from the edge and centred vertically: for a 300x40 cell and a
        // 10x16 image, x = 300-10-15 = 275 and y = (40-16)/2 = 12.
        g.drawImage(disclosureImage, renderer.getWidth()-disclosureImage.getWidth(null)-15, (renderer.getHeight()-disclosureImage.getHeight(null))/2, null);
    }
    
    public void setDisclosureDisplayed(boolean disclosureDisplayed){
        this.disclosureDisplayed = disclosureDisplayed;
    }
    
    public boolean isDisclosureDisplayed(){
        return disclosureDisplayed;
    }
    
    /**
     * Replaces the renderer installed from createCellRenderer.
     */
    public void setRenderer(ListCellRenderer renderer){
        list.setCellRenderer(renderer);
    }
    
    public void setSelectedIndex(int index){
        list.setSelectedIndex(index);
    }
    
    public void selectPrev(){
        // Runs the list's own registered action, so moving the selection follows the same rules as
        // the list's key bindings.
        Action action = list.getActionMap().get("selectPreviousRow");
        ActionEvent evt = new ActionEvent(list, ActionEvent.ACTION_FIRST, (String)action.getValue(Action.NAME)); 
        action.actionPerformed(evt);
    }

    public void selectNext() {
        Action action = list.getActionMap().get("selectNextRow");
        ActionEvent evt = new ActionEvent(list, ActionEvent.ACTION_FIRST, (String)action.getValue(Action.NAME)); 
        action.actionPerformed(evt);

    }

    /**
     * Renderer for use with setRenderer; it sets no border, font or alternating background, and it
     * reads disclosureDisplayed from the view it was given.
     */
    public static class DefaultDetailedListViewCellRenderer extends DefaultListCellRenderer {
        protected CDetailedListView listView;
        private boolean selected = false;
        
        public DefaultDetailedListViewCellRenderer(CDetailedListView _listView){
            listView = _listView;
        }
            
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);                        
            label.setHorizontalTextPosition(SwingConstants.LEFT);
            CObject object = (CObject)value;
            label.setText("<html>" + object.getName() + "<br/><font size='2' color=\"999999\">" + object.getDetailName() + "</font></html>");
            selected = isSelected;
            return label;
        }

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);        
            if (selected && listView.disclosureDisplayed)            
                CDetailedListView.paintDisclosureImage(this, g); 
        }
        
    }
    
    
    /**
     * Adapts a CObjectSet to the list: size and element reads go straight to the set, not to
     * DefaultListModel's own storage.
     */
    private class CObjectSetListModel extends DefaultListModel implements CObjectSetListener {
    
        private CObjectSet _model;
        
        public CObjectSetListModel(CObjectSet model) {
            _model = model;
            if (model != null) model.addListener(this);
        }         

        @Override
        public int getSize() {
            // A null set reports zero rows, so getElementAt is not called.
            return _model == null ? 0 : _model.size();
        }    

        @Override
        public Object getElementAt(int index) {
            return _model.get(index);                
        }

        @Override
        public void objectAdded(CObjectSetEvent e) {
            // Each set event covers one row, at e.getIndex().
            fireIntervalAdded(this, e.getIndex(), e.getIndex());
        }

        @Override
        public void objectRemoved(CObjectSetEvent e) {
            fireIntervalRemoved(this, e.getIndex(), e.getIndex());
        }

        @Override
        public void objectChanged(CObjectSetEvent e) {
            fireContentsChanged(this, e.getIndex(), e.getIndex());
        }

        @Override
        public void setChanged(CObjectSetEvent e) {
            // A whole-set change is reported from row 0 to Integer.MAX_VALUE, which covers every
            // row whatever the new size.
            fireContentsChanged(this, 0, Integer.MAX_VALUE);
        }
        
    }

    
   
}
