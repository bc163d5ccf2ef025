/*
 * Shows recent text lines stacked from the bottom up and fades each one out, while keeping a full
 * history and a separate styled trace of log output. Each call to add queues its lines both in a
 * waiting list and in the history. A repeating Swing Timer ages the shown lines, drops expired
 * ones, and moves one waiting line into view every six ticks. It stops itself once nothing is
 * shown. Hovering repaints the panel with the latest history lines at full opacity. A click opens
 * a dialog, built once, that lists the whole history beside the global trace, which
 * registerLogHandler feeds from the Log facility.
 */
package com.dormetor.ui;

import com.dormetor.util.Command;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * Components listing current messages and a global trace of errors and
 * warnings.
 */
public class MessagePanel extends JComponent
{
    /**
     * Number of lines painted and aged at once; it also sets the preferred height.
     */
    private int lines;
    /**
     * Lifetime in milliseconds given to each new message as its starting remainingTime.
     */
    private int duration;
    /**
     * Width in characters used by getPreferredSize through charWidth.
     */
    private int columns;
    
    /**
     * Lines queued but not yet shown; the timer takes them from index 0, one every six ticks.
     */
    private List<TextMessage> waitingMessages;
    /**
     * Lines currently fading on the panel, oldest first; only the first `lines` entries are aged
     * and painted.
     */
    private List<TextMessage> displayedMessages;
    private Timer timer;
    
    /**
     * Every message ever added until cleared; it doubles as the ListModel the dialog listens to.
     */
    private MyList<TextMessage> messages;
    private JTextPane globalTrace;
    
    private ActionPanel actionPanel;
    private JDialog dialog;

    /**
     * Length in milliseconds of the final stretch of a message's life during which its alpha falls
     * linearly from 1 to 0.
     */
    private static int FADE_DURATION = 3000;
    private static int VGAP = 0;
    /**
     * Timer period in milliseconds; each tick subtracts this from every shown line's remaining
     * time.
     */
    private static int TICK = 150;
    
    /**
     * True while the mouse is over the panel; paintComponent then draws history lines opaque
     * instead of the fading ones.
     */
    private boolean focused = false;
    /**
     * Actions queued by addAction before the dialog exists; createDialog adds them to its top bar.
     */
    private List<Action> actionsToAdd;
    private MouseListener mouseListener;
    
    /**
     * Left indent in pixels of the drawn text, also subtracted from the width used for clipping.
     */
    private int offset = 3;

    public MessagePanel()
    {
        // Defaults: 5 visible lines, 250 columns, and 7000 ms per message, so a line stays fully
        // opaque for 4000 ms and then fades for 3000 ms.
        this (5, 250, 7000);
    }

    public MessagePanel(int lines, int columns, int duration)
    {
        this.lines = lines;
        this.duration = duration;
        setColumns(columns);

        displayedMessages = new ArrayList<TextMessage>(lines);
        waitingMessages = new ArrayList<TextMessage>(lines);
        messages = new MyList<TextMessage>(lines);

        timer = new Timer (TICK, new TimerListener());
        timer.setRepeats(true);
        
        setFont(new Font ("courrier", Font.BOLD, 13));
        globalTrace = new JTextPane();
        globalTrace.setEditable(false);
        UIUtilities.registerEditionPopupMenu(globalTrace);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        mouseListener = new MouseAdapter()
        {
            public void mouseEntered (MouseEvent e)
            {
                focused = true;
                repaint ();
            }
            public void mouseExited (MouseEvent e)
            {
                focused = false;
                repaint ();
            }
            // The dialog is created on the first click and then reused, so later clicks only show
            // it again.
            public void mouseClicked (MouseEvent e)
            {
                if (e.getSource() == MessagePanel.this)
                {
                    if (dialog == null)
                    {
                        dialog = createDialog();
                    }
                    dialog.setVisible(true);
                }
            }
        };
        addMouseListener(mouseListener);
    }

    /**
     * Only stores the value; painting, the timer, and the next size computation read it.
     */
    public void setLines(int lines)
    {
        this.lines = lines;
    }

    public void setColumns(int columns)
    {
        this.columns = columns;
    }

    public int getColumns()
    {
        return columns;
    }

    /**
     * Appends a message to the global trace.
     */
    public void addGlobal (String text)
    {
        addGlobal (text, Color.black);
    }

