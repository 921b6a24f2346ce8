// Stand-in for MoPlus's own servers (accounts, presence, call logs, messages): JSON over HTTP on this machine.
package com.belrino.moplusserver;

import com.android.vending.billing.InAppBillingActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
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
        final JSONArray friends = new JSONArray();
        final JSONArray requests = new JSONArray();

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
        http.createContext("/oauth2/token", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                token(exchange);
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

    /** The address the phone's file proxy setting points at: it takes files only. */
    public String fileAddress() {
        return address() + "/files";
    }

    /** The address the phone's invitation setting points at: it takes invitations and notices only. */
    public String invitationAddress() {
        return address() + "/invitation";
    }

    /** Where the server takes an operation: under its file proxy's path, its invitation service's, or the CSCF proxy's (none). */
    private static String service(String operation) {
        return operation.startsWith("file/") ? "files/" : operation.matches("contact/(invite|inform)") ? "invitation/" : "";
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

    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private int sent;

    /** A Talk address asks to become the account's friend. */
    public synchronized void addFriendRequest(String accountId, String from) {
        byId.get(accountId).requests.put(from);
    }

    /** Who of the phone's contacts use MoPlus, Talk friends and their requests, messages and their files; null for other operations. */
    private JSONObject relay(String operation, Account account, JSONObject request) throws JSONException {
        if (operation.matches("contact/(search|upload)")) {
            JSONArray addresses = request.optJSONArray("contact/search".equals(operation) ? "addresses" : "numbers"), matches = new JSONArray();
            for (int i = 0; addresses != null && i < addresses.length(); i++) {
                Account owner = owner(addresses.getString(i));
                if (owner != null && owner != account) {
                    matches.put(new JSONObject().put("address", addresses.getString(i)).put("name", owner.json.opt("display_name")));
                }
            }
            return new JSONObject().put("matches", matches);
        } else if ("contact/sync".equals(operation)) {
            return new JSONObject().put("friends", new JSONArray(account.friends.toString()))
                    .put("requests", new JSONArray(account.requests.toString()));
        } else if ("contact/respond".equals(operation)) {
            String from = request.getString("from");
            for (int i = account.requests.length() - 1; i >= 0; i--) {
                if (from.equals(account.requests.getString(i))) {
                    account.requests.remove(i);
                }
            }
            Account owner = owner(from);
            if (request.optBoolean("accept")) {
                account.friends.put(new JSONObject().put("address", from).put("user", owner != null)
                        .put("name", owner == null ? from : owner.json.opt("display_name")));
                JSONArray mine = account.json.getJSONArray("sub_accounts");
                for (int i = 0; owner != null && i < mine.length(); i++) {
                    if ("GOOGLE".equals(mine.getJSONObject(i).optString("type"))) {
                        owner.friends.put(new JSONObject().put("address", mine.getJSONObject(i).getString("address"))
                                .put("user", true).put("name", account.json.opt("display_name")));
                    }
                }
            }
            return new JSONObject().put("friends", new JSONArray(account.friends.toString()));
        } else if ("file/upload".equals(operation)) {
            String id = "file" + files.size();
            files.put(id, java.util.Base64.getDecoder().decode(request.getString("data")));
            return new JSONObject().put("file", id);
        } else if ("file/get".equals(operation)) {
            byte[] data = files.get(request.optString("file"));
            return data == null ? new JSONObject().put("error", "NO_SUCH_FILE")
                    : new JSONObject().put("data", java.util.Base64.getEncoder().encodeToString(data));
        } else if ("message/delete".equals(operation)) {
            String numbers = request.optJSONArray("numbers").toString();
            for (int i = account.messages.length() - 1; i >= 0; i--) {
                if (numbers.contains(JSONObject.quote(account.messages.getJSONObject(i).getString("remote_number")))) {
                    account.messages.remove(i);
                }
            }
            return new JSONObject();
        } else if (!"message/send".equals(operation)) {
            return null;
        }
        Account to = owner(request.getString("remote_number"));
        if (to == null) {
            if (!request.optString("route_type").endsWith("_TO_NUMBER")) {
                return new JSONObject().put("error", "FAIL_REMOTE_USER_INVALID");
            }
            if (account.json.optDouble("credit", 0) <= 0) {
                return new JSONObject().put("error", "FAIL_NOT_ENOUGH_CREDIT");
            }
            smsOut.add(new String[]{request.getString("remote_number"), request.optString("text")});
            return new JSONObject();
        }
        to.messages.put(new JSONObject().put("id", to.json.getString("id") + "-s" + sent++)
                .put("remote_number", request.getString("local_number")).put("text", request.optString("text"))
                .put("type", request.optString("type", "TEXT")).put("file", request.opt("file"))
                .put("route_type", request.optString("route_type", "SIP_TO_SIP")).put("time", System.currentTimeMillis()).put("outgoing", false));
        return new JSONObject();
    }

    /** The number MoPlus takes up-verification messages at. */
    public static final String SMS_NUMBER = "+14155550100";

    private final Map<String, String[]> googleAccounts = new HashMap<String, String[]>();
    private final Set<String> talkSignedIn = new HashSet<String>();
    private final Map<String, String> oauthTokens = new HashMap<String, String>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final List<String[]> smsOut = new ArrayList<String[]>();
    private final List<String[]> smsIn = new ArrayList<String[]>();
    private final Random random = new Random();

    /** A Google account as Google and its Talk service know it: it signs in with its password or its OAuth tokens. */
    public synchronized void addGoogleAccount(String address, String password, String name) {
        googleAccounts.put(address, new String[]{password, name});
    }

    /** The texts the server sent by SMS to a number, taken by the carrier that delivers them. */
    public synchronized List<String> takeSms(String number) {
        return take(smsOut, number);
    }

    /** Takes the texts for the addressee, in the order they were sent, off the queue of {addressee, text} pairs. */
    private static List<String> take(List<String[]> queue, String addressee) {
        List<String> taken = new ArrayList<String>();
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (queue.get(i)[0].equals(addressee)) {
                taken.add(0, queue.remove(i)[1]);
            }
        }
        return taken;
    }

    /** An SMS the carrier delivers to the server's number. */
    public synchronized void receiveSms(String from, String to, String text) {
        smsIn.add(new String[]{from, to, text});
    }

    /** The account a number or Google address is bound to, as the server holds it; null when there is none. */
    public synchronized JSONObject account(String address) throws JSONException {
        Account owner = owner(address);
        return owner == null ? null : new JSONObject(owner.json.toString());
    }

    Account owner(String address) throws JSONException {
        for (Account account : byId.values()) {
            if (subIndex(account, address) >= 0) {
                return account;
            }
        }
        return null;
    }

    private static int subIndex(Account account, String address) throws JSONException {
        JSONArray subs = account.json.getJSONArray("sub_accounts");
        for (int i = 0; i < subs.length(); i++) {
            if (address.equals(subs.getJSONObject(i).optString("address"))) {
                return i;
            }
        }
        return -1;
    }

    /** Verification codes, Talk sign-in, and making, binding, leaving and upgrading accounts; null for other operations. */
    private JSONObject signIn(String operation, Account account, JSONObject request) throws JSONException {
        String type = request.optString("type"), address = request.optString("address");
        if ("verify/request".equals(operation)) {
            String code = String.valueOf(1000 + random.nextInt(9000));
            codes.put(address, code);
            if (!"SMS".equals(request.optString("verify_type"))) {
                return new JSONObject().put("code", code).put("target", SMS_NUMBER);
            }
            smsOut.add(new String[]{address, code + " (Mo+ access code) Enter it in Mo+ to finish the setup."});
            return new JSONObject();
        } else if ("verify/cancel".equals(operation)) {
            codes.remove(address);
            return new JSONObject();
        } else if ("xmpp/login".equals(operation)) {
            String[] google = googleAccounts.get(address);
            if (google == null || !(google[0].equals(request.optString("password", null))
                    || address.equals(oauthTokens.get(request.optString("access_token"))))) {
                return new JSONObject().put("error", "AUTH_FAILED");
            }
            talkSignedIn.add(address);
            return new JSONObject();
        } else if (account != null && "account/logout".equals(operation)) {
            byToken.values().removeAll(java.util.Collections.singleton(account));
            return new JSONObject();
        } else if (account != null && "account/unbind".equals(operation)) {
            int index = subIndex(account, address);
            if (index >= 0) {
                account.json.getJSONArray("sub_accounts").remove(index);
            }
            return new JSONObject().put("account", new JSONObject(account.json.toString()));
        }
        boolean bind = "account/bind".equals(operation);
        if (!bind && !operation.matches("account/(create|provision|upgrade)")) {
            return null;
        }
        String verify = request.optString("verify_type", null);
        if (verify != null) {
            String code = codes.get(address);
            if (code == null || !code.equals(request.optString("code").replaceAll("\\D", ""))) {
                return new JSONObject().put("error", "VERIFICATION_ERROR");
            } else if (!"SMS".equals(verify) && !received(address, code)) {
                return new JSONObject().put("error", "VERIFY_CODE_NOT_RECEIVED");
            }
            codes.remove(address);
        } else if (!request.optBoolean("signed_in")) {
            return new JSONObject().put("verify_types", new JSONArray().put("SMS").put("UP_SMS").put("UP_MMS"));
        } else if ("GOOGLE".equals(type) && !talkSignedIn.contains(address) && !"account/upgrade".equals(operation)) {
            return new JSONObject().put("error", "FAILED");
        }
        Account owner = owner(address);
        String[] google = googleAccounts.get(address);
        if (bind) {
            if (account == null) {
                return new JSONObject().put("error", "SESSION_INVALID");
            } else if (owner != null && owner != account) {
                if (!request.optBoolean("force")) {
                    return new JSONObject().put("error", "FAIL_TEL_EXISTS_IN_OTHER_ACCOUNT");
                }
                owner.json.getJSONArray("sub_accounts").remove(subIndex(owner, address));
            }
            if (owner != account) {
                account.json.getJSONArray("sub_accounts").put(new JSONObject().put("type", type).put("address", address)
                        .put("display_name", google == null ? null : google[1]));
            }
            return new JSONObject().put("account", new JSONObject(account.json.toString()));
        }
        if (owner == null) {
            createAccount(google == null ? null : google[1], type, address);
            owner = owner(address);
        } else {
            owner.json.put("token", UUID.randomUUID().toString());
            byToken.put(owner.json.getString("token"), owner);
        }
        return new JSONObject().put("account", new JSONObject(owner.json.toString()));
    }

    /** Credits a minute of a call and an SMS cost, by the number's country code. */
    private static final String[][] RATES = {{"1", "United States / Canada", "1.0", "1.0"},
            {"44", "United Kingdom", "2.0", "4.0"}, {"86", "China", "2.5", "4.0"}};
    /** The credits the five Play tiers buy. */
    private static final int[] TIERS = {100, 500, 1000, 2500, 5000};

    private final Set<String> talkRevoked = new HashSet<String>();
    private final Set<String> orders = new HashSet<String>();
    private final List<String[]> pushes = new ArrayList<String[]>();
    private final List<JSONObject> invitations = new ArrayList<JSONObject>();

    /** Another phone signs in to the account: this one's session ends, and it is told so by a push. */
    public synchronized void kickOff(String accountId) throws JSONException {
        Account account = byId.get(accountId);
        byToken.values().removeAll(java.util.Collections.singleton(account));
        account.json.put("token", UUID.randomUUID().toString());
        byToken.put(account.json.getString("token"), account);
        pushes.add(new String[]{accountId, new JSONObject().put("type", "kick_off").toString()});
    }

    /** Google withdraws the authorization MoPlus holds for the address's Talk sign-in. */
    public synchronized void revokeTalk(String address) {
        talkRevoked.add(address);
    }

    /** The pushes sent to the account's phone, taken by the push service that delivers them. */
    public synchronized List<String> takePushes(String accountId) {
        return take(pushes, accountId);
    }

    /** The invitations and notices the server sent: to, name, message, and from (the account id). */
    public synchronized List<JSONObject> invitations() {
        return new ArrayList<JSONObject>(invitations);
    }

    /** Rates, credits earned and bought, invitations, and the Talk signature and sign-in; null for other operations. */
    private JSONObject credits(String operation, Account account, JSONObject request) throws JSONException {
        if ("rate/find".equals(operation)) {
            String number = request.optString("number").replaceAll("\\D", "");
            String[] found = null;
            for (String[] rate : RATES) {
                if (number.startsWith(rate[0]) && (found == null || rate[0].length() > found[0].length())) {
                    found = rate;
                }
            }
            return found == null ? new JSONObject() : new JSONObject().put("region", found[1])
                    .put("rate", "sms".equals(request.optString("kind")) ? found[3] : found[2]);
        }
        if (account == null) {
            account = byToken.get(request.optString("token"));
        }
        if (account == null) {
            return null;
        }
        int credits = 0;
        if ("credit/add".equals(operation)) {
            credits = request.optInt("credits");
        } else if ("credit/purchase".equals(operation)) {
            String product = request.optString("product");
            int tier = product.matches(".*\\.tier[1-5]") ? product.charAt(product.length() - 1) - '1' : -1;
            if (tier < 0 || !product.equals(InAppBillingActivity.order(request.optString("order_id")))
                    || !orders.add(request.optString("order_id"))) {
                return new JSONObject().put("error", "PURCHASE_INVALID");
            }
            credits = TIERS[tier];
        } else if (operation.matches("contact/(invite|inform)")) {
            JSONArray sent = request.optJSONArray("invite".equals(operation.substring(8)) ? "invites" : "requests");
            for (int i = 0; sent != null && i < sent.length(); i++) {
                invitations.add(new JSONObject(sent.getJSONObject(i).toString()).put("from", account.json.getString("id")));
            }
            return new JSONObject();
        } else if (request.has("signature") || "presence/set".equals(operation)) {
            JSONArray subs = account.json.getJSONArray("sub_accounts");
            for (int i = 0; i < subs.length(); i++) {
                JSONObject sub = subs.getJSONObject(i);
                if ("GOOGLE".equals(sub.optString("type")) && request.has("signature")) {
                    sub.put("signature", request.getString("signature"));
                } else if ("GOOGLE".equals(sub.optString("type")) && "XMPP_PHONE".equals(request.optString("channel"))
                        && talkRevoked.contains(sub.optString("address"))) {
                    return new JSONObject().put("error", "TOKEN_INVALID");
                } else if ("GOOGLE".equals(sub.optString("type")) && "XMPP_PHONE".equals(request.optString("channel"))) {
                    sub.put("status_message", request.opt("status_message"));
                }
            }
            return null;
        } else {
            return null;
        }
        if (credits <= 0) {
            return new JSONObject().put("error", "NO_CREDITS");
        }
        account.json.put("credit", account.json.optDouble("credit", 0) + credits);
        return new JSONObject().put("account", new JSONObject(account.json.toString()));
    }

    /** Whether the number sent the code to the server's number. */
    private boolean received(String from, String code) {
        for (String[] sms : smsIn) {
            if (sms[0].equals(from) && sms[1].equals(SMS_NUMBER) && sms[2].contains(code)) {
                return true;
            }
        }
        return false;
    }

    /** Google's OAuth token endpoint: a sign-in's code (its account's address, Base64), or a refresh token, for tokens. */
    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String address = null, code = form.get("code");
        synchronized (this) {
            if ("authorization_code".equals(form.get("grant_type")) && code != null && code.startsWith("4/")) {
                address = new String(java.util.Base64.getUrlDecoder().decode(code.substring(2)), "UTF-8");
            } else if ("refresh_token".equals(form.get("grant_type"))) {
                address = oauthTokens.get(form.get("refresh_token"));
            }
            if (address != null && !googleAccounts.containsKey(address)) {
                address = null;
            }
        }
        JSONObject reply = new JSONObject();
        try {
            if (address == null) {
                reply.put("error", "invalid_grant");
            } else {
                reply.put("access_token", UUID.randomUUID().toString()).put("token_type", "Bearer").put("expires_in", 3600)
                        .put("refresh_token", form.containsKey("refresh_token") ? form.get("refresh_token") : UUID.randomUUID().toString());
                synchronized (this) {
                    oauthTokens.put(reply.getString("access_token"), address);
                    oauthTokens.put(reply.getString("refresh_token"), address);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        reply(exchange, address == null ? 400 : 200, reply);
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        JSONObject reply;
        int code = 200;
        try {
            JSONObject request = new JSONObject(body.length == 0 ? "{}" : new String(body, "UTF-8"));
            String path = exchange.getRequestURI().getPath().substring(1), operation = path.replaceFirst("^(files|invitation)/", "");
            reply = !path.equals(service(operation) + operation) ? null
                    : handle(operation, exchange.getRequestHeaders().getFirst("X-Tiger-Token"), request);
            if (reply == null) {
                code = 404;
                reply = new JSONObject().put("error", "UNKNOWN_OPERATION");
            }
        } catch (JSONException e) {
            code = 400;
            reply = new JSONObject();
        }
        reply(exchange, code, reply);
    }

    private static void reply(HttpExchange exchange, int code, JSONObject reply) throws IOException {
        byte[] data = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private synchronized JSONObject handle(String operation, String token, JSONObject request) throws JSONException {
        Account account = byToken.get(token);
        JSONObject signIn = signIn(operation, account, request);
        if (signIn != null) {
            return signIn;
        }
        JSONObject credits = credits(operation, account, request);
        if (credits != null) {
            return credits;
        }
        if (account == null) {
            return new JSONObject().put("error", "SESSION_INVALID");
        }
        JSONObject relayed = relay(operation, account, request);
        if (relayed != null) {
            return relayed;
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
