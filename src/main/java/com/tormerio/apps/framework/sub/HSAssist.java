package com.tormerio.apps.framework.sub;

import com.belrino.gvphone.common.RemoteSettings;

import java.util.Map;

/** Hands a remote config the framework loaded to the app's settings. */
public class HSAssist {
	public static void doRemoteConfigDataChanged(Map config) {
		if (config != null)
			RemoteSettings.loadRemoteData((Map) config.get("Data"));
	}
}
