/*
 * Runs a fixed set of daemon worker threads that all take work from one shared queue, sized by a
 * capacity, and keeps the pool as a single lazily created instance. The worker count, queue
 * capacity and thread names come from the offload configuration. Discovery mode shrinks the pool
 * to one worker and a 100-slot queue. Callers hand objects to the workers through submitTask,
 * while getThreadPoolManager(boolean) tears down the current pool and builds a new one.
 */
package com.eg.jtm;

import java.util.ArrayList;

public class ThreadPoolManager 
{
	private BTMQueue myQueue = null;
	private int maxQueueCapacity;	
	private int maxWorkers;
	
	private Mode threadPoolmode;
		private static ArrayList<Worker> workerList;	
	private static String THREAD_NAME = "eG_BTM_Worker_";
	/**
	 * Built during class initialization, so the first use of the class starts the worker threads.
	 */
	private static ThreadPoolManager poolManager = getThreadPoolManager();
	
	private ThreadPoolManager(int maxWorker,int queueCapacity,Mode mode)
	{
		maxWorkers = maxWorker;
		this.threadPoolmode=mode;	
		workerList = new ArrayList<Worker>();	
		maxQueueCapacity = queueCapacity;
		myQueue = new BTMQueue(queueCapacity);
		initAllConsumers();
	}

	private void initAllConsumers() {
		Worker worker;
		Thread thread;
		
		// Threads are numbered from 1, giving names such as eG_BTM_Worker_1 and eG_BTM_Worker_2.
		// Each thread is given a null context class loader rather than inheriting the creator's.
		for(Integer i =1;i<=maxWorkers;i++)
		{
			worker = new Worker(myQueue);
			thread = new Thread(worker);
			thread.setContextClassLoader(null);
			thread.setDaemon(true);
			thread.setName(THREAD_NAME+i);
			thread.start();
			workerList.add(worker);	
		}
		
		BTMLog.logger.info("ThreadPoolManager is created with the mode of {} & no.of worker {} & queue capacity is {}",
				threadPoolmode ,maxWorkers,maxQueueCapacity);
	
	}

	public static ThreadPoolManager getThreadPoolManager()
	{		
		if(poolManager==null) {	
		  synchronized(ThreadPoolManager.class) {
		   if(poolManager==null) {
            Mode mode = Mode.OFFLOAD_DATA_COLLECTION;
			int worker = BTMOffLoadConfig.getOffLoadWorker();
		    int queueCapacity =  BTMOffLoadConfig.getOffLoadQueueCapacity(); 
			THREAD_NAME = "eG_BTM_Worker_";
			 /* In case of off load agent running in only discovery mode, it does not 
		     * involve in any kind of data collection,So maxQueueCapacity and maxWorkers
		     * for LC would effect in agent initial resource utilization. Hence the need for it.
		     */  
			if(BTMOffLoadConfig.isDiscoveryMode()) {
			    worker=1;
			    queueCapacity = 100;
			    mode = Mode.OFFLOAD_DISCOVERY;
			    THREAD_NAME = "eG BTM Discovery Worker ";
			}
			
		    // worker and queue capacity depends upon on the mode of offload agent. 
		    poolManager =new ThreadPoolManager(worker,queueCapacity,mode);
			
		   }
		  }
		}

		return poolManager;
	}
    

	/**
	 * The argument's value is not read. Every call signals the existing pool's workers to stop,
	 * empties its queue and creates a fresh pool from the current configuration.
	 */
	public static ThreadPoolManager getThreadPoolManager(boolean reset)
	{
		//Destroy the old poolManger and create new one
		if(poolManager!=null)
			poolManager.clearThreadPoolManager();
		
		return getThreadPoolManager();
	}


	
	public void submitTask(Object object) {
		myQueue.enqueue(object);		
	}

	public int getQueueSize() {
		return myQueue.getSize();
	}


	public void clearData() {
		myQueue.clearQueue();		
	}

	public Mode getThreadPoolManagerMode()
	{
		return this.threadPoolmode;
	}

	private void clearThreadPoolManager()
	{
		if(poolManager!=null)
		{
			// The queue is emptied before myQueue is set to null, because clearData dereferences
			// it. After this, the instance cannot accept tasks.
			clearData();
			clearWorkers();
			poolManager=null;
			myQueue = null;
			BTMLog.logger.info(" {} Queue Cleared & ThreadPoolManager is destroyed ",threadPoolmode);
		}
	}


	private void clearWorkers()
	{
		try
		{
			if(workerList!=null && workerList.size()>0)
			{
				for(int i=0;i<workerList.size();i++)
				{
					workerList.get(i).setRunThis(false);
				}
			}
		}catch(Exception e)
		{
			BTMLog.logger.warn("Unable to clear worker list in ThreadPoolManager ",e);
		}
	
	}
  
}
