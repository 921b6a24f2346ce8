package com.belrino.tiger.api;

import android.os.Handler;
import android.os.SystemClock;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A call between the account and another account or a number; the server routes it, each change reaches the handlers. */
public class Call {

    public enum CallState {
        IDLE, DIALING, RINGING, CONNECTING, ACTIVE, HOLD;

        public boolean isActive() {
            return this != IDLE;
        }

        public boolean isOnHold() {
            return this == HOLD;
        }
    }

    /** How well the media gets through, as the engine measures it. */
    public enum CallQuality {
        GOOD, WEAK, POOR
    }

    /** Error codes: the call ended normally; the server could not be reached. */
    static final int ERROR_NORMAL = 2, ERROR_NETWORK = 4;

    private final TigerManager tiger;
    private final boolean outgoing;
    private final String localAccount;
    private final String remoteNumber;
    private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();
    private volatile CallManager.CallType callType;
    private volatile String id;
    private volatile CallState state = CallState.IDLE;
    private volatile boolean muted;
    private int errorCode;
    private long activeSince;
    private long endedAt;

    Call(TigerManager tiger, boolean outgoing, CallManager.CallType callType, String localAccount, String remoteNumber) {
        this.tiger = tiger;
        this.outgoing = outgoing;
        this.callType = callType;
        this.localAccount = localAccount;
        this.remoteNumber = remoteNumber;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public CallState getState() {
        return state;
    }

    String getId() {
        return id;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public String getLocalAccount() {
        return localAccount;
    }

    public CallManager.CallType getCallType() {
        return callType;
    }

    /** Why the call ended: 2 when it ended normally, else the server's reason (27: not enough credit). */
    public synchronized int getErrorCode() {
        return errorCode;
    }

    /** How long the call has been connected, in milliseconds. */
    public synchronized long getDuration() {
        return activeSince == 0 ? 0 : (endedAt == 0 ? SystemClock.elapsedRealtime() : endedAt) - activeSince;
    }

    public void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    public boolean isMuted() {
        return muted;
    }

    /** The microphone's sound goes to the other side, or not; no media engine runs here, so only the state changes. */
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setHold(boolean hold) {
        send("call/hold", new AccountService.Args().putOpt("hold", hold), false);
    }

    public void sendDtmf(String digits) {
        send("call/dtmf", new AccountService.Args().putOpt("digits", digits), false);
    }

    /** Connects while the answer reaches the server; the call is active once it has. */
    public void answer() {
        setState(CallState.CONNECTING, 0);
        send("call/answer", new AccountService.Args(), false);
    }

    public void decline() {
        send("call/decline", new AccountService.Args(), true);
    }

    public void hangUp() {
        send("call/hangup", new AccountService.Args(), true);
    }

    /** Sends an action on the call; the server's answer is the call's new state. One that ends the call ends it here even when refused. */
    private void send(final String operation, final AccountService.Args args, final boolean ends) {
        tiger.background(new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                try {
                    answer = tiger.server.call(operation, args.putOpt("id", id));
                } catch (IOException e) {
                    answer = new AccountService.Args().putOpt("code", ERROR_NETWORK);
                }
                if (answer.has("state") || ends) {
                    update(answer);
                }
            }
        });
    }

    /** Takes the state the server gives the call, on the main thread. */
    void update(final JSONObject view) {
        tiger.main(new Runnable() {
            public void run() {
                if (view.has("id")) {
                    id = view.optString("id");
                }
                if (view.has("type")) {
                    callType = CallManager.CallType.valueOf(view.optString("type"));
                }
                setState(CallState.valueOf(view.optString("state", "IDLE")), view.optInt("code", ERROR_NORMAL));
            }
        });
    }

    void setState(CallState newState, int code) {
        if (state == CallState.IDLE && newState == CallState.IDLE) {
            return;
        }
        synchronized (this) {
            if (newState == CallState.ACTIVE && activeSince == 0) {
                activeSince = SystemClock.elapsedRealtime();
            } else if (newState == CallState.IDLE && activeSince != 0) {
                endedAt = SystemClock.elapsedRealtime();
            }
            if (newState == CallState.IDLE) {
                errorCode = code;
            }
        }
        state = newState;
        tiger.getCallManager().changed(this);
        for (Handler handler : handlers) {
            handler.obtainMessage(100, this).sendToTarget();
        }
    }
}
