/*
 * Supplies one shared scheduled executor with five core threads, created lazily on the first
 * getExecutor call under a class lock and fully configured before it is returned. Its threads are
 * daemon threads named "B.T.M Scheduler", so pending tasks do not keep the JVM running, and
 * rejected tasks are retried after a pause.
 */
package com.eg.jtm;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class EgScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    private static EgScheduledThreadPoolExecutor scheduledThreadPoolExecutor = null;

    private EgScheduledThreadPoolExecutor(int size) {
        super(size);
    }

    public static EgScheduledThreadPoolExecutor getExecutor() {
        if (scheduledThreadPoolExecutor == null) {
            synchronized (EgScheduledThreadPoolExecutor.class) {
                if (scheduledThreadPoolExecutor == null) {
                    scheduledThreadPoolExecutor = new EgScheduledThreadPoolExecutor(5);

                    // Pool threads are created lazily on first submission, so installing the
                    // factory here, before the instance is returned, makes it apply to every
                    // worker.
                    scheduledThreadPoolExecutor.setThreadFactory(new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread thread = new Thread(r);
                            thread.setName("B.T.M Scheduler");
                            thread.setDaemon(true);
                            return thread;
                        }
                    });

                    scheduledThreadPoolExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
                        @Override
                        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                            // We just wait 2 seconds and retry
                            try {
                                // The pause blocks the submitting thread, not a pool thread; if
                                // interrupted, the trace is printed and the task is still
                                // resubmitted.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            executor.execute(r);
                        }
                    });
                }
            }
        }
        return scheduledThreadPoolExecutor;
    }

    /**
     * Both hooks only delegate to the base class.
     */
    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
    }
}
