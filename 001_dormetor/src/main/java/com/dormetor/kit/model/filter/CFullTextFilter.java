/*
 * Matches objects whose full text contains every word of the search string. The constructor splits
 * the string once on spaces and commas, after removing accents and lowercasing it. match then
 * requires each word to appear as a substring of the object's getFullString, used as returned. An
 * empty or null word list matches every object.
 */
package com.dormetor.kit.model.filter;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.impl.CSqlDataProvider;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

public class CFullTextFilter implements CFilterInterface{

	public CFullTextFilter(String aString) {
		str=aString;
		strs=Utilities.splitString(Utilities.unaccent(str).toLowerCase(), " ,");
	}
	
	@Override
	public CFullTextFilter clone() {
		// Rebuilds from the original string, so the word list is derived again.
		return new CFullTextFilter(str);
	}

	String str;
	private String[] strs;
	public boolean match(CObject anObject) {
		if (strs!=null && strs.length!=0){
			String fullString=anObject.getFullString();
			boolean match=true;
			// The order of the words does not matter; a single missing word makes the result
			// false.
			for(int i=strs.length-1;i>=0;i--){
				match&=match(fullString,strs[i]);
			}
			return match;
		}else return true;
	}
	private boolean match(String aFullString, String aString){
		if (aFullString.indexOf(aString)>=0) return true;
		else return false;
	}
	public String getReadableString() {
		return "contient le texte "+str;
	}
	public String toSql(CClass aTargetClass, CSqlDataProvider aProvider) {
		String req="where match(";
		int c=aTargetClass.getFieldCount();
		for (int i=0;i<c;i++){
		}
		return req;
	}
	public void writeXml(XmlWriter aXml) {
	}

}
