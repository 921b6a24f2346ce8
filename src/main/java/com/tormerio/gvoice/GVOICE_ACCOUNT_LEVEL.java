/*
 * Enumerates account levels, from UNKNOWN through PRIMARY to ADVANCED.
 */
package com.tormerio.gvoice;

public enum GVOICE_ACCOUNT_LEVEL{
    	UNKNOWN,
	PRIMARY,
	INTERMEDIATE,
	ADVANCED,
	
}
