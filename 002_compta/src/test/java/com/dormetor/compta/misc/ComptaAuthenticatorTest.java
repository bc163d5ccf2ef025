/*
 * Checks what ComptaAuthenticator allows a user whose only right is ENUM_SAISIE. A company is
 * opened in a temporary folder and given a 2022 exercice and a 2023 exercice, with one entry in
 * each. The 2022 exercice is then closed and an administrator is saved. After that, a bare running
 * application carrying the entry user is put in place, and the authenticator is installed last.
 * After each test the application reference is reset to null and the company is closed, so the
 * next test starts with no user and no open base.
 */
package com.dormetor.compta.misc;

import static com.dormetor.compta.Societe.compte;
import static com.dormetor.compta.Societe.ecriture;
import static com.dormetor.compta.Societe.exercice;
import static com.dormetor.compta.Societe.journal;
import static com.dormetor.compta.Societe.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.compta.M;
import com.dormetor.compta.OmniCompta;
import com.dormetor.compta.Societe;
import com.dormetor.compta.action.EcritureActions;
import com.dormetor.kit.model.CAuthenticator;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.field.CEnumValue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.misc.Unsafe;

/**
 * Rights of a user who may only enter entries.
 */
class ComptaAuthenticatorTest {

	@TempDir
	Path dir;

	/** The running application (its frame unbuilt), with the logged-in user. */
	private static void login(CObject user) throws Exception {
		// Unsafe's singleton is read from its private theUnsafe field. Its allocateInstance then
		// makes an OmniCompta without running any constructor or field initialiser, so every field
		// of the instance keeps its Java default.
		Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		// OmniCompta's static self is private, so it is set by reflection. Code that reads it then
		// finds this instance, or null when the user passed is null.
		Field self = OmniCompta.class.getDeclaredField("self");
		self.setAccessible(true);
		OmniCompta app = user == null ? null : (OmniCompta) ((Unsafe) unsafe.get(null)).allocateInstance(OmniCompta.class);
		self.set(null, app);
		if (app != null) {
			// The user is the only state given to the bare instance.
			app.setUser(user);
		}
	}

	/**
	 * droits takes a list, so the single right is wrapped with Arrays.asList before the user is
	 * saved.
	 */
	private static CObject utilisateur(String login, CEnumValue droit) {
		CObject user = new CObject(CClass.get("Utilisateur"));
		user.setValue("login", login);
		user.setValue("droits", Arrays.asList(droit));
		return save(user);
	}

	@AfterEach
	void close() throws Exception {
		// self is static and outlives the test, so it is cleared here. Otherwise the next test
		// would start with this user still logged in.
		login(null);
		Societe.close();
	}

	@Test
	void saisieSeuleNeModifiePasHorsPeriodeOuverte() throws Exception {
		CSession session = Societe.open(dir);
		CObject exercice2022 = exercice("01/01/2022", "31/12/2022");
		exercice("01/01/2023", "31/12/2023");
		CObject od = journal("OD");
		CObject client = compte("411000"), ventes = compte("706000");
		// Both entries use the same journal, the same accounts and the same 100 amounts, so their
		// date is the only difference. 15/12/2022 falls in the exercice about to be closed, and
		// 15/03/2023 falls in the open one.
		CObject ancienne = save(ecriture(od, "15/12/2022", client, 100, 0, ventes, 0, 100));
		CObject courante = save(ecriture(od, "15/03/2023", client, 100, 0, ventes, 0, 100));
		// The closure is saved before the authenticator is set, so this update is not itself
		// checked against the entry-only right.
		exercice2022.setValue("cloture", M.Exercice.ENUM_CLOTURE);
		session.update(exercice2022);
		utilisateur("admin", M.Utilisateur.ENUM_ADMINISTATEUR);
		login(utilisateur("saisie", M.Utilisateur.ENUM_SAISIE));
		// Installed only after all data are saved, so none of the setup steps pass through it.
		session.setAuthenticator(new ComptaAuthenticator(null));

		CAuthenticator authenticator = session.getAuthenticator();
		CClass eclass = CClass.get("Ecriture");
		// The entry dated in the open 2023 exercice can be edited, while the one in the closed
		// 2022 exercice cannot.
		assertTrue(authenticator.isEditEnabled(null, eclass, courante));
		assertFalse(authenticator.isEditEnabled(null, eclass, ancienne));
		// The query fetches the client account's lines dated exactly 15/12/2022, and the only one
		// is ancienne's debit line, which must be refused as well.
		assertFalse(authenticator.isEditEnabled(null, CClass.get("LigneEcriture"), ComptaUtils.getLignesEcritures(client, ancienne.getDate("date"), ancienne.getDate("date"), null).get(0)));
		// For this right, users are read-only and the delete action on entries is hidden.
		assertEquals(CAuthenticator.READ, authenticator.getPermissions(CClass.get("Utilisateur")));
		assertFalse(authenticator.isActionVisible(eclass, new EcritureActions.DeleteEcritureAction()));
	}
}
