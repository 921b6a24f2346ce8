package com.belrino.tiger.api;

import android.content.Intent;

import com.belrino.tiger.presence.PresenceStateStore;
import com.belrino.tiger.prov.LionService;
import com.belrino.tiger.sip.SipPhone;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The account's channels (SIP for its number, XMPP for its Google address): their presence on the server, and calls. */
public class CallManager {

    public enum AccountStatus {
        ONLINE, BUSY, OFFLINE, UNKNOWN, CONNECTING;

        public boolean isConnected() {
            return this == ONLINE || this == BUSY;
        }
    }

    public enum PhoneType {
        SIP_PHONE, XMPP_PHONE
    }

    /** PhoneType under the names its callers use. */
    public interface AccountType { PhoneType SIP_PHONE = PhoneType.SIP_PHONE; PhoneType XMPP_PHONE = PhoneType.XMPP_PHONE; }

    public interface ChannelType extends AccountType { }

    public interface ServiceType extends AccountType { }

    public interface ConnectionType extends AccountType { }

    public enum CallType {
        SIP_TO_SIP(0), SIP_TO_NUMBER(1), XMPP_TO_XMPP(2), XMPP_TO_NUMBER(3);

        private final int value;

        CallType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface PresenceListener {
        void onStatusChanged(AccountStatus newStatus, AccountStatus oldStatus, int reason);
    }

    public interface CallListener {
        void onCallStateUpdate(Call call);
    }

    /** Reasons a channel goes offline, as the listeners read them. */
    static final int REASON_SIGN_IN_FAILED = 2, REASON_NO_CONNECTION = 10, REASON_TOKEN_REFUSED = 11, REASON_TOKEN_INVALID = 8;

    private final TigerManager tiger;
    private final Map<PhoneType, AccountStatus> statuses = new EnumMap<PhoneType, AccountStatus>(PhoneType.class);
    private final Map<PhoneType, List<PresenceListener>> listeners = new EnumMap<PhoneType, List<PresenceListener>>(PhoneType.class);
    private final List<CallListener> callListeners = new CopyOnWriteArrayList<CallListener>();
    private volatile Call currentCall;
    private volatile boolean listening;

    /** The number's registration: kept alive by heartbeats, renewed when the server has lost it. */
    private final SipPhone sipPhone = new SipPhone(new SipPhone.SipClient() {
        @Override
        public void sendHeartBeat() {
            tiger.background(new Runnable() {
                public void run() {
                    try {
                        if ("NOT_REGISTERED".equals(tiger.server.call("sip/heartbeat", new AccountService.Args()).optString("error"))) {
                            reregister();
                        }
                    } catch (IOException e) {
                        update(PhoneType.SIP_PHONE, AccountStatus.OFFLINE, REASON_NO_CONNECTION);
                    }
                }
            });
        }

        @Override
        public void reregister() {
            publish(PhoneType.SIP_PHONE, AccountStatus.ONLINE);
            listen();
        }
    });

    CallManager(TigerManager tiger) {
        this.tiger = tiger;
        for (PhoneType type : PhoneType.values()) {
            statuses.put(type, AccountStatus.OFFLINE);
            listeners.put(type, new CopyOnWriteArrayList<PresenceListener>());
        }
    }

    public synchronized AccountStatus getStatus(PhoneType type) {
        return statuses.get(type);
    }

    /** Sets the presence the channel shows; it stays chosen across starts and reaches the server. */
    public void setStatus(PhoneType type, AccountStatus status) {
        if (type == PhoneType.XMPP_PHONE) {
            PresenceStateStore.getInstance().setCurrentStatus(status);
        }
        publish(type, status);
    }

    public void setAccountStatus(PhoneType type, AccountStatus status) { setStatus(type, status); }

    public void addPresenceListener(PhoneType type, PresenceListener listener) {
        if (!listeners.get(type).contains(listener)) {
            listeners.get(type).add(listener);
        }
    }

    public void removePresenceListener(PhoneType type, PresenceListener listener) {
        listeners.get(type).remove(listener);
    }

    public void addStatusListener(PhoneType type, PresenceListener listener) { addPresenceListener(type, listener); }

    public void removeStatusListener(PhoneType type, PresenceListener listener) { removePresenceListener(type, listener); }

    public void addListener(PhoneType type, PresenceListener listener) { addPresenceListener(type, listener); }

    public void removeListener(PhoneType type, PresenceListener listener) { removePresenceListener(type, listener); }

    public void addStateListener(PhoneType type, PresenceListener listener) { addPresenceListener(type, listener); }

    public void registerListener(PhoneType type, PresenceListener listener) { addPresenceListener(type, listener); }

    /** Hears every call change, incoming calls included. */
    public void addCallListener(CallListener listener) {
        callListeners.add(listener);
    }

    public Call getCurrentCall() {
        return currentCall;
    }

    public Call getActiveCall() { return getCurrentCall(); }

    /** Signs the Talk channel in with a Google address and its password. */
    public void login(String address, String password) {
        signIn(new AccountService.Args().putOpt("address", address).putOpt("password", password), REASON_SIGN_IN_FAILED);
    }

    public void connect(String address, String password) { login(address, password); }

    /** Signs the Talk channel in with the tokens of a Google sign-in. */
    public void loginWithGoogleToken(String address, String accessToken, String refreshToken) {
        signIn(new AccountService.Args().putOpt("address", address).putOpt("access_token", accessToken)
                .putOpt("refresh_token", refreshToken), REASON_TOKEN_REFUSED);
    }

