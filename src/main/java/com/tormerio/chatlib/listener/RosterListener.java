/*
 * Acknowledges each roster push with an empty result IQ, then broadcasts the contacts whose
 * subscription is both as GTalkFriend entries.
 */
package com.tormerio.chatlib.listener;

import com.tormerio.chatlib.ChatLogin;
import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.domain.GTalkFriend;
import com.tormerio.chatlib.util.BroadcastManager;

import java.util.ArrayList;
import java.util.Collection;

import org.fenvavia.ngn.utils.MediaDebug;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;

public class RosterListener implements PacketListener {
	@Override
	public void processPacket(Packet packet) {
		RosterPacket rosterPacket = (RosterPacket) packet;
		MediaDebug.Log("RosterPacket here");
		if (rosterPacket == null)
			return;

		IQ resultIq = new IQ() {
			@Override
			public String getChildElementXML() {
				return null;
			}
		};
		resultIq.setType(IQ.Type.RESULT);
		resultIq.setPacketID(rosterPacket.getPacketID());
		resultIq.setFrom(ChatLogin.connection.getUser());
		// The result is addressed to the logged-in account itself and reuses the push's packet ID.
		resultIq.setTo(ChatLogin.connection.getUser());
		Data.safetySendPacket(resultIq);

		Collection<RosterPacket.Item> col = rosterPacket.getRosterItems();
		GTalkFriend entity = null;
		ArrayList<GTalkFriend> expireds = new ArrayList<GTalkFriend>();
		for (RosterPacket.Item item : col) {
			// Only mutual subscriptions become friends. Items of type to, from, none and remove
			// are skipped, so a push with no mutual items broadcasts an empty list.
			if (item.getItemType() == RosterPacket.ItemType.both) {
				entity = new GTalkFriend();
				entity.setUser(item.getUser());
				entity.setNickname(item.getName());
				entity.setPending(false);
				expireds.add(entity);
			}
		}
		// The list holds only the items carried by this push, not the whole roster.
		BroadcastManager.sendRosterChanged(expireds);
	}
}
