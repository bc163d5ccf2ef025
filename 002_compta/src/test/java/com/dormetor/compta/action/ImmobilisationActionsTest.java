/*
 * Runs the depreciation action over a company opened by Societe in a temporary directory, and
 * closes it after each test. Each test creates its exercices, the accounts the assets use and the
 * assets themselves, then calls passerEcritures with a selection, an exercice and a journal. It
 * then reads the plan line the action leaves on each asset for that exercice, along with account
 * balances. The cases are linear and declining depreciation over two years, a manual plan, an
 * asset sold before the exercice, and the printed list of assets.
 */
package com.dormetor.compta.action;

import static com.dormetor.compta.Societe.compte;
import static com.dormetor.compta.Societe.date;
import static com.dormetor.compta.Societe.exercice;
import static com.dormetor.compta.Societe.journal;
import static com.dormetor.compta.Societe.save;
import static com.dormetor.compta.Societe.solde;
import static com.dormetor.compta.Societe.texte;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.compta.M;
import com.dormetor.compta.Societe;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.field.CEnumValue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The depreciation entry of the selected assets over an exercice, and their plan lines.
 */
class ImmobilisationActionsTest {

	@TempDir
	Path dir;

	@AfterEach
	void close() throws Exception {
		Societe.close();
	}

	/**
	 * Every asset uses the same three accounts, looked up by number, and each test creates those
	 * accounts before its first asset; the asset is saved before it is returned.
	 */
	private static CObject immobilisation(String nom, CEnumValue type, int duree, double valeur, String acquisition) {
		CObject immo = new CObject(CClass.get("Immobilisation"));
		immo.setValue("nom", nom);
		immo.setValue("compteImmo", ComptaUtils.getCompte("218300"));
		immo.setValue("compteAmortissement", ComptaUtils.getCompte("281830"));
		immo.setValue("compteDotation", ComptaUtils.getCompte("681120"));
		immo.setValue("typeAmortissement", type);
		immo.setValue("dureeAmortissement", duree);
		immo.setValue("valeur", valeur);
		immo.setValue("dateAcquisition", date(acquisition));
		return save(immo);
	}

	/** The plan line of the exercice: dotation, cumul, net book value. */
	private static List<Double> ligne(CObject immo, CObject exercice) {
		// Exercices are matched by identity, so the exercice passed in must be the same instance
		// the line refers to; the method returns null when the asset has no line for it.
		for (CObject ligne : immo.getCObjectSet("lignes")) {
			if (ligne.getCObject("exerciceId") == exercice) {
				return Arrays.asList(ligne.getDouble("amortissenent"), ligne.getDouble("amortissenentCumule"), ligne.getDouble("valeurNetteComptable"));
			}
		}
		return null;
	}

	@Test
	void amortissementLineaireEtDegressifSurDeuxExercices() throws Exception {
		Societe.open(dir);
		CObject exercice2023 = exercice("01/01/2023", "31/12/2023");
		CObject exercice2024 = exercice("01/01/2024", "31/12/2024");
		CObject od = journal("OD");
		compte("218300");
		CObject amortissements = compte("281830"), dotations = compte("681120");
		CObject lineaire = immobilisation("Serveur", M.Immobilisation.ENUM_LINEAIRE, 5, 12000, "01/07/2023");
		CObject degressif = immobilisation("Presse", M.Immobilisation.ENUM_DEGRESSIF, 5, 10000, "15/04/2023");
		List<CObject> selection = Arrays.asList(lineaire, degressif);
		ImmobilisationActions.EcrituresAmortissementAction action = new ImmobilisationActions.EcrituresAmortissementAction();

		// The 2023 entry is dated on the exercice's last day, and the test expects null from the
		// balance check.
		CObject ecriture = action.passerEcritures(selection, exercice2023, od);
		assertNull(ComptaUtils.isEcritureEquilibree(ecriture));
		assertEquals(date("31/12/2023"), ecriture.getDate("date"));
		// 20 % over 6 months; 35 % (5 years x 1.75) over the 9 months from April.
		assertEquals(Arrays.asList(1200.0, 1200.0, 10800.0), ligne(lineaire, exercice2023));
		assertEquals(Arrays.asList(2625.0, 2625.0, 7375.0), ligne(degressif, exercice2023));
		// The dotation account ends 2023 at 1200 + 2625 = 3825, and the depreciation account at
		// the opposite amount.
		assertEquals(3825, solde(dotations, "01/01/2023", "31/12/2023"));
		assertEquals(-3825, solde(amortissements, "01/01/2023", "31/12/2023"));

		action.passerEcritures(selection, exercice2024, od);
		// A full year of linear depreciation is 12000 / 5 = 2400; cumul 1200 + 2400 = 3600; net
		// 12000 - 3600 = 8400.
		assertEquals(Arrays.asList(2400.0, 3600.0, 8400.0), ligne(lineaire, exercice2024));
		// The declining rate applies to the net value: 7375 x 0.35 = 2581.25; cumul 2625 + 2581.25
		// = 5206.25; net 10000 - 5206.25 = 4793.75.
		assertEquals(Arrays.asList(2581.25, 5206.25, 4793.75), ligne(degressif, exercice2024));
		// Over both years the depreciation account holds -(3825 + 2400 + 2581.25) = -8806.25.
		assertEquals(-8806.25, solde(amortissements, "01/01/2023", "31/12/2024"));

		// Passing the 2023 entries a second time for the same assets is expected to throw.
		assertThrows(Exception.class, () -> action.passerEcritures(selection, exercice2023, od));
	}

