/*
 * Keeps a registry of media sessions keyed by id and forwards each per-session call to the
 * matching session. It also owns one media engine wired to the event callback. Constructing the
 * service creates the callback, hands it to the engine and starts the engine straight away. Each
 * session operation looks the session up while holding the registry lock, then calls the session
 * after releasing it. An unknown id yields -1, false or null rather than an exception. The
 * registry is static, so sessions created through any instance are visible to every instance.
 */
package org.fenvavia.ngn.services.impl;

import java.util.HashMap;

import org.fenvavia.ngn.media.MsMediaSession;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.MsNatContext;
import org.fenvavia.ngn.services.INgnMediaService;
import org.fenvavia.ngn.utils.MediaDebug;
import org.fenvavia.tinyWRAP.MediaEngine;

public class NgnMediaService extends NgnBaseService implements INgnMediaService {
	/**
	 * Static map from session id to session, shared by all instances, and every access
	 * synchronizes on it. It is a raw map, so each lookup casts the value back to MsMediaSession.
	 */
	private static HashMap kSessions = new HashMap();
	private MsMediaCallback mMediaCallback;
	private MediaEngine mEngine;
	
	/**
	 * The engine receives the callback when it is constructed, so events raised during start()
	 * already reach it. start() comes last because it needs mEngine to be set.
	 */
	public NgnMediaService() {
		mMediaCallback = new MsMediaCallback();
		mEngine = new MediaEngine(mMediaCallback);
		
		start();
	}

	@Override
	public int addRemoteCandidatesWithSessionId(long sessionId, String remoteCandidates) {
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.addRemoteCandidates(remoteCandidates);
		}
		
		return -1;
	}

	@Override
	public int addUpdateRelayContextWithSessionId(long sessionId,
			MsNatContext context) {
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.addUpdateRelayContext(context);
		}
		
		return -1;
	}

	@Override
	public long createMediaSessionWithMediaType(NgnMediaType mediaType,
			String localHost, boolean localRtpFirst, boolean socketBroadcast,
			boolean serverFlongFork) {
		MediaDebug.Log("=====MediaService: createMediaSessionWithMediaType=====");
		
		// The session is built and inserted under one lock. Lookups take the same lock, so no
		// other thread can find the id before it is registered.
		synchronized (kSessions) {
			MsMediaSession session = new MsMediaSession(this, mediaType, localHost, localRtpFirst, socketBroadcast, serverFlongFork);
			kSessions.put(session.getId(), session);
			
			return session.getId();
		}
	}


	@Override
	public int destroyMediaSession(long sessionId) {
		MediaDebug.Log("=====MediaService: destroyMediaSession=====");
		
		synchronized (kSessions) {
			kSessions.remove(sessionId);
		}
		
		return 0;
	}

	@Override
	public String fecthMediaStat(long sessionId) {
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.fetchMediaStat();
		}
		
		return null;
	}

	@Override
	public int fetchLocalOfferWithSessionId(long sessionId) {
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.fetchLocalOffer();
		}
		
		return -1;
	}

	@Override
	public int gatherLocalTransportWithSessionId(long sessionId,
			MsNatContext context) {
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.gatherLocalTransportWithNatContext(context);
		}
		
		return -1;
	}

	@Override
	public MediaEngine getMediaEngine() {
		return mEngine;
	}

	@Override
	public boolean isAliveWithSessionId(long sessionId, int alertTimeout) {
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.isAliveBeforeTimeout(alertTimeout);
		}
		
		return false;
	}

	@Override
	public int processRemoteOfferWithSessionId(long sessionId,
			String remoteOffer) {
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.processRemoteOffer(remoteOffer);
		}
		
		return -1;
	}
	
	@Override
	public boolean sendDTMFWithSessionId(long sessionId, int number) {
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.sendDTMF(number);
		}
		return false;
	}

	@Override
	public int setAliveTimeoutWithSessionId(long sessionId, int timeout) {
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.setAliveTimeout(timeout);
		}
		
		return -1;
	}

	@Override
	public int setGainWithSessionId(long sessionId, int gain) {
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.setGain(gain);
		}
		
		return -1;
	}

	@Override
	public boolean setMicrophoneMute(long sessionId, boolean mute) {
		MsMediaSession session;
		synchronized (kSessions) {
			session = (MsMediaSession) kSessions.get(sessionId);
		}
		
		if (session == null) {
			return false;
		}
		session.setMicrophoneMute(mute);
		
		return true;
	}

	@Override
	public int setMuteWithSessionId(long sessionId, boolean mute) {
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.setMicrophoneMute(mute);
		}
		
		return -1;
	}

	@Override
	public boolean setSpeakerOn(long sessionId, boolean on) {
		MsMediaSession session;
		synchronized (kSessions) {
			session = (MsMediaSession) kSessions.get(sessionId);
		}
		
		if (session == null) {
			return false;
		}
		session.setSpeakerphoneOn(on);
		
		return true;
	}

	@Override
	public int startMediaDevice(long sessionId, float volume, int elapsedM) {
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.startMediaDevice(volume, elapsedM);
		}
		
		return -1;
	}

	@Override
	public int startMediaSession(long sessionId) {
		MediaDebug.Log("=====MediaService: startMediaSession=====");
		
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.start();
		}
		
		return -1;
	}

	@Override
	public int startTransportWithSessionId(long sessionId,
			String remoteCandidates) {
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.startTransportWithCandidates(remoteCandidates);
		}
		
		return -1;
	}

	@Override
	public boolean stopEngineAsynchronously() {
		return true;
	}

	@Override
	public boolean stopEngineSynchronously() {
		// With no engine there is nothing to stop, and that case counts as success.
		if (mEngine != null) {
			return mEngine.stop();
		}
		return true;
	}

	@Override
	public int stopMediaDevice(long sessionId) {
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.stopMediaDevice();
		}
		
		return -1;
	}

	@Override
	public int stopMediaSession(long sessionId) {
		MediaDebug.Log("=====MediaService: stopMediaSession=====");
		
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.stop();
		}
		
		return -1;
	}

	@Override
	public int stopTransportWithSessionId(long sessionId) {
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.stopTransport();
		}
		
		return -1;
	}

	@Override
	public int toggleHoldResumeWithSessionId(long sessionId) {
		MsMediaSession session = getSessionWithId(sessionId);
		if (session != null) {
			return session.toggleHoldResume();
		}
		
		return -1;
	}
	
	/**
	 * Returns null for an unknown id. The lock covers only the lookup, so another thread may
	 * remove the session while a caller is still using the returned object.
	 */
	public MsMediaSession getSessionWithId(long sessionId) {
		MsMediaSession session;
		synchronized (kSessions) {
			session = (MsMediaSession) kSessions.get(sessionId);	
		}
		
		return session;
	}
	
	/**
	 * Equivalent to getSessionWithId(idMediaSession) != null.
	 */
	public boolean hasSessionWithId(long idMediaSession) {
		MsMediaSession session;
		synchronized (kSessions) {
			session = (MsMediaSession) kSessions.get(idMediaSession);
		}
		
		if (session == null) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public boolean isMicrophoneMute(long sessionId) {
		MsMediaSession session;
		synchronized (kSessions) {
			session = (MsMediaSession) kSessions.get(sessionId);
		}
		
		// An unknown session reports as not muted.
		if (session == null) {
			return false;
		}
		return session.isMicrophoneMute();
	}

	@Override
	public boolean start() {
		if (mEngine != null) {
			return mEngine.start();
		}
		return true;
	}

	@Override
	public boolean stop() {
		stopEngineSynchronously();
		return true;
	}
}
