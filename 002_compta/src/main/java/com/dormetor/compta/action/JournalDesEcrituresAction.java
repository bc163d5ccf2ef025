/*
 * Builds a JournalDesEcritures configuration from the options set in the journals view, renders
 * the report file from it and opens that file.
 */
package com.dormetor.compta.action;

import com.dormetor.compta.etat.generale.JournalDesEcritures;
import com.dormetor.compta.view.JournauxView;
import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.util.Command;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;

public class JournalDesEcrituresAction extends CAction
{
	public JournalDesEcrituresAction()
	{
		super("journalDesEcritures", "img/edit.png");
	}

	public void doAction(CActionContext context) throws RuntimeException
	{
		// Works only when started from a JournauxView, whose current UI settings fill the
		// configuration.
		JournauxView view = (JournauxView)context.getView();
		// The configuration is a new, unsaved object and exists only for this edition.
		CObject config = new CObject(CClass.get("JournalDesEcritures"));
		view.updateConfigFromUI(config);
		JournalDesEcritures j = new JournalDesEcritures();
		ProgressHandler progress = new ProgressHandler(-1);
		// The file is returned once edit finishes and is then opened right away.
		File file = j.edit(config, null, progress);
		Command.openFile(file);
	}
};
