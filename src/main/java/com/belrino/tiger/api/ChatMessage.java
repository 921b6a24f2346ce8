package com.belrino.tiger.api;

/** A message in a conversation: its route, numbers, time and read state. */
public class ChatMessage extends Message2 {

    /** MessageEvent under the name the chat uses. */
    public interface Status {
        MessageEvent SUCCESS = MessageEvent.SUCCESS, FAIL_INVALID_REMOTE_NUMBER = MessageEvent.FAIL_INVALID_REMOTE_NUMBER,
                FAIL_NOT_ENOUGH_CREDIT = MessageEvent.FAIL_NOT_ENOUGH_CREDIT,
                FAIL_NOT_SUPPORT_COUNTRY = MessageEvent.FAIL_NOT_SUPPORT_COUNTRY,
                FAIL_REMOTE_USER_INVALID = MessageEvent.FAIL_REMOTE_USER_INVALID;
    }

    public enum Type {
        TEXT, IMAGE, AUDIO
    }

    final String localNumber;
    final String remoteNumber;
    final CallManager.CallType routeType;
    final long timestamp;
    int readState;

    ChatMessage(long id, boolean outgoing, MessageContent content, MessageEvent status, String localNumber,
                String remoteNumber, CallManager.CallType routeType, long timestamp, int readState) {
        super(id, outgoing, content, status);
        this.localNumber = localNumber;
        this.remoteNumber = remoteNumber;
        this.routeType = routeType;
        this.timestamp = timestamp;
        this.readState = readState;
    }

    public String getLocalNumber() {
        return localNumber;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public CallManager.CallType getRouteType() {
        return routeType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setStatus(MessageEvent status) {
        this.status = status;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    /** 0 while the message is unread. */
    public int getSyncState() {
        return readState;
    }

    public void setReadState(int readState) {
        this.readState = readState;
    }
}
