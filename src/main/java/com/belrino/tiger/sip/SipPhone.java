package com.belrino.tiger.sip;

/** The account's number as a SIP phone: its client keeps the registration on the server alive. */
public class SipPhone {

    /** What the keep-alive service asks of the registration. */
    public interface SipClient {
        void sendHeartBeat();

        void reregister();
    }

    private final SipClient client;

    public SipPhone(SipClient client) {
        this.client = client;
    }

    public SipClient getSipClient() {
        return client;
    }
}
