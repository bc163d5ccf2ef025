/*
 * Common contract for filters: test an object in memory, render SQL for a target class, write XML,
 * and describe the filter in readable text.
 */
package com.dormetor.kit.model.filter;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.impl.CSqlDataProvider;
import com.dormetor.util.XmlWriter;

public interface CFilterInterface extends Cloneable{
	public boolean match(CObject anObject);
	public String toSql(CClass aTargetClass, CSqlDataProvider aProvider);
	public void writeXml(XmlWriter aXml);
	public String getReadableString();
}
