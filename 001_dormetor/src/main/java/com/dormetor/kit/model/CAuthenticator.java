/*
 * Declares the permission checks for editing objects, enabling and showing actions, per-class
 * permissions and access to services. CDefaultAuthenticator answers every check with a grant.
 */
package com.dormetor.kit.model;

import java.util.Map;

public interface CAuthenticator {
	/**
	 * These are bit flags for getPermissions: READ | WRITE gives 3, meaning both; NONE is 0.
	 */
	final int NONE = 0;
	final int READ = 1;
	final int WRITE = 2;

	public boolean isEditEnabled(Object view, CClass clazz, CObject obj);
	public boolean isActionEnabled(CClass clazz, CAction action);
	public boolean isActionVisible(CClass clazz, CAction action);
	public int getPermissions(CClass clazz);
	public boolean isServiceEnabled(Class serviceClass, CClass clazz, Map params, boolean https);
	
	/**
	 * Every method returns true, and permissions are 3, both read and write.
	 */
	public static class CDefaultAuthenticator implements CAuthenticator {
		public boolean isEditEnabled(Object view, CClass clazz, CObject obj) {
			return true;
		}
		
		public boolean isActionEnabled(CClass clazz, CAction action) {
			return true;
		}
		
		public boolean isActionVisible(CClass clazz, CAction action) {
			return true;
		}
		
		public int getPermissions(CClass clazz) {
			return READ | WRITE;
		}
		
		public boolean isServiceEnabled(Class serviceClass, CClass clazz, Map params, boolean https) {
			return true;
		}
	}
}
