package com.dormetor.compta.action;

import com.dormetor.kit.action.CEditTemplateAction;
import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;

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

		@Override
		public void doAction(CActionContext context) throws RuntimeException
		{
		}
	};

	public static class EditerImmobilisationsAction extends CEditTemplateAction
	{
	};
}
