/*
 * Manages at most one voice call session over an XMPP connection through a process-wide singleton.
 * The connection set by setXMPPConnection is used to start sessions and send replies. AddListener
 * registers handlers that acknowledge incoming session IQs and route them by type: INITIATE,
 * ACCEPT, CANDIDATES, TERMINATE or REJECT. UI-facing methods such as Call, Hangup, Accept, hold
 * and mute act on the current session, and media actions go to the NgnEngine media service using
 * that session's media ID. A shared Data.GoogleSession flag, set while a second caller is being
 * turned away, suppresses ACCEPT and REJECT handling until a TERMINATE clears it.
 */
package com.tellenix;

import android.content.Context;
import android.media.AudioManager;

import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.domain.TeleSignInfo;
import com.tormerio.chatlib.util.BroadcastManager;
import com.tormerio.chatlib.util.CompatibilityHelper;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.utils.MediaDebug;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.GoogleSession;
import org.jivesoftware.smackx.packet.GoogleSessionCandidate;

public class XMPPSessionManager {

	private XMPPSession mSession = null;
	public static final XMPPSessionManager instance = new XMPPSessionManager();
	XMPPConnection connection = null;

	private Context mAppContext = null;
	public boolean isMasUsing = true;
	/**
	 * Reply timeout in milliseconds: 15 * 1000 = 15000.
	 */
	private long replyTimeout = 15 * 1000;
	public String packageName;

	private XMPPSessionManager() {
	}

	/**
	 * Toggles between calls: if a session already exists it hangs up instead of starting a new
	 * one, and a session starts only when the connection is set and connected. Starting one also
	 * resets the tracked hold state.
	 */
	final void Initiate(boolean initiator, String remoteJID) {

		if (getCurrentSession() != null) {
			Hangup();
		} else if (connection != null && connection.isConnected()) {
			setCurrentSession(new XMPPSession(connection, initiator, remoteJID));
			getCurrentSession().start();
			isHoldOn = false;
		} else {
			MediaDebug.Log("@@@@@ connection error @@@@@");
		}
	}

	final boolean Terminate(boolean send) {
		final XMPPSession session = getCurrentSession();
		// The return value tells callers whether a session existed, which the TERMINATE handler
		// uses to decide whether to broadcast END_CALL.
		boolean result = session != null ? true : false;

		if (result) {
			if (send) {
				session.sendTerminate();
			}
			session.stop();
			setCurrentSession(null);
		}
		return result;
	}

	final void setCurrentSession(XMPPSession session) {
		mSession = session;
	}

	private boolean isHoldOn;

	private void setSpeakerphoneOn(boolean on) {
		MediaDebug.Log("setSpeakerphoneOn(" + on + ")");

		final AudioManager audioManager = NgnEngine.getAudioManager();

		// FIXME:workaround
		if (CompatibilityHelper.getInstance().useSetModeToHackSpeaker()) {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			audioManager.setSpeakerphoneOn(on);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			audioManager.setSpeakerphoneOn(on);
		}
	}

	public void Accept() {
		XMPPSession session = getCurrentSession();
		if (session != null) {
			session.userAccept();
		}
	}

