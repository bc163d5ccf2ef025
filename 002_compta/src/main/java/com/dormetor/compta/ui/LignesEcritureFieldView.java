/*
 * Edits the lines of an accounting entry as a dynamic list of row views, each bound to a
 * LigneEcriture object of the displayed composition. The outer view keeps displayedModel in step
 * with the list's add and remove events. A header row, built from the same row class but made
 * read-only, is added above the list. Each row can open a nested list of the analytic entries of
 * its line, and every row and analytic row listens to the object it shows and reloads its fields
 * when it changes. The "E" shortcut balances the lines by filling in the one line left without an
 * amount.
 */
package com.dormetor.compta.ui;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.compta.ui.editor.CompteElementaireEditor;
import com.dormetor.ext.app.DormeTor;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.event.CObjectListener;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.field.CTextField;
import com.dormetor.kit.view.CViewFactory;
import com.dormetor.kit.view.field.CAssociationFieldView;
import com.dormetor.kit.view.field.CMultipleCompositionFieldView;
import com.dormetor.kit.view.field.CNumberFieldView;
import com.dormetor.kit.view.field.CTextFieldView;
import com.dormetor.ui.ArrowIcon;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.DynamicList;
import com.dormetor.ui.EditableComponent;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Gestion des lignes d'une écriture
 */
public class LignesEcritureFieldView extends CMultipleCompositionFieldView
{
	/** Couleur des écritures analytiques */
	private static Color ANALYTIQUE_BACKGROUND = new Color(234, 234, 234);

	/** Flèche vers le bas */
	private static Icon downArrowIcon = new ArrowIcon(SwingConstants.SOUTH, 10, Graphe.BORDER_COLOR);

	/** Flèche vers le haut */
	private static Icon upArrowIcon = new ArrowIcon(SwingConstants.NORTH, 10, Graphe.BORDER_COLOR);

