package org.fenvavia.ngn.events;

public enum NgnMediaEngineEventTypes {
	ENGINE_EVENT_NONE, ENGINE_START_OK, ENGINE_STOP_OK, ENGINE_START_NOK, ENGINE_STOP_NOK
}
