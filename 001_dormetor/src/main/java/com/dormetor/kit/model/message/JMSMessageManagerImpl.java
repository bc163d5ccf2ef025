/*
 * Exchanges messages over a JMS topic on an ActiveMQ broker at the manager's host and port.
 * setMessageManager must run first because it builds the broker URL. The first added listener
 * opens the connection, session and topic, and starts a thread that consumes the topic. Sending
 * builds a non-persistent map message through that shared session. Incoming map messages are
 * turned back into Message objects, and so are bytes messages holding a JSON object, which are
 * converted to map messages first; listeners receive them unless they carry this instance's id.
 * Removing the last listener clears the loop flag and closes the consumer, session and connection.
 */
package com.dormetor.kit.model.message;

import com.dormetor.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.swing.SwingUtilities;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQMapMessage;
import org.apache.activemq.util.ByteSequence;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class JMSMessageManagerImpl implements MessageManagerImpl {
	/**
	 * Used whenever the manager's port is null.
	 */
	public final static String DEFAULT_PORT = "61616";

	private MessageManager manager;

	private List<MessageListener> listeners;
	/**
	 * Per-instance id sent under the map key "idM" and compared on receipt to drop this instance's
	 * own messages.
	 */
	private long id = new Random().nextLong();

	
	
	
	private static final String TOPIC = "OMNIKIT";
	private MessageConsumer consumer;
	
	private Connection connection;
	private Session session;
	Destination destination;

	private ReceiveThread thread;
	private String jmsServer;

	private MapMessage mess;

	@Override
	public void addMessageListener(MessageListener l) {
		if (listeners==null) {
			listeners = new ArrayList<>();
			thread = receive();
		}
		listeners.add(l);
	}

	@Override
	public void removeMessageListener(MessageListener l) {
		listeners.remove(l);
		if (listeners.size()==0) {
			listeners = null;
			// kill only clears the flag; closing the consumer below is what makes the thread's
			// blocked receive return so the loop can see the cleared flag.
			thread.kill();
		
			try {
				if (consumer!=null) consumer.close();
				if (session!=null) session.close();
				if (connection!=null) connection.close();
			} catch (Exception e) {
				Log.error("pb closing JMS connection",e);
			}
		}
	}



	@Override
	public void sendMessageImpl(Message message) {
		try {
			MessageProducer producer = session.createProducer(destination);
			try {
			// Non-persistent delivery means the broker does not keep these messages in stable
			// storage, so they can be lost if the broker fails.
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			mess = session.createMapMessage();
			// The host comes from the manager rather than the message, though
			// MessageManager.sendMessage sets both to the same value.
			mess.setString("host", manager.getHost());
			mess.setLong("idM", id);
			mess.setString("topic", message.getTopic());
			Enumeration<String> e = message.keys();
			while (e.hasMoreElements()) {
				String keyE = e.nextElement();
				String value = message.getProperty(keyE);
				mess.setString(keyE, value);
			}
			
			producer.send(mess);
			} finally {
				producer.close();
			}
			
		} catch (Exception e) {
			Log.error("cannot send jms message",e);
		}
	}


	@Override
	public void setMessageManager(MessageManager manager) {
		this.manager = manager;
		jmsServer = "tcp://"+manager.getHost()+":"+getPort()+"?trace=false&connectionTimeout=10000&keepAlive=true&wireFormat.maxInactivityDuration=0";
	}
	

	private String getPort() {
		String confPort = manager.getPort();
		return confPort!=null? confPort: DEFAULT_PORT;
	}


	/**
	 * Must run before the receive thread starts and before any send, since both use the session
	 * and destination set here; the session is non-transacted with automatic acknowledgement.
	 */
	public void connect() throws Exception {
		Log.trace("Server JMS found : Connect to "+ jmsServer);
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(jmsServer);
			
		connection = connectionFactory.createConnection();
		connection.start();
		
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		destination = session.createTopic(TOPIC);
	}


	public void fireMessageReceived(final Message message) {
		final List<MessageListener> ls = listeners;
		if (ls==null)	return;
		// ignore messages sent by this instance
		if (message.getId() == id)	return;
		// jmsServer stays null until setMessageManager runs, so nothing is delivered before then.
		if (jmsServer==null)	return;

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				int size = ls.size();
				for (int i=0;i<size;i++) {
					ls.get(i).messageReceived(message);
				}
			}
		};

		if (manager.isUseDispatchThread()) {
			SwingUtilities.invokeLater(runnable);
		} else {
			runnable.run();
		}
	}

	/**
	 * If connecting fails, the thread is returned unstarted and no messages will arrive; the
	 * caller still stores it.
	 */
	private ReceiveThread receive() {
		ReceiveThread t = new ReceiveThread();
		try {
			connect();
			t.start();
		} catch (Exception e) {
			Log.error("cannot connect jms to " + jmsServer);
		}
		return t;
	}
	private class ReceiveThread extends Thread {
		private volatile boolean alive = true;
		public void kill() {
			alive=false;
		}
		
		private void debug(javax.jms.Message msg) throws Exception {
			Enumeration en = msg.getPropertyNames();
			while (en.hasMoreElements()) {
				String p = (String)en.nextElement();
				System.out.println("property="+p+" value="+msg.getStringProperty(p));
			}
			
		}

		@Override
		public void run() {
			try {
				
				// Created on this thread but kept in the shared field so removeMessageListener can
				// close it.
				consumer = session.createConsumer(destination);
	
				while (alive) {
					try {
						Object o = consumer.receive();
						
						if (o instanceof ActiveMQBytesMessage) {
							// bytes messages carry a JSON object, converted here into a map message
							ActiveMQBytesMessage tm = (ActiveMQBytesMessage)o;
							ByteSequence bs = tm.getContent();
							String str = new String(bs.getData()); 
							System.out.println("str="+str+ " msg="+tm);
							// Only String and Long values are copied; json-simple yields Double
							// for decimals and maps or lists for nested values, and those keys are
							// dropped.
							JSONObject json = (JSONObject) JSONValue.parse(str);
							System.out.println("dd");
							
							ActiveMQMapMessage message = new ActiveMQMapMessage();
							for (Object key: json.keySet()) {
								Object value = json.get(key);
								System.out.println("key="+key+" value="+value);
								if (value instanceof String) {
									message.setString((String)key,value.toString());
								} else if (value instanceof Long) {
									message.setLong((String)key,(long)value);
									System.out.println("erf");
								}
								
								
							}
							
							o = message;
						} else if (o instanceof TextMessage) {
							TextMessage tm = (TextMessage)o;
							System.out.println("tm="+tm.getText());
						}
						
						debug( (javax.jms.Message)o);
						Message message = new Message();
						// Anything that is not a map message, such as a text message, leaves an
						// empty Message with id -1, which is still fired.
						if (o instanceof MapMessage) {
							MapMessage mapMessage = (MapMessage)o;
							Enumeration e = mapMessage.getMapNames();
							while (e.hasMoreElements()) {
								String key = (String)e.nextElement();
								String value = mapMessage.getString(key);
								if (key.equals("topic")) {
									message.setTopic(value);
								} else if (key.equals("idM")) {
									long val = mapMessage.getLong(key);
									message.setId(val);
								} else if (key.equals("host")) {
									message.setHost(value);
								} else {
									message.setProperty(key, value);
								}
							}
						}
						
						
						
						fireMessageReceived(message);
					} catch (Throwable t) { 
						t.printStackTrace();
					}
				}
			} catch (Throwable t) { 
				t.printStackTrace();
			}
		}
	};

	@Override
	public boolean isValid() {
		// Probes the broker by opening and closing a throwaway connection; MessageManager uses the
		// result to decide on the multicast fallback.
		try {
			Log.trace("jms trying to connect to "+jmsServer);
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(jmsServer);
			Connection connec = connectionFactory.createConnection();
			connec.start();
			connec.close();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
}
