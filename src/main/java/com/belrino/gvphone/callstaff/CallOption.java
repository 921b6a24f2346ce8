package com.belrino.gvphone.callstaff;

/**
 * Options for a call, one constant per option.
 */
public enum CallOption {
	Mute, Favorite, Hold, Contact, Speaker, Keypad
}
