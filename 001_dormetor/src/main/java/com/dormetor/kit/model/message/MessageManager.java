/*
 * Chooses a transport once, in the constructor, and forwards sending and listener registration to
 * it. It also supplies the host, port and dispatch-thread setting that the transports read back.
 */
package com.dormetor.kit.model.message;

import com.dormetor.util.Log;

import java.io.IOException;

/**
 * Sends and receives messages through JMS when a server is reachable, otherwise through local multicast.
 * By default listeners are notified on the Swing event dispatch thread.
 */
public class MessageManager {
	

	private MessageManagerImpl managerImpl;

	private String host;

	private String port;

	/**
	 * The transports read this for each received message, so a change applies to later deliveries.
	 */
	private boolean useDispatchThread = true;
	
	public MessageManager(String host, String port) {
		this.host = host;
		this.port = port;
		
		try {
			managerImpl = (MessageManagerImpl) Class.forName("com.dormetor.kit.model.message.JMSMessageManagerImpl").newInstance();
			managerImpl.setMessageManager(this);
			// Any Throwable from loading, creating or probing the JMS transport, including the
			// Error thrown here when the probe fails, falls through to the multicast transport.
			if (!managerImpl.isValid()) {
				throw new Error("jms not valid");
			}
		} catch (Throwable e) {
			Log.warning("cannot connect to jms : "+e.getMessage());
			managerImpl=null;
		}
		
		if (managerImpl==null) {
			Log.warning("Messaging : Jms server not found, default to DefaultManagerImpl");
			managerImpl = new DefaultMessageManagerImpl();
			managerImpl.setMessageManager(this);
		} 

	}
		
	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public void sendMessage(final Message message) throws IOException {
		// Set on every outgoing message; the multicast receiver compares it with its own host.
		message.setHost(this.host);
		managerImpl.sendMessageImpl(message);
	}
	
	public void addMessageListener(MessageListener l) {
		managerImpl.addMessageListener(l);
	}
	public void removeMessageListener(MessageListener l) {
		managerImpl.removeMessageListener(l);
	}

	public boolean isUseDispatchThread() {
		return useDispatchThread;
	}

	public void setUseDispatchThread(boolean useDispatchThread) {
		this.useDispatchThread = useDispatchThread;
	}
}
