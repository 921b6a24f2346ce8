/*
 * Converts incoming presence into subscription events or per-contact status updates for the UI.
 * Subscription replies and requests are broadcast directly. Other presences become a StatusInfo,
 * tracked per client in Data.Global.mutilStatusMap (bare user to client tag to StatusInfo), while
 * Data.Global.statusMap keeps the single entry shown for each user. processMultiClientLogic
 * updates both maps and returns the entry to push, or null when the UI needs no change.
 */
package com.tormerio.chatlib.listener;

import com.tellenix.XMPPSessionManager;
import com.tormerio.chatlib.ChatLogin;
import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.domain.StatusInfo;
import com.tormerio.chatlib.util.BroadcastManager;
import com.tormerio.chatlib.util.Debugger;

import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.GtalkAvatarHash;
import org.jivesoftware.smackx.packet.GtalkCaps;

public class PresenceListener implements PacketListener {
	// 这里是在通知UI端presence信息之前，先下判断是不是自己的Peer在某一个设备上下线，跟设备无关。
	private void PeerOfflineNotify(StatusInfo status) {
		// With no current session there is no peer to compare against, so nothing is sent.
		if (XMPPSessionManager.instance.getCurrentSession() == null)
			return;
		if (status.getUser().equals(
				XMPPSessionManager.instance.getCurrentSession().getRemoteJID())) {
			BroadcastManager.sendPeerGtalkOffline();
		}
	}

	/**
	 * Expects both global maps to be non-null; processPacket creates them before calling.
	 */
	private StatusInfo processMultiClientLogic(StatusInfo mySi) {
		String mUser = mySi.getRawUser();
		String mTag = mySi.getClientTag();
		ConcurrentHashMap<String, StatusInfo> mMap = Data.Global.mutilStatusMap
				.get(mUser);
		StatusInfo pushSI = null;
		if (mySi != null)
			Debugger.Log(mySi.toString());
		if (mySi.getStatus() == StatusInfo.Type.OFFLINE && mMap != null && !mMap.isEmpty()) {
			// The shown status needs replacing only when the offline client is the one currently
			// shown. An offline from another client just drops that client's entry.
			if (mySi.getUser().equals(
					Data.Global.statusMap.get(mUser).getUser())) {
				if (mMap.size() == 1) {
					mMap.remove(mTag);
					Data.Global.statusMap.remove(mUser);
					pushSI = mySi;
					Debugger.Log("Just make the " + mUser
							+ "'s status offline,only one client");
				} else {
					mMap.remove(mTag);
					StatusInfo newHighestSi = null;
					// Scans the remaining clients, keeping whichever wins isImportantThan against
					// the current best, and makes it the shown status.
					for (StatusInfo si : mMap.values()) {
						if (newHighestSi == null) {
							newHighestSi = si;
						} else {
							if (si.isImportantThan(newHighestSi))
								newHighestSi = si;
						}
					}
					Data.Global.statusMap.put(mUser, newHighestSi);
					pushSI = newHighestSi;
					Debugger.Log(mUser + ":replace " + mTag + " with "
							+ newHighestSi.getClientTag());
				}
			} else {
				mMap.remove(mTag);
			}
		} else if (mySi.getStatus() == StatusInfo.Type.OFFLINE) {
			// An offline for a user with no tracked clients changes nothing shown, so the entry is
			// recycled and nothing is pushed.
			mySi.recycle();
		} else {
			if (mMap != null) {
				StatusInfo statusValue = Data.Global.statusMap.get(mUser);
				// The client's entry is stored or replaced either way, but the UI is updated only
				// when it outranks the currently shown status.
				StatusInfo oldSi = mMap.put(mTag, mySi);
				if (mySi.isImportantThan(statusValue)) {
					Data.Global.statusMap.put(mUser, mySi);
					pushSI = mySi;
					Debugger.Log(mUser + "'s myself should replace highest,so push UI the myself.");
				}
			} else {
				// On the first presence for this user, it becomes both the only client entry and
				// the shown status.
				mMap = new ConcurrentHashMap<String, StatusInfo>();
				mMap.put(mTag, mySi);
				Data.Global.mutilStatusMap.put(mUser, mMap);
				Data.Global.statusMap.put(mUser, mySi);
				pushSI = mySi;
				Debugger.Log(mUser
						+ "'s mutilStatusMap is null,so push UI the myself.");
			}
		}
		return pushSI;
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet == null)
			return;
		Presence presence = (Presence) packet;
		String fromUser = presence.getFrom();
		// Bare JID of the logged-in account with the resource removed, used to filter out
		// presences from its own clients.
		String myUser = ChatLogin.connection.getUser().split("\\/", 2)[0];
		if (fromUser.contains(myUser)) {
			// 忽略自己的Presence消息
			Debugger.Log("omit your own presence!");
			return;
		}
		// Subscription replies and incoming subscription requests are broadcast as invitation
		// events and never reach status tracking.
		if (presence.getType() == Presence.Type.subscribed) {
			// just as confirm
			BroadcastManager.sendInvitationResult(presence, true);
			return;
		} else if (presence.getType() == Presence.Type.unsubscribed) {
			BroadcastManager.sendInvitationResult(presence, false);
			return;
		} else if (presence.getType() == Presence.Type.subscribe) {
			BroadcastManager.sendInvitated(presence);
			return;
		}
		StatusInfo statusEntity = new StatusInfo();
		statusEntity.setUser(presence.getFrom());
		if (presence.getType() == Presence.Type.unavailable) {
			statusEntity.setStatus(StatusInfo.Type.OFFLINE);
			// The peer check runs for every unavailable presence, before multi-client tracking
			// decides whether the shown status changes.
			PeerOfflineNotify(statusEntity);
		} else if (presence.getMode() == Presence.Mode.dnd) {
			statusEntity.setStatus(StatusInfo.Type.BUSY);
		} else if (presence.getMode() == Presence.Mode.away
				|| presence.getMode() == Presence.Mode.xa) {
			statusEntity.setStatus(StatusInfo.Type.AWAY);
		} else if (presence.getMode() == Presence.Mode.available
				|| presence.getType() == Presence.Type.available
				|| presence.getMode() == Presence.Mode.chat) {
			statusEntity.setStatus(StatusInfo.Type.ONLINE);
		} else
			return;
		GtalkCaps caps = (GtalkCaps) packet
				.getExtension("http://jabber.org/protocol/caps");

