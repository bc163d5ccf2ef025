/*
 * Brings an existing accounting database schema up to the running revision and records that
 * revision in the Societe table. update runs each revision block whose threshold is at or above
 * the stored version, in ascending order, then calls updateVersion. getVersion supplies the stored
 * value, and runPreUpdate adds a fixed set of columns regardless of version. Most steps go through
 * maybeCreateColumn, which skips missing tables and existing columns, so rerunning those steps
 * changes nothing.
 */
package com.dormetor.compta.misc;

import com.dormetor.ext.app.DormeTor;
import com.dormetor.ext.app.DormeTorHandler;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.impl.CSqLiteDataProvider;
import com.dormetor.kit.model.impl.CSqlDataProvider;
import com.dormetor.util.Log;
import com.dormetor.util.db.SqlUtils;

import java.io.File;
import java.sql.Connection;

public class OmniComptaHandler implements DormeTorHandler
{
	public void update(DormeTor app, int oldVersion, int newVersion) throws Exception
	{
		Log.trace("run omnicompta update, oldVersion=" + oldVersion + " newVersion=" + newVersion);
		CSession session = app.getSession();
		CSqlDataProvider provider = (CSqlDataProvider)session.getDataProvider();
		Connection conn = provider.getConnection();
		// A SQLite base whose file does not exist yet is left alone, and because the method
		// returns early no version is recorded for it.
		if (provider instanceof CSqLiteDataProvider)
		{
			String dbFile = provider.getDatabase();
			File file = new File(dbFile);
			if (!file.exists())
				return;
		}
		// Blocks are cumulative: with oldVersion 400 the tests for 337 through 398 fail, and every
		// block from 400 through 493 runs.
		if (oldVersion <= 337)
		{
			Log.log("run 337 revision update");
			// rev 337 : client.notes en mediumtext
			maybeCreateColumn(conn, "Client", "notes", "mediumtext");
			if (SqlUtils.hasTable(conn, "Client") && !SqlUtils.hasColumn(conn, "Client", "notes"))
				SqlUtils.createColumn(conn, "Client", "notes", "mediumtext");
		}
		if (oldVersion <= 387)
		{
			Log.log("run 387 revision update");
			// rev 387 : fournisseur.honoraires
			maybeCreateColumn(conn, "Fournisseur", "honoraires", "varchar(1)");
			// Unlike the column steps, this one is not a no-op on a second run: the table is
			// rebuilt empty from its model class.
			SqlUtils.exec(conn, "drop table if exists Reglement");
			// rebuild ...
			app.getSession().createTable(CClass.get("Reglement"));
		}
		if (oldVersion <= 391)
		{
			Log.log("run 391 revision update");
			//	rev 391 : fournisseur.compteAchatId, fournisseur.compteTvaId
			maybeCreateColumn(conn, "Fournisseur", "compteAchatId", "int(9)");
			maybeCreateColumn(conn, "Fournisseur", "compteTvaId", "int(9)");
			//	rev 391 : banque.numeroCheque, banque.enteteLettreCheque
			maybeCreateColumn(conn, "Banque", "numeroCheque", "varchar(20)");
			maybeCreateColumn(conn, "Banque", "enteteLettreCheque", "varchar(1)");
		}
		if (oldVersion <= 398)
		{
			Log.log("run 398 revision update");
			// rev 398 : facturefournisseur.beneficiaire, facturefournisseur.ecritureAchatId, facturefournisseur.ecritureReglementId, 
			// elementefacturefournisseur.compteTvaId, elementefacturefournisseur.tva
			maybeCreateColumn(conn, "FactureFournisseur", "beneficiaire", "int(9)");
			maybeCreateColumn(conn, "FactureFournisseur", "ecritureAchatId", "int(9)");
			maybeCreateColumn(conn, "FactureFournisseur", "ecritureReglementId", "int(9)");
			maybeCreateColumn(conn, "ElementFactureFournisseur", "compteTvaId", "int(9)");
			// elementefacturefournisseur.tva (in 2 steps : drop the column, then recreate it as decimal(9, 2))
			maybeDropColumn(conn, "ElementFactureFournisseur", "tva");
			maybeCreateColumn(conn, "ElementFactureFournisseur", "tva", "decimal(9, 2)");
			// laisse une valeur par défaut
			if (SqlUtils.hasTable(conn, "Banque"))
				SqlUtils.exec(conn, "update Banque set enteteLettreCheque='O' where enteteLettreCheque is null");
		}
		if (oldVersion <= 400)
		{
			// rev 400
			maybeCreateColumn(conn, "Fournisseur", "siret", "varchar(255)");
			// This step runs without a table or column check, so it relies on Societe.nom already
			// existing.
			SqlUtils.changeColumn(conn, "Societe", "nom", "nom", "varchar(255)");
		}
		if (oldVersion <= 415)
		{
			// rev 415
			maybeCreateColumn(conn, "Ecriture", "type", "varchar(1)");
		}
		if (oldVersion <= 417)
		{
			// rev 417
			maybeCreateColumn(conn, "Fournisseur", "categorieFournisseurId", "int(9)");
			maybeCreateColumn(conn, "Client", "categorieClientId", "int(9)");
		}
		if (oldVersion <= 418)
		{
			// rev 418
			try { SqlUtils.exec(conn, "create index compteEcritureAnalytiqueIndex on EcritureAnalytique(compteId)"); }
			catch (Exception e) { Log.warning("error creating compteEcritureAnalytiqueIndex, may already exists"); }
			try { SqlUtils.exec(conn, "create index compteAnalytiqueEcritureAnalytiqueIndex on EcritureAnalytique(compteAnalytiqueId)"); }
			catch (Exception e) { Log.warning("error creating compteAnalytiqueEcritureAnalytiqueIndex, may already exists"); }
		}
		if (oldVersion <= 430)
		{
			// rev 430
			maybeCreateColumn(conn, "Immobilisation", "categorieImmobilisationId", "int(9)");
			maybeCreateColumn(conn, "Immobilisation", "valeur", "decimal(9,2)");
			maybeCreateColumn(conn, "Immobilisation", "coefficient", "decimal(9,2)");
		}
		if (oldVersion <= 447)
		{
			// rev 447
			maybeCreateColumn(conn, "FactureFournisseur", "archive", "varchar(1)");
			// Existing rows get 'N' so that none is null once the column is added; rows that
			// already have a value are untouched.
			if (SqlUtils.hasTable(conn, "FactureFournisseur"))
				SqlUtils.exec(conn, "update FactureFournisseur set archive='N' where archive is null");
		}
		if (oldVersion <= 454)
		{
			// rev 454
			try { SqlUtils.exec(conn, "create index compteLigneIndex on LigneEcriture(compteId)"); }
			catch (Exception e) { Log.warning("error creating compteLigneIndex, may already exists"); }
		}
		if (oldVersion <= 480)
		{
			// rev 480
			maybeCreateColumn(conn, "Utilisateur", "editions", "varchar(255)");
		}
		if (oldVersion <= 486)
		{
			// Societe.lastBackup and Utilisateur.editions are also added by runPreUpdate, and
			// whichever of the two runs second finds the column present and does nothing.
			maybeCreateColumn(conn, "Societe", "lastBackup", "date");
		}
        if (oldVersion <= 493)
        {
            maybeCreateColumn(conn, "Fournisseur", "journalBanqueId", "int(9)");
        }
		// save new version per database
		updateVersion(app, newVersion);
	}

