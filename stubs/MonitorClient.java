/*
 * STAND-IN for the outside monitoring agent that polls the BTM socket server. It is not that
 * agent: it is a small client written from JavaAgentCommunicator and UPDManager.sendMeasures, so
 * that the agent's measures can be asked for and read here.
 *
 * Run with the agent jar on the class path (the measures hold the agent's serialized MethodInfo):
 *   java -cp agent/target/eg-btm-agent.jar stubs/MonitorClient.java <port> <BusinessTransTest|KBusinessTransTest> \
 *        [slots file] [pattern=stalled/slow ...]
 * The slots file holds the settings slots sent after the test name, one a line (the order read by
 * PropsManager.handlePropChangesFromTest); the pattern arguments are the thresholds sent with them.
 */
import com.eg.jtm.MethodInfo;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MonitorClient {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		ArrayList<String> request = new ArrayList<>();
		request.add("BTM");
		request.add(args[1]);
		Hashtable<String, String> thresholds = new Hashtable<>();
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq > 0) {
				thresholds.put(args[i].substring(0, eq), args[i].substring(eq + 1));
			} else {
				for (String line : Files.readAllLines(Paths.get(args[i]))) {
					if (!line.startsWith("#")) {
						request.add(line);
					}
				}
			}
		}
		try (Socket socket = new Socket("localhost", port)) {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			out.writeObject(request);
			out.writeObject(thresholds);
			out.flush();
			Object reply = in.readObject();
			if (!(reply instanceof Hashtable)) {
				System.out.println("reply: " + reply);
				return;
			}
			Hashtable<?, ?> measures = (Hashtable<?, ?>) reply;
			for (Map.Entry<?, ?> pattern : measures.entrySet()) {
				System.out.println("== pattern " + pattern.getKey());
				printMeasures(pattern.getValue());
			}
			System.out.println("== global details");
			Object global = in.readObject();
			if (global instanceof Map) {
				for (Map.Entry<?, ?> detail : ((Map<?, ?>) global).entrySet()) {
					System.out.println("  " + detail.getKey() + " = " + detail.getValue());
				}
			} else {
				System.out.println("  " + global);
			}
		}
	}

	/**
	 * The call tree: its nodes by their order in the tree, each with its type, method, time and
	 * details (SQL statement, URL, ...).
	 */
	private static void printTree(Object childMap) {
		if (!(childMap instanceof Map)) {
			return;
		}
		for (Map.Entry<?, ?> node : new TreeMap<>((Map<?, ?>) childMap).entrySet()) {
			MethodInfo call = (MethodInfo) node.getValue();
			Map<?, ?> details = call.getProperties();
			System.out.println("      [" + node.getKey() + "] " + call.getType() + " " + call.getClassName() + "." + call.getMethodName()
					+ " " + call.getExecutionTime() + " ms " + (details != null && details.containsKey("CHILD_MAP") ? "" : details));
		}
	}

	/**
	 * patternData holds a count and a sum for each measure: all, slow, error and stalled requests
	 * come first. The URL lists hold the requests with their call trees.
	 */
	private static void printMeasures(Object value) {
		if (!(value instanceof Map)) {
			System.out.println("  " + value);
			return;
		}
		for (Map.Entry<?, ?> measure : ((Map<?, ?>) value).entrySet()) {
			Object data = measure.getValue();
			if (data instanceof List && !((List<?>) data).isEmpty() && ((List<?>) data).get(0) instanceof MethodInfo) {
				String list = String.valueOf(measure.getKey());
				System.out.println("  " + list + ":");
				for (Object item : (List<?>) data) {
					MethodInfo request = (MethodInfo) item;
					Map<?, ?> properties = request.getProperties();
					System.out.println("    " + properties.get("requestID") + " " + request.getExecutionTime() + " ms"
							// the list a request comes in tells slow, error and stalled ones apart
							+ " slow=" + list.startsWith("Slow") + " error=" + list.startsWith("Error") + " stalled=" + list.startsWith("Stalled")
							+ " query=" + properties.get("QUERYSTRING") + " user=" + properties.get("Username")
							+ " exception=" + properties.get("JAVA_EXCEPTION_FQCN_ROOT"));
					if (properties.get("EHCACHE_DETAILS") instanceof Map) {
						// per cache method: the number of calls and their total time
						for (Map.Entry<?, ?> cache : ((Map<?, ?>) properties.get("EHCACHE_DETAILS")).entrySet()) {
							System.out.println("      EHCACHE " + cache.getKey() + " " + Arrays.toString((double[]) cache.getValue()));
						}
					}
					printTree(properties.get("CHILD_MAP"));
				}
			} else {
				System.out.println("  " + measure.getKey() + " = " + data);
			}
		}
	}
}
