/*
 * Handler for text fed one line per deal call, returning a boolean.
 */
package com.tormerio.gvoice;

public interface LineDealer{
	public abstract boolean deal(String line);
}
