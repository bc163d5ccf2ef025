/*
 * Shows one object of a class in a panel that switches between consulting, editing and creating
 * it, and saves edits through a session transaction. A view starts in CONSULT. edit() or create()
 * moves it to EDIT or CREATE, swaps the Modifier button for Valider and Annuler, and adds one to a
 * program-wide edit count; confirmEdit() or cancelEdit() bring it back and subtract one.
 * setModel() picks either the object panel or an empty-state label for the center and fills the
 * object view. A shared static message handler keeps weak references to the views and forwards
 * change messages about linked objects, so a consulting view reloads and an editing view asks the
 * user whether to go on. A static mouse listener starts editing on a double click inside any view.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CBase;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.message.Message;
import com.dormetor.kit.model.message.MessageListener;
import com.dormetor.kit.template.element.PAction;
import com.dormetor.kit.template.smart.CSmartWriter;
import com.dormetor.kit.view.event.CEditViewListener;
import com.dormetor.ui.ActionPanel;
import com.dormetor.ui.CenterLayout;
import com.dormetor.ui.EmptyPanel;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.TabPanel;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.UnDoubleClickable;
import com.dormetor.ui.grouppane.Badge;
import com.dormetor.ui.grouppane.CGroupPaneView;
import com.dormetor.ui.look.SmartTextField;
import com.dormetor.ui.look.TitlePanel;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * Ce composant affiche une vue éditable unique d'un objet CKit. <BR>
 * Il gère automatiquement la création/édition/mise à jour de l'objet. <BR>
 * Un écouteur peut être transmis lors de l'édition ou de la création (@see CEditViewListener) <BR>
 * Les modifications reçues par la connexion sont répercutées sur les vues :
 * une vue en consultation est mise à jour, une vue en édition avertit l'utilisateur.
 * On gère ainsi l'édition concurrente sur un objet.
 */
public class CEditView extends TitlePanel implements CGroupPaneView
{

    /**
     * CONSULT shows the object read-only; EDIT and CREATE both count as editing and differ in what
     * confirmEdit() saves and which listener callbacks run.
     */
    public enum EditMode
    {
        CONSULT, EDIT, CREATE
    }

    /**
     * When true, the edit action gets an icon and a bare, text-less button, and the buttons panel
     * is placed at the top right of the tab panel; this class never assigns it.
     */
    private static boolean CLEAN = true;
    /**
     * Number of views currently in EDIT or CREATE across the whole program, raised in edit() and
     * create() and lowered when confirmEdit() succeeds or cancelEdit() leaves a non-consult mode.
     */
    private static int editCount = 0;
    /**
     * Last view whose edit count changed, whether it began or ended an edit, so it may be a view
     * that is back in CONSULT.
     */
    private static CEditView activeEditor;
    /**
     * Created by the first constructor call that finds a session with a message manager, then
     * shared by all later views.
     */
    private static CEditViewMessageHandler messageHandler;

    private EditMode mode = EditMode.CONSULT;

    private static final String NO_SELECTION = Resources.getString("noSelection");
    private CClass cclass;
    /**
     * The single object shown, or null when nothing or several objects are selected; the empty
     * label is displayed whenever it is null.
     */
    private CObject model;
    private CObjectView objectView;
    /**
     * Holds the object view and the action buttons; setEditable() rebuilds its button set on each
     * call.
     */
    private ActionPanel editPanel;
    private EmptyPanel emptyLabel;
    private Action okAction, cancelAction, editAction;
    private String noSelectionLabel;
    /**
     * Callbacks for the current edit or create; set by edit() and create() and cleared after a
     * successful confirmEdit().
     */
    private CEditViewListener listener;
    /**
     * True while confirmEdit() runs listener callbacks and the transaction, so any setModel() call
     * in that window, for example from a change message, is ignored rather than replacing the
     * object being saved.
     */
    private boolean updatingObject = false;

    /**
     * When true, setEditable(true) moves focus to the first editable field; the double-click
     * handler turns it off around edit() so focus stays on the clicked component.
     */
    private boolean focusTransferedToFirst = true;
    private CActionPanel actionsPanel;
    /**
     * Remembered so setCClass() can reapply the flat look after the object view is rebuilt for a
     * new class.
     */
    private boolean flat = false;
    /**
     * Blocks double-click editing and hides the buttons panel; edit() itself does not check it.
     */
    private boolean readOnly = false;

