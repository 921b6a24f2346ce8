package com.tormerio.apps.framework.sub;

import com.tormerio.alerts.HSPushAlert;

/** The app's push receiver: GCM messages and those APlusService passes on become push alerts. */
public class C2DMReceiver extends HSPushAlert {
	private static final String SENDER_ID = "GCM-SENDER-ID-PLACEHOLDER";

	public C2DMReceiver() {
		super(SENDER_ID);
	}
}