    private void signIn(final JSONObject credentials, final int refusal) {
        update(PhoneType.XMPP_PHONE, AccountStatus.CONNECTING, 0);
        tiger.background(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = tiger.server.call("xmpp/login", credentials);
                    update(PhoneType.XMPP_PHONE, answer.has("error") ? AccountStatus.OFFLINE : AccountStatus.ONLINE,
                            answer.has("error") ? refusal : 0);
                } catch (IOException e) {
                    update(PhoneType.XMPP_PHONE, AccountStatus.OFFLINE, REASON_NO_CONNECTION);
                }
            }
        });
    }

    /** Calls a number or account from the account's own; the server rings the account, or the number when the credit pays for it. */
    public Call makeCall(final CallType type, final String local, final String remote) {
        final Call call = new Call(tiger, true, type, local, remote);
        currentCall = call;
        call.setState(Call.CallState.DIALING, 0);
        tiger.background(new Runnable() {
            @Override
            public void run() {
                try {
                    call.update(tiger.server.call("call/make", new AccountService.Args().putOpt("type", type)
                            .putOpt("local", local).putOpt("remote", remote)));
                } catch (IOException e) {
                    call.update(new AccountService.Args().putOpt("code", Call.ERROR_NETWORK));
                }
            }
        });
        return call;
    }

    /** A call changed state, on the main thread: an ended one is no longer current and the server's log gets fetched. */
    void changed(Call call) {
        if (call.getState() == Call.CallState.IDLE && currentCall == call) {
            currentCall = null;
            tiger.background(new Runnable() {
                public void run() {
                    tiger.getCallLogManager().sync();
                }
            });
        }
        for (CallListener listener : callListeners) {
            listener.onCallStateUpdate(call);
        }
    }

    /** The number's SIP phone, whose client the keep-alive service drives. */
    public SipPhone getSipPhone() {
        return sipPhone;
    }

    /** Waits on the server for calls coming in and for what the other side of a call does, while the session lasts. */
    private synchronized void listen() {
        if (listening) {
            return;
        }
        listening = true;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (TigerManager.getInstance() == tiger) {
                    try {
                        JSONObject answer = tiger.server.call("sip/events", new AccountService.Args().putOpt("wait", 10000));
                        if (answer.has("error")) {
                            break;
                        }
                        final JSONArray events = answer.optJSONArray("events");
                        tiger.main(new Runnable() {
                            public void run() {
                                for (int i = 0; events != null && i < events.length(); i++) {
                                    onEvent(events.optJSONObject(i));
                                }
                            }
                        });
                    } catch (IOException e) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException stop) {
                            break;
                        }
                    }
                }
                listening = false;
            }
        }, "tiger-sip");
        thread.setDaemon(true);
        thread.start();
    }

    private void onEvent(JSONObject event) {
        Call call = currentCall;
        if (call != null && event.optString("id").equals(call.getId())) {
            if (event.has("state")) {
                call.update(event);
            }
        } else if (call == null && "RINGING".equals(event.optString("state"))) {
            call = new Call(tiger, false, CallType.valueOf(event.optString("type")), event.optString("local"), event.optString("remote"));
            currentCall = call;
            call.update(event);
        }
    }

    /** Brings up the channels of a signed-in account with the presence last chosen. */
    void connect(Account2 account) {
        if (account.hasSubAccount(Account2.AccountType.TEL)) {
            sipPhone.getSipClient().reregister();
            tiger.context.startService(new Intent(tiger.context, LionService.class));
        }
        if (account.hasSubAccount(Account2.AccountType.GOOGLE)) {
            publish(PhoneType.XMPP_PHONE, PresenceStateStore.getInstance().getCurrentStatus());
            listen();
        }
    }

    private void publish(final PhoneType type, final AccountStatus status) {
        if (status != AccountStatus.OFFLINE && !getStatus(type).isConnected()) {
            update(type, AccountStatus.CONNECTING, 0);
        }
        final JSONObject presence = new AccountService.Args().putOpt("channel", type).putOpt("status", status)
                .putOpt("status_message", type == PhoneType.XMPP_PHONE ? statusMessage() : null);
        tiger.background(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = tiger.server.call("presence/set", presence);
                    if (answer.has("error")) {
                        update(type, AccountStatus.OFFLINE,
                                "TOKEN_INVALID".equals(answer.optString("error")) ? REASON_TOKEN_INVALID : REASON_SIGN_IN_FAILED);
                    } else {
                        update(type, status, 0);
                    }
                } catch (IOException e) {
                    update(type, AccountStatus.OFFLINE, REASON_NO_CONNECTION);
                }
            }
        });
    }

    /** The text other Talk clients show with the presence: the account's signature, else the status signature. */
    private String statusMessage() {
        GTalkAccount gtalk = tiger.getAccountService().getGTalkAccount();
        return gtalk == null || gtalk.getSignature().length() == 0
                ? tiger.config.getString(TigerConfig.ConfigKey.STATUS_SIGNATURE) : gtalk.getSignature();
    }

    private void update(final PhoneType type, final AccountStatus status, final int reason) {
        final AccountStatus old;
        synchronized (this) {
            old = statuses.put(type, status);
        }
        if (old == status) {
            return;
        }
        for (final PresenceListener listener : listeners.get(type)) {
            tiger.main(new Runnable() {
                public void run() {
                    listener.onStatusChanged(status, old, reason);
                }
            });
        }
    }
}
