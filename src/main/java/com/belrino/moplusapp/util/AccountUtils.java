package com.belrino.moplusapp.util;

import android.content.Context;

import com.belrino.moplusapp.common.ActivityLifecycleListener;
import com.belrino.tiger.api.TigerManager;

import java.util.Calendar;

public class AccountUtils {

    public static boolean isAppInForeground(Context context) {
        return ActivityLifecycleListener.isForeground();
    }

    public static boolean hasAccount(Context context) {
        return TigerManager.getInstance().getAccountService().getAccount() != null;
    }

    /** Whether the account is signed in and its number's channel is up, so it can be charged. */
    public static boolean isAccountReady(Context context) {
        return hasAccount(context) && TigerManager.getInstance().getCallManager()
                .getStatus(com.belrino.tiger.api.CallManager.AccountType.SIP_PHONE).isConnected();
    }

    public static boolean isSameDay(long first, long second) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(first);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
