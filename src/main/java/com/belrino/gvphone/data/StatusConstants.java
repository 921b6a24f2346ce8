package com.belrino.gvphone.data;

import com.tormerio.chatlib.domain.StatusInfo;

public class StatusConstants {
	public static DatabaseHelper dbHelper;

	/**
	 * These codes are the ordinals of StatusInfo.Type, so reordering that enum changes every
	 * number here.
	 */
	public static final int statusOnline = StatusInfo.Type.ONLINE.ordinal();
	public static final int statusAway = StatusInfo.Type.AWAY.ordinal();
	public static final int statusBusy = StatusInfo.Type.BUSY.ordinal();
	public static final int statusOffline = StatusInfo.Type.OFFLINE.ordinal();

	public static boolean enabled = false;

	public static int counter = 0;
}