    /**
     * Shared by every instance; its foreground is overwritten just before each insert, so it holds
     * only the latest color.
     */
    static private SimpleAttributeSet sas = new SimpleAttributeSet ();
    /**
     * Appends a message to the global trace in the given color.
     */
    public void addGlobal (String text, Color color)
    {
        // Guard for a missing trace pane; the text is silently dropped.
        if (globalTrace == null)
        {
            return;
        }
        try
        {
            StyledDocument doc = (StyledDocument)globalTrace.getDocument();
            int len = doc.getLength();
            StyleConstants.setForeground(sas, color);

            // Appends at the current end of the document, then scrolls so the newly added end is
            // visible.
            doc.insertString(len, text, sas);
            Rectangle r = globalTrace.modelToView(doc.getLength());
            if (r != null)
            {
                globalTrace.scrollRectToVisible(r);
            }
        }
        catch (Exception e)
        {
            // Insertion or scrolling failures are only printed; the trace keeps whatever was
            // inserted.
            e.printStackTrace();
        }
    }

    /**
     * Insert a new disappearing message at the bottom of the panel.
     */
    public void add (String text)
    {
        add (text, getForeground());
    }
    /**
     * Insert a new message at the bottom of the panel.
     */
    public void add (String text, Color color)
    {
        // Each newline-separated piece becomes its own message with its own lifetime. For example,
        // "a\nb" yields two lines that appear 900 ms apart.
        String[] texts = Utilities.splitString (text, "\n");
        for (String t : texts)
        {
            TextMessage message = new TextMessage(t, color);
            waitingMessages.add(message);
            messages.add(message);
        }
        // The timer may have stopped itself when the panel emptied, so each add restarts it.
        if (!timer.isRunning())
        {
            timer.start();
        }
        repaint();
    }

    public Dimension getPreferredSize()
    {
        FontMetrics fm = getFontMetrics(getFont());
        // Height fits exactly `lines` rows. For example, with a font height of 16, VGAP 0, and 5
        // lines this gives 80 px before the insets are added.
        int size = (fm.getHeight() + VGAP) * lines - VGAP;
        Insets insets = getInsets();
        Dimension dim = new Dimension(charWidth (fm), size);
        dim.width += insets.left + insets.right;
        dim.height += insets.top + insets.bottom;
        return dim;
    }
    
    public Dimension getMinimumSize()
    {
        Dimension dim = getPreferredSize();
        // Zero minimum width lets layouts shrink the panel horizontally; text is clipped when
        // painted.
        dim.width = 0;
        return dim;
    }

    /**
     * The loop runs from columns down to 0, so it measures columns + 1 'M' characters; for
     * example, 250 columns gives the width of 251 Ms.
     */
    private int charWidth (FontMetrics fm)
    {
        StringBuffer sb = new StringBuffer (columns);
        for (int i=columns; i>=0; i--)
        {
            sb.append ('M');
        }
        return fm.stringWidth (sb.toString());
    }

    public void setOffset (int offset)
    {
        this.offset = offset;
    }

