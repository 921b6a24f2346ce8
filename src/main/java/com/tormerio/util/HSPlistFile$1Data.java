/*
 * Public holder pairing a raw HashMap with a type string; both fields start null.
 */
package com.tormerio.util;

import java.util.HashMap;

class Data {
	public HashMap data;
	public String type;
}
