/*
 * Holds the inputs and results of one payroll run: employee, company, temporary variables,
 * cumulative totals and the ordered list of rubriques. It also holds each rubrique's variables and
 * the lines it produced. Rubrique.compute reads the variables and the other fields to bind them
 * into its script. PayeEngine walks the rubriques in list order and files each result through
 * setResult.
 */
package com.dormetor.ext.paye;

import com.dormetor.ext.paye.object.Cumuls;
import com.dormetor.ext.paye.object.Ligne;
import com.dormetor.ext.paye.object.Salarie;
import com.dormetor.ext.paye.object.Societe;
import com.dormetor.ext.paye.object.Variable;
import com.dormetor.ext.paye.object.VariablesTemporaires;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class Paye {

	public Salarie salarie;
	public Societe societe;
	VariablesTemporaires variablesTemporaires;

	/**
	 * Created on the first addVariable. getVariables returns null both before that and for a
	 * rubrique with no variables, and Rubrique.compute treats null as one default variable.
	 */
	private HashMap<Rubrique, List<Variable>> variables;
	public List<Rubrique> rubriques = new ArrayList<>();
	/**
	 * Insertion order is kept, so the flattened list follows the order in which rubriques first
	 * got results. Putting the same rubrique again replaces its lines but keeps its position.
	 */
	LinkedHashMap<Rubrique, List<Ligne>> lignes = new LinkedHashMap<>();
	Cumuls cumuls;

	public void setResult(Rubrique rubrique, List<Ligne> resultat) {
		lignes.put(rubrique, resultat);
	}

	public void addRubrique(Rubrique rubrique) {
		rubriques.add(rubrique);
	}

	public void addVariable(Rubrique rubrique, Variable variable) {
		if (variables == null)
			variables = new HashMap<>();
		if (variables.get(rubrique) == null) {
			variables.put(rubrique, new ArrayList<Variable>());
		}
		variables.get(rubrique).add(variable);
	}

	public List<Variable> getVariables(Rubrique rubrique) {
		if (variables == null)
			return null;
		return variables.get(rubrique);
	}

	public List<Ligne> getLignes(Rubrique rubrique) {
		return lignes.get(rubrique);
	}

	/**
	 * Returns a new list on each call, so changing it does not touch the stored lines.
	 */
	public List<Ligne> getLignes() {
		List<Ligne> all = new ArrayList<>();
		for (List<Ligne> l : lignes.values()) {
			all.addAll(l);
		}
		return all;
	}

	public void setSalarie(Salarie salarie) {
		this.salarie = salarie;
	}

	public void setSociete(Societe societe) {
		this.societe = societe;
	}

	public Societe getSociete() {
		return societe;
	}

	public void setCumuls(Cumuls cumuls) {
		this.cumuls = cumuls;
	}

	public Cumuls getCumuls() {
		return cumuls;
	}

	public EngineObject getSalarie() {
		return salarie;
	}

	public VariablesTemporaires getVariablesTemporaires() {
		return variablesTemporaires;
	}

	public void setVariablesTemporaires(VariablesTemporaires variablesTemporaires) {
		this.variablesTemporaires = variablesTemporaires;
	}


}
