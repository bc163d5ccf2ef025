/*
 * Builds a rounded search box: a leading search icon, a borderless text field that paints
 * placeholder text while empty, and a clear button that is visible only while the field holds
 * text. Key releases and the clear button notify the registered text listeners, newest first. The
 * leading slot can instead hold a menu of search options or a show/hide toggle button. A mode menu
 * marks its chosen option by giving it the check icon, and that icon is also how the current mode
 * index is found. The leading component sits at index 0 in flat mode and at index 1 otherwise,
 * because a strut takes index 0 in that case.
 */
package com.dormetor.ui;

import com.dormetor.util.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SearchField extends JPanel
{
	/**
	 * Option actions carry either this icon or emptyIcon, and identity with this instance marks
	 * the selected option.
	 */
	private static final Icon checkIcon = Resources.getScaledIcon("img/check.png", 10, 10);
	private static final Icon emptyIcon = UIUtilities.createEmptyIcon(10, 10);
	
	private static final Icon searchIcon = Resources.getIcon("img/search2.png");
	
	private JTextField textfield;
	private ImagePainter painter;
	private JButton cancelSearch;
	private JLabel searchLabel;
	
	private MenuButton searchMenu;
	private boolean searchModeEnabled = false;
	private ActionListener searchModeListener = null;
	
	private String placeHolder;
	private Color placeHolderColor = Color.lightGray;
	private boolean dark = false;
	
	private JToggleButton toggle;
	
	private boolean smallMode = false;

	/**
	 * Created on first add and set back to null when the last listener is removed, so firing with
	 * no listeners does nothing.
	 */
	private List<SearchFieldListener> listeners;
	
	public static interface SearchFieldListener
	{
		public void textChanged(SearchField source);
	}

	public static interface SearchFieldPrevNextListener
	{
		public void selectPrev(SearchField source);
		
		public void selectNext(SearchField source);
	}
	
	public SearchField()
	{
		this(10);
	}
	
	public SearchField(int columns)
	{
		setOpaque(false);
		setBorder(new EmptyBorder(1, 0, 1, 4));
		setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5, false));
		if (!Graphe.FLAT)
			add(Box.createHorizontalStrut(3));
		searchLabel = new JLabel(searchIcon);
		if (Graphe.FLAT)
			searchLabel.setBorder(new EmptyBorder(0, 3, 0, 0));
		add(searchLabel);
		// The field is not opaque, so the placeholder drawn before super.paintComponent stays
		// visible behind the empty text.
		textfield = new JTextField(columns)
		{
			@Override
			public void paintComponent(Graphics g)
			{
				// Resetting the font on every paint would undo setSmallMode's smaller font, hence
				// the smallMode check.
				if (!smallMode)
					setFont(Graphe.TEXT_FONT);
				if (isEditable() && placeHolder != null && (getText() == null || getText().length() == 0))
				{
					Insets insets = getInsets();
					g.setFont(getFont());
					FontMetrics fm = getFontMetrics(getFont());
					g.setColor(placeHolderColor);
					((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					((Graphics2D)g).drawString(placeHolder, insets.left, (float)insets.top + fm.getMaxAscent());
				}
				super.paintComponent(g);
			}
		};
		textfield.setBorder(new EmptyBorder(0, 0, 0, 0));
		textfield.setSelectionColor(Graphe.SELECTED_LIGHT_COLOR);
		textfield.setOpaque(false);
		add(textfield);
		
		final Icon icon = Resources.getIcon("img/close.png");
		cancelSearch = new JButton()
		{
			// Overriding updateUI reapplies the flat, borderless look after a look-and-feel
			// change, which would otherwise restore default button styling.
			@Override
			public void updateUI()
			{
				super.updateUI();
				setMargin(null);
				setOpaque(false);
				setContentAreaFilled(false);
				setBorder(null);
				setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
			}
		};
		cancelSearch.setIcon(icon);
		cancelSearch.setRolloverIcon(UIUtilities.createHighlightIcon(icon, 2, 20));
		add(cancelSearch);
		cancelSearch.setVisible(false);
		
		((JLayout)getLayout()).setFill(textfield, true);
		
		cancelSearch.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Setting the text programmatically raises no key event, so listeners are notified
				// explicitly here.
				textfield.setText("");
				textfield.requestFocus();
				cancelSearch.setVisible(false);
				fireTextChanged();
			}
		});
		
		searchLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				textfield.requestFocus();
			}
		});
		
		textfield.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void changedUpdate(DocumentEvent e) { update(); }
			
			@Override
			public void insertUpdate(DocumentEvent e) {	update(); }
			
			@Override
			public void removeUpdate(DocumentEvent e) {	update(); }
			
			private void update()
			{
				cancelSearch.setVisible(textfield.getText().length() > 0);
			}
		});
		textfield.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				System.out.println(getText());
				// Modifier and action keys (arrows, function keys) change no text, so they raise
				// no notification; this also keeps the up/down prev/next keys silent.
				if (!e.isActionKey() && e.getKeyCode() != KeyEvent.VK_META && e.getKeyCode() != KeyEvent.VK_ALT
						&& e.getKeyCode() != KeyEvent.VK_CONTROL && e.getKeyCode() != KeyEvent.VK_SHIFT)
				{
					fireTextChanged();
				}
			}
		});
		textfield.addFocusListener(new FocusListener()
		{
			@Override
			public void focusLost(FocusEvent e) { }
			
			@Override
			public void focusGained(FocusEvent e)
			{
				// Selecting everything on focus lets typing replace the previous search.
				textfield.selectAll();
			}
		});
		painter = new ImagePainter(Resources.getImage("img/search-field.png"), 15);
		UIUtilities.registerEditionPopupMenu(textfield);
	}
	
	/**
	 * The panel itself never takes focus; requestFocus forwards to the text field.
	 */
	@Override
	public boolean isFocusable()
	{
		return false;
	}
	
	/**
	 * Needs at least one option, because the first one is marked checked after the loop; calling
	 * again rebuilds the actions in the same menu.
	 */
	public void setSearchOptions(String... options)
	{
		if (searchMenu == null)
		{
			searchMenu = new MenuButton();
			searchMenu.setIcon(searchIcon);
			searchMenu.setBorder(new EmptyBorder(0, 0, 0, 0));
			UIUtilities.configureButton(searchMenu.getButton());
			searchMenu.getButton().setBorder(new EmptyBorder(0, 0, 0, 0));
			searchMenu.setToolTipText("Changer les options de recherche");
		}
		
		searchMenu.removeAllActions();
		
		Action first = null;
		for (String option : options)
		{
			Action action = new AbstractAction(option)
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Clearing every icon before checking this one keeps exactly one option
					// checked.
					resetOptionsIcons();
					putValue(Action.SMALL_ICON, checkIcon);
					if (searchModeListener != null)
					{
						searchModeListener.actionPerformed(e);
					}
				}
			};
			if (first == null)
				first = action;
			action.putValue(Action.SMALL_ICON, emptyIcon);
			searchMenu.addAction(action);
		}
		first.putValue(Action.SMALL_ICON, checkIcon);
	}
	
	public void setSearchModeListener(ActionListener l)
	{
		this.searchModeListener = l;
	}
	
	public int getSearchModeIndex()
	{
		// Returns the index of the option holding the check icon, or -1 if none; setSearchOptions
		// must have created the menu first.
		ComboBoxModel model = searchMenu.getModel();
		for (int i = 0; i < model.getSize(); i++)
		{
			if (((Action)model.getElementAt(i)).getValue(Action.SMALL_ICON) == checkIcon)
				return i;
		}
		return -1;
	}
	
	public void setSearchModeIndex(int index)
	{
		ComboBoxModel model = searchMenu.getModel();
		model.setSelectedItem(model.getElementAt(index));
	}
	
	private void resetOptionsIcons()
	{
		ComboBoxModel model = searchMenu.getModel();
		for (int i = 0; i < model.getSize(); i++)
			((Action)model.getElementAt(i)).putValue(Action.SMALL_ICON, emptyIcon);
	}
	
	public void setToggleMode(final ActionListener listener, boolean enabled)
	{
		// Icons are rebuilt on each call, and the click handler compares against these instances,
		// so icon identity is the toggle's show/hide state.
		final Icon searchShowIcon = UIUtilities.createMixedIcon(searchIcon, Resources.getIcon("img/arrowDown.png"));
		final Icon searchShowRolloverIcon = UIUtilities.createHighlightIcon(searchShowIcon);
		final Icon searchHideIcon = UIUtilities.createMixedIcon(searchIcon, Resources.getIcon("img/arrowUp.png"));
		final Icon searchHideRolloverIcon = UIUtilities.createHighlightIcon(searchHideIcon);
		
		// Removing any previous toggle keeps a repeated call from leaving two toggles in the
		// panel.
		if (this.toggle != null)
			remove(this.toggle);
		
		this.toggle = new JToggleButton(enabled ? searchHideIcon : searchShowIcon);
		this.toggle.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The icon is flipped before the listener runs; an up arrow means the search bar
				// is shown and clicking hides it.
				if (toggle.getIcon() == searchShowIcon)
				{
					toggle.setIcon(searchHideIcon);
					toggle.setRolloverIcon(searchHideRolloverIcon);
				}
				else
				{
					toggle.setIcon(searchShowIcon);
					toggle.setRolloverIcon(searchShowRolloverIcon);
				}
				listener.actionPerformed(e);
			}
		});
		UIUtilities.configureButton(this.toggle);
		this.toggle.setBorder(searchLabel.getBorder());
		this.toggle.setToolTipText("Afficher/Masquer la barre de recherche rapide");
		this.toggle.setIcon(enabled ? searchHideIcon : searchShowIcon);
		this.toggle.setRolloverIcon(enabled ? searchHideRolloverIcon : searchShowRolloverIcon);
		this.toggle.setContentAreaFilled(false);
		
		replaceLabelWith(this.toggle);
	}
	
	/**
	 * Simulates a click, so the icon flips and the listener runs just as for a user click.
	 */
	public void toggle()
	{
		if (this.toggle != null)
			this.toggle.doClick();
	}
	
	public void setSearchModeEnabled(boolean searchOptionsEnabled)
	{
		// Acts only on a real change; the menu must already exist, so setSearchOptions has to be
		// called before enabling.
		if (this.searchModeEnabled != searchOptionsEnabled)
		{
			this.searchModeEnabled = searchOptionsEnabled;
			remove(searchLabel);
			remove(searchMenu);
			// Index 0 in flat mode, otherwise 1 to stay after the leading strut.
			add(searchOptionsEnabled ? searchMenu : searchLabel, Graphe.FLAT ? 0 : 1);
			revalidate();
			repaint();
		}
	}
	
	public void setIcon(Icon icon)
	{
		// A null icon removes the label from its parent entirely instead of blanking it.
		if (icon == null)
			searchLabel.getParent().remove(searchLabel);
		else
			searchLabel.setIcon(icon);
	}
	
	/**
	 * Only the search label is removed, so a component put here earlier is not taken out by a
	 * later call.
	 */
	public void replaceLabelWith(JComponent c)
	{
		remove(searchLabel);
		add(c, Graphe.FLAT ? 0 : 1);
		revalidate();
		repaint();
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		// Only the width and height are used, so the background is drawn from the panel's own
		// origin.
		Rectangle b = getBounds();
		if (painter != null)
		{
			if (Graphe.FLAT)
			{
				g.setColor(Color.white);
				UIUtilities.antialias(g);
				((Graphics2D)g).fill(new RoundRectangle2D.Double(0, 0, b.width - 1, b.height - 1, 8, 8));
				// Dark mode drops the gray outline and leaves just the white fill.
				if (!dark)
				{
					g.setColor(Color.gray);
					((Graphics2D)g).draw(new RoundRectangle2D.Double(0, 0, b.width - 1, b.height - 1, 8, 8));
				}
			}
			else
				painter.paint(g, b.width, b.height);
		}
		// The background is painted first so children and the panel's own painting appear on top.
		super.paintComponent(g);
	}
	
	public void setPainter(ImagePainter painter)
	{
		this.painter = painter;
	}
	
	public void setSmallMode()
	{
		// Set first so the text field's paint keeps the 10-point font instead of resetting it to
		// the standard text font.
		smallMode = true;
		textfield.setColumns(6);
		textfield.setFont(textfield.getFont().deriveFont(10f));
		searchLabel.setIcon(Resources.getScaledIcon("img/search2.png", 16, 16));
		cancelSearch.setIcon(Resources.getScaledIcon("img/close.png", 14, 14));
	}
	
	public JTextField getTextField()
	{
		return this.textfield;
	}
	
	public JButton getCancelButton()
	{
		return cancelSearch;
	}
	
	@Override
	public void requestFocus()
	{
		this.textfield.requestFocus();
	}
	
	public void setText(String text)
	{
		this.textfield.setText(text);
	}
	
	public String getText()
	{
		return this.textfield.getText();
	}
	
	public void addSearchFieldListener(SearchFieldListener l)
	{
		if (listeners == null)
			listeners = new ArrayList<SearchField.SearchFieldListener>();
		listeners.add(l);
	}
	
	public void removeSearchFieldListener(SearchFieldListener l)
	{
		if (listeners != null)
		{
			listeners.remove(l);
			// Dropping the empty list makes fireTextChanged's null check the no-listener case.
			if (listeners.size() == 0)
				listeners = null;
		}
	}
	
	public void fireTextChanged()
	{
		if (listeners != null)
		{
			// Walks from the end, so the most recently added listener is called first.
			for (int i = listeners.size() - 1; i >= 0; i--)
				listeners.get(i).textChanged(this);
		}
	}
	public void setPlaceHolder(String placeHolder)
	{
		this.placeHolder = placeHolder;
	}

	public boolean isDark()
	{
		return dark;
	}

	public void setDark(boolean dark)
	{
		this.dark = dark;
	}
	
	/**
	 * Each call adds another key listener, so registering twice makes every arrow press call the
	 * listener twice.
	 */
	public void addPrevNextListener(final SearchFieldPrevNextListener listener)
	{
		KeyAdapter upDownKeyListener = new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Uses keyPressed so holding an arrow key repeats the selection; down goes to the
				// next item, up to the previous one.
				if (e.getKeyCode() == KeyEvent.VK_DOWN)
					listener.selectNext(SearchField.this);
				else if (e.getKeyCode() == KeyEvent.VK_UP)
					listener.selectPrev(SearchField.this);
				
			}
		};
		getTextField().addKeyListener(upDownKeyListener);
	}
}
