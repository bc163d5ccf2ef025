/*
 * Transport contract used by MessageManager: setMessageManager is called first, isValid tells
 * whether the transport can be used, and adding or removing listeners starts or stops receiving.
 */
package com.dormetor.kit.model.message;

import java.io.IOException;

public interface MessageManagerImpl {

	public void sendMessageImpl(Message message) throws IOException;

	public void setMessageManager(MessageManager manager);
	
	public void addMessageListener(MessageListener l);
	public void removeMessageListener(MessageListener l);

	public boolean isValid() ;

}
