/*
 * Holds one sign-in request (credentials, result handler, context and mode) and starts it with
 * login(), which hands a LoginTask to TaskExecutor. After a successful LOGIN-mode sign-in, that
 * task calls saveAccountInfo. saveAccountInfo looks the username up in the "accounts" table
 * through StatusConstants.dbHelper. On the first sign-in it creates the account row, stores the
 * Talk friend list and inserts a gmail_accountInfos row built from GVoice data. On later sign-ins
 * it reads the stored account type and may refresh that row. Both paths set the shared
 * GVoiceSettings.selectedPresence and log a "Login_Succeed" analytics event.
 */
package com.belrino.gvphone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.chatlib.ChatContact;
import com.tormerio.chatlib.MeStatus;
import com.tormerio.chatlib.domain.GTalkFriend;
import com.tormerio.chatlib.domain.GvoiceInfos;
import com.tormerio.chatlib.domain.StatusInfo.Type;
import com.tormerio.gvoice.GVoice;
import com.tormerio.gvoice.GVoice.GVOICE_ACCOUNT_LEVEL;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.common.DebugLog;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.common.TaskExecutor;
import com.belrino.gvphone.contacts.GmailContactStore;
import com.belrino.gvphone.data.StatusConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class LoginManager {
    /**
     * Receives the LoginResult ordinal that LoginTask sends when the attempt ends.
     */
    Handler handler;
    Context context;
    String username;
    String password;
    /**
     * Only LOGIN mode saves account info and logs analytics in LoginTask.
     */
    LoginMode mode;
    /**
     * Built from the context. LoginTask reads "current_status" from it and writes
     * "contact_need_update" to it.
     */
    PrefsStore preferences;

    public LoginManager(Handler handler, Context context, String username,
            String password, LoginMode mode) {
        this.handler = handler;
        this.context = context;
        this.username = username;
        this.password = password;
        this.mode = mode;
        this.preferences = new PrefsStore(context);
    }

    /**
     * The currentTimeMillis argument only sets last_received_sms_date on first sign-in. The update
     * path reads the clock itself.
     */
    final void saveAccountInfo(long currentTimeMillis) {
        Map map = new HashMap();
        // The match is on this username with account_type 1, the same type the insert below
        // writes, so a missing row marks a first sign-in.
        Cursor query = StatusConstants.dbHelper.query(
                "accounts",
                new String[] {
                    "_id"
                },
                "account=? and account_type=?",
                new String[] {
                    this.username, String.valueOf(1)
                }
                , null, null, null);
        if (query == null || !query.moveToFirst()) {
            // First sign-in: no account row matched.
            CommonUtils.saveContactAvatar(this.username);
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("account_type", Integer.valueOf(1));
            contentvalues.put("account_first_login", Integer.valueOf(1));
            contentvalues.put("account", this.username);
            // The returned row id becomes account_id of the gmail_accountInfos row inserted below.
            long accountId = StatusConstants.dbHelper.insert("accounts", null, contentvalues, null);
            HSLog.i("belrino", " insert  userid=" + accountId);
            Vector set = ChatContact.getGTalkFriendList();
            // sortMode receives the number of friends fetched.
            GVoiceSettings.sortMode = set.size();
            Iterator iterator = set.iterator();
            // This loop saves each friend as a contact of this username. The third argument is 1
            // for pending friends and 0 for the rest.
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                GTalkFriend googlecontact = (GTalkFriend) iterator.next();
                String nickname = googlecontact.getNickname();
                String user = googlecontact.getUser();
                HSLog.i("belrino", " loginthread 中 insertAndUpdateGmailRose 执行");
                if (googlecontact.isPending())
                    GmailContactStore.saveContact(user, nickname, 1, this.username);
                else
                    GmailContactStore.saveContact(user, nickname, 0, this.username);
            } while (true);
            // The same ContentValues is reused for the gmail_accountInfos row, so it is cleared
            // first.
            contentvalues.clear();
            GVoice gVoice = new GVoice();
            GvoiceInfos infos = gVoice.getGvoiceInfos();
            HSLog.d("ihsvoice", "new voice info is " + infos);
            GVOICE_ACCOUNT_LEVEL gvoice_account_level = null;
            // When infos is null, the row gets only account_id and the date, and the level stays
            // null, which leads to the Unknown branch below.
            if (infos != null) {
                String gvoiceNumber = infos.getGvoiceNumber();
                if (gvoiceNumber != null) {
                    contentvalues.put("phone_number", gvoiceNumber);
                    contentvalues.put("rnr_se", infos.getSmsToken());
                }
                gvoice_account_level = infos.getAccountLevel();
                // The level's ordinal is stored as "type", which the update path later compares
                // against the GVoiceSettings level constants.
                contentvalues.put("type", Integer.valueOf(gvoice_account_level.ordinal()));
                GVoiceSettings.selectedPresence = gvoice_account_level.ordinal();
                DebugLog.w("belrino", "当前帐户级别" + GVoiceSettings.selectedPresence);
            }
            contentvalues.put("account_id", Long.valueOf(accountId));
            contentvalues.put("last_received_sms_date",
                    Long.valueOf(currentTimeMillis - currentTimeMillis % 60000L));
            StatusConstants.dbHelper.insert("gmail_accountInfos", null, contentvalues, null);
            contentvalues.clear();
            // This replaces the ordinal set above with the matching GVoiceSettings constant. A
            // level that is none of the three named ones keeps the ordinal and logs no account
            // type.
            if (gvoice_account_level != null
                    && gvoice_account_level != GVoice.GVOICE_ACCOUNT_LEVEL.UNKNOWN) {
                if (gvoice_account_level == GVoice.GVOICE_ACCOUNT_LEVEL.ADVANCED) {
                    GVoiceSettings.selectedPresence = GVoiceSettings.levelAdvanced;
                    map.put("FirstLoginAccountType", "FreeText");
                } else if (gvoice_account_level == GVoice.GVOICE_ACCOUNT_LEVEL.INTERMEDIATE) {
                    GVoiceSettings.selectedPresence = GVoiceSettings.levelIntermediate;
                    map.put("FirstLoginAccountType", "FreeCall");
                } else if (gvoice_account_level == GVoice.GVOICE_ACCOUNT_LEVEL.PRIMARY) {
                    GVoiceSettings.selectedPresence = GVoiceSettings.levelPrimary;
                    map.put("FirstLoginAccountType", "Gtalk");
                }
            } else {
                GVoiceSettings.selectedPresence = GVoiceSettings.levelUnknown;
                map.put("FirstLoginAccountType", "Unknown");
            }
            map.put("FirstLogin", "Yes");
            HSAnalytics.sharedAnalytics().logEvent("Login_Succeed", map);
            HSLog.d("ihsflurry", "Login_Succeed = " + map.toString());
        } else {
            // Returning account: the _id of the matched row keys its gmail_accountInfos row.
            int userid = query.getInt(query.getColumnIndex("_id"));
            HSLog.i("belrino", " update  userid=" + userid);
            Cursor cursor1 = StatusConstants.dbHelper.query("gmail_accountInfos", null,
                    "account_id=" + userid, null, null, null, null);
            // With no info row, nothing is logged or refreshed, and only the cursors are closed.
            if (cursor1 != null && cursor1.moveToFirst()) {
                int type = cursor1.getInt(cursor1.getColumnIndex("type"));
                ContentValues contentvalues2 = new ContentValues();
                // The flag becomes true for any stored type other than levelAdvanced, and only
                // then is GVoice queried again. A stored advanced type is trusted as is.
                boolean flag = false;
                if (type == GVoiceSettings.levelAdvanced) {
                    GVoiceSettings.selectedPresence = GVoiceSettings.levelAdvanced;
                    map.put("AccountType", "FreeText");
                } else {
                    if (type == GVoiceSettings.levelIntermediate) {
                        map.put("AccountType", "FreeCall");
                    } else if (type == GVoiceSettings.levelPrimary) {
                        map.put("AccountType", "Gtalk");
                    } else {
                        map.put("AccountType", "Unknown");
                    }
                    flag = true;
                }
                map.put("FirstLogin", "No");
                HSAnalytics.sharedAnalytics().logEvent("Login_Succeed", map);
                HSLog.d("ihsflurry", "Login_Succeed = " + map.toString());
                if (flag) {
                    GVoice gVoice = new GVoice();
                    GvoiceInfos gvoiceinfos = gVoice.getGvoiceInfos();
                    HSLog.d("belrino", "voice info is " + gvoiceinfos);
                    if (gvoiceinfos != null) {
                        String gvoiceNumber = gvoiceinfos.getGvoiceNumber();
                        if (gvoiceNumber != null) {
                            // Cleared so only the fresh number and token go into the update.
                            contentvalues2.clear();
                            contentvalues2.put("phone_number", gvoiceNumber);
                            contentvalues2.put("rnr_se", gvoiceinfos.getSmsToken());
                        }
                        GVOICE_ACCOUNT_LEVEL gvoice_account_level = gvoiceinfos.getAccountLevel();
                        // The row is written only for a known level, so an UNKNOWN result leaves
                        // the stored number, token and date untouched.
                        if (gvoice_account_level != GVoice.GVOICE_ACCOUNT_LEVEL.UNKNOWN) {
                            contentvalues2.put("type", Integer.valueOf(gvoice_account_level.ordinal()));
                            long l1 = System.currentTimeMillis();
                            contentvalues2.put("last_received_sms_date",
                                    Long.valueOf(l1 - (l1 % 60000)));
                            StatusConstants.dbHelper.update("gmail_accountInfos", contentvalues2,
                                    "account_id=" + userid, null, null);
                        }
                        // This runs even for UNKNOWN, so selectedPresence gets that ordinal
                        // although the row was not updated.
                        GVoiceSettings.selectedPresence = gvoice_account_level.ordinal();
                    }
                    contentvalues2.clear();
                }
            }
            if (cursor1 != null) {
                cursor1.close();
            }
        }
        // The accounts cursor is closed here, after either branch has finished reading its _id.
        if (query != null) {
            query.close();
        }
    }

    /**
     * A call made while MyStatus is CONNECTING does nothing, and no result reaches the handler.
     */
    public void login() {
        //当该值不等于connecting时，继续连接
        if (MeStatus.MyStatus != Type.CONNECTING) {
            TaskExecutor.getInstance().execute(new LoginTask(this));
        }
    }
}
