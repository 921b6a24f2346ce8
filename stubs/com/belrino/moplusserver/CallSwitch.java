// Stand-in for MoPlus's call switch: rings accounts, routes answer, hold and hang-up, charges calls to numbers, keeps the history.
package com.belrino.moplusserver;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Its operations come through MoPlusServer.handle, under the server's lock; a phone waits there for its events. */
public class CallSwitch {

    /** The server's test-call service: it answers at once, free. */
    public static final String ECHO_NUMBER = "+18005550100";
    /** Credit each started minute of a call to a number costs. */
    static final double RATE = 0.02;
    /** Codes a call ends with: normally, the callee busy or refusing, no MoPlus user or no valid number, not enough credit. */
    static final int NORMAL = 2, BUSY = 3, NOT_A_USER = 25, NO_CREDIT = 27;

    private static class Call {
        String id, type, from, to, state;
        MoPlusServer.Account caller, callee;
        long started, answered;
    }

    private final MoPlusServer server;
    private final Map<String, Call> calls = new HashMap<String, Call>();
    private final Map<MoPlusServer.Account, JSONArray> events = new HashMap<MoPlusServer.Account, JSONArray>();
    private final Map<MoPlusServer.Account, Integer> heartbeats = new HashMap<MoPlusServer.Account, Integer>();
    private int next = 1;
    private long offset;

    CallSwitch(MoPlusServer server) {
        this.server = server;
    }

    /** Moves the switch's clock on, as if the calls going on had lasted that much longer. */
    public void advance(long millis) {
        synchronized (server) {
            offset += millis;
        }
    }

    /** The heartbeats the account's phone has sent. */
    public int heartbeats(String accountId) {
        synchronized (server) {
            Integer count = heartbeats.get(server.byId.get(accountId));
            return count == null ? 0 : count;
        }
    }

    public void setCredit(String accountId, double credit) throws JSONException {
        synchronized (server) {
            server.byId.get(accountId).json.put("credit", credit);
        }
    }

