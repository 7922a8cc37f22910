package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Starts a JVM with -javaagent and the shipped conf/, as the README does, and talks to the
 * agent's socket server as the monitoring agent does.
 */
class AgentStartIT {

	/** A copy of conf/ with a free BTM_Port. */
	static Path btmHome(int port) throws Exception {
		Path home = Files.createTempDirectory("btm-home");
		try (Stream<Path> files = Files.list(Paths.get("../conf"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, home.resolve(file.getFileName()));
			}
		}
		Path other = home.resolve("btmOther.props");
		Files.write(other, Files.readAllLines(other).stream()
				.map(line -> line.startsWith("BTM_Port=") ? "BTM_Port=" + port : line).collect(Collectors.toList()));
		return home;
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The ShopApp under the agent, its output going to out.txt in the log home. */
	static Process startApp(Path btmHome, Path logHome, int seconds, String... options) throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		List<String> command = new ArrayList<>(Arrays.asList(java, "-javaagent:" + new File("target/eg-btm-agent.jar").getAbsolutePath(),
				"-DEG_BTM_HOME=" + btmHome, "-DEG_LOG_HOME=" + logHome));
		command.addAll(Arrays.asList(options));
		command.addAll(Arrays.asList("-cp", "target/test-classes", "example.ShopApp", "" + seconds));
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.redirectErrorStream(true).redirectOutput(logHome.resolve("out.txt").toFile());
		return builder.start();
	}

	static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	/** The log file of that name under the agent's log sub-folder. */
	static Path log(Path logHome, String name) throws Exception {
		try (Stream<Path> files = Files.walk(logHome)) {
			return files.filter(p -> p.getFileName().toString().equals(name)).findFirst().get();
		}
	}

	/** One exchange with the socket server: the request list and thresholds, then the replies. */
	static List<Object> poll(int port, String test) throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			out.writeObject(new ArrayList<>(Arrays.asList("BTM", test)));
			out.writeObject(new Hashtable<String, String>());
			out.flush();
			List<Object> replies = new ArrayList<>();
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
			Thread.sleep(1000);

			// The first poll after a start asks the monitoring agent for its settings.
			assertEquals(Arrays.asList("Hi eG Agent, Please re-send config data"), poll(port, "BusinessTransTest"));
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
			int lazyStart = debug.indexOf("[LAZY] - R  E  T  R  A  N  S  F  O  R  M  Starting now");
			int instrumented = debug.indexOf("[POJO MethodAdviceAdapter]  : example/Checkout");
			assertTrue(lazyStart > 0, debug);
			assertTrue(instrumented > lazyStart, debug);
			assertTrue(debug.contains("[JavaAgent] - Retransforming the Class - example.Checkout"), debug);
		} finally {
			app.destroyForcibly();
		}
	}
}
