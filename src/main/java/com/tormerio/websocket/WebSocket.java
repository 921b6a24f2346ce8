package com.tormerio.websocket;

/** A WebSocket client connection (RFC 6455). */
public interface WebSocket {

	enum State {
		UNKNOWN, DISCONNECTED, CONNECTING, CONNECTED
	}

	/** Callbacks of a connection, delivered on the main thread. */
	interface ConnectionHandler {
		void onOpen();

		void onClose(int code, String reason);

		void onTextMessage(String payload);

		void onRawTextMessage(byte[] payload);

		void onBinaryMessage(byte[] payload);
	}

	void connect(String wsUri, ConnectionHandler wsHandler) throws WebSocketException;

	void disconnect();

	boolean isClosed();

	State getState();
}
