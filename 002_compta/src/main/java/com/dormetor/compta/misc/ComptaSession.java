/*
 * Extends the model session so that a query returning several Ecriture objects also fills each
 * one's lignes relation with one extra SQL query instead of one per ecriture. The query override
 * detects that case and calls loadRelation. loadRelation re-runs the original filter, order and
 * limit as a subquery that selects LigneEcriture rows, then hands the rows out with a merge over
 * both lists sorted by ecritureId. loadRelation2 does the same for a relation keyed on the queried
 * class's primary field.
 */
package com.dormetor.compta.misc;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CDataProvider;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CQuery;
import com.dormetor.kit.model.CRelationBinder;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.impl.CSqlDataProvider;

import java.util.List;

public class ComptaSession extends CSession {

    /**
     * Typed view of the current provider, kept in step by both constructors and setDataProvider; a
     * non-SQL provider fails the cast with ClassCastException.
     */
    private CSqlDataProvider sql;
    public ComptaSession(String host, String port, String database, String user, String password) {
        super(host, port, database, user, password);
        this.sql = (CSqlDataProvider) this.getDataProvider();
    }

    public ComptaSession(CDataProvider dataProvider) {
        super(dataProvider);
        this.sql = (CSqlDataProvider) dataProvider;
    }

    @Override
    public void setDataProvider(CDataProvider provider){
        super.setDataProvider(provider);
        this.sql = (CSqlDataProvider) provider;
    }

    private boolean loading = false;
    private boolean loadingLignes = false;

    @Override
    protected synchronized CObjectSet query(CQuery query, CObject parent) throws CException {
        CObjectSet set = super.query(query, parent);
        if (loadingLignes)
            return set;
        // Only Ecriture sets with at least two objects are preloaded; other classes and smaller
        // sets are returned as loaded.
        if (!(query.getCClass().getId().equals("Ecriture") && set.size() > 1))
            return set;
        loading = true;
        loadRelation(set,query);
        loading = false;
        return set;
    }

    // loads the "lignes" of every "Ecriture" in the set with a single query built from "query"
    public void loadRelation(CObjectSet set, CQuery query){
        List<CObject> objects = set.toList();
        CUtilities.sort(objects, query.getCClass().getField("ecritureId"), true);
        CClass lclass = CClass.get("LigneEcriture");
        String filter = query.getFilter() != null ? "where "+query.getFilter().toSql(query.getCClass(), sql) : "";

        String cols = sql.getBasicFilter().buildSqlColumnList(lclass, sql);
        // The inner select repeats the caller's filter, order and limit on Ecriture, so the lines
        // fetched belong to the ecritures the original query returned; the derived table named
        // temp lets that LIMIT sit inside an IN clause, which MySQL rejects directly.
        final String req = "select "+cols+" from "+lclass.getTable() + " where ecritureId in (select * from (select ecritureId from Ecriture "+filter+sql.buildOrderBy(query)+sql.buildLimit(query)+") as temp) order by ecritureId";
        // The anonymous filter returns the prebuilt statement as its full SQL, so the CQuery runs
        // it verbatim.
        CFilter f = new CFilter() {
            @Override
            public String toFullSql(CClass targetClass,CSqlDataProvider provider){
                return req;
            }
        };
        CQuery q = new CQuery(lclass,f);
        CObjectSet slignes = super.query(q, null);
        List<CObject> lignes = slignes.toList();
        slignes.dispose();
        // Both lists are sorted in Java by the same field so that the merge below sees them in the
        // same order.
        CUtilities.sort(lignes, lclass.getField("ecritureId"), true);
        int il = 0;
        for (int ie=0;ie<objects.size();ie++){
            CObject e = objects.get(ie);
            String eid = e.getCurrentValueAsString("ecritureId");
            CObjectSet cset = new CObjectSet(lclass);
            cset.setParent(e);
            // The set is stored as the lignes value and given the relation's filter, so it stands
            // in for a normally loaded relation.
            e.getValues().setValue(CClass.get("Ecriture").getField("lignes"), cset);
            cset.setFilter(CRelationBinder.buildFilterForRelation(e, (CRelationField)e.getCClass().getField("lignes")));
            while(il < lignes.size()){
                CObject l = lignes.get(il);
                String lid = l.getValueAsString("ecritureId");
                if (lid.equals(eid))
                    cset.addObject(l);
                else{
                    break;
                }
                il++;
            }
        }
    }
    public void loadRelation2(CObjectSet set, CRelationField relation, CQuery query){
        // Keyed on the primary field, so the target class needs a column and a field with the same
        // name as that key.
        CField keyField = query.getCClass().getPrimaryField();
        String key = keyField.getId();
        List<CObject> objects = set.toList();
        CUtilities.sort(objects, keyField, true);
        CClass lclass = relation.getTargetClass();
        String filter = query.getFilter() != null ? "where "+query.getFilter().toSql(query.getCClass(), sql) : "";

        String cols = sql.getBasicFilter().buildSqlColumnList(lclass, sql);
        final String req = "select "+cols+" from "+lclass.getTable()+ " where "+keyField.getColumn()+" in (select * from (select "+keyField.getColumn()+" from "+set.getCClass().getTable()+" "+filter+sql.buildOrderBy(query)+sql.buildLimit(query)+") as temp) order by "+keyField.getColumn();
        CFilter f = new CFilter() {
            @Override
            public String toFullSql(CClass targetClass,CSqlDataProvider provider){
                return req;
            }
        };
        CQuery q = new CQuery(lclass,f);
        CObjectSet slignes = CSession.getInstance().query(q);
        List<CObject> lignes = slignes.toList();
        slignes.dispose();
        CUtilities.sort(lignes, lclass.getField(key), true);
        int il = 0;
        for (int ie=0;ie<objects.size();ie++){
            CObject e = objects.get(ie);
            String eid = e.getCurrentValueAsString(key);
            CObjectSet cset = new CObjectSet(lclass);
            cset.setParent(e);
            e.getValues().setValue(relation, cset);
            cset.setFilter(CRelationBinder.buildFilterForRelation(e, relation));
            while(il < lignes.size()){
                CObject l = lignes.get(il);
                String lid = l.getValueAsString(key);
                if (lid.equals(eid))
                    cset.addObject(l);
                else{
                    break;
                }
                il++;
            }
        }
    }
}
