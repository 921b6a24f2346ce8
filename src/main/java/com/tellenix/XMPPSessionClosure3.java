package com.tellenix;

class XMPPSessionClosure3 implements Runnable {
    final XMPPSession xmppSession;

    XMPPSessionClosure3(XMPPSession xmppSession) {
        this.xmppSession = xmppSession;
    }

    @Override
    public void run() {
        xmppSession.sendCandidate();
    }
}
