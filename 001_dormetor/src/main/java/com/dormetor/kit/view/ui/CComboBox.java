/*
 * A combo box that can offer type-ahead completion: in completion mode it is editable, and each
 * key released in the editor rebuilds the popup's list as a filtered copy of the real model using
 * a Matcher. The editor shows the Matcher's string for an item but hands back the item object
 * itself. When the editor gains permanent focus, the current selection is saved in oldValue. Enter
 * and focus loss then commit the editor's item, or silently restore oldValue when there is none,
 * and Escape or a cancelled popup also fall back to it. Without completion the box stays
 * non-editable and only the custom UI painting and key handling apply.
 */
package com.dormetor.kit.view.ui;

import com.dormetor.kit.view.CStatable;
import com.dormetor.ui.Baseline;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.UnselectableComboBoxModel;
import com.dormetor.ui.look.SmartComboBoxUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class CComboBox extends JComboBox implements Baseline, CStatable {
    /**
     * Shared by every instance until setMatcher replaces it on one box.
     */
    public static Matcher DEFAULT_MATCHER = new StringMatcher();
    /**
     * Selection captured on permanent focus gain; Escape, revert and popup cancel all fall back to
     * it.
     */
    private Object oldValue = null;
    /**
     * Kept so updateUI can reinstall the same UI and the completion code can reach its popup list.
     */
    private SmartComboBoxUI ui;
    private Matcher matcher = DEFAULT_MATCHER;
    /**
     * When useCompletion, the combo box is editable, and there is a new popup UI
     * supporting completion.
     */
    private boolean useCompletion;
    /**
     * True only while revert runs, so fireActionEvent stays silent for that selection change.
     */
    private boolean skipEvent = false;
    /**
     * Last font given to setFont; the completion renderer uses it and falls back to
     * Graphe.LABEL_FONT when it is null.
     */
    private Font myFont;
    /**
     * When false, paintCurrentValueBackground draws nothing, leaving the area behind the value
     * unpainted.
     */
    private boolean backgroundPainted = true;

    public CComboBox(Object[] arrayBackend) {
        this(arrayBackend, false);
    }

    public CComboBox() {
        this(false);
    }

    public CComboBox(Object[] arrayBackend, boolean useCompletion) {
        this(new DefaultComboBoxModel(arrayBackend), useCompletion);
    }

    public CComboBox(ComboBoxModel model, boolean useCompletion) {
        // The model is set after the delegated constructor, so the UI and completion handlers are
        // already installed.
        this(useCompletion);
        setModel(model);
    }

    public void setBackgroundPainted(boolean backgroundPainted) {
        this.backgroundPainted = backgroundPainted;
    }

    /**
     * Creates a new CComboBox. The CComboBox is editable only when useCompletion is set;
     * then autocompletion is done in the popup list.
     */
    public CComboBox(boolean useCompletion) {
        this.useCompletion = useCompletion;

        // Calls the superclass directly because this class's setEditable would call setEnabled and
        // read ui, which is not assigned until below.
        super.setEditable(useCompletion);

        if (useCompletion) {
            installCompletion();
        }

        ui = new SmartComboBoxUI() {
            // Fills with white unless shouldPaint is true and the box is disabled, in which case
            // Graphe.BACKGROUND is used; the previous graphics color is restored afterwards.
            public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
                if (CComboBox.this.backgroundPainted) {
                    Color t = g.getColor();
                    if (!shouldPaint()) {
                        g.setColor(Color.white);
                    } else {
                        if (comboBox.isEnabled()) {
                            g.setColor(Color.white);
                        } else {
                            g.setColor(Graphe.BACKGROUND);
                        }
                    }

                    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

                    g.setColor(t);
                }
            }

            @Override
            protected boolean shouldPaint() {
                // Without completion, painting follows the enabled state; with completion, the
                // superclass decides.
                if (!useCompletion)
                    return CComboBox.this.isEnabled();
                else
                    return super.shouldPaint();
            }

            @Override
            protected boolean isNavigationKey(int keyCode) {
                // Space is treated as a navigation key in addition to the keys the superclass
                // accepts.
                if ((keyCode == KeyEvent.VK_SPACE) || (super.isNavigationKey(keyCode)))
                    return true;
                else
                    return false;
            }

            // With completion, moves the popup selection up one row (never above the first),
            // copies it into the editor and selects all its text so the next keystroke replaces
            // it.
            protected void selectPreviousPossibleValue() {
                if (useCompletion) {
                    int si = listBox.getSelectedIndex();
                    if (si > 0) {
                        listBox.setSelectedIndex(si - 1);
                        listBox.ensureIndexIsVisible(si - 1);
                        comboBox.getEditor().setItem(listBox.getSelectedValue());
                        comboBox.getEditor().selectAll();
                        comboBox.repaint();
                    }
                } else {
                    super.selectPreviousPossibleValue();
                }
            }

            // Mirror of the method above, moving one row down while the index is below the combo
            // model's size minus one.
            protected void selectNextPossibleValue() {
                if (useCompletion) {
                    int si = listBox.getSelectedIndex();
                    if (si < comboBox.getModel().getSize() - 1) {
                        listBox.setSelectedIndex(si + 1);
                        listBox.ensureIndexIsVisible(si + 1);
                        comboBox.getEditor().setItem(listBox.getSelectedValue());
                        comboBox.getEditor().selectAll();
                        comboBox.repaint();
                    }
                } else {
                    super.selectNextPossibleValue();
                }
            }
        };
        setUI(ui);

        setOpaque(false);
        ((JTextField) getEditor().getEditorComponent()).addFocusListener(new FocusAdapter() {
            // Resetting the caret shows the start of a long value once the field loses focus.
            public void focusLost(FocusEvent e) {
                JTextField tf = (JTextField) e.getSource();
                tf.setCaretPosition(0);
            }
        });
    }

    public void setFont(Font font) {
        super.setFont(font);
        myFont = font;
    }

    public void updateUI() {
        // The font is set before super.updateUI, and setUI(ui) then puts back the custom UI that
        // the superclass replaced with a look-and-feel default.
        setFont(Graphe.LABEL_FONT);

        super.updateUI();
        setUI(ui);

        if (getEditor() != null) {
            if (getEditor().getEditorComponent() != null) {
                ((JTextField) getEditor().getEditorComponent()).setSelectionColor(Graphe.SELECTED_LIGHT_COLOR);
                ((JTextField) getEditor().getEditorComponent()).setBorder(new EmptyBorder(0, 0, 0, 0));
            }
        }
    }

    /**
     * Empty hook called after the completion editor shows an item; subclasses can restyle the
     * editor for that value.
     */
    protected void updateEditor(BasicComboBoxEditor beditor, Object value) {

    }

    /**
     * Empty hook called for each rendered popup row before it is returned.
     */
    protected void updateRenderer(JLabel renderer, Object value, int index) {

    }

    /**
     * Installs the completion renderer, editor, key handling and focus handling.
     */
    protected void installCompletion() {
        setRenderer(new BasicComboBoxRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                // Rows show the Matcher's string rather than toString; a null value is passed
                // through as null.
                String val = (value == null) ? null : matcher.getString(value);
                JLabel label = (JLabel) super.getListCellRendererComponent(
                        list, val, index, isSelected, cellHasFocus);

                label.setFont(myFont != null ? myFont : Graphe.LABEL_FONT);
                updateRenderer(label, value, index);

                // Selected rows become opaque so the selection background is actually drawn.
                if (isSelected) {
                    label.setOpaque(true);
                }

                return label;
            }
        });

        BasicComboBoxEditor cbe = new BasicComboBoxEditor() {
            // getItem returns the last object passed to setItem, not the typed text, so typing
            // alone never changes what commitOrRevert selects.
            protected Object oldItem;

            public void setItem(Object item) {
                oldItem = item;

                super.setItem((item == null) ? null : matcher.getString(item));
                updateEditor(this, item);
            }

            public Object getItem() {
                return oldItem;
            }
        };

        setEditor(cbe);

        final JTextField editor = (JTextField) this.getEditor().getEditorComponent();
        editor.setSelectionColor(Graphe.SELECTED_LIGHT_COLOR);

        editor.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                int keyCode = e.getKeyCode();

                // Modifier and function keys are ignored.
                if (keyCode == KeyEvent.VK_SHIFT || keyCode == KeyEvent.VK_CONTROL ||
                        keyCode == KeyEvent.VK_ALT || keyCode == KeyEvent.VK_META ||
                        (keyCode >= KeyEvent.VK_F1 && keyCode <= KeyEvent.VK_F12))
                    return;

                if (e.isMetaDown())           //Command key
                    return;
                if (e.isControlDown())    //control-x or control-v
                    return;

                if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
                    return;
                }

                // Escape puts oldValue back into the editor, closes the popup and resets the list
                // to all items, since empty text matches everything.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    getEditor().setItem(oldValue);
                    getEditor().selectAll();

                    setPopupVisible(false);
                    updateListModel("");
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {

                } else {
                    // Any other key opens the popup and filters by the whole field text; with
                    // StringMatcher, typing "PA" keeps "Paris" because both sides compare in lower
                    // case.
                    setPopupVisible(true);
                    JTextField tf = (JTextField) e.getSource();
                    updateListModel(tf.getText());
                }
            }
        });

        // These actions replace the editor's bindings for Up, Down and Enter, which are mapped to
        // them further down.
        editor.getActionMap().put("focusPrevious", new AbstractAction() {

            // Moves the popup selection up, or the focus back when the popup is hidden.
            public void actionPerformed(ActionEvent e) {
                if (isPopupVisible()) {
                    ActionEvent ee = new ActionEvent(CComboBox.this, ActionEvent.ACTION_PERFORMED, "");
                    getActionMap().get("selectPrevious").actionPerformed(ee);
                } else {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
                }
            }
        });

        editor.getActionMap().put("enter", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                // With the popup open and no row selected, the first filtered row is taken before
                // committing; with no rows left, commitOrRevert works on whatever item the editor
                // already holds.
                if (isPopupVisible()) {
                    ListModel reducedModel = ui.getList().getModel();
                    if (ui.getList().getSelectedValue() == null) { // take the first match when nothing is selected
                        if (reducedModel.getSize() > 0) {
                            getEditor().setItem(reducedModel.getElementAt(0));
                        }
                    }

                    commitOrRevert();
                    setPopupVisible(false);
                } else {
                    // With the popup closed, Enter moves focus on instead of committing.
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                }
            }
        });

        editor.getActionMap().put("openOrFocusNext", new AbstractAction() {

            // Moves the popup selection down, or opens the popup when it is hidden.
            public void actionPerformed(ActionEvent e) {
                if (isPopupVisible()) {
                    ActionEvent ee = new ActionEvent(CComboBox.this, ActionEvent.ACTION_PERFORMED, "");
                    getActionMap().get("selectNext").actionPerformed(ee);
                } else {
                    setPopupVisible(true);
                }
            }
        });

        editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "focusPrevious");
        editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "openOrFocusNext");
        editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");


        ((JTextField) getEditor().getEditorComponent()).addFocusListener(new FocusAdapter() {
            // Temporary focus changes are ignored so oldValue is not overwritten in the middle of
            // an edit.
            public void focusGained(FocusEvent e) {
                if (e.isTemporary()) return;
                oldValue = getSelectedItem();
                editor.selectAll();
            }

            // Leaving the field commits the editor's item or reverts to oldValue.
            public void focusLost(FocusEvent e) {
                commitOrRevert();
            }
        });
    }

    public void setMatcher(Matcher matcher) {
        this.matcher = matcher;
        // update shown editor item.
        getEditor().setItem(getSelectedItem());

    }

    public Matcher getMatcher() {
        return matcher;
    }

    /**
     * Only the popup list gets the filtered model; the combo box's own model is left unchanged.
     */
    private ReductedListModel updateListModel(String txt) {
        final ReductedListModel reducedModel = createReducedListModel(getModel(), txt);
        ui.getList().setModel(reducedModel);
        return reducedModel;
    }

    private ReductedListModel createReducedListModel(ComboBoxModel realModel, String text) {
        return new ReductedListModel(realModel, text);
    }

    /**
     * Editor colors follow isEditable, not the new enabled flag: black text on white when
     * editable, otherwise gray text on Graphe.BACKGROUND.
     */
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        ((JTextField) getEditor().getEditorComponent()).setDisabledTextColor(isEditable() ? Color.black : Color.gray);
        ((JTextField) getEditor().getEditorComponent()).setBackground(isEditable() ? Color.white : Graphe.BACKGROUND);
        ((JTextField) getEditor().getEditorComponent()).setOpaque(true);
    }

    public void setEditable(boolean editable) {
        // Editability also drives the enabled state, and only in completion mode does it change
        // the editable flag.
        setEnabled(editable);

        if (useCompletion)
            super.setEditable(editable);

        // The clean style keeps a white background even when not editable; the editor is then made
        // non-opaque, undoing the opaque setting from setEnabled.
        Color color = (editable || ui.isCleanStyle()) ? Color.white : Graphe.BACKGROUND;

        ((JComponent) getEditor().getEditorComponent()).setBackground(color);
        ((JComponent) getEditor().getEditorComponent()).setOpaque(false);
    }


    private CLabel.CLabelState state = CLabel.CLabelState.NORMAL;

    /**
     * Stores the state and repaints so any painting that depends on it is refreshed.
     */
    public void setState(CLabel.CLabelState state) {
        this.state = state;
        repaint();
    }

    public CLabel.CLabelState getState() {
        return state;
    }

    /**
     * Changes only the editable flag, bypassing the enabling and coloring done by setEditable.
     */
    public void setEditorEditable(boolean editorEditable) {
        super.setEditable(editorEditable);
    }

    private void commitOrRevert() {
        // The identity check means an item that is equal to the selection but is a different
        // object still gets selected.
        Object obj = getEditor().getItem();

        if (obj != null) {
            // value changes ?
            if (getSelectedItem() != getEditor().getItem())
                setSelectedItem(getEditor().getItem());
        } else {
            // A null editor item means nothing was chosen, so the saved selection comes back
            // without an action event.
            revert();
        }

        // The popup list is always reset to the full model after a commit or revert.
        updateListModel("");

    }

    private void revert() {
        // The flag must be cleared again afterwards, or every later selection change would stop
        // firing action events.
        skipEvent = true;
        setSelectedItem(oldValue);
        skipEvent = false;
    }

    protected void fireActionEvent() {
        if (!skipEvent) {
            super.fireActionEvent();
        }
    }

    public void firePopupMenuCanceled() {
        super.firePopupMenuCanceled();

        // With completion, cancelling the popup restores the old value, or clears the selection
        // when there was none.
        if (!useCompletion) return;
        // With completion, a cancelled popup restores oldValue, or clears the selection when none
        // was saved.
        if (oldValue != null) {
            setSelectedItem(oldValue);
        } else {
            setSelectedIndex(-1);
        }
    }

    public void firePopupMenuWillBecomeVisible() {
        super.firePopupMenuWillBecomeVisible();
    }

    public void setSelectedItem(Object anObject) {
        super.setSelectedItem(anObject);

        // Copies every selection change into the editor, so the editor text always follows the
        // selected item.
        getEditor().setItem(anObject);
    }

    /**
     * Sets item (displayed in editor) to the popup list's selected value while the popup
     * is visible, otherwise to the value of getItemAt(index).
     */
    public void setSelectedIndex(int index) {
        // While the popup is open the index argument is ignored and the list's selected value is
        // used instead.
        if (isPopupVisible())
            setSelectedItem(ui.getList().getSelectedValue());
        else
            setSelectedItem(getItemAt(index));
    }

    public static interface Matcher {
        String getString(Object obj);

        boolean match(Object obj, String pattern);
    }

    static public class StringMatcher implements Matcher {
        public String getString(Object obj) {
            return obj.toString();
        }

        public boolean match(Object obj, String pattern) {
            // Lowercases only the item text; callers pass a pattern that is already lowercased, as
            // ReductedListModel does.
            return (obj.toString().toLowerCase().contains(pattern));
        }
    }

    /**
     * A snapshot built once in the constructor; later changes to the real model show only after
     * the list is rebuilt.
     */
    private class ReductedListModel extends AbstractListModel implements UnselectableComboBoxModel {
        private List<Object> list;
        ComboBoxModel realModel;

        public ReductedListModel(ComboBoxModel realModel, String text) {
            this.realModel = realModel;

            // Trimming means text made only of spaces keeps every item.
            text = text.trim();
            text = text.toLowerCase();

            list = new ArrayList<Object>();
            for (int i = 0; i < realModel.getSize(); i++) {
                if (text.length() == 0 ||
                        getMatcher().match(realModel.getElementAt(i), text)) { // matched
                    list.add(realModel.getElementAt(i));
                }
            }
        }

        public Object getElementAt(int index) {
            // An index past the end returns null instead of throwing.
            if (index >= list.size()) return null;
            return list.get(index);
        }

        public int getSize() {
            return list.size();
        }

        /**
         * Selectability is delegated by finding the row's index in the real model; negative
         * indexes are never selectable, and rows from a plain model always are.
         */
        public boolean isIndexSelectable(int index) {
            if (index < 0) {
                return false;
            } else if (realModel instanceof UnselectableComboBoxModel) {
                Object o = getElementAt(index);
                int realIndex = realIndexOf(o);
                return ((UnselectableComboBoxModel) realModel).isIndexSelectable(realIndex);
            } else return true;
        }

        private int realIndexOf(Object o) {
            // Compares by identity and searches from the end, so when one object appears twice the
            // last position wins; an object not found gives -1.
            for (int i = realModel.getSize() - 1; i >= 0; i--) {
                if (realModel.getElementAt(i) == o) {
                    return i;
                }
            }
            return -1;
        }
    }

    public boolean useCompletion() {
        return useCompletion;
    }

    public int getBaseline() {
        FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(getFont());

        // The maximum ascent plus the border's top inset plus one; with ascent 12 and inset 2, the
        // baseline is 15.
        int baseline = fm.getMaxAscent() + getBorder().getBorderInsets(this).top + 1;

        return baseline;
    }
}
