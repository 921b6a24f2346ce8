/*
 * Mutable holder for one string; setText returns the holder for chaining.
 */
package com.belrino.gvphone.callstaff;

public class TextHolder {

	private String text;

	public TextHolder setText(String text) {
		this.text = text;
		return this;
	}

	public String getText() {
		return text;
	}

}
