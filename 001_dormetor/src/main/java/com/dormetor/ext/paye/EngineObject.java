/*
 * Base for payroll objects whose properties can be added at run time and read from Groovy scripts.
 * The constructor gives each instance its own ExpandoMetaClass, whose map catches reads and writes
 * of unknown properties. addField records a name and registers it on that metaclass, and callers
 * call initialize once the fields are added. getFields merges the metaclass properties with the
 * public Java fields, and liste traces each one through the engine's log.
 */
package com.dormetor.ext.paye;

import com.dormetor.util.Log;

import groovy.lang.ExpandoMetaClass;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.MetaProperty;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class EngineObject extends GroovyObjectSupport {

	protected PayeEngine engine;

	/**
	 * Holds the names in the order they were added, duplicates included; getFields builds its list
	 * elsewhere and does not read it.
	 */
	protected List<String> _fields;

	protected EngineObject() {

		// A new metaclass per instance means each object's props map is its own and is not shared
		// between instances of the same class.
		ExpandoMetaClass mc = new ExpandoMetaClass(getClass()) {

			private HashMap<String, Object> props = new HashMap<>();

			// Unknown property reads return the value stored here, or null if it was never set.
			// Writes are stored here and are not passed to the default handling.
			@Override
			public Object invokeMissingProperty(Object instance,
					String propertyName, Object optionalValue, boolean isGetter) {
				System.out.println("invokeMissingProperty instance="
						+ instance + " prop=" + propertyName + " val="
						+ optionalValue + " isGetter=" + isGetter);
				if (isGetter) {
					return props.get(propertyName);
				}
				props.put(propertyName, optionalValue);
				return null;
			}

		};

		setMetaClass(mc);
		_fields = new ArrayList<>();
	}

	public void setEngine(PayeEngine engine) {
		this.engine = engine;
	}

	/**
	 * For example, a Rubrique yields "rubrique.".
	 */
	public String getPrefix() {
		return getClass().getSimpleName().toLowerCase() + ".";
	}

	public void addField(String name, Object value) {
		addField(name, value, false);
	}

	/**
	 * Unless allowNull is set, a null value is stored as Double 0.0, so addField("base", null)
	 * gives base the value 0.0.
	 */
	public void addField(String name, Object value, boolean allowNull) {
		_fields.add(name);
		((ExpandoMetaClass) getMetaClass()).setProperty(name, allowNull ? value : (value == null ? Double.valueOf(0.0) : value));
	}

	public void initialize() {
		getMetaClass().initialize();
	}

	public List<String> getFields() {
		List<MetaProperty> props = getMetaClass().getProperties();
		List<String> fields = new ArrayList<>();
		for (MetaProperty prop : props) {
			String name = prop.getName();
			// Drops the names that come from this class's own getters and the engine property,
			// leaving only data fields.
			if (!name.equals("class") && !name.equals("metaClass") && !name.equals("fields") && !name.equals("prefix") && !name.equals("engine")) {
				fields.add(name);
			}
		}
		// Adds the public fields, inherited ones included, such as nom and formule on a Rubrique,
		// and skips names already listed.
		for (Field f : getClass().getFields()) {
			if (!fields.contains(f.getName())) {
				fields.add(f.getName());
			}
		}
		Collections.sort(fields);
		return fields;
	}

	/**
	 * Returns how many fields were traced. engine must be set and its log must be a Log.LogObject,
	 * or the cast fails.
	 */
	public int liste() {
		int nb = 0;
		for (String name : getFields()) {
			nb++;
			if (getProperty(name) == null) {
				((Log.LogObject) engine.log).trace(nb + " " + name + " null ???");
			} else {
				((Log.LogObject) engine.log).trace(nb + " " + name + " " + getProperty(name));
			}
		}
		return nb;
	}
}
