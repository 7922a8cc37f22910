package com.eg.jtm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Worker pushes the queued transactions to the collector named in config.props, one
 * length-prefixed serialized object at a time, and goes on to the next once it is acknowledged.
 */
class OffloadPushTest {

	@Test
	void pushesEachTransactionOnceAcknowledged() throws Exception {
		try (ServerSocket collector = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Path home = Files.createTempDirectory("btm-home");
			Files.write(home.resolve("config.props"),
					Arrays.asList("AGENT_IP=127.0.0.1", "AGENT_PORT=" + collector.getLocalPort()));
			PropsManager.EG_BTM_HOME = home.toString();
			PropsManager.getConfigFromPropsFile();
			BTMOffLoadConfig.setFlagToSendOffloadData(true);

			BTMQueue<Object> queue = new BTMQueue<>(10);
			for (String url : new String[] { "/shop/cart", "/shop/pay" }) {
				MethodInfo transaction = new MethodInfo("Shop", "doGet", "()V", null, 0, new java.util.HashMap<>());
				transaction.setProperties(new java.util.HashMap<>(java.util.Collections.singletonMap("requestID", url)));
				queue.enqueue(transaction);
			}
			Worker worker = new Worker(queue);
			Thread thread = new Thread(worker);
			thread.setDaemon(true);
			thread.start();

			List<Object> received = new ArrayList<>();
			collector.setSoTimeout(20000);
			try (Socket socket = collector.accept()) {
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				out.flush();
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				for (int i = 0; i < 2; i++) {
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					received.add(new ObjectInputStream(new ByteArrayInputStream(data)).readObject());
					out.writeObject("OK");
					out.flush();
				}
				worker.setRunThis(false);
			}
			assertEquals("/shop/cart", ((MethodInfo) received.get(0)).getProperties().get("requestID"));
			assertEquals("/shop/pay", ((MethodInfo) received.get(1)).getProperties().get("requestID"));
			assertTrue(BTMOffLoadConfig.isNodeIDValidatedWithAgent());
		}
	}
}
