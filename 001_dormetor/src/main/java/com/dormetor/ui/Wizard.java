package com.dormetor.ui;

import com.dormetor.kit.view.ui.CLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * <b>Un Wizard est un simple JDialog sauf qu'il contient pleins de WizardPanel
 * et des boutons suivant, précédent</b><br>
 * Il utilise un systeme de pile pour la validation des WizardPanel
 */
public class Wizard extends JDialog implements ActionListener {

	
	private JButton nextButton;
	private JButton prevButton;
	private JButton cancelButton;
	private WizardPanel first;
	
	private List<WizardPanel> panels;
	private java.util.Stack<WizardPanel> stack;
	private JLabel iconLabel;
	private CLabel titleLabel;
	private CLabel subtitleLabel;
	private JSeparator separator1;
	private JSeparator separator2;
	private JPanel topPanel;
	private GradientPanel contentPanel;
	private JPanel panel;
	private boolean escapeEnabled=true;
	private String endText="Terminé";
	private Component parent;

	public Wizard(Component parent,String title) {
		// The owner is the JFrame that contains parent. It is null when parent is null or sits in
		// no JFrame, and the dialog then has no owner.
		super((JFrame)(parent!=null?SwingUtilities.getAncestorOfClass(JFrame.class,parent):null));
		this.parent=parent;
		getRootPane().putClientProperty("apple.awt.brushMetalLook", Boolean.TRUE);
		setTitle(title);
		setModal(false);
		this.stack=new Stack<WizardPanel>();
		this.panels=new ArrayList<WizardPanel>();
		init();
	}
	
	public void setIcon(Icon icon) {
		// Only an ImageIcon gets the reflected image; any other Icon is shown as given.
		if(icon instanceof ImageIcon) {
			icon=new ImageIcon(UIUtilities.createReflectedImage(((ImageIcon) icon).getImage()));
		}
		this.iconLabel.setIcon(icon);
	}
	
	public void setEndText(String text) {this.endText=text;}
	
	public void addWizardPanel(WizardPanel wpanel) {
		// The first panel added is where every showing starts; later additions never replace it.
		if(first==null) first=wpanel;
		panels.add(wpanel);
		panel.add(wpanel);
		// All panels are stacked in one OverlayLayout and stay hidden until they are on top of the
		// navigation stack.
		wpanel.setVisible(false);
	}
	
	/**
	 * This goes through the button so it follows the same path as a user click. It does nothing
	 * while setNextEnabled(false) is in effect, because doClick on a disabled button fires no
	 * action.
	 */
	public void next() {nextButton.doClick();}
	
