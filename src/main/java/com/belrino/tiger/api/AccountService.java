package com.belrino.tiger.api;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The signed-in MoPlus account: kept on the phone, refreshed from the server, created, bound and signed out there. */
public class AccountService {

    public enum AccountAction {
        CREATE_SUCCESS, CREATE_FAILED, CREATE_NETWORK_ERROR, CREATE_VERIFICATION_ERROR, CREATE_VERIFICATION_TIMEOUT,
        CREATE_VERIFY_CODE_NOT_RECEIVED, CREATE_WRONG_NUMBER, CREATE_ACCOUNT_ALREADY_USED,
        BIND_SUCCESS, BIND_FAILED, BIND_NETWORK_ERROR, BIND_VERIFICATION_ERROR, BIND_VERIFICATION_TIMEOUT,
        BIND_VERIFY_CODE_NOT_RECEIVED, BIND_WRONG_NUMBER, BIND_GOOGLE_ACCOUNT_HAS_MONEY, BIND_FAIL_TEL_EXISTS_IN_OTHER_ACCOUNT,
        UNBIND_SUCCESS, UNBIND_FAIL, UNBIND_NETWORK_ERROR, LOGOUT_SUCCESS, LOGOUT_FAILED, LOGOUT_NETWORK_ERROR,
        SESSION_INVALID, REFRESH_SUCCESS_WITH_SUB_ACCOUNT_UNBOUND
    }

    /** The ways a number proves itself: a code the server sends by SMS, or one the user sends by SMS or MMS. */
    public enum AccountEntry {
        SMS, UP_SMS, UP_MMS
    }

    /** Why no verification code came. */
    public enum AccountSyncResult {
        FAILED, TOO_OFTEN, NETWORK_ERROR
    }

    public interface AccountUpdateCallback {
        void onAccountUpdated(Account2 account, AccountAction action);

        void onVerifyCodeFailed(AccountEntry type, AccountSyncResult reason);

        void onVerifyCodeReady(AccountEntry type, String verifyCode, String targetAddress);

        void onVerifyTypesUpdated(ArrayList<AccountEntry> types);
    }

    public interface AccountListener extends AccountUpdateCallback {
        void onGTalkAccountUpdated(GTalkAccount account);
    }

    private final TigerManager tiger;
    private final SharedPreferences prefs;
    private final List<AccountUpdateCallback> listeners = new CopyOnWriteArrayList<AccountUpdateCallback>();
    private Account account;
    private Account2 boundAccount;
    private boolean loaded;
    private String verifying;

    AccountService(TigerManager tiger) {
        this.tiger = tiger;
        prefs = tiger.context.getSharedPreferences("tiger", Context.MODE_PRIVATE);
    }

    /** The signed-in account; the first call reads it from the phone and starts its session. */
    public Account getAccount() {
        boolean start;
        synchronized (this) {
            start = !loaded;
            if (!loaded) {
                loaded = true;
                String stored = prefs.getString("account", null);
                try {
                    account = stored == null ? null : new Account(new JSONObject(stored));
                } catch (JSONException e) {
                    account = null;
                }
                tiger.server.setToken(account == null ? null : account.json.optString("token", null));
            }
        }
        if (start && account != null) {
            startSession();
        }
        return account;
    }

    public Account getLionAccount() { return getAccount(); }

    /** The session token the phone holds for the signed-in account, or null. */
    public String getCredential() {
        Account2 current = getAccount();
        return current == null ? null : current.json.optString("token", null);
    }

    public Account2 getBoundAccount() {
        return boundAccount;
    }

    public GTalkAccount getGTalkAccount() {
        Account2 current = getAccount();
        JSONArray subs = current == null ? null : current.json.optJSONArray("sub_accounts");
        for (int i = 0; subs != null && i < subs.length(); i++) {
            JSONObject sub = subs.optJSONObject(i);
            if (sub != null && Account2.AccountType.GOOGLE.name().equals(sub.optString("type"))) {
                return new GTalkAccount(sub);
            }
        }
        return null;
    }

    public GTalkAccount getGtalkAccount() { return getGTalkAccount(); }

    public GTalkAccount getGmailAccount() { return getGTalkAccount(); }

    public void addListener(AccountUpdateCallback listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AccountUpdateCallback listener) {
        listeners.remove(listener);
    }

    public void addAccountListener(AccountUpdateCallback listener) { addListener(listener); }

    public void removeAccountListener(AccountUpdateCallback listener) { removeListener(listener); }

    public void registerListener(AccountUpdateCallback listener) { addListener(listener); }

    public void unregisterListener(AccountUpdateCallback listener) { removeListener(listener); }

    public void addAccountUpdateCallback(AccountUpdateCallback listener) { addListener(listener); }

    public void removeAccountUpdateCallback(AccountUpdateCallback listener) { removeListener(listener); }

    public void addUpdateCallback(AccountUpdateCallback listener) { addListener(listener); }

