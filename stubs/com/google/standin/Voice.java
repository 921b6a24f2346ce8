// Stand-in for Google Voice's web pages: the account check GVoice reads (CheckAccount, from the account's Voice
// settings) and the web sign-in and settings pages GV Phone's hidden WebView fills in, which save what they are sent.
package com.google.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class Voice implements HttpHandler {
	private static final String PHONES = "/voice/b/0/settings/tab/phones", SMS = "/voice/b/0/settings/tab/voicemailsettings";
	private final Google google;
	private final Map<String, Google.Account> sessions = new ConcurrentHashMap<String, Google.Account>();

	Voice(Google google) {
		this.google = google;
		google.web.handle("/voice", this);
		google.web.handle("/ServiceLogin", this);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = "POST".equals(exchange.getRequestMethod())
				? form(new String(Google.readAll(exchange.getRequestBody()), "UTF-8")) : null;
		if (path.equals("/voice/b/0/settings/tab/settings")) {
			checkAccount(exchange);
			return;
		}
		if (path.equals("/ServiceLogin")) {
			page(exchange, "<form id='gaia_loginform' method='post' action='/ServiceLoginAuth'>"
					+ "<input id='Email' name='Email'><input id='Passwd' name='Passwd' type='password'></form>");
			return;
		}
		if (path.equals("/ServiceLoginAuth")) {
			Google.Account account = google.accounts.get(String.valueOf(form.get("Email")));
			if (account == null || !account.password.equals(form.get("Passwd")) || account.disabled) {
				redirect(exchange, "/ServiceLogin");
				return;
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, account);
			exchange.getResponseHeaders().add("Set-Cookie", "SID=" + session + "; Path=/");
			redirect(exchange, "/voice");
			return;
		}
		String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).replaceAll(".*SID=([^;]*).*", "$1");
		Google.Account account = sessions.get(cookie);
		if (account == null || path.equals("/voice/account/signout")) {
			sessions.remove(cookie);
			redirect(exchange, "/ServiceLogin");
		} else if (path.equals("/voice")) {
			page(exchange, "Google Voice");
		} else if (path.equals(PHONES) || path.equals(SMS)) {
			redirect(exchange, path + "/edit");
		} else if (form != null) {
			account.voiceSettings.putAll(form);
			redirect(exchange, path.startsWith(PHONES) ? PHONES + "/edit" : SMS + "/saved");
		} else if (path.equals(PHONES + "/edit")) {
			page(exchange, "<form method='post'><input type='checkbox' name='ephones' value='chat'>Google Chat"
					+ (account.forwardingPhone == null ? "" : "<input type='checkbox' name='ephones' value='"
							+ account.forwardingPhone + "' checked>" + account.forwardingPhone) + "</form>");
		} else if (path.equals(SMS + "/edit")) {
			page(exchange, "<form method='post'><input type='checkbox' id='enableSmsForwarding' name='enableSmsForwarding'>"
					+ "<input type='radio' id='on' name='screening' value='on' checked>"
					+ "<input type='radio' id='off' name='screening' value='off'>"
					+ "<input type='checkbox' id='csUnknown' name='csUnknown' checked>"
					+ "<input type='checkbox' id='vmEmail' name='vmEmail'></form>");
		} else {
			page(exchange, "Settings saved");
		}
	}

	/** The account's Voice settings in the lines GVoice reads: a forwarding phone, then the Voice number, then the token. */
	private void checkAccount(HttpExchange exchange) throws IOException {
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		Google.Account account = google.web.authTokens.get(auth.substring(auth.indexOf("auth=") + 5));
		if (account == null) {
			WebServer.respond(exchange, 401, "Error=BadAuthentication\n");
			return;
		}
		StringBuilder body = new StringBuilder();
		if (account.forwardingPhone != null)
			body.append("#xpath///root/settings/tags/tag=").append(account.forwardingPhone).append('\n');
		if (account.voiceNumber != null)
			body.append("#xpath///root/gvPhones/items/item/phoneNumber=").append(account.voiceNumber).append('\n');
		WebServer.respond(exchange, 200, body.append("#xpath///root/token=").append(account.rnrSe).append('\n').toString());
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length < 2)
				continue;
			String name = URLDecoder.decode(kv[0], "UTF-8"), value = URLDecoder.decode(kv[1], "UTF-8");
			fields.put(name, fields.containsKey(name) ? fields.get(name) + "," + value : value);
		}
		return fields;
	}

	private static void page(HttpExchange exchange, String body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		WebServer.respond(exchange, 200, "<html><body>" + body + "</body></html>");
	}

	private void redirect(HttpExchange exchange, String path) throws IOException {
		exchange.getResponseHeaders().set("Location", google.web.url(path));
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}
}
