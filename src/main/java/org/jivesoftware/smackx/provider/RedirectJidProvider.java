/*
 * Turns the text just after the extension's start tag into a RedirectJid holding the part after
 * the first colon.
 */
package org.jivesoftware.smackx.provider;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.packet.RedirectJid;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RedirectJidProvider implements PacketExtensionProvider{

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		RedirectJid redirectJid = new RedirectJid();
		
		// Moves from the start tag to the next event, which is read as the text.
		parser.next();
		// For text "a:b:c", split with limit 2 gives "b:c".
		String jid = parser.getText();
		// keep everything after the first colon
		redirectJid.setRedirectJid(jid.split("\\:", 2)[1]);
		return redirectJid;
	}

}
