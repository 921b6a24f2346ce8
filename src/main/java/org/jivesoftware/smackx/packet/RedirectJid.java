package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;

/** The address a Google Voice session is redirected to (error 302). */
public class RedirectJid implements PacketExtension {
	public static final String ELEMENTNAME = "redirect";
	public static final String NAMESPACE = "http://www.google.com/session";
	private String redirectJid;

	public String getRedirectJid() {
		return redirectJid;
	}

	public void setRedirectJid(String redirectJid) {
		this.redirectJid = redirectJid;
	}

	public String getElementName() {
		return ELEMENTNAME;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		return "<" + ELEMENTNAME + " xmlns=\"" + NAMESPACE + "\">xmpp:" + redirectJid + "</" + ELEMENTNAME + ">";
	}
}
