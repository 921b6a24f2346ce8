// Stand-in for the native media engine's (tinyWRAP, JNI) event.
package org.fenvavia.tinyWRAP;

public class MediaEvent {
	private final tmedia_event_type_t type, code;
	private final MediaSessionMgr session;
	private final String phrase, sdp;

	MediaEvent(tmedia_event_type_t type, tmedia_event_type_t code, MediaSessionMgr session, String phrase, String sdp) {
		this.type = type;
		this.code = code;
		this.session = session;
		this.phrase = phrase;
		this.sdp = sdp;
	}

	public tmedia_event_type_t getType() {
		return type;
	}

	public tmedia_event_type_t getCode() {
		return code;
	}

	public MediaSessionMgr getMediaSession() {
		return session;
	}

	public long getCallSessionId() {
		return session == null ? 0 : session.getId();
	}

	public String getPhrase() {
		return phrase;
	}

	public String getSdp() {
		return sdp;
	}
}
