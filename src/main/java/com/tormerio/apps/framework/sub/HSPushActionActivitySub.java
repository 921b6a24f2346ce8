package com.tormerio.apps.framework.sub;

import com.tormerio.session.HSPushActionActivity;
import com.tormerio.session.HSPushAlert;
import com.tormerio.session.HSPushAlertListener;

/** Does a push message's action: at once for a notification or a redirect, on a button of its alert otherwise. */
public class HSPushActionActivitySub extends HSPushActionActivity implements HSPushAlertListener {

	@Override
	protected void onResume() {
		super.onResume();
		if (isShowAlert())
			new HSPushAlert().showAlert(this, mBundle, this);
	}

	public void onAlertClickListener(int which) {
		alertBtnClick(which);
		finish();
	}

	@Override
	protected void closeSelf() {
		finish();
	}
}
