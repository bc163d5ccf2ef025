/*
 * Static helpers for the accounting module. They cover account colours, queries on entry lines,
 * lookup of fiscal years (exercices), the chart-of-accounts database, cheque print positions, PDF
 * writer setup and user rights. Most helpers query through the shared CSession, joining
 * LigneEcriture to Ecriture and Compte where needed. Several results are kept in static fields:
 * the colour map, the open entry periods, the chart-of-accounts class and the cheque positions.
 * Each is rebuilt from null or reset on demand. No method is synchronized, so the shared caches
 * assume calls from a single thread.
 */
package com.dormetor.compta.misc;

import com.dormetor.compta.M;
import com.dormetor.compta.OmniCompta;
import com.dormetor.compta.etat.generale.model.DebitCredit;
import com.dormetor.ext.app.DormeTor;
import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.event.CObjectSetAdapter;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFilterCondition;
import com.dormetor.kit.model.filter.CFilterElement;
import com.dormetor.kit.model.filter.CJoinFilter;
import com.dormetor.kit.model.impl.CSqLiteDataProvider;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.RoundIcon;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds no instance state: every member is static, and the caches below are shared by all callers.
 */
public class ComptaUtils {
	
	public static final String DEVISE = "€";
	
	/**
	 * Colour cache per account object; getCompteColor fills it and resetColors replaces it
	 * wholesale.
	 */
	private static HashMap<CObject, Color> colors = new HashMap<CObject, Color>();;
	/**
	 * Created on the first addColorChangeListener call; while null, no change event is fired.
	 */
	private static List<ChangeListener> colorListeners;
	/**
	 * Inclusive entry windows of open fiscal years; null means stale, and the next isDateOk(Date)
	 * rebuilds it.
	 */
	private static List<Periode> periodes;
	/**
	 * Keeps the queried Exercice set whose listener clears periodes on any change.
	 */
	private static CObjectSet exercices;
	/**
	 * Non-null once initPCG has started, which makes later initPCG calls return at once.
	 */
	private static CClass pcgc;
	
	/**
	 * Swapping in a new map makes every later getCompteColor recompute; listeners receive the new
	 * (empty) map as event source.
	 */
	public static void resetColors() {
		colors = new HashMap<CObject, Color>();
		if (colorListeners != null) {
			fireColorChanged();
		}
	}

	/**
	 * Each listener gets its own ChangeEvent whose source is the current colour map.
	 */
	protected static void fireColorChanged() {
		if (colorListeners != null) {
			for (ChangeListener l : colorListeners) {
				l.stateChanged(new ChangeEvent(colors));
			}
		}
	}

	public static void addColorChangeListener(ChangeListener l) {
		if (colorListeners == null) {
			colorListeners = new ArrayList<ChangeListener>();
		}
		colorListeners.add(l);
	}

	/**
	 * An explicit "couleur" string wins; otherwise the number is shortened one digit at a time
	 * until an account with that number exists, and that parent's colour is lightened by 120.
	 * Example: "4011" tries "401", then "40", then "4". A one-digit number, or no parent at all,
	 * leaves nothing cached, so MENU_COLOR is returned and recomputed on each call.
	 */
	public static Color getCompteColor(CObject compte) {
		if (colors.containsKey(compte) == false) {
			String color = compte.getString("couleur");
			if (color == null) {
				String numero = compte.getValueAsString("numero");
				CObjectSet parent = null;
				do {
					if (numero.length() > 1) {
						numero = numero.substring(0, numero.length() - 1);
						CFilter f = new CFilter(compte.getCClass().getField("numero"), numero);
						parent = CSession.getInstance().query(compte.getCClass(), f);
						if (parent.size() > 0) {
							Color c = ComptaUtils.getCompteColor(parent.get(0));
							// Falls back to the menu colour if the parent's cached colour is null.
							if (c == null) {
								c = Graphe.MENU_COLOR;
							}
							c = UIUtilities.getLightColor(c, 120);
							colors.put(compte, c);
						}
					} else {
						break;
					}
				} while (parent == null || parent.size() == 0);
			} else {
				colors.put(compte, UIUtilities.stringToColor(color));
			}
		}
		// The fallback colour is returned but never stored in the cache.
		return colors.containsKey(compte) ? colors.get(compte) : Graphe.MENU_COLOR;
	}

