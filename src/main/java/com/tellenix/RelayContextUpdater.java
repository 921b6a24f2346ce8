/*
 * Runnable whose order matters: it makes the relay request first, then writes the relay address,
 * port and credentials into the session's NAT context, and finally hands that context to the media
 * service under the session's media session id.
 */
package com.tellenix;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnMediaService;
import org.jivesoftware.smackx.packet.GoogleJingleInfo;

// Fetches the relay server and applies it as TURN server to the media session
class RelayContextUpdater implements Runnable {
    final XMPPSession xmppSession;
    private final GoogleJingleInfo jingleInfo;

    RelayContextUpdater(XMPPSession xmppSession, GoogleJingleInfo jingleInfo) {
        this.xmppSession = xmppSession;
        this.jingleInfo = jingleInfo;
    }

    @Override
    public void run() {
        try {
            jingleInfo.requestRelayServer();
            INgnMediaService mediaService = NgnEngine.getInstance().getMediaService();
            xmppSession.natContext.setTURNServer(jingleInfo.getRelayIP(), jingleInfo.getRelayPort(), jingleInfo.getRelayUsername(), jingleInfo.getRelayPassword());
            mediaService.addUpdateRelayContextWithSessionId(xmppSession.mediaSessionID, xmppSession.natContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
