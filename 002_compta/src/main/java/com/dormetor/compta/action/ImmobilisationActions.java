package com.dormetor.compta.action;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.action.CEditTemplateAction;
import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.CTemplateListener;
import com.dormetor.kit.template.element.table.CBasicTableSource;
import com.dormetor.kit.view.field.CAssociationFieldView;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.SmartDialog;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ImmobilisationActions
{
	/*
	 * Action qui passe les écritures d'amortissement
	 */
	public static class EcrituresAmortissementAction extends CAction
	{
		/**
		 * Registered as "ecrituresAmortissement". It uses the same icon as invoice posting and has
		 * no upper limit on selected objects.
		 */
		public EcrituresAmortissementAction()
		{
			super("ecrituresAmortissement");
			setIcon("img/comptabiliser.png");
			setTip("Passer les écritures d'amortissement");
			setMaxArgs(Integer.MAX_VALUE);
		}

		/**
		 * Asks for the exercice and the journal, then passes the entry of the selected assets.
		 */
		@Override
		public void doAction(CActionContext context) throws RuntimeException
		{
			CAssociationFieldView exercice = new CAssociationFieldView(CSession.getInstance().query("Exercice"), false);
			if (ComptaUtils.getExercice(new Date()) != null)
				exercice.setSelectedItem(ComptaUtils.getExercice(new Date()));
			CAssociationFieldView journal = new CAssociationFieldView(CSession.getInstance().query("Journal"), false);
			FieldPanel2 fp = new FieldPanel2();
			fp.addField("Exercice", exercice);
			fp.addField("Journal", journal);
			Object ret = SmartDialog.showDialog(context.getView(), "Amortissements", Resources.getIcon("img/ecriture.png"),
					"Passer les écritures d'amortissement", "Les dotations de l'exercice sont passées à sa date de fin", fp, null,
					"Passer les écritures", "Annuler");
			if (!"Passer les écritures".equals(ret) || exercice.getSelectedItem() == null || journal.getSelectedItem() == null)
				return;
			try
			{
				CObject ecriture = passerEcritures(context.getContext(), (CObject) exercice.getSelectedItem(), (CObject) journal.getSelectedItem());
				Dialogs.toaster(context.getView(), ecriture == null ? "Aucune dotation à passer sur cet exercice"
						: "Dotations passées : " + Utilities.format2(((CObjectSet) ecriture.getCurrentValue("lignes")).sumCurrent("debit")) + " €");
			}
			catch (Exception e)
			{
				UIUtilities.showErrorDialog(context.getView(), "Erreur lors des écritures d'amortissement : " + e.getMessage(), e);
			}
		}

		/**
		 * Writes the plan line of the exercice of each asset (computed when its calcul is
		 * automatic, otherwise the one entered) and one entry dated at the end of the exercice,
		 * debiting each asset's dotation account and crediting its depreciation account, in one
		 * transaction. Returns the entry, or null when there is nothing to depreciate.
		 */
		public CObject passerEcritures(List<CObject> immobilisations, CObject exercice, CObject journal) throws Exception
		{
			CTransaction t = new CTransaction();
			CObject ecriture = new CObject(CClass.get("Ecriture"));
			ecriture.setValue("journalId", journal);
			ecriture.setValue("date", exercice.getDate("dateFin"));
			ecriture.setValue("libelle", "Dotations aux amortissements " + exercice.getName());
			ecriture.setValue("lignes", new CSimpleObjectSet(CClass.get("LigneEcriture")));
			for (CObject immo : immobilisations)
			{
				if (immo.getCObject("compteDotation") == null || immo.getCObject("compteAmortissement") == null)
					throw new Exception("les comptes de l'immobilisation " + immo.getName() + " ne sont pas renseignés");
				CObject ligne = null;
				double cumul = 0;
				for (CObject l : immo.getCObjectSet("lignes"))
				{
					if (l.getCObject("exerciceId") == exercice)
						ligne = l;
					else if (CUtilities.before(l.getCObject("exerciceId").getDate("dateDebut"), exercice.getDate("dateDebut")))
						cumul += l.getDoubleNotNull("amortissenent");
				}
				double dotation;
				if (!M.Immobilisation.ENUM_MANUEL.equals(immo.getEnum("calculAmortissement")))
				{
					if (ligne != null)
						throw new Exception("l'amortissement de " + immo.getName() + " est déjà calculé sur l'exercice " + exercice.getName());
					dotation = getDotation(immo, exercice, cumul);
					ligne = new CObject(CClass.get("LigneAmortissement"));
					ligne.setValue("immobilisationId", immo.getInt("immobilisationId"));
					ligne.setValue("exerciceId", exercice);
					ligne.setValue("amortissenent", dotation);
					t.addCreate(ligne);
				}
				else
				{
					if (ligne == null)
						throw new Exception("le plan d'amortissement de " + immo.getName() + " n'a pas de ligne pour l'exercice " + exercice.getName());
					dotation = ligne.getDoubleNotNull("amortissenent");
					t.addUpdate(ligne);
				}
				ligne.setValue("amortissenentCumule", Utilities.round(cumul + dotation));
				ligne.setValue("valeurNetteComptable", Utilities.round(immo.getDoubleNotNull("valeur") - cumul - dotation));
				if (dotation > 0)
				{
					addLigne(ecriture, immo, "compteDotation", "debit", dotation);
					addLigne(ecriture, immo, "compteAmortissement", "credit", dotation);
				}
			}
			if (((CObjectSet) ecriture.getCurrentValue("lignes")).size() == 0)
				return null;
			CErrorContext error = new CErrorContext();
			ecriture.checkValues(error);
			if (error.hasError())
				throw new Exception(error.getMessage());
			t.addCreate(ecriture);
			CSession.getInstance().runTransaction(t);
			return ecriture;
		}

		/**
		 * The amount goes in before the account, so that an analytic entry created for the account
		 * takes it; it goes to the asset's analytic account.
		 */
		private void addLigne(CObject ecriture, CObject immo, String compte, String sens, double montant)
		{
			CObject ligne = new CObject(CClass.get("LigneEcriture"));
			ligne.setParent(ecriture);
			ligne.setValue("libelle", "Amortissement " + immo.getName());
			ligne.setValue(sens, montant);
			ligne.setValue("compteId", immo.getCObject(compte));
			for (CObject analytique : (CObjectSet) ligne.getCurrentValue("ecrituresAnalytiques"))
				analytique.setValue("compteAnalytiqueId", immo.getCObject("compteAnalytique"));
			((CObjectSet) ecriture.getCurrentValue("lignes")).addObject(ligne);
		}

		/**
		 * Dotation of the exercice for the rate set by ImmobilisationListener, limited to what is
		 * left to depreciate of the value less the residual value. Linear: the rate on that base,
		 * pro rata of the days (360 a year) from the start of depreciation, or of the exercice, to
		 * its end or the cession. Declining: the rate on the net book value, pro rata of the months
		 * from the month of the start of depreciation; the linear rate over the years left takes
		 * over once it is higher.
		 */
		static double getDotation(CObject immo, CObject exercice, double cumul)
		{
			Date debutAmortissement = immo.getDate("dateDebutAmortissement") != null ? immo.getDate("dateDebutAmortissement")
					: immo.getDate("dateMiseEnService") != null ? immo.getDate("dateMiseEnService") : immo.getDate("dateAcquisition");
			double taux = immo.getDoubleNotNull("tauxAmortissement") / 100;
			double valeur = immo.getDoubleNotNull("valeur");
			double reste = valeur - immo.getDoubleNotNull("valeurResiduelle") - cumul;
			Date fin = exercice.getDate("dateFin");
			if (immo.getDate("dateCession") != null && CUtilities.before(immo.getDate("dateCession"), fin))
				fin = immo.getDate("dateCession");
			if (debutAmortissement == null || reste <= 0 || CUtilities.after(debutAmortissement, fin)
					|| CUtilities.before(fin, exercice.getDate("dateDebut")))
				return 0;
			double dotation;
			if (M.Immobilisation.ENUM_DEGRESSIF.equals(immo.getEnum("typeAmortissement")))
			{
				Calendar mois = Calendar.getInstance();
				mois.setTime(debutAmortissement);
				mois.set(Calendar.DAY_OF_MONTH, 1);
				// Years already run from the month of the start of depreciation to the exercice.
				boolean entame = CUtilities.before(mois.getTime(), exercice.getDate("dateDebut"));
				double restantes = immo.getIntNotNull("dureeAmortissement")
						- (entame ? getMois(mois.getTime(), Utilities.addDay((Date) exercice.getDate("dateDebut").clone(), -1)) / 12.0 : 0);
				double prorata = getMois(entame ? exercice.getDate("dateDebut") : mois.getTime(), fin) / 12.0;
				dotation = restantes <= 1 ? reste : (valeur - cumul) * Math.max(taux, 1 / restantes) * prorata;
			}
			else
			{
				Date debut = CUtilities.after(debutAmortissement, exercice.getDate("dateDebut")) ? debutAmortissement : exercice.getDate("dateDebut");
				dotation = (valeur - immo.getDoubleNotNull("valeurResiduelle")) * taux * getJours(debut, fin) / 360;
			}
			return Utilities.round(Math.min(dotation, reste));
		}

		/**
		 * Months from the month of debut to that of fin, both counted.
		 */
		private static int getMois(Date debut, Date fin)
		{
			Calendar d = Calendar.getInstance(), f = Calendar.getInstance();
			d.setTime(debut);
			f.setTime(fin);
			return (f.get(Calendar.YEAR) - d.get(Calendar.YEAR)) * 12 + f.get(Calendar.MONTH) - d.get(Calendar.MONTH) + 1;
		}

		/**
		 * Days from debut to fin, both counted, in months of 30 days: a calendar year gives 360.
		 */
		private static int getJours(Date debut, Date fin)
		{
			Calendar d = Calendar.getInstance(), f = Calendar.getInstance();
			d.setTime(debut);
			f.setTime(fin);
			int jf = f.get(Calendar.DAY_OF_MONTH) == f.getActualMaximum(Calendar.DAY_OF_MONTH) ? 30 : Math.min(f.get(Calendar.DAY_OF_MONTH), 30);
			return (f.get(Calendar.YEAR) - d.get(Calendar.YEAR)) * 360 + (f.get(Calendar.MONTH) - d.get(Calendar.MONTH)) * 30
					+ jf - Math.min(d.get(Calendar.DAY_OF_MONTH), 30) + 1;
		}
	};

	public static class EditerImmobilisationsAction extends CEditTemplateAction
	{
		public EditerImmobilisationsAction()
		{
			super(new TemplateConfig[]{new TemplateConfig("Immobilisations", "templates/pdf/immobilisations.xml")});
		}

		/**
		 * One row per asset, with the cumulated depreciation and the net book value of the last
		 * exercice of its plan (none: nothing depreciated yet).
		 */
		protected CTemplateListener createTemplateHelper(TemplateConfig template, List<CObject> objects)
		{
			CBasicTableSource src = new CBasicTableSource();
			for (CObject immo : objects)
			{
				CObject derniere = null;
				for (CObject ligne : immo.getCObjectSet("lignes"))
					if (derniere == null || CUtilities.after(ligne.getCObject("exerciceId").getDate("dateDebut"), derniere.getCObject("exerciceId").getDate("dateDebut")))
						derniere = ligne;
				src.addRow(immo.format("{nom}"), immo.format("{categorieImmobilisationId}"), immo.format("{dateAcquisition}"),
						immo.format("{typeAmortissement}"), immo.format("{dureeAmortissement}"), Utilities.format2(immo.getDoubleNotNull("valeur")),
						Utilities.format2(derniere != null ? derniere.getDoubleNotNull("amortissenentCumule") : 0),
						Utilities.format2(derniere != null ? derniere.getDoubleNotNull("valeurNetteComptable") : immo.getDoubleNotNull("valeur")));
			}
			CTemplateAdapter helper = new CTemplateAdapter();
			helper.setProperty("societe", ComptaUtils.getSociete());
			helper.setProperty("titre", "Liste des immobilisations");
			helper.setProperty("immobilisations", src);
			return helper;
		}
	};
}
