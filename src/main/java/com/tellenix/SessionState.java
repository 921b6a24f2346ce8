/*
 * Session states, with sent and received pairs for the initiate, accept and terminate steps.
 */
package com.tellenix;

public enum SessionState {
    Init,
    SentInitiate,
    ReceivedInitiate,
    UserAccept,
    SentAccept,
    ReceivedAccept,
    SentTerminate,
    ReceivedTerminate,
    Inprogress,
    DeInit
}
