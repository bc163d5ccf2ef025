/*
 * Payroll item whose Groovy formula is run once for each of its variables. compute gets the
 * variables from the Paye, or builds one default Variable whose six fields are 0.0. For each
 * variable it creates a Ligne and binds the employee, company, variable, temporary values, totals,
 * the rubrique itself and the line. It puts the engine's common script in front of the formula,
 * loads the script through the engine's ScriptCompiler and runs it. It returns one line per
 * variable, in order.
 */
package com.dormetor.ext.paye;

import com.dormetor.ext.paye.object.Ligne;
import com.dormetor.ext.paye.object.Variable;
import com.dormetor.util.Log;

import groovy.lang.Binding;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.Script;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.groovy.runtime.metaclass.MissingPropertyExceptionNoStack;

public class Rubrique extends EngineObject {

	public String nom = "";

	public int estRetenue = 0;

	public int dansVariable = 0;

	public String formule;

	public Rubrique() {
	}

	public List<Ligne> compute(Paye paye) throws PayeEngineException {
		List<Variable> variables = paye.getVariables(this);
		if (variables != null && variables.size() > 1) {
			System.out.println("yaop");
		}
		// The default variable is initialized only after all its fields are added, as EngineObject
		// expects; even "texte" starts at 0.0.
		if (variables == null) {
			Variable variable = new Variable();
			variable.setEngine(this.engine);
			variable.addField("texte", 0.0);
			variable.addField("base", 0.0);
			variable.addField("tauxSalarial", 0.0);
			variable.addField("montantSalarial", 0.0);
			variable.addField("tauxPatronal", 0.0);
			variable.addField("montantPatronal", 0.0);
			variable.initialize();
			variables = new ArrayList<>();
			variables.add(variable);
		}

		List<Ligne> lignes = new ArrayList<>();
		for (Variable variable : variables) {
			Ligne ligne = new Ligne();
			ligne.setRubrique(this);
			ligne.setVariable(variable);
			lignes.add(ligne);

			// A fresh binding per variable, so each run sees only its own variable and line.
			Binding binding = new Binding();

			if (engine.log != null) {
				binding.setVariable("log", engine.log);
			}

			binding.setVariable("salarie", paye.salarie);
			binding.setVariable("societe", paye.societe);
			binding.setVariable("variable", variable);
			binding.setVariable("temp", paye.variablesTemporaires);

			binding.setVariable("cumuls", paye.cumuls);

			binding.setVariable("rubrique", this);

			binding.setVariable("ligne", ligne);

			// Every variable of this rubrique yields the same text, so the compiler returns the
			// same cached Script object each time.
			String script = formule;
			if (engine.commonScript != null) {
				script = engine.commonScript + "\n" + formule;
			}

			Script scr = null;

			try {
				scr = engine.compiler.load(script);
			} catch (ScriptCompiler.ScriptCompilerException e) {
				// Load failures are wrapped with the script, the common line count and the name so
				// the error can point at a formula line.
				throw new PayeEngineException(script, engine.scriptLines, nom, e);
			} catch (MissingPropertyExceptionNoStack e) {
				throw new PayeEngineException(script, engine.scriptLines, nom, e);
			}

			// The cached Script is shared, so its binding must be replaced right before each run.
			scr.setBinding(binding);
			try {
				Log.trace("rubrique " + nom + " " + new Date());
				scr.run();
				Log.trace("rubrique " + nom);
			} catch (MissingPropertyExceptionNoStack e) {
				throw new PayeEngineException(script, engine.scriptLines, nom, e);
			} catch (GroovyRuntimeException e) {
				throw new PayeEngineException(script, engine.scriptLines, nom, e);
			} catch (Exception e) {
				// Any other failure during the run gets the same wrapper as the specific cases
				// above.
				throw new PayeEngineException(script, engine.scriptLines, nom, e);
			}

		}

		return lignes;

	}

}
