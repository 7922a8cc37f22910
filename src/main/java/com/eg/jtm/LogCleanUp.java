/*
 * Deletes stale log folders under the configured log path and tracks a status code for the log
 * home. getBtmjarLogFolderNames maps each subfolder that holds a BTMLog.log to that file's
 * modification time. doLogDeletionProcess compares those times with the current time and removes
 * whole folders older than cleanUpThreshold, using the recursive chain deleteFullDirectory,
 * deleteDirectory, cleanDirectory and forceDelete. setLastModifiedTimeToLogFile refreshes one log
 * file's timestamp, which makes that file count as fresh in the age check. cleanUpCode is static
 * state shared by the getter, the setter and checkLogHomeCode.
 */
package com.eg.jtm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class LogCleanUp {
	private static final String LOG_HEADER = "[eG BTM Log Folder Clean-up] ";
	//12 Hours = 12 * 60 * 60 * 1000
	private static final long cleanUpThreshold = 43200000L;		
	/**
	 * Starts as NONE; checkLogHomeCode can only move it to LC000, while setCleanUpCode can store
	 * any value.
	 */
	private static LogCleanUpCode cleanUpCode = LogCleanUpCode.NONE;
	
	/**
	 * Hands the work to ContainerDiscovery with the DELETE_BTM_LOG_FILES action; what runs and
	 * when is decided there.
	 */
	public static void initLogDeletion() {
		ContainerDiscovery.discoverContainerInformation(ACTION.DELETE_BTM_LOG_FILES, 15);
	}

	
	
	/**
	 * Returns each folder name mapped to its BTMLog.log modification time in milliseconds.
	 * Subfolders without that file are left out, so doLogDeletionProcess never deletes them. On an
	 * exception, the entries gathered so far are returned.
	 */
	private static Hashtable getBtmjarLogFolderNames() {
		Hashtable logFolderNamemap = new Hashtable();
		String BTM_Log_Path = BTMOffLoadConfig.getLogPathWithSubFolderName();
		try {
			File file = new File(BTM_Log_Path);
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File current, String name) {
					return new File(current, name).isDirectory();
				}
			};
			// list returns null when the path is not a readable directory, and the check below
			// then leaves the map empty.
			String[] filename_arr = file.list(filter);
			BTMLog.logger.info("{} Available folder names under {} : {} ",LOG_HEADER, BTM_Log_Path ,Arrays.toString(filename_arr) );
			if(filename_arr != null && filename_arr.length > 0) {				
				for(int i=0; i< filename_arr.length ; i++) {
					String folder_name = filename_arr[i];
					// No separator is added after the base path, so the configured path is
					// expected to end with one; for folder a the file is the base path followed by
					// a, the separator and BTMLog.log.
					String log_file_name = BTM_Log_Path + folder_name + File.separator + "BTMLog.log";
					File logFile = new File(log_file_name);
					if(logFile.exists()) {
						long lastModifiedTime = logFile.lastModified();
						logFolderNamemap.put(folder_name, lastModifiedTime);
					}
				}
			}
		}catch(Exception e) {
			BTMLog.logger.warn("{} Unable to get BTM jar log folder name from {}: ", LOG_HEADER,BTM_Log_Path, e);
		}
		return logFolderNamemap;	
	}
	
	
	public static void doLogDeletionProcess() {
		Hashtable logFolderNamemap = getBtmjarLogFolderNames();
		BTMLog.logger.info("{} logFolderNamemap  : {}", LOG_HEADER, logFolderNamemap);
		Iterator<Map.Entry<String, Long>> itr = logFolderNamemap.entrySet().iterator();
		// One timestamp is taken for the whole pass, so every folder is measured against the same
		// instant.
		long start = System.currentTimeMillis();
		String logTreePath = BTMOffLoadConfig.getLogPathWithSubFolderName();
		while(itr.hasNext()) {
			// The try sits inside the loop, so a failure on one folder is logged and the remaining
			// folders are still processed.
			try {
				Map.Entry<String, Long> entry = itr.next();
				String folderName = entry.getKey();
				long lastModifiedTime = entry.getValue();
				// Example: a log last written 13 hours ago gives 46,800,000 ms, which is at least
				// 43,200,000, so its folder is deleted; a log written 11 hours ago is kept.
				long diff = start - lastModifiedTime;
				if(diff >= cleanUpThreshold) {
					String folderToDelTree = logTreePath + folderName;
					boolean check = deleteFullDirectory(folderToDelTree);
					if(check)
						BTMLog.logger.warn("{} Old eG_BTM log folder [{}] that belongs to {} has been deleted ", LOG_HEADER, folderToDelTree, folderName); 
				}
			}catch(Exception e) {
				BTMLog.logger.warn("{} Unable to do log folder deletion process for specific foldername : ", LOG_HEADER,e);
			}
		}	
	}
	
	/**
	 * Success means the folder is absent afterwards, so a folder that never existed also yields
	 * true, while an IOException from the recursive delete yields false. A null path makes new
	 * File throw, and the outer handler catches it.
	 */
	private static boolean deleteFullDirectory(String current_folder) {
		try{
			File folderToDelete = new File(current_folder);
			try {
				if(folderToDelete.exists()){
					deleteDirectory(folderToDelete);
				}
				//If file is deleted
				if(!folderToDelete.exists()){
					BTMLog.logger.debug("{} Directory deleted : {} [ {} ] ", LOG_HEADER, folderToDelete.getName(), current_folder);
					return true;
				}
			}catch (Exception e){
				BTMLog.logger.error("{} Unable to delete folder : {} [ {} ] {}", LOG_HEADER, folderToDelete.getName(), current_folder, e);
				return false;
			}
		}catch(Exception e) {
			BTMLog.logger.error("{} File name is empty {}",LOG_HEADER, e.getMessage());
			return false;
		}
		return false;
	}
	
	  /**
	   * The directory is emptied first because File.delete removes only empty directories; a
	   * directory that is already gone is not an error here.
	   */
	  private static void deleteDirectory(File directory) throws IOException {
        if (!directory.exists()) return;
        cleanDirectory(directory);
        if (!directory.delete()) {
            String message = "Unable to delete directory " + directory + ".";
            throw new IOException(message);
        }
    }
	  
	  private static void cleanDirectory(File directory) throws IOException {
	        if (!directory.exists()) {
	            String message = directory + " does not exist";
	            throw new IllegalArgumentException(message);
	        }
	        if (!directory.isDirectory()) {
	            String message = directory + " is not a directory";
	            throw new IllegalArgumentException(message);
	        }
	        File[] files = directory.listFiles();
	        if (files == null) {  
	            throw new IOException("Failed to list contents of " + directory);
	        }
	        // Only the last failure is kept and rethrown after the loop, so one undeletable entry
	        // does not stop the other entries from being removed.
	        IOException exception = null;
	        for (int i = 0; i < files.length; i++) {
	            File file = files[i];
	            try {
	                forceDelete(file);
	            } catch (IOException ioe) {
	                exception = ioe;
	            }
	        }
	        if (null != exception) {
	            throw exception;
	        }
	    }
	
	  /**
	   * Subdirectories recurse through deleteDirectory. A plain file that vanished after listing
	   * raises FileNotFoundException, which cleanDirectory handles like any other IOException.
	   */
	  private static void forceDelete(File file) throws IOException {
	        if (file.isDirectory()) {
	            deleteDirectory(file);
	        } else {
	            if (!file.exists()) {
		            throw new FileNotFoundException("File does not exist: " + file);
	            }
		
	            if (!file.delete()) {
	                String message = "Unable to delete file: " + file;
	                throw new IOException(message);
	            }
	        }
	    }
	  
	  /**
	   * Sets the file's modification time to now; doLogDeletionProcess ages folders by that time,
	   * so a refreshed BTMLog.log counts as zero hours old.
	   */
	  public static void setLastModifiedTimeToLogFile() {
		  try {
			  File f = new File(BTMOffLoadConfig.getAbsoluteBTMLogFilePath());
			  if(f.exists()) {
				  boolean b = f.setLastModified(System.currentTimeMillis());
				  BTMLog.logger.info("{} Updated last modified time to {} : {}", LOG_HEADER, BTMOffLoadConfig.getAbsoluteBTMLogFilePath(), b);
			  }
		  }catch(Exception e) {
			  BTMLog.logger.warn("{} Unable to set last modified time to : {}", LOG_HEADER, BTMOffLoadConfig.getAbsoluteBTMLogFilePath(),e);
		  }
	  }

	/**
	 * @return the cleanUpCode
	 */
	public static LogCleanUpCode getCleanUpCode() {
		return cleanUpCode;
	}

	/**
	 * @param cleanUpCode the cleanUpCode to set
	 */
	public static void setCleanUpCode(LogCleanUpCode cleanUpCode) {
		LogCleanUp.cleanUpCode = cleanUpCode;
	}
	
	/**
	 * Skips the check once the code is LC000. Otherwise it sets LC000 when the lowercased log home
	 * contains the fixed relative path built below, and leaves the code unchanged when it does
	 * not.
	 */
	public static void checkLogHomeCode() {
		try {
			if(getCleanUpCode() == LogCleanUpCode.LC000)
				return;
			String LOG_HOME = BTMOffLoadConfig.getBtmLogHomeFolder().toLowerCase();
			StringBuilder retTxt = new StringBuilder();
			// The segments are joined with the platform separator, so the fragment matches paths
			// in the host's own form.
			retTxt.append("zenrero");
			retTxt.append(File.separatorChar);
			retTxt.append("lib");
			retTxt.append(File.separatorChar);
			retTxt.append("apm");
			retTxt.append(File.separatorChar);
			retTxt.append("java");
			retTxt.append(File.separatorChar);
			retTxt.append("default");	
			if (!LOG_HOME.contains(retTxt))
				return;
			else 
				setCleanUpCode(LogCleanUpCode.LC000);
		}catch(Exception e) {
			BTMLog.logger.warn("{} Unable to check default log home : {}",LOG_HEADER,e);
		}
	}
	
	
	
	public enum LogCleanUpCode{
		NONE,
		LC000,
		LC001,
		LC002,
		LC003,
		LC004,
		LC005
	}
}
