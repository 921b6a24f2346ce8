package com.belrino.gvphone.contacts;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.tormerio.chatlib.MeStatus;
import com.tormerio.chatlib.MsgSender;
import com.tormerio.chatlib.domain.MsgInfo;
import com.tormerio.gvoice.GvoiceSms;
import com.tormerio.util.HSContext;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.CallDirection;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.RemoteSettings;
import com.belrino.gvphone.common.TaskExecutor;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.model.Counter;
import com.belrino.gvphone.model.NotificationConfig;
import com.belrino.gvphone.ui.ReplySmsActivity;

import java.util.Locale;

/**
 * Stores and sends the messages of Google Talk chats and Google Voice SMS (tables messages, messages_threads,
 * contacted_numbers). A thread is a contact (contacted_numbers.contact_id) with all its numbers and addresses.
 * A message to store is described by a NotificationConfig: tag = local account, title = number or address,
 * message = body, timeout = time, priority = xmpp type (1 Talk, 0 SMS), enabled = outgoing.
 * Message states: 1 sending, 3 failed, 4 sent.
 */
public abstract class MessageUtils {
    private static final String UPDATE_SMS = "com.belrino.gvphone.updatesms";
    private static final String THREAD_NUMBERS = "number_id in (select number_id from contacted_numbers where contact_id=?)";

    public abstract void startCallQuietly(NotificationConfig config);

