/*
 * Drives real client libraries against in-process servers through a class loader that transforms
 * their packages, then reads the nodes the tracer recorded. Each test opens a request on the
 * current thread with startRequest and makes its calls by reflection on classes from that loader.
 * It collects node names or the root's counts, ends the request with rootEventEnded, and asserts
 * after that.
 */
package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.eg.jtm.BTMUtils;
import com.eg.jtm.MethodEventProcessor;
import com.eg.jtm.MethodInfo;
import com.eg.jtm.RequestIdentifier;
import com.github.fppt.jedismock.RedisServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.junit.jupiter.api.Test;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * NoSQL and cache clients instrumented by the agent's transformer, inside a request: each Redis
 * command sent and each reply read pass the hooks once, so every REDIS node names the command it
 * answers; each EhCache and MongoDB call is counted once, though their overloads call one another.
 */
class NoSqlClientsTest {

	/** The types and method names of the request's nodes, in their order. */
	private static List<String> nodes(RequestIdentifier request, String type) {
		List<String> nodes = new ArrayList<>();
		// Copying the child map into a TreeMap sorts the nodes by key, so the result follows key
		// order rather than the child map's own iteration order.
		for (MethodInfo node : new TreeMap<>(request.getChildMap()).values()) {
			if (type.equals(node.getType())) {
				// REDIS nodes are identified by their redisDetails property, such as 0#PING; other
				// types are identified by method name.
				nodes.add(type.equals("REDIS") ? (String) node.getProperties().get("redisDetails") : node.getMethodName());
			}
		}
		return nodes;
	}

	/** Opens a request on this thread, as a servlet's entry method does. */
	private static RequestIdentifier startRequest() {
		HashMap<String, String> request = new HashMap<>();
		request.put("requestID", "/shop/cache");
		// The request map carries the request ID; after eventStarted the new request belongs to
		// this thread, where getRequestIdentifier finds it.
		MethodEventProcessor.eventStarted(null, request, "HTTPSERVLET", "example/ShopServlet", "doGet", "()V", BTMUtils.getTimeStamp(), "/shop/*");
		return MethodEventProcessor.getRequestIdentifier();
	}

	@Test
	void eachRedisReplyIsPairedWithItsCommand() throws Exception {
		RedisServer server = RedisServer.newRedisServer(0);
		server.start();
		try {
			// Only classes under redis.clients. are transformed, so Jedis must be loaded and
			// called through this loader by reflection; the test's own loader would give the
			// uninstrumented classes.
			ClassLoader loader = TransformSupport.transformingLoader(getClass().getClassLoader(), "redis.clients.");
			RequestIdentifier request = startRequest();
			Class<?> jedisClass = loader.loadClass("redis.clients.jedis.Jedis");
			Object jedis = jedisClass.getConstructor(String.class, int.class).newInstance("127.0.0.1", server.getBindPort());
			jedisClass.getMethod("ping").invoke(jedis);
			jedisClass.getMethod("set", String.class, String.class).invoke(jedis, "stock", "1");
			jedisClass.getMethod("get", String.class).invoke(jedis, "stock");
			jedisClass.getMethod("incr", String.class).invoke(jedis, "stock");
			jedisClass.getMethod("del", String.class).invoke(jedis, "stock");

			// Nodes are read before the request ends; each of the five commands gets one reply, so
			// five REDIS nodes are expected in send order.
			List<String> commands = nodes(request, "REDIS");
			MethodEventProcessor.rootEventEnded(request, true, BTMUtils.getTimeStamp(), null, null, null);
			assertEquals(Arrays.asList("0#PING", "0#SET", "0#GET", "0#INCR", "0#DEL"), commands);
		} finally {
			server.stop();
		}
	}

