/*
 * Answers each SMS notification IQ with an empty result IQ, then decides whether to fetch SMS
 * through GVoice. If a fetch is already running it only raises the cached-notification flag.
 * Otherwise it fetches only when a user is logged in and either testing mode or an advanced
 * account is set.
 */
package com.tormerio.chatlib.listener;

import com.tormerio.chatlib.ChatLogin;
import com.tormerio.chatlib.Data;
import com.tormerio.gvoice.GVoice;

import org.fenvavia.ngn.utils.MediaDebug;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.GoogleSmsNotify;

/**
 * Acknowledges SMS notifications and triggers fetching of received SMS.
 */
public class GoogleSmsNotifyListener implements PacketListener {
	@Override
	public void processPacket(Packet packet) {
		GoogleSmsNotify iq = (GoogleSmsNotify) packet;
		IQ resultIq = new IQ() {
			@Override
			public String getChildElementXML() {
				return null;
			}
		};
		resultIq.setType(IQ.Type.RESULT);
		// Reusing the notification's packet ID ties this result to the request it acknowledges.
		resultIq.setPacketID(iq.getPacketID());
		resultIq.setFrom(ChatLogin.connection.getUser());
		resultIq.setTo(iq.getFrom());
		Data.safetySendPacket(resultIq);

		if (Data.Gvoice.isFetchingSms.get()) {
			Data.Gvoice.isSMSNotifyCached.set(true);
		} else {
			if (Data.getUser() == null) {
				MediaDebug.Log("username is null,so quit receiving sms!");
				return;
			} else {
				if (Data.Global.isTesting
						|| Data.Global.dataManager.isCurrentAdvanced()) {

				} else {
					MediaDebug.Log("level is advanced,so quit receiving sms!");
					return;
				}
			}
			GVoice gvoice = new GVoice();
			gvoice.receiveSms();
		}
	}
}
