package com.belrino.gvphone.contacts;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.tormerio.chatlib.domain.MsgInfo;
import com.tormerio.gvoice.GvoiceSms;
import com.tormerio.util.HSContext;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.model.Counter;
import com.belrino.gvphone.model.NotificationConfig;

import java.util.Locale;

/**
 * Stores the messages of Google Talk chats and Google Voice SMS (tables messages, messages_threads,
 * contacted_numbers). A message to store is described by a NotificationConfig: tag = local account,
 * title = number or address, message = body, timeout = time, priority = xmpp type (1 Talk, 0 SMS),
 * enabled = outgoing.
 */
public abstract class MessageUtils {

    public abstract void startCallQuietly(NotificationConfig config);

    /** Signing out: the messages' notification goes and the messages held for a later sign-in are dropped. */
    public static void clear() {
        ((NotificationManager) HSContext.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(111);
        GVoiceSettings.gvoiceContacts.clear();
        GVoiceSettings.phoneContacts.clear();
    }

    /** Incoming messages not read yet. */
    public static int getUnreadMessageCount() {
        Cursor c = StatusConstants.dbHelper.rawQuery(
                "select count(*) from messages where is_outgoing=0 and is_read=0", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Stores the message the config describes; the counter holds its row id. */
    public Counter createCounter(NotificationConfig config) throws NumberParseException {
        String number = config.getTitle();
        if (!number.contains("@")) {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            number = util.format(util.parse(number, Locale.getDefault().getCountry()),
                    PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        long accountId = AccountUtils.getAccountId(config.getTag(), 1);
        boolean outgoing = config.isEnabled();
        long numberId = numberId(number);
        ContentValues values = new ContentValues();
        values.put("number_id", numberId);
        values.put("number", number);
        values.put("timestamp", config.getTimeout());
        values.put("received_date", System.currentTimeMillis());
        values.put("body", config.getMessage());
        values.put("is_outgoing", outgoing ? 1 : 0);
        values.put("is_read", outgoing ? 1 : 0);
        values.put("state", outgoing ? 1 : 0);
        values.put("account_id", accountId);
        values.put("xmpp_type", config.getPriority());
        Counter counter = new Counter();
        counter.count = (int) StatusConstants.dbHelper.insert("messages", null, values, null);
        String[] thread = new String[] { String.valueOf(numberId), String.valueOf(accountId) };
        Cursor c = StatusConstants.dbHelper.query("messages_threads", new String[] { "unread_count" },
                "number_id=? and account_id=?", thread, null, null, null);
        int unread = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        values.clear();
        values.put("latest_message_time", config.getTimeout());
        values.put("latest_message_body", config.getMessage());
        values.put("unread_count", Math.max(unread, 0) + (outgoing ? 0 : 1));
        if (unread >= 0) {
            StatusConstants.dbHelper.update("messages_threads", values, "number_id=? and account_id=?", thread, null);
        } else {
            values.put("number_id", numberId);
            values.put("number", number);
            values.put("account_id", accountId);
            StatusConstants.dbHelper.insert("messages_threads", null, values, null);
        }
        return counter;
    }

    private static long numberId(String number) {
        Cursor c = StatusConstants.dbHelper.query("contacted_numbers", new String[] { "number_id" },
                "contacted_number=?", new String[] { number }, null, null, null);
        try {
            if (c.moveToFirst())
                return c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("contacted_number", number);
        values.put("contact_id", -1);
        return StatusConstants.dbHelper.insert("contacted_numbers", null, values, null);
    }

    private static NotificationConfig incoming(String account, String from, String body, long time, int type,
            String signature) {
        if (body != null && signature != null && signature.length() > 0 && body.endsWith(signature))
            body = body.substring(0, body.length() - signature.length()).trim();
        return new NotificationConfig().setTag(account).setTitle(from).setMessage(body).setTimeout(time)
                .setPriority(type).setEnabled(false);
    }

    public void saveGtalkMessage(MsgInfo info, String signature, String account) {
        startCallQuietly(incoming(account, info.getFrom(), info.getContent(), info.getTime(), 1, signature));
    }

    public void saveSms(GvoiceSms sms, String signature, String account) {
        startCallQuietly(incoming(account, sms.getPhoneNumber(), sms.getText(), sms.getTime(), 0, signature));
    }

    /** Opens the chat with the number or Talk address; the thread is the contact's, "from" the screen asking. */
    public static void startConversation(Context context, String number, String name, String from, String account) {
        context.startActivity(new android.content.Intent()
                .setClassName(context, "com.belrino.gvphone.ui.ReplySmsActivity")
                .putExtra("thread_id", ContactsHelper.findContactId(number, account)).putExtra("number", number)
                .putExtra("activityName", from));
    }

    /** The ids (contacted_numbers) of the numbers and addresses the contact was in touch from. */
    public static String[] getContactNumbers(long contactId) {
        Cursor c = StatusConstants.dbHelper.query("contacted_numbers", new String[] { "number_id" }, "contact_id=?",
                new String[] { String.valueOf(contactId) }, null, null, null);
        String[] numbers = new String[c.getCount()];
        while (c.moveToNext())
            numbers[c.getPosition()] = c.getString(0);
        c.close();
        return numbers;
    }

    /** The contact's messages are read: they and their threads count no more as unread. */
    public static void markThreadRead(long threadId) {
        String numbers = "number_id in (select number_id from contacted_numbers where contact_id=?)";
        String[] args = new String[] { String.valueOf(threadId) };
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        StatusConstants.dbHelper.update("messages", values, numbers, args, null);
        values.clear();
        values.put("unread_count", 0);
        StatusConstants.dbHelper.update("messages_threads", values, numbers, args, null);
    }

    /** Removes the new-message notification and starts its count again. */
    public static void clearNotifications() {
        GVoiceSettings.messageCount = 0;
        ((NotificationManager) HSContext.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(111);
    }
}
