package com.tormerio.websocket;

/** Options of a WebSocket connection (the defaults serve every caller). */
public class WebSocketOptions {

	public WebSocketOptions() {
	}

	public WebSocketOptions(WebSocketOptions other) {
	}
}
