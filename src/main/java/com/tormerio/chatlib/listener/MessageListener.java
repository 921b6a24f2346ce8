/*
 * Turns incoming messages with a non-empty body into MsgInfo records and broadcasts them. Normal
 * messages count as offline, chat messages count as online, and any other type is dropped.
 */
package com.tormerio.chatlib.listener;

import android.util.Log;

import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.domain.MsgInfo;
import com.tormerio.chatlib.util.BroadcastManager;

import org.fenvavia.ngn.utils.MediaDebug;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.DelayInformation;

public class MessageListener implements PacketListener {
	private String Tag = MessageListener.class.getSimpleName();

	@Override
	public void processPacket(Packet packet) {
		Message message = (Message) packet;
		if (message != null) {
			String body = null;
			long time1;

			body = message.getBody();
			if (body == null || body.length() == 0)
				return;

			MsgInfo msgInfo = new MsgInfo();
			MediaDebug.Log("message type:" + message.getType());
			// Normal-type messages are treated as offline delivery, so their time comes from the
			// jabber:x:delay stamp when one is present.
			if (message.getType() == Message.Type.normal) {
				DelayInformation inf = (DelayInformation) packet
						.getExtension("jabber:x:delay");
				// fall back to the current time when no delay stamp is attached
				if (inf != null)
					time1 = inf.getStamp().getTime();
				else
					time1 = System.currentTimeMillis();
				msgInfo.setType(MsgInfo.Type.Offline);
			} else if (message.getType() == Message.Type.chat) {
				// Chat messages are stamped with the local receive time.
				time1 = System.currentTimeMillis();
				msgInfo.setType(MsgInfo.Type.Online);
			} else
				return;
			String from = message.getFrom().split("\\/")[0];
			msgInfo.setFrom(from);
			msgInfo.setContent(body);
			msgInfo.setTime(time1);
			if (Data.isDebugging())
				Log.i(Tag, "======收到来自 " + message.getFrom() + "的消息："
						+ message.getBody() + "======");
			BroadcastManager.sendNewGtalkMsg(msgInfo);
		}
	}
}