	@Test
	void eachEhCacheCallIsCountedOnce() throws Exception {
		ClassLoader loader = TransformSupport.transformingLoader(getClass().getClassLoader(), "net.sf.ehcache.");
		Class<?> cacheClass = loader.loadClass("net.sf.ehcache.Cache");
		Class<?> elementClass = loader.loadClass("net.sf.ehcache.Element");
		Thread.currentThread().setContextClassLoader(loader); // EhCache finds its parts as services
		Object manager = loader.loadClass("net.sf.ehcache.CacheManager").getMethod("create").invoke(null);
		Object cache = cacheClass.getConstructor(String.class, int.class, boolean.class, boolean.class, long.class, long.class)
				.newInstance("stock", 10, false, true, 0L, 0L);
		manager.getClass().getMethod("addCache", cacheClass).invoke(manager, cache);

		// The request starts after the cache manager and cache are set up, so only the four calls
		// below are counted.
		RequestIdentifier request = startRequest();
		cacheClass.getMethod("put", elementClass).invoke(cache, elementClass.getConstructor(Serializable.class, Serializable.class).newInstance("pen", "1"));
		cacheClass.getMethod("get", Serializable.class).invoke(cache, "pen");
		// A miss on ink still counts as a get: get(Serializable) and get(Object) together give 2,
		// so the expected counts are put 1, get 2 and remove 1.
		cacheClass.getMethod("get", Object.class).invoke(cache, "ink");
		cacheClass.getMethod("remove", Serializable.class).invoke(cache, "pen");
		MethodEventProcessor.rootEventEnded(request, true, BTMUtils.getTimeStamp(), null, null, null);

		// The counts sit on the root node under EHCACHE_DETAILS, one double array per method name,
		// with the count at index 0.
		Map<?, ?> counts = (Map<?, ?>) request.getRootMinfo().getProperties().get("EHCACHE_DETAILS");
		assertArrayEquals(new double[] { 1, 2, 1 }, new double[] { ((double[]) counts.get("put"))[0], ((double[]) counts.get("get"))[0],
				((double[]) counts.get("remove"))[0] });
	}

	@Test
	void eachMongoCallIsOneNodeNamedAfterIt() throws Exception {
		MongoServer server = new MongoServer(new MemoryBackend());
		InetSocketAddress address = server.bind();
		ClassLoader loader = TransformSupport.transformingLoader(getClass().getClassLoader(), "com.mongodb.");
		Object client = loader.loadClass("com.mongodb.MongoClient").getConstructor(String.class, int.class)
				.newInstance(address.getHostString(), address.getPort());
		try {
			Object db = client.getClass().getMethod("getDB", String.class).invoke(client, "shop");
			Object orders = db.getClass().getMethod("getCollection", String.class).invoke(db, "orders");
			Class<?> collection = loader.loadClass("com.mongodb.DBCollection");
			Class<?> dbObject = loader.loadClass("com.mongodb.DBObject");
			Object query = loader.loadClass("com.mongodb.BasicDBObject").getConstructor(String.class, Object.class).newInstance("item", "pen");
			RequestIdentifier request = startRequest();
			// insert takes an array of the DBObject type from the transforming loader, so the
			// array is built with reflection; the test's own DBObject type would not match.
			Object insertArgs = java.lang.reflect.Array.newInstance(dbObject, 1);
			java.lang.reflect.Array.set(insertArgs, 0, query);
			collection.getMethod("insert", insertArgs.getClass()).invoke(orders, insertArgs);
			collection.getMethod("findOne", dbObject).invoke(orders, query);
			collection.getMethod("count", dbObject).invoke(orders, query);
			// count with a query and count without one are two calls, and each is expected as its
			// own node named count.
			collection.getMethod("count").invoke(orders);
			List<String> calls = nodes(request, "MONGODB");
			MethodEventProcessor.rootEventEnded(request, true, BTMUtils.getTimeStamp(), null, null, null);
			assertEquals(Arrays.asList("insert", "findOne", "count", "count"), calls);
		} finally {
			client.getClass().getMethod("close").invoke(client);
			server.shutdown();
		}
	}
}