	/**
	 * Tells the list not to place its own buttons, because each row inserts the remove button it
	 * got from createRemoveButton when it becomes editable.
	 */
	public LignesEcritureFieldView(CField field)
	{
		// The field must be a CRelationField, or this cast throws ClassCastException.
		super((CRelationField) field);

		// Boutons gérés par nous
		dynamicList.setButtonsManaged(false);
		dynamicList.setListener(new DynamicList.DynamicListListener()
		{
			@Override
			public void onAdd(DynamicList list)
			{
				// The new line's parent is the edited entry, so setEcriture and the analytic list
				// can reach the entry through getParent.
				CObject ligne = new CObject(CClass.get("LigneEcriture"));
				ligne.setParent(object);

				LigneEcritureView view = new LigneEcritureView();
				if (object.getCurrentValue("libelle") != null) {
					ligne.setValue("libelle", object.getCurrentValue("libelle"));
				}
				// Binding reads the line's current values into the row's fields and registers the
				// row as a listener on the line.
				view.setEcriture(ligne);
				displayedModel.addObject(ligne); // on ajoute après l'association libellé/valeur
				list.addView(view);
			}

			@Override
			public boolean onRemove(DynamicList list, JComponent view)
			{
				// The row's line leaves displayedModel, and returning true accepts the removal.
				displayedModel.removeObject(((LigneEcritureView) view).getEcriture());
				return true;
			}
		});
		dynamicList.setRemoveButtonAlign(JLayout.TOP);

		// Images grisées
		dynamicList.setIcons(
				new ImageIcon(
						UIUtilities.createGrayImage(Resources.getImage("img/add-contrast.png"), 0.5f)
				),
				new ImageIcon(
						UIUtilities.createGrayImage(Resources.getImage("img/remove-contrast.png"), 0.5f)
				)
		);

		AbstractAction equilibrer = new AbstractAction("equilibrer") {
			@Override
			public void actionPerformed(ActionEvent e) {
				equilibrer();
			}
		};
		// The balancing action fires on "E" whenever focus is anywhere inside this view.
		UIUtilities.registerShortcut(equilibrer, "E", this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		// The header is added straight to this component at index 0 and not to dynamicList, so it
		// never holds a line and is not in displayedModel.
		LigneEcritureView header = new LigneEcritureView();
		header.configureAsHeader();

		add(header, 0);
	}

	/**
	 * Each old row is unbound first so it drops its listener. The list is then rebuilt with one
	 * row per object of set, in set order, and each row gets the current editable flag.
	 */
	protected void setObjects(CSimpleObjectSet set)
	{
		for (Object view : dynamicList.getViews())
		{
			((LigneEcritureView) view).setEcriture(null);
		}
		dynamicList.clear();
		this.displayedModel = set;
		for (CObject ligne : set)
		{
			LigneEcritureView view = new LigneEcritureView();
			view.setEcriture(ligne);
			view.setEditable(editable);
			dynamicList.addView(view);
		}
	}

	/**
	 * Adds each line's signed amount: credits count positive and debits negative, and the running
	 * total is rounded by Utilities.round after every line. Example: a 100 credit, a 30 debit and
	 * one empty line give 100 - 30 = 70, so the empty line gets a debit of 70.
	 */
	private void equilibrer()  {
		CObjectSet lignes = displayedModel;
		if (lignes.size() <= 1) {
			Dialogs.toaster(this, "Il faut au moins 2 écritures pour équilibrer");
		} else {
			int hasMontant = 0;
			double total = 0;
			CObject eq = null;
			for (CObject ligne : lignes) {
				// Every line with a nonzero amount needs a non-null sens, because its id is
				// compared below.
				Double m = (Double) ligne.getCurrentValue("montant");
				CEnumValue s = (CEnumValue) ligne.getCurrentValue("sens");
				if (m != null && m != 0d) {
					hasMontant++;
					total = Utilities.round(total + (s.getId().equals(M.ENUM_CREDIT.getId()) ? m : -m));					
				} else {
					// If several lines have no amount, eq keeps the last one, but the count check
					// that follows then refuses to balance.
					eq = ligne;
				}
			}

			// Balancing goes ahead only when exactly one line has no amount. With no empty line,
			// or two or more, the message is shown instead.
			if (hasMontant != lignes.size() - 1) {
				Dialogs.toaster(this, "Vous devez saisir au moins un montant pour équilibrer");
			} else if (eq != null) {
				// A total of exactly zero falls to the else branch and writes 0 as a credit.
				if (total > 0) {
					// on met un montant sur le débit
					eq.setValue("debit", Math.abs(total));

				} else {
					// on met un montant sur le crédit
					eq.setValue("credit", Math.abs(total));
				}
			}
		}
	}

	/**
	 * Vue sur une ligne d'une écriture comptable (columns = libelle, compte ou sens, débit, crédit)
	 */
	private class LigneEcritureView extends EcritureAnalytiqueView
	{
		/** Saisie "lettrage" */
		private CTextFieldView lettrage;

		/** Opérations analytiques locales à cette ligne */
		private EcrituresAnalytiquesView analytiquesView;

		/** Bouton "A" pour afficher/masquer la décomposition analytique */
		private JButton analytiqueButton;

		/**
		 * This button is put into the row or taken out of it by setEditable.
		 */
		private JButton removeButton;

		/**
		 * The superclass constructor has already run by now. It built libelle from the
		 * LigneEcriture class and called the overridden createCompteEditor, whose listener reads
		 * analytiqueButton only when it fires, after this assignment.
		 */
		public LigneEcritureView()
		{
			// Lettrage
			lettrage = new CTextFieldView((CTextField) CClass.get("LigneEcriture").getField("lettrage"));
			lettrage.setPlaceHolder("Lettrage");

			// Réécriture du placeHolder du champ libellé
			libelle.setPlaceHolder("Libellé");

			// Bouton "A"
			analytiqueButton = new JButton("A");
			analytiqueButton.setContentAreaFilled(false);
			analytiqueButton.setIcon(downArrowIcon);
			analytiqueButton.setHorizontalTextPosition(SwingConstants.LEFT); // le texte précède l'icône
			analytiqueButton.setToolTipText("Afficher/masquer la décomposition analytique");
			analytiqueButton.setBorder(new CompoundBorder(
					UIUtilities.createRoundBorder(Graphe.BORDER_COLOR), // border
					new EmptyBorder(2, 5, 2, 5) // insets
			));

			// Ecritures analytiques
			analytiquesView = new EcrituresAnalytiquesView();

			removeButton = dynamicList.createRemoveButton();

			// -- layout : le bouton "A" collé à droite
			panel.add(lettrage);
			// This spacer takes up the free width so the "A" button stays at the right edge.
			panel.add(new Component(){}, Float.valueOf(JLayout.FILL)); // spacer
			panel.add(analytiqueButton);

			// -- la marge droite après le bouton
			panel.setBorder(new EmptyBorder(0 ,0 , 0, 10));

			panel.setOpaque(false);
			setOpaque(false);

			analytiqueButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Whether analytiquesView has a parent is the one record of whether the panel
					// is open, so the click opens it exactly when it is closed.
					setAnalytiqueVisible(analytiquesView.getParent() == null);
				}
			});

