/*
 * Runs a small modal calculator dialog whose state sits in static fields: the first operand, the
 * second operand, a pending operator code, a memory value and the display field. Digit and point
 * buttons go through actionPerformed to addChar, which appends to the first operand while no
 * operator is pending and to the second operand otherwise. Operator buttons and numeric-keypad
 * keys evaluate any pending operation with doOperation, then store the new operator and clear the
 * display. doOperation computes in float, rounds to two decimals, keeps the result as the new
 * first operand and sets Op to 0, so the next digit starts a fresh number. The Cp button hides the
 * dialog, and the display text stays readable through getCalcResult.
 */
package com.dormetor.ui;

import com.dormetor.ui.look.SmartNumberField;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class Calculatrice extends JDialog implements ActionListener {

	//Constantes
    private static Calculatrice instance = null;
	private final Color clForeNbs = new Color(0, 0, 0);
	private final Color clForeOps = new Color(255, 0, 0);

	private JPanel contentPane;

	//Variables principales
	private static int Op = -1;
	/**
	 * Memory value: M+ stores the operand being edited here, MC resets it to "0" and MR loads it
	 * back.
	 */
	private static String NbM = "0";
	/**
	 * First operand as text; after doOperation it holds the result. Op above is -1 when no
	 * operator is set, 0 right after a result, and 1 to 4 for divide, multiply, add and subtract.
	 */
	private static String Nb1 = "0";
	/**
	 * Second operand, only used while Op is greater than 0, and reset to "0" each time an operator
	 * is chosen.
	 */
	private static String Nb2 = "0";
	private static String Val = "";
    /**
     * Static, so getInstance can reset the display of the single existing dialog when it is opened
     * again with a new value.
     */
    private static SmartNumberField.SmartDoubleField CalcResult = new SmartNumberField.SmartDoubleField(24);

    //Boutons
	private static JButtonDefault ButtonM = new JButtonDefault("");
	/**
	 * ButtonM above is a disabled indicator that shows "M" while a value is stored in memory.
	 */
	private JButtonDefault ButtonMC  = new JButtonDefault("MC"),
                 ButtonMR  = new JButtonDefault("MR"),
                 ButtonMM  = new JButtonDefault("M+"),
                 ButtonCopy= new JButtonDefault("Cp"),
				 ButtonDivide = new JButtonDefault("/"),
                 ButtonMultiply = new JButtonDefault("x"),
                 ButtonCancel = new JButtonDefault("C"),
				 ButtonMinus = new JButtonDefault("-"),
                 ButtonAdd = new JButtonDefault("+"),
                 Button7 = new JButtonDefault("7"),
                 Button8 = new JButtonDefault("8"),
                 Button9 = new JButtonDefault("9"),
                 Button4 = new JButtonDefault("4"),
                 Button5 = new JButtonDefault("5"),
                 Button6 = new JButtonDefault("6"),
                 Button1 = new JButtonDefault("1"),
                 Button2 = new JButtonDefault("2"),
                 Button3 = new JButtonDefault("3"),
                 ButtonEquals = new JButtonDefault("="),
                 Button0 = new JButtonDefault("0"),
                 ButtonPoint = new JButtonDefault(".");
	private Graphe graphe;

	//Constructeur
	public Calculatrice(Frame fenetre, String _val) {
		// The dialog is modal, so showing it blocks input to the owner frame until it is hidden.
		super(fenetre, "Calculatrice", true);
		graphe = Graphe.getInstance();
		// The given value seeds both the display and the first operand, so pressing an operator
		// right away acts on it.
		Val = _val;
		Nb1 = Val;
		init();
		// Buttons do not take focus, so keyboard focus stays in the display field, where the key
		// listener handles keypad operators.
		ButtonMC.setFocusable(false);
		ButtonMR.setFocusable(false);
		ButtonMM.setFocusable(false);
		ButtonM.setFocusable(false);
		ButtonDivide.setFocusable(false);
		ButtonMultiply.setFocusable(false);
		ButtonCancel.setFocusable(false);
		ButtonMinus.setFocusable(false);
		ButtonAdd.setFocusable(false);
		Button7.setFocusable(false);
		Button8.setFocusable(false);
		Button9.setFocusable(false);
		Button4.setFocusable(false);
		Button5.setFocusable(false);
		Button6.setFocusable(false);
		Button1.setFocusable(false);
		Button2.setFocusable(false);
		Button3.setFocusable(false);
		ButtonEquals.setFocusable(false);
		Button0.setFocusable(false);
		ButtonPoint.setFocusable(false);
	}

	//Renvoyer l'instance de la classe
	public static Calculatrice getInstance(Frame fenetre, String _val) {
		// Only the first call builds the dialog and uses the frame; later calls reset the
		// operator, operands, memory and indicator to the new value without rebuilding.
		if (instance == null)
			instance = new Calculatrice(fenetre, _val);
		else {
			Val = _val;
			Op = -1;
			NbM = "0";
			Nb1 = Val;
			Nb2 = "0";
			CalcResult.setText(Val);
			CalcResult.setCaretPosition(0);
			ButtonM.setText("");
		}
		return instance;

	}

	//Création de la fenêtre
	public void init() {
        contentPane = (JPanel)getContentPane();
		contentPane.setLayout(new GridBagLayout());
        graphe.panColor(contentPane);
		setResizable(false);
		setSize(260, 250);
		setLocation(10, 100);
		// Closing the window hides and disposes it, but the static instance is kept and reused by
		// the next getInstance call.
		addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					setVisible(false);
					dispose();

				}
			}
		);

		// init le champ resultat //
		CalcResult.setFont(Graphe.TEXT_FONT);
		GridBagConstraints calcConstraints = new GridBagConstraints();
		calcConstraints.fill = GridBagConstraints.BOTH;
		calcConstraints.anchor = GridBagConstraints.CENTER;
		Insets calcInsets = new Insets(4,4,4,4);
	        calcConstraints.insets = calcInsets;
		// The display spans all five columns of row 0; the buttons fill rows 1 to 5 below it.
		buildConstraints(calcConstraints, 0, 0, 5, 1, 100, 100,0, 0);
		contentPane.add(CalcResult, calcConstraints);
        CalcResult.setText(Val);
        CalcResult.setCaretPosition(0);
		// keyTyped consumes every character except digits and the point, so operator keys never
		// enter the text; keyPressed maps keypad divide, multiply, add, subtract and Enter to the
		// same steps as the buttons.
		CalcResult.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent event) {
                char ch = event.getKeyChar();
				System.out.println("ch : " + ch);
                if((ch < '0' || ch > '9') && ch != '.')
                    event.consume();
			}
			public void keyPressed(KeyEvent _e) {
				// If an operator is already pending, the field holds the second operand, so it is
				// evaluated first; otherwise the field becomes the first operand.
				if(_e.getKeyCode() == KeyEvent.VK_DIVIDE) {
					if(Op > 0) {
						Nb2 = CalcResult.getText();
						doOperation();
					}
					else {
						Nb1 = CalcResult.getText();
					}
					CalcResult.setText("");
					Nb2 = "0";
					Op   = 1;
				}
				else if(_e.getKeyCode() == KeyEvent.VK_MULTIPLY) {
					if(Op > 0) {
						Nb2 = CalcResult.getText();
						doOperation();
					}
					else {
						Nb1 = CalcResult.getText();
					}
					CalcResult.setText("");
					Nb2 = "0";
					Op   = 2;
				}
				else if(_e.getKeyCode() == KeyEvent.VK_ADD) {
					if(Op > 0) {
						Nb2 = CalcResult.getText();
						doOperation();
					}
					else
						Nb1 = CalcResult.getText();
					CalcResult.setText("");
					Nb2 = "0";
					Op = 3;
				}
				else if(_e.getKeyCode() == KeyEvent.VK_SUBTRACT) {
					if(Op > 0) {
						Nb2 = CalcResult.getText();
						doOperation();
					}
					else
						Nb1 = CalcResult.getText();
					CalcResult.setText("");
					Nb2 = "0";
					Op = 4;
				}
				else if(_e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter evaluates a pending operation but sets no new operator.
					if(Op > 0) {
						Nb2 = CalcResult.getText();
						doOperation();
					}
					else
						Nb1 = CalcResult.getText();
				}
			}
		});

		// ligne 1
		buildConstraints(calcConstraints, 0, 1, 1, 1, 100, 100,0, 0);
		// Added disabled, it serves only as the memory indicator.
		contentPane.add(ButtonM, calcConstraints);
		ButtonM.setEnabled(false);

		buildConstraints(calcConstraints, 1, 1, 1, 1, 100, 100,0, 0);
		ButtonCancel.setForeground(clForeOps);
		ButtonCancel.setActionCommand("RAZ");
		ButtonCancel.addActionListener(this);
		contentPane.add(ButtonCancel, calcConstraints);

		buildConstraints(calcConstraints, 2, 1, 1, 1, 100, 100,0, 0);
		ButtonDivide.setForeground(clForeOps);
		ButtonDivide.setActionCommand("DIV");
		ButtonDivide.addActionListener(this);
		contentPane.add(ButtonDivide, calcConstraints);

		buildConstraints(calcConstraints, 3, 1, 1, 1, 100, 100,0, 0);
		ButtonMultiply.setForeground(clForeOps);
		ButtonMultiply.setActionCommand("MUL");
		ButtonMultiply.addActionListener(this);
		contentPane.add(ButtonMultiply, calcConstraints);

		buildConstraints(calcConstraints, 4, 1, 1, 1, 100, 100,0, 0);
		ButtonMinus.setForeground(clForeOps);
		ButtonMinus.setActionCommand("SUB");
		ButtonMinus.addActionListener(this);
		contentPane.add(ButtonMinus, calcConstraints);

		// ligne 2
		buildConstraints(calcConstraints, 0, 2, 1, 1, 100, 100,0, 0);
		ButtonMC.setForeground(clForeOps);
		ButtonMC.setActionCommand("MC");
		ButtonMC.addActionListener(this);
		contentPane.add(ButtonMC, calcConstraints);

		buildConstraints(calcConstraints, 1, 2, 1, 1, 100, 100,0, 0);
		Button7.setForeground(clForeNbs);
		Button7.setActionCommand("7");
		Button7.addActionListener(this);
		contentPane.add(Button7, calcConstraints);

		buildConstraints(calcConstraints, 2, 2, 1, 1, 100, 100,0, 0);
		Button8.setForeground(clForeNbs);
		Button8.setActionCommand("8");
		Button8.addActionListener(this);
		contentPane.add(Button8, calcConstraints);

		buildConstraints(calcConstraints, 3, 2, 1, 1, 100, 100,0, 0);
		Button9.setForeground(clForeNbs);
		Button9.setActionCommand("9");
		Button9.addActionListener(this);
		contentPane.add(Button9, calcConstraints);

		// The add button spans rows 2 and 3 of the last column.
		buildConstraints(calcConstraints, 4, 2, 1, 2, 100, 100,0, 0);
		ButtonAdd.setForeground(clForeOps);
		ButtonAdd.setActionCommand("ADD");
		ButtonAdd.addActionListener(this);
		contentPane.add(ButtonAdd, calcConstraints);


		// ligne 3
		buildConstraints(calcConstraints, 0, 3, 1, 1, 100, 100,0, 0);
		ButtonMR.setForeground(clForeOps);
		ButtonMR.setActionCommand("MR");
		ButtonMR.addActionListener(this);
		contentPane.add(ButtonMR, calcConstraints);

		buildConstraints(calcConstraints, 1, 3, 1, 1, 100, 100,0, 0);
		Button4.setForeground(clForeNbs);
		Button4.setActionCommand("4");
		Button4.addActionListener(this);
		contentPane.add(Button4, calcConstraints);

		buildConstraints(calcConstraints, 2, 3, 1, 1, 100, 100,0, 0);
		Button5.setForeground(clForeNbs);
		Button5.setActionCommand("5");
		Button5.addActionListener(this);
		contentPane.add(Button5, calcConstraints);

		buildConstraints(calcConstraints, 3, 3, 1, 1, 100, 100,0, 0);
		Button6.setForeground(clForeNbs);
		Button6.setActionCommand("6");
		Button6.addActionListener(this);
		contentPane.add(Button6, calcConstraints);

		// ligne 4
		buildConstraints(calcConstraints, 0, 4, 1, 1, 100, 100,0, 0);
		ButtonMM.setForeground(clForeOps);
		ButtonMM.setActionCommand("MM");
		ButtonMM.addActionListener(this);
		contentPane.add(ButtonMM, calcConstraints);

		buildConstraints(calcConstraints, 1, 4, 1, 1, 100, 100,0, 0);
		Button1.setForeground(clForeNbs);
		Button1.setActionCommand("1");
		Button1.addActionListener(this);
		contentPane.add(Button1, calcConstraints);

		buildConstraints(calcConstraints, 2, 4, 1, 1, 100, 100,0, 0);
		Button2.setForeground(clForeNbs);
		Button2.setActionCommand("2");
		Button2.addActionListener(this);
		contentPane.add(Button2, calcConstraints);

		buildConstraints(calcConstraints, 3, 4, 1, 1, 100, 100,0, 0);
		Button3.setForeground(clForeNbs);
		Button3.setActionCommand("3");
		Button3.addActionListener(this);
		contentPane.add(Button3, calcConstraints);

		// The equals button spans rows 4 and 5 of the last column.
		buildConstraints(calcConstraints, 4, 4, 1, 2, 100, 100,0, 0);
		ButtonEquals.setForeground(clForeOps);
		ButtonEquals.setActionCommand("DONE");
		ButtonEquals.addActionListener(this);
		contentPane.add(ButtonEquals, calcConstraints);

		// ligne 5
		buildConstraints(calcConstraints, 0, 5, 1, 1, 100, 100,0, 0);
		ButtonCopy.setForeground(clForeOps);
		ButtonCopy.setActionCommand("COPY");
		ButtonCopy.addActionListener(this);
		contentPane.add(ButtonCopy, calcConstraints);

		// The zero button spans columns 1 and 2 of the bottom row.
		buildConstraints(calcConstraints, 1, 5, 2, 1, 100, 100,0, 0);
		Button0.setForeground(clForeNbs);
		Button0.setActionCommand("0");
		Button0.addActionListener(this);
		contentPane.add(Button0, calcConstraints);

		buildConstraints(calcConstraints, 3, 5, 1, 1, 100, 100,0, 0);
		ButtonPoint.setForeground(clForeNbs);
		ButtonPoint.setActionCommand("POINT");
		ButtonPoint.addActionListener(this);
		contentPane.add(ButtonPoint, calcConstraints);
	}

	/**
	 * Drops one leading zero from a text longer than one character, then puts a zero before a
	 * leading point: "07" shows as "7", "." as "0." and ".5" as "0.5".
	 */
	private void dispResult(String s) {
		if(s.length() > 1 && s.charAt(0) == '0')
			s = s.substring(1, s.length());
		if(s.charAt(0) == '.')
			s = "0"+s;
		CalcResult.setText(s);
		CalcResult.setCaretPosition(0);
	}

	/**
	 * Clears the display, both operands and the operator, but keeps the memory value.
	 */
	private void doRAZ() {
		CalcResult.setText("");
		Nb1 = "0";
		Nb2 = "0";
		Op = -1;
	}

	/**
	 * A leading "0" in the operand is replaced rather than extended, so "0" followed by '7' gives
	 * "7", and "0" followed by '.' gives ".", which dispResult shows as "0.".
	 */
	private void addChar(char digit) {
		if(Op > 0) {
			if(Nb2.charAt(0) == '0')
				Nb2 = "" + digit;
			else
				Nb2 = Nb2 + digit;
			dispResult(Nb2);
		}
		else {
			// Op 0 means a result is shown, so typing a digit starts a new number instead of
			// appending to the result.
			if(Op == 0)
				doRAZ();
			if(Nb1 != null && Nb1.length() > 0 && Nb1.charAt(0) == '0')
				Nb1 = "" + digit;
			else
				Nb1 = Nb1 + digit;
			dispResult(Nb1);
		}
	}

	/**
	 * Empty text or a bare point counts as 0, as after an operator clears the field; any other
	 * non-numeric text throws NumberFormatException.
	 */
	private float getNb(String s) {
		if (s.equals("") || s.equals("."))
			return 0;
		return new Float(s).floatValue();
	}
	/**
	 * Op values 1 to 4 pick the operation, and any other value returns with nothing changed; in
	 * float arithmetic a division by zero gives Infinity or NaN, which passes through the rounding
	 * unchanged.
	 */
	private void doOperation() {
		float Nb = 0;
		switch(Op) {
			case 1: Nb = getNb(Nb1) / getNb(Nb2);
					break;

			case 2: Nb = getNb(Nb1) * getNb(Nb2);
					break;

			case 3: Nb = getNb(Nb1) + getNb(Nb2);
					break;

			case 4: Nb = getNb(Nb1) - getNb(Nb2);
					break;

			default: return;
		}
		// Marking a shown result lets addChar clear it when the next digit comes.
		Op = 0;
		Nb2 = "0";
		// Rounds to two decimals: 2/3 = 0.6666667 becomes 66.66667 + 0.5 = 67.16667, cut to 67,
		// giving 0.67. Math.floor rounds down, so -1.234 gives -122.9, floored to -123,
		// giving -1.23.
		Nb *= 100;
		Nb  = (float)Math.floor(Nb + 0.5);
		Nb /= 100;
		// Float.toString always prints a decimal part, as in "5.0", and switches to exponent
		// notation from 10 million upward.
		Nb1 = Float.toString(Nb);
		dispResult(Nb1);
	}

	//Action faite par la fenetre
	public void actionPerformed(ActionEvent _e) {
		String theAction = _e.getActionCommand();
		if(theAction.equals("POINT")) {
			// The point is added only if the display has none yet; after an operator the display
			// is empty, so the second operand can take one.
			if(CalcResult.getText().indexOf('.') < 0)
				addChar('.');
		}
		else if(theAction.equals("0"))
			addChar('0');
		else if(theAction.equals("1"))
			addChar('1');
		else if(theAction.equals("2"))
			addChar('2');
		else if(theAction.equals("3"))
			addChar('3');
		else if(theAction.equals("4"))
			addChar('4');
		else if(theAction.equals("5"))
			addChar('5');
		else if(theAction.equals("6"))
			addChar('6');
		else if(theAction.equals("7"))
			addChar('7');
		else if(theAction.equals("8"))
			addChar('8');
		else if(theAction.equals("9"))
			addChar('9');
		else if(theAction.equals("DIV")) {
			// Example: 2, +, 3, - stores Op 3 and Nb2 "3", computes Nb1 "5.0", then clears the
			// display and sets Op to 4. After =, Op is 0, so the displayed result becomes Nb1.
			if(Op > 0) {
				Nb2 = CalcResult.getText();
				doOperation();
			}
			else
				Nb1 = CalcResult.getText();
			CalcResult.setText("");
			Nb2 = "0";
			Op   = 1;
		}
		else if(theAction.equals("MUL")) {
			if(Op > 0) {
				Nb2 = CalcResult.getText();
				doOperation();
			}
			else
				Nb1 = CalcResult.getText();
			CalcResult.setText("");
			Nb2 = "0";
			Op   = 2;
		}
		else if(theAction.equals("ADD")) {
			if(Op > 0) {
				Nb2 = CalcResult.getText();
				doOperation();
			}
			else
				Nb1 = CalcResult.getText();
			CalcResult.setText("");
			Nb2 = "0";
			Op = 3;
		}
		else if(theAction.equals("SUB")) {
			if(Op > 0) {
				Nb2 = CalcResult.getText();
				doOperation();
			}
			else
				Nb1 = CalcResult.getText();
			CalcResult.setText("");
			Nb2 = "0";
			Op = 4;
		}
		else if(theAction.equals("RAZ")) {
				doRAZ();
		}
		else if(theAction.equals("DONE")) {
			// With no pending operator the display is taken as the first operand, and Op is left
			// as it was.
			if(Op > 0) {
				Nb2 = CalcResult.getText();
				doOperation();
			}
			else
				Nb1 = CalcResult.getText();
		}
		else if (theAction.equals("MM")) {
			// M+ stores the operand being edited as the memory value and does not add to it.
			ButtonM.setText("M");
			if(Op > 0)
				NbM = Nb2;
			else
				NbM = Nb1;
		}
		else if (theAction.equals("MC")) {
			ButtonM.setText("");
			NbM = "0";
		}
		else if (theAction.equals("MR")) {
			// MR loads memory into whichever operand is being edited and shows it.
			if(Op > 0)
				Nb2 = NbM;
			else
				Nb1 = NbM;
			CalcResult.setText(NbM);
			CalcResult.setCaretPosition(0);
		}
		else if (theAction.equals("COPY")) {
			// Hides and disposes the dialog while keeping the display text, which getCalcResult
			// then returns.
			setVisible(false);
			dispose();
		}
	}

	/**
	 * Returns the display text rather than Nb1, so right after an operator it is empty.
	 */
	public String getCalcResult() {
		return CalcResult.getText();
	}

	public void setCalcResult(String _val) {
		CalcResult.setText(_val);
		CalcResult.setCaretPosition(0);
	}

	//Renseigne les contraintes GridBag
	public void buildConstraints
		(GridBagConstraints gbc, int gx, int gy, int gw, int gh, int wx, int wy,int ipx,int ipy) {
		// Sets only the cell, span, weights and padding on the shared constraints object, so the
		// fill, anchor and insets set once in init carry over to every add; GridBagLayout copies
		// the constraints on each add, so reusing one object is fine.
		gbc.gridx = gx;
		gbc.gridy = gy;
		gbc.gridwidth = gw;
		gbc.gridheight = gh;
		gbc.weightx = wx;
		gbc.weighty = wy;
		gbc.ipadx = ipx;
		gbc.ipady = ipy;
	}

	/**
	 * Turning off focus traversal keys means Tab and similar keys reach the button as key events
	 * instead of moving focus.
	 */
	private static class JButtonDefault extends JButton {

		public JButtonDefault(String _name) {
			super(_name);
			setFocusTraversalKeysEnabled(false);
			this.setFont(Graphe.TABLE_TEXT_FONT);
		}
	}
}
