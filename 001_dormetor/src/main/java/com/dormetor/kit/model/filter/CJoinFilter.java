/*
 * Builds a "select distinct" query on cclass, joined to the tables of the classes that its one or
 * two sub-filters reach. Those tables are equated on a shared join column, or joinConditions are
 * used instead when they are set. The first build wraps both sub-filters in one CFilter that is
 * added to this filter and kept in joined, and its SQL becomes the extra condition. When both
 * sub-filters are null it falls back to CFilter's query. In memory, an object must pass both
 * sub-filters.
 */
package com.dormetor.kit.model.filter;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.impl.CSqlDataProvider;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class CJoinFilter extends CFilter {
	private String joinField;
	private CFilter f;
	private CFilter f2;
	private CFilter joined;
	
	public CJoinFilter(CClass aClass, String aFieldId, CFilter aFilter){
		this(aClass, aFieldId, aFilter, null);
	}

	@Override
	public CJoinFilter clone() {
		// The clone shares the sub-filters but starts with joined unset, so it builds its own
		// wrapper on its first query.
		return new CJoinFilter(cclass, joinField, f, f2);
	}
	public CJoinFilter(CClass aClass, String aFieldId, CFilter aFilter, CFilter aFilter2){
		cclass=aClass;
		joinField=aFieldId;
		f=aFilter;
		f2=aFilter2;
	}
	private String buildJoinRequest(CSqlDataProvider aProvider){
		CClass c=cclass;
		if (f==null && f2==null) return null;

		// Copies f's formulaValues onto this filter when f has them.
		if (f!=null && f.formulaValues != null) formulaValues=f.formulaValues;
		LinkedHashSet<CClass> fset=f!=null?f.listTargetClasses(c):new LinkedHashSet<CClass>();
		List<CClass> classes=removeRelations(fset, c);
		if (f2!=null && f2.getElementCount()>0){
			LinkedHashSet<CClass> f2set=f2.listTargetClasses(c);
			// f2's classes are filtered against f2's own class rather than cclass, and f2's class
			// is always added.
			List<CClass> f2classes=removeRelations(f2set, f2.getCClass());
			classes.addAll(f2classes);
			if (!(classes.contains(f2.getCClass()))) classes.add(f2.getCClass());
		}
		// The wrapper is built only once, so repeated queries do not add it to this filter again.
		if (joined==null){
			CFilter f3=new CFilter();
			if (f!=null) f3.add(f);
			if (f2!=null && f2.getElementCount()>0) f3.add(f2);
			f3.setCClass(c);
			add(f3);
			joined=f3;
		}
		String joinColumn = null;
		// The join column is taken from cclass, and the same column name is used on every joined
		// table.
		if (c.getField(joinField) != null && c.getField(joinField).getColumn() != null) joinColumn = c.getField(joinField).getColumn();
		// Removed so that cclass does not appear twice in the from list.
		if (classes.contains(c)) classes.remove(c);
		int size=classes.size();
		String select=buildSqlColumnList(c, aProvider);
		String from=c.getTable();
		String where="";
		List<CClass> fromClasses=new ArrayList<CClass>();
		fromClasses.add(c);
		for (int i=0;i<size;i++){
			CClass cc=classes.get(i);
			from+=", "+cc.getTable();
			fromClasses.add(cc);
			where+=(where.length()>0?" AND ":"")+c.getTable()+"."+joinColumn+"="+cc.getTable()+"."+joinColumn;
		}
		if (joinConditions != null){
			where="";
			for (CJoinCondition cond : joinConditions){
				where+=(where.length()>0?" AND ":"")+cond.toSql();
				for(CClass cclass : cond.classes){
					if (!fromClasses.contains(cclass)){
						from+=", "+cclass.getTable();
						fromClasses.add(cclass);						
					}
				}
			}
		}
		where=where.length() == 0 ? null : where;
		String cond=joined.toSql(c,aProvider);
		// For example, "select distinct cols from a, b where (a.id=b.id) and (cond)".
		return "select distinct "+select+" from "+from+(where==null?"":(" where ("+where+")"))+(cond==null?"":((where!=null?" and (":" where (")+cond+")"));
	}
	
	public String toFullSql(CClass aCClass, CSqlDataProvider aProvider) {
		String req=buildJoinRequest(aProvider);
		return req!=null?req:super.toFullSql(aCClass, aProvider);
	}
	// drops the classes reached through a multiple relation
	private List<CClass> removeRelations(LinkedHashSet<CClass> aSet, CClass anC) {
		List<CClass> classes=new ArrayList<CClass>(aSet);
		int size=classes.size();
		// Iterates backwards so that removing by index does not skip entries, and a single
		// multiple relation is enough to drop a class.
		for (int i=size-1;i>=0;i--){
			CClass cc=classes.get(i);
			List<CRelationField> rels=anC.getRelationFields(cc);
			if (rels!=null)for (CRelationField r : rels){
				if (r.isMultiple()){
					classes.remove(i);
					break;
				}
			}
		}
		return classes;
	}
	public boolean match(CObject obj){
		return (f==null || f.match(obj)) && (f2==null || f2.match(obj));
	}
	/**
	 * True only when each non-null sub-filter is itself only on the target class.
	 */
	public boolean isOnlyOn(CClass aTargetClass){
		boolean fOne=(f==null?true:f.isOnlyOn(aTargetClass))   ;
		boolean f2One=(f2==null?true:f2.isOnlyOn(aTargetClass))   ;;
		if (fOne && f2One) return true;
		else return false;
	}
}
