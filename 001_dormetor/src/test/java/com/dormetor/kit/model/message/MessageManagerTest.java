/*
 * Checks that a change message sent by one MessageManager reaches a second MessageManager built
 * for the same host and port, first through an embedded ActiveMQ broker listening on that port,
 * then by multicast when nothing listens there. Each manager made by client() feeds what it
 * receives into its own queue and records a closer that removes its listener. closeClients runs
 * those closers after each test. Both tests also wait on the sender's own queue and expect it to
 * stay empty.
 */
package com.dormetor.kit.model.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Change notifications between two clients on the same host and port.
 */
class MessageManagerTest {

	private static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free port. The socket is closed before returning,
		// so the number is only free at that moment and nothing keeps it reserved.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * One closer per manager made by client(), kept in creation order.
	 */
	private final List<Runnable> closers = new ArrayList<>();

	private MessageManager client(int port, BlockingQueue<Message> received) {
		MessageManager manager = new MessageManager("localhost", String.valueOf(port));
		manager.setUseDispatchThread(false);
		// The listener adds each incoming message to the queue the test polls.
		MessageListener listener = received::add;
		manager.addMessageListener(listener);
		// The closer keeps the same listener reference, so removeMessageListener takes away
		// exactly the one added here.
		closers.add(() -> manager.removeMessageListener(listener));
		return manager;
	}

	@AfterEach
	void closeClients() {
		// In the broker test these closers have already run and been cleared in its finally block,
		// so the list is empty by the time this runs.
		closers.forEach(Runnable::run);
	}

	private static Message change(String id) {
		Message message = new Message();
		message.setTopic("Ecriture");
		message.setProperty("id", id);
		return message;
	}

	@Test
	void messageReachesTheOtherClientThroughTheBroker() throws Exception {
		int port = freePort();
		// A non-persistent broker without JMX, with a TCP connector on the free port, so both
		// managers built with that port connect to it.
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:" + port);
		broker.start();
		try {
			BlockingQueue<Message> first = new LinkedBlockingQueue<>();
			BlockingQueue<Message> second = new LinkedBlockingQueue<>();
			MessageManager sender = client(port, first);
			client(port, second);
			// Sending before both consumers are subscribed could leave the second client without
			// the message.
			Thread.sleep(500); // both consumers subscribed

			sender.sendMessage(change("42"));

			Message got = second.poll(10, TimeUnit.SECONDS);
			assertNotNull(got, "the other client got the message");
			assertEquals("Ecriture", got.getTopic());
			assertEquals("42", got.getProperty("id"));
			assertEquals("localhost", got.getHost());
			// Waits one second on the sender's queue; null shows that the sender did not deliver
			// its own message to itself.
			assertNull(first.poll(1, TimeUnit.SECONDS), "a client ignores its own messages");
		} finally {
			// Listeners are removed and the list is cleared before the broker stops, so the
			// AfterEach call finds nothing left to run.
			closeClients();
			closers.clear();
			broker.stop();
		}
	}

	/** True when this machine routes multicast over loopback (.ci/run sets it up), so no datagram leaves it. */
	private static boolean multicastOnLoopback() throws Exception {
		// Reads the Linux routing table. Where the file does not exist the answer is false and the
		// test is skipped.
		return Files.exists(Paths.get("/proc/net/route")) && Files.readAllLines(Paths.get("/proc/net/route")).stream()
				.anyMatch(line -> line.matches("lo\\s+000000E0\\s.*"));
	}

	@Test
	void withoutBrokerMessagesGoThroughMulticast() throws Exception {
		assumeTrue(multicastOnLoopback(), "multicast is not routed over loopback here");
		int port = freePort(); // nothing listens there: both fall back to DefaultMessageManagerImpl
		BlockingQueue<Message> first = new LinkedBlockingQueue<>();
		BlockingQueue<Message> second = new LinkedBlockingQueue<>();
		MessageManager sender = client(port, first);
		client(port, second);

		Message got = null;
		// At most 20 rounds of 500 ms, about 10 seconds. The message is sent again each round
		// because a send made before the receiver joined the group is not seen.
		for (int i = 0; i < 20 && got == null; i++) { // the receive threads join the group in the background
			sender.sendMessage(change("7"));
			got = second.poll(500, TimeUnit.MILLISECONDS);
		}
		assertNotNull(got, "the other client got the multicast message");
		assertEquals("7", got.getProperty("id"));
		assertNull(first.poll(1, TimeUnit.SECONDS), "a client ignores its own messages");
	}
}
