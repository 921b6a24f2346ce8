/*
 * Smack IQ whose child element is an empty jingleinfo query; the XML does not use the held
 * session.
 */
package com.tellenix;

import org.jivesoftware.smack.packet.IQ;

// IQ query requesting Google jingle info
class JingleInfoQuery extends IQ {
    final XMPPSession xmppSession;

    JingleInfoQuery(XMPPSession xmppSession) {
        this.xmppSession = xmppSession;
    }

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"google:jingleinfo\"/>";
    }
}
