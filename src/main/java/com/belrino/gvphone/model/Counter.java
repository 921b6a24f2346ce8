/*
 * Holds one public int, starting at 0, shared by everyone who holds the same instance.
 */
package com.belrino.gvphone.model;

public class Counter {
	public int count;
}