    public void removeUpdateCallback(AccountUpdateCallback listener) { removeListener(listener); }

    public void addAccountActionListener(AccountUpdateCallback listener) { addListener(listener); }

    public void removeAccountActionListener(AccountUpdateCallback listener) { removeListener(listener); }

    /** Creates an account for a number or Google address proven by a verification code. */
    public void create(Account2.AccountType type, String address, AccountEntry verifyType, String code) {
        request("account/create", args(type, address).putOpt("verify_type", verifyType).putOpt("code", code), "CREATE");
    }

    /** Binds a number or Google address, proven by a verification code, to the signed-in account. */
    public void bind(Account2.AccountType type, String address, AccountEntry verifyType, String code) {
        request("account/bind", args(type, address).putOpt("verify_type", verifyType).putOpt("code", code), "BIND");
    }

    public void createAccount(Account2.AccountType type, String address, AccountEntry verifyType, String code) {
        create(type, address, verifyType, code);
    }

    public void bindAccount(Account2.AccountType type, String address, AccountEntry verifyType, String code) {
        bind(type, address, verifyType, code);
    }

    /** Creates an account for an address the phone has already signed in with (a Google sign-in). */
    public void createAccount(Account2.AccountType type, String address, boolean signedIn) {
        request("account/create", args(type, address).putOpt("signed_in", signedIn), "CREATE");
    }

    public void bindAccount(Account2.AccountType type, String address, boolean signedIn, boolean force) {
        request("account/bind", args(type, address).putOpt("signed_in", signedIn).putOpt("force", force), "BIND");
    }

    /** Signs in with the SIM's number or a signed-in Google address, creating the account if there is none. */
    public void provisionAccount(Account2.AccountType type, String address, boolean signedIn) {
        request("account/provision", args(type, address).putOpt("signed_in", signedIn), "CREATE");
    }

    /** Turns an account stored by an older version into a MoPlus account. */
    public void upgradeAccount(Account2.AccountType type, String address, boolean signedIn) {
        request("account/upgrade", args(type, address).putOpt("signed_in", signedIn), "CREATE");
    }

    public void unbind(Account2.AccountType type, String address) {
        request("account/unbind", args(type, address), "UNBIND");
    }

    public void logout() {
        request("account/logout", new Args(), "LOGOUT");
    }

