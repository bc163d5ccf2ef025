/*
 * Base report helper whose settings come from an editable form over one CClass. getConfigView
 * builds that form and its config object once. edit(objects, progress) then copies the form into
 * the object on the event thread and validates it through checkConfig. If it is valid, the object
 * goes to the subclass's edit, and any file returned is opened.
 */
package com.dormetor.kit.misc.report;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.view.CEditView;
import com.dormetor.kit.view.CObjectView;
import com.dormetor.ui.Dialogs;
import com.dormetor.util.Command;
import com.dormetor.util.Resources;
import com.dormetor.util.progress.ProgressHandler;

import java.awt.Image;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class CBasicReportHelper implements CReportHelper
{
	private CClass cclass;
	private CObject configObject;
	private CObjectView configView;

	public CBasicReportHelper(CClass cclass)
	{
		this.cclass = cclass;
	}

	@Override
	public CClass getConfigClass()
	{
		return cclass;
	}

	@Override
	public String getName()
	{
		return cclass.getName();
	}

	@Override
	public String getDescription()
	{
		return cclass.getDescription();
	}

	@Override
	public String getActionName()
	{
		return "Editer";
	}

	public boolean isAllowed()
	{
		return true;
	}

	@Override
	public Image getPreview()
	{
		return cclass.getIcon() != null ? Resources.getImage(cclass.getIcon())
				: null;
	}

	@Override
	public JComponent getConfigView()
	{
		// Built on the first call only; edit reads configView and configObject, so this must run
		// before edit.
		if (configView == null)
		{
			configView = new CObjectView();
			configView.setCClass(cclass);
			configObject = createConfigObject();
			configView.setValue(configObject);
			configView.setEditable(true);
			configView.getTabPanel().setTabsVisible(false);
		}

		return configView;
	}

	@Override
	public boolean isRunnable()
	{
		return true;
	}

	protected CObject createConfigObject()
	{
		return new CObject(cclass);
	}

	@Override
	public CErrorContext checkConfig(CObject config, List<CObject> objects)
	{
		CErrorContext error = new CErrorContext();
		config.checkValues(error);

		// Null means the config passed, so callers test for null rather than for an empty context.
		return error.hasError() ? error : null;
	}

	@Override
	public void edit(List<CObject> objects, ProgressHandler progress)
	{
		if (!isAllowed())
		{
			Dialogs.toaster("Vous n'êtes pas autorisé à effectuer cette édition");
			return;
		}

		// The view is read and marked on the event thread; edit itself runs on a worker thread
		// when started from the panel.
		final CErrorContext[] error = new CErrorContext[1];
		// Copies the form into the config object in CREATE mode and validates it. On failure it
		// shows a toaster and moves to the first field in error.
		Runnable check = new Runnable()
		{
			public void run()
			{
				configView.resetLabels();
				configView.updateValues(CEditView.EditMode.CREATE);

				error[0] = checkConfig(configObject, objects);

				if (error[0] != null)
				{
					Dialogs.toaster(configView, error[0].getMessage());
					configView.showFirstError(error[0]);
				}
			}
		};
		// invokeAndWait blocks the worker until the check has run, so error[0] is set before it is
		// read below. Its checked exceptions are rethrown unchecked.
		if (SwingUtilities.isEventDispatchThread())
			check.run();
		else
			try
			{
				SwingUtilities.invokeAndWait(check);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		if (error[0] != null)
			return;
		
		File file = edit((CObject) configView.getValue(), objects, progress);
		if (file != null) Command.openFile(file);
	}

	@Override
	public abstract File edit(CObject config, List<CObject> objects, ProgressHandler progress);
}
