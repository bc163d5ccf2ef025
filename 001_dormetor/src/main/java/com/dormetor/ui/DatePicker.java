/*
 * Provides a date field with a calendar popup that accepts several typed date shapes and switches
 * between an editable look and a read-only "consult" look. The constructor installs a custom month
 * view and a formatted text field whose formatter rewrites loose input before parsing. It also
 * adds focus listeners that select the text on entry and commit it on exit, and binds Up, Down and
 * Enter to the shared static focus actions. updateUI styles the popup button and derives both
 * borders from the field's current border, and setEditable and setState choose between those
 * borders and an error border. The borders stay null until the constructor's final updateUI call
 * sets them.
 */
package com.dormetor.ui;

import com.dormetor.kit.view.CStatable;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.look.SmartLookAndFeel;
import com.dormetor.ui.look.SmartTextField;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXMonthView;
import org.jdesktop.swingx.calendar.DatePickerFormatter;

public class DatePicker extends JXDatePicker implements CStatable {

	@Override
	protected void fireActionPerformed(String actionCommand)
	{
	    super.fireActionPerformed(actionCommand);
	}

	/**
	 * Seven single-letter weekday headers, passed to every month view by createMonthView.
	 */
	public static final String[] DAYS = { "D", "L", "M", "M", "J", "V", "S" };

	public static final int ICON_SIZE = 16;

