/*
 * Finishes a request's tracking on a separate thread while the thread that started the request is
 * still tied to it. The constructor only stores the request identifier, the POJO and SQL flag
 * objects and that parent thread. run first detaches these objects from the parent's thread-local
 * maps by reflecting on JDK internals. It then ends method frames until the root is complete,
 * records timings and stalled-URL details, and frees the request. run does nothing if the
 * identifier or the parent thread is null.
 */
package com.eg.jtm;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class LongRunningTrackerThread implements Runnable {
	private RequestIdentifier requestIdentifier = null;
	private Thread parentThread = null;
	private BTMPojoBoolean booleanPojoObject = null;
	private BTMSqlBoolean booleanSqlObject = null;
	
	public LongRunningTrackerThread(RequestIdentifier requestIdentifier, BTMPojoBoolean booleanPojoObject, 
			BTMSqlBoolean booleanSqlObject, Thread parentThread) {
		this.requestIdentifier = requestIdentifier;
		this.parentThread = parentThread;
		this.booleanPojoObject = booleanPojoObject;
		this.booleanSqlObject = booleanSqlObject;
	}

	public void run() {
		if (this.requestIdentifier != null && this.parentThread != null) {
			// Clears the current thread's own tracking thread-local before any work starts.
			MethodEventProcessor.removeObjectFromThreadLocal();
			// Detaching happens before frames are closed.
			parentThreadLocalDetails();
			parentInheritableThreadLocalDetails();
			MethodInfo rootMinfo = this.requestIdentifier.getRootMinfo();
			String urlPatternsMatched = null;
			// Taken once, so every frame closed in the loop gets the same end timestamp.
			long timestamp = BTMUtils.getTimeStamp();
			boolean isFirstRequestOnServer = false, isRequestCompletedInTime = false;
			// Close open method frames until the root method is marked completed
			while (true) {
				if(rootMinfo.isCompleted()) {
					break;
				}
				// Called with isRequestCompletedInTime set to false. The loop sleeps 1 ms between
				// calls and has no exit other than the root completing; sleep errors are
				// swallowed.
				this.requestIdentifier.onMethodEnd(isRequestCompletedInTime, timestamp);
				try {
					Thread.currentThread();
					Thread.sleep(1);
				}catch(Exception e) { }
			}
			// Read before onEnd.
			isFirstRequestOnServer = this.requestIdentifier.isFirstNodeRequest();
			this.requestIdentifier.recordEndTime();
			this.requestIdentifier.onEnd();
			long diagnosisData = MethodEventProcessor.getDiagnosisData(this.requestIdentifier, rootMinfo);
			long threadBlockedTime = requestIdentifier.getThreadBlockedTime();
			long threadWaitedTime = requestIdentifier.getThreadWaitedTime();

			urlPatternsMatched = rootMinfo.getUrlPatternsMatched();
			// isRequestCompletedInTime is still false here, so the root is always reported as not
			// finished in time.
			rootMinfo.calculateMinfo(requestIdentifier, isRequestCompletedInTime,
					urlPatternsMatched);
			MethodEventProcessor.addStalledURLDetails(rootMinfo, isFirstRequestOnServer, this.requestIdentifier, diagnosisData, threadBlockedTime, threadWaitedTime);
			this.requestIdentifier.freeMemory();
			// Clearing the field makes any later run call skip the whole body.
			this.requestIdentifier = null;
		}
	}

	/**
	 * Clears this tracker's objects from the parent thread's thread locals via reflection.
	 */
	private boolean parentThreadLocalDetails() {

		// Reads Thread.threadLocals, then ThreadLocalMap.table, then each entry's value field.
		// Values are matched only by identity with this tracker's three objects, and only the
		// value is nulled, not the entry. Returns true if at least one value was cleared.
		if (null == this.parentThread) {
			return false;
		}
		Object tlm;
		Field tlmField;
		try {
			tlmField = Thread.class.getDeclaredField("threadLocals");
			tlmField.setAccessible(true);
			tlm = null;
		} catch (RuntimeException se) {
			return false;
		} catch (NoSuchFieldException nsfe) {
			return false;
		}
		Class tlmClass;
		try {
			tlmClass = Class
					.forName("java.lang.ThreadLocal$ThreadLocalMap");
		} catch (ClassNotFoundException cnfe) {
			return false;
		}
		try {
			Field tableField = tlmClass.getDeclaredField("table");
			tableField.setAccessible(true);
			Object tlmWithoutCast = tlmField
					.get(parentThread);
			if (null == tlmWithoutCast) {
				return false;
			}

			Object tableWithoutCast = tableField.get(tlmWithoutCast);
			if (null == tableWithoutCast) {
				return false;
			}

			int arrLen = Array.getLength(tableWithoutCast);
			Object entry;
			Object value;
			Field valueField;
			boolean removalDone = false;
			
			for (int i = 0; i < arrLen; i++) {
				entry = Array.get(tableWithoutCast, i);
				if (null != entry) {
					try {
						valueField = entry.getClass().getDeclaredField("value");
						valueField.setAccessible(true);
						value = valueField.get(entry);

						if (null != value) {
							// Only values whose class lies in com.eg.jtm are checked further.
							if (value.getClass().getName().startsWith("com.eg.jtm.")) {
								if (value instanceof RequestIdentifier) {
									if (requestIdentifier == value) {
										valueField.set(entry, null);
										removalDone = true;
									}
								} else if (value instanceof BTMPojoBoolean) {
									if (booleanPojoObject == value) {
										valueField.set(entry, null);
										removalDone = true;
									}
								} else if (value instanceof BTMSqlBoolean) {
									if (booleanSqlObject == value) {
										valueField.set(entry, null);
										removalDone = true;
									}
								}
							}
						}
					} catch (Exception e) {
						// Stops scanning at the first entry that fails and returns whatever was
						// cleared so far.
						return removalDone;
					}
				}
			}
			return removalDone;
		} catch (SecurityException se) {
			return false;
		} catch (NoSuchFieldException nsfe) {
			return false;
		} catch (IllegalArgumentException iae) {
			return false;
		} catch (IllegalAccessException iae) {
			return false;
		} catch (Throwable re) {
			return false;
		}

	}

	/**
	 * Clears this tracker's request identifier from the parent thread's inheritable thread locals via reflection.
	 */
	private boolean parentInheritableThreadLocalDetails() {

		// Same reflective walk over inheritableThreadLocals, but only the request identifier is
		// matched and there is no package-prefix check.
		if (null == this.parentThread) {
			return false;
		}
		Object tlm;
		Field tlmField;
		try {
			tlmField = Thread.class.getDeclaredField("inheritableThreadLocals");
			tlmField.setAccessible(true);
			tlm = null;
		} catch (RuntimeException se) {
			return false;
		} catch (NoSuchFieldException nsfe) {
			return false;
		}
		Class tlmClass;
		try {
			tlmClass = Class.forName("java.lang.ThreadLocal$ThreadLocalMap");
		} catch (ClassNotFoundException cnfe) {
			return false;
		}
		try {
			Field tableField = tlmClass.getDeclaredField("table");
			tableField.setAccessible(true);
			Object tlmWithoutCast = tlmField
					.get(parentThread);
			if (null == tlmWithoutCast) {
				return false;
			}

			Object tableWithoutCast = tableField.get(tlmWithoutCast);
			if (null == tableWithoutCast) {
				return false;
			}

			int arrLen = Array.getLength(tableWithoutCast);
			Object entry;
			Object value;
			Field valueField;
			boolean removalDone = false;
			
			for (int i = 0; i < arrLen; i++) {
				entry = Array.get(tableWithoutCast, i);
				if (null != entry) {
					try {
						valueField = entry.getClass().getDeclaredField("value");
						valueField.setAccessible(true);
						value = valueField.get(entry);
						if (null != value) {
							if (value instanceof RequestIdentifier) {	
								if (requestIdentifier == value) {
									valueField.set(entry, null);
									removalDone = true;
								}
							}
						}
					} catch (Exception e) {	
						// Stops at the first failing entry and returns the result so far.
						return removalDone;
					}
				}
			}
			return removalDone;
		} catch (SecurityException se) {
			return false;
		} catch (NoSuchFieldException nsfe) {
			return false;
		} catch (IllegalArgumentException iae) {
			return false;
		} catch (IllegalAccessException iae) {
			return false;
		} catch (Throwable re) {
			return false;
		}
	}
}
