/*
 * Flattens an exception's cause chain, up to the depth set by ExceptionTestConfigManager, into
 * arrays of class-name and message pairs. Each array is passed to a RequestIdentifier together
 * with the class names of the outermost link and the deepest link reached. collectCauses keeps the
 * first three links and up to the last three, while collectRootAndBottomCause keeps only the
 * outermost link and the one found by collectBottomCause.
 */
package com.eg.agent.trace.utils;

import com.eg.jtm.ExceptionTestConfigManager;
import com.eg.jtm.RequestIdentifier;

public class ExceptionUtils {

	/**
	 * Needs a non-null exception and a cause depth of at least 4, since th_[1] to th_[3] are read.
	 * Slots left unfilled stay null in the 12-entry array, which holds six name/message pairs.
	 */
	public static void collectCauses(Throwable exception, RequestIdentifier requestIdentifier) {
		int causeDepth = ExceptionTestConfigManager.getCauseDepth();
		Throwable th_ [] = new Throwable[causeDepth]; 
		int actualCauses = 0;
		for(int depth = 0; depth < causeDepth; depth ++) {
			th_[depth] = exception;
			// actualCauses ends as the index of the deepest stored link; when the chain is longer
			// than causeDepth, that link is not the real bottom.
			actualCauses = depth;
			exception = exception.getCause();
			if(exception == null) break;
		}
		requestIdentifier.setExceptionRootFQCN(th_[0].getClass().getName());
		requestIdentifier.setExceptionBottomFQCN(th_[actualCauses].getClass().getName());

		String excData [] = new String[12];
		getFQCNandMessage(th_[0], excData, 0);
		if(th_[1] == null) {
			requestIdentifier.addException(excData);
			return;
		}
		getFQCNandMessage(th_[1], excData, 1);

		if(th_[2] == null) {
			requestIdentifier.addException(excData);
			return; 
		}
		getFQCNandMessage(th_[2], excData, 2);

		if(th_[3] == null) {
			requestIdentifier.addException(excData);
			return; 
		}

		// th_[3] is set here, so actualCauses is at least 3 and th_[tail] is always a link.
		int tail = Math.max(3, actualCauses - 2);
		// With 8 links stored (actualCauses 7), tail is 5, so slots 3 to 5 get links 5, 6 and 7.
		// With 5 links, tail is 3, so slots 3 and 4 get links 3 and 4.
		getFQCNandMessage(th_[tail], excData, 3);

		if(actualCauses > tail) {
			getFQCNandMessage(th_[tail + 1], excData, 4);
		}

		if(actualCauses > tail + 1) {
			getFQCNandMessage(th_[tail + 2], excData, 5);
		}
		requestIdentifier.addException(excData);
	}

	/**
	 * Writes the class name at 2*index and the message at 2*index+1, using "-" for a null message;
	 * a null throwable leaves the slot empty.
	 */
	private static void getFQCNandMessage(Throwable th, String[] excData, int index) {
		if(th != null) {
			String desc = th.getMessage();
			if(desc == null) {
				desc = "-";
			}
			String fullClassName = th.getClass().getName();
			int iCount = index;
			int iFactor = iCount * 2;
			excData[iFactor] = fullClassName;
			excData[++iFactor] = desc;
		}
	}

	/**
	 * A null exception still records an all-null four-entry array.
	 */
	public static void collectRootAndBottomCause(Throwable exception, RequestIdentifier requestIdentifier) {
		String excData [] = new String[4];
		Throwable bottomCause = null;
		if(exception != null) {
			String desc = exception.getMessage();
			if(desc == null) {
				desc = "-";
			}
			String fullClassName = exception.getClass().getName();
			excData[0] = fullClassName;
			excData[1] = desc;
			// For Root Cause Location.
			requestIdentifier.setExceptionRootFQCN(fullClassName);

			// For Bottom Cause Location.
			bottomCause =  collectBottomCause(exception);
			desc = bottomCause.getMessage();
			if(desc == null) {
				desc = "-";
			}
			fullClassName = bottomCause.getClass().getName();
			excData[2] = fullClassName;
			excData[3] = desc;

			requestIdentifier.setExceptionBottomFQCN(fullClassName);
		}
		requestIdentifier.addException(excData);
	}

	 /**
	  * Follows getCause() at most causeDepth times, so it can return link number causeDepth,
	  * counting the input as 0. With a depth of 0, or no cause, it returns the input.
	  */
	 public static Throwable collectBottomCause(Throwable exception) {
		 int causeDepth = ExceptionTestConfigManager.getCauseDepth();
		 Throwable bottomCause = exception;
		 for(int depth = 0; depth < causeDepth; depth ++) {
			 exception = exception.getCause();
			 if(exception == null) break;
			 bottomCause = exception;
		 }
		 return bottomCause;
	 }
}