	@Test
	void amortissementManuelDuPlan() throws Exception {
		Societe.open(dir);
		CObject exercice2023 = exercice("01/01/2023", "31/12/2023");
		compte("218300");
		CObject amortissements = compte("281830");
		compte("681120");
		CObject vehicule = immobilisation("Véhicule", M.Immobilisation.ENUM_LINEAIRE, 4, 20000, "01/01/2023");
		// The asset is switched to manual calculation and saved; with no plan line for 2023 yet,
		// the call below is expected to throw.
		vehicule.setValue("calculAmortissement", M.Immobilisation.ENUM_MANUEL);
		CSession.getInstance().update(vehicule);
		ImmobilisationActions.EcrituresAmortissementAction action = new ImmobilisationActions.EcrituresAmortissementAction();
		assertThrows(Exception.class, () -> action.passerEcritures(Arrays.asList(vehicule), exercice2023, journal("OD")));

		// The plan line points to the asset through its integer id and to the exercice object, and
		// is saved on its own.
		CObject plan = new CObject(CClass.get("LigneAmortissement"));
		plan.setValue("immobilisationId", vehicule.getInt("immobilisationId"));
		plan.setValue("exerciceId", exercice2023);
		plan.setValue("amortissenent", 3000.0);
		save(plan);
		// This time the 3000 line for 2023 exists, and the OD journal is fetched by its code
		// through ComptaUtils.
		action.passerEcritures(Arrays.asList(vehicule), exercice2023, ComptaUtils.getJournal("OD"));
		// Clearing the cache and reading the asset and exercice back from the base lets the
		// separately saved line show in the asset's lignes, and gives ligne the instances it
		// compares by identity.
		CSession.getInstance().clearCache();
		// 20000 - 3000 leaves a net value of 17000.
		assertEquals(Arrays.asList(3000.0, 3000.0, 17000.0), ligne(CSession.getInstance().get(CClass.get("Immobilisation"), vehicule.getId()),
				CSession.getInstance().get(CClass.get("Exercice"), exercice2023.getId())));
		assertEquals(-3000, solde(amortissements, "01/01/2023", "31/12/2023"));
	}

	@Test
	void immobilisationCedeeAvantLExercice() throws Exception {
		Societe.open(dir);
		CObject exercice2024 = exercice("01/01/2024", "31/12/2024");
		compte("218300");
		compte("281830");
		compte("681120");
		CObject cede = immobilisation("Serveur", M.Immobilisation.ENUM_LINEAIRE, 5, 12000, "01/07/2023");
		// Sold on 30/09/2023, before the 2024 exercice opens, and no 2023 entry was ever passed
		// for it.
		cede.setValue("dateCession", date("30/09/2023"));
		CSession.getInstance().update(cede);
		CObject presse = immobilisation("Presse", M.Immobilisation.ENUM_LINEAIRE, 5, 10000, "01/01/2024");
		new ImmobilisationActions.EcrituresAmortissementAction().passerEcritures(Arrays.asList(cede, presse), exercice2024, journal("OD"));
		// The sold asset still gets a 2024 line, with no dotation and its full 12000 as net value.
		assertEquals(Arrays.asList(0.0, 0.0, 12000.0), ligne(cede, exercice2024));
		// Acquired on the first day of 2024: 10000 / 5 = 2000 for the full year, net 8000.
		assertEquals(Arrays.asList(2000.0, 2000.0, 8000.0), ligne(presse, exercice2024));
	}

	@Test
	void listeDesImmobilisations() throws Exception {
		Societe.open(dir);
		CObject exercice2023 = exercice("01/01/2023", "31/12/2023");
		compte("218300");
		compte("281830");
		compte("681120");
		CObject serveur = immobilisation("Serveur", M.Immobilisation.ENUM_LINEAIRE, 5, 12000, "01/07/2023");
		CObject presse = immobilisation("Presse", M.Immobilisation.ENUM_DEGRESSIF, 5, 10000, "15/04/2023");
		// Only the server is depreciated for 2023, so the list shows its 1200 cumul and no
		// depreciation for the press.
		new ImmobilisationActions.EcrituresAmortissementAction().passerEcritures(Arrays.asList(serveur), exercice2023, journal("OD"));

		ImmobilisationActions.EditerImmobilisationsAction action = new ImmobilisationActions.EditerImmobilisationsAction();
		// Keeps the PDF from being opened, so the test can read it through getFile.
		action.setOpenFile(false);
		action.doAction(new CActionContext(null, null, Arrays.asList(serveur, presse)));
		String texte = texte(action.getFile());
		assertTrue(texte.contains("Liste des immobilisations"), texte);
		// Amounts print in French format, with a space every three digits, as in "12 000,00".
		assertTrue(texte.contains("Serveur 01/07/2023 Linéaire 5 12 000,00 1 200,00 10 800,00"), texte);
		assertTrue(texte.contains("Presse 15/04/2023 Dégressif 5 10 000,00 0,00 10 000,00"), texte);
	}
}