    public void paintComponent (Graphics g)
    {
        Composite oldComposite = ((Graphics2D)g).getComposite();

        Insets insets = getInsets();
        FontMetrics fm = getFontMetrics(getFont());
        // Baseline of the bottom row; later rows move up by one line height each.
        int y = getHeight() - fm.getMaxDescent() - insets.bottom;
        int gap = fm.getHeight() + VGAP;
        List<TextMessage> msgs = focused ? messages : displayedMessages;
        // When focused, the last `lines` history entries are shown. For example, with 12 messages
        // and 5 lines, start is 7 and end is 12; otherwise the first `lines` shown messages are
        // used.
        int start = focused ? Math.max(0, messages.size() - lines) : 0;
        int end = focused ? messages.size() : Math.min (msgs.size(), lines);
        Rectangle rect = getBounds();
        // The translucent background is skipped only when the mouse is away and no line is
        // showing.
        if (focused || end > 0)
        {
            rect.x = insets.left;
            rect.y = insets.top;
            rect.width -= insets.left + insets.right;
            rect.height -= insets.top + insets.bottom;
            
            float alpha = 0.23f;
            if (!focused && end > 0)
            {
                // The background never gets more opaque than the newest shown line, so it fades
                // out with the last message.
                alpha = Math.min(msgs.get(end-1).getAlpha(), alpha);
            }
            ((Graphics2D)g).setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER, alpha));
            UIUtilities.paintRoundGradient(g,
                Graphe.SELECTED_COLOR,
                Graphe.SELECTED_COLOR, Graphe.SELECTED_COLOR.darker(),
                true, true, rect);
        }
        // Iterates from newest to oldest, so the newest message sits at the bottom and older ones
        // stack upward.
        for (int i=end-1; i>=start; i--)
        {
            TextMessage msg = msgs.get(i);
            int x = insets.left + offset;

            g.setColor(msg.color);
            ((Graphics2D)g).addRenderingHints(new RenderingHints(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON));
            ((Graphics2D)g).setComposite(AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER, focused ? 1f : msg.getAlpha()));
            // The tag-stripped text is drawn and clipped to the inner width minus the indent.
            g.drawString(
                UIUtilities.clipStringIfNecessary (this, fm,
                    msg.getBasicText(),
                    rect.width - offset), x, y);
            y -= gap;
        }
        ((Graphics2D)g).setComposite(oldComposite);
        
        // The original composite is restored first, so the superclass paints with the caller's
        // settings.
        super.paintComponent(g);
    }
    
    /**
     * One queued or shown line; text keeps any markup for the dialog's HTML view, while basicText
     * is what the panel paints.
     */
    private class TextMessage
    {
        private String text;
        private String basicText;
        Color color;
        int remainingTime;
        int width;
        
        public TextMessage (String text, Color color)
        {
            this.text = text;
            // Removes anything between angle brackets. For example, "<b>ok</b>" becomes "ok".
            this.basicText = text.replaceAll("<[^>]*>", "");
            this.color = color;
            // Captures the panel's duration when created, so a later change does not affect
            // existing messages.
            remainingTime = duration;
            width = getFontMetrics(getFont()).stringWidth(basicText);
        }
        
        public String getBasicText()
        {
            return basicText;
        }

        public String getText()
        {
            return text;
        }

        /**
         * Below FADE_DURATION this equals remainingTime / FADE_DURATION. For example, 1500 ms left
         * gives 0.5, and 0 ms gives 0.
         */
        public float getAlpha()
        {
            if (remainingTime > FADE_DURATION)
            {
                return 1f;
            }
            return 1f - ((float)FADE_DURATION - remainingTime) / FADE_DURATION;
        }

        public String toString()
        {
            return text;
        }
    }

    private class TimerListener implements ActionListener
    {
        /**
         * Tick counter; a new line is admitted when it is a multiple of 6, that is, every 900 ms.
         */
        int horloge = 0;
        public TimerListener()
        {
        }

        public void actionPerformed(ActionEvent e)
        {
            // Lowers the remaining time of each line, and delete lines whose
            // remaining time has run out.
            int end = Math.min (displayedMessages.size(), lines);
            // Walks backwards so removing index i does not shift the entries still to be visited.
            for (int i=end-1; i>=0; i--)
            {
                TextMessage msg = displayedMessages.get(i);
                msg.remainingTime -= TICK;
                // Lines go once their time drops below zero. With the default 7000 ms, that
                // happens on the 47th tick after the line is shown.
                if (msg.remainingTime < 0)
                {
                    displayedMessages.remove(i);
                }
            }
            // Adds lines from the waiting buffer to the displayed buffer
            // each 6 ticks.
            if (horloge % 6 == 0)
            {
                // The `<=` lets the list reach lines + 1 entries; extra entries wait unaged until
                // earlier ones expire.
                if (displayedMessages.size() <= lines &&
                    waitingMessages.size() > 0)
                {
                    displayedMessages.add(waitingMessages.get(0));
                    waitingMessages.remove(0);
                }
                // Stops the timer if there is nothing to display anymore
                if (displayedMessages.size() == 0)
                {
                    timer.stop();
                    // Set to -1 so the increment below gives 0, and the first tick after a restart
                    // admits a line at once.
                    horloge = -1;
                }
            }
            horloge++;

            repaint();
        }
    }


    /**
     * Creates a dialog to display messages.
     */
    private JDialog createDialog()
    {
        // White list of per-message renderers, filled from the current history and then kept in
        // step by the listener below.
        JPanel list = new JPanel (new JLayout (0, 1, 2))
        {
        };
        list.setOpaque(true);
        list.setBackground(Color.white);
        for (int i=0; i<messages.getSize(); i++)
        {
            list.add(new Renderer(messages.get(i)));
        }
        messages.addListDataListener(new ListDataListener()
        {
            // Sent by MyList.clear; the whole list is rebuilt from the (now empty) history.
            public void contentsChanged(ListDataEvent e)
            {
                list.removeAll();
                for (int i=0; i<messages.getSize(); i++)
                {
                    list.add(new Renderer(messages.get(i)));
                }
                list.revalidate();
                list.repaint();
            }

            public void intervalAdded(ListDataEvent e)
            {
                // MyList.add reports the index of the appended message, so one renderer is
                // appended for it.
                int index = e.getIndex0();
                list.add(new Renderer(messages.get(index)));
                list.revalidate();
                list.repaint();
            }

            public void intervalRemoved(ListDataEvent e)
            {
                System.out.println ("removed");
            }
        });

        JScrollPane scroll = new JScrollPane (list);
        scroll.setBorder(Graphe.GRAY_BORDER);
        scroll.setOpaque(false);
        
        JScrollPane scroll2 = new JScrollPane (globalTrace);
        scroll2.setBorder(Graphe.GRAY_BORDER);
        scroll2.setOpaque(false);

        JPanel content = new JPanel();
        content.setOpaque(false);
        final CardLayout cl = new CardLayout();
        content.setLayout(cl);
        // The two cards are keyed "user" and "system"; the switcher's first segment selects
        // "user".
        content.add(scroll, "user");
        content.add(scroll2, "system");

        final SegmentGroup switcher = new SegmentGroup();
        switcher.setRadioMode(true);
        switcher.addSegment("Utilisateur");
        switcher.addSegment("Système");
        switcher.addChangeListener (new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                cl.show(content, switcher.getSelectedIndex()==0 ?
                    "user" : "system");
            }
        });

        Action clearAction = new AbstractAction ("",
            Resources.getIcon("img/trash.png"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // Empties the history and, through MyList.clear, the global trace; lines already
                // shown or waiting on the panel keep running.
                messages.clear();
            }
        };
        clearAction.putValue (Action.SHORT_DESCRIPTION, "Effacer les messages");
        clearAction.putValue ("iconName", "img/trash.png");

        actionPanel = new ActionPanel(true);
        actionPanel.setIconStyle(ActionPanel.IconStyle.DARK);
        actionPanel.add(content);
        actionPanel.addTopAction(clearAction);
        // Actions queued before the dialog existed go into the top bar here; later ones reach the
        // panel through addAction.
        if (actionsToAdd != null)
        {
            for (Action action : actionsToAdd)
            {
                actionPanel.addTopAction(action);
            }
        }
        JPanel dummy = new JPanel (new BorderLayout());
        dummy.setOpaque(false);
        dummy.add(Box.createHorizontalGlue(), "Center");
        dummy.add(switcher, "East");
        actionPanel.getTopPanel().add(dummy, true);

        final JButton closeButton = UIUtilities.createNiceButton("Fermer");
        UIUtilities.flattenButton(closeButton);

        JPanel main = new GradientPanel();
        main.setLayout(new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 10));
        main.setBorder(new EmptyBorder(10, 10, 10, 10));
        main.add(actionPanel, true);
        main.add(closeButton, Integer.valueOf(0));

        // The ancestor window may be a frame or a dialog.
        Window window = SwingUtilities.getWindowAncestor(this);
        // Owned by whatever window contains this panel, which may be a frame or a dialog.
        final JDialog dialog = new JDialog (window);
        dialog.setTitle("Messages");
        dialog.getContentPane().add(main);
        dialog.pack();
        // Replaces the packed size with a fixed 700 x 500 before centering.
        dialog.setSize(700, 500);
        UIUtilities.centerOnParent(dialog);
        dialog.setResizable(true);
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Only hides the dialog, so its list and listeners persist for the next click.
                dialog.setVisible(false);
            }
        });
        return dialog;
    }

    private class Renderer extends JPanel
    {
        public Renderer (TextMessage msg)
        {
            Color color = msg.color;
            // White text would vanish on the dialog's white list, so its color dot is drawn in
            // black instead.
            if (color.equals(Color.white))
            {
                color = Color.black;
            }
            JLabel icon = new JLabel (new RoundIcon(color));
            JEditorPane text = new JEditorPane ("text/html", "");
            Font font = UIManager.getFont("Label.font");
            // Makes the HTML body use the look-and-feel label font family and point size.
            String bodyRule = "body {font-family: " + font.getFamily() +
                "; " + "font-size: " + font.getSize() + "pt; }";
            ((HTMLDocument)text.getDocument()).getStyleSheet().addRule(
                bodyRule);
            text.setEditable(false);
            text.addHyperlinkListener(new HyperlinkListener()
            {
                public void hyperlinkUpdate(HyperlinkEvent e)
                {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                    {
                        URL url = e.getURL();
                        // HTTP links are opened by their full URL; any other scheme is opened by
                        // its path, with %20 turned back into spaces.
                        if (url.getProtocol().equals("http"))
                        {
                            Command.openFile(url.toExternalForm());
                        }
                        else
                        {
                            Command.openFile(url.getFile().
                                replace("%20", " "));
                        }
                    }
                }
            });
            text.setText(msg.getText());
            HTMLEditorKit kit = (HTMLEditorKit)text.getEditorKit();
            kit.setLinkCursor(Cursor.getPredefinedCursor(
                Cursor.HAND_CURSOR));
            StyleSheet styles = kit.getStyleSheet();
            // Gives links the application's label color through the kit's shared style sheet.
            styles.addCSSAttribute(styles.getStyle("a"),
                CSS.Attribute.COLOR, UIUtilities.colorToHex(Graphe.LABEL_COLOR));

            setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.TOP, 5));
            setOpaque(false);
            add (icon);
            add (text);
        }
    }

    /**
     * List-like model containing the exhaustive list of all messages.
     */
    private class MyList<E> extends ArrayList<E> implements ListModel
    {
        /**
         * Created on the first registration and reset to null when the last listener is removed.
         */
        private List<ListDataListener> listeners;

        public MyList (int i)
        {
            super (i);
        }

        public void addListDataListener(ListDataListener l)
        {
            if (listeners == null)
            {
                listeners = new ArrayList<ListDataListener>();
            }
            listeners.add(l);
        }

        public void removeListDataListener(ListDataListener l)
        {
            if (listeners != null)
            {
                listeners.remove(l);
                if (listeners.size() == 0)
                {
                    listeners = null;
                }
            }
        }

        public Object getElementAt(int index)
        {
            return get(index);
        }

        public int getSize()
        {
            return size();
        }

        public boolean add (E obj)
        {
            boolean ret = super.add(obj);
            // TextMessage does not override equals, so indexOf finds this exact object at the end
            // of the list and reports its new index.
            fireEvent (ListDataEvent.INTERVAL_ADDED, obj, indexOf(obj),
                indexOf(obj));
            return ret;
        }

        public void clear()
        {
            super.clear();
            fireEvent (ListDataEvent.CONTENTS_CHANGED, null, -1, -1);
            // Clearing the history also wipes the global trace text.
            globalTrace.setText(null);
        }

        private void fireEvent (int type, Object obj, int index1, int index2)
        {
            if (listeners == null)
            {
                return;
            }
            ListDataEvent e = new ListDataEvent(this, type, index1, index2);
            // Listeners are notified from the last registered to the first.
            for (int i=listeners.size()-1; i>=0; i--)
            {
                if (type == ListDataEvent.INTERVAL_ADDED)
                {
                    listeners.get(i).intervalAdded(e);
                }
                else if (type == ListDataEvent.INTERVAL_REMOVED)
                {
                    listeners.get(i).intervalRemoved(e);
                }
                else
                {
                    listeners.get(i).contentsChanged(e);
                }
            }
        }
    }

    /**
     * Add an action to be included in the dialog created when user clicks on
     * this component.
     */
    public void addAction(Action action)
    {
        if (actionPanel != null)
        {
            actionPanel.addAction(action);
        }
        else
        {
            if (actionsToAdd == null)
            {
                actionsToAdd = new ArrayList<Action>();
            }
            actionsToAdd.add(action);
        }
    }

    /**
     * Registers a log handler to catch all errors and warnings and dispatch
     * them to this panel.
     */
    public void registerLogHandler()
    {
        Log.setHandler(new Log.DefaultLogHandler()
        {
            @Override
            public void trace(Log.LogObject log, int type, String message,
                Throwable e)
            {
                // The default handler runs first, so its own output happens whatever this panel
                // does with the message.
                super.trace(log, type, message, e);

                // Messages of a type above the log's level stop here. USER and LOG go to the
                // panel in white, ERROR in the error color; WARNING reaches only the global trace.
                if (type > log.getLevel()) return; //print only requested level
                if (type == Log.LOG || type == Log.USER)
                {
                    MessagePanel.this.add(message, Color.white);
                }
                else if (type == Log.ERROR)
                {
                    MessagePanel.this.add(message, Graphe.ERROR_COLOR);
                }

                // Trace color by type: ERROR uses the error color, WARNING dark yellow, LOG and
                // USER dark green, and any other type black.
                Color color = type==Log.ERROR ?
                    Graphe.ERROR_COLOR :
                    type==Log.WARNING ?
                    Color.yellow.darker() :
                    (type==Log.LOG || type==Log.USER) ?
                    Color.green.darker() : Color.black;
                MessagePanel.this.addGlobal(Log.getStringForLevel(type) + " "
                    + message + "\n", color);

                // The full stack trace follows the message in the trace, in the same color.
                if (e != null)
                {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    MessagePanel.this.addGlobal(sw.toString() + "\n", color);
                }
            }
        });
    }

    public String getText()
    {
        // Returns the global trace's contents, not the panel's messages.
        return globalTrace.getText();
    }
}
