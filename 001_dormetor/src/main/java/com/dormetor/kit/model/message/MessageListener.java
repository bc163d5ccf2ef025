/*
 * Callback for received messages, run on the Swing event thread or on the receiving thread as the
 * manager is configured.
 */
package com.dormetor.kit.model.message;

public interface MessageListener {

	public  void messageReceived(final Message message) ;

}
