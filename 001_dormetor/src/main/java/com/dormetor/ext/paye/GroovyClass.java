/*
 * Groovy Script whose run prints a fixed text and returns null.
 */
package com.dormetor.ext.paye;

import groovy.lang.Script;

public class GroovyClass extends Script {
	public String name = "toto";

	public String toto() {
		return name;
	}

	public Object run() {
		System.out.println("pouet");
		return null;
	}
}