    /**
     * Keeps Tab traversal cycling inside this view instead of leaving it.
     */
    @Override
    public boolean isFocusCycleRoot()
    {
        return true;
    }

    protected void setFocusTransferedToFirst(boolean focusTransferedToFirst)
    {
        this.focusTransferedToFirst = focusTransferedToFirst;
    }


    /**
     * True when any view in the program is in EDIT or CREATE, judged from the shared counter:
     * after two views call edit() and one confirms, the count is 1 and this returns true.
     */
    public static boolean isEditInProgress()
    {
        System.out.println("editCount=" + editCount);
        if (editCount > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Adds +1 or -1 to the shared counter under a lock and records this view as the active editor
     * in the same step.
     */
    private void incrEditCount(int val)
    {
        synchronized (getClass())
        {
            editCount += val;
            activeEditor = this;
        }
    }

    public static CEditView getActiveEditor()
    {
        return activeEditor;
    }

    /**
     * Builds a view with no class; setCClass() or setModel() with an object must come before
     * editing.
     */
    public CEditView()
    {
        this(null);
    }

    /**
     * cclass peut être null. Dans ce cas le composant ne peut pas être utilisé
     * avant l'appel à setCClass().
     */
    public CEditView(final CClass cclass)
    {
        super("Edit");

        okAction = new AbstractAction("Valider")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                CEditView.this.confirmEdit();
            }
        };

        cancelAction = new AbstractAction("Annuler")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                CEditView.this.cancelEdit();
            }
        };

        editAction = new AbstractAction("Modifier")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                CEditView.this.edit();
            }
        };

        // The three actions above must exist before setEditable() runs below, because it puts them
        // into the edit panel.
        objectView = new CObjectView();
        editPanel = new ActionPanel();
        editPanel.setFlat(true);
        if (CLEAN)
        {
            editAction.putValue(Action.SHORT_DESCRIPTION, "Modifier");
            editAction.putValue("iconName", "img/edit2.png");
            editAction.putValue(Action.SMALL_ICON, Resources.getIcon("img/edit2.png"));
            editPanel.updateAction(editAction);
        }
        editPanel.add(objectView);

        emptyLabel = new EmptyPanel("", 20.0F);

        // With no model yet, this puts the empty label in the center with the default no-selection
        // text, since no class is set.
        setModel((CObject)null);
        mode = EditMode.CONSULT;
        setEditable(false);

        setBorder(Graphe.SHADOW_BORDER);

        // Once the handler exists, it is not created again; a view built while no session message
        // manager exists is not registered and receives no change messages.
        if (CSession.getInstance() != null &&
                CSession.getInstance().getMessageManager() != null &&
                messageHandler == null)
        {
            messageHandler = new CEditViewMessageHandler();
            CSession.getInstance().getMessageManager().addMessageListener(messageHandler);
        }
        if (messageHandler != null)
        {
            messageHandler.addEditView(this);
        }
        setBorder(new EmptyBorder(2, 4, 2, 2));

        // Calls the inherited method directly, because the override below only acts on the tab
        // strip.
        super.setTitleVisible(false);
        
        if (cclass != null)
        {
            setCClass(cclass);
        }
    }

    /**
     * Title visibility is mapped onto the tab strip, and only when the object view has exactly one
     * tab; with no tab panel, or with zero or several tabs, nothing changes.
     */
    @Override
    public void setTitleVisible(boolean visible)
    {
        if (getObjectView().getTabPanel() != null && getObjectView().getTabPanel().getTabCount() == 1)
        {
            getObjectView().getTabPanel().setTabsVisible(visible);
        }
    }

    public CObjectView getObjectView()
    {
        return objectView;
    }

    /**
     * Setting the same class again returns at once, so setModel() does not rebuild the object view
     * each time. A new class rebuilds the object view, moves the buttons onto its tab panel, hides
     * a single tab when the class has the NO_TITLE tag, resets the buttons to the Modifier state
     * and refreshes the empty label.
     */
    public void setCClass(CClass cclass)
    {
        if (cclass == null)
        {
            throw new NullPointerException("null cclass");
        }

        if (cclass == this.cclass)
        {
            return;
        }

        this.cclass = cclass;
        objectView.setCClass(cclass);
        if (CLEAN)
        {
            installEditOnTab();
        }
        setTitleVisible(!cclass.hasTag(CEntity.Tag.NO_TITLE));
        setEditable(false);
        updateEmptyLabel();
        if (flat)
        {
            setFlat();
        }
    }

    /**
     * Moves the edit panel's bottom buttons into a centered panel fixed at the top right of the
     * tab panel; adding it here takes it out of its previous parent, as a Swing component has one
     * parent. With no tab panel the buttons stay where the edit panel put them.
     */
    private void installEditOnTab()
    {
        TabPanel tp = objectView.getTabPanel();
        if (tp != null)
        {
            JPanel p = new JPanel(new CenterLayout());
            p.setOpaque(false);
            p.add(editPanel.getBottomButtonsPanel());
            ((BorderLayout)editPanel.getBottomButtonsPanel().getLayout()).setHgap(2);
            tp.setFixedTopRightComponent(p);
        }
    }

    /**
     * A view in CONSULT still counts as editing when the object view reports an edit of its own;
     * the double-click handler leaves such views alone.
     */
    public boolean isEditing()
    {
        if (mode != EditMode.CONSULT)
        {
            return true;
        }
        if (objectView.isEditing())
        {
            return true;
        }
        return false;
    }

    public void edit()
    {
        edit(null);
    }

    /**
     * The template rebuilds the object view, so the buttons are installed again on its tab panel
     * and the flat look is applied, even if setFlat() was never called.
     */
    public void setTemplate(String template)
    {
        getObjectView().setTemplate(template);
        if (CLEAN)
        {
            installEditOnTab();
        }        
        setFlat();
    }    
    
    /**
     * Does nothing unless in CONSULT, so a second call cannot raise the count twice; if the
     * session authenticator refuses, mode, listener and count stay unchanged. A session must
     * exist.
     */
    public void edit(CEditViewListener listener)
    {
        if (mode != EditMode.CONSULT)
        {
            return;
        }
        if (CSession.getInstance().getAuthenticator().isEditEnabled(this, cclass, model))
        {
            this.listener = listener;
            mode = EditMode.EDIT;
            okAction.putValue(Action.NAME, "Valider");
            setEditable(true);
            incrEditCount(1);
        }
    }

    public void create()
    {
        create(null);
    }

    /**
     * Has no mode or permission check, unlike edit(). confirmEdit() saves the current model, so
     * the object to create must be set with setModel() before this call.
     */
    public void create(CEditViewListener listener)
    {
        this.listener = listener;
        mode = EditMode.CREATE;
        okAction.putValue(Action.NAME, " Créer ");
        objectView.setCurrentTab(0);
        setEditable(true);
        incrEditCount(1);
    }

    /**
     * Setting CONSULT before the callbacks means setModel below does not call cancelEdit again. In
     * EDIT, pending values are cleared and the model is shown again; the lines its standalone lists
     * saved are set again and what they change in it (the totals of a Facture) is saved. In
     * CREATE, the unsaved object is left as it is.
     */
    public void cancelEdit()
    {
        if (mode != EditMode.CONSULT)
        {
            // The mode is kept in a local because it is reset to CONSULT before the listener runs,
            // and the branches below still need to know whether this was an edit or a create.
            EditMode currentMode = mode;
            mode = EditMode.CONSULT;
            setEditable(false);
            if (listener != null)
            {
                if (currentMode == EditMode.EDIT)
                {
                    listener.cancelEdit(model);
                }
                else
                {
                    listener.cancelCreate(model);
                }
            }

            if (currentMode == EditMode.EDIT)
            {
                model.clearNewValues();
                objectView.updateLines();
                if (model.getState() == CObject.CObjectState.CHANGED)
                {
                    CSession.getInstance().update(model);
                }
                setModel(model);
            }
            // Lowered only when leaving EDIT or CREATE, so it stays paired with the raise in
            // edit() or create().
            incrEditCount(-1);
        }
        // Called in every mode, so the object view's own cancel runs even when this view was only
        // consulting.
        objectView.cancelEdit();
    }

    /**
     * Returns false when the listener vetoes, when validation fails, or on a CException. In all
     * three cases the view stays in EDIT or CREATE. In CONSULT there is nothing to save and true
     * is returned.
     */
    public boolean confirmEdit()
    {
        if (mode == EditMode.CONSULT)
        {
            return true;
        }
        if (listener != null)
        {
            if (!listener.confirmEdit(model))
            {
                return false;
            }
        }

        // Runs the focused field's focus-lost handling first, so a value still being typed is part
        // of what updateValues() reads.
        if (FocusManager.getCurrentManager().getFocusOwner() instanceof SmartTextField)
        {
            ((SmartTextField)FocusManager.getCurrentManager().getFocusOwner()).doFocusLost();
        }

        CObject obj = model;
        CErrorContext error = new CErrorContext();
        boolean result = true;
        CTransaction transaction = null;
        // Copies the widgets' values into the model, then the model checks itself. Errors stop
        // here with a dialog and focus on the first faulty field, leaving the mode unchanged so
        // the user can correct and retry; warnings only show a dialog and saving goes on.
        objectView.updateValues(mode);
        model.checkValues(error);
        if (error.hasError())
        {
            UIUtilities.showErrorDialog(this, error.getMessage());
            objectView.showFirstError(error);
            return false;
        }
        else
        {
            if (error.hasWarnings())
            {
                UIUtilities.showInformationDialog(this, error.getWarningMessage());
            }
        }
        updatingObject = true;
        String msg = null;
        // Only an edited object is reselected in an enclosing list-detail view after saving; a
        // created one is not.
        CObject reselect = null;
        if (mode == EditMode.EDIT)
        {
            reselect = obj;
        }
        try
        {
            if (listener != null)
            {
                if (mode == EditMode.EDIT)
                {
                    listener.updateEdit(obj);
                }
                else
                {
                    listener.updateCreate(obj);
                }
            }
            // An object with no parent, or whose parent is already saved, goes through a one-step
            // transaction: create in CREATE, update in EDIT.
            if (obj.getParent() == null || obj.getParent().getState() != CObject.CObjectState.MEMORY)
            {
                // si le parent est en mémoire, on n'enregistre pas.
                transaction = new CTransaction();
                if (mode == EditMode.CREATE)
                {
                    transaction.addCreate(obj);
                }
                else
                {
                    transaction.addUpdate(obj);
                }
                CSession.getInstance().runTransaction(transaction);
            }

            if (mode == EditMode.EDIT)
            {
                if (listener != null)
                {
                    listener.endEdit(obj);
                }
            }
            else
            {
                if (listener != null)
                {
                    listener.endCreate(obj);
                }
            }
            // Cleared only on success; on a CException the listener, mode and count are kept, so
            // the user can retry or cancel.
            listener = null;
            setEditable(false);
            mode = EditMode.CONSULT;
            incrEditCount(-1);
            result = true;
        }
        catch (CException e)
        {
            if (mode == EditMode.EDIT)
            {
                msg = "Erreur lors de la mise à jour de l'élément";
            }
            else
            {
                msg = "Erreur lors de la création de l'élément";
            }
            UIUtilities.showErrorDialog(this, msg, e);
            if (transaction != null)
            {
                transaction.clear();
                transaction = null;
            }
            result = false;
        }
        // Must be reset before setModel() below, which returns at once while the flag is set.
        updatingObject = false;
        // msg stays null only on success. The view then reloads the saved object, and since mode
        // is already CONSULT, setModel() cancels nothing; after a failure the edited state stays
        // on screen.
        if (msg == null)
        {
            CListDetailView cldv = (CListDetailView)SwingUtilities.getAncestorOfClass(CListDetailView.class, this);
            if (cldv != null)
            {
                if (reselect != null)
                {
                    cldv.getListView().select(reselect);
                }
            }
            setModel(obj);
        }
        return result;
    }

    /**
     * Valider and Annuler are shown when editable, the Modifier button alone otherwise. The object
     * view then switches mode; when editable and focus transfer is on, the first editable field
     * gets focus, and its tab is selected only in CREATE.
     */
    protected void setEditable(boolean editable)
    {
        editPanel.removeAllActions();
        if (editable)
        {
            editPanel.addAction(okAction);
            editPanel.addAction(cancelAction);
        }
        else
        {
            JButton editButton = editPanel.addAction(editAction);
            // Strips text, fill, border and margin so the Modifier button shows as a bare icon.
            if (CLEAN)
            {
                editButton.setOpaque(false);
                editButton.setText(null);
                editButton.setContentAreaFilled(false);
                editButton.putClientProperty("JButton.buttonType", null);
                editButton.putClientProperty("rounded", null);
                UIUtilities.configureButton(editButton);
                editButton.setBorder(new EmptyBorder(0, 0, 0, 0));
                editButton.setMargin(new Insets(0, 0, 0, 0));
            }
        }
        objectView.setEditable(editable);
        if (editable && focusTransferedToFirst)
        {
            CField first = objectView.getFirstEditableField();
            if (first != null)
            {
                if (mode == EditMode.CREATE)
                {
                    objectView.switchToTab(first);
                }
                ((JComponent)objectView.getView(first)).requestFocus();
            }
        }
        revalidate();
        repaint();
    }

    public CObject getModel()
    {
        return model;
    }

    /**
     * A single object is wrapped in a one-element list, so every path goes through setModel(List,
     * boolean) with cancel on.
     */
    public void setModel(CObject obj)
    {
        if (obj == null)
        {
            setModel((List)null);
        }
        else
        {
            ArrayList<CObject> list = new ArrayList<CObject>();
            list.add(obj);
            setModel(list);
        }
    }

    /**
     * With cancel false, this replaces the object without cancelling an edit in progress.
     */
    public void setModel(CObject obj, boolean cancel)
    {
        ArrayList<CObject> list = new ArrayList<CObject>();
        list.add(obj);
        setModel(list, cancel);
    }

    public void setModel(List<CObject> obj)
    {
        setModel(obj, true);
    }
    /**
     * Ignored while confirmEdit() is saving. A null or empty list shows the no-selection text.
     * Several objects show a count, e.g. 3 objects of a feminine class give "3 <plural name>
     * sélectionnées", and leave model null; one object becomes the model, and its class is applied
     * before its values are shown.
     */
    protected void setModel(List<CObject> obj, boolean cancel)
    {
        if (updatingObject)
        {
            return;
        }
        // The component to remove is chosen from the old model, which matches what the previous
        // call added to the center.
        remove(model == null ? emptyLabel : editPanel);
        if (cancel)
        {
            if (model != null && mode != EditMode.CONSULT)
            {
                cancelEdit();
            }
        }
        if (obj == null || obj.size() == 0)
        {
            updateEmptyLabel();
            model = null;
        }
        else
        {
            if (obj.size() > 1)
            {
                emptyLabel.setEmptyLabel(obj.size() +
                        " " +
                        cclass.getStringVariant(CBase.CStringVariant.CStringVariantPluralLowerCase) +
                        " " + (cclass.getGender() == CEntity.Gender.MASCULINE ? "sélectionnés" : "sélectionnées"));
                model = null;
            }
            else
            {
                model = obj.get(0);
            }
        }

        add(model == null ? emptyLabel : editPanel, BorderLayout.CENTER);

        revalidate();
        repaint();

        if (model == null)
        {
            return;
        }

        // A model of another class rebuilds the object view before setValue() fills it.
        setCClass(model.getCClass());
        if (cclass != null)
        {
            objectView.setValue(model);
        }
    }

    /**
     * Text priority: the label from setNoSelectionLabel(), then the class help, then the default
     * resource string. Each backslash followed by n in it becomes an HTML line break, so text with
     * one such pair shows on two lines.
     */
    private void updateEmptyLabel()
    {
        String label =
                noSelectionLabel != null ? noSelectionLabel : (cclass != null && cclass.getHelp() != null ?
                        cclass.getHelp() : NO_SELECTION);
        if (label != null && label.contains("créance"))
        {
            System.out.println("dd");
        }
        if (label != null)
        {
            emptyLabel.setEmptyLabel("<html>" + label.replace("\\n", "<br/>") + "</html>");
        }
        else
        {
            emptyLabel.setEmptyLabel("");
        }
    }

    /**
     * Sized from the edit panel even while the empty label is shown, plus the top panel height,
     * the insets and 20 extra pixels. With a 300x200 edit panel, a 30-pixel top and the 2,4,2,2
     * border, the result is 306x254.
     */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension dim = editPanel.getPreferredSize();
        Dimension top = getTopPanelPreferredSize();
        dim.height += top.height;
        Insets insets = getInsets();
        dim.width += insets.left + insets.right;
        dim.height += insets.top + insets.bottom;
        dim.height += 20;
        return dim;
    }

    /**
     * Binds the three actions on target for whenever focus is inside it;
     * UIUtilities.registerShortcut decides the key strokes built from M, S and Z.
     */
    public void installShortcuts(JComponent target)
    {
        UIUtilities.registerShortcut(getEditAction(), "M",
                target, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        UIUtilities.registerShortcut(getValidateAction(), "S",
                target, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        UIUtilities.registerShortcut(getCancelAction(), "Z",
                target, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Transmet aux vues enregistrées les messages de modification des objets.
     */
    private static class CEditViewMessageHandler implements MessageListener
    {
        /**
         * Weak references let a view be garbage collected without unregistering; cleared entries
         * are pruned in messageReceived().
         */
        List<WeakReference<CEditView>> list = new ArrayList<WeakReference<CEditView>>();

        public CEditViewMessageHandler()
        {
        }

        private void addEditView(CEditView view)
        {
            list.add(new WeakReference<CEditView>(view));
        }

        /**
         * Ignores messages on other topics, messages about objects not loaded in the session, and
         * type values 0 and 1, so only other types reach the views. The list is walked backwards
         * so that removing a dead reference does not skip the next entry.
         */
        @Override
        public void messageReceived(Message msg)
        {
            if (!msg.getTopic().equals(CSession.getInstance().getTopic()))
            {
                return;
            }
            CClass cc = CClass.get(msg.getProperty("cclass"));
            String id = msg.getProperty("id").intern();
            CObject obj = CSession.getInstance().get(cc, id);
            if (obj == null)
            {
                return;
            }
            int type = Integer.parseInt(msg.getProperty("type"));
            if (type == 1)
            {
                return;
            }
            else if (type == 0)
            {
                return;
            }
            for (int i = list.size() - 1; i >= 0; i--)
            {
                if (list.get(i) != null && list.get(i).get() != null)
                {
                    list.get(i).get().onMessageReceived(msg, obj);
                }
                else
                {
                    list.remove(i);
                }
            }
        }
    }

    /**
     * Guards warnUser() against reentry while its modal dialog is open, so a second change message
     * during the dialog opens no other.
     */
    private boolean isWarning = false;
    /**
     * Only a model that is not held just in memory reacts, and only when it reports being linked
     * to the changed object; with no model nothing updates.
     */
    private boolean shouldUpdate(CObject obj)
    {
        if (model != null && model.getState() != CObject.CObjectState.MEMORY)
        {
            return model.isLinked(obj);
        }
        else
        {
            return false;
        }
    }
    /**
     * A consulting view reloads its model to show the new values, an editing view asks the user,
     * and a view in CREATE ignores the change.
     */
    private void onMessageReceived(Message msg, CObject obj)
    {
        if (shouldUpdate(obj))
        {
            Log.trace("CEditPanel : shouldUpdate=true");
            if (mode == EditMode.CONSULT)
            {
                setModel(model);
            }
            else if (mode == EditMode.EDIT)
            {
                warnUser(msg.getProperty("user"));
            }
        }
    }

    /**
     * Answering Non cancels the edit, restoring stored values, and shows the model again;
     * answering Oui leaves the edit as it is.
     */
    private void warnUser(String user)
    {
        if (isWarning)
        {
            return;
        }
        isWarning = true;
        String msg1 = "L'utilisateur " + user + " a modifié cet élément. Voulez-vous" + " poursuivre vos modifications ?";
        String msg2 = "Si vous continuez, vos modifications remplaceront celles enregistrées par " + user + ".";
        JPanel panel = UIUtilities.createMessage(msg1, msg2);
        boolean result = UIUtilities.showTwoButtonsDialog(this, panel, "Modification concurrente", "Oui", "Non");
        if (!result)
        {
            cancelEdit();
            setModel(model);
        }
        isWarning = false;
    }

    /**
     * One AWT listener for the whole program turns a double click on a component inside a
     * CEditView into edit(), unless the view is already editing or read-only, or the clicked
     * component is UnDoubleClickable. Focus transfer to the first field is switched off around
     * edit() and turned back on afterwards.
     */
    static
    {
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener(){

            @Override
            public void eventDispatched(AWTEvent e)
            {
                // The cast holds because the listener is registered for mouse events only.
                MouseEvent me = (MouseEvent)e;
                if (me.getID() == MouseEvent.MOUSE_CLICKED && me.getClickCount() == 2)
                {
                    CEditView ed =
                            (CEditView)SwingUtilities.getAncestorOfClass(CEditView.class, (Component)e.getSource());
                    if (ed == null || ed.isEditing() == true)
                    {
                        return;
                    }

                    if (e.getSource() instanceof UnDoubleClickable)
                    {
                        return;
                    }
                    if (ed.readOnly)
                    {
                        return;
                    }
                    ed.setFocusTransferedToFirst(false);
                    ed.edit();
                    // le focus revient au composant double-cliqué
                    Component c = (Component)e.getSource();
                    c.requestFocus();
                    if (c instanceof JTextComponent)
                    {
                        ((JTextComponent)c).setCaret(((JTextComponent)c).getCaret());
                    }
                    ed.setFocusTransferedToFirst(true);
                }
            }
        },
                AWTEvent.MOUSE_EVENT_MASK);
    }

    public Action getEditAction()
    {
        return editAction;
    }

    public Action getValidateAction()
    {
        return okAction;
    }

    public Action getCancelAction()
    {
        return cancelAction;
    }

    public ActionPanel getEditPanel()
    {
        return editPanel;
    }

    /**
     * Built once, on first call: actions come from the object view's template when it has one,
     * otherwise from the model's class. If the model is null on that first call, no actions are
     * loaded; later calls only update the context.
     */
    @Override
    public Component getLeftPanel()
    {
        if (actionsPanel == null)
        {
            actionsPanel = new CActionPanel(this);
            actionsPanel.setIconStyle(ActionPanel.IconStyle.BRIGHT);
            if (model != null)
            {
                if (objectView.getTemplate() != null)
                {
                    List<PAction> pactions = objectView.getTemplate().getActions();
                    List<CAction> actions = CSmartWriter.convertActions(pactions);
                    actionsPanel.setActions(actions);
                }
                else
                {
                    actionsPanel.updateActions(model.getCClass(), true);
                }
            }
        }
        actionsPanel.setContext(model);
        return actionsPanel;
    }

    /**
     * Needs a model: the label reads the class name, then " : ", then the object name.
     */
    @Override
    public Component getRightPanel()
    {
        JLabel label = new JLabel(model.getCClass().getName() + " : " + model.getName());
        label.setForeground(Color.white);
        label.setBorder(new EmptyBorder(0, 0, 0, 5));
        return label;
    }

    @Override
    public Badge getBadge()
    {
        return null;
    }

    public String getNoSelectionLabel()
    {
        return noSelectionLabel;
    }

    /**
     * Takes effect only at the next empty-label refresh, since this does not call
     * updateEmptyLabel().
     */
    public void setNoSelectionLabel(String noSelectionLabel)
    {
        this.noSelectionLabel = noSelectionLabel;
    }

    /**
     * Also sets flat, so a later setCClass() reapplies this look after rebuilding the object view.
     */
    public void setFlat()
    {
        flat = true;
        getObjectView().setFlat(true);
        setBorder(null);
        setOpaque(true);
        setBackground(Color.white);
    }

    public void setButtonsVisible(boolean visible)
    {
        editPanel.getBottomButtonsPanel().setVisible(visible);
    }
    
    @Override
    public void requestFocus()
    {
        objectView.requestFocus();
    }

    /**
     * Hides the buttons when read-only and stops double clicks from starting an edit; calls to
     * edit() and create() from code still work.
     */
    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
        setButtonsVisible(readOnly == false);
    }
}
