package com.belrino.tiger.api;

/** A call between the account and another account or a number. */
public class Call {

    public enum CallState {
        IDLE, DIALING, RINGING, CONNECTING, ACTIVE, HOLD;

        public boolean isActive() {
            return this != IDLE;
        }

        public boolean isOnHold() {
            return this == HOLD;
        }
    }

    private volatile CallState state = CallState.IDLE;
    private final boolean outgoing;

    Call(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public CallState getState() {
        return state;
    }

    void setState(CallState state) {
        this.state = state;
    }

    public void hangUp() {
        state = CallState.IDLE;
    }
}
