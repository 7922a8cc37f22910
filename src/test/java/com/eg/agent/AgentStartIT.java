/*
 * Launches the agent in a separate JVM and checks what can be observed: console output, files
 * under the log home, socket replies and, in offload mode, what a collector process receives. Each
 * test builds a fresh BTM home, starts the JVM through start or startApp with output in out.txt,
 * waits on that output or the exit, reads the logs, and kills the process in finally.
 */
package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.tools.attach.VirtualMachine;

import org.apache.catalina.startup.Bootstrap;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Starts a JVM with -javaagent and the shipped conf/, as the README does, or attaches the agent to
 * a running one, and talks to the agent's socket server as the monitoring agent does, or collects
 * what it pushes in offload mode.
 */
class AgentStartIT {

	/** A copy of conf/ with a free BTM_Port. */
	static Path btmHome(int port) throws Exception {
		// Copies from ../conf, relative to the working directory, into a new temporary folder, so
		// the tests never share or alter the shipped configuration.
		Path home = Files.createTempDirectory("btm-home");
		try (Stream<Path> files = Files.list(Paths.get("../conf"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, home.resolve(file.getFileName()));
			}
		}
		Path other = home.resolve("btmOther.props");
		// Every line starting with BTM_Port= is rewritten to the given port; if the file has no
		// such line, the port stays as shipped.
		Files.write(other, Files.readAllLines(other).stream()
				.map(line -> line.startsWith("BTM_Port=") ? "BTM_Port=" + port : line).collect(Collectors.toList()));
		return home;
	}

	static int freePort() throws Exception {
		// Port 0 lets the OS pick a free port; the socket is closed on leaving the try, which
		// releases the port for the agent to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static final String AGENT_JAR = new File("target/eg-btm-agent.jar").getAbsolutePath();

	/** The ShopApp under the agent, its output going to out.txt in the log home. */
	static Process startApp(Path btmHome, Path logHome, int seconds, String... options) throws Exception {
		// JVM options come first: the agent and its two homes, then the caller's options such as
		// -DLazyTimePeriod, then the class path and main class, whose argument is the run time in
		// seconds.
		List<String> command = new ArrayList<>(Arrays.asList("-javaagent:" + AGENT_JAR, "-DEG_BTM_HOME=" + btmHome, "-DEG_LOG_HOME=" + logHome));
		command.addAll(Arrays.asList(options));
		command.addAll(Arrays.asList("-cp", "target/test-classes", "example.ShopApp", "" + seconds));
		return start(logHome, command);
	}

	/** A JVM with these arguments, its output going to out.txt in the log home. */
	static Process start(Path logHome, List<String> arguments) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.addAll(arguments);
		ProcessBuilder builder = new ProcessBuilder(command);
		// Standard error is merged into standard output, and both go to out.txt, the file every
		// test polls for the app's messages.
		builder.redirectErrorStream(true).redirectOutput(logHome.resolve("out.txt").toFile());
		return builder.start();
	}

	static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	/** The log file of that name under the agent's log sub-folder. */
	static Path log(Path logHome, String name) throws Exception {
		try (Stream<Path> files = Files.walk(logHome)) {
			// Walks the whole tree and takes the first file with exactly that name; if there is
			// none, get throws NoSuchElementException and the test fails.
			return files.filter(p -> p.getFileName().toString().equals(name)).findFirst().get();
		}
	}

