package com.belrino.tiger.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;

import com.belrino.tiger.api.storage.PathType;
import com.belrino.tiger.message.MessageRecord;
import com.belrino.tiger.phone.PhoneManager;
import com.belrino.tiger.util.CountryCodeProvider;
import com.tormerio.contacts.api.IContactBase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The account's messages: fetched from the server into the phone's store, read and marked read there. */
public class MessageManager {

    public interface MessageListener {
        void onMessageContentUpdated(long messageId, MessageContent content);

        void onMessageStateChanged(long messageId, boolean outgoing, CallManager.CallType routeType, Message2.MessageEvent event);

        void onMessageDeleted(ChatMessage message);

        /** A message arrived or was sent; true when the listener showed it to the user. */
        boolean onMessageCreated(ChatMessage message);

        void onMessageRead(List<Long> messageIds, int readState);
    }

    /** The messages exchanged with one contact. */
    public static class MessageThread {
        public IContactBase contact;
        public int unreadCount;
        final ArrayList<String> numbers = new ArrayList<String>();
        ChatMessage last;

        public ArrayList<String> getNumbers() {
            return numbers;
        }
    }

    private static final String COLUMNS = "_id, outgoing, content, status, local_number, remote_number, route_type, time, read, type";

    private final TigerManager tiger;
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();

    MessageManager(TigerManager tiger) {
        this.tiger = tiger;
    }

