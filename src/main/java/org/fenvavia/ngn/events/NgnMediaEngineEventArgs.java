package org.fenvavia.ngn.events;

public class NgnMediaEngineEventArgs {
	private final NgnMediaEngineEventTypes eventType;
	private final String phrase;

	public NgnMediaEngineEventArgs(NgnMediaEngineEventTypes eventType, String phrase) {
		this.eventType = eventType;
		this.phrase = phrase;
	}
}
