/*
 * Connects the payroll engine to the data model. The subclass sets the class-name fields and
 * idField and implements the abstract hooks. This base class queries CSession, turns each queried
 * object's idField value into an engine variable, builds a Paye holding a Salarie, a Societe,
 * temporary variables, Cumuls and Rubriques, and then runs one PayeEngine shared by all instances.
 * prepareEngine builds a set of these objects with every variable at zero, and listEngineObjects
 * uses that set to list what scripts can see. compute builds the real set from a pay record, an
 * employee and a list of plan lines. It then runs the engine and hands the results to updateLignes
 * and then updateCumuls.
 */
package com.dormetor.ext.paye.util;

import com.dormetor.ext.paye.EngineObject;
import com.dormetor.ext.paye.Paye;
import com.dormetor.ext.paye.PayeEngine;
import com.dormetor.ext.paye.PayeEngineException;
import com.dormetor.ext.paye.Rubrique;
import com.dormetor.ext.paye.object.Cumuls;
import com.dormetor.ext.paye.object.Ligne;
import com.dormetor.ext.paye.object.Salarie;
import com.dormetor.ext.paye.object.Societe;
import com.dormetor.ext.paye.object.VariablesTemporaires;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class PayeEngineProvider
{
    /**
     * Static, so every provider shares one engine. The first constructor call creates it, and each
     * call to setCommonScript or setDebug replaces the setting for all providers.
     */
    protected static PayeEngine engine;
    
    /**
     * Copied onto the shared engine just before each engine.compute.
     */
    private boolean debug = false;

    /**
     * prepareEngine reads this class's field count, so it must name an existing class before
     * prepareEngine is called.
     */
    protected String salarieCClass;

    /**
     * Optional. When it is null, no parameter variables are added to the employee.
     */
    protected String parametreCClass;

    protected String constanteCClass;

    protected String variableTemporaireCClass;

    protected String cumulCClass;

    /**
     * The field read from each parameter, constant and temporary-variable object to get the name
     * of its engine variable.
     */
    protected String idField;

    protected String variablesField;

    /**
     * Null until the first compute. Each compute replaces it with a new list holding, in order,
     * the temporary variables, the employee, the company and the cumuls.
     */
    List<EngineObject> engineObjects;

    public PayeEngineProvider()
    {
        // Only the first provider to be constructed creates the engine and points its log at the
        // shared Log instance.
        if( engine == null )
        {
            engine = new PayeEngine();

            // Output
            engine.setLog( Log.getInstance() );
        }
    }

    public PayeEngine getEngine()
    {
        return engine;
    }

    /**
     * Calls prepareEngine, so it also resets the engine's common script. The order of the list is
     * employee, company, cumuls, a new empty Ligne, then the temporary variables.
     */
    public List<EngineObject> listEngineObjects()
    {
        Paye paye = prepareEngine();

        List<EngineObject> objects = new ArrayList<EngineObject>();
        objects.add( paye.getSalarie() );
        objects.add( paye.getSociete() );
        objects.add( paye.getCumuls() );
        objects.add( new Ligne() );
        objects.add( paye.getVariablesTemporaires() );

        return objects;
    }

    /**
     * Every variable starts at 0d. For example, an employee class with the fields nom and
     * salaireBase plus one relation field gives exactly two employee variables, nom and
     * salaireBase.
     */
    public Paye prepareEngine()
    {
        CClass sclass = CClass.get( salarieCClass );

        // Création des objets communs
        Paye paye = new Paye();

        // Variables salarie
        Salarie salarie = new Salarie();
        salarie.setEngine( engine );
        paye.setSalarie( salarie );
        // Parcours des champs de la classe "Salarié"
        for( int i = 0; i < sclass.getFieldCount(); i++ )
        {
            CField f = sclass.getField( i );
            // Relation fields are skipped, so only plain fields of the employee class become
            // variables.
            if( !(f instanceof CRelationField) )
            {
                // Alimentation de la map des variables
                salarie.addField( f.getId(), 0d );
            }
        }

        if( parametreCClass != null )
        {
            CObjectSet cparams = CSession.getInstance().query( parametreCClass );
            for( CObject param : cparams )
                salarie.addField( param.getString( idField ), 0d );
        }

        // initialize is called only after every addField for this object.
        salarie.initialize();

        Societe entreprise = new Societe();
        entreprise.setEngine( engine );
        paye.setSociete( entreprise );
        CObjectSet constantes = CSession.getInstance().query( constanteCClass );
        for( CObject cconst : constantes )
            entreprise.addField( cconst.getString( idField ), 0d );

        // Receives null for the pay record, because no pay record exists at this stage.
        addCustomSocieteFields( entreprise, null );

        entreprise.initialize();

        VariablesTemporaires variablesTemporaires = new VariablesTemporaires();

        if( variableTemporaireCClass != null )
        {
            CObjectSet temps = CSession.getInstance().query( variableTemporaireCClass );
            for( CObject temp : temps )
                variablesTemporaires.addField( temp.getString( idField ), 0d );
        }

        variablesTemporaires.initialize();
        paye.setVariablesTemporaires( variablesTemporaires );

        // Cumuls
        Cumuls cumuls = createCumuls( null, null );
        paye.setCumuls( cumuls );

        // Script commun du moteur
        engine.setCommonScript( getCommonScript() );
        
        return paye;
    }

    public List<EngineObject> getEngineObjects()
    {
        return engineObjects;
    }

    /**
     * Order matters here. The temporary variables and rubriques are built before the employee,
     * initVariables runs after initSalarie and can use rubriquesMapping, and lines and cumuls are
     * written back only after engine.compute returns. A PayeEngineException thrown by the engine
     * skips both write-backs.
     */
    public void compute( CObject cpaye, CObject csalarie, List<CObject> rubriques ) throws PayeEngineException
    {
        // Pour "débuggage"
        engineObjects = new ArrayList<EngineObject>();

        Date dt = new Date();
        Log.log( "Début PayeEngineProvider.compute " + dt );

        CClass.get( salarieCClass );

        // Keyed by each line's "rubriqueId" as a string. If two lines share an id, the later one
        // replaces the earlier in the map, but both stay in the Paye.
        HashMap<String, Rubrique> rubriquesMapping = new HashMap<String, Rubrique>();

        // Création des objets communs
        Paye paye = new Paye();

        // Initialise les variables temporaires
        VariablesTemporaires variablesTemporaires = new VariablesTemporaires();
        engineObjects.add( variablesTemporaires );

        // Alimentation des variables temporaires
        if( variableTemporaireCClass != null )
        {
            CObjectSet temps = CSession.getInstance().query( variableTemporaireCClass );
            for( CObject temp : temps )
                variablesTemporaires.addField( temp.getString( idField ), 0d );
        }

        variablesTemporaires.initialize();
        paye.setVariablesTemporaires( variablesTemporaires );

        // Pour chaque ligne du plan
        for( CObject crubrique : rubriques )
        {
            // createRubrique is called once per line, in list order, so the Paye keeps the plan's
            // order.
            Rubrique rubrique = createRubrique( cpaye, crubrique );
            paye.addRubrique( rubrique );

            // Mise à jour du mapping
            rubriquesMapping.put( crubrique.getValueAsString( "rubriqueId" ), rubrique );
        }

        // Variables salarie
        Salarie salarie = new Salarie();
        paye.setSalarie( salarie );
        salarie.setEngine( engine );
        engineObjects.add( salarie );

        // Mapping des variables à partir des données du dossier salarié
        initSalarie( cpaye, csalarie, salarie );

        // Mapping des variables saisies dans l'entete de paye
        initVariables( paye, cpaye, rubriques, rubriquesMapping );

        // Variables constantes
        Societe entreprise = new Societe();
        engineObjects.add( entreprise );
        entreprise.setEngine( engine );
        paye.setSociete( entreprise );
        // Constants are filled in by the subclass before initialize is called.
        initConstantes( cpaye, entreprise );
        entreprise.initialize();

        // Cumuls
        Cumuls cumuls = createCumuls( csalarie, cpaye );
        engineObjects.add( cumuls );
        paye.setCumuls( cumuls );

        // Commun
        engine.setCommonScript( getCommonScript() );

        Date dt1 = new Date();
        // Times are in seconds, from millisecond differences. A gap of 1500 ms is logged as 1.5
        // sec.
        Log.log( "Début Engine.compute " + dt1 + " " + (dt1.getTime() - dt.getTime()) / 1000d + " sec." );

        engine.setDebug( debug );
        
        engine.compute( paye );

        Date dt2 = new Date();
        Log.log( "Fin   Engine.compute " + dt2 + " " + (dt2.getTime() - dt1.getTime()) / 1000d + " sec." );

        // Lines are written before cumuls, the same order as the steps that build them.
        updateLignes( cpaye, paye, rubriques );

        updateCumuls( cpaye, cumuls );

        dt1 = new Date();
        // Logs the total time since the start of compute, then the time spent after the engine
        // finished.
        Log.log( "Fin PayeEngineProvider.compute " + dt1 + " " + (dt1.getTime() - dt.getTime()) / 1000d + " sec." + " "
                + (dt1.getTime() - dt2.getTime()) / 1000d + " sec." );
    }

    protected void initParametresSalarie( CObject paye, Salarie salarie, CObject csalarie )
    {
        
    }
    
    /**
     * Hook with an empty default. It is called from prepareEngine only, with a null pay record.
     */
    protected void addCustomSocieteFields( Societe societe, CObject paye )
    {
        
    }
    
    protected abstract void initVariables( Paye paye, CObject cpaye, List<CObject> rubriques,
            HashMap<String, Rubrique> rubriquesMapping );

    /**
     * Links the cumuls to the shared engine, lets the subclass fill them through initCumuls, then
     * initializes them.
     */
    protected Cumuls createCumuls( CObject salarie, CObject cpaye )
    {
        Cumuls cumuls = new Cumuls();
        cumuls.setEngine( engine );

        initCumuls( salarie, cpaye, cumuls );

        cumuls.initialize();

        return cumuls;
    }

    protected abstract CObjectSet getCumulsPrecedents( CObject csalarie, CObject cpaye );

    protected abstract void initCumuls( CObject csalarie, CObject cpaye, Cumuls cumuls );

    protected abstract void initSalarie( CObject cpaye, CObject csalarie, Salarie salarie );

    protected abstract void initConstantes( CObject cpaye, Societe entreprise );

    public abstract Rubrique createRubrique( CObject cpaye, CObject crubrique );

    public abstract String getCommonScript();

    public abstract CObject creerLigne( CObject cpaye, Ligne ligne, CObject csalarie, CObject crubrique );

    protected abstract void updateCumuls( CObject cpaye, Cumuls cumuls );

    protected abstract void updateLignes( CObject cpaye, Paye paye, List<CObject> rubriques );

    /**
     * Passes the call straight to the shared engine.
     */
    public boolean next()
    {
        return engine.next();
    }
    
    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }
}
