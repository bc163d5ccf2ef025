/*
 * Evaluates user formulas in a JavaScript script engine to build configurable statements over a
 * date range. The constructor puts a Core object into the manager's global bindings as "core" and
 * defines the script functions sum, its alias somme, and compte, which forward to it. eval runs
 * the formulas in order and binds each result as l1, l2 and so on, so later formulas can refer to
 * earlier lines. Core turns account numbers into RecapCompte objects for the debut–fin period and
 * merges them.
 */
package com.dormetor.compta.etat.generale.model;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CObject;
import com.dormetor.util.Log;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class EtatParametrableModel
{
	private Date debut;
	private Date fin;
	private ProgressHandler progress;
	private ScriptEngine engine;
	
	public EtatParametrableModel(Date dateDebut, Date dateFin, ProgressHandler progress) throws Exception
	{
		this.debut = dateDebut;
		this.fin = dateFin;
		this.progress = progress;
		
		this.mgr = new ScriptEngineManager();
	    this.engine = mgr.getEngineByName("JavaScript");
	    // The manager's global bindings are shared with the engine it created, so "core" and the
	    // l-variables set later are visible to every formula.
	    this.bindings = this.mgr.getBindings();
	 
	    this.bindings.put("core", new Core());
	    // The wrapper copies the JavaScript arguments object into an array, so Core.sum receives
	    // all the arguments in one Object[] call.
	    this.engine.eval("sum = function() {"
	    		+ "var args = Array.prototype.slice.call(arguments);"
	    		+ "return core.sum(args);"
	    		+ "};"
	    		
	    		+ "somme = sum;"
	    		
	    		+ "compte = function(num) {"
	    		+ "return core.compte(num);"
	    		+ "};");
	}
	
    ScriptEngineManager mgr;
    Bindings bindings;
	
	public List<Object> eval(List<String> formules) throws Exception
	{
		List<Object> results = new ArrayList<Object>();
		for (int i = 0; i < formules.size(); i++)
		{
			String formule = formules.get(i);
			System.out.println("formule=" + formule);
			Object result = this.engine.eval(formule);
			if (result == null)
			{
				Log.warning("resultat null pour la formule '" + formule + "' !");
			}
			// Numbering is one-based, so the third formula's result is bound as l3. A null result
			// is still bound and added to the list, which keeps the indices aligned with the
			// formulas.
			String binding = "l" + (i+1);
			System.out.println("result=" + result + " set binding to '" + binding + "'");
			this.bindings.put(binding, result);
			results.add(result);
		}
		return results;		
	}
	
	public class Core {

        /**
         * Each argument is either a RecapCompte, a line range string, or a single expression
         * string evaluated in the engine. All of them are added into a fresh RecapCompte for the
         * period. Any exception is logged and null is returned, which eval then reports as a null
         * result.
         */
        public Object sum(Object[] args) {
            try {
            	List<RecapCompte> realArgs = new ArrayList<RecapCompte>();
            	for (Object arg : args)
                {
					if (arg instanceof RecapCompte)
					{
						realArgs.add((RecapCompte) arg);
					}
					else if (arg instanceof String)
					{
						// range of previous lines, e.g. "l1-l5"
						if (((String) arg).contains("-"))
						{
							// For "l2-l4", the first character of each side is dropped, giving x=2
							// and y=4. Lines l2, l3 and l4 are then read, and any that evaluated
							// to null are skipped.
							int x = Integer.parseInt(Utilities.splitString((String) arg, "-")[0].substring(1));
							int y = Integer.parseInt(Utilities.splitString((String) arg, "-")[1].substring(1));
							for (int i = x; i <= y; i++)
							{
								Object r = engine.eval("l" + i);
								if (r == null)
								{
									continue;
								}
								realArgs.add((RecapCompte) r);
							}
						}
						else
						{
							Object r = engine.eval((String) arg);
							realArgs.add((RecapCompte) r);
						}
					}
                }
            	RecapCompte dc = new RecapCompte(debut, fin);
            	for (RecapCompte arg : realArgs)
            	{
            		dc.add(arg);
            	}
            	
                System.out.println("SUM " + args.length);
                
                return dc;
            } catch (Exception e) {
                Log.error("error evaluating sum", e);
                return null;
            }
        }
        
        public Object sumBetween(Object from, Object to)
        {
            // For example, sumBetween("l1", "l5") builds the range string "l1-l5" and delegates to
            // sum.
            return sum(new Object[] {from + "-" + to});
        }
        
        public RecapCompte compte(Object numCompte)
        {
        	System.out.println("COMPTE=" + numCompte);
        	
        	// Integer account numbers coming from scripts are converted to strings before the
        	// lookup. An unknown number throws an exception that names the account.
        	if (numCompte instanceof Integer)
        	{
			numCompte = String.valueOf(numCompte);
        	}

        	CObject compte = ComptaUtils.getCompte((String) numCompte);
        	if (compte == null)
        	{
        		throw new NullPointerException("compte " + numCompte + " inconnu");
        	}
        	return new RecapCompte(compte, debut, fin);
        }
	}
}
