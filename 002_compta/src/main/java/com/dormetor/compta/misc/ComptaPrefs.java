/*
 * Holds the accounting application's user preferences on top of OmniPrefs. The constructor
 * registers two XML syncers (post-its and the dashboard) and declares every preference key with
 * its value type and default. The class adds typed getters and setters for the login and the date
 * range. Other keys are read and written by their string constants through the inherited value
 * API, so a key must be declared here before it is used. MarginType lists the page-margin choices
 * that the MARGIN key stores.
 */
package com.dormetor.compta.misc;

import com.dormetor.compta.view.TableauDeBordView;
import com.dormetor.ext.app.OmniPrefs;
import com.dormetor.kit.template.style.CInsets;
import com.dormetor.ui.Postit;

import java.util.Date;

public class ComptaPrefs extends OmniPrefs
{

	public final static String DATE_DEBUT = "dateDebut";
	public final static String DATE_FIN = "dateFin";
	public final static String LOGIN = "login";
	public final static String REUSE_JOURNAL = "reuseJournal";
	public final static String REUSE_COMPTE_ANALYTIQUE = "reuseCompteAnalytique";
	public final static String REUSE_FOURNISSEUR = "reuseFournisseur";
	public final static String AFFICHER_SUPPRESSION = "afficherSuppression";
	public final static String REGLEMENT_DIRECT = "reglementDirect";
	public final static String DATE_JOUR_FOURNISSEUR = "dateJourFournisseur";
	public final static String EDITIONS_CONDENSEES = "editionsCondensees";
	public final static String ENTETE_REDUIT = "enteteReduit";
	/**
	 * Key whose value is a MarginType, not a number; it defaults to MarginTypeNormal.
	 */
	public final static String MARGIN = "margin";     
	public final static String COMPTES_FILTER_VISIBLE = "comptesFilterVisible";
	public final static String JOURNAUX_FILTER_VISIBLE = "journauxFilterVisible";
	public final static String COMPTES_ANALYTIQUES_FILTER_VISIBLE = "comptesAnalytiquesFilterVisible";      
	public final static String JOURNAUX_COMPOSITE_VIEW = "journauxCompositeView";      
	public final static String ANALYTIQUE = "analytique";
	public final static String FOURNISSEURS = "fournisseurs";
	public final static String IMMOBILISATIONS = "immobilisations";
	public final static String CLIENTS = "clients";      

	/**
	 * Margin presets, each pairing a French display label with equal insets on all four sides: 10
	 * for Etroites, 20 for Normales, 30 for Larges.
	 */
	public enum MarginType
	{
		MarginTypeSmall("Etroites", new CInsets(10, 10, 10, 10)), 
		MarginTypeNormal("Normales", new CInsets(20, 20, 20, 20)), 
		MarginTypeLarge("Larges", new CInsets(30, 30, 30, 30));
		
		private MarginType(String name, CInsets margin)
		{
			this.name = name;
			this.margin = margin;
		}

		public String getName()
		{
			return name;
		}

		public CInsets getMargin()
		{
			return margin;
		}

		private String name;
		private CInsets margin;
	};

	public ComptaPrefs(String appId)
	{
		super(appId);
		
		Postit.PostitXmlSyncer postitsSyncer = new Postit.PostitXmlSyncer();
		this.addSyncer(postitsSyncer);
		this.addSyncer(TableauDeBordView.getSyncer());
		
		// The date range and the login are registered with a null default.
		this.addKey(DATE_DEBUT, Date.class, null);
		this.addKey(DATE_FIN, Date.class, null);
		this.addKey(LOGIN, String.class, null);
		// These two keys are declared by literal name rather than by a constant, so code reading
		// them must repeat the exact strings.
		this.addKey("autoUpdate", Boolean.class, false);
		this.addKey("log", Boolean.class, false);
		this.addKey(REUSE_JOURNAL, Boolean.class, false);
		this.addKey(REUSE_FOURNISSEUR, Boolean.class, false);		
		this.addKey(AFFICHER_SUPPRESSION, Boolean.class, false);
		this.addKey(REGLEMENT_DIRECT, Boolean.class, false);
		// Unlike the reuse and display options above it, this one defaults to true.
		this.addKey(DATE_JOUR_FOURNISSEUR, Boolean.class, true);
		this.addKey(EDITIONS_CONDENSEES, Boolean.class, false);
		this.addKey(ENTETE_REDUIT, Boolean.class, false);
		this.addKey(MARGIN, MarginType.class, MarginType.MarginTypeNormal);
		this.addKey(COMPTES_FILTER_VISIBLE, Boolean.class, true);
		this.addKey(JOURNAUX_FILTER_VISIBLE, Boolean.class, true);
		this.addKey(COMPTES_ANALYTIQUES_FILTER_VISIBLE, Boolean.class, true);
		this.addKey(JOURNAUX_COMPOSITE_VIEW, Boolean.class, true);
		this.addKey(ANALYTIQUE, Boolean.class, true);
		this.addKey(CLIENTS, Boolean.class, true);
		this.addKey(FOURNISSEURS, Boolean.class, true);
		this.addKey(IMMOBILISATIONS, Boolean.class, true);		
		this.addKey(REUSE_COMPTE_ANALYTIQUE, Boolean.class, false);
	}

	public String getLogin() 
	{
		// The cast relies on LOGIN having been declared with String.class; the date getters rely
		// on Date.class in the same way.
		return (String) this.getValue(LOGIN);
	}

	public void setLogin(String login)
	{
		this.setValue(LOGIN, login);
	}

	public void setDateDebut(Date debut)
	{
		this.setValue(DATE_DEBUT, debut);
	}

	public Date getDateDebut()
	{
		return (Date)this.getValue(DATE_DEBUT);
	}

	public void setDateFin(Date fin)
	{
		this.setValue(DATE_FIN, fin);
	}

	public Date getDateFin() 
	{
		return (Date)this.getValue(DATE_FIN);
	}
}
