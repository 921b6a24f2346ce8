package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;

/** The BelriNo media protocol version one BelriNo client tells another in a session. */
public class MoVersion implements PacketExtension {
	public static final String ELEMENTNAME = "moversion";
	public static final String NAMESPACE = "http://www.belrino.com/protocol/moversion";
	private String protocalVersion;

	public String getProtocalVersion() {
		return protocalVersion;
	}

	public void setProtocalVersion(String protocalVersion) {
		this.protocalVersion = protocalVersion;
	}

	public String getElementName() {
		return ELEMENTNAME;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		return "<" + ELEMENTNAME + " xmlns=\"" + NAMESPACE + "\" protocolVersion=\"" + protocalVersion + "\"/>";
	}
}
