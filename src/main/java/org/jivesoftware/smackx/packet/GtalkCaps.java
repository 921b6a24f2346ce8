package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/** Entity capabilities in a presence; Google Talk clients that take voice calls list "voice-v1" in ext. */
public class GtalkCaps implements PacketExtension {
	private String node, ver, ext;

	public String getElementName() {
		return "c";
	}

	public String getNamespace() {
		return "http://jabber.org/protocol/caps";
	}

	public boolean isVoiceEnabled() {
		return ext != null && (" " + ext + " ").contains(" voice-v1 ");
	}

	public String toXML() {
		return "<c xmlns=\"" + getNamespace() + "\" node=\"" + node + "\" ver=\"" + ver + "\""
				+ (ext == null ? "" : " ext=\"" + ext + "\"") + "/>";
	}

	public static class Provider implements PacketExtensionProvider {
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			GtalkCaps caps = new GtalkCaps();
			caps.node = parser.getAttributeValue(null, "node");
			caps.ver = parser.getAttributeValue(null, "ver");
			caps.ext = parser.getAttributeValue(null, "ext");
			return caps;
		}
	}
}