			AbstractAction analytiqueAction = new AbstractAction("analytiqueAction") {
				@Override
				public void actionPerformed(ActionEvent e) {
					System.out.println("remove");
					analytiqueButton.doClick();
				}
			};
			// The "L" shortcut acts through a click on the "A" button, so it goes through the same
			// toggle and the same icon change.
			UIUtilities.registerShortcut(analytiqueAction, "L", this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		}

		/**
		 * Does nothing if the panel is already in the requested state, so the panel is never added
		 * twice. Otherwise the panel goes into the BorderLayout SOUTH slot, the arrow icon flips,
		 * and revalidate lays the row out again.
		 */
		protected void setAnalytiqueVisible(boolean visible)
		{
			if (visible && analytiquesView.getParent() != null) return;
			if (!visible && analytiquesView.getParent() == null) return;

			if (visible) {
				add(analytiquesView, BorderLayout.SOUTH);
				analytiqueButton.setIcon(upArrowIcon);

			} else {
				remove(analytiquesView);
				analytiqueButton.setIcon(downArrowIcon);
			}
			revalidate();
			repaint();
		}

		/**
		 * Edité comme une vue d'en-tête de liste
		 */
		public void configureAsHeader()
		{
			debit.setPlaceHolderAlwaysVisible(true);
			debit.setPlaceHolderColor(Graphe.TITLE_COLOR);
			credit.setPlaceHolderAlwaysVisible(true);
			credit.setPlaceHolderColor(Graphe.TITLE_COLOR);
			compte.setVisible(false);
			setBorder(UIUtilities.createUnderlineBorder("Lignes"));


			analytiqueButton.setVisible(false);

			((BorderLayout) getLayout()).setVgap(0);
			JLabel titleLabel = new JLabel("Lignes")
			{
				@Override
				public Dimension getPreferredSize()
				{
					Dimension d = super.getPreferredSize();
					// The title takes the width of the compte editor, which is removed from the
					// header, plus 33 pixels, so the titles after it keep their horizontal place.
					d.width = 33 + compte.getPreferredSize().width;
					return d;
				}
			};
			titleLabel.setFont(Graphe.TITLE_FONT);
			titleLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
			panel.add(titleLabel, 0);
			
			setBorder(new MatteBorder(0, 0, 2, 0, Graphe.MENU_COLOR));
			
			libelle.setPlaceHolder(null);
			libelle.setEditable(false);
			libelle.setBorder(new EmptyBorder(libelle.getBorder().getBorderInsets(libelle)));

			debit.setMargin(null);
			credit.setMargin(null);
			debit.setEditable(false);
			credit.setEditable(false);
			// Only the bottom inset is dropped, which keeps the left and right spacing of the
			// debit and credit text.
			Insets insd = debit.getBorder().getBorderInsets(debit);
			insd.bottom = 0;
			debit.setBorder(new EmptyBorder(insd));
			Insets insc = credit.getBorder().getBorderInsets(credit);
			insc.bottom = 0;
			credit.setBorder(new EmptyBorder(insc));

			panel.remove(compte);
			panel.remove(analytiqueButton);
			panel.remove(lettrage);

			libelle.setMargin(null);
		}

