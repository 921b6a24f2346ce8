/*
 * Declares the media service. A session is created by type and local host, and the returned long
 * id is used by every per-session call. Those calls cover transport gathering with NAT and relay
 * settings, SDP offer and candidate exchange, starting and stopping media and devices, mute, hold,
 * speaker, DTMF, liveness and stats. The engine can also be stopped synchronously or
 * asynchronously.
 */
package org.fenvavia.ngn.services;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.MsNatContext;
import org.fenvavia.tinyWRAP.MediaEngine;

/** Media Service */
public interface INgnMediaService extends INgnBaseService {

	public MediaEngine getMediaEngine();

	/**
	 * Returns the session id that every other per-session method here takes.
	 */
	public long createMediaSessionWithMediaType(NgnMediaType mediaType, String localHost, boolean ipv6, boolean enableOnline, boolean enableOffline);

	public int setGainWithSessionId(long sessionId, int gain);

	public boolean isAliveWithSessionId(long sessionId, int timeOutInMs);

	public int stopTransportWithSessionId(long sessionId);

	public boolean stopEngineAsynchronously();

	public boolean stopEngineSynchronously();

	public boolean setSpeakerOn(long sessionId, boolean speakerOn);

	public int setAliveTimeoutWithSessionId(long sessionId, int timeOutInMs);

	public boolean isMicrophoneMute(long sessionId);

	public boolean setMicrophoneMute(long sessionId, boolean doMute);

	/**
	 * Uses the STUN and TURN settings in the context to gather local transport.
	 */
	public int gatherLocalTransportWithSessionId(long sessionId, MsNatContext context);

	public int processRemoteOfferWithSessionId(long sessionId, String remoteSdp);

	public int fetchLocalOfferWithSessionId(long sessionId);

	public int setMuteWithSessionId(long sessionId, boolean bMute);

	public int toggleHoldResumeWithSessionId(long sessionId);

	public boolean sendDTMFWithSessionId(long sessionId, int digitCode);

	/**
	 * Takes remote candidates as SDP text, apart from the full offer given to
	 * processRemoteOfferWithSessionId.
	 */
	public int addRemoteCandidatesWithSessionId(long sessionId, String remoteSdp);

	public int startMediaSession(long sessionId);

	public int stopMediaSession(long sessionId);

	public int destroyMediaSession(long sessionId);

	public int startMediaDevice(long sessionId, float videoFps, int videoSize);

	public int stopMediaDevice(long sessionId);

	public String fecthMediaStat(long sessionId);

	public int startTransportWithSessionId(long sessionId, String localHost);

	/**
	 * Applies TURN relay settings from the context to an existing session.
	 */
	public int addUpdateRelayContextWithSessionId(long sessionId, MsNatContext context);
}