	/**
	 * These three actions are static and shared by every picker, so they act on the current focus
	 * owner rather than on one instance.
	 */
	private static Action focusPrevAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e)
		{
			KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
		}

	};

	private static Action focusNextOnEnterAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Finds the picker that owns the field firing the key and commits its text; a parse
			// failure is swallowed, so focus moves on either way.
			DatePicker picker = (DatePicker) SwingUtilities.getAncestorOfClass(DatePicker.class,
					(Component) e.getSource());
			try {
				picker.commitEdit();
			} catch (ParseException ex) {
			}
			KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
		}

	};

	private static Action focusNextAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e)
		{
			KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
		}

	};

	// custom icon
	static {
		// Runs once at class load, before any month view is built, so each JXMonthView created
		// later picks up these navigation icons.
		UIManager.put("JXMonthView.monthDownFileName", createMonthIcon(SwingConstants.WEST));
		UIManager.put("JXMonthView.monthUpFileName", createMonthIcon(SwingConstants.EAST));
		// PopupMenu.border is a global UIManager default, so it applies to every popup menu
		// created afterwards in the application, not only this picker's.
		UIManager.put("PopupMenu.border", new MatteBorder(1, 1, 1, 1, Color.black));
	}

	/**
	 * Border used while editable; updateUI takes it from the text field, and setEditBorder can
	 * replace it.
	 */
	private Border dateEditBorder;

	/**
	 * Empty border with the same insets as dateEditBorder, so the text does not shift when
	 * switching to read-only.
	 */
	private Border dateConsultBorder;

	private JButton button;

	private JFormattedTextField tf;

	private Icon icon;

	public JButton getButton()
	{
		return button;
	}

	public JFormattedTextField getTextField()
	{
		return tf;
	}

	public DatePicker()
	{
		// Child index 1 is treated as the popup button here, in updateUI and in setEditable; a
		// non-null button is also what enables updateUI's styling branch.
		button = (JButton) this.getComponent(1);
		icon = Resources.getIcon("img/calendar-dark.png");
		this.setMonthView(createMonthView());
		this.setLinkDay(new Date(), "Aujourd'hui");
		this.getLinkPanel().getComponent(0).setForeground(Graphe.LABEL_COLOR);

		// These formats only see text after stringToValue has rewritten it, and most rewritten
		// input ends up in the dd/MM/yyyy shape.
		DateFormat[] formats = new DateFormat[] { new SimpleDateFormat("dd/MM/yyyy"),
				new SimpleDateFormat("d.M.yy"), new SimpleDateFormat("dd.MM.yyyy"),
				new SimpleDateFormat("dd-MM-yyyy"), new SimpleDateFormat("ddMMyyyy") };
		this.tf = new JFormattedTextField(new DatePickerFormatter(formats)
		{
			@Override
			public Object stringToValue(String text) throws ParseException
			{
				// try to map to one of the supported formats
				StringTokenizer st = new StringTokenizer(text, "./-");
				// Slash is not a separator here, so "12/03/85" skips this branch. Example: "5.3.7"
				// gives tokens 5, 3, 7 and becomes "5/3/2007"; "1-2-85" becomes "1/2/1985" (00–49
				// map to 20xx, 50–99 to 19xx); "12.03.0024" becomes "12/03/2024" because parseInt
				// drops the leading zeros before the length test. Three or more digits are kept as
				// is, and a non-numeric year raises ParseException.
				if (st.countTokens() == 3) {
					text = st.nextToken() + "/" + st.nextToken() + "/";
					String year;
					try {
						year = String.valueOf(Integer.parseInt(st.nextToken()));
					} catch (NumberFormatException ex) {
						throw new ParseException(text, 0);
					}
					if (year.length() == 1)
						text += "200" + year;
					else if (year.length() == 2) {
						if (Integer.parseInt(year) < 50)
							text += "20" + year;
						else
							text += "19" + year;
					}
					else
						text += year;
				}
				else {
					// When Utilities.isDigit accepts the text, missing parts come from today: "12"
					// becomes day 12 of the current month and year, "1203" becomes 12/03 of the
					// current year, "120385" becomes 12/03/1985. Other lengths, such as
					// "12032024", reach the formats unchanged, where ddMMyyyy can match.
					if (Utilities.isDigit(text)) {
						// try to give us a nice date anyhow
						Calendar cal = GregorianCalendar.getInstance();
						if (text.length() == 2) {
							// just add / month / year
							text += "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
						}
						else if (text.length() == 4) {
							// add / year
							text = text.substring(0, 2) + "/" + text.substring(2, 4) + "/" + cal.get(Calendar.YEAR);
						}
						else if (text.length() == 6) {
							// just add / 19xx or 20xx
							int year = Integer.parseInt(text.substring(4, 6));
							if (year < 50)
								year = 2000 + year;
							else
								year = 1900 + year;
							text = text.substring(0, 2) + "/" + text.substring(2, 4) + "/" + year;
						}
					}
				}
				return super.stringToValue(text);
			}
		})
		{
			// Read once per field; the background fill stops short of these insets so the shadow
			// area is left unpainted.
			private Insets shadowInsets = Graphe.SHADOW_BORDER.getBorderInsets(null);

			@Override
			public void paintComponent(Graphics g)
			{
				if (isEditable()) {
					int right = shadowInsets.right;
					int bottom = shadowInsets.bottom;
					Rectangle bounds = getBounds();
					g.setColor(isEditable() ? Color.white : Graphe.END_COLOR);
					// The constructor makes the picker non-opaque, so this fill happens only if a
					// caller later makes the picker opaque.
					if (DatePicker.this.isOpaque()) g.fillRect(0, 0, bounds.width - right, bounds.height - bottom);
					if (hasFocus() && dateEditBorder != null) {
						dateEditBorder.paintBorder(this, g, 0, 0, bounds.width, bounds.height);
					}
				}
				super.paintComponent(g);
			}

			@Override
			public Dimension getPreferredSize()
			{
				Dimension d = super.getPreferredSize();
				// Adds 4 px on displays that UIUtilities reports as retina.
				if (UIUtilities.isRetina()) d.width += 4;
				return d;
			}

		};
		// updateUI later captures this border as dateEditBorder.
		this.tf.setBorder(SmartTextField.editBorder);
		this.tf.setOpaque(false);
		this.tf.setFont(Graphe.TEXT_FONT);
		this.tf.setSelectionColor(Graphe.SELECTED_LIGHT_COLOR);

		// The editor's parent is made non-opaque so the picker's background shows through around
		// the field.
		this.setEditor(tf);
		((JComponent) this.tf.getParent()).setOpaque(false);

		this.tf.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e)
			{
				if (isEditable()) {
					// Deferred until the events still queued for this focus change have run, so
					// the whole text ends up selected when the user tabs or clicks in.
					SwingUtilities.invokeLater(new Runnable() {

						public void run()
						{
							tf.selectAll();
							repaint();
						}

					});
				}
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				// The commit is deferred like the selection; a failed commit is only logged, so
				// losing focus never throws.
				SwingUtilities.invokeLater(new Runnable() {

					public void run()
					{
						tf.select(0, 0);
						repaint();
						try {
							DatePicker.this.commitEdit();
						} catch (Exception e) {
							Log.warning("error commiting date", e);
						}
					}

				});
			}

		});

		this.setOpaque(false);
		UIUtilities.registerEditionPopupMenu(this.tf);
		this.tf.getActionMap().put("focusPrevious", DatePicker.focusPrevAction);
		this.tf.getActionMap().put("focusNextOnEnter", DatePicker.focusNextOnEnterAction);
		this.tf.getActionMap().put("focusNext", DatePicker.focusNextAction);
		// Up and Down move focus backward and forward; Enter commits first and then moves forward.
		this.tf.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "focusPrevious");
		this.tf.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "focusNext");
		this.tf.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "focusNextOnEnter");
		// tf and button now exist, so this call applies the button styling and sets both borders
		// for the first time.
		this.updateUI();
	}

	@Override
	public void setDate(Date date)
	{
		super.setDate(date);
	}

	/**
	 * A later updateUI overwrites this with whatever border the field carries at that moment.
	 */
	public void setEditBorder(Border border)
	{
		this.dateEditBorder = border;
	}

	@Override
	public void updateUI()
	{
		super.updateUI();
		// skipped while the superclass constructor runs, before the fields are set
		if (this.button != null) {
			// Re-read after super.updateUI so the styling reaches the button the UI delegate now
			// holds.
			this.button = (JButton) this.getComponent(1);
			// Paints nothing and only reserves 2 px above and below and 4 px left and right of the
			// icon.
			this.button.setBorder(new Border() {

				public Insets getBorderInsets(Component c)
				{
					return new Insets(2, 4, 2, 4);
				}

				public boolean isBorderOpaque()
				{
					return false;
				}

				public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
				{

				}

			});
			this.button.setIcon(this.icon);
			this.button.setRolloverIcon(UIUtilities.createHighlightIcon(this.icon));
			this.button.setRolloverEnabled(true);
			this.button.setContentAreaFilled(false);
			this.button.setOpaque(false);
			this.button.setBackground(Graphe.START_COLOR);
			this.tf.setFont(Graphe.TEXT_FONT);
			FontMetrics fm = tf.getFontMetrics(tf.getFont());
			Insets ins = this.tf.getInsets();
			// Width fits "00/00/0000" in the current font plus the horizontal insets; the height
			// is kept.
			this.tf.setPreferredSize(new Dimension(fm.stringWidth("00/00/0000") + ins.left + ins.right,
					this.tf.getPreferredSize().height));
			// Takes the field's current border, which is the error border if setState set one
			// before this call.
			this.dateEditBorder = this.tf.getBorder();
			this.dateConsultBorder = new EmptyBorder(this.dateEditBorder.getBorderInsets(this.tf));
		}
	}

	/**
	 * Shows a single traversable month with weeks starting on Monday; the navigation arrows come
	 * from the icons registered in the static block.
	 */
	public static JXMonthView createMonthView()
	{
		JXMonthView m = new JXMonthView();
		m.setDaysOfTheWeek(DatePicker.DAYS);
		m.setFirstDayOfWeek(Calendar.MONDAY);
		m.setBoxPaddingY(0);
		m.setBackground(Color.white);
		m.setSelectionBackground(Graphe.SELECTED_COLOR);
		m.setMonthStringBackground(Graphe.BORDER_COLOR);
		m.setPreferredRowCount(1);
		m.setPreferredColumnCount(1);
		m.setTraversable(true);
		return m;
	}

	@Override
	public void setEditable(boolean editable)
	{
		super.setEditable(editable);
		this.getEditor().setEditable(editable);
		// Hides the popup button in read-only mode; swapping borders keeps the text in place
		// because both borders share insets.
		this.getComponent(1).setVisible(editable);
		this.getEditor().setBorder(editable ? this.dateEditBorder : this.dateConsultBorder);
	}

	@Override
	public void setState(CLabel.CLabelState state)
	{
		// ERROR puts a round border in the error colour on the editor; any other state restores
		// the border that matches the current editability.
		if (state == CLabel.CLabelState.ERROR) {
			this.getEditor().setBorder(SmartLookAndFeel.createRoundBorder(Graphe.ERROR_COLOR));
		}
		else {
			this.getEditor().setBorder(isEditable() ? this.dateEditBorder : this.dateConsultBorder);
		}
	}

	/**
	 * Text baseline measured from the editor's top, as the font's max ascent plus the top inset:
	 * ascent 12 and inset 3 give 15.
	 */
	public int getBaseline()
	{
		JTextField tf = this.getEditor();
		FontMetrics fm = tf.getFontMetrics(tf.getFont());
		Insets ins = tf.getInsets();
		return fm.getMaxAscent() + ins.top;
	}

	/**
	 * Builds a 16×16 navigation icon: a rounded gradient square with a black triangle of size 12
	 * (ICON_SIZE * 3 / 4) drawn for the given orientation.
	 */
	private static Icon createMonthIcon(final int orientation)
	{
		Icon icon = new Icon() {

			private int size = ICON_SIZE;

			public int getIconHeight()
			{
				return this.size;
			}

			public int getIconWidth()
			{
				return this.size;
			}

			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				// Moves the origin to the icon position and undoes it at the end, so the caller's
				// Graphics origin is unchanged.
				g.translate(x, y);

				UIUtilities.paintRoundGradient(g, Graphe.START_COLOR.brighter(), Graphe.END_COLOR, Graphe.END_COLOR, true,
						true, new Rectangle(0, 0, this.size, this.size));

				UIUtilities.paintTriangle(g, orientation == SwingConstants.WEST ? 0 : 2, 3, ICON_SIZE * 3 / 4,
						orientation, Color.black);
				g.translate(-x, -y);

			}
		};
		return icon;

	}

}
