/*
 * Handles the free-message set-up button: logs its click event, sets the retry delay to 8, flags
 * WelcomeActivity as launched and active, and sets callState to the intermediate level. It then
 * starts GuideActivity with "showcancel" set to "true" from the stored context and dismisses the
 * dialog after the activity is started.
 */
package com.belrino.gvphone.contacts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.ui.GuideActivity;
import com.belrino.gvphone.ui.WelcomeActivity;

class FreeMessageSetupClickListener implements DialogInterface.OnClickListener {
    private final Context context;

    FreeMessageSetupClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        HSAnalytics.sharedAnalytics().logEvent("Alerts_FreeMessageSetup_Clicked");
        GVoiceSettings.retryDelay = 8;
        WelcomeActivity.mainLaunched = true;
        WelcomeActivity.isActive = true;
        GVoiceSettings.callState = GVoiceSettings.levelIntermediate;
        Intent intent = new Intent(context, GuideActivity.class);
        intent.putExtra("showcancel", "true");
        context.startActivity(intent);
        dialog.dismiss();
    }
}
