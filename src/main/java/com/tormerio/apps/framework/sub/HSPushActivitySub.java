package com.tormerio.apps.framework.sub;

import com.tormerio.session.HSPushActivity;

/** Shows a push message as a notification or an alert, then closes. */
public class HSPushActivitySub extends HSPushActivity {

	@Override
	protected void onResume() {
		super.onResume();
		finish();
	}
}
