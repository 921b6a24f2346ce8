/*
 * Builds a MoVersion extension from the current element's protocolVersion attribute. It reads only
 * the attribute and does not advance the parser past the start tag.
 */
package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.packet.MoVersion;
import org.xmlpull.v1.XmlPullParser;

public class MoVersionProvider implements PacketExtensionProvider {
	
	@Override
	public PacketExtension parseExtension(XmlPullParser parser) {
		MoVersion version=new MoVersion();
		String protocolVersion = parser.getAttributeValue(null,"protocolVersion");
		// Without the attribute, setProtocalVersion is never called, so the new MoVersion keeps
		// its constructed value.
		if(protocolVersion!=null){
			version.setProtocalVersion(protocolVersion);
		}
		return version;
	}

}
