/*
 * Translates native media events into the app's own event types. Session and stream events are
 * mapped code by code to a session event type and broadcast as an intent that carries the call
 * session id, phrase and SDP. Engine events are mapped to an engine event type and wrapped in
 * engine event args. Any other event type is only logged.
 */
package org.fenvavia.ngn.services.impl;

import android.content.Intent;

import com.tellenix.IntentEventManager;

import org.fenvavia.ngn.events.NgnMediaEngineEventArgs;
import org.fenvavia.ngn.events.NgnMediaEngineEventTypes;
import org.fenvavia.ngn.events.NgnMediaSessionEventArgs;
import org.fenvavia.ngn.events.NgnMediaSessionEventTypes;
import org.fenvavia.ngn.utils.MediaDebug;
import org.fenvavia.tinyWRAP.MediaCallback;
import org.fenvavia.tinyWRAP.MediaEvent;
import org.fenvavia.tinyWRAP.MediaSessionMgr;
import org.fenvavia.tinyWRAP.tmedia_event_type_t;

/* 
 * Media engine callback class
 *  - Maps native media events to NGN event types
 *  - Broadcasts media session events as intents
 */
public class MsMediaCallback extends MediaCallback {
	/**
	 * Invoked by the native layer once per event. The return value is -1 only when a session or
	 * stream event arrives without a session manager, and 0 in every other case, including
	 * unmapped types and codes.
	 */
	@Override
	public int OnEvent(MediaEvent e) {
		final String phrase = e.getPhrase();
		final tmedia_event_type_t eventType = e.getType();
		final tmedia_event_type_t eventCode = e.getCode();		
		
		MediaDebug.Log("$$$$$ OnMediaEvent type:"+eventType.toString()+", code:"+eventCode.toString());	
		
	    // Stream and session events share one branch because both are read for a session manager,
	    // an SDP and a call session id. Engine events take their own branch.
	    switch (eventType) {
	        case tmedia_event_type_event_stream:
	        case tmedia_event_type_event_session: {
	        	final MediaSessionMgr mgr = e.getMediaSession();
	        	final String sdp = e.getSdp();
	        	// Starts as MS_EVENT_NONE, so a code with no case below is still broadcast,
	        	// carrying NONE, instead of being dropped.
	        	NgnMediaSessionEventTypes binderEvent = NgnMediaSessionEventTypes.MS_EVENT_NONE;
	        	long sessionId = e.getCallSessionId();
	        	
	        	// This check runs before any mapping or broadcast, so an event without a manager
	        	// produces no intent at all.
	        	if (mgr == null) {
	        		MediaDebug.Log("Null Media session mgr");
	        		return -1;
	        	}
	        	 
	        	// Maps each native code one to one onto a session event type. The ICE transport
	        	// and ICE media codes map onto the plain transport-ready, transport-failed and
	        	// media-ready types.
	        	switch (eventCode) {
		            case tmedia_event_local_payload_ready: 
		            	binderEvent = NgnMediaSessionEventTypes.MS_EVENT_LOCAL_PAYLOAD_READY;
		            	break;
		            case tmedia_event_local_payload_failed: 
		            	binderEvent = NgnMediaSessionEventTypes.MS_EVENT_LOCAL_PAYLOAD_FAILED;;
		            	break;
		            case tmedia_event_local_candidate_ready: 
		            	binderEvent = NgnMediaSessionEventTypes.MS_EVENT_LOCAL_CANDIDATE_READY;
		            	break;
		            case tmedia_event_remote_payloads_matched: 
		            	binderEvent = NgnMediaSessionEventTypes.MS_EVENT_REMOTE_PAYLOADS_MATCHED;
		            	break;
		            case tmedia_event_remote_payloads_not_matched: 
		            	binderEvent = NgnMediaSessionEventTypes.MS_EVENT_REMOTE_PAYLOADS_NOT_MATCHED;
		            	break;
		            case tmedia_event_remote_candidates_ready: 
		            	binderEvent = NgnMediaSessionEventTypes.MS_EVENT_REMOTE_CANDIDATES_READY;
		            	break;
		            case tmedia_event_remote_candidates_failed: 
		            	binderEvent = NgnMediaSessionEventTypes.MS_EVENT_REMOTE_CANDIDATES_FAILED;
		            	break;
		            case tmedia_event_ice_transport_ready: 
		            	binderEvent = NgnMediaSessionEventTypes.MS_EVENT_TRANSPORT_READY;
		            	break;
		            case tmedia_event_ice_transport_failed: 
		            	binderEvent = NgnMediaSessionEventTypes.MS_EVENT_TRANSPORT_FAILED;
		            	break;
		            case tmedia_event_ice_media_ready: 
		            	binderEvent = NgnMediaSessionEventTypes.MS_EVENT_MEDIA_READY;
		            	break;
	        		case tmedia_event_stream_deactive:
	        			binderEvent = NgnMediaSessionEventTypes.MS_EVENT_STREAM_DEACTIVE;
	        			break;
		            default: 
		            	break;
		        }
	        	
	        	// The args identify the session by its call session id, not by the manager, so
	        	// listeners match events to sessions by id.
	        	NgnMediaSessionEventArgs arg = new NgnMediaSessionEventArgs(sessionId, binderEvent, phrase, sdp);
	        	
	        	// The action string and the extra key are the names a listener must use to
	        	// recognise and unpack this event.
	        	Intent intent = new Intent("ACTION_SESSION_EVENT");
	        	intent.putExtra("MediaSessionEventArgs", arg);
	        	IntentEventManager.sendMediaEvent(intent);

	            break;
	        }
	        
	        case tmedia_event_type_event_engine: {
	        	// Uses the same fallback as the session branch: engine codes with no case below
	        	// leave ENGINE_EVENT_NONE.
	        	NgnMediaEngineEventTypes eventParam = NgnMediaEngineEventTypes.ENGINE_EVENT_NONE;
	        	
	        	switch (eventCode) {
		            case tmedia_event_code_engine_started: 
		            	eventParam = NgnMediaEngineEventTypes.ENGINE_START_OK;
		            	break;
		            case tmedia_event_code_engine_stopped: 
		                eventParam = NgnMediaEngineEventTypes.ENGINE_STOP_OK;
		                break;
	                case tmedia_event_code_engine_failed_to_start: 
	                	eventParam = NgnMediaEngineEventTypes.ENGINE_START_NOK;
	                	break;
	                case tmedia_event_code_engine_failed_to_stop: 
	                	eventParam = NgnMediaEngineEventTypes.ENGINE_STOP_NOK ;
	                	break;
		            default: 
		            	break;
		        }
	        	NgnMediaEngineEventArgs arg = new NgnMediaEngineEventArgs(eventParam, phrase);
	        	
	            break;
	        }
	        
	        default:
	        	break;
	    }	    
	    
	    return 0;
	}
}
