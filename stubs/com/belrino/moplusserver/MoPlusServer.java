// Stand-in for MoPlus's own servers (accounts, presence, call logs, messages): JSON over HTTP on this machine.
package com.belrino.moplusserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Each request posts JSON to /operation with the account's token in X-Tiger-Token; the answer is JSON, "error" when refused. */
public class MoPlusServer {

    /** An account as the server keeps it: what the phone sees, its presence, calls and messages. */
    static class Account {
        final JSONObject json;
        final Map<String, String> presence = new HashMap<String, String>();
        final JSONArray calls = new JSONArray();
        final JSONArray messages = new JSONArray();

        Account(JSONObject json) {
            this.json = json;
        }
    }

    private final HttpServer http;
    private final Map<String, Account> byToken = new HashMap<String, Account>();
    final Map<String, Account> byId = new HashMap<String, Account>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** Calls between accounts and to numbers. */
    public final CallSwitch calls = new CallSwitch(this);
    private int nextId = 1;

    private MoPlusServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on a free port of this machine. */
    public static MoPlusServer start() throws IOException {
        return new MoPlusServer();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The address the phone's CSCF proxy setting points at. */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Makes an account with a number or Google address bound; the answer is what the phone keeps once signed in. */
    public synchronized JSONObject createAccount(String displayName, String type, String address) throws JSONException {
        JSONObject json = new JSONObject().put("id", String.valueOf(nextId++)).put("token", UUID.randomUUID().toString())
                .put("display_name", displayName).put("name", displayName).put("credit", 0)
                .put("sub_accounts", new JSONArray().put(new JSONObject().put("type", type).put("address", address)
                        .put("display_name", displayName)));
        Account account = new Account(json);
        byToken.put(json.getString("token"), account);
        byId.put(json.getString("id"), account);
        return new JSONObject(json.toString());
    }

    /** The presence an account's channel shows, or null before it signed in. */
    public synchronized String presence(String accountId, String channel) {
        return byId.get(accountId).presence.get(channel);
    }

    /** A call to or from the account; status 2 is a missed call. */
    public synchronized void addCall(String accountId, String number, boolean incoming, int status) throws JSONException {
        JSONArray calls = byId.get(accountId).calls;
        calls.put(new JSONObject().put("id", accountId + "-c" + calls.length()).put("number", number)
                .put("time", System.currentTimeMillis()).put("status", status).put("incoming", incoming));
    }

    /** A message that arrived for the account. */
    public synchronized void addMessage(String accountId, String from, String text) throws JSONException {
        JSONArray messages = byId.get(accountId).messages;
        messages.put(new JSONObject().put("id", accountId + "-m" + messages.length()).put("remote_number", from)
                .put("text", text).put("time", System.currentTimeMillis()).put("outgoing", false));
    }

    private void answer(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        JSONObject reply;
        int code = 200;
        try {
            JSONObject request = new JSONObject(body.size() == 0 ? "{}" : body.toString("UTF-8"));
            reply = handle(exchange.getRequestURI().getPath().substring(1), exchange.getRequestHeaders().getFirst("X-Tiger-Token"), request);
            if (reply == null) {
                code = 404;
                reply = new JSONObject().put("error", "UNKNOWN_OPERATION");
            }
        } catch (JSONException e) {
            code = 400;
            reply = new JSONObject();
        }
        byte[] data = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private synchronized JSONObject handle(String operation, String token, JSONObject request) throws JSONException {
        Account account = token == null ? null : byToken.get(token);
        if (account == null) {
            return new JSONObject().put("error", "SESSION_INVALID");
        }
        if ("account/get".equals(operation)) {
            return new JSONObject().put("account", new JSONObject(account.json.toString()));
        } else if ("account/update".equals(operation)) {
            for (String key : new String[]{"display_name", "name"}) {
                if (request.has(key)) {
                    account.json.put(key, request.getString(key));
                }
            }
            return new JSONObject().put("account", new JSONObject(account.json.toString()));
        } else if ("presence/set".equals(operation)) {
            account.presence.put(request.getString("channel"), request.getString("status"));
            return new JSONObject();
        } else if ("calllog/sync".equals(operation)) {
            return new JSONObject().put("calls", new JSONArray(account.calls.toString()));
        } else if ("message/sync".equals(operation)) {
            return new JSONObject().put("messages", new JSONArray(account.messages.toString()));
        }
        return calls.handle(account, operation, request);
    }

    /** Sends a request as the account whose token it is, as that account's phone does. */
    public JSONObject request(String token, String operation, JSONObject request) throws JSONException {
        return handle(operation, token, request);
    }
}
