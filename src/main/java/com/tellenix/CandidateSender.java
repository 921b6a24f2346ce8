/*
 * Runnable that calls sendCandidate on the session it was built with, so the send can run on
 * another thread.
 */
package com.tellenix;

class CandidateSender implements Runnable {
    final XMPPSession xmppSession;

    CandidateSender(XMPPSession xmppSession) {
        this.xmppSession = xmppSession;
    }

    @Override
    public void run() {
        xmppSession.sendCandidate();
    }
}
