/*
 * STAND-IN for the outside collector that the agent pushes to in offload mode
 * (PUSH_TO_AGENT_MODE=true). It is not that collector: it is a small server written from Worker,
 * DataWriterProvider, OffLoadAgentCheck and BTMOffLoadConfig.validateMessage, so that what the
 * agent pushes can be received and read here.
 *
 * Run with the agent jar on the class path (the pushed objects are the agent's serialized classes):
 *   java -cp agent/target/eg-btm-agent.jar stubs/Collector.java <port>
 * Each connection carries objects as writeInt(length) + serialized bytes; each one is answered
 * with one reply object, and printed.
 */
import com.eg.jtm.MethodInfo;
import com.eg.jvmmonitor.JVMMetricData;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

public class Collector {

	public static void main(String[] args) throws Exception {
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("collector listening on " + server.getLocalPort());
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
	}

	private static void serve(Socket socket) {
		try (Socket s = socket) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			while (true) {
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				Object received = new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
				out.writeObject(reply(received));
				out.flush();
			}
		} catch (EOFException e) {
			// the agent closed the connection
		} catch (Exception e) {
			System.out.println("connection ended: " + e);
		}
	}

	/** Prints what came and gives the answer the agent expects for it. */
	private static Object reply(Object received) {
		if (received instanceof String) {
			String message = (String) received;
			System.out.println("string: " + message);
			if (message.startsWith("OFFLOAD - PING")) {
				return "OFFLOAD - PONG";
			}
			if (message.startsWith("HeartBeatCheck")) {
				return "HeartBeatCheck_OK";
			}
			if (message.startsWith("DISCOVER_ME_")) {
				// a discovery request: the component becomes managed under the JVM's GUID
				return "COMPONENT_DISCOVERD_" + message.substring("DISCOVER_ME_".length());
			}
			return "OK";
		}
		if (received instanceof MethodInfo) {
			MethodInfo transaction = (MethodInfo) received;
			Map<?, ?> properties = transaction.getProperties();
			Object tree = properties.get("CHILD_MAP");
			System.out.println("transaction: " + properties.get("requestID") + " " + transaction.getExecutionTime() + " ms"
					+ " slow=" + properties.get("isSlowURL") + " error=" + properties.get("isErrorURL") + " stalled=" + properties.get("isStalled")
					+ " tree nodes=" + (tree instanceof Map ? ((Map<?, ?>) tree).size() : 0));
			return "OK";
		}
		if (received instanceof JVMMetricData) {
			Object tests = ((JVMMetricData) received).getProperties().get("JVM");
			if (tests instanceof Map) {
				for (Map.Entry<?, ?> test : ((Map<?, ?>) tests).entrySet()) {
					String data = String.valueOf(test.getValue());
					System.out.println("jvm metric: " + test.getKey() + " " + data.substring(0, Math.min(200, data.length())));
				}
			}
			return "OK";
		}
		if (received instanceof Map) {
			System.out.println("discovery details: " + received);
			return "DISCOVERY_DETAILS_RECEIVED";
		}
		System.out.println("object: " + received);
		return "OK";
	}
}
