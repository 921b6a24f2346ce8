/*
 * Forwards call control (accept, dial, reject, hang up) to the shared XMPPSessionManager.instance.
 * When debugging is on and a current session exists, it logs that session's remote JID.
 */
package com.tormerio.chatlib;

import android.util.Log;

import com.tellenix.XMPPSession;
import com.tellenix.XMPPSessionManager;

public class GtalkVoice {
	private String Tag = "GtalkVoice";

	public void anwserCall() {
		XMPPSessionManager.instance.Accept();
		XMPPSession session = XMPPSessionManager.instance.getCurrentSession();
		if (Data.isDebugging()&&session!=null)
			Log.i(Tag, "======你接受了好友 " + session.getRemoteJID() + " 的Gtalk语音邀请======");
	}

	public void newCall(String user) {
		user=user.replaceAll("\\s", "");
		XMPPSessionManager.instance.Call(user);
		if (Data.isDebugging())
			Log.i(Tag, "======你在呼叫Gtalk好友 " + user + " ，\u00a0\u00a0======");
	}

	public void rejectCall() {
		// The current session is read before Reject is called, so the log still has the caller's
		// JID.
		XMPPSession session = XMPPSessionManager.instance.getCurrentSession();
		if (Data.isDebugging()&&session!=null)
			Log.i(Tag, "======你拒接了好友 " + session.getRemoteJID() + " 的Gtalk语音邀请======");
		XMPPSessionManager.instance.Reject();
		
		
	}

	/**
	 * Runs the same steps as rejectCall().
	 */
	public void rejectCall(String from) {
		XMPPSession session = XMPPSessionManager.instance.getCurrentSession();
		if (Data.isDebugging()&&session!=null)
			Log.i(Tag, "======你拒接了好友 " + session.getRemoteJID() + " 的Gtalk语音邀请======");
		XMPPSessionManager.instance.Reject();
	}

	public void terminateCall() {
		XMPPSession session = XMPPSessionManager.instance.getCurrentSession();
		// Logs only the part of the remote JID before '@'.
		if (Data.isDebugging()&&session!=null)
			Log.i(Tag, "======你停止了与好友 " + session.getRemoteJID().split("\\@")[0]
					+ " \u00a0之间的语音通话======");
		XMPPSessionManager.instance.Hangup();
	}

}
