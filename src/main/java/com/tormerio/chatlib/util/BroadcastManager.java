package com.tormerio.chatlib.util;

import android.content.Intent;
import android.os.Parcelable;

import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.domain.TeleSignInfo;
import com.tormerio.gvoice.GvoiceSms;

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
}