    /** Signing out: the messages' notification goes and the messages held for a later sign-in are dropped. */
    public static void clear() {
        ((NotificationManager) HSContext.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(111);
        GVoiceSettings.gvoiceContacts.clear();
        GVoiceSettings.phoneContacts.clear();
    }

    /** Incoming messages not read yet. */
    public static int getUnreadMessageCount() {
        return count("select count(*) from messages where is_outgoing=0 and is_read=0", null);
    }

    /** The contact's messages not read yet. */
    public static int getUnreadCount(long threadId) {
        return count("select sum(unread_count) from messages_threads where " + THREAD_NUMBERS,
                new String[] { String.valueOf(threadId) });
    }

    private static int count(String sql, String[] args) {
        Cursor c = StatusConstants.dbHelper.rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Stores the message the config describes (an outgoing one as sending). */
    public Counter createCounter(NotificationConfig config) throws NumberParseException {
        return store(config, config.isEnabled() ? 1 : 0);
    }

    /** Stores a message; the counter holds how many messages the account has sent to its number. */
    private static Counter store(NotificationConfig config, int state) throws NumberParseException {
        String number = config.getTitle();
        if (!number.contains("@")) {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            number = util.format(util.parse(number, Locale.getDefault().getCountry()),
                    PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        long accountId = AccountUtils.getAccountId(config.getTag(), 1);
        boolean outgoing = config.isEnabled();
        String numberId = PhoneNumberIds.resolveNumberId(number, config.getTag(),
                outgoing ? CallDirection.OutGoing : CallDirection.InComing);
        ContentValues values = new ContentValues();
        values.put("number_id", numberId);
        values.put("number", number);
        values.put("timestamp", config.getTimeout());
        values.put("received_date", System.currentTimeMillis());
        values.put("body", config.getMessage());
        values.put("is_outgoing", outgoing ? 1 : 0);
        values.put("is_read", outgoing ? 1 : 0);
        values.put("state", state);
        values.put("account_id", accountId);
        values.put("xmpp_type", config.getPriority());
        StatusConstants.dbHelper.insert("messages", null, values, null);
        String[] thread = new String[] { numberId, String.valueOf(accountId) };
        Cursor c = StatusConstants.dbHelper.query("messages_threads", new String[] { "unread_count" },
                "number_id=? and account_id=?", thread, null, null, null);
        int unread = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        values.clear();
        values.put("latest_message_time", config.getTimeout());
        values.put("latest_message_body", config.getMessage());
        values.put("unread_count", Math.max(unread, 0) + (outgoing ? 0 : 1));
        Intent update = outgoing ? new Intent(UPDATE_SMS) : null;
        if (unread >= 0) {
            StatusConstants.dbHelper.update("messages_threads", values, "number_id=? and account_id=?", thread, update);
        } else {
            values.put("number_id", numberId);
            values.put("number", number);
            values.put("account_id", accountId);
            StatusConstants.dbHelper.insert("messages_threads", null, values, update);
        }
        Counter counter = new Counter();
        counter.count = count("select count(*) from messages where is_outgoing=1 and number_id=? and account_id=?", thread);
        return counter;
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

    /** Stores a message the account sends, in the given state; null for a number that is none. */
    public static Counter saveMessage(String number, String body, String account, int state) {
        try {
            return store(new NotificationConfig().setTag(account).setTitle(number).setMessage(body)
                    .setTimeout(System.currentTimeMillis()).setPriority(number.contains("@") ? 1 : 0)
                    .setEnabled(true), state);
        } catch (NumberParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Sends a message from the chat: to a Talk address over Talk, to a number as an SMS through Google Voice. */
    public static void sendMessage(String address, Context context, long threadId, String name, String text,
            String account) {
        if (MeStatus.isActualOffline()) {
            AlertHelper.showGoOnlineDialog(context, R.string.online_dialog);
        } else if (address.contains("@")) {
            saveMessage(address, text, account, new MsgSender().sendMessage(address, text) ? 4 : 3);
        } else if (AccountUtils.getAccount(account) == null
                && AccountUtils.getAccountLevel(account) != GVoiceSettings.levelAdvanced) {
            AlertHelper.showFreeMessageSetupDialog(context, account);
        } else {
            Counter counter = saveMessage(address, text, account, 1);
            if (counter != null)
                sendSms(address, text, account, counter.count);
        }
    }

    /** Sends the stored (sending) SMS through Google Voice; the task marks it sent or failed. */
    public static void sendSms(String number, String body, String account, int count) {
        SmsSendTask task = new SmsSendTask();
        task.setNumber(PhoneNumberIds.normalizeNumber(number));
        task.setMessage(body);
        task.setDisplayName(account);
        task.setMode(count);
        TaskExecutor.getInstance().runMessageTask(task);
    }

    /** Sends a failed SMS (row id) once more. */
    public static void resendMessage(String address, Context context, long threadId, String id, String body,
            String account) {
        ContentValues values = new ContentValues();
        values.put("state", 1);
        StatusConstants.dbHelper.update("messages", values, "_id=?", new String[] { id }, new Intent(UPDATE_SMS));
        sendSms(address, body, account, 0);
    }

    /** The text an SMS goes out with: the message signature on the FirstTimeShow-th message to a number, then on
     * every ShowInterval-th. */
    public static String formatMessage(String number, String account, String message, int count) {
        int first = RemoteSettings.firstTimeShow, every = RemoteSettings.showInterval;
        boolean signed = count == first || (count > first && every > 0 && (count - first) % every == 0);
        return signed && RemoteSettings.messageSignatureContent != null ? message
                + RemoteSettings.messageSignatureContent : message;
    }

    /** The open chat shows its messages' send states anew. */
    public static void refreshSendState() {
        HSContext.context.sendBroadcast(new Intent(UPDATE_SMS));
    }

    /** Invites a phone number with a plain SMS from the phone; com.belrino.gvphone.sentsms reports how it went. */
    public static void sendInvite(Context context, String number, String text) {
        PendingIntent sent = PendingIntent.getBroadcast(context, 0, new Intent("com.belrino.gvphone.sentsms"), 0);
        SmsManager.getDefault().sendTextMessage(number, null, text, sent, null);
    }

    /** Opens the chat with the number or Talk address; the thread is the contact's, "from" the screen asking. */
    public static void startConversation(Context context, String number, String name, String from, String account) {
        Cursor c = StatusConstants.dbHelper.query("contacted_numbers", new String[] { "contact_id" }, "number_id=?",
                new String[] { PhoneNumberIds.resolveNumberId(number, account, CallDirection.OutGoing) }, null, null, null);
        long threadId = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        context.startActivity(new Intent(context, ReplySmsActivity.class)
                .putExtra("thread_id", threadId).putExtra("number", number).putExtra("activityName", from));
    }

    public static void sendMessage(Context context, String number, String name, String from, String account) {
        startConversation(context, number, name, from, account);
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

    public static void markThreadRead(long threadId) {
        markThreadRead(threadId, true);
    }

    /** The contact's messages are read: they and their threads count no more as unread; the screens are told. */
    public static void markThreadRead(long threadId, boolean tell) {
        String[] args = new String[] { String.valueOf(threadId) };
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        StatusConstants.dbHelper.update("messages", values, THREAD_NUMBERS, args, null);
        values.clear();
        values.put("unread_count", 0);
        StatusConstants.dbHelper.update("messages_threads", values, THREAD_NUMBERS, args, null);
        if (tell)
            CommonUtils.sendActionBroadcast(HSContext.context, UPDATE_SMS);
    }

    /** Removes the account's messages with the contact. */
    public static void deleteThread(long threadId, String account) {
        String where = "account_id=? and " + THREAD_NUMBERS;
        String[] args = new String[] { String.valueOf(AccountUtils.getAccountId(account, 1)), String.valueOf(threadId) };
        StatusConstants.dbHelper.delete("messages", where, args, null);
        StatusConstants.dbHelper.delete("messages_threads", where, args, new Intent(UPDATE_SMS));
    }

    /** Removes the new-message notification and starts its count again. */
    public static void clearNotifications() {
        GVoiceSettings.messageCount = 0;
        ((NotificationManager) HSContext.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(111);
    }
}