		/**
		 * While the analytic panel is open, draws a 20 by 10 arrow just below the "A" button,
		 * centred on it. Example: a button at x 100 with width 40 gives an arrow at x 110.
		 */
		@Override
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);

			// Affichage de la flèche si les opérations analytiques sont visibles
			if (analytiquesView.getParent() != null) // affichées
			{
				g.setColor(Color.red);
				Rectangle rect = analytiqueButton.getBounds();
				rect.y += rect.height + 1;
				rect.height = 10;
				rect.x += (rect.width - 20) / 2;
				rect.width = 20;
				UIUtilities.drawArrow(rect, SwingConstants.NORTH, (Graphics2D) g, ANALYTIQUE_BACKGROUND);
			}
		}

		/**
		 * With null, the row and each analytic row drop their listeners, and nothing else is
		 * bound.
		 */
		public void setEcriture(CObject ecriture)
		{
			super.setEcriture(ecriture);
			if (ecriture == null) {
				for (EcritureAnalytiqueView view : analytiquesView.getViews())
				{
					view.setEcriture(null);
				}
				return;
			}
			analytiquesView.setObject(ecriture);
			CObjectSet analytiques = (CObjectSet) ecriture.getCurrentValue("ecrituresAnalytiques");

			// Reprise du compte analytique de la ligne précédente
			if (DormeTor.getInstance().getPrefs().getBoolean("reuseCompteAnalytique") 
				&& analytiques.size() > 0 && ecriture.isNew() 
				&& analytiques.get(0).getCurrentValue("compteAnalytiqueId") == null) {
				
				CObject e = ecriture.getParent();
				CObjectSet lignes = (CObjectSet) e.getCurrentValue("lignes");
				int index = lignes.indexOf(ecriture);
				if (index > 0) {
					CObject prec = lignes.get(index - 1);
					CObjectSet analytiquesPrec = (CObjectSet) prec.getCurrentValue("ecrituresAnalytiques");
					if (analytiquesPrec.size() == 1) {
						CObject compteAnalytique = (CObject) analytiquesPrec.get(0).getCurrentValue("compteAnalytiqueId");
						analytiques.get(0).setValue("compteAnalytiqueId", compteAnalytique);
					}
				}
			}
			
			analytiquesView.setValue(analytiques);
			// The analytic panel opens by itself for a line that already has analytic entries, and
			// closes for one that has none.
			setAnalytiqueVisible(analytiques.size() > 0);
		}

		/**
		 * The "A" button is shown only when the chosen item is a CObject that
		 * ComptaUtils.isGestionAnalytique accepts. This method runs from the superclass
		 * constructor.
		 */
		@Override
		protected CAssociationFieldView createCompteEditor()
		{
			final CompteElementaireEditor editor = new CompteElementaireEditor();
			editor.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					Object sel = editor.getSelectedItem();
					boolean analytique = sel instanceof CObject && ComptaUtils.isGestionAnalytique((CObject) sel);
					analytiqueButton.setVisible(analytique);
				}
			});
			return editor;
		}

		/**
		 * A line row binds its account editor to compteId, where an analytic row uses
		 * compteAnalytiqueId.
		 */
		@Override
		protected void setEcritureImpl(CObject ecriture)
		{
			compte.setObject(ecriture);
			compte.setValue((CObject) ecriture.getCurrentValue("compteId"));
		}

		public void setEditable(boolean editable)
		{
			super.setEditable(editable);
			analytiquesView.setEditable(editable);

			if (editable) {
				// The remove button goes at index 0 of the row panel, under the JLayout.TOP
				// constraint.
				panel.add(removeButton, Integer.valueOf(JLayout.TOP), 0);
			} else {
				panel.remove(removeButton);
			}
			lettrage.setEditable(editable);
		}
	}

	/**
	 * Panneau affichant la décomposition analytique d'une ligne d'écriture<br>
	 * Affiche une liste d'opérations analytiques (compte analytique, libellé, débit, crédit) associées à la ligne
	 */
	private class EcrituresAnalytiquesView extends DynamicList<EcritureAnalytiqueView>
	{
		/** Ligne d'écriture */
		private CObject ligne;

		private EcrituresAnalytiquesView()
		{
			super("Ajouter une écriture analytique");
			// Icônes d'ajout et de suppression
			setIcons(
					UIUtilities.createIconWithInsets(Resources.getIcon("img/add-normal-small.png"), new Insets(0, 8, 0, 0)),
					UIUtilities.createIconWithInsets(Resources.getIcon("img/remove-normal-small.png"), new Insets(0, 8, 0, 0))
			);
			setOpaque(true);
			setBorder(new EmptyBorder(2, 0, 2, 0));
			setBackground(ANALYTIQUE_BACKGROUND);
			setListener(new DynamicListListener<EcritureAnalytiqueView>()
			{
				// The new analytic entry takes the line's label and the entry's date. Only the
				// first analytic entry of a line starts with the line's debit and credit. A set
				// that is not a CSimpleObjectSet is replaced by a CSimpleObjectSet copy that holds
				// the new entry, and the entry's "lignes" gets the same kind of copy.
				public void onAdd(DynamicList<EcritureAnalytiqueView> list)
				{
					// Modèle de l'écriture
					CObject ecriturea = new CObject(CClass.get("EcritureAnalytique"));
					ecriturea.setParent(ligne);
					ecriturea.setValue("libelle", ligne.getCurrentValue("libelle"));
					System.out.println("date ecriture="+ligne.getParent().getCurrentValue("date"));
					ecriturea.setValue("dateEcriture", ligne.getParent().getCurrentValue("date"));
					
					// Montant initial = montant de la ligne, seulement si 1ère pour la ligne
					CObjectSet ecritures = (CObjectSet) ligne.getCurrentValue("ecrituresAnalytiques");
					if (ecritures.size() == 0) {
						ecriturea.setValue("debit", ligne.getCurrentValue("debit"));
						ecriturea.setValue("credit", ligne.getCurrentValue("credit"));
					}
					if (ecritures instanceof CSimpleObjectSet) {
						ecritures.addObject(ecriturea);

					} else {
						CSimpleObjectSet ns = new CSimpleObjectSet(ecritures);
						ns.addObject(ecriturea);
						ligne.setValue("ecrituresAnalytiques", ns);
						CObjectSet lignes = (CObjectSet) ligne.getParent().getCurrentValue("lignes");
						if (! (lignes instanceof CSimpleObjectSet))
							ligne.getParent().setValue("lignes", new CSimpleObjectSet(lignes));
					}
					// Vue de l'écriture analytique
					EcritureAnalytiqueView view = new EcritureAnalytiqueView();
					view.setEcriture(ecriturea);
					// A line in SYNC state is marked CHANGED, so the new analytic entry is saved
					// with it.
					if (ligne.getState() == CObject.CObjectState.SYNC) {
						ligne.setState(CObject.CObjectState.CHANGED);
					}
					addView(view);
				}

				public boolean onRemove(DynamicList<EcritureAnalytiqueView> list, JComponent view)
				{
					// Suppression de l'écriture analytique
					CObjectSet ecritures = (CObjectSet) ligne.getCurrentValue("ecrituresAnalytiques");
					ecritures.removeObject(((EcritureAnalytiqueView) view).getEcriture());
					return true;
				}
			});
		}

		/**
		 * Puts shift in front of the inherited add keystroke, so the nested list's add key is not
		 * the same as the base one.
		 */
		@Override
		protected String getAddKeyStroke()
		{
			return "shift " + super.getAddKeyStroke();
		}

		public void setObject(CObject ligne)
		{
			this.ligne = ligne;
		}

		/**
		 * value must be a CObjectSet. Each old view is unbound before the list is rebuilt with one
		 * view per analytic entry.
		 */
		public void setValue(Object value)
		{
			for (EcritureAnalytiqueView view : getViews())
			{
				view.setEcriture(null); // on le fait pour enlever le listener sinon on a des
				// refs un peu partout
			}
			clear();
			CObjectSet ecritures = (CObjectSet) value;
			for (CObject ecriture : ecritures)
			{
				EcritureAnalytiqueView view = new EcritureAnalytiqueView();
				view.setEcriture(ecriture);
				addView(view);
			}
		}
	}

	/**
	 * Une ligne de saisie d'une opération analytique associée à une ligne d'une écriture<br>
	 * Colonnes : compte analytique (editor), libelle, débit, crédit
	 */
	private class EcritureAnalytiqueView extends JPanel implements EditableComponent, CObjectListener
	{
		/** Libellé */
		protected CTextFieldView libelle;

		/** Compte analytique associé */
		protected CAssociationFieldView compte;

		protected CNumberFieldView debit;
		protected CNumberFieldView credit;
		
		protected JPanel panel;

		protected CObject ecriture;

		/**
		 * createCompteEditor is called here, while a subclass's own fields are still unset, so an
		 * override must not use them at this point.
		 */
		public EcritureAnalytiqueView()
		{
			// Champ libellé de LigneEcriture ou d'EcritureAnalytique selon la vue
			if (getClass() == LigneEcritureView.class) {
				libelle = new CTextFieldView((CTextField) CClass.get("LigneEcriture").getField("libelle"));

			} else {
				libelle = new CTextFieldView((CTextField) CClass.get("EcritureAnalytique").getField("libelle"));
			}
			libelle.setPlaceHolder("Libellé analytique");
			libelle.setColumns(30);

			// Compte analytique
			compte = createCompteEditor();
			compte.setEditable(true);
			// Fixes the account editor at 240 pixels wide and keeps its natural height.
			compte.setPreferredSize(new Dimension(240,compte.getPreferredSize().height));

			// Editeurs
			debit = new CNumberFieldView((CNumberField) CClass.get("LigneEcriture").getField("debit"));
			debit.setPlaceHolder("Débit");
			debit.setHorizontalAlignment(SwingConstants.RIGHT);

			credit = new CNumberFieldView((CNumberField) CClass.get("LigneEcriture").getField("credit"));
			credit.setPlaceHolder("Crédit");
			credit.setHorizontalAlignment(SwingConstants.RIGHT);

			panel = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5));
			panel.setOpaque(false);
			setBorder(new EmptyBorder(2, 0, 2, 0));
			setOpaque(false);
			setLayout(new BorderLayout(5, 3));
			panel.add(compte);
			panel.add(libelle);
			panel.add(debit);
			panel.add(credit);
			add(panel, BorderLayout.NORTH);
		}

		/**
		 * Création de l'éditeur du compte analytique
		 * 
		 * @return Editeur
		 */
		protected CAssociationFieldView createCompteEditor()
		{
			CField field = CClass.get("EcritureAnalytique").getField("compteAnalytiqueId");
			CAssociationFieldView v = (CAssociationFieldView) CViewFactory.getImpl().createView(field);
			v.setBackgroundPainted(false);
			return v;
		}

		/**
		 * The old object always loses this listener. Rebinding the same object therefore removes
		 * the listener and adds it back, so it is never registered twice. With null, the fields
		 * keep their old values.
		 */
		public void setEcriture(CObject ecriture)
		{
			// Raz du listener
			if (this.ecriture != null)
				this.ecriture.removeObjectListener(this);

			if (ecriture != null) {
				libelle.setObject(ecriture);
				libelle.setValue((String) ecriture.getCurrentValue("libelle"));
				debit.setObject(ecriture);
				debit.setValue((Double) ecriture.getCurrentValue("debit"));
				credit.setObject(ecriture);
				credit.setValue((Double) ecriture.getCurrentValue("credit"));
				setEcritureImpl(ecriture);

				this.ecriture = ecriture;
				ecriture.addObjectListener(this);
			}
		}

		public CObject getEcriture()
		{
			return ecriture;
		}

		/**
		 * Subclasses override this hook to bind the account editor to another field.
		 */
		protected void setEcritureImpl(CObject ecriture)
		{
			compte.setObject(ecriture);
			compte.setValue((CObject) ecriture.getCurrentValue("compteAnalytiqueId"));
		}

		@Override
		public void requestFocus()
		{
			compte.requestFocus();
		}

		public void setEditable(boolean editable)
		{
			libelle.setEditable(editable);
			compte.setEditable(editable);
			debit.setEditable(editable);
			credit.setEditable(editable);
			// Amounts are left-aligned while they can be edited and right-aligned when they are
			// read-only.
			debit.setHorizontalAlignment(editable ? SwingConstants.LEFT : SwingConstants.RIGHT);
			credit.setHorizontalAlignment(editable ? SwingConstants.LEFT : SwingConstants.RIGHT);
		}

		public void valueChanged(CObject object, CField field)
		{
			// A new analytic set on a line (its account changed) rebuilds the line's analytic views.
			if (field.getId().equals("ecrituresAnalytiques")) {
				setEcriture(ecriture);
				return;
			}
			// Any other field change reloads every field from the object. The listener stays in place.
			libelle.setValue((String) ecriture.getCurrentValue("libelle"));
			debit.setValue((Double) ecriture.getCurrentValue("debit"));
			credit.setValue((Double) ecriture.getCurrentValue("credit"));
			setEcritureImpl(ecriture);
			// As onAdd does, a changed analytic entry gives its line a new set (set without events,
			// the views stay) and marks it CHANGED, so that the save writes the entries.
			if (getClass() == EcritureAnalytiqueView.class) {
				// The parent of an analytic entry is its line.
				CObject ligne = ecriture.getParent();
				if (!(ligne.getNewValue("ecrituresAnalytiques") instanceof CSimpleObjectSet))
					ligne.setValueImpl("ecrituresAnalytiques", new CSimpleObjectSet((CObjectSet) ligne.getCurrentValue("ecrituresAnalytiques")));
				if (ligne.getState() == CObject.CObjectState.SYNC)
					ligne.setState(CObject.CObjectState.CHANGED);
			}
		}

		/**
		 * Only the debit and credit fields follow visibility changes, and each shows or hides its
		 * own editor according to the object.
		 */
		public void visibilityChanged(CObject object, CField field)
		{
			if (field.getId().equals("debit")) {
				debit.setVisible(object.isFieldVisible(field));
			} else if (field.getId().equals("credit")) {
				credit.setVisible(object.isFieldVisible(field));
			}
			System.out.println("visible, field=" + field + " visible=" + object.isFieldVisible(field));
		}

		public void objectChanged(CObject object)
		{
			// Do nothing
		}
	}
}
