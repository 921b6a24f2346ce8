package com.belrino.tiger.message;

import com.belrino.tiger.api.CallManager.CallType;
import com.belrino.tiger.api.CallManager.PhoneType;
import com.belrino.tiger.api.Message2.MessageEvent;

/** A message to put straight into the phone's store. */
public class MessageRecord {

    public final PhoneType phoneType;
    public final CallType callType;
    public final String from;
    public final String to;
    public final String id;
    public final boolean outgoing;
    public final MessageEvent event;
    public final int readState;
    public long timestamp = System.currentTimeMillis();

    public MessageRecord(PhoneType phoneType, CallType callType, String from, String to, String id, boolean outgoing,
                         MessageEvent event, int readState) {
        this.phoneType = phoneType;
        this.callType = callType;
        this.from = from;
        this.to = to;
        this.id = id;
        this.outgoing = outgoing;
        this.event = event;
        this.readState = readState;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
