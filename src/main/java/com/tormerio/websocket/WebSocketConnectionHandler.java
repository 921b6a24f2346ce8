package com.tormerio.websocket;

/** A handler that ignores every event; override the ones wanted. */
public class WebSocketConnectionHandler implements WebSocket.ConnectionHandler {

	public void onOpen() {
	}

	public void onClose(int code, String reason) {
	}

	public void onTextMessage(String payload) {
	}

	public void onRawTextMessage(byte[] payload) {
	}

	public void onBinaryMessage(byte[] payload) {
	}
}