	/**
	 * Call this once per connection: every call adds two more listeners to it.
	 */
	public void AddListener(final XMPPConnection connection) {

		connection.addPacketListener(new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				final GoogleSession gs = (GoogleSession) packet;
				// Every SET session IQ is first acknowledged with an empty RESULT that carries the
				// same packet ID, before any type-specific handling.
				IQ iq = new IQ() {
					@Override
					public String getChildElementXML() {
						return null;
					}
				};
				iq.setType(IQ.Type.RESULT);
				iq.setPacketID(packet.getPacketID());
				iq.setFrom(connection.getUser());
				iq.setTo(packet.getFrom());
				connection.sendPacket(iq);
				GoogleSession.Type type = gs.getSessionType();
				MediaDebug.Log("==>GoogleSessionListener:SET:" + type);
				TeleSignInfo teleSignInfo = new TeleSignInfo();
				teleSignInfo.setFrom(gs.getFrom().split(
						"@voice.google.com", 2)[0]);
				teleSignInfo.setTime(System.currentTimeMillis());
				teleSignInfo.setTerminateMsg(gs.getTerminateMsg());
				final XMPPSession session = getCurrentSession();
				switch (type) {
				case INITIATE:
					final String remoteJID = gs.getFrom();
					if (session != null) {
						// A repeated INITIATE from the peer already in the call is ignored without
						// a reply or broadcast.
						if (getCurrentSession() != null
								&& getCurrentSession().getRemoteJID().equals(
										remoteJID)) {
							MediaDebug
									.Log("The same peer init again,just omit it!");
							return;
						}
						// Busy case: a caller other than the current peer gets a REJECT and a
						// missed-call broadcast, and the flag makes later ACCEPT and REJECT
						// packets ignored until a TERMINATE clears it.
						Data.GoogleSession.isAcceptAndRejectBlocked = true;
						MediaDebug.Log("I'm talking,so reject!");
						GoogleSession gsReject = new GoogleSession();
						gsReject.setFrom(XMPPSessionManager.this.connection.getUser());
						gsReject.setTo(remoteJID);
						gsReject.setSessionId(gs.getSessionId());
						gsReject.setInitiator(remoteJID);
						gsReject.setSessionType(GoogleSession.Type.REJECT);

						Data.safetySendPacket(gsReject);
						BroadcastManager.sendMissedCall(gs);
						return;
					}
					Data.GoogleSession.sessionInitator = remoteJID.split(
							"@voice.google.com", 2)[0];
					Initiate(false, remoteJID);
					getCurrentSession().handleInitiate(gs);
					teleSignInfo.setSignType(TeleSignInfo.Type.INCOMING_CALL);
					break;
				case ACCEPT:
					if (session != null
							&& !Data.GoogleSession.isAcceptAndRejectBlocked) {
						getCurrentSession().handleAccept(gs);
						teleSignInfo.setSignType(TeleSignInfo.Type.ANSWER_CALL);
					} else {
						// A null info is passed to sendTeleInfo in every branch that changed no
						// session state.
						teleSignInfo = null;
					}
					break;
				case CANDIDATES: {
					if (session != null) {
						GoogleSessionCandidate candidate = (GoogleSessionCandidate) gs
								.getExtension(
										GoogleSessionCandidate.ELEMENTNAME,
										GoogleSessionCandidate.NAMESPACE);
						getCurrentSession().onRemoteCandidateReady(candidate);
					}
				}
					// Candidates go straight to the session and never produce a tele info
					// broadcast.
					return;
				case TERMINATE:
					Data.GoogleSession.isAcceptAndRejectBlocked = false;
					if (Terminate(false)) {
						teleSignInfo.setSignType(TeleSignInfo.Type.END_CALL);
					} else {
						teleSignInfo = null;
					}
					break;
				case REJECT:
					if (session != null
							&& !Data.GoogleSession.isAcceptAndRejectBlocked) {
						// A remote reject stops the session locally without sending anything back,
						// unlike Hangup.
						session.stop();
						setCurrentSession(null);
						teleSignInfo.setSignType(TeleSignInfo.Type.REJECT_CALL);
					} else {
						teleSignInfo = null;
					}
					break;

				default:
					break;
				}
				BroadcastManager.sendTeleInfo(teleSignInfo);
			}
		}, new AndFilter(new IQTypeFilter(IQ.Type.SET), new PacketTypeFilter(
				GoogleSession.class)));
		// The ID filter captures the value of InitiateID when AddListener runs, so replies are
		// only matched against that ID.
		connection.addPacketListener(new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				BroadcastManager.sendInitReplyRecBroadCast();
			}
		}, new AndFilter(new IQTypeFilter(IQ.Type.RESULT), new PacketIDFilter(
				Data.GoogleSession.InitiateID)));
	}

	public void Call(String jid) {
		Initiate(true, jid);
	}

	public void Hangup() {
		Terminate(true);
	}

	/**
	 * Unlike Hangup, this sends the session's reject through userReject and then discards the
	 * session.
	 */
	public void Reject() {
		XMPPSession session = getCurrentSession();

		if (session != null) {
			session.userReject();
			session.stop();
			setCurrentSession(null);
		}
	}

	public String fetchMediaStat() {
		String stat = null;
		XMPPSession session = getCurrentSession();
		if (session != null) {
			stat = NgnEngine.getInstance().getMediaService()
					.fecthMediaStat(session.getMediaSessionID());
		}
		return stat;
	}

	public Context getApplicationContext() {
		return mAppContext;
	}

	public XMPPSession getCurrentSession() {
		return mSession;
	}

	public long getReplyTimeout() {
		return replyTimeout;
	}

	/**
	 * Because the media service only offers a toggle, the call is made only when the requested
	 * state differs from the tracked one, and the flag flips only if a session exists.
	 */
	public void hold(boolean held) {
		if (isHoldOn != held) {
			final XMPPSession session = getCurrentSession();
			if (session != null) {
				NgnEngine.getInstance().getMediaService()
						.toggleHoldResumeWithSessionId(session
								.getMediaSessionID());
				isHoldOn = !isHoldOn;
			}
		}
	}

	public void mute(boolean muted) {
		final XMPPSession session = getCurrentSession();
		if (session != null) {
			NgnEngine.getInstance().getMediaService()
					.setMuteWithSessionId(session.getMediaSessionID(), muted);
		}
	}

	public void sendDTMF(int keyCode) {
		final XMPPSession session = getCurrentSession();
		if (session != null) {
			NgnEngine.getInstance().getMediaService()
					.sendDTMFWithSessionId(session.getMediaSessionID(), keyCode);
		}
	}

	public void setApplicationContext(Context context) {
		mAppContext = context;
	}

	public boolean setMicrophoneMute(boolean muted) {
		final XMPPSession session = getCurrentSession();
		if (session != null) {
			NgnEngine.getInstance().getMediaService()
					.setMicrophoneMute(session.getMediaSessionID(), muted);
		}
		// Always returns false, whether or not a session was present.
		return false;
	}

	public void setSpeakerOn(boolean enabled) {
		setSpeakerphoneOn(enabled);
	}

	public void setXMPPConnection(XMPPConnection connection) {
		this.connection = connection;
	}

}
