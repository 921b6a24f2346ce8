/*
 * Applies UI changes to the calling screen when other code posts integer message codes to this
 * handler. Timer ticks spin the indicator (0), refreshed network stats update the quality banner
 * (1), and call events update buttons, labels, the avatar and tones. The only state it keeps is
 * the indicator's current angle between ticks; everything else is read from and written to fields
 * of the activity. Codes it does not list go to the Handler base class.
 */
package com.belrino.gvphone.ui;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.tormerio.chatlib.Data;
import com.belrino.gvphone.R;
import com.belrino.gvphone.callstaff.CallOption;
import com.belrino.gvphone.callstaff.QualityLevel;

class CallingActivity$1 extends Handler {
	final CallingActivity activity;
    /**
     * Angle drawn on the next tick; it advances by rotateStep and wraps at fullCircleDegrees, so
     * it cycles 0, 30, ..., 330, 0, which is twelve ticks per turn.
     */
    private int rotateDegree;
    private final int rotateStep;
    private final int fullCircleDegrees;

	CallingActivity$1(CallingActivity paramCallingActivity) {
		activity = paramCallingActivity;
        rotateDegree = 0;
		rotateStep = 30;
		fullCircleDegrees = 360;
	}

    /**
     * Shows a red banner for Poor and an orange one for Weak, and hides the banner for any other
     * level; INVISIBLE keeps the banner's layout space, so the screen does not shift.
     */
    private void updateNetworkQuality() {
        // Raw stats text is shown only while debugging is on.
        if (Data.isDebugging()) {
            activity.mediaStatsText.setText(activity.networkQualityMonitor.getStatsText());
        }
        if (activity.networkQualityMonitor.getQualityLevel() == QualityLevel.Poor) {
            activity.networkStateBgImage.setBackgroundResource(R.drawable.monkey_android_stats_red);
            activity.networkStateText.setGravity(Gravity.CENTER);
            activity.networkStateText.setText("Network quality: Poor");
            activity.networkStateLayout.setVisibility(View.VISIBLE);
        } else if (activity.networkQualityMonitor.getQualityLevel() == QualityLevel.Weak) {
            activity.networkStateBgImage.setBackgroundResource(R.drawable.monkey_android_stats_orange);
            activity.networkStateText.setGravity(Gravity.CENTER);
            activity.networkStateText.setText("Network quality: Weak");
            activity.networkStateLayout.setVisibility(View.VISIBLE);
        } else {
            activity.networkStateLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void rotateIndicator() {
        // Without the view the tick does nothing, and the angle is not advanced.
        if (activity.rotateIndicatorView != null) {
            activity.rotateIndicatorView.setRotateDegree(rotateDegree);
            // Forces a redraw so the new angle is painted.
            activity.rotateIndicatorView.invalidate();
            rotateDegree = (rotateDegree + rotateStep) % fullCircleDegrees;
        }
    }

    public void handleMessage(Message message) {
		switch (message.what) {
        case 0:
            rotateIndicator();
            break;
        case 1:
            updateNetworkQuality();
            break;
        case 4:
            activity.showFavoriteButton();
            activity.favoriteButton.setBackgroundResource(message.arg1);
            // Checked state is the inverse of the mute flag.
            activity.favoriteButton.setChecked(!activity.callControlState.isMuted());
            break;
        case 10:
            activity.showFavoriteButton();
            break;
        case 5:
            activity.phoneNumberText.setText(activity.contactName);
            break;
        case 6:
            activity.headDialImage.setImageBitmap(activity.contactAvatar);
            break;
        case 7:
            activity.startCall();
            break;
        case 8:
            activity.callStateHint.setText(activity.getApplicationContext().getResources().getString(R.string.call_ended));
            break;
        case 9:
            if (Data.isDebugging()) {
                Toast.makeText(activity.getApplicationContext(), "MEDIA_READY_RECEIVED", Toast.LENGTH_LONG).show();
            }
            break;
        case 12:
            activity.audioManager.startRingbackTone(activity.getApplicationContext());
            if (Data.isDebugging()) {
                Toast.makeText(activity.getApplicationContext(), "RINGBACK_TONE_RECEIVED", Toast.LENGTH_LONG).show();
            }
            break;
        case 11:
            activity.speakerButton.setBackgroundResource(activity.callControlState.getIconRes(CallOption.Speaker));
            // The icon comes from the shared control state, and the button is checked when the
            // speaker is off.
            activity.speakerButton.setChecked(!activity.callControlState.isSpeakerOn());
            break;
        default:
            super.handleMessage(message);
            break;
		}
	}
}
