package com.belrino.gvphone.callstaff;

/**
 * Kinds of audio change that PhoneAudioController.handleEvent reacts to.
 */
public enum AudioEvent {
	SPEAKER, 
	HEADSET, 
	MUTE, 
	HOLD, 
	GSM
}
