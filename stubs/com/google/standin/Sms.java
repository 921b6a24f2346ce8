// Stand-in for Google Voice's SMS: it takes the SMS an account sends (SendSMS, checked against the account's token)
// and the SMS phones send to an account, whose Talk clients then get the new-mail notice and fetch them (FetchSMS:
// the page GVoice parses, gzipped). While down, both pages answer 503.
package com.google.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class Sms {
	/** An SMS between an account and a phone number. */
	public static class Message {
		public final Google.Account account;
		public final String number, text;
		final long time = System.currentTimeMillis();

		Message(Google.Account account, String number, String text) {
			this.account = account;
			this.number = number;
			this.text = text;
		}
	}

	private final Google google;
	public final List<Message> sent = new CopyOnWriteArrayList<Message>();
	private final List<Message> received = new CopyOnWriteArrayList<Message>();
	public volatile boolean down;

	Sms(Google google) {
		this.google = google;
		google.web.handle("/voice/sms/send/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange);
			}
		});
		google.web.handle("/voice/inbox/recent/sms/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				fetch(exchange);
			}
		});
	}

	/** A phone texts the account's Voice number. */
	public void receive(String email, String number, String text) throws Exception {
		received.add(new Message(google.accounts.get(email), number, text));
		google.talk.newMail(email);
	}

	private Google.Account signedIn(HttpExchange exchange) {
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		return google.web.authTokens.get(auth.substring(auth.indexOf("auth=") + 5));
	}

	private void send(HttpExchange exchange) throws IOException {
		String phone = null, text = null, token = null;
		for (String pair : new String(Google.readAll(exchange.getRequestBody()), "UTF-8").split("&")) {
			String[] kv = pair.split("=", 2);
			String value = kv.length < 2 ? null : URLDecoder.decode(kv[1], "UTF-8");
			if (kv[0].equals("phoneNumber")) phone = value;
			else if (kv[0].equals("text")) text = value;
			else if (kv[0].equals("_rnr_se")) token = value;
		}
		Google.Account account = signedIn(exchange);
		boolean ok = !down && account != null && account.rnrSe.equals(token) && phone != null && text != null;
		if (ok) sent.add(new Message(account, phone, text));
		byte[] body = ("{\"ok\":" + ok + "}\n").getBytes("UTF-8");
		exchange.sendResponseHeaders(down ? 503 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The account's SMS, a thread a number, as the recent-SMS page: threads in JSON, then each thread's rows. */
	private void fetch(HttpExchange exchange) throws IOException {
		Google.Account account = signedIn(exchange);
		if (down || account == null) {
			WebServer.respond(exchange, down ? 503 : 401, "");
			return;
		}
		SimpleDateFormat date = format("M/d/yy h:mm a"), time = format("h:mm a");
		StringBuilder json = new StringBuilder(), html = new StringBuilder();
		for (Message message : received) {
			String id = "t" + message.number.replaceAll("\\D", "");
			if (message.account != account || json.indexOf('"' + id + '"') >= 0) continue;
			Message latest = message;
			StringBuilder rows = new StringBuilder();
			for (Message row : received) {
				if (row.account != account || !row.number.equals(message.number)) continue;
				latest = row;
				rows.append("<div class=\"gc-message-sms-row\">\n<span class=\"gc-message-sms-from\">").append(row.number)
						.append(":</span>\n<span class=\"gc-message-sms-text\">").append(row.text.replace("&", "&amp;")
						.replace("<", "&lt;")).append("</span>\n<span class=\"gc-message-sms-time\">")
						.append(time.format(row.time)).append("</span>\n</div>\n");
			}
			json.append(json.length() == 0 ? "" : ",").append('"').append(id).append("\":{\"startTime\":").append(latest.time)
					.append(",\"displayStartDateTime\":\"").append(date.format(latest.time)).append("\",\"phoneNumber\":\"")
					.append(message.number).append("\",\"displayNumber\":\"").append(message.number).append("\"}");
			html.append("<div id=\"").append(id).append("\" class=\"gc-message\">\n").append(rows).append("</div>\n");
		}
		WebServer.respond(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n<json><![CDATA[{\"messages\":{"
				+ json + "}}]]></json>\n<html><![CDATA[\n" + html + "]]></html>\n</response>\n");
	}

	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