    JSONObject handle(MoPlusServer.Account me, String operation, JSONObject request) throws JSONException {
        if ("sip/events".equals(operation)) {
            long until = System.currentTimeMillis() + request.optLong("wait");
            for (long left = until - System.currentTimeMillis(); queue(me).length() == 0 && left > 0;
                 left = until - System.currentTimeMillis()) {
                try {
                    server.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return new JSONObject().put("events", events.put(me, new JSONArray()));
        } else if ("sip/heartbeat".equals(operation)) {
            if (!"ONLINE".equals(me.presence.get("SIP_PHONE"))) {
                return new JSONObject().put("error", "NOT_REGISTERED");
            }
            heartbeats.put(me, heartbeats(me.json.getString("id")) + 1);
            return new JSONObject();
        } else if ("calllog/clear".equals(operation)) {
            while (me.calls.length() > 0) {
                me.calls.remove(0);
            }
            return new JSONObject();
        } else if ("call/make".equals(operation)) {
            return make(me, request.getString("type"), request.getString("local"), request.getString("remote"));
        } else if (!operation.startsWith("call/")) {
            return null;
        }
        Call call = calls.get(request.optString("id"));
        if (call == null || (call.caller != me && call.callee != me) || "IDLE".equals(call.state)) {
            return new JSONObject().put("error", "NO_SUCH_CALL");
        }
        MoPlusServer.Account other = me == call.caller ? call.callee : call.caller;
        if ("call/answer".equals(operation) && me == call.callee && "RINGING".equals(call.state)) {
            call.state = "ACTIVE";
            call.answered = now();
            post(other, view(call, other, NORMAL));
        } else if ("call/decline".equals(operation) || "call/hangup".equals(operation)) {
            end(call, me, "call/decline".equals(operation) || me == call.callee && "RINGING".equals(call.state) ? BUSY : NORMAL);
        } else if ("call/hold".equals(operation) && !"RINGING".equals(call.state)) {
            call.state = request.optBoolean("hold") ? "HOLD" : "ACTIVE";
            post(other, view(call, other, NORMAL));
        } else if ("call/dtmf".equals(operation)) {
            post(other, new JSONObject().put("id", call.id).put("dtmf", request.optString("digits")));
            return new JSONObject();
        }
        return view(call, me, NORMAL);
    }

    /** An account is rung for free, whatever the caller dialled it as; a valid number, or the test service, answers at once. */
    private JSONObject make(MoPlusServer.Account me, String type, String from, String to) throws JSONException {
        MoPlusServer.Account callee = server.owner(to);
        if (callee != null) {
            type = type.startsWith("XMPP") ? "XMPP_TO_XMPP" : "SIP_TO_SIP";
            if (busy(callee)) {
                return new JSONObject().put("error", "BUSY").put("code", BUSY);
            }
        } else if (!ECHO_NUMBER.equals(to)) {
            if (!type.endsWith("_TO_NUMBER")) {
                return new JSONObject().put("error", "NOT_A_USER").put("code", NOT_A_USER);
            } else if (!valid(to)) {
                return new JSONObject().put("error", "NUMBER_INVALID").put("code", NOT_A_USER);
            } else if (me.json.optDouble("credit", 0) <= 0) {
                return new JSONObject().put("error", "NOT_ENOUGH_CREDIT").put("code", NO_CREDIT);
            }
        }
        Call call = new Call();
        call.id = "call" + next++;
        call.type = type;
        call.from = from;
        call.to = to;
        call.caller = me;
        call.callee = callee;
        call.started = now();
        call.state = callee == null ? "ACTIVE" : "RINGING";
        call.answered = callee == null ? call.started : 0;
        calls.put(call.id, call);
        post(callee, view(call, callee, NORMAL));
        return view(call, me, NORMAL);
    }

    /** Ends the call: both sides' history gets it, a call to a number is charged, the other side hears the code. */
    private void end(Call call, MoPlusServer.Account by, int code) throws JSONException {
        long duration = call.answered == 0 ? 0 : now() - call.answered;
        boolean missed = "RINGING".equals(call.state) && by == call.caller;
        call.state = "IDLE";
        history(call.caller, call.to, false, 1, duration, call.started);
        if (call.callee != null) {
            history(call.callee, call.from, true, missed ? 2 : 1, duration, call.started);
        } else if (!ECHO_NUMBER.equals(call.to)) {
            JSONObject account = call.caller.json;
            account.put("credit", account.optDouble("credit", 0) - Math.ceil(duration / 60000.0) * RATE);
        }
        MoPlusServer.Account other = by == call.caller ? call.callee : call.caller;
        post(other, view(call, other, code));
    }

    private void history(MoPlusServer.Account account, String number, boolean incoming, int status, long duration, long time)
            throws JSONException {
        account.calls.put(new JSONObject().put("id", "h" + next++).put("number", number).put("time", time)
                .put("duration", duration).put("status", status).put("incoming", incoming));
    }

    /** The call as the account sees it: the other side is its remote. */
    private static JSONObject view(Call call, MoPlusServer.Account to, int code) throws JSONException {
        boolean caller = to == call.caller;
        return new JSONObject().put("id", call.id).put("state", call.state).put("type", call.type).put("code", code)
                .put("remote", caller ? call.to : call.from).put("local", caller ? call.from : call.to);
    }

    private void post(MoPlusServer.Account account, JSONObject event) {
        if (account != null) {
            queue(account).put(event);
            server.notifyAll();
        }
    }

    private JSONArray queue(MoPlusServer.Account account) {
        if (!events.containsKey(account)) {
            events.put(account, new JSONArray());
        }
        return events.get(account);
    }

    private boolean busy(MoPlusServer.Account account) {
        for (Call call : calls.values()) {
            if (!"IDLE".equals(call.state) && (call.caller == account || call.callee == account)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the number is a phone number that can be called: E.164 and valid for its country. */
    private static boolean valid(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.isValidNumber(util.parse(number, null));
        } catch (NumberParseException e) {
            return false;
        }
    }

    private long now() {
        return System.currentTimeMillis() + offset;
    }
}