		if (caps != null) {
			if (caps.isVoiceEnabled())
				statusEntity.setBeCanCall(true);
			else
				statusEntity.setBeCanCall(false);
		}

		GtalkAvatarHash avatarHash = (GtalkAvatarHash) packet
				.getExtension("vcard-temp:x:update");

		if (avatarHash != null)
			statusEntity.setAvatarHash(avatarHash.getAvatarHash());
		statusEntity.setMood(presence.getStatus());
		statusEntity.setPriority(presence.getPriority());
		// The global maps are created lazily here because processMultiClientLogic reads both.
		if (Data.Global.mutilStatusMap == null)
			Data.Global.mutilStatusMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, StatusInfo>>();
		if (Data.Global.statusMap == null)
			Data.Global.statusMap = new ConcurrentHashMap<String, StatusInfo>();
		if (Data.Global.mutilStatusMap != null)
			Debugger.Log(Data.Global.mutilStatusMap.toString());
		if (Data.Global.statusMap != null)
			Debugger.Log(Data.Global.statusMap.toString());
		StatusInfo pushSi = processMultiClientLogic(statusEntity);
		Debugger.Log("statusInfo:" + pushSi);
		if (pushSi != null) {
			Debugger.Log("presence:" + pushSi.toString());
			Debugger.Log(pushSi.getUser() + "'s presence has been changed!");
			BroadcastManager.sendGtalkPresence(pushSi);
		}
	}
}
