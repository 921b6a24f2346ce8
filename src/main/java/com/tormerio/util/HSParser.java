/*
 * Copies each top-level entry of a JSONObject into a new Android Bundle under the same key,
 * choosing the Bundle put method from the runtime type of the value. The instanceof chain is
 * tested from top to bottom and the first match wins, so its order decides which type is stored. A
 * null JSONObject yields an empty Bundle rather than null.
 */
package com.tormerio.util;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HSParser {

	@SuppressWarnings("unchecked")
	public static Bundle parserJSONToBundle(JSONObject jsonObject) {
		Bundle bundle = new Bundle();
		if (jsonObject != null) {
			Iterator iter = jsonObject.keys();
			while (iter.hasNext()) {
				String maybeKey = (String) iter.next();
				try {
					// A JSONException here skips only this key: the catch logs it and the loop
					// moves on to the next key.
					Object keyValue = jsonObject.get(maybeKey);
					// Numbers parsed by org.json arrive as Integer, Long or Double, so
					// {"n":3,"x":3.5} stores 3 with putInt and 3.5 with putDouble.
					if (keyValue instanceof Boolean) {
						bundle.putBoolean(maybeKey, (Boolean) keyValue);
					} else if (keyValue instanceof Boolean[]) {
						bundle.putBooleanArray(maybeKey, (boolean[]) keyValue);
					} else if (keyValue instanceof Float) {
						bundle.putFloat(maybeKey, (Float) keyValue);
					} else if (keyValue instanceof Float[]) {
						bundle.putFloatArray(maybeKey, (float[]) keyValue);
					} else if (keyValue instanceof Integer) {
						bundle.putInt(maybeKey, (Integer) keyValue);
					} else if (keyValue instanceof Integer[]) {
						bundle.putIntArray(maybeKey, (int[]) keyValue);
					} else if (keyValue instanceof Double) {
						bundle.putDouble(maybeKey, (Double) keyValue);
					} else if (keyValue instanceof Double[]) {
						bundle.putDoubleArray(maybeKey, (double[]) keyValue);
					} else if (keyValue instanceof Byte) {
						bundle.putByte(maybeKey, (Byte) keyValue);
					} else if (keyValue instanceof Byte[]) {
						bundle.putByteArray(maybeKey, (byte[]) keyValue);
					} else if (keyValue instanceof Long) {
						bundle.putLong(maybeKey, (Long) keyValue);
					} else if (keyValue instanceof Long[]) {
						bundle.putLongArray(maybeKey, (long[]) keyValue);
					} else if (keyValue instanceof Character) {
						bundle.putChar(maybeKey, (Character) keyValue);
					} else if (keyValue instanceof char[]) {
						bundle.putCharArray(maybeKey, (char[]) keyValue);
					} else if (keyValue instanceof CharSequence) {
						bundle.putCharSequence(maybeKey, (CharSequence) keyValue);
					} else if (keyValue instanceof CharSequence[]) {
						bundle.putCharSequenceArray(maybeKey, (CharSequence[]) keyValue);
					} else if (keyValue instanceof Parcelable) {
						bundle.putParcelable(maybeKey, (Parcelable) keyValue);
					} else if (keyValue instanceof Parcelable[]) {
						bundle.putParcelableArray(maybeKey, (Parcelable[]) keyValue);
					} else if (keyValue instanceof Short) {
						bundle.putShort(maybeKey, (Short) keyValue);
					} else if (keyValue instanceof Short[]) {
						bundle.putShortArray(maybeKey, (short[]) keyValue);
					} else if (keyValue instanceof Serializable) {
						bundle.putSerializable(maybeKey, (Serializable) keyValue);
					} else if (keyValue instanceof String[]) {
						bundle.putStringArray(maybeKey, (String[]) keyValue);
					} else if (keyValue instanceof ArrayList) {
						// The list type is decided by element 0 alone. A list whose first element
						// is not a CharSequence, Integer or Parcelable goes to putStringArrayList.
						Object tempObject = ((ArrayList<Object>) keyValue).get(0);
						if (tempObject instanceof CharSequence) {
							bundle.putCharSequenceArrayList(maybeKey, (ArrayList<CharSequence>) keyValue);
						} else if (tempObject instanceof Integer) {
							bundle.putIntegerArrayList(maybeKey, (ArrayList<Integer>) keyValue);
						} else if (tempObject instanceof Parcelable) {
							bundle.putParcelableArrayList(maybeKey, (ArrayList) keyValue);
						} else {
							bundle.putStringArrayList(maybeKey, (ArrayList<String>) keyValue);
						}
					} else if (keyValue instanceof SparseArray) {
						bundle.putSparseParcelableArray(maybeKey, (SparseArray<Parcelable>) keyValue);
					} else if (keyValue instanceof JSONObject) {
						// A nested object is flattened to its JSON text, so {"a":{"b":1}} stores
						// the string {"b":1} under "a" rather than a nested Bundle.
						bundle.putString(maybeKey, keyValue.toString());
					} else {
						// Anything unmatched above is stored as its toString text, and
						// JSONObject.NULL becomes a null String, so the key is still present in
						// the Bundle.
						bundle.putString(maybeKey, JSONObject.NULL.equals(keyValue) ? null : keyValue.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return bundle;
		} else {
			return bundle;
		}
	}
}