	/** One exchange with the socket server: the request list and thresholds, then the replies. */
	static List<Object> poll(int port, String test) throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			// The output stream is built first because the ObjectInputStream constructor blocks
			// until it reads the peer's stream header; if both ends opened their input first, each
			// would wait forever.
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			out.writeObject(new ArrayList<>(Arrays.asList("BTM", test)));
			out.writeObject(new Hashtable<String, String>());
			out.flush();
			List<Object> replies = new ArrayList<>();
			// The first reply decides how many follow: a Hashtable is followed by one more object,
			// while anything else, such as the list asking for config, ends the exchange.
			replies.add(in.readObject());
			if (replies.get(0) instanceof Hashtable) {
				replies.add(in.readObject());
			}
			return replies;
		}
	}

	@Test
	void startsInstrumentsAndServesTheMonitoringAgent() throws Exception {
		int port = freePort();
		Path logHome = Files.createTempDirectory("btm-logs");
		Process app = startApp(btmHome(port), logHome, 8);
		try {
			long deadline = System.currentTimeMillis() + 30000;
			while (!read(logHome.resolve("out.txt")).contains("BTM is ENABLED") && System.currentTimeMillis() < deadline) {
				Thread.sleep(200);
			}
			assertTrue(read(logHome.resolve("out.txt")).contains("BTM is ENABLED"));

			// The first poll after a start asks the monitoring agent for its settings. The socket
			// server starts listening just after BTM is enabled.
			List<Object> first = null;
			while (first == null) {
				try {
					first = poll(port, "BusinessTransTest");
				} catch (ConnectException e) {
					assertTrue(System.currentTimeMillis() < deadline, e.toString());
					Thread.sleep(200);
				}
			}
			assertEquals(Arrays.asList("Hi eG Agent, Please re-send config data"), first);
			List<Object> replies = poll(port, "BusinessTransTest");
			assertTrue(((Map<?, ?>) replies.get(0)).containsKey("SUMMARY_PATTERN"), replies.toString());
			assertTrue(replies.get(1) instanceof Map, replies.toString());

			assertTrue(app.waitFor(30, TimeUnit.SECONDS));
			assertTrue(read(logHome.resolve("out.txt")).contains("app done"));
			assertTrue(read(log(logHome, "BTMLog.log")).contains("isRetransformClassesSupported ? :true"));
			String debug = read(log(logHome, "BTMDebug.log"));
			assertTrue(debug.contains("[CLASS NAME] :example/Checkout"), debug);
			assertTrue(debug.contains("[POJO MethodAdviceAdapter]  : example/Checkout \t : total"), debug);
		} finally {
			app.destroyForcibly();
		}
	}

	@Test
	void lazilyListedClassIsInstrumentedAfterTheLazyPeriod() throws Exception {
		Path btmHome = btmHome(freePort());
		Files.write(btmHome.resolve("exclude.props"), Arrays.asList("lazy.retransform.packages=example/Checkout"),
				java.nio.file.StandardOpenOption.APPEND);
		Path logHome = Files.createTempDirectory("btm-logs");
		Process app = startApp(btmHome, logHome, 10, "-DLazyTimePeriod=3");
		try {
			assertTrue(app.waitFor(40, TimeUnit.SECONDS));
			String debug = read(log(logHome, "BTMDebug.log"));
			// indexOf gives -1 when a message is missing, so lazyStart > 0 checks that the message
			// exists, and instrumented > lazyStart checks that Checkout's adapter log comes after
			// the lazy retransform starts.
			int lazyStart = debug.indexOf("[LAZY] - R  E  T  R  A  N  S  F  O  R  M  Starting now");
			int instrumented = debug.indexOf("[POJO MethodAdviceAdapter]  : example/Checkout");
			assertTrue(lazyStart > 0, debug);
			assertTrue(instrumented > lazyStart, debug);
			assertTrue(debug.contains("[JavaAgent] - Retransforming the Class - example.Checkout"), debug);
		} finally {
			app.destroyForcibly();
		}
	}

	@Test
	void attachedToARunningTomcatItRetransformsTheLoadedClasses() throws Exception {
		Path btmHome = btmHome(freePort());
		Path logHome = Files.createTempDirectory("btm-logs");
		String catalina = new File(Bootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// A JVM that looks like Tomcat to the agent: Tomcat's Bootstrap loaded, catalina.home set
		Process app = start(logHome, Arrays.asList("-Dcatalina.home=" + logHome, "-cp", "target/test-classes" + File.pathSeparator + catalina,
				"example.ShopApp", "15", Bootstrap.class.getName()));
		try {
			// Gives the target JVM time to start before attaching, since attach needs a live
			// process with this pid.
			Thread.sleep(2000);
			VirtualMachine vm = VirtualMachine.attach(String.valueOf(app.pid()));
			try {
				// Agent options travel as one comma-separated string of key=value pairs, because
				// loadAgent takes a single argument string.
				vm.loadAgent(AGENT_JAR, "EG_BTM_HOME=" + btmHome + ",EG_LOG_HOME=" + logHome);
			} finally {
				vm.detach();
			}
			assertTrue(app.waitFor(40, TimeUnit.SECONDS));
			String log = read(log(logHome, "BTMLog.log"));
			assertTrue(log.contains("Found Catalina/Tomcat container"), log);
			assertTrue(Pattern.compile("\\[VM Attach\\] +- No of Retransform class list size is +[1-9]").matcher(log).find(), log);
			assertTrue(read(log(logHome, "BTMDebug.log")).contains("[CLASS NAME] java/lang/Thread ==> [CALL TYPE] : THREAD"));
		} finally {
			app.destroyForcibly();
		}
	}

	@Test
	void offloadsTheJvmMetricsToTheCollector() throws Exception {
		int collectorPort = freePort();
		Path collectorHome = Files.createTempDirectory("collector");
		// Runs the collector from its source file through the java launcher, with the agent jar on
		// the class path, listening on the chosen port.
		Process collector = start(collectorHome, Arrays.asList("-cp", AGENT_JAR, "../stubs/Collector.java", "" + collectorPort));
		// Waits up to 100 checks of 200 ms, about 20 seconds, for the collector's ready line; the
		// loop ends without failing if the line never appears.
		for (int i = 0; i < 100 && !read(collectorHome.resolve("out.txt")).contains("collector listening"); i++) {
			Thread.sleep(200);
		}
		Path btmHome = btmHome(freePort());
		Files.write(btmHome.resolve("btmOther.props"), Arrays.asList("PUSH_TO_AGENT_MODE=true"), StandardOpenOption.APPEND);
		// A JVM that the collector has discovered before: it is in data collection mode from the start.
		Files.write(btmHome.resolve("config.props"), Arrays.asList("AGENT_IP=127.0.0.1", "AGENT_PORT=" + collectorPort,
				"COMPONENT_GUID=shop-jvm", "NODE_ID=shop-jvm", "JVM_METRIC_COLLECTION=true", "JVM_TESTS=JvmUptimeTest,JvmMemoryLeakTest",
				"JvmUptimeTest=true"));
		Process app = startApp(btmHome, Files.createTempDirectory("btm-logs"), 90);
		try {
			// What the collector stand-in prints of each JVM test: "jvm metric: <test> <data>"
			Map<String, String> tests = new HashMap<>();
			long deadline = System.currentTimeMillis() + 80000;
			// Rescans the whole output once a second until both tests have appeared or 80 seconds
			// pass; a later line for the same test replaces the earlier value.
			while (tests.size() < 2 && System.currentTimeMillis() < deadline) {
				Thread.sleep(1000);
				for (String line : read(collectorHome.resolve("out.txt")).split("\n")) {
					if (line.startsWith("jvm metric: ")) {
						// The limit of 2 splits off only the test name, so data that contains
						// spaces stays in one piece.
						String[] test = line.substring("jvm metric: ".length()).split(" ", 2);
						tests.put(test[0], test[1]);
					}
				}
			}
			assertTrue(tests.get("JvmUptimeTest").contains("uptime="), tests.toString());
			assertEquals("[{HeapDumpSuccess=true}]", tests.get("JvmMemoryLeakTest"));
			try (Stream<Path> files = Files.list(btmHome)) {
				assertTrue(files.anyMatch(file -> file.toString().endsWith(".hprof")));
			}
		} finally {
			app.destroyForcibly();
			collector.destroyForcibly();
		}
	}
}