	/**
	 * Finds the fiscal year whose dateDebut..dateFin range contains the entry's date, or null.
	 */
	public static CObject getExercice(CObject ecriture) {
		return getExercice(ecriture.getDate("date"));
	}
	
	/**
	 * Replaces date placeholders with values from the current clock. Example in January with
	 * useText false: {mois-1} becomes "12" because Calendar rolls back into the previous year, and
	 * {mois} becomes "1". With useText true the month is written as its "MMMM" name.
	 */
	public static String substitute(String libelle, boolean useText) {
		Calendar cal = GregorianCalendar.getInstance();
		if (libelle.contains("{annee-1}")) {
			Calendar cal2 = GregorianCalendar.getInstance();
			cal2.add(Calendar.YEAR, -1);
			libelle = libelle.replace("{annee-1}", String.valueOf(cal2.get(Calendar.YEAR)));
		}
		if (libelle.contains("{annee}")) {
			libelle = libelle.replace("{annee}", String.valueOf(cal.get(Calendar.YEAR)));
		}
		if (libelle.contains("{mois-1}")) {
			Calendar cal2 = GregorianCalendar.getInstance();
			cal2.add(Calendar.MONTH, -1);
			String mois = useText ? Utilities.format(cal2.getTime(), "MMMM") : String.valueOf(cal2.get(Calendar.MONTH) + 1);
			libelle = libelle.replace("{mois-1}", mois);
		}
		if (libelle.contains("{mois}")) {
			String mois = useText ? Utilities.format(cal.getTime(), "MMMM") : String.valueOf(cal.get(Calendar.MONTH) + 1);
			libelle = libelle.replace("{mois}", mois);
		}
		if (libelle.contains("{trimestre}")) {
			int t = Utilities.getTrimester(cal.getTime());
			// Quarter 1 gives "1er trimestre" and any other, e.g. 3, gives "3ème trimestre".
			libelle = libelle.replace("{trimestre}", (t == 1 ? "1er" : t + "ème") + " trimestre");
		}
		return libelle;
	}
	
	/**
	 * Uses current (possibly unsaved) values: credits add and debits subtract, and lines with no
	 * amount are skipped. Example: credit 100 and debit 30 give 70.0 after rounding.
	 */
	public static double sum(List<CObject> lignes) {
		double sum = 0;
		for (CObject ligne : lignes) {
			CEnumValue sens = (CEnumValue) ligne.getCurrentValue("sens");
			Double montant = (Double) ligne.getCurrentValue("montant");
			if (montant != null) {
				sum += sens.getId().equals(M.ENUM_CREDIT.getId()) ? montant : montant * -1;
			}
		}
		return Utilities.round(sum);
	}
	
	/**
	 * An Ecriture is checked on its own date; a line is checked on its entry's date, using the
	 * loaded "ecriture" relation or else fetching it by ecritureId.
	 */
	public static boolean isDateOk(CObject ligne) {
		if (ligne.getCClass().getId().equals("Ecriture")) {
			return isDateOk((Date) ligne.getCurrentValue("date"));
		}
		CObject ecriture = ligne.getCObject("ecriture");
		if (ecriture == null) {
			ecriture = CSession.getInstance().get(CClass.get("Ecriture"), ligne.getValueAsString("ecritureId"));
		}
		return isDateOk((Date) ecriture.getCurrentValue("date"));
	}
	
