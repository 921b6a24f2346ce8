package com.belrino.tiger.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The tiger SDK's entry: made once by the app with its settings, it holds the account, presence, calls and messages. */
public class TigerManager {

    private static TigerManager instance;

    final Context context;
    final TigerConfig config;
    final ServerClient server;
    final TigerDatabase database;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final AccountService accountService;
    private final CallManager callManager;
    private final CallLogManager callLogManager;
    private final MessageManager messageManager;
    private final ContactManager contactManager;
    private final UserInfo userInfo;

    private TigerManager(Context context, TigerConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
        server = new ServerClient(config);
        database = new TigerDatabase(this.context);
        accountService = new AccountService(this);
        callManager = new CallManager(this);
        callLogManager = new CallLogManager(this);
        messageManager = new MessageManager(this);
        contactManager = new ContactManager(this);
        userInfo = new UserInfo(this);
    }

    public static synchronized void init(Context context, TigerConfig config) {
        instance = new TigerManager(context, config);
    }

    public static TigerManager getInstance() {
        return instance;
    }

    /** Runs SDK work off the main thread, one task after another. */
    void background(Runnable task) {
        worker.execute(task);
    }

    /** Runs listener calls on the main thread. */
    void main(Runnable task) {
        mainHandler.post(task);
    }

    public AccountService getAccountService() {
        return accountService;
    }

    public AccountService getAccountManager() {
        return accountService;
    }

    public CallManager getCallManager() {
        return callManager;
    }

    public CallLogManager getCallLogManager() {
        return callLogManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public ContactManager getContactManager() {
        return contactManager;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public TigerConfig getConfig() {
        return config;
    }
}
