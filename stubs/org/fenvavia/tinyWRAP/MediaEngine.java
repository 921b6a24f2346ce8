// Stand-in for the native media engine (tinyWRAP, JNI): sessions report their progress as events, no audio is played.
package org.fenvavia.tinyWRAP;

import java.util.concurrent.atomic.AtomicLong;

public class MediaEngine {
	private static final AtomicLong ids = new AtomicLong();
	final MediaCallback callback;
	private boolean started;

	public MediaEngine(MediaCallback callback) {
		this.callback = callback;
	}

	public boolean start() {
		if (!started)
			raise(tmedia_event_type_t.tmedia_event_type_event_engine, tmedia_event_type_t.tmedia_event_code_engine_started, null, "started", null);
		started = true;
		return true;
	}

	public boolean stop() {
		if (started)
			raise(tmedia_event_type_t.tmedia_event_type_event_engine, tmedia_event_type_t.tmedia_event_code_engine_stopped, null, "stopped", null);
		started = false;
		return true;
	}

	public MediaSessionMgr createSession(String localHost) {
		return new MediaSessionMgr(this, ids.incrementAndGet(), localHost);
	}

	void raise(tmedia_event_type_t type, tmedia_event_type_t code, MediaSessionMgr session, String phrase, String sdp) {
		if (callback != null)
			callback.OnEvent(new MediaEvent(type, code, session, phrase, sdp));
	}
}
