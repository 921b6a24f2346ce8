/*
 * Represents a data-free new-mail notification that serves both as an IQ and as a packet
 * extension, always rendered as the same empty element in the google:mail:notify namespace.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;

public class GoogleSmsNotify extends IQ
    implements PacketExtension
{

    public static final String ELEMENTNAME = "new-mail";
    public static final String NAMESPACE = "google:mail:notify";

    public GoogleSmsNotify()
    {
    }

    /**
     * The element name and namespace here and in the two getters are literals, not the constants,
     * so changing ELEMENTNAME or NAMESPACE alone leaves the output unchanged.
     */
    public String getChildElementXML()
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("<").append("new-mail");
        stringbuilder.append(" xmlns=").append("\"").append("google:mail:notify").append("\"");
        stringbuilder.append("/>");
        return stringbuilder.toString();
    }

    public String getElementName()
    {
        return "new-mail";
    }

    public String getNamespace()
    {
        return "google:mail:notify";
    }
}