	/** indique si la date est comprise dans les dates de saisie de l'un des exercices
	 *  ouverts */
	public static boolean isDateOk(Date date) {
		// On rebuild, a new listener is attached to a fresh Exercice query; it clears periodes on
		// any add, remove or change, forcing the next call to rebuild again.
		if (periodes == null) {
			exercices = CSession.getInstance().query("Exercice");
			exercices.addListener(new CObjectSetAdapter() {
				@Override
				public void objectAdded(CObjectSetEvent e) {
					reset();
				}
				@Override
				public void objectRemoved(CObjectSetEvent e) {
					reset();
				}
				@Override
				public void objectChanged(CObjectSetEvent e) {
					reset();
				}
				@Override
				public void setChanged(CObjectSetEvent e) {
					reset();
				}
				private void reset() {
					periodes = null;
				}
			});
			periodes = new ArrayList<ComptaUtils.Periode>();
			for (CObject exercice : exercices) {
				CEnumValue cloture = exercice.getEnum("cloture");
				Date debut = exercice.getDate("debutSaisie");
				Date fin = exercice.getDate("finSaisie");
				// Only open fiscal years with both entry dates set contribute a window.
				if (cloture.getId().equals(M.Exercice.ENUM_OUVERT.getId())
					&& debut != null && fin != null) {
					periodes.add(new Periode(debut, fin));
				}
			}
		}
		// Both bounds are inclusive, and matching any one window is enough.
		for (Periode periode : periodes) {
			if (CUtilities.afterOrEquals(date, periode.debut)
				&& CUtilities.beforeOrEquals(date, periode.fin)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * One inclusive entry window (debutSaisie..finSaisie) of an open fiscal year.
	 */
	private static class Periode {
		Date debut;
		Date fin;
		public Periode(Date debut, Date fin) {
			this.debut = debut;
			this.fin = fin;
		}
	}
	
	/**
	 * For a grouping account, adds up the opening balance (report) of every report line in the
	 * fiscal year whose account number starts with the grouping number, recursing per account.
	 * Example: "40" picks up reports on "401" and "4011". For an elementary account, copies debit
	 * and credit from its own report line; with none, the fresh DebitCredit is returned.
	 */
	public static DebitCredit getReport(CObject exercice, CObject compte) {
		DebitCredit report = new DebitCredit();
		if (!isCompteElementaire(compte)) {
			String num = compte.getString("numero");
			CObjectSet reports = exercice.getCObjectSet("reports");
			for (CObject r : reports) {
				CObject c = r.getCObject("compteId");
				String numero = c.getString("numero");
				if (numero.startsWith(num)) {
					report.add(getReport(exercice, c));
				}
			}
			return report;
		} else {
			CObject rep = getReportElementaire(exercice, compte);
			if (rep != null) {
				report.debit = rep.getDoubleNotNull("debit");
				report.credit = rep.getDoubleNotNull("credit");
			}
			return report;
		}
	}

	/**
	 * Matches by object reference (==), not equals, so it relies on the session handing back the
	 * same account instance; returns null when there is no report.
	 */
	public static CObject getReportElementaire(CObject exercice, CObject compte) {
		CObjectSet reports = exercice.getCObjectSet("reports");
		for (CObject report : reports) {
			if (report.getCObject("compteId") == compte) {
				return report;
			}
		}
		return null;
	}

	/**
	 * Lines of exactly one account whose entry date lies within debut..fin inclusive; the date
	 * conditions reach Ecriture through the ecritureId join.
	 */
	public static CObjectSet getLignes(CObject compte, Date debut, Date fin) {
		CClass eclass = CClass.get("Ecriture");
		CClass lclass = CClass.get("LigneEcriture");
		CFilter f = new CFilter();
		f.add(eclass.getField("date"), CFilterCondition.AFTER_OR_EQUAL, debut);
		f.add(eclass.getField("date"), CFilterCondition.BEFORE_OR_EQUAL, fin);
		f.add(lclass.getField("compteId"), compte);
		CJoinFilter jf = new CJoinFilter(lclass, "ecritureId", f);
		return CSession.getInstance().query(lclass, jf);
	}
	
	/**
	 * An elementary account is matched by equal number, a grouping account by number prefix, so
	 * all sub-account lines are included. A null account adds no account condition. The caller's
	 * subFilter may use Ecriture fields because of the two join conditions. The result is sorted
	 * ascending on lienDate, then line id.
	 */
	public static CObjectSet getLignesEcritures(CObject compte, CFilter subFilter) {
		CClass eclass = CClass.get("Ecriture");
		CClass cclass = CClass.get("Compte");
		CClass.get("Journal");
		final CClass lclass = CClass.get("LigneEcriture");
		CFilter f = new CFilter() {
			@Override
			public boolean match(CObject object) {
				return super.match(object);
			}
		};
		if (compte != null) {
			f.add(new CFilterElement(cclass.getField("numero"),
									(CRelationField) lclass.getField("compteId"),
									ComptaUtils.isCompteElementaire(compte) ? CFilterCondition.EQUALS : CFilterCondition.STARTS_WITH,
									compte.getValueAsString("numero")));
		}
		if (subFilter != null && subFilter.getElementCount() > 0) {
			f.addAll(subFilter);
		}
		CJoinFilter join = new CJoinFilter(lclass, "compteId", f) {
			@Override
			public boolean match(CObject object) {
				return super.match(object);
			}
		};
		join.addJoinCondition("compteId", lclass, cclass);
		join.addJoinCondition("ecritureId", eclass, lclass);
		CObjectSet lignes = CSession.getInstance().query(lclass, join);
		CField field = CClass.get("LigneEcriture").getField("lienDate");
		sortLignes(lignes, field, false);
		return lignes;
	}

	/**
	 * Both bounds are inclusive; returns the first matching fiscal year, or null when the date
	 * falls outside all of them.
	 */
	public static CObject getExercice(Date date) {
		CFilter f = new CFilter();
		CClass eclass = CClass.get("Exercice");
		f.add(eclass.getField("dateDebut"), CFilterCondition.BEFORE_OR_EQUAL, date);
		f.add(eclass.getField("dateFin"), CFilterCondition.AFTER_OR_EQUAL, date);
		CObjectSet set = CSession.getInstance().query(eclass, f);
		set.dispose();
		return set.size() == 0 ? null : set.get(0);
	}
	
	public static List<CObject> getComptesElementaires(CObject compteRacine) {
		return getComptes(compteRacine, true);
	}
	
	/**
	 * Takes the inclusive slice between the two accounts in the sorted chart, with null meaning
	 * the first or last account, then keeps the elementary ones. An account missing from the list
	 * gives index -1, and subList then throws, as it does when the start comes after the end.
	 */
	public static List<CObject> getComptesElementaires(CObject compteDebut, CObject compteFin) {
		List<CObject> all = getComptes(null, false);
		int startIndex = compteDebut == null ? 0 : all.indexOf(compteDebut);
		int endIndex = compteFin == null ? (all.size() - 1) : all.indexOf(compteFin);
		// endIndex est inclusif
		all = all.subList(startIndex, endIndex + 1);
		List<CObject> comptes = new ArrayList<CObject>();
		for (CObject compte : all) {
			if (ComptaUtils.isCompteElementaire(compte)) {
				comptes.add(compte);
			}
		}
		return comptes;
	}
	
	/**
	 * Grouping accounts only, sorted with ComptesSorter.
	 */
	public static CObjectSet getComptesRegroupement() {
		CFilter f = new CFilter();
		CClass cclass = CClass.get("Compte");
		f.add(cclass.getField("type"), M.Compte.ENUM_REGROUPEMENT);
		CObjectSet comptes = CSession.getInstance().query(cclass, f);
		comptes.sort(new ComptesSorter());
		return comptes;
	}
	
	/**
	 * A null root means no number-prefix condition; otherwise every account whose number starts
	 * with the root's number is kept, including the root itself when it qualifies.
	 */
	public static List<CObject> getComptes(CObject compteRacine, boolean elementaireOnly) {
		String prefix = compteRacine != null ? compteRacine.getString("numero") : null;
		CObjectSet all = CSession.getInstance().query(CClass.get("Compte"));
		List<CObject> comptes = new ArrayList<CObject>();
		for (CObject compte : all) {
			boolean isElementaire = compte.getEnum("type").equals(M.Compte.ENUM_ELEMENTAIRE);
			if (elementaireOnly == false || isElementaire) {
				if (prefix == null || compte.getString("numero").startsWith(prefix)) {
					comptes.add(compte);
				}
			}
		}
		CUtilities.sort(comptes, new ComptesSorter());
		return comptes;
	}

	/**
	 * A null account, or any type other than regroupement, gives false.
	 */
	public static boolean isCompteRegroupement(CObject compte) {
		if (compte != null && compte.getEnum("type").getId().equals(M.Compte.ENUM_REGROUPEMENT.getId())) {
			return true;
		}
		return false;
	}

	/**
	 * A null account, or any type other than élémentaire, gives false.
	 */
	public static boolean isCompteElementaire(CObject compte) {
		if (compte != null && compte.getEnum("type").getId().equals(M.Compte.ENUM_ELEMENTAIRE.getId())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Opposite sign to sum(): debits add and credits subtract, using stored rather than current
	 * values, with no rounding. Example: debit 100 and credit 30 give 70.
	 */
	public static double sumDebit(List<CObject> set) {
		double sum = 0;
		for (CObject ligne : set) {
			if (ligne.getEnum("sens").getId().equals(M.ENUM_DEBIT.getId())) {
				sum += ligne.getDouble("montant");
			} else {
				sum -= ligne.getDouble("montant");
			}
		}
		return sum;
	}

	/**
	 * Prefers the loaded relation and fetches by ecritureId only when it is absent.
	 */
	public static CObject getEcriture(CObject ligne) {
		CObject ecriture = ligne.getCObject("ecriture");
		if (ecriture == null) {
			ecriture = CSession.getInstance().get("Ecriture", ligne.getValueAsString("ecritureId"));
		}
		return ecriture;
	}

	/**
	 * Returns an invoice only when exactly one Facture points at the line's entry; zero or several
	 * give null.
	 */
	public static CObject getFacture(CObject ligne) {
		CObject ecriture = getEcriture(ligne);
		CClass fclass = CClass.get("Facture");
		CFilter f = new CFilter();
		f.add(fclass.getField("ecritureId"), ecriture);
		CObjectSet set = CSession.getInstance().query(fclass, f);
		set.dispose();
		return set.size() == 1 ? set.get(0) : null;
	}

	/**
	 * First Societe in the set, or null when none exists.
	 */
	public static CObject getSociete() {
		CObjectSet societes = CSession.getInstance().query("Societe");
		return societes.size() > 0 ? societes.get(0) : null;
	}

	/**
	 * Paints a 4-pixel vertical bar at x=5 spanning the whole component height, in the account
	 * colour, rather than drawing a round icon at the given x,y.
	 */
	public static Icon createCompteIcon(CObject compte, int height) {
		return new RoundIcon(16, 6, ComptaUtils.getCompteColor(compte)) {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				g.setColor(color);
				g.fillRect(5, 0, 4, c.getHeight());
			}
		};
	}

	/**
	 * The whole chart of accounts sorted with ComptesSorter, returned as a list.
	 */
	public static List<CObject> getPlanComptable() {
		CObjectSet comptes = CSession.getInstance().query("Compte");
		comptes.sort(new ComptesSorter());
		comptes.dispose();
		return comptes.toList();
	}

	public static File getPdfFile(String file) throws IOException {
		return Utilities.getTmpFile(null, file);
	}

	/**
	 * With no accounting instance or no logged-in user, every right is granted; otherwise the
	 * user's "droits" enum set must contain the value.
	 */
	public static boolean hasDroits(CEnumValue val) {
		if (OmniCompta.getComptaInstance() == null) {
			return true;
		}
		CObject user = OmniCompta.getComptaInstance().getUser();
		if (user == null) {
			return true;
		}
		return user.hasEnum("droits", val);
	}

	/**
	 * Exact number match; null unless exactly one account has it.
	 */
	public static CObject getCompte(String numero) {
		CClass cclass = CClass.get("Compte");
		CFilter f = new CFilter(cclass.getField("numero"), CFilterCondition.EQUALS, numero);
		CObjectSet set = CSession.getInstance().query(cclass, f);
		set.dispose();
		return set.size() == 1 ? set.get(0) : null;
	}
	
	/**
	 * True only when debut and fin fall on the same days as the start and end of the fiscal year
	 * containing debut.
	 */
	public static boolean isExercice(Date debut, Date fin) {
		if (debut == null || fin == null) {
			return false;
		}
		CObject exercice = getExercice(debut);
		if (exercice == null) {
			return false;
		}
		Date debute = exercice.getDate("dateDebut");
		Date fine = exercice.getDate("dateFin");
		if (Utilities.isSameDay(debut, debute) && Utilities.isSameDay(fin, fine)) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * True when any prefix of the account's number, including the full number, is a grouping
	 * account with auxiliarisation set to yes.
	 */
	public static boolean isAuxiliarise(CObject compte) {
		List<CObject> parents = getParentsAuxiliarises(compte);
		if (parents.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/** la base des comptes PCG provient d'un fichier SQLITE embarqué.
	 *  Il faut aller lire les comptes dans ce fichier externe. Pour cela il faut le copier
	 *  dans un fichier temporaire et utiliser ce dernier. */
	@SuppressWarnings("unchecked")
	public static void initPCG() throws Exception {
		if (pcgc != null) {
			// déjà fait
			return;
		}
		pcgc = CClass.get("ComptePCG");
		File pcgFile = Resources.getFile("pcg.db");
		// The copy to a temporary file, the hidden fields and the removed actions apply only when
		// the resource path contains "jar".
		if (pcgFile.getAbsolutePath().contains("jar")) {
			// on est dans un jar, il faut extraire les ressources dans un fichier temporaire
			File tmpFile = Utilities.getTmpFile(null, "pcg.db");
			InputStream is = Resources.getInputStream("pcg.db");
			FileOutputStream os = new FileOutputStream(tmpFile);
			Utilities.copyStream(is, os);
			is.close();
			os.close();
		
			pcgFile = tmpFile;
		
			pcgc = CClass.get("ComptePCG");
			pcgc.getField("couleur").addTag(CEntity.Tag.HIDDEN);
			pcgc.getField("type").addTag(CEntity.Tag.HIDDEN);
			pcgc.getField("typePlan").addTag(CEntity.Tag.HIDDEN);
			
			List<CAction> actions = pcgc.getActions();
			for (CAction action : actions) {
				pcgc.removeAction(action.getId());
			}
		}
		
		// Either way, the class then reads its rows from the SQLite file at pcgFile.
		CSqLiteDataProvider provider = new CSqLiteDataProvider(pcgFile.getAbsolutePath());
		pcgc.setDataProvider(provider);
	}
	
	/**
	 * Tries each prefix from the full number down to one digit, longest first, with one getCompte
	 * query each. Example: "4011" checks "4011", "401", "40" and "4".
	 */
	public static List<CObject> getParentsAuxiliarises(CObject compte) {
		List<CObject> parents = new ArrayList<CObject>();
		String numero = compte.getString("numero");
		for (int i = numero.length(); i >= 1; i--) {
			String np = numero.substring(0, i);
			CObject parent = getCompte(np);
			if (parent != null && parent.getEnum("type").equals(M.Compte.ENUM_REGROUPEMENT)
					&& parent.getEnum("auxiliarisation").equals(M.ENUM_OUI)) {
				parents.add(parent);
			}
		}
		return parents;
	}

	/**
	 * The global switch set by setGestionAnalytiqueEnabled overrides the account's own current
	 * flag.
	 */
	public static boolean isGestionAnalytique(CObject compte) {
		if (analytiqueEnabled == false) {
			return false;
		}
		CEnumValue gestionAnalytique = (CEnumValue) compte.getCurrentValue("gestionAnalytique");
		if (gestionAnalytique != null && gestionAnalytique.equals(M.ENUM_OUI)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Analytic accounting is on until setGestionAnalytiqueEnabled(false) is called.
	 */
	private static boolean analytiqueEnabled = true;
	/**
	 * Built lazily by getEmplacementsLettreCheque; keys are enum ids and iteration keeps insertion
	 * order.
	 */
	private static LinkedHashMap<String, String> emplacements;

	/** force l'activation ou la désactivation de la comptabilité analytique */
	public static void setGestionAnalytiqueEnabled(boolean enabled) {
		analytiqueEnabled = enabled;
	}

	/**
	 * Null dates drop their bound, and a null or INDIFFERENT pointage adds no pointage condition;
	 * the filter is then passed as subFilter.
	 */
	public static CObjectSet getLignesEcritures(CObject compte, Date debut, Date fin, CEnumValue pointage) {
		CClass cclass = CClass.get("Ecriture");
		CFilter f = new CFilter();
		if (debut != null) {
			f.add(cclass.getField("date"), CFilterCondition.AFTER_OR_EQUAL, debut);
		}
		if (fin != null) {
			f.add(cclass.getField("date"), CFilterCondition.BEFORE_OR_EQUAL, fin);
		}
		if (pointage != null && !pointage.equals(M.GrandLivre.ENUM_INDIFFERENT)) {
			f.add(CClass.get("LigneEcriture").getField("pointage"), pointage);
		}
		return getLignesEcritures(compte, f);
	}

	/**
	 * Matches by reference on the account; if the journal has no compteBanque, the first bank with
	 * no account matches.
	 */
	public static CObject getBanque(CObject journal) {
		CObject compteBanque = journal.getCObject("compteBanque");
		CObjectSet banques = CSession.getInstance().query("Banque");
		for (CObject banque : banques) {
			if (banque.getCObject("compte") == compteBanque) {
				return banque;
			}
		}
		return null;
	}

	/**
	 * The first pass orders by field, then by line id; the second re-sorts on field alone in the
	 * same direction.
	 */
	public static void sortLignes(CObjectSet values, CField field, boolean reverse) {
		CClass lclass = CClass.get("LigneEcriture");
		values.sort(new CObjectSet.SortCriteria(field, reverse),
					new CObjectSet.SortCriteria(lclass.getField("ligneEcritureId"), reverse));
		values.sort(field, reverse);
	}

	/**
	 * Each value is an "x cm, y cm" string converted from point coordinates; the map is built once
	 * and then shared.
	 */
	public static LinkedHashMap<String, String> getEmplacementsLettreCheque() {
		if (emplacements == null) {
			emplacements = new LinkedHashMap<String, String>();
			emplacements.put(M.ParametreBanque.ENUM_EMPLACEMENT_MONTANT.getId(), p2cm("500, 710"));
			emplacements.put(M.ParametreBanque.ENUM_EMPLACEMENT_DATE.getId(), p2cm("500, 760"));
			emplacements.put(M.ParametreBanque.ENUM_EMPLACEMENT_BENEFICIAIRE.getId(), p2cm("260, 740"));
			emplacements.put(M.ParametreBanque.ENUM_EMPLACEMENT_VILLE.getId(), p2cm("400, 760"));
			emplacements.put(M.ParametreBanque.ENUM_EMPLACEMENT_MONTANTLETTRES1.getId(), p2cm("260, 700"));
			emplacements.put(M.ParametreBanque.ENUM_EMPLACEMENT_MONTANTLETTRES2.getId(), p2cm("260, 710"));
			emplacements.put(M.ParametreBanque.ENUM_EMPLACEMENT_MONTANTLETTRES3.getId(), p2cm("260, 720"));
		}
		return emplacements;
	}
	
	/**
	 * Splits on space, comma or slash, takes the first two tokens as points, converts them to
	 * millimetres, divides by 10 for centimetres and formats each with one decimal.
	 */
	private static String p2cm(String pts) {
		String[] split = Utilities.splitString(pts, " ,/");
		double x = Utilities.pointsToMillimeters(Double.valueOf(split[0])) / 10;
		double y = Utilities.pointsToMillimeters(Double.valueOf(split[1])) / 10;
		return Utilities.format(x, 1) + "cm, " + Utilities.format(y, 1) + "cm";
	}

	public static String getEmplacementLettreCheque(String emplacementEnumId) {
		// An unknown enum id gives null.
		return getEmplacementsLettreCheque().get(emplacementEnumId);
	}

	/**
	 * Returns an error message, or null when the entry is valid. At least two lines need an
	 * account and a non-zero amount; then the rounded difference between the current credit and
	 * debit totals must be zero. Example: debit 100 and credit 100 give null; a single filled line
	 * gives the first message.
	 */
	public static String isEcritureEquilibree(CObject ecriture) {
		int valids = 0;
		CObjectSet lignes = (CObjectSet) ecriture.getCurrentValue("lignes");
		for (CObject ligne : lignes) {
			boolean valid = ligne.getCurrentValue("compteId") != null
							&& ligne.getCurrentValue("montant") != null
							&& ((Double) ligne.getCurrentValue("montant")).doubleValue() != 0.0;
			if (valid) {
				valids++;
			}
		}
		if (valids < 2) {
			return "Une écriture doit comporter au moins deux lignes valides";
		}
		double credit = lignes.sumCurrent("credit");
		double debit = lignes.sumCurrent("debit");
		if (Utilities.round(credit - debit) != 0) {
			return "Les écritures ne sont pas équilibrées";
		}
		return null;
	}

	/**
	 * Linear scan of all journals; the first exact number match wins, else null.
	 */
	public static CObject getJournal(String numero) {
		List<CObject> journaux = CSession.getInstance().query(CClass.get("Journal")).toList();
		for (CObject journal : journaux) {
			if (journal.getString("numero").equals(numero)) {
				return journal;
			}
		}
		return null;
	}

	/**
	 * Same linear first-match scan over analytic accounts.
	 */
	public static CObject getCompteAnalytique(String numero) {
		List<CObject> comptes = CSession.getInstance().query(CClass.get("CompteAnalytique")).toList();
		for (CObject compte : comptes) {
			if (compte.getString("numero").equals(numero)) {
				return compte;
			}
		}
		return null;
	}

	/**
	 * Without a DormeTor instance, the defaults apply: full header, normal margins and no
	 * condensing. Condensed output switches to A3 and flips the orientation, so landscape becomes
	 * portrait and the reverse.
	 */
	public static void preparePdfWriter(CPdfWriter pdf) {
		boolean enteteReduit = false;
		boolean editionsCondensees = false;
		ComptaPrefs.MarginType marginType = ComptaPrefs.MarginType.MarginTypeNormal;
		if (DormeTor.getInstance() != null) {
			editionsCondensees = DormeTor.getInstance().getPrefs().getBoolean("editionsCondensees");
			enteteReduit = OmniCompta.getComptaInstance().getPrefs().getBoolean("enteteReduit");
			marginType = (ComptaPrefs.MarginType) DormeTor.getInstance().getPrefs().getValue("margin");
		}
		if (editionsCondensees) {
			pdf.setPageSize("a3");
			if (pdf.getOrientation() == CWriter.CTemplateOrientation.PAYSAGE) {
				pdf.setOrientation(CWriter.CTemplateOrientation.PORTRAIT);
			} else {
				pdf.setOrientation(CWriter.CTemplateOrientation.PAYSAGE);
			}
		}
		pdf.setProperty("enteteComplet", !enteteReduit);
		pdf.setMargin(marginType.getMargin());
	}

	/** retourne true si l'utilsateur connecté a le droit d'accéder à l'édition du type en cours */
	public static boolean isEditionAllowed(CEnumValue enumEdition) {
		if (OmniCompta.getComptaInstance() == null) {
			return true;
		}
		CObject user = OmniCompta.getComptaInstance().getUser();
		if (user == null) {
			return true;
		}
		if (hasDroits(M.Utilisateur.ENUM_ADMINISTATEUR)) {
			return true;
		}
		return user.hasEnum("editions", enumEdition);
	}

	public static CPdfWriter createPdfWriter(String title, File file) throws FileNotFoundException {
		return new CPdfWriter(title, file);
	}

	/**
	 * Only a pending, non-null new value of the date field is copied to the linked entry, which is
	 * then saved at once through the session.
	 */
	public static void maybeUpdateEcriture(CObject facture, String dateField, String ecritureIdField) {
		if (facture.hasNewValue(dateField) && facture.getNewValue(dateField) != null) {
			CObject er = (CObject) facture.getValue(ecritureIdField);
			if (er != null) {
				Log.trace("date modifiée, met à jour l'écriture");
				er.setValue("date", facture.getNewValue(dateField));
				CSession.getInstance().update(er);
			}
		}
	}
}
