/*
 * Pairs a name with a Bitmap in two public fields, both null until set.
 */
package com.belrino.gvphone.model;

import android.graphics.Bitmap;

 public class PhotoInfo {
	public String name;
	public Bitmap bitmap;
}
