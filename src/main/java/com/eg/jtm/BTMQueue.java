package com.eg.jtm;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bounded queue. When it is full, the oldest element is dropped to make room for the newest.
 */
public final class BTMQueue<E> implements CustomQueue<E> {
	private Queue<E> queue                                    = null;
	private int      maxLimit                                 = 0;

	public BTMQueue(int maxLimit) {
		this.maxLimit = maxLimit;				
		// LinkedBlockingQueue rejects a capacity of zero or less with IllegalArgumentException.
		queue         = new LinkedBlockingQueue<E>(this.maxLimit);
	}

	/**
	 * add throws IllegalStateException when the queue is full. In that case the head is discarded
	 * and exactly one retry is made.
	 */
	public boolean enqueue(E map) {
		try {
			return queue.add(map);
		} catch(IllegalStateException ise) {
			int size = queue.size();			
			BTMLog.logger.warn("Could not add element to Queue, queue size is {} ", size);			
			
			// remove head element from the queue			
    		try {
        		queue.poll();
        		BTMLog.logger.warn("Removed and Discarded the old(head) elements from queue");    
        	} catch(Exception e) {
        		BTMLog.logger.warn("Could not delete element from Queue, due to the exception {} ", e);
        	}
    		
    		BTMLog.logger.debug("Attempting to add element into queue after removing old(head) element");
			// The retry goes to the overload, so a still-full queue cannot recurse again. It then
			// discards the new element and returns false.
			return enqueue(map, true);			
		} catch(Exception e) {
			BTMLog.logger.warn("Could not add element to queue, due to the exception {} ", e);
			return false;
		}
	}
	
	/**
	 * This overloaded enqueue method will be called from within the class
	 * in which we directly attempt to insert with the help of 'add' method
	 * @param map - element to add
	 * @param isSecondAttempt - dummy value
	 * @return true if insert operation is successfull, otherwise false
	 */
	public boolean enqueue(E map, boolean isSecondAttempt) {
		try {
			return queue.add(map);
		} catch(IllegalStateException ise) {
			int size = queue.size();
			BTMLog.logger.warn("The second attempt to add element into queue is failed. Queue size is :{} ", size);
			BTMLog.logger.warn("Discarding element .... {} ", map.toString());			
			return false;
		} catch(Exception e) {
			BTMLog.logger.warn("Could not add element to Queue, due to the exception {} ", e);
			return false;
		}
	}
	

	/* (non-Javadoc)
	 * @see com.eg.jtm.CustomQueue#dequeue()
	 */
	public E dequeue() {
		E map = null;
			try {
				map = queue.poll();
			} catch(Exception e) {
				BTMLog.logger.warn("Could not delete element from Queue, due to the exception {} ", e);
			}
		return map;			
	}
		
	final void clearQueue() {
    	try {
    		queue.clear();
    	} catch(Exception e) {
			BTMLog.logger.warn("Could not clear elements from Queue, due to the exception {} ", e);
    	}
	}
	
	/* (non-Javadoc)
	 * @see com.eg.jtm.CustomQueue#getSize()
	 */
	public int getSize() {
		return queue.size();
	}
}
