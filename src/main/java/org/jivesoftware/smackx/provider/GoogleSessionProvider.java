package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.packet.GoogleSession;
import org.jivesoftware.smackx.packet.GoogleSessionCandidate;
import org.jivesoftware.smackx.packet.GoogleSessionDescription;
import org.jivesoftware.smackx.packet.GoogleSessionPayload;
import org.jivesoftware.smackx.packet.MoVersion;
import org.xmlpull.v1.XmlPullParser;

import java.util.Locale;

/** Google Talk's voice session IQ: its type, id and initiator, the payloads offered, candidates and the end's reason. */
public class GoogleSessionProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		GoogleSession session = new GoogleSession();
		session.setSessionId(parser.getAttributeValue("", "id"));
		session.setInitiator(parser.getAttributeValue("", "initiator"));
		session.setSessionType(GoogleSession.Type.valueOf(parser.getAttributeValue("", "type").toUpperCase(Locale.US)));
		GoogleSessionDescription description = null;
		int depth = parser.getDepth();
		for (int event = parser.next(); event != XmlPullParser.END_TAG || parser.getDepth() > depth; event = parser.next()) {
			if (event != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (GoogleSessionDescription.ELEMENTNAME.equals(name)) {
				description = new GoogleSessionDescription();
				description.setMediaVersion(parser.getAttributeValue("", "mediaVersion"));
				session.addExtension(description);
			} else if (GoogleSessionPayload.ELEMENTNAME.equals(name) && description != null) {
				String clockrate = parser.getAttributeValue("", "clockrate");
				description.addPayLoad(new GoogleSessionPayload().setAudioID(Integer.parseInt(parser.getAttributeValue("", "id")))
						.setName(parser.getAttributeValue("", "name")).setClockrate(clockrate == null ? 0 : Integer.parseInt(clockrate)));
			} else if (GoogleSessionCandidate.ELEMENTNAME.equals(name)) {
				session.addExtension(new GoogleSessionCandidate().setAddress(parser.getAttributeValue("", "address"))
						.setPort(Integer.parseInt(parser.getAttributeValue("", "port"))).setName(parser.getAttributeValue("", "name"))
						.setUsername(parser.getAttributeValue("", "username")).setPassword(parser.getAttributeValue("", "password"))
						.setPreference(Float.parseFloat(parser.getAttributeValue("", "preference")))
						.setProtocol(parser.getAttributeValue("", "protocol"))
						.setGeneration(Integer.parseInt(parser.getAttributeValue("", "generation")))
						.setNetwork(parser.getAttributeValue("", "network"))
						.setType(GoogleSessionCandidate.Type.valueOf(parser.getAttributeValue("", "type"))));
			} else if (MoVersion.ELEMENTNAME.equals(name)) {
				session.setMoVersion((MoVersion) PacketParserUtils.parsePacketExtension(name, parser.getNamespace(), parser));
			} else if ("text".equals(name)) {
				session.setTerminateMsg(parser.nextText());
			}
		}
		return session;
	}
}
