package com.belrino.moplusapp.setting;

import android.content.Context;

import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.TigerManager;

/** Who is buying: the signed-in account's id. */
public class UserInfo {

    public UserInfo(Context context) {
    }

    public String getAccountId() {
        Account2 account = TigerManager.getInstance().getAccountService().getAccount();
        return account == null ? null : account.getId();
    }
}
