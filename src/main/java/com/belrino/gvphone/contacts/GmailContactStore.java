/*
 * Keeps the local SQLite contact tables in step with the chat library's roster, presence and vCard
 * data. Each contact has a row in gmail_contacts, found by account_id and bare_jid. It may also
 * have an index row in all_contacts whose related_id points back to that row with contact_type 3.
 * Its avatar bytes, hash and formatted name sit in vcard_temps, keyed by jidStr. The write paths
 * share one check-then-write pattern: query, insert if no row is found, otherwise update. The
 * contact-writing methods are static synchronized, so they lock the class and their
 * check-then-insert steps cannot interleave with each other.
 */
package com.belrino.gvphone.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.chatlib.ChatContact;
import com.tormerio.chatlib.ChatContact.InviteType;
import com.tormerio.chatlib.domain.GTalkVcard;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.data.StatusConstants;

import java.util.HashMap;
import java.util.Map;

public class GmailContactStore {

    /**
     * Returns is_pending for the gmail_contacts row whose _id equals the argument. The argument is
     * matched against _id, not bare_jid. Gives 0 when no row matches.
     */
    public static int getPendingFlag(String gtalkNumber) {
        Cursor cursor = StatusConstants.dbHelper.query("gmail_contacts",
                new String[] {
        "is_pending"
        },
                "_id=?", new String[] {
                gtalkNumber
        }, null, null, null);
        int pend = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                pend = cursor.getInt(cursor.getColumnIndex("is_pending"));
            }
        }
        cursor.close();
        return pend;
    }

    /**
     * Finds the all_contacts _id whose related_id equals jid and whose contact_type equals the
     * given int, or -1 when there is none. The jid is bound as a parameter, but the int is written
     * straight into the where text.
     */
    public static long getRelatedContactId(String jid, int oldChatMessageId) {
        String whereClause =
                "related_id=? and contact_type=" + oldChatMessageId;
        Cursor cursor = StatusConstants.dbHelper.query("all_contacts", new String[] {
            "_id"
        }, whereClause, new String[] {
            jid
        }, null, null, null);
        long pend = -1;
        if (cursor.moveToFirst()) {
            pend = cursor.getLong(0);
        }
        cursor.close();
        return pend;
    }

    /**
     * Marks every gmail_contacts row as offline in one update statement; it has no per-account
     * filter.
     */
    public static void resetPresenceStatus() {
        ContentValues contentValues = new ContentValues();

        contentValues.put("presence_status", StatusConstants.statusOffline);
        // The where clause matches only rows that are not already offline, so rows already offline
        // are not rewritten.
        String where = "presence_status<>" + StatusConstants.statusOffline;
        StatusConstants.dbHelper.update("gmail_contacts", contentValues, where, null, null);
        contentValues.clear();
    }

    /**
     * Records a presence change for jid under localJid's account. The caller's ContentValues is
     * used as a scratch buffer: it is cleared at the start and the end, so any values the caller
     * put in it are lost. The account id is computed again for the insert values and for the
     * query.
     */
    public static synchronized void updatePresence(String jid, int status, int monkey,
            String localJid, ContentValues contentValues) {
        contentValues.clear();
        contentValues.put("account_id",
                AccountUtils.getAccountId(localJid, 1));
        contentValues.put("bare_jid", jid);
        contentValues.put("presence_status", status);
        contentValues.put("is_monkey_user", monkey);

        Cursor c =
        StatusConstants.dbHelper.query("gmail_contacts", null, "account_id=? and "
        + "bare_jid=?", new String[] {
                String.valueOf(AccountUtils.getAccountId(localJid, 1)),
                jid
        }, null, null, null);

        // No row for this account and jid yet. Insert a full row, then an all_contacts index row
        // that carries only related_id, contact_type 3 and account_id. It has no display_name or
        // sort_key, unlike the index rows written by saveContact.
        if (!c.moveToFirst()) {
            long contactId = StatusConstants.dbHelper.insert("gmail_contacts", null, contentValues, null);
            contentValues.clear();
            contentValues.put("related_id", contactId);
            contentValues.put("contact_type", 3);
            contentValues.put("account_id",
                    AccountUtils.getAccountId(localJid, 1));
            StatusConstants.dbHelper.insert("all_contacts", null, contentValues, null);
        } else {
            // Existing row: only presence_status and is_monkey_user change; bare_jid and
            // account_id already match the lookup.
            String contactId = c.getString(c.getColumnIndex("_id"));
            contentValues.clear();
            contentValues.put("presence_status", status);
            contentValues.put("is_monkey_user", monkey);
            StatusConstants.dbHelper.update("gmail_contacts", contentValues, "_id=?",
                    new String[] {
                        contactId
                    }, null);
        }
        c.close();

        // The first cursor is closed above before this variable is reused for the vcard_temps
        // lookup.
        c =
        StatusConstants.dbHelper.query("vcard_temps", new String[] {
        "jidStr"
        }, "jidStr=?", new String[] {
                jid
        }, null, null, null);
        // Creates a placeholder vcard_temps row holding only jidStr. A later saveVcard for this
        // jid then takes its update branch.
        if (!c.moveToFirst()) {
            contentValues.clear();
            contentValues.put("jidStr", jid);
            StatusConstants.dbHelper.insert("vcard_temps", null, contentValues, null);
        }
        c.close();

        contentValues.clear();
    }

    public static synchronized void saveContact(String jid, String nickName, int pend,
            String localJid) {
        ContentValues values = new ContentValues();
        values.put("nick_name", nickName);
        values.put("display_name", TextUtils.isEmpty(nickName) ? jid.split("\\@")[0] : nickName);
        values.put("account_id", AccountUtils.getAccountId(localJid, 1));
        values.put("bare_jid", jid);
        values.put("is_pending", pend);
        Cursor cursor =
        		StatusConstants.dbHelper.query("gmail_contacts", null, "account_id=? and "
        + "bare_jid=?", new String[] {
                String.valueOf(AccountUtils.getAccountId(localJid, 1)),
                jid
        }, null, null, null);
        // New contact: this method does not take a caller buffer, so the local values map is
        // reused for the index row after the insert.
        if (!cursor.moveToFirst()) {
            long contactId = StatusConstants.dbHelper.insert("gmail_contacts", null, values, null);
            // A pending contact has no index row, so it appears only in gmail_contacts.
            if (pend != 1) {
                values.clear();
                values.put("related_id", contactId);
                values.put("display_name",
                        TextUtils.isEmpty(nickName) ? jid.split("\\@")[0] : nickName);
                values.put("sort_key",
                        TextUtils.isEmpty(nickName) ? jid.split("\\@")[0] : nickName);
                values.put("contact_type",
                        3);
                values.put(
                        "account_id",
                        AccountUtils.getAccountId(localJid,
                                1));
                StatusConstants.dbHelper.insert("all_contacts", null, values, null);
            }
            values.clear();
        } else {
            // Existing contact: related is that row's _id as text and is used as the all_contacts
            // related_id.
            String related = cursor.getString(cursor.getColumnIndex("_id"));
            ContentValues contentValues = new ContentValues();
            // Only a non-empty nickName rewrites the gmail_contacts row; with an empty one,
            // nick_name, display_name and is_pending keep their stored values.
            if (!TextUtils.isEmpty(nickName)) {
                contentValues.clear();
                contentValues.put("nick_name", nickName);
                contentValues.put("display_name", nickName);
                contentValues.put("is_pending", pend);
                StatusConstants.dbHelper.update("gmail_contacts", contentValues, "_id=?",
                        new String[] {
                            related
                        }, null);
                Cursor c =
                StatusConstants.dbHelper.query("all_contacts", null,
                        "contact_type=? and "
                                + "related_id=?",
                        new String[] {
                                String.valueOf(3),
                                related
                        }, null, null, null);
                // Insert runs only when the index row is missing and the contact is not pending.
                // Otherwise the else branch updates. If the row is missing and the contact is
                // pending, that update matches no rows.
                if (!c.moveToFirst() && pend != 1) {
                    contentValues.clear();
                    contentValues.put("related_id", related);
                    contentValues.put("display_name",
                            TextUtils.isEmpty(nickName) ? jid.split("\\@")[0] : nickName);
                    contentValues.put("sort_key",
                            TextUtils.isEmpty(nickName) ? jid.split("\\@")[0] : nickName);
                    contentValues.put("contact_type",
                            3);
                    contentValues.put(
                            "account_id",
                            AccountUtils.getAccountId(localJid,
                                    1));
                    StatusConstants.dbHelper.insert("all_contacts", null, contentValues, null);
                } else {
                    contentValues.clear();
                    // nickName is known to be non-empty here, so no jid fallback is needed.
                    contentValues.put("display_name", nickName);
                    contentValues.put("sort_key", nickName);

                    StatusConstants.dbHelper.update("all_contacts", contentValues,
                            "related_id=? and "
                                    + "contact_type"
                                    + "=?", new String[] {
                                    related,
                        "3"
                    }, null);
                }
                c.close();
            } else {

                // With no nickname, the only change is adding a missing index row for a
                // non-pending contact, using the jid-derived name.
                Cursor c1 =
                StatusConstants.dbHelper.query("all_contacts", null,
                        "contact_type=? and "
                                + "related_id=?",
                        new String[] {
                                String.valueOf(3),
                                related
                        }, null, null, null);
                if (!c1.moveToFirst() && pend != 1) {
                    contentValues.clear();
                    contentValues.put("related_id", related);
                    contentValues.put("display_name",
                            TextUtils.isEmpty(nickName) ? jid.split("\\@")[0] : nickName);
                    contentValues.put("sort_key",
                            TextUtils.isEmpty(nickName) ? jid.split("\\@")[0] : nickName);
                    contentValues.put("contact_type",
                            3);
                    contentValues.put(
                            "account_id",
                            AccountUtils.getAccountId(localJid,
                                    1));
                    StatusConstants.dbHelper.insert("all_contacts", null, contentValues, null);
                }
                c1.close();
            }
            contentValues.clear();

        }
        cursor.close();
        // Same placeholder vcard_temps step as in updatePresence, run whichever branch was taken
        // above.
        cursor =
        StatusConstants.dbHelper.query("vcard_temps", new String[] {
        "jidStr"
        }, "jidStr=?", new String[] {
                jid
        }, null, null, null);
        if (!cursor.moveToFirst()) {
            values.clear();
            values.put("jidStr", jid);
            StatusConstants.dbHelper.insert("vcard_temps", null, values, null);
        }
        cursor.close();

        values.clear();
    }

    /**
     * Loads the cached vCard for jid from the chat library and stores its avatar, name and the
     * caller's photoHash through saveVcard. It does nothing when the library has no vCard. The
     * caller's ContentValues is cleared first and is overwritten by saveVcard.
     */
    public static void saveGtalkVcard(String jid, String photoHash, ContentValues contentValues) {
        contentValues.clear();
        GTalkVcard vcard = ChatContact.getGtalkVard(jid);
        if (vcard != null) {
            byte[] vcardBytes = vcard.getAvatar();

            saveVcard(jid, vcardBytes, photoHash, vcard.getFormatterName(), contentValues);
            if (vcardBytes != null) {
                Bitmap bmp = BitmapFactory.decodeByteArray(vcardBytes, 0, vcardBytes.length);
                if (bmp != null) {
                    bmp.recycle();
                }
            }
        }
    }

    /**
     * Upserts vcard_temps by jidStr. On update, photo_data, formatted_name and photo_hash are all
     * overwritten. A null argument stores NULL, so passing null photoData clears a stored avatar
     * rather than keeping it.
     */
    public static void saveVcard(String jid, byte[] photoData, String photoHash, String name,
            ContentValues contentValues) {
        Cursor cursor =
        StatusConstants.dbHelper.query("vcard_temps", new String[] {
        "jidStr"
        }, "jidStr=?", new String[] {
                jid
        }, null, null, null);
        if (!cursor.moveToFirst()) {
            contentValues.clear();
            contentValues.put("jidStr", jid);
            contentValues.put("photo_data", photoData);
            contentValues.put("formatted_name", name);
            contentValues.put("photo_hash", photoHash);
            StatusConstants.dbHelper.insert("vcard_temps", null, contentValues, null);
        } else {
            contentValues.clear();
            contentValues.put("photo_data", photoData);
            contentValues.put("formatted_name", name);
            contentValues.put("photo_hash", photoHash);
            StatusConstants.dbHelper.update("vcard_temps", contentValues, "jidStr=?",
                    new String[] {
                        jid
                    }, null);
        }
        cursor.close();
    }

    /**
     * Sends a chat invite to friendJid and reacts to the InviteType result with a toast and
     * usually an analytics event. flurryLog only appears in the debug log text; the events carry
     * the per-case maps instead.
     */
    public static void addGtalkFriend(Map<String, String> flurryLog, String localJid, Context context,
            String friendJid) {

        InviteType result = ChatContact.inviteGtalkFriend(friendJid);
        switch (result) {
            case SENT:
                Map<String, String> roomData5 = new HashMap<String, String>();
                if (friendJid.contains("@gmail.com")) {
                    roomData5.put("EmailType", "Gmail");
                } else {
                    roomData5.put("EmailType", "Other");
                }
                HSLog.i("belrino", "邀请好友" + friendJid);
                // Looks up any local row for this friend under the current account to decide
                // between "already a friend" and a new pending entry.
                Cursor cursor =
                StatusConstants.dbHelper.query("gmail_contacts", null, "bare_jid"
                        + "=? and " + "account_id" + "=?", new String[] {
                        friendJid,
                        String.valueOf(AccountUtils.getAccountId(localJid,
                                1))
                }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int pending =
                            cursor.getInt(cursor.getColumnIndex("is_pending"));
                    // An existing, accepted contact gets the already-friend toast and a failure
                    // event. An existing row that is still pending falls through with no toast and
                    // no event.
                    if (pending != 1) {
                        CommonUtils.showToast(String.format(context
                                .getResources()
                                .getString(R.string.addsame_friend),
                                friendJid));
                        Map<String, String> roomData2 = new HashMap<String, String>();
                        roomData2.put("Reason", "AlreadyExists");
                        HSAnalytics.sharedAnalytics().logEvent("Alerts_AddGtalkFriend_Failed",
                                roomData2);
                        HSLog.d("ihsflurry", "Alerts_AddGtalkFriend_Failed = " + flurryLog.toString());
                    }
                } else {
                    // Stores the friend as pending (pend 1). Under saveContact's rules this
                    // creates no all_contacts row, so the new friend is not in the merged list
                    // yet.
                    saveContact(friendJid, null, 1, localJid);
                    CommonUtils.showToast(R.string.add_gtalk_success);
                    HSAnalytics.sharedAnalytics().logEvent("Alerts_AddGtalkFriend_Succeed",
                            roomData5);
                    HSLog.d("ihsflurry", "Alerts_AddGtalkFriend_Succeed = " + flurryLog.toString());
                }
                cursor.close();
                break;
            // Inviting one's own account: failure event with reason AddSelf.
            case YOUSELF:
                Map<String, String> room = new HashMap<String, String>();
                room.put("Reason", "AddSelf");
                HSAnalytics.sharedAnalytics().logEvent("Alerts_AddGtalkFriend_Failed",
                        room);
                HSLog.d("ihsflurry", "Alerts_AddGtalkFriend_Failed = " + flurryLog.toString());
                CommonUtils.showToast(R.string.addself);
                break;
            // The library reports the jid is already a friend; this gives the same toast and
            // reason as the local already-exists check above.
            case FRIENDS:
                room = new HashMap<String, String>();
                room.put("Reason", "AlreadyExists");
                HSAnalytics.sharedAnalytics().logEvent("Alerts_AddGtalkFriend_Failed",
                        room);
                HSLog.d("ihsflurry", "Alerts_AddGtalkFriend_Failed = " + flurryLog.toString());
                CommonUtils.showToast(String.format(context
                        .getResources().getString(
                                R.string.addsame_friend), friendJid));
                break;
            // Malformed address: failure event, with the reason text kept exactly as the analytics
            // tag expects.
            case MALFORMED_USER:
                room = new HashMap<String, String>();
                room.put("Reason", "InvaildAddress");
                HSAnalytics.sharedAnalytics().logEvent("Alerts_AddGtalkFriend_Failed",
                        room);
                HSLog.d("ihsflurry", "Alerts_AddGtalkFriend_Failed = " + flurryLog.toString());
                CommonUtils.showToast(R.string.unknown_email);

                break;
            // A network failure only shows a toast and logs no analytics event.
            case NETWORK_ERROR:
                CommonUtils.showToast(R.string.add_gtalk_fail);
                break;
        }
    }

    /**
     * Refreshes one contact from its vCard, then writes the avatar into vcard_temps. When the
     * library has no vCard, it only sets GVoiceSettings.gtalkConnected to true and returns without
     * touching the database.
     */
    public static synchronized void updateContactAndAvatar(String jid, String name, int pend,
            String localJid) {
        ContentValues contentValues;

        // Start time for the elapsed-milliseconds debug log at the end.
        long started = System.currentTimeMillis();
        GTalkVcard vcard = ChatContact.getGtalkVard(jid);

        if (vcard == null) {
            GVoiceSettings.gtalkConnected = true;
            return;
        }
        byte[] vcardBytes = vcard.getAvatar();

        String avatarHash = vcard.getAvatarHash();
        String formatterName = vcard.getFormatterName();

        String name2 = !TextUtils.isEmpty(name) ? name : formatterName;
        contentValues = new ContentValues();

        Cursor cursor =
        StatusConstants.dbHelper.query("gmail_contacts", null, "account_id=? and "
        + "bare_jid=?", new String[] {
                String.valueOf(AccountUtils.getAccountId(localJid, 1)),
                jid
        }, null, null, null);
        // New contact: same insert pattern as saveContact, with no index row while pending.
        if (!cursor.moveToFirst()) {
            contentValues.put("display_name", TextUtils.isEmpty(name2) ? jid.split("\\@")[0]
                    : name2);
            contentValues.put("nick_name", name);
            contentValues.put("account_id",
                    AccountUtils.getAccountId(localJid, 1));
            contentValues.put("bare_jid", jid);
            contentValues.put("is_pending", pend);
            long contactId = StatusConstants.dbHelper.insert("gmail_contacts", null, contentValues, null);
            if (pend != 1) {
                contentValues.clear();
                contentValues.put("related_id", contactId);
                contentValues.put("display_name", TextUtils.isEmpty(name2) ? jid.split("\\@")[0] : name2);
                contentValues.put("sort_key", TextUtils.isEmpty(name2) ? jid.split("\\@")[0] : name2);
                contentValues.put("contact_type", 3);
                contentValues.put("account_id", AccountUtils.getAccountId(localJid, 1));
                StatusConstants.dbHelper.insert("all_contacts", null, contentValues, null);
            }

        } else {
            // Existing contact: unlike saveContact, display_name, nick_name and is_pending are
            // always rewritten, even when name is empty.
            String related = cursor.getString(cursor.getColumnIndex("_id"));
            contentValues.clear();

            contentValues.put("display_name", TextUtils.isEmpty(name2) ? jid.split("\\@")[0] : name2);

            contentValues.put("nick_name", name);
            contentValues.put("is_pending", pend);
            StatusConstants.dbHelper.update("gmail_contacts", contentValues, "_id=?", new String[] {related}, null);
            Cursor c = StatusConstants.dbHelper.query("all_contacts", null, "contact_type=? and "
            + "related_id=?", new String[] {String.valueOf(3), related}, null, null, null);

            // Insert only when the index row is missing and the contact is not pending. Otherwise
            // update; in the pending-and-missing case that update matches no rows.
            if (!c.moveToFirst() && pend != 1) {
                contentValues.clear();
                contentValues.put("related_id", related);
                contentValues.put("display_name", TextUtils.isEmpty(name2) ? jid.split("\\@")[0] : name2);
                contentValues.put("sort_key", TextUtils.isEmpty(name2) ? jid.split("\\@")[0] : name2);
                contentValues.put("contact_type",
                        3);
                contentValues.put(
                        "account_id",
                        AccountUtils.getAccountId(localJid, 1));
                StatusConstants.dbHelper.insert("all_contacts", null, contentValues, null);
            } else {
                contentValues.clear();
                contentValues.put("display_name",
                        TextUtils.isEmpty(name2) ? jid.split("\\@")[0] : name2);
                contentValues.put("sort_key",
                        TextUtils.isEmpty(name2) ? jid.split("\\@")[0] : name2);
                // contact_type is also in the where clause, so writing it here leaves it at 3.
                contentValues.put("contact_type",
                        3);
                StatusConstants.dbHelper.update("all_contacts", contentValues,
                        "related_id=? and "
                                + "contact_type=?",
                        new String[] {
                                String.valueOf(related),
                                String.valueOf(3)
                        }, null);
            }
            c.close();

        }

        cursor.close();

        // Passes the local ContentValues as saveVcard's scratch buffer. The vCard's own hash and
        // formatted name are stored, not name2.
        saveVcard(jid, vcardBytes, avatarHash, formatterName, contentValues);
        contentValues.clear();
        if (vcardBytes != null) {
            Bitmap bmp = BitmapFactory.decodeByteArray(vcardBytes, 0, vcardBytes.length);
            if (bmp != null) {
                bmp.recycle();
            }
        }
        HSLog.d("belrino", "更新头像和formatname" + (System.currentTimeMillis() - started));
    }

    /**
     * Upsert that ignores pend when deciding about the index row. A new contact always gets an
     * all_contacts row, even when pend is 1. An existing gmail_contacts row is never updated:
     * nick_name and is_pending are written only on first insert.
     */
    public static synchronized void upsertContact(String jid, String nick, int pend,
            String localJid) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("nick_name", nick);
        contentValues.put("display_name", TextUtils.isEmpty(nick) ? jid.split("\\@")[0]
                : nick);

        contentValues.put("account_id",
                AccountUtils.getAccountId(localJid, 1));
        contentValues.put("bare_jid", jid);
        contentValues.put("is_pending", pend);
        Cursor cursor =
        StatusConstants.dbHelper.query("gmail_contacts", null, "account_id=? and "
        + "bare_jid=?", new String[] {
                String.valueOf(AccountUtils.getAccountId(localJid, 1)),
                jid
        }, null, null, null);

        // No row for this account and jid: insert it, then its index row with contact_type 3.
        if (!cursor.moveToFirst()) {
            long contactId = StatusConstants.dbHelper.insert("gmail_contacts", null, contentValues, null);

            contentValues.clear();
            contentValues.put("related_id", contactId);
            contentValues.put("display_name",
                    TextUtils.isEmpty(nick) ? jid.split("\\@")[0] : nick);
            contentValues.put("sort_key",
                    TextUtils.isEmpty(nick) ? jid.split("\\@")[0] : nick);
            contentValues.put("contact_type",
                    3);

            contentValues.put("account_id",
                    AccountUtils.getAccountId(localJid, 1));
            StatusConstants.dbHelper.insert("all_contacts", null, contentValues, null);

        } else {
            // Existing row: only adds a missing index row, using the jid fallback when nick is
            // empty. Unlike the other upserts, it writes no vcard_temps placeholder.
            String related = cursor.getString(cursor.getColumnIndex("_id"));
            Cursor c = StatusConstants.dbHelper.query("all_contacts", null, "contact_type=? and "
            + "related_id=?", new String[] {String.valueOf(3), related}, null, null, null);

            if (!c.moveToFirst()) {
                contentValues.clear();
                contentValues.put("related_id", related);
                contentValues.put("display_name", TextUtils.isEmpty(nick) ? jid.split("\\@")[0] : nick);
                contentValues.put("sort_key", TextUtils.isEmpty(nick) ? jid.split("\\@")[0] : nick);
                contentValues.put("contact_type", 3);
                contentValues.put("account_id", AccountUtils.getAccountId(localJid, 1));
                StatusConstants.dbHelper.insert("all_contacts", null, contentValues, null);
            }
            c.close();

        }
        cursor.close();

        contentValues.clear();
    }
}
