package com.belrino.gvphone.contacts;

import android.database.Cursor;

import com.tormerio.chatlib.ChatContact;
import com.tormerio.chatlib.domain.Invitee;

import com.tormerio.chatlib.domain.GvoiceInfos;
import com.tormerio.gvoice.GVoice;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.TaskExecutor;
import com.belrino.gvphone.data.StatusConstants;

import java.util.ArrayList;

/** The signed-in accounts (table accounts) and their Google Voice details (table gmail_accountInfos). */
public class AccountUtils {

    /** The row id of the account of this type, or -1 when it has never signed in here. */
    public static int getAccountId(String account, int type) {
        Cursor c = StatusConstants.dbHelper.query("accounts", new String[] { "_id" },
                "account=? and account_type=?", new String[] { account, String.valueOf(type) }, null, null, null);
        if (c == null)
            return -1;
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    /** The signed-in account's Google Voice number, SMS token and level, asked of Google Voice. */
    public static GvoiceInfos fetchGvoiceInfos() {
        return new GVoice().getGvoiceInfos();
    }

    public static boolean forAccount(String account) {
        return getAccountId(account, 1) != -1;
    }

    private static Cursor accountInfo(String account, String column) {
        return StatusConstants.dbHelper.query("gmail_accountInfos", new String[] { column },
                "account_id=?", new String[] { String.valueOf(getAccountId(account, 1)) }, null, null, null);
    }

    /** The Google Voice level (GVoice.GVOICE_ACCOUNT_LEVEL ordinal) saved for the account. */
    public static int getAccountLevel(String account) {
        Cursor c = accountInfo(account, "type");
        try {
            return c.moveToFirst() ? c.getInt(0) : GVoiceSettings.levelUnknown;
        } finally {
            c.close();
        }
    }

    /** The account's Google Voice number, or null when it has none. */
    public static String getAccount(String account) {
        return accountString(account, "phone_number");
    }

    /** The account's Google Voice SMS token (_rnr_se), which sending an SMS needs. */
    public static String getSmsToken(String account) {
        return accountString(account, "rnr_se");
    }

    private static String accountString(String account, String column) {
        Cursor c = accountInfo(account, column);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public static long getLastSmsTime(String account) {
        Cursor c = accountInfo(account, "last_received_sms_date");
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Invites this address to GV Phone through the invite server, in the account's name. */
    public static void sendInvite(final String address, final String account) {
        TaskExecutor.getInstance().execute(new Runnable() {
            public void run() {
                Invitee invitee = new Invitee();
                invitee.email = address;
                invitee.name = address.split("@")[0];
                ArrayList<Invitee> invitees = new ArrayList<Invitee>();
                invitees.add(invitee);
                ChatContact.inviteBelrinoFriend(account, account.split("@")[0], invitees);
            }
        });
    }
}
