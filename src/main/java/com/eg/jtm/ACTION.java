/*
 * Six named actions, NONE among them, as plain enum constants.
 */
package com.eg.jtm;

enum ACTION {
	NONE,
	DISCOVER_CONTAINER_HOST_IP,
	DISCOVER_FULL_CONTAINER_DETAILS,
	SUBMIT_DISCOVERD_CONTAINER_DETAILS,
	GRANT_BTM_LOGS_FILE_ACCESS,
	DELETE_BTM_LOG_FILES,
}
