package com.belrino.tiger.api;

/** A message of the account, sent or received. */
public class Message2 {

    public enum MessageEvent {
        SUCCESS, SENDING, DOWNLOADING, FAIL, FAIL_INVALID_REMOTE_NUMBER, FAIL_NOT_ENOUGH_CREDIT, FAIL_NOT_SUPPORT_COUNTRY,
        FAIL_REMOTE_USER_INVALID
    }

    final long id;
    final boolean outgoing;
    MessageContent content;
    MessageEvent status;

    Message2(long id, boolean outgoing, MessageContent content, MessageEvent status) {
        this.id = id;
        this.outgoing = outgoing;
        this.content = content;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public MessageContent getContent() {
        return content;
    }

    public MessageEvent getStatus() {
        return status;
    }
}
