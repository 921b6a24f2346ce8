package com.tormerio.websocket;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

/** A WebSocket client over Java-WebSocket; its events reach the handler on the main thread. */
public class WebSocketConnection implements WebSocket {
	protected WebSocket.ConnectionHandler mWsHandler;
	protected String[] mWsSubprotocols;
	protected WebSocketOptions mOptions;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile State mState = State.DISCONNECTED;
	private WebSocketClient mClient;

	public void connect(String wsUri, WebSocket.ConnectionHandler wsHandler) throws WebSocketException {
		connect(wsUri, null, wsHandler, new WebSocketOptions());
	}

	public void connect(String wsUri, String[] wsSubprotocols, WebSocket.ConnectionHandler wsHandler, WebSocketOptions options)
			throws WebSocketException {
		if (mState == State.CONNECTING || mState == State.CONNECTED)
			throw new WebSocketException("already connected");
		URI uri;
		try {
			uri = new URI(wsUri);
		} catch (URISyntaxException e) {
			throw new WebSocketException("invalid WebSockets URI", e);
		}
		if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme()))
			throw new WebSocketException("unsupported scheme for WebSockets URI");
		mWsHandler = wsHandler;
		mWsSubprotocols = wsSubprotocols;
		mOptions = new WebSocketOptions(options);
		mState = State.CONNECTING;
		mClient = new Client(uri);
		mClient.connect();
	}

	/** Closes the connection; its handler hears nothing more. */
	public void disconnect() {
		WebSocketClient client = mClient;
		mClient = null;
		mState = State.DISCONNECTED;
		if (client != null)
			client.close();
	}

	public boolean isClosed() {
		return mState == State.DISCONNECTED;
	}

	public State getState() {
		return mState;
	}

	public void sendTextMessage(String payload) {
		WebSocketClient client = mClient;
		if (client != null && client.isOpen())
			client.send(payload);
	}

	private class Client extends WebSocketClient {
		Client(URI uri) {
			super(uri);
		}

		/** Runs an event on the main thread while this client is still the connection's own. */
		private void deliver(final Runnable event) {
			mMainHandler.post(new Runnable() {
				public void run() {
					if (mClient == Client.this && mWsHandler != null)
						event.run();
				}
			});
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			mState = State.CONNECTED;
			deliver(new Runnable() {
				public void run() {
					mWsHandler.onOpen();
				}
			});
		}

		@Override
		public void onMessage(final String payload) {
			deliver(new Runnable() {
				public void run() {
					mWsHandler.onTextMessage(payload);
				}
			});
		}

		@Override
		public void onMessage(ByteBuffer bytes) {
			final byte[] payload = new byte[bytes.remaining()];
			bytes.get(payload);
			deliver(new Runnable() {
				public void run() {
					mWsHandler.onBinaryMessage(payload);
				}
			});
		}

		@Override
		public void onClose(final int code, final String reason, boolean remote) {
			deliver(new Runnable() {
				public void run() {
					mState = State.DISCONNECTED;
					mClient = null;
					mWsHandler.onClose(code, reason);
				}
			});
		}

		@Override
		public void onError(Exception e) {
		}
	}
}
