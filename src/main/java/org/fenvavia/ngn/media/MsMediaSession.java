package org.fenvavia.ngn.media;

import org.fenvavia.ngn.model.MsNatContext;
import org.fenvavia.ngn.services.impl.NgnMediaService;
import org.fenvavia.tinyWRAP.MediaSessionMgr;

/** One media session of the engine, driven through its native session manager. */
public class MsMediaSession {
	private final MediaSessionMgr mgr;
	private final NgnMediaType mediaType;
	private int aliveTimeout;

	public MsMediaSession(NgnMediaService service, NgnMediaType mediaType, String localHost, boolean localRtpFirst,
			boolean socketBroadcast, boolean serverFlongFork) {
		this.mediaType = mediaType;
		this.mgr = service.getMediaEngine().createSession(localHost);
	}

	public long getId() {
		return mgr.getId();
	}

	public int fetchLocalOffer() {
		return mgr.fetchLocalOffer();
	}

	public int gatherLocalTransportWithNatContext(MsNatContext context) {
		return mgr.gatherLocalTransport(context.getStunServerAddr(), context.getStunServerPort());
	}

	public int addUpdateRelayContext(MsNatContext context) {
		return mgr.addRelay(context.getTurnServerAddr(), context.getTurnServerPort(), context.getUserName(), context.getPassword());
	}

	public int processRemoteOffer(String sdp) {
		return mgr.processRemoteOffer(sdp);
	}

	public int startTransportWithCandidates(String candidates) {
		return mgr.startTransport(candidates);
	}

	public int addRemoteCandidates(String candidates) {
		return mgr.addRemoteCandidates(candidates);
	}

	public int start() {
		return mgr.start();
	}

	public int stop() {
		return mgr.stop();
	}

	public int stopTransport() {
		return mgr.stopTransport();
	}

	public int startMediaDevice(float volume, int elapsed) {
		return mediaType == NgnMediaType.Audio ? 0 : -1;
	}

	public int stopMediaDevice() {
		return 0;
	}

	public boolean sendDTMF(int digit) {
		return mgr.sendDTMF(digit);
	}

	public int setMicrophoneMute(boolean mute) {
		return mgr.setMicrophoneMute(mute);
	}

	public boolean isMicrophoneMute() {
		return mgr.isMicrophoneMute();
	}

	public void setSpeakerphoneOn(boolean on) {
		mgr.setSpeakerphoneOn(on);
	}

	public int toggleHoldResume() {
		return mgr.toggleHoldResume();
	}

	public int setGain(int gain) {
		return mgr.setGain(gain);
	}

	public int setAliveTimeout(int timeout) {
		aliveTimeout = timeout;
		return 0;
	}

	public boolean isAliveBeforeTimeout(int timeout) {
		return aliveTimeout == 0 || timeout <= aliveTimeout;
	}

	public String fetchMediaStat() {
		return mgr.fetchMediaStat();
	}
}
