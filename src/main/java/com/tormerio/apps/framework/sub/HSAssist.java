package com.tormerio.apps.framework.sub;

import com.belrino.gvphone.common.RemoteSettings;

import java.util.HashMap;
import java.util.Map;

/** Hands a remote config the framework loaded to the app's settings. */
public class HSAssist {
	public static void doRemoteConfigDataChanged(Map config) {
		if (config != null)
			RemoteSettings.loadRemoteData((Map) copy(config.get("Data")));
	}

	/** A copy of the config's dictionaries: the settings clear those they have read, the held config stays whole. */
	private static Object copy(Object value) {
		if (!(value instanceof Map))
			return value;
		Map copy = new HashMap();
		for (Object entry : ((Map) value).entrySet())
			copy.put(((Map.Entry) entry).getKey(), copy(((Map.Entry) entry).getValue()));
		return copy;
	}
}
