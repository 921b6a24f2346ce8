/*
 * Checked exception thrown by connect, holding a message and optionally a cause.
 */
package com.tormerio.websocket;

public class WebSocketException extends Exception {

	private static final long serialVersionUID = 1L;


	public WebSocketException(String message) {
		super(message);
	}


	public WebSocketException(String message, Throwable cause) {
		super(message, cause);
	}

}
