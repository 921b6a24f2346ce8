/*
 * Login outcomes: success, bad credentials or second factor, network, web login, disabled.
 */
package com.tormerio.gvoice;

public enum Gvoice_Login_Result{
	
	InvalidSecondFactor,
	
	Success,
	
	U_or_P_Wrong,
	
	NetworkError,

	WebLoginRequired,

	AccountDisabled,
	
}
