package com.tormerio.chatlib.util;

import android.content.Intent;
import android.os.Parcelable;

import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.domain.GTalkFriend;
import com.tormerio.chatlib.domain.MsgInfo;
import com.tormerio.chatlib.domain.StatusInfo;
import com.tormerio.chatlib.domain.TeleSignInfo;
import com.tormerio.gvoice.GvoiceSms;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.GoogleSession;

public class BroadcastManager {
	private static void send(Intent intent) {
		if (Data.Global.context != null)
			Data.Global.context.sendBroadcast(intent);
	}

	private static void send(String action, String key, Parcelable value) {
		send(new Intent(action).putExtra(key, value));
	}

	public static void sendNewGvoiceMsg(GvoiceSms sms) {
		send(Data.Action.newGvoiceMsg, Data.ActionKey.newGvoiceMsgKey, sms);
	}

	public static void sendNewGtalkMsg(MsgInfo msg) {
		send(Data.Action.newGtalkMsg, Data.ActionKey.newGtalkMsgKey, msg);
	}

	public static void sendTeleInfo(TeleSignInfo info) {
		if (info == null)
			return;
		if (info.getFrom() != null && info.getFrom().contains("@"))
			send(Data.Action.GtalkVoice, Data.ActionKey.GtalkVoiceKey, info);
		else
			send(Data.Action.GoogleVoice, Data.ActionKey.GoogleVoiceKey, info);
	}

	public static void sendMissedCall(GoogleSession session) {
		send(new Intent(Data.Action.MissedCall).putExtra("from", session.getFrom()));
	}

	public static void sendMediaReady() {
		send(new Intent(Data.Action.MediaReady));
	}

	public static void sendMediaPacketTimeOut() {
		send(new Intent(Data.Action.MediaPacketTimeOut));
	}

	public static void sendMediaPacketError() {
		send(new Intent(Data.Action.MediaPacketError));
	}

	public static void sendRedirectError() {
		send(new Intent(Data.Action.RedirectError));
	}

	public static void sendInitReplyRecBroadCast() {
		send(new Intent(Data.Action.RingBackTone));
	}

	public static void recordRemoteLoginURLisNULL() {
		send(new Intent(Data.Action.URL_is_NULL));
	}

	public static void sendGtalkPresence(StatusInfo status) {
		send(Data.Action.newGtalkPresence, Data.ActionKey.newGtalkPresenceKey, status);
	}

	public static void sendRosterChanged(ArrayList<GTalkFriend> friends) {
		send(new Intent(Data.Action.RosterChanged).putParcelableArrayListExtra(Data.ActionKey.RosterChanged, friends));
	}

	/** The peer answered our friend request; "from" is its bare address. */
	public static void sendInvitationResult(Presence presence, boolean accepted) {
		send(new Intent(Data.Action.InvitationResult).putExtra("from",
				(CharSequence) StringUtils.parseBareAddress(presence.getFrom())).putExtra("isAccept", accepted));
	}

	public static void sendInvitated(Presence presence) {
		send(new Intent(Data.Action.Invitated).putExtra("from",
				(CharSequence) StringUtils.parseBareAddress(presence.getFrom())));
	}

	public static void sendPeerGtalkOffline() {
		send(new Intent(Data.Action.PeerGtalkOffline));
	}
}
