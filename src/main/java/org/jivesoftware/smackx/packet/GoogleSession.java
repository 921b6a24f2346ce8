/*
 * Builds the session IQ used for call signalling: a SET IQ whose child is a ses:session element
 * with optional initiator, id and type attributes. For every session type except TERMINATE, the
 * body is whatever extensions have been added to the IQ, such as descriptions or candidates.
 * TERMINATE instead writes a fixed success reason and a call-ended element and drops any
 * extensions. The xmlns:ses declaration written here binds the ses prefix that
 * GoogleSessionCandidate elements use.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;

import java.util.Locale;

public class GoogleSession extends IQ
{

    public static final String ELEMENTNAME = "session";
    public static final String NAMESPACE = "http://www.google.com/session";
    private String initiator;
    private MoVersion moVersion;
    private String sessionId;
    /**
     * Separate from the IQ type. It sets the type attribute and, when it is TERMINATE, selects the
     * fixed body.
     */
    private Type sessionType;
    private String terminateMsg;

    /**
     * Every session packet starts as an IQ set; the session-level kind is held separately in
     * sessionType.
     */
    public GoogleSession()
    {
        setType(IQ.Type.SET);
    }

    public String getChildElementXML()
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("<ses:").append("session");
        stringbuilder.append(" xmlns:ses=\"").append("http://www.google.com/session").append("\"");
        // Null attributes are left out entirely rather than written as empty values.
        if (getInitiator() != null)
        {
            stringbuilder.append(" initiator=\"").append(getInitiator()).append("\"");
        }
        if (getSessionId() != null)
        {
            stringbuilder.append(" id=\"").append(getSessionId()).append("\"");
        }
        if (getSessionType() != null)
        {
            // Lowercased with Locale.US, so INITIATE becomes initiate whatever the device locale
            // is.
            stringbuilder.append(" type=\"").append(getSessionType().toString().toLowerCase(Locale.US)).append("\"");
        }
        stringbuilder.append(">");
        // A null sessionType falls through to the else branch and writes the extensions.
        if (getSessionType() == Type.TERMINATE)
        {
            stringbuilder.append("<ses:reason><ses:success/></ses:reason>");
            stringbuilder.append("<pho:call-ended xmlns:pho=\"http://www.google.com/session/phone\"/>");
        } else
        {
            stringbuilder.append(getExtensionsXML());
        }
        stringbuilder.append("</ses:").append("session");
        stringbuilder.append(">");
        return stringbuilder.toString();
    }

    public String getInitiator()
    {
        return initiator;
    }

    public MoVersion getMoVersion()
    {
        return moVersion;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public Type getSessionType()
    {
        return sessionType;
    }

    public String getTerminateMsg()
    {
        return terminateMsg;
    }

    public void setInitiator(String initiator)
    {
        this.initiator = initiator;
    }

    public void setMoVersion(MoVersion moversion)
    {
        moVersion = moversion;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public void setSessionType(Type googlesessiontype)
    {
        sessionType = googlesessiontype;
    }

    public void setTerminateMsg(String terminateMsg)
    {
        this.terminateMsg = terminateMsg;
    }

    public static enum Type
    {
        INITIATE,
        CANDIDATES,
        ACCEPT,
        REJECT,
        TERMINATE
    }
}