	/**
	 * Drops the column only when it is present, so a base where it is already gone is left
	 * unchanged.
	 */
	private void maybeDropColumn(Connection conn, String table, String column) throws Exception
	{
		if (SqlUtils.hasColumn(conn, table, column))
			SqlUtils.dropColumn(conn, table, column);
	}

	/**
	 * Does nothing when the table is absent or already has the column; otherwise it adds the
	 * column with the given SQL type string.
	 */
	private static void maybeCreateColumn(Connection conn, String table, String column, String type) throws Exception
	{
		if (SqlUtils.hasTable(conn, table))
			if (!SqlUtils.hasColumn(conn, table, column))
				SqlUtils.createColumn(conn, table, column, type);		
	}

	/**
	 * Adds these columns whenever it is called, whatever the stored version. Each step is a no-op
	 * when the table is missing or the column exists.
	 */
	public void runPreUpdate(CSession session) throws Exception
	{
		CSqlDataProvider provider = (CSqlDataProvider)session.getDataProvider();
		Connection conn = provider.getConnection();
		maybeCreateColumn(conn, "Utilisateur", "editions", "varchar(255)");
		maybeCreateColumn(conn, "Societe", "lastBackup", "date");
		maybeCreateColumn(conn, "Societe", "secureModeSmtp", "varchar(3)");
		maybeCreateColumn(conn, "Societe", "tvaIntra", "varchar(20)");
	}

	/**
	 * Adds an int version column to Societe if it lacks one, ignoring any failure there. It then
	 * stores the version on the Societe object and saves it through the session.
	 */
	private void updateVersion(DormeTor app, int version)
	{
		Log.log("update version : " + version);
		// save new version
		CSqlDataProvider provider = (CSqlDataProvider)app.getSession().getDataProvider();
		Connection conn = provider.getConnection();
		try
		{
			if (!SqlUtils.hasColumn(conn, "Societe", "version"))
				SqlUtils.createColumn(conn, "Societe", "version", "int");
		}
		catch (Exception e)
		{
		}
		CObject societe = ComptaUtils.getSociete();
		societe.setValue("version", version);
		CSession.getInstance().update(societe);
	}

	/**
	 * With no Societe row, or no version column, this returns 0, so update then runs every block.
	 * A Societe row without a stored version, or a failed read, returns null, not 0.
	 */
	public Integer getVersion(DormeTor app)
	{
		try
		{
			CObject societe = ComptaUtils.getSociete();
			if (societe != null)
				return (Integer)societe.getValue("version");
			return 0;
		}
		catch (Exception e)
		{
			// Only a base without the version column is older than every block. Any other failure
			// leaves the version unknown, so no block runs again (the Reglement block would drop
			// the payments).
			Log.error("pb retrieving version", e);
			try
			{
				return SqlUtils.hasColumn(((CSqlDataProvider)app.getSession().getDataProvider()).getConnection(), "Societe", "version") ? null : 0;
			}
			catch (Exception e2)
			{
				return null;
			}
		}
	}
}
