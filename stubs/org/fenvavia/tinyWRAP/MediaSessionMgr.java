// Stand-in for the native media engine's (tinyWRAP, JNI) audio session: offer, candidates and state, reported as events.
package org.fenvavia.tinyWRAP;

import java.util.ArrayList;
import java.util.List;

public class MediaSessionMgr {
	private static final tmedia_event_type_t SESSION = tmedia_event_type_t.tmedia_event_type_event_session;
	private final MediaEngine engine;
	private final long id;
	private final String localHost;
	private String remoteOffer;
	private final List<String> remoteCandidates = new ArrayList<String>();
	private boolean transport, started, mute, speaker, hold;
	private int gain, dtmf = -1;

	MediaSessionMgr(MediaEngine engine, long id, String localHost) {
		this.engine = engine;
		this.id = id;
		this.localHost = localHost == null ? "127.0.0.1" : localHost;
	}

	public long getId() {
		return id;
	}

	private void raise(tmedia_event_type_t code, String sdp) {
		engine.raise(SESSION, code, this, code.name(), sdp);
	}

	public int fetchLocalOffer() {
		raise(tmedia_event_type_t.tmedia_event_local_payload_ready, "a=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=cver:1.0\r\n");
		return 0;
	}

	public int gatherLocalTransport(String stunHost, int stunPort) {
		return candidate(1, localHost, (int) (20000 + id % 10000), "host", "u" + id, "p" + id);
	}

	public int addRelay(String host, int port, String user, String password) {
		return host == null ? -1 : candidate(2, host, port, "relay", user, password);
	}

	private int candidate(int n, String host, int port, String type, String user, String password) {
		raise(tmedia_event_type_t.tmedia_event_local_candidate_ready, "a=candidate:" + n + " 1 UDP 2130706431 " + host + " "
				+ port + " typ " + type + " " + user + " " + password + "\r\n");
		return 0;
	}

	public int processRemoteOffer(String sdp) {
		remoteOffer = sdp;
		raise(sdp != null && sdp.contains("a=rtpmap:") ? tmedia_event_type_t.tmedia_event_remote_payloads_matched
				: tmedia_event_type_t.tmedia_event_remote_payloads_not_matched, sdp);
		return 0;
	}

	public int startTransport(String candidates) {
		transport = true;
		return addRemoteCandidates(candidates);
	}

	public int addRemoteCandidates(String candidates) {
		if (candidates != null && candidates.length() > 0)
			remoteCandidates.add(candidates);
		raise(tmedia_event_type_t.tmedia_event_remote_candidates_ready, candidates);
		if (transport && !remoteCandidates.isEmpty())
			raise(tmedia_event_type_t.tmedia_event_ice_transport_ready, candidates);
		return mediaReady();
	}

	public int start() {
		started = true;
		return mediaReady();
	}

	private int mediaReady() {
		if (started && transport && remoteOffer != null && !remoteCandidates.isEmpty())
			raise(tmedia_event_type_t.tmedia_event_ice_media_ready, "host");
		return 0;
	}

	public int stop() {
		if (started)
			raise(tmedia_event_type_t.tmedia_event_stream_deactive, null);
		started = false;
		return 0;
	}

	public int stopTransport() {
		transport = false;
		return 0;
	}

	public boolean sendDTMF(int digit) {
		if (!started || digit < 0)
			return false;
		dtmf = digit;
		return true;
	}

	public int setMicrophoneMute(boolean mute) {
		this.mute = mute;
		return 0;
	}

	public boolean isMicrophoneMute() {
		return mute;
	}

	public void setSpeakerphoneOn(boolean on) {
		speaker = on;
	}

	public int toggleHoldResume() {
		hold = !hold;
		return 0;
	}

	public int setGain(int gain) {
		this.gain = gain;
		return 0;
	}

	public String fetchMediaStat() {
		return "fcur=" + (started && !hold ? 50 : 0) + "\nlosspct=0\ngain=" + gain + "\nmute=" + (mute ? 1 : 0) + "\nhold="
				+ (hold ? 1 : 0) + "\nspeaker=" + (speaker ? 1 : 0) + "\ndtmf=" + dtmf;
	}
}
