/*
 * Socket subclass with a connection-success flag, false by default; only this package can set it.
 */
package com.eg.jtm;

import java.net.Socket;

public class BTMSocket extends Socket {

	private boolean connectionSuccess = false;
	
	public boolean isConnectionSuccess() {
		return connectionSuccess; 
	}
	
	void setConnectionSuccess(boolean connectionSuccess) {
		this.connectionSuccess = connectionSuccess; 
	}
}
