/*
 * Serializes an audio description as a pho:description element that declares the pho namespace. It
 * has an optional mediaVersion attribute and one child per payload, written in insertion order.
 * Payloads are gathered through the two addPayLoad overloads, which ignore a null argument and
 * lock the list while adding. getPayloads hands out that same list object.
 */
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

public class GoogleSessionDescription
    implements PacketExtension
{

    public static String NAMESPACE = "http://www.google.com/session/phone";
    public static String ELEMENTNAME = "description";
    private String mediaVersion;
    /**
     * A raw list that getExtensionXml casts element by element, so anything other than
     * GoogleSessionPayload fails with ClassCastException when toXML runs.
     */
    private List payloads;

    public GoogleSessionDescription()
    {
        payloads = new ArrayList();
    }

    private String getExtensionXml()
    {
        StringBuilder stringbuilder = new StringBuilder();
        if (payloads != null && !payloads.isEmpty())
        {
            // With an empty list nothing is appended, giving an element with an empty body:
            // <pho:description ...></pho:description>.
            for (Iterator iterator = payloads.iterator(); iterator.hasNext(); stringbuilder.append(((GoogleSessionPayload)iterator.next()).toXML()));
        }
        return stringbuilder.toString();
    }

    /**
     * Only the list argument is null-checked. A null element inside it is stored and makes
     * serialization throw NullPointerException.
     */
    public void addPayLoad(List list)
    {
        if (list != null)
        {
            synchronized (payloads)
            {
                payloads.addAll(list);
            }
        }
    }

    public void addPayLoad(GoogleSessionPayload googlesessionpayload)
    {
        if (googlesessionpayload != null)
        {
            synchronized (payloads)
            {
                payloads.add(googlesessionpayload);
            }
        }
    }

    public String getElementName()
    {
        return ELEMENTNAME;
    }

    public String getMediaVersion()
    {
        return mediaVersion;
    }

    public String getNamespace()
    {
        return NAMESPACE;
    }

    /**
     * Returns the internal list itself, so changes made by callers show up in later toXML output.
     */
    public List getPayloads()
    {
        return payloads;
    }

    public void setMediaVersion(String mediaVersion)
    {
        this.mediaVersion = mediaVersion;
    }

    public String toXML()
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("<pho:").append(ELEMENTNAME);
        stringbuilder.append(" xmlns:pho=\"").append(NAMESPACE).append("\"");
        if (mediaVersion != null)
        {
            stringbuilder.append(" mediaVersion=\"").append(mediaVersion).append("\"");
        }
        stringbuilder.append(">");
        stringbuilder.append(getExtensionXml());
        stringbuilder.append("</pho:").append(ELEMENTNAME);
        stringbuilder.append(">");
        return stringbuilder.toString();
    }
}
