package com.belrino.gvphone.callstaff;

/**
 * Direction of a call, with Ended as a separate state.
 */
public enum CallDirection {
	DialOut, Received, Ended
}
