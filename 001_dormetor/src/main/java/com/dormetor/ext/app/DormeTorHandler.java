package com.dormetor.ext.app;

import com.dormetor.kit.model.CSession;

/**
 * Hooks of a DormeTor program on its database: the version stored in the base, the update run at
 * startup when it is older than the program, and the pre update run at login.
 */
public interface DormeTorHandler {

	/**
	 * Brings the base from oldVersion up to newVersion. Called by DormeTor only when both versions
	 * are known; an exception is logged and startup goes on.
	 */
	public void update(DormeTor app, int oldVersion, int newVersion) throws Exception;

	/**
	 * The version stored in the base, null when it is unknown (no update is run then).
	 */
	public Integer getVersion(DormeTor app);

	/**
	 * Runs on a newly opened session, before the users are read at login, the changes that the
	 * login itself needs.
	 */
	public void runPreUpdate(CSession session) throws Exception;
}
