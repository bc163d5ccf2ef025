/*
 * Sends and receives Message objects as Java-serialized UDP datagrams on a fixed multicast group
 * and port. Each send opens its own short-lived socket, stamps the instance id and refuses any
 * payload larger than the packet size. Receiving runs on a single background thread. That thread
 * starts when the first listener is added and is killed when the last one is removed. Incoming
 * datagrams are decoded against a class allow-list, then filtered by instance id and host, and
 * finally handed to listeners, either on the Swing event thread or on the receiving thread
 * depending on the manager's setting.
 */
package com.dormetor.kit.model.message;

import com.dormetor.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import javax.swing.SwingUtilities;

public class DefaultMessageManagerImpl implements MessageManagerImpl {
	private static String ADRESS = "224.0.0.1";
	private static int PORT = 1111;
	/**
	 * Upper bound in bytes for a serialized message; the same value sizes the receive buffer.
	 */
	private static int SIZE = 1024;
	
 
	/**
	 * Random per-instance id stamped on every outgoing message so fireMessageReceived can drop
	 * this instance's own multicast echoes.
	 */
	private long id  = new Random().nextLong();
	private MessageManager manager;
	private String host;

	private List<MessageListener> listeners;
	
	private ReceiveThread thread;
	
	@Override
	public void setMessageManager(MessageManager manager) {
		this.manager = manager;
		// Cached from the manager; when non-null, incoming messages are accepted only if their
		// host equals it.
		this.host = manager.getHost();
	}

	@Override
	public void addMessageListener(MessageListener l) {
		// A null list doubles as the "not receiving" state, so the first listener both creates the
		// list and starts the receive thread.
		if (listeners==null) {
			listeners = new ArrayList<>();
			thread = receive();
		}
		listeners.add(l);
	}

	@Override
	public void removeMessageListener(MessageListener l) {
		listeners.remove(l);
		// Removing the last listener stops the thread and resets the state, so a later add starts
		// a fresh thread; at least one add must come before any remove, since the list is null
		// otherwise.
		if (listeners.size()==0) {
			listeners = null;
			thread.kill();
			thread = null;
		}
	}

	@Override
	public void sendMessageImpl(final Message message) throws IOException {
		DatagramSocket sc = new DatagramSocket();
		try {
			InetAddress group = InetAddress.getByName(ADRESS);
			
			message.setId(id);
			
			byte[] msg = convertMessageToByteArray(message);
			
			// The check runs after serialization because only the encoded length matters; a
			// message that encodes to 1500 bytes is rejected with IOException and nothing is sent.
			if (msg.length>SIZE) {
				sc.close();
				throw new IOException("message exceed "+SIZE+"bytes, not send");
			}
			
			sc.send(new DatagramPacket(msg, 0,msg.length,group,PORT));
		} finally {
			sc.close();
		}
	}
	
	
	void fireMessageReceived(final Message message) {
		if (listeners==null)	return;
		// ignore messages sent by this instance
		if (message.getId() == id)	return;
		// if a host is set, only accept messages from that host
		if (host!=null && ! (host!=null && host.equals(message.getHost()))) return;
		
		Log.trace("Message received : "+message);

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The field is re-read at run time because, with invokeLater, the last listener
				// may have been removed before the runnable executes.
				List<MessageListener> ls = listeners;
				if (ls == null)	return;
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


	private byte[] convertMessageToByteArray(Message msg) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
		ObjectOutputStream out = new ObjectOutputStream(bo);
		out.writeObject(msg);
	    out.flush();
		out.close();
		return bo.toByteArray();
	}
	private Message convertMessageFromByteArray(byte[] msg) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bi = new ByteArrayInputStream(msg);
		ObjectInputStream ois = new ObjectInputStream(bi) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Only Message, Hashtable and String may appear in the stream, the types Message's
				// fields use; any other class name fails with InvalidClassException before it is
				// resolved.
				String name = desc.getName();
				if (!name.equals(Message.class.getName())
						&& !name.equals(Hashtable.class.getName())
						&& !name.equals(String.class.getName())) {
					throw new InvalidClassException(name, "unexpected class in message");
				}
				return super.resolveClass(desc);
			}
		};
		Message message = (Message) ois.readObject();
		ois.close();
		bi.close();
		return message;
	}
	private ReceiveThread receive() {
		ReceiveThread t = new ReceiveThread();
		t.start();
		return t;
	}
	private class ReceiveThread extends Thread {
		private volatile boolean alive = true;
		private volatile MulticastSocket socket;
		/**
		 * Closing the socket makes a blocked receive throw; the inner catch prints it, and the
		 * loop then sees alive as false and exits.
		 */
		public void kill() {
			alive=false;
			MulticastSocket s = socket;
			if (s != null) {
				s.close();
			}
		}
		@Override
		public void run() {
			try {
				
					byte[] msg = new byte[SIZE];
					DatagramPacket in = new DatagramPacket(msg, SIZE);
					MulticastSocket sc = new MulticastSocket( PORT );
					socket = sc;
					InetAddress group = InetAddress.getByName(ADRESS);
					InetAddress localAddress = InetAddress.getByName("localhost");
					// Makes the loopback address the socket's multicast interface, which joinGroup
					// then uses.
					sc.setInterface(localAddress);
					sc.joinGroup( group );
		
					while (alive) {
						try {
							// receive() shrinks the packet length to the last datagram size
							in.setLength(SIZE);
							sc.receive(in);
							// The whole buffer is decoded rather than only in.getLength() bytes;
							// deserialization stops at the end of the object, so leftover bytes
							// from earlier, longer datagrams are not read.
							Message message = convertMessageFromByteArray(msg);
							fireMessageReceived(message);
						} catch (Throwable t) { 
							t.printStackTrace();
						}
					}
					// After kill the socket is already closed, so leaving the group is skipped.
					if (!sc.isClosed()) {
						sc.leaveGroup( group );
					}
					sc.close();
				
			} catch (Throwable t) { 
				t.printStackTrace();
			}
		}
	};
	
	
	@Override
	public boolean isValid() {
		return true;
	}

}
