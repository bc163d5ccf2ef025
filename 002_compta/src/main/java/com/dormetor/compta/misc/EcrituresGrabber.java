/*
 * Imports accounting entries from a pipe-separated .txt file in a watched folder into the compta
 * model, then mails the outcome to a list of recipients. main builds the grabber from the command
 * line and calls grab, which opens a session, picks one readable .txt file and passes it to
 * importEcritures. That method groups consecutive rows into balanced Ecriture objects via
 * addLigne, validates them, creates them in one transaction and then moves the file to an "old"
 * subfolder. Failure paths go through error, which mails the message; the file field set by grab
 * is read by the mail and move helpers.
 */
package com.dormetor.compta.misc;

import com.dormetor.compta.M;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CModel;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;
import com.dormetor.util.mail.Mail;
import com.dormetor.util.mail.MailManager;
import com.dormetor.util.mail.MailSender;
import com.dormetor.util.sheet.CSVSheet;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class EcrituresGrabber
	{
	private String base,user,password;
	private String path;
	/**
	 * Recipients of every report and error mail; an empty array means mails are built but
	 * addressed to nobody.
	 */
	private String[] mails;
	/**
	 * Set by grab before importEcritures runs; it stays null if grab stops earlier, which error
	 * prints as "null".
	 */
	private File file;

	/**
	 * When true, grab skips a file modified within the last five minutes.
	 */
	private static boolean checkTime=false;
	/**
	 * When true, row 0 of the sheet is treated as a header and not imported.
	 */
	private static boolean skipFirst=false;
	
	public EcrituresGrabber(String base,String user,String password,String path,String[] mails)
		{
		Resources.addResourceFile("calm");
		Log.setLevel(Log.LOG);
		this.base=base;
		this.user=user;
		this.password=password;
		this.path=path;
		this.mails=mails;
		}

	public void grab()
		{

		CSession session=new CSession("localhost",base,user,password);
		CModel model=CModel.parse(Resources.getInputStream("compta-model.xml"));
		session.setModel(model);
	
		File dir=new File(path);
		System.out.println("essaie de lire : "+dir.getAbsolutePath());
		// Write access is required as well because the processed file is moved into an "old"
		// subfolder of this directory.
		if (dir==null||!dir.canRead()||!dir.canWrite())
			{
			error("Impossible de lire/ecrire "+path);
			return;
			}	
		
		File[] files=dir.listFiles(new FileFilter() 
			{
			@Override
			public boolean accept(File pathname) 
				{
				// Accepts readable regular files whose name ends in ".txt" in any case, so
				// "ECR.TXT" is taken as well.
				if (pathname.canRead()&&pathname.isFile()&&pathname.getName().toLowerCase().endsWith(".txt"))return true;
				return false;
				}
			});
		
		if (files==null||files.length==0)
			{
			Log.log("pas de fichier à traiter");
			return;
			}	
		
		// Only one file is handled per run; listFiles gives no guaranteed order, and the other
		// files wait for later runs.
		file=files[0];
		
		Date ftime=new Date(file.lastModified());
		Date ctime=new Date();
		
		// Age in whole minutes, truncated: a file modified 330 s ago gives 5 and is skipped when
		// checkTime is set, while one modified 360 s ago gives 6 and is imported.
		long diff=((ctime.getTime()-ftime.getTime())/1000)/60;
		if (checkTime&&diff<=5)
			{
			Log.log("Le fichier "+file.getAbsolutePath()+" a été créé depuis moins de 5 mn, non traité");
			return;
			}
		importEcritures(file);
		}
	
	private void importEcritures(File file)
		{
		try
			{
			List<CObject> ecritures=new ArrayList<CObject>();
			// Consecutive rows go into the current ecriture. Once it balances, it is stored and a
			// new one is started. Rows left after the last balanced point stop the whole import.
			CObject ecriture=new CObject(CClass.get("Ecriture"));
			
			CSVSheet sheet=new CSVSheet();
			sheet.setSeparator("|");
			sheet.load(file);
			
			int count=sheet.getRowCount();
			for (int i=skipFirst?1:0;i<count;i++)
				{
				List<String> row=sheet.getRow(i);
				// addLigne returns null on success or an error text; the reported line is 1-based,
				// so i=0 is shown as "ligne 1".
				String error=addLigne(ecriture,row);
				if (error!=null)
					{
					error("Erreur ligne "+(i+1)+" : "+error);
					return;
					}
				// A null result from isEcritureEquilibree is taken as balanced; the entry is kept
				// and a fresh one started, so each row belongs to exactly one ecriture.
				if (ComptaUtils.isEcritureEquilibree(ecriture)==null)
					{
					ecritures.add(ecriture);
					ecriture=new CObject(CClass.get("Ecriture"));
					}
				}
			if (((CObjectSet)ecriture.getCurrentValue("lignes")).size()>0)
				{
				error("Les dernières lignes du fichier ne forment pas une écriture équilibrée");
				return;
				}
			if (ecritures.size()==0)
				{
				error("Aucune écriture à importer");
				return;
				}
			// Every entry is checked before anything is queued, so the first failing check stops
			// the import with nothing created.
			for (CObject e:ecritures)
				{
				CErrorContext error=new CErrorContext();
				e.checkValues(error);
				if (error.hasError())
					{
					error(error.getMessage());
					return;
					}
				}
			// All creations go into a single transaction that is run once, after every check has
			// passed.
			CTransaction t=new CTransaction();
			for (CObject e:ecritures)
				{
				t.addCreate(e);
				}
			CSession.getInstance().runTransaction(t);

			sendReport(ecritures);
			}
		catch (Exception e)
			{
			Log.error(e.getMessage(),e);
			error(e.getMessage());
			}
		finally
			{
			// The file is moved whatever the outcome, including the early returns and the
			// exception path above.
			moveToOld();
			}
		}
	
	private void moveToOld()
		{
		// The "old" folder sits beside the imported file and is created on first use.
		File oldDir=new File(file.getParentFile(),"old");
		if (!oldDir.exists())oldDir.mkdir();
		try
			{
			File moved=new File(oldDir,file.getName());
			moved=Utilities.getNextFile(moved,false);
			Utilities.moveFile(file, moved);
			}
		catch (IOException e)
			{
			// A failed move is only logged, so the file stays in the input folder and is found
			// again on the next run.
			Log.error("Déplacement du fichier "+file+" impossible",e);
			}
		}
	
	/**
	 * Reads column 1 as a ddMMyyyy date, 2 as journal number, 3 as account number, 4 as optional
	 * analytic account, 5 as label, 7 as amount and 8 as direction; columns 0 and 6 are not read.
	 */
	private String addLigne(CObject ecriture, List<String> row)
		{
		String numeroJournal=row.get(2);
		String numeroCompte=row.get(3);
		String numeroAnalytique=row.get(4);
		String dateStr=row.get(1);
		// A blank or whitespace-only analytic code becomes null, so no analytic lookup error is
		// raised for it.
		numeroAnalytique=numeroAnalytique!=null&&numeroAnalytique.trim().length()>0?numeroAnalytique:null;
		
		Date date=Utilities.parse(dateStr, "ddMMyyyy");
		
		CObject journal=ComptaUtils.getJournal(numeroJournal);
		CObject compte=ComptaUtils.getCompte(numeroCompte);
		CObject compteAnalytique=ComptaUtils.getCompteAnalytique(numeroAnalytique);
		String libelle=row.get(5);
		// The amount is parsed before the checks below; a non-numeric value throws out of this
		// method into the catch of importEcritures.
		Double montant=Double.valueOf(row.get(7));
		// "D" in any case gives a debit; any other value, including an empty cell, gives a credit.
		CEnumValue sens="D".equalsIgnoreCase(row.get(8))?M.ENUM_DEBIT:M.ENUM_CREDIT;
		if (journal==null)
			{
			return "pas de journal avec le numéro "+numeroJournal;	
			}
		if (compte==null)
			{
			return "pas de compte avec le numéro "+numeroCompte;	
			}
		if (numeroAnalytique!=null&&compteAnalytique==null)
			{
			return "pas de compte analytique avec le numéro "+numeroAnalytique;	
			}
		if (date==null)
			{
			return "la date "+dateStr+" est incorrecte";	
			}
		
		CObjectSet lignes=(CObjectSet)ecriture.getCurrentValue("lignes");
		CObject ligne=new CObject(CClass.get("LigneEcriture"));
		// Date, journal and label of the ecriture come from its first row only; later rows only
		// add lines.
		if (lignes.size()==0)
			{
			ecriture.setValue("date", date);
			ecriture.setValue("journalId", journal);
			ecriture.setValue("libelle", libelle);
			}
		ligne.setParent(ecriture);
		ligne.setValue("compteId", compte);
		ligne.setValue("libelle", libelle);
		ligne.setValue("sens", sens);
		ligne.setValue("montant", montant);
		lignes.addObject(ligne);
		ecriture.setValue("lignes", lignes);
		
		// Every line gets an analytic set, left empty when no analytic account was given;
		// otherwise it holds one entry copying the line's amount, direction, label and date.
		CSimpleObjectSet aset=new CSimpleObjectSet(CClass.get("EcritureAnalytique"));
		aset.setParent(ligne);
		ligne.setValue("ecrituresAnalytiques", aset);
		if (compteAnalytique!=null)
			{
			CObject anal=new CObject(CClass.get("EcritureAnalytique"));
			anal.setParent(ligne);
			anal.setValue("montant", montant);
			anal.setValue("sens", sens);
			anal.setValue("libelle", libelle);
			anal.setValue("compteAnalytiqueId", compteAnalytique);
			anal.setValue("dateEcriture", date);
			aset.addObject(anal);
			}
		return null;
		}

	
	private void error(String message)
		{
		String msg="";
		msg+="Bonjour,\n\n"
				+ "Le déversement comptable a rencontré une erreur. Aucune écriture du fichier n'a été importée et le fichier a été supprimé, veuillez re-déposer un fichier correct.\n\n"
				+ "Date : "+Utilities.formatWithTime(new Date())+"\n"
				+ "Base : "+base+"\n"
				+ "Fichier : "+(file!=null?file.getName():null)+"\n"
				+ "Erreur : "+message;
		sendMail("Erreur déversement OmniCompta",msg);
		}
	
	private void sendReport(List<CObject> ecritures)
		{
		String msg="";
		msg+="Bonjour,\n\nLe déversement comptable s'est correctement déroulé.\n\n"
				+ "Date : "+Utilities.formatWithTime(new Date())+"\n"
				+ "Base : "+base+"\n"
				+ "Fichier : "+file.getName()+"\n"
				+ "Nombre d'écritures : "+ecritures.size();
		sendMail("Déversement OmniCompta",msg);
		}
	
	private void sendMail(String sujet,String message)
		{
		System.out.println("configure mail");
		// The SMTP server can be overridden with the system property ecrituresgrabber.smtp.server.
		MailSender sender=new MailSender("Dépôt OmniCompta",System.getProperty("ecrituresgrabber.smtp.server","ssl0.ovh.net"),"depot@mail.example","PASSWORD_PLACEHOLDER",MailSender.SecureMode.SSL);
		MailManager manager=new MailManager(sender);
		try
			{
			Mail mail=new Mail();
			mail.setSubject(sujet);
			mail.setBody(message);
			for (String m:mails)mail.addRecipient(m);
			manager.send(mail);
			}
		catch (Exception e)
			{
			// Mail failures are logged and swallowed, so they never change the import result.
			Log.error("Erreur lors de l'envoi du mail",e);
			}
		}
	
	public static void main(String[] args)
		{
		// Arguments 0 to 3 are base, user, password and folder; everything from index 4 becomes
		// the recipient list, which is empty with exactly four arguments.
		if (args.length<4)
			{
			System.err.println("Utilisation : EcrituresGrabber <base> <user> <password> <path> <mail1> [mail2] [mail3]...");
			System.exit(1);
			}
		EcrituresGrabber grabber=new EcrituresGrabber(args[0],args[1],args[2],args[3],Arrays.copyOfRange(args,4,args.length));
		grabber.grab();
		}
	}
