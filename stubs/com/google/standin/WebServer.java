// Stand-in for Google's accounts and Voice web API over HTTPS: ClientLogin answers from the stand-in's accounts.
// Later pages register with handle(); bodies go out gzipped, as GVoice reads them.
package com.google.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class WebServer {
	private final Google google;
	private final HttpsServer server;
	final Map<String, Google.Account> authTokens = new java.util.concurrent.ConcurrentHashMap<String, Google.Account>();

	WebServer(Google google) throws Exception {
		this.google = google;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(Google.serverContext()));
		handle("/accounts/ClientLogin", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				clientLogin(exchange);
			}
		});
		server.start();
	}

	public void handle(String path, HttpHandler handler) {
		server.createContext(path, handler);
	}

	public String url(String path) {
		return "https://localhost:" + server.getAddress().getPort() + path;
	}

	public static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2)
					params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		return params;
	}

	public static void respond(HttpExchange exchange, int status, String body) throws IOException {
		exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		exchange.sendResponseHeaders(status, 0);
		OutputStream out = new GZIPOutputStream(exchange.getResponseBody());
		out.write(body.getBytes("UTF-8"));
		out.close();
	}

	private void clientLogin(HttpExchange exchange) throws IOException {
		Map<String, String> params = query(exchange);
		Google.Account account = google.accounts.get(String.valueOf(params.get("Email")));
		if (account == null || !account.password.equals(params.get("Passwd")))
			respond(exchange, 403, "Error=BadAuthentication\n");
		else if (account.disabled)
			respond(exchange, 403, "Error=AccountDisabled\n");
		else if (account.webLoginRequired)
			respond(exchange, 403, "Error=BadAuthentication\nInfo=WebLoginRequired\n");
		else {
			String auth = UUID.randomUUID().toString();
			authTokens.put(auth, account);
			respond(exchange, 200, "SID=" + UUID.randomUUID() + "\nLSID=" + UUID.randomUUID() + "\nAuth=" + auth + "\n");
		}
	}

	void stop() {
		server.stop(0);
	}
}
