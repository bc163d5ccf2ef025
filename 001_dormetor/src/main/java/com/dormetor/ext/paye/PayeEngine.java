/*
 * Runs the rubriques of a Paye in order, using the index i as the cursor. compute resets the
 * cursor and, unless debug is set, calls next until it reports nothing left. In debug mode the
 * caller steps with next and inspects the state with getNextRubrique and getLastLigne. The common
 * script is put in front of every formula by Rubrique, and its line count is kept so errors can
 * report lines relative to the formula.
 */
package com.dormetor.ext.paye;

import com.dormetor.ext.paye.object.Ligne;
import com.dormetor.util.Utilities;

import java.util.List;

import org.codehaus.groovy.control.CompilerConfiguration;

public class PayeEngine {
	ScriptCompiler compiler;

	String commonScript;

	int scriptLines;

	Object log;

	private boolean debug = false;
	private Paye paye;
	/**
	 * Index of the next rubrique to evaluate, shared by next and getNextRubrique.
	 */
	int i;

	Ligne derniereLigne;

	public PayeEngine() {
		compiler = new ScriptCompiler();
	}

	public void compute(Paye paye) throws PayeEngineException {
		this.paye = paye;
		i = 0;
		// In debug mode no rubrique is run here: paye is set and i is 0, ready for stepping.
		if (!debug) {
			while (next());
		}
	}

	public void setCommonScript(String script) {
		commonScript = script;
		scriptLines = Utilities.countLines(script);
	}

	public void prepareScriptConfig(CompilerConfiguration config) {
		if (commonScript != null) {
			config.setClasspath(compiler.getClassPath().getPath());
			System.out.println("classpath=" + compiler.getClassPath());
			// Scripts then extend a class named common, looked up in the compiler's class
			// directory.
			config.setScriptBaseClass("common");
		}

	}

	public void setLog(Object logObject) {
		log = logObject;
	}	

	public void setDebug(boolean debug) {
		this.debug = debug;
	}	

	/**
	 * Rubriques with a null formula produce no lines, and i advances in every case. With three
	 * rubriques, the calls at i = 0 and 1 return true and the call at i = 2 returns false.
	 */
	public boolean next() throws PayeEngineException {	
		if (i < paye.rubriques.size()) {
			Rubrique rubrique = paye.rubriques.get(i);		
			if (rubrique.formule != null) {
				List<Ligne> result = rubrique.compute(paye);
				if (result != null && result.size() > 1) {
					System.out.println("yop");
				}
				// Keeps the first line of the latest evaluated rubrique for getLastLigne.
				derniereLigne = result.get(0);
				paye.setResult(rubrique, result);			
			}
		}
		i++;
		if (i < paye.rubriques.size()) {
			return true;
		} else {
			return false;
		}
	}

	public Rubrique getNextRubrique() {
		if (paye != null && i < paye.rubriques.size()) {
			return paye.rubriques.get(i);	
		}
		return null;
	}


	public Ligne getLastLigne() {
		return derniereLigne;
	}

}
