/*
 * Holds one lazily built, process-wide thread pool for learning work, sized from
 * LearningProperties on first use. Its threads are daemons, and tasks that cannot be accepted are
 * dropped without notice.
 */
package com.eg.jtm.learning;

import com.eg.jtm.BTMLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
 * This class is used to have userdefined treads to 
 * do some activities.
 * 
 */

public class EgThreadPoolExecutor extends ThreadPoolExecutor {
	/**
	 * Volatile so that the double-checked lock in getExecutor publishes a fully set-up pool; it is
	 * assigned only after the thread factory and rejection handler are in place.
	 */
	private static volatile EgThreadPoolExecutor executor = null;

	private EgThreadPoolExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maxPoolSize, keepAliveTime, unit, workQueue);
	}

	public static EgThreadPoolExecutor getExecutor() {
		if (executor == null) {
			synchronized (EgThreadPoolExecutor.class) {
				if (executor == null) {
					int corePoolSize = LearningProperties.getCorePoolSize();
					int maxPoolSize = LearningProperties.getMaxPoolSize();
					long keepAliveTime = LearningProperties.getKeepAliveTime();
					int queueSize = LearningProperties.getQueueCapacity();
					// Bounded queue: once it is full and maxPoolSize threads are busy, new tasks
					// go to the rejection handler.
					BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(queueSize);
					EgThreadPoolExecutor pool = new EgThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime,
							TimeUnit.MILLISECONDS, queue);

					BTMLog.logger.info("EgThreadPoolExecutor is created with the following properties");
					BTMLog.logger.info(
							"**********************************************************************************************************************************************");
					BTMLog.logger.info(
							"CorePool Size : {} Max.Pool Size : {}  KeepAlive Time : {} ms & Queue Size : {} ",
							corePoolSize, maxPoolSize, keepAliveTime, queue.remainingCapacity());
					BTMLog.logger.info(
							"***********************************************************************************************************************************************");

					pool.setThreadFactory(new ThreadFactory() {
						public Thread newThread(Runnable r) {
							Thread t = new Thread(r);
							// Daemon threads do not keep the JVM alive at shutdown.
							t.setDaemon(true);
							return t;
						}
					});
					pool.setRejectedExecutionHandler(new RejectedExecutionHandler() {
						// The rejected task is discarded, so submitters never see a
						// RejectedExecutionException.
						public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
							// ignore the rejected task
						}
					});
					executor = pool;
				}
			}
		}
		return executor;
	}

	/**
	 * Pass-throughs to the base hooks; they add no behaviour.
	 */
	@Override
	protected void beforeExecute(Thread thread, Runnable runnable) {
		super.beforeExecute(thread, runnable);
	}

	@Override
	protected void afterExecute(Runnable runnable, Throwable throwable) {
		super.afterExecute(runnable, throwable);
	}
}
