package com.belrino.moplusapp.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrino.moplusapp.setting.BillingManager;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.TigerManager;

/** Picks the board the home screen shows from the account's state: what it still lacks, else an invitation. */
public class BulletinBoardManager {

    private static BulletinBoardManager instance;

    private final SharedPreferences prefs;
    private BulletinBoard board;
    private boolean shouldShow = true;

    private BulletinBoardManager(Context context) {
        prefs = context.getSharedPreferences("bulletin_board", Context.MODE_PRIVATE);
    }

    public static synchronized BulletinBoardManager getInstance(Context context) {
        if (instance == null) {
            instance = new BulletinBoardManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Works out the board for the signed-in account; none once the user acted on it this session. */
    public void load() {
        Account2 account = TigerManager.getInstance().getAccountService().getAccount();
        int type;
        if (account == null) {
            type = 0;
        } else if (!account.hasSubAccount(Account2.AccountType.GOOGLE)) {
            type = BulletinBoard.SIGN_IN_GOOGLE;
        } else if (!account.hasSubAccount(Account2.AccountType.TEL) && AppFlavor.Config.type == com.belrino.tiger.api.ProductConfig.ProductType.MOPLUS) {
            type = BulletinBoard.ADD_NUMBER;
        } else if (BillingManager.getInstance().getCredits() < 1) {
            type = BulletinBoard.GET_CREDITS;
        } else {
            type = account.hasSubAccount(Account2.AccountType.TEL) ? BulletinBoard.INVITE_BY_NUMBER : BulletinBoard.INVITE_BY_GOOGLE;
        }
        board = type == 0 || prefs.getBoolean("handled_" + type, false) ? null : new BulletinBoard(type);
    }

    public void refresh() {
        load();
    }

    /** A new session: boards acted on before may show again. */
    public void reset() {
        prefs.edit().clear().commit();
    }

    public BulletinBoard getBulletinBoard() {
        return board;
    }

    public boolean shouldShow() {
        return shouldShow;
    }

    public void setShouldShow(boolean shouldShow) {
        this.shouldShow = shouldShow;
    }

    /** The user acted on the board: it goes away for this session. */
    public void handleEvent(int event) {
        prefs.edit().putBoolean("handled_" + event, true).commit();
        shouldShow = false;
        board = null;
    }
}
