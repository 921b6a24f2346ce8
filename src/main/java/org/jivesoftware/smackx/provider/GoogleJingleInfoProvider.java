package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.packet.GoogleJingleInfo;
import org.xmlpull.v1.XmlPullParser;

/** Google Talk's answer to google:jingleinfo: the STUN server, and the relay's token and server. */
public class GoogleJingleInfoProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		GoogleJingleInfo info = new GoogleJingleInfo();
		boolean relay = false;
		int depth = parser.getDepth();
		for (int event = parser.next(); event != XmlPullParser.END_TAG || parser.getDepth() > depth; event = parser.next()) {
			if (event != XmlPullParser.START_TAG)
				continue;
			if ("relay".equals(parser.getName())) {
				relay = true;
			} else if ("token".equals(parser.getName())) {
				info.setRelayToken(parser.nextText());
			} else if ("server".equals(parser.getName())) {
				String host = parser.getAttributeValue("", "host");
				int udp = Integer.parseInt(parser.getAttributeValue("", "udp"));
				if (relay)
					info.setRelayServer(host, udp);
				else
					info.setStunServer(host, udp);
			}
		}
		return info;
	}
}
