/*
 * init resets all four fields to null so one Node can be reused.
 */
package com.tormerio.util;

class Node {
	public String key;

	public String keytag;

	public Object value;

	public String valuetag;

	public void init() {
		keytag = null;
		key = null;
		valuetag = null;
		value = null;
	}
}
