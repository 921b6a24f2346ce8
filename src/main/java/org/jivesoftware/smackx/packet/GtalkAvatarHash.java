package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/** The hash of the sender's vCard photo in a presence (vcard-temp:x:update). */
public class GtalkAvatarHash implements PacketExtension {
	private String avatarHash;

	public String getElementName() {
		return "x";
	}

	public String getNamespace() {
		return "vcard-temp:x:update";
	}

	public String getAvatarHash() {
		return avatarHash;
	}

	public String toXML() {
		return "<x xmlns=\"" + getNamespace() + "\">" + (avatarHash == null ? "" : "<photo>" + avatarHash + "</photo>")
				+ "</x>";
	}

	public static class Provider implements PacketExtensionProvider {
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			GtalkAvatarHash hash = new GtalkAvatarHash();
			for (int event = parser.next(); !(event == XmlPullParser.END_TAG && "x".equals(parser.getName())); event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "photo".equals(parser.getName()))
					hash.avatarHash = parser.nextText();
			}
			return hash;
		}
	}
}
