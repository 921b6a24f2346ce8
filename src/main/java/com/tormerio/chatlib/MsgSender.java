package com.tormerio.chatlib;

import org.jivesoftware.smack.packet.Message;

/** Sends Google Talk chat messages from the signed-in account. */
public class MsgSender {
	/** Whether the message went out (false when signed out or disconnected). */
	public boolean sendMessage(String to, String body) {
		Message message = new Message(to, Message.Type.chat);
		message.setBody(body);
		return Data.safetySendPacket(message);
	}
}
