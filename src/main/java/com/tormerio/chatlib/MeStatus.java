package com.tormerio.chatlib;

import com.tormerio.chatlib.domain.StatusInfo;
import com.tormerio.chatlib.domain.StatusInfo.Type;

import org.jivesoftware.smack.packet.Presence;

public class MeStatus {
	public static volatile Type MyStatus = Type.OFFLINE;

	/** Sets the own presence and tells the server; a null mood shows the status signature. */
	public static void setStatus(Type status, String mood) {
		MyStatus = status;
		Presence presence;
		if (status == Type.OFFLINE) {
			presence = new Presence(Presence.Type.unavailable);
		} else {
			presence = new Presence(Presence.Type.available);
			presence.setMode(status == Type.BUSY ? Presence.Mode.dnd
					: status == Type.AWAY ? Presence.Mode.away : Presence.Mode.available);
			presence.setStatus(mood != null ? mood
					: Data.Global.dataManager.getStatusSignatureShowInOtherClients());
		}
		Data.safetySendPacket(presence);
	}

	public static boolean isActualOffline() {
		return MyStatus == Type.OFFLINE || ChatLogin.connection == null
				|| !ChatLogin.connection.isAuthenticated();
	}
}