    /** Reads the account again from the server, then its call log and messages. */
    public void refreshAccount() {
        tiger.background(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /** Asks the server for a code proving the number, sent the given way. */
    public void requestVerification(final AccountEntry type, String number) {
        verifying = number;
        final Args args = new Args().putOpt("verify_type", type).putOpt("address", number);
        tiger.background(new Runnable() {
            @Override
            public void run() {
                AccountSyncResult failure;
                try {
                    final JSONObject answer = tiger.server.call("verify/request", args);
                    if (!answer.has("error")) {
                        for (final AccountUpdateCallback listener : listeners) {
                            tiger.main(new Runnable() {
                                public void run() {
                                    listener.onVerifyCodeReady(type, answer.optString("code", null),
                                            answer.optString("target", null));
                                }
                            });
                        }
                        return;
                    }
                    failure = "TOO_OFTEN".equals(answer.optString("error")) ? AccountSyncResult.TOO_OFTEN : AccountSyncResult.FAILED;
                } catch (IOException e) {
                    failure = AccountSyncResult.NETWORK_ERROR;
                }
                final AccountSyncResult reason = failure;
                for (final AccountUpdateCallback listener : listeners) {
                    tiger.main(new Runnable() {
                        public void run() {
                            listener.onVerifyCodeFailed(type, reason);
                        }
                    });
                }
            }
        });
    }

    public void requestVerifyCode(AccountEntry type, String number) { requestVerification(type, number); }

    public void cancelVerification() {
        request("verify/cancel", new Args().putOpt("address", verifying), null);
    }

    public void stopVerification() { cancelVerification(); }

    /** Keeps a changed name or signature on the server. */
    void saveName(String key, String value) {
        request("account/update", new Args().putOpt(key, value), null);
    }

    /** Brings the account's channels up again after the server dropped them, and reads the account anew. */
    public void reconnect() {
        if (getAccount() != null) {
            startSession();
        }
    }

    private void startSession() {
        tiger.getCallManager().connect(getAccount());
        refreshAccount();
    }

    private void refresh() {
        if (getAccount() == null) {
            return;
        }
        try {
            JSONObject answer = tiger.server.call("account/get", new Args());
            if ("SESSION_INVALID".equals(answer.optString("error"))) {
                store(null);
                notifyUpdated(null, AccountAction.SESSION_INVALID);
                return;
            }
            if (answer.has("account")) {
                final JSONObject fresh = answer.getJSONObject("account");
                Account unbound = unbound(fresh);
                if (unbound == null) {
                    store(fresh);
                } else {
                    // the listeners hear what was unbound while the account still holds it, to name it; then it goes
                    notifyUpdated(unbound, AccountAction.REFRESH_SUCCESS_WITH_SUB_ACCOUNT_UNBOUND);
                    tiger.main(new Runnable() {
                        public void run() {
                            try {
                                store(fresh);
                            } catch (JSONException e) {
                                return;
                            }
                        }
                    });
                }
                for (final AccountUpdateCallback listener : listeners) {
                    if (listener instanceof AccountListener) {
                        tiger.main(new Runnable() {
                            public void run() {
                                ((AccountListener) listener).onGTalkAccountUpdated(getGTalkAccount());
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
        tiger.getCallLogManager().sync();
        tiger.getMessageManager().sync();
        tiger.getContactManager().sync();
    }

    /** Sends an account operation; its answer becomes the action the listeners hear, named after the prefix. */
    private void request(final String operation, final JSONObject args, final String prefix) {
        tiger.background(new Runnable() {
            @Override
            public void run() {
                String outcome;
                try {
                    JSONObject answer = tiger.server.call(operation, args);
                    if (answer.has("verify_types")) {
                        notifyVerifyTypes(answer.getJSONArray("verify_types"));
                        return;
                    }
                    outcome = answer.optString("error", "SUCCESS");
                    if (!answer.has("error")) {
                        if (answer.has("bound_account")) {
                            boundAccount = new Account(answer.getJSONObject("bound_account"));
                        }
                        if (answer.has("account")) {
                            store(answer.getJSONObject("account"));
                        } else if ("LOGOUT".equals(prefix)) {
                            store(null);
                        }
                    }
                } catch (IOException e) {
                    outcome = "NETWORK_ERROR";
                } catch (JSONException e) {
                    outcome = "FAILED";
                }
                if (prefix != null) {
                    notifyUpdated(account, action(prefix, outcome));
                    if ("CREATE".equals(prefix) && "SUCCESS".equals(outcome) && account != null) {
                        startSession();
                    }
                }
            }
        });
    }

    /** The numbers and addresses the account held that the server's copy no longer binds; null when none went. */
    private Account unbound(JSONObject fresh) throws JSONException {
        JSONObject gone = new JSONObject(account.json.toString()).put("sub_accounts", new JSONArray());
        List<String> kept = new ArrayList<String>();
        JSONArray subs = fresh.optJSONArray("sub_accounts");
        for (int i = 0; subs != null && i < subs.length(); i++) {
            kept.add(subs.getJSONObject(i).optString("address"));
        }
        subs = account.json.optJSONArray("sub_accounts");
        for (int i = 0; subs != null && i < subs.length(); i++) {
            if (!kept.contains(subs.getJSONObject(i).optString("address"))) {
                gone.getJSONArray("sub_accounts").put(subs.getJSONObject(i));
            }
        }
        return gone.getJSONArray("sub_accounts").length() == 0 ? null : new Account(gone);
    }

    private static AccountAction action(String prefix, String outcome) {
        for (String name : new String[]{prefix + "_" + outcome, prefix + "_FAILED", prefix + "_FAIL"}) {
            try {
                return AccountAction.valueOf(name);
            } catch (IllegalArgumentException e) {
                continue;
            }
        }
        return AccountAction.valueOf(prefix + "_FAILED");
    }

    private void store(JSONObject json) throws JSONException {
        synchronized (this) {
            loaded = true;
            account = json == null ? null : new Account(json);
            if (json == null) {
                prefs.edit().remove("account").commit();
            } else {
                prefs.edit().putString("account", json.toString()).commit();
            }
            tiger.server.setToken(json == null ? null : json.optString("token", null));
        }
    }

    /** The number must prove itself first: these are the ways the server offers. */
    private void notifyVerifyTypes(JSONArray names) throws JSONException {
        final ArrayList<AccountEntry> types = new ArrayList<AccountEntry>();
        for (int i = 0; i < names.length(); i++) {
            try {
                types.add(AccountEntry.valueOf(names.getString(i)));
            } catch (IllegalArgumentException e) {
                continue;
            }
        }
        for (final AccountUpdateCallback listener : listeners) {
            tiger.main(new Runnable() {
                public void run() {
                    listener.onVerifyTypesUpdated(types);
                }
            });
        }
    }

    private void notifyUpdated(final Account2 updated, final AccountAction action) {
        for (final AccountUpdateCallback listener : listeners) {
            tiger.main(new Runnable() {
                public void run() {
                    listener.onAccountUpdated(updated, action);
                }
            });
        }
    }

    private static Args args(Account2.AccountType type, String address) {
        return new Args().putOpt("type", type).putOpt("address", address);
    }

    /** A request's arguments. */
    static class Args extends JSONObject {
        @Override
        public Args putOpt(String key, Object value) {
            try {
                super.putOpt(key, value instanceof Enum ? value.toString() : value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }
}
