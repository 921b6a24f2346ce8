package com.tormerio.gvoice;

/**
 * result type for send Sms
 */
public enum SMS_RESULT_TYPE{ 
	
	/**
	 * Only two outcomes; a failure carries no reason.
	 */
	SUCCESS,

	FAILURE,
	
}