	/** initialise les composants de l'interface, une seule fois */
	private void init() {
		
		// prevButton is only assigned here, so any repeat call returns at once.
		if(prevButton!=null) return;
		
		
		this.titleLabel=new CLabel("",CLabel.CLabelStyle.TITLE);
		this.subtitleLabel=new CLabel("",CLabel.CLabelStyle.SMALL_TITLE);
		
		this.iconLabel=new JLabel();
		JPanel labels=new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT, 5));
		labels.setOpaque(false);
		labels.add(titleLabel);
		labels.add(subtitleLabel);
		labels.setBorder(new EmptyBorder(0, 0, 0, 0));
		
		topPanel=new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.TOP, 12));
		topPanel.setOpaque(false);
		topPanel.add(iconLabel);
		topPanel.add(labels);
		

		this.prevButton=UIUtilities.createNiceButton("< Précédent");
		this.nextButton=UIUtilities.createNiceButton("Suivant >");
		this.cancelButton=UIUtilities.createNiceButton("Annuler");
		
		JLayout layout=new JLayout(JLayout.HORIZONTAL, JLayout.BASELINE, 5);
		JPanel buttons=new JPanel(layout);
		buttons.setOpaque(false);
		JPanel dummy=new JPanel();
		dummy.setOpaque(false);
		buttons.add(dummy);
		layout.setFill(dummy, true);
		buttons.add(this.cancelButton);
		buttons.add(Box.createHorizontalStrut(20));
		buttons.setBorder(new EmptyBorder(10, 0, 0, 0));
		buttons.add(prevButton);
		buttons.add(nextButton);
		
		this.separator1=new JSeparator(SwingConstants.HORIZONTAL);
		
		this.separator2=new JSeparator(SwingConstants.HORIZONTAL);
		
		panel=new JPanel();
		panel.setOpaque(false);
		this.panel.setLayout(new OverlayLayout(this.panel));
		this.panel.setBorder(new EmptyBorder(10,0,10,0));
		
		

		
		contentPanel=new GradientPanel();
		contentPanel.setLayout(new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 0));
		contentPanel.setBorder(new EmptyBorder(10,10,10,10));
		contentPanel.add(topPanel);
		contentPanel.add(separator1,Integer.valueOf(JLayout.EXPAND));
		contentPanel.add(panel,Boolean.TRUE);
		contentPanel.add(separator2,Integer.valueOf(JLayout.EXPAND));
		contentPanel.add(buttons,Integer.valueOf(JLayout.EXPAND));

		
		AbstractAction closeAction=new AbstractAction("closeAction"){
			public void actionPerformed(ActionEvent e) {
				// Escape reuses the Cancel path, pressing the button for 300 ms, and is ignored
				// while escapeEnabled is false.
				if(escapeEnabled)cancelButton.doClick(300);
			}
		};
		
		// This fires whenever focus is anywhere inside contentPanel, including inside the current
		// panel.
		contentPanel.registerKeyboardAction(closeAction, KeyStroke.getKeyStroke("ESCAPE"),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		getContentPane().add(contentPanel,BorderLayout.CENTER);
		
		this.prevButton.addActionListener(this);
		this.nextButton.addActionListener(this);
		this.cancelButton.addActionListener(this);
		
	}
	
	public GradientPanel getContentPanel() {return contentPanel;}
	
	/**
	 * Call at most once: after the first call the separators and header have no parent left to
	 * remove them from.
	 */
	public void setCustomDisplay(Color startColor,Color endColor) {
		this.separator1.getParent().remove(separator1);
		this.separator2.getParent().remove(separator2);
		this.topPanel.getParent().remove(topPanel);
		contentPanel.setColors(startColor,endColor);
		prevButton.putClientProperty("dark",Boolean.TRUE);
		prevButton.setForeground(Color.white);
		nextButton.putClientProperty("dark",Boolean.TRUE);
		nextButton.setForeground(Color.white);
		cancelButton.putClientProperty("dark",Boolean.TRUE);
		cancelButton.setForeground(Color.white);
	}
	
	public void setVisible(boolean vis) {
		// Repeated calls with the same state do nothing, so showing an open wizard does not reset
		// it.
		if(vis==isVisible()) return;
		if(vis) {
			
			// Each showing starts from scratch: every panel left on the stack is hidden and the
			// stack is emptied before first is pushed again.
			while(stack.size()>0){
				stack.peek().setVisible(false);
				stack.pop();
			}
			// With no panel added, first is null and updateContent throws.
			this.stack.push(first);
			updateContent();
			// Packing comes before centering so the centering uses the final size.
			pack();
			if(parent!=null)UIUtilities.centerOnParent(this);
			else UIUtilities.centerOnScreen(this);
		}
		super.setVisible(vis);
	}

	/** pour tester un bouton NEXT,PREV,CANCEL a été actionné */
	public void actionPerformed(ActionEvent ev) {
		
		if(ev.getSource()==cancelButton) {
			// Cancel only hides the dialog; close() is not called on the current panel.
			setVisible(false);
		} else if(ev.getSource()==nextButton) {
			push();
		} else if(ev.getSource()==prevButton) {
			// Going back pops without validating or closing the current panel. The button is
			// disabled at depth 1, so this never empties the stack.
			stack.peek().setVisible(false);
			stack.pop();
			updateContent();
		}
		
	}
	
	
	/**
	 * <b>Avance le wizard au prochain panel si le panel courant est correcte. Si le panel suivant est nul le wizard termine</b><br>
	 * Cette fonction est appel?e si l'utilisateur clique sur Suivant, il est utile de l'invoquer dans le cas ou un panel du Wizard
	 * change l'etat du wizard a VALID dans une methode isValid()
	 */
	public void push() {
		WizardPanel current=stack.peek();
		// Nothing happens while the current panel rejects isValid; the wizard stays on it.
		if(current.isValid(this)) {
			current.setVisible(false);
			// close() runs only after isValid passes, and before the next panel's open().
			if(current.getNextPanel()!=null) {
				current.close(this);
				stack.push(current.getNextPanel());
				updateContent();
			} else {
				// On the last panel the dialog is hidden before that panel's close() runs.
				setVisible(false);
				current.close(this);
			}
		}
	}
	/** mettre à faux pour désactiver la fermeture avec la touche ESCAPE */
	public void setEscapeEnabled(boolean escapeEnabled) {this.escapeEnabled=escapeEnabled;}
	
	private void updateContent() {
		WizardPanel wpanel=stack.peek();
		// Only reached when first was null at the time the wizard was shown.
		if(wpanel==null) throw new NullPointerException("add WizardPanels to wizard to use it");
		titleLabel.setText(wpanel.getTitle());
		subtitleLabel.setText(wpanel.getSubtitle());
		wpanel.setVisible(true);
		// Back is possible only when more than one panel is on the stack.
		prevButton.setEnabled(stack.size()>1);
		// The last panel in the chain shows endText instead of "Suivant >".
		nextButton.setText(wpanel.getNextPanel()==null?endText:"Suivant >");
		// open() runs after the panel is visible and its title and subtitle are shown.
		wpanel.open(this);
		this.panel.revalidate();
		this.panel.repaint();
	}
	
	/** active ou désactive le bouton suivant */
	public void setNextEnabled(boolean enabled) {this.nextButton.setEnabled(enabled);}
	
	/**
	 * Classe à étendre pour pouvoir utiliser d'afficher des panels dans un wizard
	 */
	public static class WizardPanel extends JPanel {
		
		private WizardPanel nextPanel;
		private WizardPanel prevPanel;
		private String title;
		private String subtitle;

		public WizardPanel(JComponent content) {
			// Title and subtitle default to empty strings.
			this(content,"","");
		}
		
		public WizardPanel(JComponent content,String title,String subtitle) {
			setLayout(new BorderLayout());
			setOpaque(false);
			add(content,BorderLayout.CENTER);
			this.title=title;this.subtitle=subtitle;
		}
		
		/** change le composant affich? par ce panel */
		public void setContent(JComponent content) {
			// Replaces every child, not only the previous content.
			removeAll();
			add(content,BorderLayout.CENTER);
			revalidate();
			repaint();
		}
		
		/** informe le wizard si il faut selectionner le panel suivant */
		public boolean isValid(Wizard owner) {return true;}
		
		/** optionel */
		public void setTitle(String title) {this.title=title;}
		/** optionel */
		public void setSubtitle(String subtitle) {this.subtitle=subtitle;}
		
		public String getTitle() {return this.title;}
		public String getSubtitle() {return this.subtitle;}
		
		/** appel? quand on clique sur Suivant, vous pouvez récupérer ici les information saisies dans le formulaire */
		public void close(Wizard owner) {}
		
		/** appel? quand le panel s'affiche à l'écran */
		public void open(Wizard owner) {}
		
		/**
		 * Navigation follows this chain; a null next panel marks the last step.
		 */
		public WizardPanel getNextPanel() {return this.nextPanel;}
		public WizardPanel getPrevPanel() {return this.prevPanel;}
		public void setPrevPanel(WizardPanel panel) {this.prevPanel=panel;}
		public void setNextPanel(WizardPanel panel) {this.nextPanel=panel;}

	}
}
