// Stand-in for BelriNo's invite server: takes GV Phone's invitations (AES-encrypted JSON), keeps who invited whom, answers OK.
package com.belrino.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class InviteServer {
	private final List<String> invited = new ArrayList<String>();
	private final HttpServer server;

	/** @param key the AES key the app and the server share */
	public InviteServer(final String key) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/mo/invite", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				int status = 200;
				String desc = "OK";
				try {
					String data = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^data=", ""), "UTF-8");
					Cipher cipher = Cipher.getInstance("AES");
					cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
					JSONObject invitation = new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)), "UTF-8"));
					String inviter = URLDecoder.decode(invitation.getString("inviterEmail"), "UTF-8");
					JSONArray invitees = invitation.getJSONArray("invitees");
					synchronized (invited) {
						for (int i = 0; i < invitees.length(); i++)
							invited.add(inviter + " -> " + URLDecoder.decode(invitees.getJSONObject(i).getString("email"), "UTF-8"));
					}
				} catch (Exception e) {
					status = 400;
					desc = String.valueOf(e);
				}
				byte[] answer = ("{\"result\":{\"statusCode\":" + status + ",\"desc\":" + JSONObject.quote(desc) + "}}\n").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/mo/invite";
	}

	/** Each invitation taken, as "inviter -> invitee". */
	public List<String> invited() {
		synchronized (invited) {
			return new ArrayList<String>(invited);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
