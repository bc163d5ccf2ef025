/*
 * Defines a fixed set of filter operators, each a singleton anonymous subclass that renders the
 * SQL fragment after a column. Each one is registered when the class loads in a static table under
 * both its id and its display name, so getCondition can resolve either. toSql prefixes the
 * operator's fragment with "table.column". getNumArgs tells callers how many values the operator
 * expects: 1 by default, 0 for IS_NULL and 2 for COMPRISE_IN.
 */
package com.dormetor.kit.model.filter;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.field.CDateField;

import java.util.Hashtable;

public abstract class CFilterCondition {
	/**
	 * Declared before the constants because static initializers run in textual order, and every
	 * constructor call below writes into this table.
	 */
	private static Hashtable<String, CFilterCondition> conditions=new Hashtable<String, CFilterCondition>();
	
	/**
	 * Takes either an id or a display name and returns null for an unknown key.
	 */
	public static CFilterCondition getCondition(String anId){
		return conditions.get(anId);
	}
	
	private int numArgs;
	private String id;
	private String name;
	private CFilterCondition(String anId, String aName){
		this(anId, aName,1);
	}
	
	private CFilterCondition(String anId, String aName, int anNumArgs){
		id=anId;
		name=aName;
		numArgs=anNumArgs;
		// Both keys point to the same instance, and a later registration under an existing key
		// replaces the earlier entry.
		conditions.put(name,this);
		conditions.put(anId,this);
	}
	public String getId(){
		return id;
	}
	public String getName(){
		return name;
	}
	public int getNumArgs(){
		return numArgs;
	}
	public String toString(){
		return name;
	}
	/**
	 * Receives the argument values that CFilterElement.toSql has already turned into strings and
	 * escaped or normalized.
	 */
	public abstract String toSqlImpl(CField aField, Object[] args);
	public String toSql(CField aField, Object[] args){
		// For example, column nom of table client with EQUALS and argument X gives "client.nom =
		// 'X'".
		return aField.getCClass().getTable()+"."+aField.getColumn()+" "+toSqlImpl(aField, args);
	}
	public final static CFilterCondition EQUALS = new CFilterCondition("equals","est"){
		public String toSqlImpl(CField aField, Object[] args){
			// A null argument becomes "is null", because "= null" never matches in SQL.
			return args[0]==null?"is null":"= '"+args[0]+"'";
		}
	};
	public final static CFilterCondition IS_NULL = new CFilterCondition("undefined","n'est pas défini",0){
		public String toSqlImpl(CField aField, Object[] args){
			return "is null";
		}
		public String toSql(CField aField, Object[] args){
			// For date fields, the all-zero date string also counts as undefined, so both forms
			// are tested in one bracketed OR.
			if (aField instanceof CDateField){
				String s=aField.getCClass().getTable()+"."+aField.getColumn();
				return "("+s+" is null OR "+s+"='0000-00-00')";
			}
			return super.toSql(aField, args);
		}
	};
	public final static CFilterCondition DIFFERENT = new CFilterCondition("isNot","n'est pas"){
		public String toSqlImpl(CField aField, Object[] args){
			// A null argument becomes "is not null", mirroring EQUALS.
			return args[0]==null?"is not null":"<> '"+args[0]+"'";
		}
	};
	public final static CFilterCondition CONTAINS = new CFilterCondition("contains","contient"){
		public String toSqlImpl(CField aField, Object[] args){
			// For example, argument ab gives "like '%ab%'".
			return "like '%"+args[0]+"%'";
		}
	};
	public final static CFilterCondition NOT_CONTAINS = new CFilterCondition("notContains","ne contient pas"){
		public String toSqlImpl(CField aField, Object[] args){
			return "not like '%"+args[0]+"%'";
		}
	};
	public final static CFilterCondition GREATER = new CFilterCondition("greater","est supérieur à"){
		public String toSqlImpl(CField aField, Object[] args){
			return "> '"+args[0]+"'";
		}
	};
	public final static CFilterCondition LESSER = new CFilterCondition("lesser","est inférieur à"){
		public String toSqlImpl(CField aField, Object[] args){
			return "< '"+args[0]+"'";
		}
	};
	public final static CFilterCondition GREATER_OR_EQUAL = new CFilterCondition("greaterOrEquals","est supérieur ou égal à"){
		public String toSqlImpl(CField aField, Object[] args){
			return ">= '"+args[0]+"'";
		}
	};
	public final static CFilterCondition LESSER_OR_EQUAL = new CFilterCondition("lesserOrEquals","est inférieur ou égal à"){
		public String toSqlImpl(CField aField, Object[] args){
			return "<= '"+args[0]+"'";
		}
	};
	public final static CFilterCondition STARTS_WITH = new CFilterCondition("startsWith","commence par"){
		public String toSqlImpl(CField aField, Object[] args){
			return "like '"+args[0]+"%'";
		}
	};
	public final static CFilterCondition ENDS_WITH = new CFilterCondition("endsWith","termine avec"){
		public String toSqlImpl(CField aField, Object[] args){
			return "like '%"+args[0]+"'";
		}
	};

	/**
	 * Uses two arguments, so "between 'a' and 'b'" includes both bounds in SQL.
	 */
	public final static CFilterCondition COMPRISE_IN = new CFilterCondition("between","est compris entre",2){
		public String toSqlImpl(CField aField, Object[] args){
			return "between '"+args[0]+"' and '"+args[1]+"'";
		}
	};
	/**
	 * Renders the same SQL as LESSER_OR_EQUAL, and the date operators below likewise match LESSER,
	 * GREATER_OR_EQUAL and GREATER; they differ only in id and display name.
	 */
	public final static CFilterCondition BEFORE_OR_EQUAL = new CFilterCondition("beforeOrEquals","est antérieure ou égale à"){
		public String toSqlImpl(CField aField, Object[] args){
			return "<= '"+args[0]+"'";
		}
	};
	public final static CFilterCondition AFTER_OR_EQUAL = new CFilterCondition("afterOrEquals","est postérieure ou égale à"){
		public String toSqlImpl(CField aField, Object[] args){
			return ">= '"+args[0]+"'";
		}
	};
	public final static CFilterCondition BEFORE = new CFilterCondition("before","est antérieure à"){
		public String toSqlImpl(CField aField, Object[] args){
			return "< '"+args[0]+"'";
		}
	};
	public final static CFilterCondition AFTER = new CFilterCondition("after","est postérieure à"){
		public String toSqlImpl(CField aField, Object[] args){
			return "> '"+args[0]+"'";
		}
	};
}
