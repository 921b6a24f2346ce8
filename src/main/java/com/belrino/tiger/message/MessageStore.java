package com.belrino.tiger.message;

import com.belrino.tiger.api.TigerManager;

/** Puts messages straight into the phone's store. */
public class MessageStore {

    private static final MessageStore instance = new MessageStore();

    public static MessageStore getInstance() {
        return instance;
    }

    public void insert(MessageRecord record) {
        TigerManager.getInstance().getMessageManager().store(record);
    }
}
