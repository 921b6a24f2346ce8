// Stand-in for the APlus push servers: the director (HTTP) answers a phone's token with the websocket server's address,
// the websocket server pushes mini-text messages ("push", headers, a blank line, the body) and takes the phone's acks.
package com.tormerio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class PushServer {
	/** The ids of the messages the phones acked. */
	public final List<String> acks = new CopyOnWriteArrayList<String>();
	private final HttpServer director;
	private final WebSocketServer sockets;

	public PushServer() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		sockets = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
			public void onStart() {
				started.countDown();
			}

			public void onOpen(WebSocket phone, ClientHandshake handshake) {
			}

			public void onMessage(WebSocket phone, String message) {
				String[] lines = message.split("\n");
				if (lines[0].equals("ack") && lines.length > 1 && lines[1].startsWith("id:"))
					acks.add(lines[1].substring(3).trim());
			}

			public void onClose(WebSocket phone, int code, String reason, boolean remote) {
			}

			public void onError(WebSocket phone, Exception e) {
			}
		};
		sockets.setReuseAddr(true);
		sockets.start();
		started.await();
		director = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		director.createContext("/director/websocket/connect/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String token = exchange.getRequestURI().getPath().substring("/director/websocket/connect/".length());
				byte[] body = ("{\"code\":0,\"msg\":\"\",\"data\":{\"url\":\"ws://127.0.0.1:" + sockets.getPort() + "/push/"
						+ token + "\"}}").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		director.start();
	}

	/** The director's address, to which a phone adds its token. */
	public String directorUrl() {
		return "http://127.0.0.1:" + director.getAddress().getPort() + "/director/websocket/connect/";
	}

	public boolean connected() {
		return !sockets.getConnections().isEmpty();
	}

	/** Pushes a message to every connected phone. */
	public void push(String messageId, String body) throws IOException {
		sockets.broadcast(("push\nmessage-id: " + messageId + "\n\n" + body).getBytes("UTF-8"));
	}

	public void stop() throws InterruptedException {
		director.stop(0);
		sockets.stop();
	}
}
