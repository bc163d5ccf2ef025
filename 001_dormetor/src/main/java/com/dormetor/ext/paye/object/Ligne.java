/*
 * Holds one line of the computation: a Variable, a Rubrique, and five Double amounts (base, plus
 * the salarial and patronal taux and montant).
 */
package com.dormetor.ext.paye.object;

import com.dormetor.ext.paye.EngineObject;
import com.dormetor.ext.paye.Rubrique;

public class Ligne extends EngineObject
{
	private Variable variable;
	private Rubrique rubrique;	
	/**
	 * The amounts start at zero rather than null, so reading a line that was never filled in
	 * yields 0.
	 */
	public Double base = 0d;
	public Double tauxSalarial = 0d;
	public Double montantSalarial = 0d;
	public Double tauxPatronal = 0d;
	public Double montantPatronal = 0d;
	
	public Ligne()
	{
		super();
		initialize();
	}
	
	public Variable getVariable()
	{
		return variable;
	}

	public void setVariable(Variable variable)
	{
		this.variable = variable;
	}
	
	public Rubrique getRubrique()
	{
		return rubrique;
	}

	public void setRubrique(Rubrique rubrique)
	{
		this.rubrique = rubrique;
	}
}
