package com.belrino.moplusapp;

import android.content.Context;
import android.content.Intent;

import com.belrino.tiger.api.TigerManager;

/** A push from the server means the account changed there: it is read again, with its calls and messages. */
public class PushHandler {

    public PushHandler(Context context) {
    }

    public void handlePushIntent(Intent intent) {
        if (intent != null && TigerManager.getInstance().getAccountService().getAccount() != null) {
            TigerManager.getInstance().getAccountService().refreshAccount();
        }
    }
}