    public void addListener(MessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addMessageListener(MessageListener listener) { addListener(listener); }

    public void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

    /** Received messages not read yet. */
    public int getUnreadCount() {
        Cursor cursor = tiger.database.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM message WHERE outgoing = 0 AND read = 0", null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** One thread per remote number, the latest first; messages waiting on the server are fetched first. */
    public List<MessageThread> loadThreads(boolean unreadOnly) {
        sync();
        Map<String, MessageThread> threads = new LinkedHashMap<String, MessageThread>();
        for (ChatMessage message : query(null, null, -1)) {
            MessageThread thread = threads.get(message.remoteNumber);
            if (thread == null) {
                thread = new MessageThread();
                thread.last = message;
                thread.numbers.add(message.remoteNumber);
                thread.contact = tiger.getContactManager().findContact(message.remoteNumber, ContactManager.ContactLookupMode.BY_NUMBER);
                threads.put(message.remoteNumber, thread);
            }
            if (!message.outgoing && message.readState == 0) {
                thread.unreadCount++;
            }
        }
        List<MessageThread> list = new ArrayList<MessageThread>();
        for (MessageThread thread : threads.values()) {
            if (!unreadOnly || thread.unreadCount > 0) {
                list.add(thread);
            }
        }
        return list;
    }

    public List<ChatMessage> loadMessages(List<String> numbers, int limit, long before) {
        List<ChatMessage> messages = query(numbers, limit > 0 ? String.valueOf(limit) : null, before);
        Collections.reverse(messages);
        return messages;
    }

    public List<ChatMessage> loadMessages(IContactBase contact, int limit, long before) {
        return loadMessages(tiger.getContactManager().numbersOf(contact), limit, before);
    }

    public void markRead(List<String> numbers) {
        List<Long> ids = new ArrayList<Long>();
        for (ChatMessage message : query(numbers, null, -1)) {
            if (!message.outgoing && message.readState == 0) {
                ids.add(message.id);
            }
        }
        setRead(ids);
    }

    public void markRead(IContactBase contact) {
        markRead(tiger.getContactManager().numbersOf(contact));
    }

    public void markMessageRead(ChatMessage message) {
        List<Long> ids = new ArrayList<Long>();
        ids.add(message.getId());
        setRead(ids);
    }

    /** Deletes the conversation on the server, so it is not fetched again, and on the phone; a sync under way ends first. */
    public synchronized void deleteThread(IContactBase contact) {
        List<String> numbers = tiger.getContactManager().numbersOf(contact);
        try {
            tiger.server.call("message/delete", new AccountService.Args().putOpt("numbers", new JSONArray(numbers)));
        } catch (java.io.IOException e) {
            // the phone forgets it all the same
        }
        tiger.database.getWritableDatabase().delete("message",
                "remote_number IN (" + TextUtils.join(",", Collections.nCopies(numbers.size(), "?")) + ")",
                numbers.toArray(new String[numbers.size()]));
    }

    public void deleteConversation(IContactBase contact) { deleteThread(contact); }

    private void setRead(final List<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("read", 1);
        tiger.database.getWritableDatabase().update("message", values,
                "_id IN (" + TextUtils.join(",", ids) + ")", null);
        for (final MessageListener listener : listeners) {
            tiger.main(new Runnable() {
                public void run() {
                    listener.onMessageRead(ids, 1);
                }
            });
        }
    }

    private List<ChatMessage> query(List<String> numbers, String limit, long before) {
        List<String> args = new ArrayList<String>();
        StringBuilder where = new StringBuilder("1");
        if (numbers != null) {
            where.append(" AND remote_number IN (").append(TextUtils.join(",", Collections.nCopies(numbers.size(), "?"))).append(")");
            for (String number : numbers) {
                args.add(ContactManager.key(number));
            }
        }
        if (before > 0) {
            where.append(" AND time < ?");
            args.add(String.valueOf(before));
        }
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        Cursor cursor = tiger.database.getReadableDatabase().query("message", COLUMNS.split(", "), where.toString(),
                args.toArray(new String[args.size()]), null, null, "time DESC", limit);
        try {
            while (cursor.moveToNext()) {
                messages.add(new ChatMessage(cursor.getLong(0), cursor.getInt(1) == 1,
                        MessageContent.of(ChatMessage.Type.values()[cursor.getInt(9)], cursor.getString(2)), Message2.MessageEvent.values()[cursor.getInt(3)],
                        cursor.getString(4), cursor.getString(5), CallManager.CallType.values()[cursor.getInt(6)],
                        cursor.getLong(7), cursor.getInt(8)));
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    /** Keeps a message and sends it, a picture's or voice note's file first; its state changes when the server takes or refuses it. */
    public boolean send(final String localNumber, String remote, final CallManager.CallType routeType,
                        final MessageContent content) {
        final String remoteNumber = ContactManager.key(remote);
        ContentValues values = new ContentValues();
        values.put("type", content.getType().ordinal());
        values.put("outgoing", 1);
        values.put("content", content.toString());
        values.put("status", Message2.MessageEvent.SENDING.ordinal());
        values.put("local_number", localNumber);
        values.put("remote_number", remoteNumber);
        values.put("route_type", routeType.ordinal());
        values.put("time", System.currentTimeMillis());
        values.put("read", 1);
        final long id = tiger.database.getWritableDatabase().insert("message", null, values);
        if (id < 0) {
            return false;
        }
        final ChatMessage message = new ChatMessage(id, true, content, Message2.MessageEvent.SENDING, localNumber, remoteNumber,
                routeType, values.getAsLong("time"), 1);
        for (final MessageListener listener : listeners) {
            tiger.main(new Runnable() {
                public void run() {
                    listener.onMessageCreated(message);
                }
            });
        }
        tiger.background(new Runnable() {
            @Override
            public void run() {
                Message2.MessageEvent event;
                try {
                    JSONObject args = new AccountService.Args().putOpt("local_number", localNumber).putOpt("remote_number", remoteNumber)
                            .putOpt("route_type", routeType).putOpt("type", content.getType()).putOpt("text", content.toString()
                                    + (routeType.name().endsWith("_TO_NUMBER") ? "\n" + smsSignature() : ""));
                    if (content.getType() != ChatMessage.Type.TEXT) {
                        InputStream in = tiger.context.getContentResolver().openInputStream(content.uri());
                        byte[] data = ServerClient.read(in);
                        in.close();
                        args.put("text", "").put("file", tiger.server.call(TigerConfig.ConfigKey.FILE_PROXY, "file/upload", new AccountService.Args()
                                .putOpt("data", Base64.encodeToString(data, Base64.NO_WRAP))).getString("file"));
                    }
                    JSONObject answer = tiger.server.call("message/send", args);
                    event = answer.has("error") ? Message2.MessageEvent.valueOf(answer.optString("error", "FAIL")) : Message2.MessageEvent.SUCCESS;
                } catch (Exception e) {
                    event = Message2.MessageEvent.FAIL;
                }
                ContentValues state = new ContentValues();
                state.put("status", event.ordinal());
                tiger.database.getWritableDatabase().update("message", state, "_id = " + id, null);
                final Message2.MessageEvent result = event;
                for (final MessageListener listener : listeners) {
                    tiger.main(new Runnable() {
                        public void run() {
                            listener.onMessageStateChanged(id, true, routeType, result);
                        }
                    });
                }
            }
        });
        return true;
    }

    /** The line a text that goes out as an SMS to a number ends with: the sender's name in it when the account has one. */
    private String smsSignature() {
        Account2 account = tiger.getAccountService().getAccount();
        String name = account == null ? null : account.getDisplayName();
        return TextUtils.isEmpty(name) ? tiger.config.getString(TigerConfig.ConfigKey.SIP_SMS_CONTENT)
                : tiger.config.getString(TigerConfig.ConfigKey.SIP_SMS_CONTENT_WITH_NAME).replace("$SenderName", name);
    }

    /** Puts a message straight into the store. */
    public void store(MessageRecord record) {
        ContentValues values = new ContentValues();
        values.put("server_id", record.id);
        values.put("outgoing", record.outgoing ? 1 : 0);
        values.put("content", "");
        values.put("status", record.event.ordinal());
        values.put("local_number", record.outgoing ? record.from : record.to);
        values.put("remote_number", record.outgoing ? record.to : record.from);
        values.put("route_type", record.callType.ordinal());
        values.put("time", record.timestamp);
        values.put("read", record.readState);
        tiger.database.getWritableDatabase().insertWithOnConflict("message", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Fetches the messages the server holds beyond those already here; each new one is announced. */
    synchronized void sync() {
        SQLiteDatabase db = tiger.database.getWritableDatabase();
        List<ChatMessage> created = new ArrayList<ChatMessage>();
        try {
            JSONArray messages = tiger.server.call("message/sync", new AccountService.Args()).optJSONArray("messages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("server_id", message.getString("id"));
                values.put("outgoing", message.optBoolean("outgoing") ? 1 : 0);
                values.put("content", message.getString("text"));
                values.put("type", ChatMessage.Type.valueOf(message.optString("type", "TEXT")).ordinal());
                values.put("status", Message2.MessageEvent.SUCCESS.ordinal());
                values.put("local_number", message.optString("local_number"));
                values.put("remote_number", ContactManager.key(message.getString("remote_number")));
                values.put("route_type", CallManager.CallType.valueOf(message.optString("route_type", "SIP_TO_SIP")).ordinal());
                values.put("time", message.getLong("time"));
                values.put("read", message.optBoolean("outgoing") ? 1 : 0);
                long id = db.insertWithOnConflict("message", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (id > 0 && message.has("file")) {
                    try {
                        values.put("content", download(message.getString("file"), values.getAsInteger("type")));
                        db.update("message", values, "_id = " + id, null);
                    } catch (Exception e) {
                        db.delete("message", "_id = " + id, null);
                        throw e;
                    }
                }
                if (id > 0) {
                    created.add(new ChatMessage(id, values.getAsInteger("outgoing") == 1, MessageContent.of(
                            ChatMessage.Type.values()[values.getAsInteger("type")], values.getAsString("content")), Message2.MessageEvent.SUCCESS,
                            values.getAsString("local_number"), values.getAsString("remote_number"),
                            CallManager.CallType.values()[values.getAsInteger("route_type")], values.getAsLong("time"),
                            values.getAsInteger("read")));
                }
            }
        } catch (Exception e) {
            // the messages stored before the failure are still announced
        }
        for (final ChatMessage message : created) {
            for (final MessageListener listener : listeners) {
                tiger.main(new Runnable() {
                    public void run() {
                        listener.onMessageCreated(message);
                    }
                });
            }
        }
    }

    /** Fetches a received picture or voice note into its directory; the content names the file kept. */
    private String download(String file, int type) throws Exception {
        byte[] data = Base64.decode(tiger.server.call(TigerConfig.ConfigKey.FILE_PROXY, "file/get", new AccountService.Args().putOpt("file", file))
                .getString("data"), Base64.DEFAULT);
        String dir = PhoneManager.getInstance().getPathProvider().getPath(type == ChatMessage.Type.AUDIO.ordinal() ? PathType.AUDIO_DIR : PathType.IMAGE_DIR);
        CountryCodeProvider.ensureDirectory(dir);
        File kept = new File(dir, file + (type == ChatMessage.Type.AUDIO.ordinal() ? ".amr" : ".jpg"));
        FileOutputStream out = new FileOutputStream(kept);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return type == ChatMessage.Type.AUDIO.ordinal() ? kept.getPath() : android.net.Uri.fromFile(kept).toString();
    }
}
