/*
 * Drives the in-call screen for one voice call, incoming or dialed, from ringing through hang-up,
 * and runs the follow-up screens and analytics once the screen is destroyed. onCreate reads the
 * number from CallLauncher.currentCall, builds the audio, proximity and wake-lock helpers, and
 * registers one broadcast receiver. It then posts message 7, so startCall shows the incoming or
 * dial-out layout, loads contact data and starts the timers. Broadcasts and timer threads are
 * turned into uiHandler messages, so view updates and endCall run on the handler's thread, while
 * onClick changes call state directly and sends call-stack work to TaskExecutor.
 * CallLauncher.currentCall and the flags isConnected, isCallAnswered and isSelfHangup are shared
 * by endCall, the record builders and onDestroy, which use them to pick the record, notification,
 * alert, next screen and analytics buckets.
 */
package com.belrino.gvphone.ui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.apps.framework.sub.AppFrameworkTemplate;
import com.tormerio.chatlib.ChatLogin;
import com.tormerio.chatlib.Data;
import com.tormerio.session.HSObservable;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.R;
import com.belrino.gvphone.callstaff.AudioEvent;
import com.belrino.gvphone.callstaff.AudioRouteState;
import com.belrino.gvphone.callstaff.CallButtonState;
import com.belrino.gvphone.callstaff.CallDirection;
import com.belrino.gvphone.callstaff.CallLauncher;
import com.belrino.gvphone.callstaff.CallOption;
import com.belrino.gvphone.callstaff.CallOptions;
import com.belrino.gvphone.callstaff.CallQualityMonitor;
import com.belrino.gvphone.callstaff.CallRecordBuilder;
import com.belrino.gvphone.callstaff.CrashHandler;
import com.belrino.gvphone.callstaff.InviteOnCallTime;
import com.belrino.gvphone.callstaff.KeyguardHelper;
import com.belrino.gvphone.callstaff.PhoneAudioController;
import com.belrino.gvphone.callstaff.ProximityLock;
import com.belrino.gvphone.callstaff.ScreenOnManager;
import com.belrino.gvphone.callstaff.SimpleAlertAction;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PhoneNumberHelper;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.common.RemoteSettings;
import com.belrino.gvphone.common.TaskExecutor;
import com.belrino.gvphone.common.ViewBitmapCache;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.contacts.CallControlBase;
import com.belrino.gvphone.contacts.ContactsHelper;
import com.belrino.gvphone.contacts.SplitCallControl;
import com.belrino.gvphone.data.CallingAlerts;
import com.belrino.gvphone.model.ActivityName;
import com.belrino.gvphone.view.AutoAlphaImageView;
import com.belrino.gvphone.view.AutoGrayImageView;
import com.belrino.gvphone.view.DialOutRingCircle;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Suppresses the lint warning for uiHandler, an anonymous Handler subclass that holds a reference
 * to this activity; the delayed wake-lock release that onDestroy posts through it runs after the
 * activity has been destroyed.
 */
@SuppressLint("HandlerLeak")
public class CallingActivity extends BaseActivity {

  /**
   * Created in a field initializer, so it binds to the looper of the thread that constructs the
   * activity, the main thread. Timer threads and the broadcast receiver send numbered messages
   * here, so view changes and endCall run on that thread. Codes not in the switch fall to default
   * and are ignored.
   */
  Handler uiHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      // 1 call connected
      // 4 show favorite icon
      // 5 show contact name
      // 6 show contact photo
      // 7 start call
      // 8 finish ring timer
      // 9 finish active call
      // 10 enable favorite button
      // 11 show media stats
      switch (msg.what) {
        // Sent when the media path is ready. The ring timer is cancelled first, since it would
        // otherwise end a connected call at the 60-second mark. Setting isSelfHangup here makes a
        // later hang-up count as a normal end and enables the quality report in onDestroy.
        case 1:
          cancelRingTimer();
          callStateHint.setText("");
          isConnected = true;
          isSelfHangup = true;
          showMuteHoldButtons();
          startNetworkMonitor();
          startChronometer();
          break;

        // arg1 carries the favorite icon resource id found in loadFavoriteState; a zero id is
        // never sent.
        case 4:
          favoriteButton.setBackgroundResource(msg.arg1);
          showFavoriteButton();
          break;

        // contactName is set only by loadContactName; a null or empty name leaves the formatted
        // number on screen.
        case 5:
          if (!TextUtils.isEmpty(contactName)) {
            phoneNumberText.setText(contactName);
          }
          break;

        // The avatar replaces the head image, and the phone image inside the dial circle is
        // hidden.
        case 6:
          headDialImage.setImageBitmap(contactAvatar);
          dialCircleImage.setVisibility(View.INVISIBLE);
          break;

        // Posted from onCreate, so startCall runs on a later pass of the message loop, after
        // onCreate has finished building the analytics maps.
        case 7:
          startCall();
          break;

        case 8:
          cancelRingTimer();
          break;

        // Sent by the ring timer after MAX_RINGING_TIME and by the end, reject and
        // connection-closed broadcasts.
        case 9:
          endCall();
          break;

        case 10:
          showFavoriteButton();
          break;

        // networkQualityMonitor exists only after message 1 has run startNetworkMonitor, so
        // earlier ticks are ignored. The text shows the current score, refreshed every two
        // seconds.
        case 11:
          if (networkQualityMonitor != null) {
            mediaStatsText.setText(String.valueOf(networkQualityMonitor.getScore()));
          }
          break;

        default:
          break;
      }
    }

  };

  /**
   * Receives the actions registered in registerCallReceivers. Actions not matched below, such as
   * connectivity, headset, screen, home-key and answer events, are received but ignored. The
   * MediaReady case still goes through uiHandler instead of changing views directly.
   */
  private BroadcastReceiver callEventReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) {
        return;
      }
      String action = intent.getAction();
      if (Data.Action.MediaReady.equals(action)) {
        // Whole seconds from onCreate to media ready: 12,400 ms gives 12, which onDestroy later
        // reports in the 10-20 bucket.
        mediaSetupTime = (SystemClock.elapsedRealtime() - callStartTime) / 1000;
        // acceptToTalkTime is measured only for calls answered on this side, counting from the
        // answer tap. Answered at 10,000 ms and ready at 11,500 ms gives 1.
        if (isCallAnswered) {
          acceptToTalkTime = (SystemClock.elapsedRealtime() - answerTime) / 1000;
        }
        uiHandler.sendEmptyMessage(1);
      } else if ("com.belrino.gvphone.RingBackTone".equals(action)) {
        // Ringback second count for the setup report. It stays 0 if no ringback broadcast arrives,
        // and 0 falls in the 0-1 bucket.
        ringbackStartSeconds = (SystemClock.elapsedRealtime() - callStartTime) / 1000;
        isRinging = true;
      } else if (Data.Action.MissedCall.equals(action)) {
        // buildCallStateInfo also writes the shared call's duration. A call that never connected
        // gets -1, so the missed-call notification can be posted here before any hang-up.
        showMissedCallNotification(buildCallStateInfo());
      } else if ("com.belrino.gvphone.endcall".equals(action)
          || "com.belrino.gvphone.rejectcall".equals(action)
          || Data.Action.GtalkConClosed.equals(action)) {
        // All three end-of-call actions go through message 9, so endCall runs on the handler
        // thread.
        uiHandler.sendEmptyMessage(9);
      } else if (Data.Action.MediaPacketError.equals(action)
          || Data.Action.MediaPacketTimeOut.equals(action)
          || Data.Action.RedirectError.equals(action)) {
        // Media or redirect errors only show an alert and log a failure event; the call is not
        // ended here.
        showAlert(getResources().getString(R.string.network_problem));
        Map map = new HashMap();
        map.put("Reason", "NetworkFailure");
        HSAnalytics.sharedAnalytics().logEvent("Call_Failed", map);
      } else if (Data.Action.PeerGtalkOffline.equals(action)) {
        HSLog.e("belrino", "call peer is offline currently");
      }
    }

  };

  private AutoGrayImageView callKeypadButton;
  private AutoGrayImageView muteButton;
  private AutoGrayImageView holdButton;
  AutoGrayImageView speakerButton;
  private ImageView endCallIcon;
  TextView phoneNumberText;
  CallControlBase callRecordManager;
  /**
   * Polls every 200 ms and keeps currentCallTime current while connected. startUpdateTimer creates
   * it once per activity, and onDestroy cancels it.
   */
  private Timer updateTimer;
  private RelativeLayout callingLayout;
  TextView callStateHint;
  Chronometer callChronometer;
  private String numberType;
  String contactName;
  boolean isRinging;
  private RelativeLayout incomingCallLayout;
  private RelativeLayout bottomControlsLayout;
  DialOutRingCircle dialOutRingCircle;

  private AutoAlphaImageView keypadButton1;
  private AutoAlphaImageView keypadButton2;
  private AutoAlphaImageView keypadButton3;
  private AutoAlphaImageView keypadButton4;
  private AutoAlphaImageView keypadButton5;
  private AutoAlphaImageView keypadButton6;
  private AutoAlphaImageView keypadButton7;
  private AutoAlphaImageView keypadButton8;
  private AutoAlphaImageView keypadButton9;
  private AutoAlphaImageView keypadButton0;
  private AutoAlphaImageView keypadStarButton;
  private AutoAlphaImageView keypadSharpButton;

  private SharedPreferences.Editor callTimeEditor;
  /**
   * Milliseconds of talk time stored for localNumber in the callTimeStats preferences and loaded
   * in onResume. showInviteIfNeeded adds the current call to it and either writes the sum back or
   * resets it to 0.
   */
  private long totalCallTime;
  /**
   * Milliseconds since the chronometer base, updated by the update timer only while isConnected is
   * true.
   */
  private long currentCallTime;
  CallQualityMonitor networkQualityMonitor;

  // check network state
  private Timer statsTimer;
  TextView mediaStatsText;
  CallButtonState callControlState;
  private ProximityLock callNotifier;
  KeyguardHelper incomingCallMonitor;
  ScreenOnManager callRingerController;
  AudioRouteState callAudioControl;
  private ViewBitmapCache wallpaperHelper;

  private RelativeLayout smallKeypadLayout;
  private RelativeLayout sixCircleLayout;
  private RelativeLayout declineLayout;
  private RelativeLayout answerLayout;
  private RelativeLayout bottomSmallKeypadLayout;
  private RelativeLayout endCallLayout;
  private RelativeLayout hideSmallKeypadLayout;

  /**
   * True once this side taps answer on an incoming call. endCall stops the chronometer only in
   * that case, and the MediaReady handler measures acceptToTalkTime only then.
   */
  boolean isCallAnswered;
  ImageView headDialImage;
  ImageView dialCircleImage;
  /**
   * Code of the last keypad key sent by sendDigit: 0-9 for digits, 10 for star, 11 for sharp.
   * onKeyUp compares it with KEYCODE_BACK.
   */
  int lastKeyCode;
  private TimerTask statsTask;
  ImageView networkStateBgImage;
  RelativeLayout networkStateLayout;
  TextView networkStateText;
  Bitmap contactAvatar;
  private CallStateListener stateListener;
  private TelephonyManager telephonyManager;
  private Timer ringTimer;
  PhoneAudioController audioManager;
  private SharedPreferences callTimePrefs;

  Map callInitParams;
  Map callEndParams;
  Map callSetupParams;

  /**
   * Set by message 1 when media is ready and never cleared here. Record building, the notification
   * choice, the after-call screen and analytics all branch on it.
   */
  boolean isConnected;
  ActivityName callStatusHolder;

  String phoneNumber;
  String localNumber;
  boolean shouldRate;
  private NotificationManager notificationManager;

  /**
   * elapsedRealtime at onCreate, the base for every setup and accept second count.
   */
  long callStartTime;
  long mediaSetupTime;
  long calleeAcceptTime;
  /**
   * elapsedRealtime of the answer tap; it stays zero for calls not answered on this side.
   */
  long answerTime;
  long acceptToTalkTime;
  private long stunSetupSeconds;
  private long relaySetupSeconds;
  private long iceSetupSeconds;
  long ringbackStartSeconds;

  /**
   * Contact row id for phoneNumber under localNumber; -1 means no contact matched. That value
   * blocks name and photo loading, and leaves the favorite button disabled unless the number is
   * already a favorite.
   */
  private long contactId;
  private CrashHandler callSessionManager;
  AutoGrayImageView favoriteButton;
  private AutoGrayImageView contactButton;

  boolean isActive = true;
  /**
   * Turns true when message 1 reports the call connected, so it marks a call that reached the
   * talking state. The end-call click, the rating check and the quality report read it, and
   * onDestroy clears it last.
   */
  boolean isSelfHangup = false;
  /**
   * True while the number text shows the contact name or formatted number. sendDigit clears it
   * when typed digits take over the text, and hideSmallKeypad restores the text and sets it again.
   */
  private boolean isDisplayReset = true;
  private boolean isPickingContact = false;

  /**
   * Milliseconds the ring timer waits before ending an unanswered call: 60 * 1000 = 60,000, one
   * minute.
   */
  private final static int MAX_RINGING_TIME = 60 * 1000;

  /**
   * Buckets the setup durations into whole-second ranges and logs them together as one
   * Call_Init_Time event. Each difference is integer-divided by 1000, so 2,500 ms becomes 2 and
   * lands in 1-2. A negative difference, from a timestamp earlier than the session start, matches
   * no branch, and that key is left out.
   */
  private void reportCallSetupTimes() {
    stunSetupSeconds = (Data.Flurry.GotStunIPTime - Data.Flurry.SessionStartTime) / 1000;
    if (stunSetupSeconds >= 0 && stunSetupSeconds <= 1) {
      callSetupParams.put("StunCandidateSetupTime", "0-1");
    } else if (stunSetupSeconds > 1 && stunSetupSeconds <= 2) {
      callSetupParams.put("StunCandidateSetupTime", "1-2");
    } else if (stunSetupSeconds > 2 && stunSetupSeconds <= 3) {
      callSetupParams.put("StunCandidateSetupTime", "2-3");
    } else if (stunSetupSeconds > 3 && stunSetupSeconds <= 4) {
      callSetupParams.put("StunCandidateSetupTime", "3-4");
    } else if (stunSetupSeconds > 4) {
      callSetupParams.put("StunCandidateSetupTime", "4+");
    }

    relaySetupSeconds = (Data.Flurry.GotRelayIPTime - Data.Flurry.SessionStartTime) / 1000;
    if (relaySetupSeconds >= 0 && relaySetupSeconds <= 1) {
      callSetupParams.put("RelayCandidateSetupTime", "0-1");
    } else if (relaySetupSeconds > 1 && relaySetupSeconds <= 2) {
      callSetupParams.put("RelayCandidateSetupTime", "1-2");
    } else if (relaySetupSeconds > 2 && relaySetupSeconds <= 3) {
      callSetupParams.put("RelayCandidateSetupTime", "2-3");
    } else if (relaySetupSeconds > 3 && relaySetupSeconds <= 4) {
      callSetupParams.put("RelayCandidateSetupTime", "3-4");
    } else if (relaySetupSeconds > 4) {
      callSetupParams.put("RelayCandidateSetupTime", "4+");
    }

    iceSetupSeconds = (Data.Flurry.GotFirstICETime - Data.Flurry.SessionStartTime) / 1000;
    if (iceSetupSeconds >= 0 && iceSetupSeconds <= 1) {
      callSetupParams.put("ICEFirstCheckReadyTime", "0-1");
    } else if (iceSetupSeconds > 1 && iceSetupSeconds <= 2) {
      callSetupParams.put("ICEFirstCheckReadyTime", "1-2");
    } else if (iceSetupSeconds > 2 && iceSetupSeconds <= 3) {
      callSetupParams.put("ICEFirstCheckReadyTime", "2-3");
    } else if (iceSetupSeconds > 3 && iceSetupSeconds <= 4) {
      callSetupParams.put("ICEFirstCheckReadyTime", "3-4");
    } else if (iceSetupSeconds > 4) {
      callSetupParams.put("ICEFirstCheckReadyTime", "4+");
    }

    // Unlike the three blocks above, this uses the ringback second count that the receiver already
    // took from callStartTime.
    if (ringbackStartSeconds >= 0 && ringbackStartSeconds <= 1) {
      callSetupParams.put("CallerRingbackStartTime", "0-1");
    } else if (ringbackStartSeconds > 1 && ringbackStartSeconds <= 2) {
      callSetupParams.put("CallerRingbackStartTime", "1-2");
    } else if (ringbackStartSeconds > 2 && ringbackStartSeconds <= 3) {
      callSetupParams.put("CallerRingbackStartTime", "2-3");
    } else if (ringbackStartSeconds > 3 && ringbackStartSeconds <= 4) {
      callSetupParams.put("CallerRingbackStartTime", "3-4");
    } else if (ringbackStartSeconds > 4) {
      callSetupParams.put("CallerRingbackStartTime", "4+");
    }
    // callSetupParams is created at the end of onCreate and filled only here. onDestroy calls this
    // method for every activity that found a number.
    HSAnalytics.sharedAnalytics().logEvent("Call_Init_Time", callSetupParams);
  }

  /**
   * Logs the end-of-call quality buckets from networkQualityMonitor. It needs the monitor created
   * in startNetworkMonitor. onDestroy calls it only when isSelfHangup is true, and that flag is
   * set in the same message-1 step that creates the monitor.
   */
  private void reportCallQuality() {
    Map map = new HashMap();
    float fps = networkQualityMonitor.getAverageFps();
    float loss = networkQualityMonitor.getAverageLossPct();
    float score = networkQualityMonitor.getScore();
    // The average from getAverageFps is bucketed under the Latency key, with ranges that widen
    // upward: 4.2 lands in 3-5 and 7 in 5-10.
    if (fps >= 0 && fps <= 1) {
      map.put("Latency", "0-1");
    } else if (fps > 1 && fps <= 2) {
      map.put("Latency", "1-2");
    } else if (fps > 2 && fps <= 3) {
      map.put("Latency", "2-3");
    } else if (fps > 3 && fps <= 5) {
      map.put("Latency", "3-5");
    } else if (fps > 5 && fps <= 10) {
      map.put("Latency", "5-10");
    } else if (fps > 10) {
      map.put("Latency", "10+");
    }

    // Loss percent: 3.5 lands in 2-5% and 25 in 20-50%. Negative values get no key.
    if (loss >= 0 && loss <= 2) {
      map.put("LossProbabllity", "0-2%");
    } else if (loss > 2 && loss <= 5) {
      map.put("LossProbabllity", "2-5%");
    } else if (loss > 5 && loss <= 10) {
      map.put("LossProbabllity", "5-10%");
    } else if (loss > 10 && loss <= 20) {
      map.put("LossProbabllity", "10-20%");
    } else if (loss > 20 && loss <= 50) {
      map.put("LossProbabllity", "20-50%");
    } else if (loss > 50) {
      map.put("LossProbabllity", "50+");
    }

    // Scores above 4 all fall in the top 4-5 range.
    if (score >= 0 && score <= 1) {
      map.put("CallQuality", "0-1");
    } else if (score > 1 && score <= 2) {
      map.put("CallQuality", "1-2");
    } else if (score > 2 && score <= 3) {
      map.put("CallQuality", "2-3");
    } else if (score > 3 && score <= 4) {
      map.put("CallQuality", "3-4");
    } else if (score > 4) {
      map.put("CallQuality", "4-5");
    }
    // The codec name comes from a static Data value and is added without bucketing.
    map.put("Codec", Data.Flurry.Final_Codec);
    HSAnalytics.sharedAnalytics().logEvent("Call_End_Quality", map);
  }

  /**
   * Registers one receiver for the call, media, connectivity, audio, screen and home-key actions.
   * It runs only in onCreate after a number was found, which matches the null check in onDestroy
   * that guards unregisterReceiver.
   */
  private void registerCallReceivers() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.belrino.gvphone.endcall");
    filter.addAction("com.belrino.gvphone.rejectcall");
    filter.addAction("com.belrino.gvphone.answercall");
    filter.addAction("com.belrino.gvphone.RingBackTone");
    filter.addAction(Data.Action.MediaReady);
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    filter.addAction(Data.Action.MissedCall);
    filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    filter.addAction(Intent.ACTION_HEADSET_PLUG);
    filter.addAction(Data.Action.GtalkConClosed);
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Data.Action.MediaPacketError);
    filter.addAction(Data.Action.MediaPacketTimeOut);
    filter.addAction(Data.Action.PeerGtalkOffline);
    filter.addAction(Data.Action.RedirectError);
    filter.addAction("com.tormerio.homekey_pressed_action");
    registerReceiver(callEventReceiver, filter);
  }
  
  /**
   * Logs Call_Init for every call. For connected calls it also logs a Call_End event, with a
   * duration bucket taken from CallLauncher.currentCall.getDuration in milliseconds.
   */
  private void reportCallEvents() {
    HSLog.i("belrino","Call_Time:" + CallLauncher.currentCall.getDuration());
    if (!isConnected) {
      HSAnalytics.sharedAnalytics().logEvent("Call_Init", callInitParams);
    } else {
      HSAnalytics.sharedAnalytics().logEvent("Call_Init", callInitParams);
      
      // 180,000 ms, three minutes, is over 60,000 and under 300,000, so it gives 1-5min. Anything
      // from an hour up falls to 1h+.
      if (CallLauncher.currentCall.getDuration() < 60 * 1000) {
        callEndParams.put("CallDuration", "0-1min");
      } else if (CallLauncher.currentCall.getDuration() > 60 * 1000
          && CallLauncher.currentCall.getDuration() < 5 * 60 * 1000) {
        callEndParams.put("CallDuration", "1-5min");
      } else if (CallLauncher.currentCall.getDuration() > 5 * 60 * 1000
          && CallLauncher.currentCall.getDuration() < 10 * 60 * 1000) {
        callEndParams.put("CallDuration", "5-10min");
      } else if (CallLauncher.currentCall.getDuration() > 10 * 60 * 1000
          && CallLauncher.currentCall.getDuration() < 30 * 60 * 1000) {
        callEndParams.put("CallDuration", "10-30min");
      } else if (CallLauncher.currentCall.getDuration() > 30 * 60 * 1000
          && CallLauncher.currentCall.getDuration() < 60 * 60 * 1000) {
        callEndParams.put("CallDuration", "30-60min");
      } else {
        callEndParams.put("CallDuration", "1h+");
      }
      HSAnalytics.sharedAnalytics().logEvent("Call_End", callEndParams);
    }
  }

  /**
   * Hides the six-button control grid and its bottom row; the keypad click pairs it with
   * showSmallKeypad.
   */
  private void hideSixCircle() {
    sixCircleLayout.setVisibility(View.GONE);
    bottomControlsLayout.setVisibility(View.GONE);
  }

  /**
   * Hides the keypad. If typed digits replaced the number text, it restores the contact name or
   * formatted number with end ellipsis, so long values keep their beginning.
   */
  private void hideSmallKeypad() {
    smallKeypadLayout.setVisibility(View.GONE);
    bottomSmallKeypadLayout.setVisibility(View.GONE);
    if (!isDisplayReset) {
      phoneNumberText.setText("");
      phoneNumberText.setEllipsize(TextUtils.TruncateAt.END);
      if (TextUtils.isEmpty(contactName)) {
        phoneNumberText.setText(PhoneNumberHelper.formatNumber(phoneNumber));
      } else {
        phoneNumberText.setText(contactName);
      }
      isDisplayReset = true;
    }
  }

  /**
   * Ends the call from a click or from message 9. It stops the incoming ringtone for received
   * calls and the chronometer for answered calls. It then saves a call record, may post the
   * missed-call notification, hangs up on TaskExecutor, resets the shared call and finishes. The
   * record and the notification info are built before the reset, since both read
   * CallLauncher.currentCall.
   */
  final void endCall() {
    if (CallLauncher.currentCall.getDirection() == CallDirection.Received) {
      audioManager.stopIncomingCall(getApplicationContext());
    }

    // The ring timer is cancelled through message 8, so the cancel runs on a later loop pass, not
    // inside this call.
    uiHandler.sendEmptyMessage(8);

    if (isCallAnswered) {
      callChronometer.stop();
    }
    HSLog.i("belrino","startTime : " + CallLauncher.currentCall.getStartTime());
    CallControlBase.saveCallRecord(buildCallRecord());
    showMissedCallNotification(buildCallStateInfo());
    // CommonUtils.hangUpCall runs on TaskExecutor, not on the handler thread.
    TaskExecutor.getInstance().execute(new Runnable() {

      @Override
      public void run() {
        CommonUtils.hangUpCall();
      }
    });
    CallLauncher.currentCall.reset();
    finish();
  }

  /**
   * Shows the in-call keypad with all twelve key backgrounds at alpha 0 and every key clickable.
   */
  private void showSmallKeypad() {
    smallKeypadLayout.setVisibility(View.VISIBLE);
    bottomSmallKeypadLayout.setVisibility(View.VISIBLE);

    keypadButton1.getBackground().setAlpha(0);
    keypadButton2.getBackground().setAlpha(0);
    keypadButton3.getBackground().setAlpha(0);
    keypadButton4.getBackground().setAlpha(0);
    keypadButton5.getBackground().setAlpha(0);
    keypadButton6.getBackground().setAlpha(0);
    keypadButton7.getBackground().setAlpha(0);
    keypadButton8.getBackground().setAlpha(0);
    keypadButton9.getBackground().setAlpha(0);
    keypadButton0.getBackground().setAlpha(0);
    keypadStarButton.getBackground().setAlpha(0);
    keypadSharpButton.getBackground().setAlpha(0);

    keypadButton1.setClickable(true);
    keypadButton2.setClickable(true);
    keypadButton3.setClickable(true);
    keypadButton4.setClickable(true);
    keypadButton5.setClickable(true);
    keypadButton6.setClickable(true);
    keypadButton7.setClickable(true);
    keypadButton8.setClickable(true);
    keypadButton9.setClickable(true);
    keypadButton0.setClickable(true);
    keypadStarButton.setClickable(true);
    keypadSharpButton.setClickable(true);

  }

  private void showSixCircle() {
    sixCircleLayout.setVisibility(View.VISIBLE);
    bottomControlsLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Dims the favorite button to alpha 180 and makes it unclickable; showFavoriteButton restores
   * alpha 254.
   */
  private void disableFavoriteButton() {
    favoriteButton.setClickable(false);
    favoriteButton.setGrayEnabled(false);
    favoriteButton.getBackground().setAlpha(180);
  }

  /**
   * Creates a fresh quality monitor for this connection and a timer that sends message 11 after 2
   * s and then every 2 s to refresh the score text. onDestroy cancels the timer through
   * cancelStatsTimer.
   */
  final void startNetworkMonitor() {
    networkQualityMonitor = new CallQualityMonitor();
    statsTask = new TimerTask() {

      @Override
      public void run() {
        if (uiHandler != null) {
          uiHandler.sendEmptyMessage(11);
        }
      }
    };

    statsTimer = new Timer();
    statsTimer.schedule(statsTask, 2000, 2000);
  }

  /**
   * The chronometer base is the moment of connection. elapsedRealtime minus getBase therefore
   * gives talk time in milliseconds for the update timer, buildCallStateInfo and buildCallRecord.
   */
  final void startChronometer() {
    callChronometer.setVisibility(View.VISIBLE);
    callChronometer.setBase(SystemClock.elapsedRealtime());
    callChronometer.start();
  }

  /**
   * Cancels notification 112 and, when the app is in the background, shows the back notification
   * with argument 0.
   */
  private void cancelMissedCallNotification() {
    notificationManager.cancel(112);

    if (!CommonUtils.isAppInForeground(this))
    {
    	CommonUtils.showBackNotification(this, 0) ;
    }
  }

  private void cancelStatsTimer() {
    if (statsTimer != null) {
      statsTimer.cancel();
      statsTimer = null;
    }
  }

  /**
   * Offers the rating screen by chance for calls long enough. callRatingMinCallTime is in seconds
   * and callRatingProbability is a percent. With 30 and 20, a 45,000 ms call qualifies, and
   * random, a whole number from 0 to 99, opens the dialog when it is 0-19, a one-in-five chance.
   */
  private void maybeShowRating() {
    int time = RemoteSettings.callRatingMinCallTime;
    int probablity = RemoteSettings.callRatingProbability;
    HSLog.i("belrino", "time: " + time + "probility: " + probablity + " duration:"
        + CallLauncher.currentCall.getDuration());
    int random = (int) (Math.random() * 100);

    if (CallLauncher.currentCall.getDuration() >= time * 1000L && random >= 0
        && random < probablity) {
      Intent intent = new Intent(this, CallRatingDialogActivity.class);
      startActivity(intent);
    }
  }

  /**
   * Cancels the one-shot ring timer and clears the field. Repeated calls do nothing, and
   * startRingTimer can create a new timer afterwards.
   */
  final void cancelRingTimer() {
    if (ringTimer != null) {
      ringTimer.cancel();
      ringTimer = null;
    }
  }

  // this method achieves the logic for the invite screen
  private boolean showInviteIfNeeded() {
    // Decides the invite prompt after a call. All values are milliseconds, so the remote settings
    // in seconds are multiplied by 1000. With accumulatedCallTime 600 and inviteMinCallTime 60, a
    // stored 550,000 plus a 90,000 ms call is 640,000 > 600,000, and 90,000 > 60,000. A
    // non-primary account then sees the invite and the stored total resets to 0; otherwise the sum
    // is stored.
    boolean invite = false;

    int level = AccountUtils.getAccountLevel(localNumber);
    if ((totalCallTime + currentCallTime > RemoteSettings.accumulatedCallTime * 1000L)
        && (currentCallTime > RemoteSettings.inviteMinCallTime * 1000L)
        && (level != GVoiceSettings.levelPrimary)) {
      InviteOnCallTime action = new InviteOnCallTime();
      action.setLevel(level);
      // Intermediate-level accounts get the setup message; every other non-primary level gets the
      // invite message.
      if (level == GVoiceSettings.levelIntermediate) {
        action.setMessage(getResources().getString(R.string.call_setup));
      } else {
        action.setMessage(getResources().getString(R.string.call_invite));
      }

      HSAnalytics.sharedAnalytics().logEvent("Alerts_InviteFriends_Viewed");
      Intent intent = new Intent(this, CallingAlertActivity.class);
      intent.putExtra(CallingAlerts.tag, action);
      this.startActivity(intent);
      // callTimeEditor is created in onResume, so this needs onResume to have run. commit writes
      // synchronously.
      callTimeEditor.putLong(localNumber, 0).commit();
      invite = true;
    } else {
      callTimeEditor.putLong(localNumber, totalCallTime + currentCallTime).commit();
      invite = false;
    }

    return invite;
  }

  /**
   * Called from onDestroy. When the direction is not Ended, it saves the record, may post the
   * missed-call notification and hangs up in the background. It also shows a network-problem alert
   * when the call failed or had connected, then resets the shared call.
   */
  private void finishActiveCall() {
    if (CallLauncher.currentCall.getDirection() != CallDirection.Ended) {
      // append the record to the call stats
      CallControlBase.saveCallRecord(buildCallRecord());

      showMissedCallNotification(buildCallStateInfo());
      TaskExecutor.getInstance().execute(new Runnable() {

        @Override
        public void run() {
          CommonUtils.hangUpCall();
        }
      });

      if (CallLauncher.currentCall.isFailed() || isConnected) {
        showAlert(getResources().getString(R.string.network_problem));
        Map map = new HashMap();
        map.put("Reason", "NetworkFailure");
        HSAnalytics.sharedAnalytics().logEvent("Call_Failed", map);
      }
      CallLauncher.currentCall.reset();
    }
  }

  /**
   * Registers CallStateListener for call-state changes. stopPhoneStateListening in onDestroy
   * unregisters it with LISTEN_NONE and relies on both fields set here.
   */
  private void listenPhoneState() {
    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    stateListener = new CallStateListener(this);
    telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
  }

  private void stopPhoneStateListening() {
    telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
  }

  /**
   * show the wallpaper as the background of the given view
   */
  private void showWallpaper(View container) {
    new PrefsStore(this);
    // The helper is kept in a field so onStop can release it; onStart builds a new one each time.
    wallpaperHelper = new ViewBitmapCache(this);
    wallpaperHelper.setTrackedBackground(container, R.drawable.gv_wallpaper);
  }

  /**
   * Posts notification 110 only for a received call that never connected and did not fail, reading
   * those facts from the CallOptions fields. A declined incoming call has timestamp -1, level
   * equal to Received's ordinal and enabled false, so it notifies. A connected call has a positive
   * timestamp and does not.
   */
  private void showMissedCallNotification(CallOptions stats) {
    long timestamp = stats.getTimestamp();
    int callCode = stats.getLevel();
    boolean failed = stats.isEnabled();
    // only display notification to incomming call
    if (timestamp == -1 && callCode == CallDirection.Received.ordinal() && !failed) {
      long count = CallControlBase.getMissedCount();

      String missedCallMsg = null;
      // if this is no corresponsing content in address book, display the
      // number directly
      if (contactName == null) {
        // With one missed call the message names the caller; with more it shows the count from
        // CallControlBase.getMissedCount.
        if (count == 1) {
          missedCallMsg =
              String.format(getResources().getString(R.string.single_missed_call),
                  getDisplayName(phoneNumber));
        } else {
          missedCallMsg =
              String.format(getResources().getString(R.string.muti_missed_call1), count);
        }
      } else {
        if (count == 1) {
          missedCallMsg =
              String.format(getResources().getString(R.string.single_missed_call), contactName);
        } else {
          missedCallMsg =
              String.format(getResources().getString(R.string.muti_missed_call1), count);
        }
      }
      // Built with the older Notification fields and setLatestEventInfo: auto-cancel, lights, and
      // default vibration and sound.
      Notification callNotification = new Notification();
      String appName =
          this.getApplicationContext().getResources().getString(R.string.app_name);
      callNotification.icon = R.drawable.ic_notify;
      callNotification.tickerText = appName;
      callNotification.flags |= Notification.FLAG_AUTO_CANCEL;
      callNotification.defaults |= Notification.DEFAULT_VIBRATE;
      callNotification.defaults |= Notification.DEFAULT_SOUND;
      callNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
      Intent intent = new Intent();
      intent.setAction("com.belrino.gvphone.callNotify");
      // Tapping the notification sends the callNotify broadcast. FLAG_UPDATE_CURRENT reuses any
      // existing pending intent for the same broadcast with request code 0.
      PendingIntent contentIntent =
          PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      callNotification.setLatestEventInfo(CallingActivity.this, appName, missedCallMsg,
          contentIntent);

      notificationManager.notify(110, callNotification);
    }
  }

  /**
   * Appends a keypad key to the on-screen text and sends its code to the call in the background.
   */
  private void sendDigit(String digit) {
    // The first key after a reset replaces the name or number and switches to start ellipsis, so
    // the newest digits stay visible as the string grows.
    if (isDisplayReset) {
      phoneNumberText.setText(digit);
      phoneNumberText.setEllipsize(TextUtils.TruncateAt.START);

      isDisplayReset = false;
    } else {
      phoneNumberText.setText(phoneNumberText.getText() + digit);
    }
    lastKeyCode = 0;
    // star and sharp follow the ten digits
    if (digit == "*") {
      lastKeyCode = 10;
    } else if (digit == "#") {
      lastKeyCode = 11;
    } else {
      // Only the ten digit strings reach here, so parseInt never sees star or sharp.
      lastKeyCode = Integer.parseInt(digit);
    }
    // Copied into a final local because the Runnable needs an effectively final value, and
    // lastKeyCode can change before the executor runs it.
    final int digitCode = lastKeyCode;

    TaskExecutor.getInstance().execute(new Runnable() {

      @Override
      public void run() {
        CommonUtils.sendDigit(digitCode);
      }
    });
  }

  /**
   * Called when the favorite toggle turns off: removes phoneNumber from the favorites of
   * localNumber.
   */
  private void addToFavorites(String phoneNumber) {
    ContactsHelper.removeFavorite(phoneNumber, localNumber);
  }

  /**
   * Called when the favorite toggle turns on: sets the selected-contact setting to Call and adds
   * the number as a call favorite for localNumber.
   */
  private void saveContactNumber(String phoneNumber) {
    GVoiceSettings.selectedContactId = "Call";
    ContactsHelper.addCallFavorite(phoneNumber, localNumber);
  }

  /**
   * Shows a one-button alert screen through CallingAlertActivity, passing a SimpleAlertAction
   * under the CallingAlerts tag.
   */
  final void showAlert(String message) {
    Intent intent = new Intent(this, CallingAlertActivity.class);
    SimpleAlertAction action = new SimpleAlertAction();
    action.setMessage(message);
    action.setPosButtonName(R.string.ok);
    intent.putExtra(CallingAlerts.tag, action);
    this.startActivity(intent);
  }

  /**
   * Uses outgoing formatting for dialed calls and incoming formatting for every other direction.
   */
  private String getDisplayName(String contact) {

    if (CallLauncher.currentCall.getDirection() == CallDirection.DialOut) {
      return PhoneNumberHelper.formatNumberForDirection(contact, com.belrino.gvphone.common.CallDirection.OutGoing);
    }

    return PhoneNumberHelper.formatNumberForDirection(contact, com.belrino.gvphone.common.CallDirection.InComing);
  }

  /**
   * Picks the screen from the call direction. Any direction other than Received or DialOut
   * finishes the activity. Contact loading and both timers follow in every case.
   */
  final void startCall() {
    if (CallLauncher.currentCall.getDirection() == CallDirection.Received) {
      showIncomingUi();
    } else if (CallLauncher.currentCall.getDirection() == CallDirection.DialOut) {
      showDialOutUi();
    } else {
      finish();
    }

    // Contact lookups run on this thread; their results reach the views through messages 4, 5, 6
    // and 10.
    loadContactInfo();
    startTimers();
  }

  private void startTimers() {
    startRingTimer();
    startUpdateTimer();
  }

  /**
   * Started only once. The null check keeps a second startCall from adding another 200 ms timer.
   */
  private void startUpdateTimer() {
    if (updateTimer == null) {
      TimerTask updateTime = new TimerTask() {

        @Override
        public void run() {
          if (isConnected) {
            currentCallTime = SystemClock.elapsedRealtime() - callChronometer.getBase();
          }
        }
      };
      updateTimer = new Timer();
      updateTimer.schedule(updateTime, 0, 200);
    }
  }

  /**
   * Schedules one run that sends message 9, MAX_RINGING_TIME after startCall. The timer is
   * cancelled when the user answers, when media becomes ready, and from endCall. If none of these
   * happens first, the call ends after 60 s.
   */
  private void startRingTimer() {
    if (ringTimer == null) {
      TimerTask task = new TimerTask() {

        @Override
        public void run() {
          // nobody took the call in time
          uiHandler.sendEmptyMessage(9);
        }
      };
      ringTimer = new Timer();
      ringTimer.schedule(task, MAX_RINGING_TIME);
    }
  }

  /**
   * contactId must be set before the favorite, name and photo steps, which all test it against -1.
   */
  private void loadContactInfo() {
    // get contact id
    contactId = ContactsHelper.findContactId(phoneNumber, localNumber);
    HSLog.d("belrino","contact_id:" + contactId);
    loadFavoriteState();
    loadContactName();
    loadContactPhoto();

  }

  private void loadContactPhoto() {
    if (contactId != -1) {
      contactAvatar = ContactsHelper.getContactPhoto(contactId);
      if (contactAvatar != null) {
        uiHandler.sendEmptyMessage(6);
      }
    }
  }

  private void loadContactName() {
    if (contactId != -1) {
      contactName = ContactsHelper.getDisplayNameById(contactId);
      uiHandler.sendEmptyMessage(5);
    }
  }

  /**
   * A favorite number gets its favorite icon and an enabled button through message 4. Any other
   * number gets an enabled button through message 10 only when a contact exists. A number with no
   * contact keeps the disabled button set up in findViews.
   */
  private void loadFavoriteState() {
    boolean isFav = ContactsHelper.isFavorite(phoneNumber);
    callControlState.setFavorite(isFav);
    if (isFav) {
      int res = callControlState.getIconRes(CallOption.Favorite);
      if (res != 0) {
        Message msg = Message.obtain();
        msg.arg1 = res;
        msg.what = 4;
        uiHandler.sendMessage(msg);
      }
    } else {
      if (contactId != -1) {
        uiHandler.sendEmptyMessage(10);
      }

    }
  }

  /**
   * Outgoing call: shows the controls, sets the status hint, places the call in the background and
   * acquires the proximity lock.
   */
  private void showDialOutUi() {

    sixCircleLayout.setVisibility(View.VISIBLE);
    bottomControlsLayout.setVisibility(View.VISIBLE);

    // the phone is calling others, show calling
    if (TextUtils.isEmpty(numberType) || numberType.equalsIgnoreCase("unknown")) {
      // An empty or unknown number type gives the plain calling hint; any other type is formatted
      // into the callingWithType string.
      callStateHint.setText(getApplicationContext().getResources().getString(
          R.string.calling));
    } else {
      callStateHint.setText(String.format(getApplicationContext().getResources().getString(
          R.string.callingWithType), numberType));
    }

    // CommonUtils.placeCall runs on TaskExecutor, not on the handler thread.
    TaskExecutor.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        CommonUtils.placeCall(phoneNumber);
      }
    });

    callNotifier.acquire();
  }

  /**
   * Incoming call: releases the proximity lock while ringing, shows the answer and decline layout,
   * and starts the ringtone through PhoneAudioController. The answer click acquires the lock again
   * and stops the ringtone.
   */
  private void showIncomingUi() {
    callNotifier.release();
    incomingCallLayout.setVisibility(View.VISIBLE);
    callStateHint.setText("");
    audioManager.setActive(true);
    audioManager.startIncomingCall(getApplicationContext());
  }

  /**
   * init the callSession and register this activity with it
   */
  private void initCallSession() {
    // CrashHandler keeps a single instance, and this activity registers itself with it.
    callSessionManager = CrashHandler.getInstance();
    callSessionManager.register(this);
  }

  /**
   * Reads the number from the shared call. A null number finishes the activity, and onCreate and
   * onDestroy both check phoneNumber for null to skip the rest of their work.
   */
  private void initPhoneNumber() {

    phoneNumber = CallLauncher.currentCall.getNumber();
    if(phoneNumber == null) {
    	finish() ;
    	return;
    } else if (phoneNumber.contains("@")) {
      // Splits on the first slash only, so name@host/res becomes name@host; an address without a
      // slash stays whole.
      String[] peers = phoneNumber.split("\\/", 2);
      phoneNumber = peers[0];
    }

    phoneNumberText.setText(getDisplayName(phoneNumber));
  }

  /**
   * Packs the call outcome into CallOptions for showMissedCallNotification. enabled holds failure,
   * level holds the direction ordinal, and timestamp holds the talk time in ms, or -1 if the call
   * never connected. The same value is stored as the shared call's duration, so later duration
   * checks see -1 for unconnected calls.
   */
  final CallOptions buildCallStateInfo() {
    CallOptions stats = new CallOptions();
    stats.setEnabled(CallLauncher.currentCall.isFailed());
    stats.setLevel(CallLauncher.currentCall.getDirection().ordinal());

    if (isConnected) {
      long currentTime = SystemClock.elapsedRealtime() - callChronometer.getBase();
      stats.setTimestamp(currentTime);
      CallLauncher.currentCall.setDuration(currentTime);
    } else {
      stats.setTimestamp(-1);
      CallLauncher.currentCall.setDuration(-1);

    }

    return stats;
  }

  /**
   * Builds the stored call record: tag is localNumber, label is the number type, id is the number
   * and code is the direction ordinal. End time holds the talk duration in ms, or -1 if the call
   * never connected, and that duration is also written to the shared call.
   */
  final CallRecordBuilder buildCallRecord() {
    HSLog.d("belrino","number_call:" + phoneNumber);
    CallRecordBuilder record = new CallRecordBuilder();
    record.setTag(localNumber).setLabel(numberType).setId(phoneNumber)
        .setCode(CallLauncher.currentCall.getDirection().ordinal());
    // onCreate stored currentTimeMillis as the start, so at record time that value is normally
    // earlier and is replaced with the current time.
    updateStartTime();
    record.setStartTime(CallLauncher.currentCall.getStartTime());

    if (isConnected) {
      long currentTime = SystemClock.elapsedRealtime() - callChronometer.getBase();
      record.setEndTime(currentTime);
      CallLauncher.currentCall.setDuration(currentTime);
    } else {
      record.setEndTime(-1);
      CallLauncher.currentCall.setDuration(-1);
    }

    return record;
  }

  /**
   * moves the start time of the call forward to now if it is earlier
   */
  final void updateStartTime() {
    long current = System.currentTimeMillis();
    if (CallLauncher.currentCall.getStartTime() < current) {
      CallLauncher.currentCall.setStartTime(current);
    }
  }

  /**
   * Enables mute and hold once media is ready. findViews leaves them unclickable and dimmed to
   * 180; 254 is the enabled alpha used across this screen.
   */
  final void showMuteHoldButtons() {
    // show mute and hold button
    muteButton.setClickable(true);
    muteButton.setGrayEnabled(true);
    holdButton.setClickable(true);
    holdButton.setGrayEnabled(true);
    muteButton.getBackground().setAlpha(254);
    holdButton.getBackground().setAlpha(254);
    muteButton.invalidate();
    holdButton.invalidate();
  }

  final void showFavoriteButton() {
    favoriteButton.setClickable(true);
    favoriteButton.setGrayEnabled(true);
    favoriteButton.getBackground().setAlpha(254);
    favoriteButton.invalidate();
  }

  final void cancelUpdateTimer() {
    if (updateTimer != null) {
      updateTimer.cancel();
      updateTimer = null;
    }
  }

  /**
   * Maps a termination reason string to an alert text. A normal end or cancel produces no text.
   * Payment required also logs a NoCredit failure event, and any other reason uses the
   * unavailable-service text.
   */
  protected void handleCallTerminated(String reason, int code) {
    String text = null;
    if ("Call ended".equals(reason) || "Call cancelled".equals(reason)) {
      // User initiated hangup or Call is rejected.
      // nothing to do here
    } else if ("Payment required".equals(reason)) {
      text = getResources().getString(R.string.payment_required);
      Map map = new HashMap();
      map.put("Reason", "NoCredit");
      HSAnalytics.sharedAnalytics().logEvent("Call_Failed", map);
    } else if ("Service unavailable".equals(reason)) {
      text = getResources().getString(R.string.google_unavaiable);
    } else {
      text = getResources().getString(R.string.google_unavaiable);
    }

    if (text != null) {

      if (Data.isDebugging()) {
        Log.i("terminateMsg", text);
      }

      // The alert appears only for a failed call or for one whose duration is -1, as the record
      // builders set for calls that never connected.
      if (CallLauncher.currentCall.isFailed() || CallLauncher.currentCall.getDuration() == -1) {
        showAlert(text);
      }
    }
  }

  /**
   * Looks up every view and sets the pre-connect state. The network-state panel is hidden, the
   * dial circle is shown, and contact, keypad and speaker are clickable. Mute, hold and favorite
   * stay dimmed and inactive until the call connects or contact data arrives.
   */
  @Override
  protected void findViews() {
    callingLayout = (RelativeLayout) findViewById(R.id.calling);
    callStateHint = (TextView) findViewById(R.id.tx_callstatehint);
    callStateHint.setText("");
    phoneNumberText = (TextView) findViewById(R.id.tv_tele_number);
    headDialImage = (ImageView) findViewById(R.id.iv_head_dial);
    networkStateBgImage = (ImageView) findViewById(R.id.iv_networkstate_bg);
    networkStateLayout = (RelativeLayout) findViewById(R.id.rl_networkstate);
    networkStateText = (TextView) findViewById(R.id.tv_networkstate_display);

    networkStateLayout.setVisibility(View.INVISIBLE);

    sixCircleLayout = (RelativeLayout) findViewById(R.id.rl_sixcircle_content);
    favoriteButton = (AutoGrayImageView) findViewById(R.id.call_favorite);
    contactButton = (AutoGrayImageView) findViewById(R.id.call_contact);
    callKeypadButton = (AutoGrayImageView) findViewById(R.id.call_keypad);
    muteButton = (AutoGrayImageView) findViewById(R.id.call_mute);
    holdButton = (AutoGrayImageView) findViewById(R.id.call_hold);
    speakerButton = (AutoGrayImageView) findViewById(R.id.call_speaker);
    dialOutRingCircle = (DialOutRingCircle) findViewById(R.id.iv_dail_circle);
    dialCircleImage = (ImageView) findViewById(R.id.iv_dail_circle_phone);
    callChronometer = (Chronometer) findViewById(R.id.chronometer);
    dialOutRingCircle.setVisibility(View.VISIBLE);
    dialCircleImage.setVisibility(View.VISIBLE);

    contactButton.setClickable(true);
    callKeypadButton.setClickable(true);

    // set the background
    holdButton.setClickable(false);
    muteButton.setGrayEnabled(false);
    holdButton.setClickable(false);
    holdButton.setGrayEnabled(false);
    muteButton.getBackground().setAlpha(180);
    holdButton.getBackground().setAlpha(180);

    disableFavoriteButton();

    speakerButton.setClickable(true);

    smallKeypadLayout = (RelativeLayout) findViewById(R.id.smallkeypad_content);
    keypadButton1 = (AutoAlphaImageView) findViewById(R.id.small_keypad1);
    keypadButton2 = (AutoAlphaImageView) findViewById(R.id.small_keypad2);
    keypadButton3 = (AutoAlphaImageView) findViewById(R.id.small_keypad3);
    keypadButton4 = (AutoAlphaImageView) findViewById(R.id.small_keypad4);
    keypadButton5 = (AutoAlphaImageView) findViewById(R.id.small_keypad5);
    keypadButton6 = (AutoAlphaImageView) findViewById(R.id.small_keypad6);
    keypadButton7 = (AutoAlphaImageView) findViewById(R.id.small_keypad7);
    keypadButton8 = (AutoAlphaImageView) findViewById(R.id.small_keypad8);
    keypadButton9 = (AutoAlphaImageView) findViewById(R.id.small_keypad9);
    keypadButton0 = (AutoAlphaImageView) findViewById(R.id.small_keypad0);
    keypadStarButton = (AutoAlphaImageView) findViewById(R.id.small_keypad_star);
    keypadSharpButton = (AutoAlphaImageView) findViewById(R.id.small_keypad_sharp);

    incomingCallLayout = (RelativeLayout) findViewById(R.id.rl_incomming_call);
    declineLayout = (RelativeLayout) findViewById(R.id.rl_decline_content);
    answerLayout = (RelativeLayout) findViewById(R.id.rl_answer_content);
    bottomControlsLayout = (RelativeLayout) findViewById(R.id.rl_sixcirclebottom);
    endCallIcon = (ImageView) findViewById(R.id.iv_call_end);
    bottomSmallKeypadLayout = (RelativeLayout) findViewById(R.id.rl_bottomSmallKeypad);
    endCallLayout = (RelativeLayout) findViewById(R.id.rl_endcall);
    hideSmallKeypadLayout = (RelativeLayout) findViewById(R.id.rl_hideSmallKeypad);
    mediaStatsText = (TextView) findViewById(R.id.tv_mediastats);

  }

  @Override
  protected void setLayout() {
    setContentView(R.layout.dial_code);
  }

  /**
   * Nothing is loaded here; onCreate takes the call data from CallLauncher.currentCall.
   */
  @Override
  protected void loadData() {

  }

  /**
   * Every control uses this activity as its click listener, so all clicks reach onClick.
   */
  @Override
  protected void bindListeners() {
    favoriteButton.setOnClickListener(this);
    contactButton.setOnClickListener(this);
    callKeypadButton.setOnClickListener(this);
    muteButton.setOnClickListener(this);
    holdButton.setOnClickListener(this);
    speakerButton.setOnClickListener(this);
    endCallIcon.setOnClickListener(this);
    keypadButton1.setOnClickListener(this);
    keypadButton2.setOnClickListener(this);
    keypadButton3.setOnClickListener(this);
    keypadButton4.setOnClickListener(this);
    keypadButton5.setOnClickListener(this);
    keypadButton6.setOnClickListener(this);
    keypadButton7.setOnClickListener(this);
    keypadButton8.setOnClickListener(this);
    keypadButton9.setOnClickListener(this);
    keypadButton0.setOnClickListener(this);
    keypadStarButton.setOnClickListener(this);
    keypadSharpButton.setOnClickListener(this);
    endCallLayout.setOnClickListener(this);

    hideSmallKeypadLayout.setOnClickListener(this);
    declineLayout.setOnClickListener(this);
    answerLayout.setOnClickListener(this);
  }
  
  /**
   * Opens the launcher home screen; onDestroy uses it when a call ends without connecting.
   */
  public void goHome() {
    Intent i = new Intent(Intent.ACTION_MAIN);
    i.addCategory(Intent.CATEGORY_HOME);
    startActivity(i);
  }

  /**
   * Opens the call log; onDestroy uses it after a connected call.
   */
  public void openCallLog() {
    Intent in = new Intent(CallingActivity.this, CallLogsActivity.class);
    startActivity(in);
  }

  /**
   * Dispatches by view id. View state changes happen here, and work that talks to the call stack
   * goes to TaskExecutor.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_call_end:
      case R.id.rl_endcall:
        // Before the call connects, the hang-up is a cancel: a background app sets the next screen
        // label to MissedCall, and dialed calls record CallStatus Canceled. After connection, the
        // end reason is recorded as a self hang-up.
        if (!isSelfHangup) {
        	if(!CommonUtils.isAppInForeground(this))
    			GVoiceSettings.otherLabel = "MissedCall";
          if (CallLauncher.currentCall.getDirection() == CallDirection.DialOut) {
            callInitParams.put("CallStatus", "Canceled");
          }

        } else {
          callEndParams.put("EndReason", "Self_Hangup");
        }

        endCall();
        break;

      // Returns from the keypad to the control grid and restores the number text.
      case R.id.rl_hideSmallKeypad:
        hideSmallKeypad();
        showSixCircle();
        break;

      case R.id.call_favorite:
        // The state is toggled first, then the icon, the gray state and the stored favorite follow
        // the new value. When favorite is turned off for a number with no contact, the button is
        // disabled, matching loadFavoriteState, which enables it only for contacts or favorites.
        callControlState.toggleFavorite();
        int res = callControlState.getIconRes(CallOption.Favorite);
        if (res != 0) {
          favoriteButton.setBackgroundResource(res);
        }

        favoriteButton.setGrayEnabled(!callControlState.isFavorite());
        if (callControlState.isFavorite()) {
          saveContactNumber(phoneNumber);
        } else {
          addToFavorites(phoneNumber);
          if (contactId == -1) {
            disableFavoriteButton();
          }
        }

        break;

      case R.id.call_contact:
        Intent intent = new Intent(this, ContactListActivity.class);
        // Marks that the contact list was opened from this screen, and passes the number and
        // contact name in the extras with isFromCalling as a flag.
        isPickingContact = true;
        Bundle bundle = new Bundle();
        bundle.putString("isFromCalling", "isFromCalling");
        bundle.putString("number", phoneNumber);
        bundle.putString("name", contactName);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        break;

      case R.id.call_keypad:
        hideSixCircle();
        showSmallKeypad();
        break;

      case R.id.call_hold:
    	  // Flips the Bluetooth flag on the route state, toggles hold in the button state and
    	  // updates the icon and gray state. CommonUtils.holdCall then receives the route state on
    	  // TaskExecutor.
    	  callAudioControl.setBluetoothOn(!callAudioControl.isBluetoothOn());
        callControlState.toggleHold();
        int tmpRes = callControlState.getIconRes(CallOption.Hold);
        if (tmpRes != 0) {
          holdButton.setBackgroundResource(tmpRes);
        }

        holdButton.setGrayEnabled(!callControlState.isHold());
        TaskExecutor.getInstance().execute(new Runnable() {

          @Override
          public void run() {
            CommonUtils.holdCall(callAudioControl);
          }
        });
        break;

      case R.id.call_mute:
    	  // Flips the microphone-muted flag, then the button state and icon. CommonUtils.muteCall
    	  // reads the route state on TaskExecutor, so the flag changes before the task is queued.
    	  callAudioControl.setMicrophoneMuted(!callAudioControl.isMicrophoneMuted());
        callControlState.toggleMute();
        int muteRes = callControlState.getIconRes(CallOption.Mute);
        if (muteRes != 0) {
          muteButton.setBackgroundResource(muteRes);

        }
        muteButton.setGrayEnabled(!callControlState.isMute());

        TaskExecutor.getInstance().execute(new Runnable() {

          @Override
          public void run() {
            CommonUtils.muteCall(callAudioControl);
          }
        });
        break;

      case R.id.call_speaker:
        // Toggles the speaker icon and the route flag, then passes the SPEAKER event to
        // PhoneAudioController.
        callControlState.toggleSpeaker();
        int speakerRes = callControlState.getIconRes(CallOption.Speaker);
        speakerButton.setBackgroundResource(speakerRes);
        speakerButton.setGrayEnabled(!callControlState.isSpeaker());
        callAudioControl.setSpeakerOn(!callAudioControl.isSpeakerOn());

        audioManager.handleEvent(AudioEvent.SPEAKER);

        break;

      // Declining: a background app sets MissedCall, the init event records Rejected, the ringtone
      // stops and the reject runs in the background. The record and missed-call notification are
      // built before the reset, since both read the shared call.
      case R.id.rl_decline_content:
    	if(!CommonUtils.isAppInForeground(this))
			GVoiceSettings.otherLabel = "MissedCall";
        callInitParams.put("CallStatus", "Rejected");
        audioManager.stopIncomingCall(getApplicationContext());
        TaskExecutor.getInstance().execute(new Runnable() {

          @Override
          public void run() {
            CommonUtils.rejectCall();
          }
        });
        // append the record to the call stats
        CallControlBase.saveCallRecord(buildCallRecord());
        // update the missedCall counter and show the missedCall notification
        showMissedCallNotification(buildCallStateInfo());

        CallLauncher.currentCall.reset();
        finish();
        break;

      // Each key sends its own character; the cases are grouped by keypad column.
      case R.id.small_keypad1:
        sendDigit("1");
        break;

      case R.id.small_keypad4:
        sendDigit("4");
        break;

      case R.id.small_keypad7:
        sendDigit("7");
        break;

      case R.id.small_keypad_star:
        sendDigit("*");
        break;

      case R.id.small_keypad2:
        sendDigit("2");
        break;

      case R.id.small_keypad5:
        sendDigit("5");
        break;

      case R.id.small_keypad8:
        sendDigit("8");
        break;

      case R.id.small_keypad0:
        sendDigit("0");
        break;

      case R.id.small_keypad3:
        sendDigit("3");
        break;

      case R.id.small_keypad6:
        sendDigit("6");
        break;

      case R.id.small_keypad9:
        sendDigit("9");
        break;

      case R.id.small_keypad_sharp:
        sendDigit("#");
        break;

      // Answering stores the tap time and the whole seconds since onCreate, so an answer after
      // 7,800 ms gives calleeAcceptTime 7. The ring timer is cancelled so it cannot end the
      // answered call.
      case R.id.rl_answer_content:
    	answerTime = SystemClock.elapsedRealtime() ;
    	calleeAcceptTime = (answerTime - callStartTime)/1000 ;
        cancelRingTimer();

        audioManager.stopIncomingCall(getApplicationContext());

        TaskExecutor.getInstance().execute(new Runnable() {

          @Override
          public void run() {
            CommonUtils.acceptAndAnswerCall();
          }
        });
        incomingCallLayout.setVisibility(View.GONE);
        // Media may already be ready; in that case message 1 has cleared the hint and it stays
        // empty.
        if (!isConnected) {
          callStateHint.setText(getApplicationContext().getResources().getString(
              R.string.connecting_hint));
        }
        isCallAnswered = true;

        showSixCircle();

        // The proximity lock released while ringing is taken again for the conversation.
        callNotifier.acquire();
        break;

      default:
        break;
    }
  }



  /**
   * Sets up one call. It stops early when there is no number; otherwise it initialises the shared
   * call, the audio, telephony, receiver, wake and proximity helpers, posts message 7, and
   * prepares the analytics maps that later reports fill.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    HSObservable.getInstance().addObserver(AppFrameworkTemplate.sharedFramework());
    initCallSession();
    initPhoneNumber();
    // initPhoneNumber has already called finish. Returning here skips every helper, which is why
    // onDestroy also returns early.
    if (phoneNumber == null) {
      return;
    }
    CallLauncher.currentCall.init();
    callStartTime = SystemClock.elapsedRealtime();
    Intent intent = getIntent();
    numberType = intent.getStringExtra("number_type");
    GVoiceSettings.showNotifications = false;

    // Only the last call takes effect, so the volume keys control the ring stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setVolumeControlStream(AudioManager.STREAM_RING);

    callAudioControl = new AudioRouteState(this);

    audioManager = new PhoneAudioController();
    audioManager.setAudioState(callAudioControl);
    callControlState = new CallButtonState();

    listenPhoneState();

    registerCallReceivers();

    // localNumber is read from the avatar preference and keys the stored call time, contact
    // lookups and favorites.
    localNumber = new PrefsStore(this).getString("avatar");

    callRecordManager = new SplitCallControl();

    // Wall-clock start time; updateStartTime replaces it when the record is built.
    CallLauncher.currentCall.setStartTime(System.currentTimeMillis());

    // get the notification service
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    callRingerController = new ScreenOnManager(this);
    // The wake lock taken here is released in onDestroy after a delay equal to the screen-off
    // timeout.
    callRingerController.acquireWakeLock();

    callNotifier = new ProximityLock(this);

    // make sure we make change on correct thread
    uiHandler.sendEmptyMessage(7);

    /*========flurry report=========*/
    callInitParams = new HashMap();
    // Role combines the direction with the address form: a number containing @ is an account
    // address, and anything else is a phone number.
    if (CallLauncher.currentCall.getDirection() == CallDirection.Received) {
      if (phoneNumber.contains("@")) {
        callInitParams.put("Role", "Callee_Gtalk");
      } else {
        callInitParams.put("Role", "Callee_Number");
      }
    } else {
      if (phoneNumber.contains("@")) {
        callInitParams.put("Role", "Caller_Gtalk");
      } else {
        callInitParams.put("Role", "Caller_Number");
      }
    }

    // For an address, the peer agent depends on whether its entry in Data.Global.statusMap reports
    // this app's client.
    if (phoneNumber.contains("@")) {
      if (Data.Global.statusMap.get(phoneNumber).isGvPhoneClient()) {
        callInitParams.put("PeerAgent", "BelriNo");
      } else {
        callInitParams.put("PeerAgent", "GTalk");
      }
    } else {
      callInitParams.put("PeerAgent", "GoogleVoice");
    }

    callInitParams.put("Network", CommonUtils.getNetworkType(this));
    callInitParams.put("ICENAT", Data.Flurry.MediaReady_NAT_TYPE);

    callEndParams = new HashMap();
    if (phoneNumber.contains("@")) {
      callEndParams.put("Role", "Caller_Gtalk");
      if (Data.Global.statusMap.get(phoneNumber).isGvPhoneClient()) {
        callEndParams.put("PeerAgent", "BelriNo");
      } else {
        callEndParams.put("PeerAgent", "GTalk");
      }
    } else {
      callEndParams.put("Role", "Caller_Number");
      callEndParams.put("PeerAgent", "GoogleVoice");
    }
    callEndParams.put("PeerAgent", "BelriNo");
    // Network type and NAT type are read once, at call start, and reused when the end event is
    // logged.
    callEndParams.put("Network", CommonUtils.getNetworkType(this));
    callEndParams.put("MediaNAT", Data.Flurry.MediaReady_NAT_TYPE);

    // Filled only by reportCallSetupTimes in onDestroy.
    callSetupParams = new HashMap();
  }

  /**
   * Tears down the call in order. Helpers and timers stop, the wake-lock release is scheduled and
   * the receiver is unregistered. Then an open call is finished and recorded, the call time is
   * stored, an invite or rating may appear, the next screen opens and the analytics events are
   * logged.
   */
  @Override
  protected void onDestroy() {
    // Runs before the null check, so even an activity that finished without a number writes
    // callStatusHolder to the global setting.
    GVoiceSettings.activeCall = callStatusHolder;

    super.onDestroy();
    if (phoneNumber == null) {
      return;
    }
    audioManager.endCall(getApplicationContext());
    stopPhoneStateListening();

    callNotifier.destroy();
    cancelRingTimer();
    cancelUpdateTimer();
    cancelStatsTimer();

    // recycle the bitmap
    if (dialOutRingCircle != null) {
      dialOutRingCircle.recycleBitmap();
      dialOutRingCircle = null;
    }

    if (contactAvatar != null) {
      contactAvatar.recycle();
      contactAvatar = null;
    }

    Data.GoogleSession.isAcceptAndRejectBlocked = false;

    // The screen-off timeout in ms delays the wake-lock release. If the setting is missing,
    // oldTime stays 0 and the release runs on the next loop pass; with a 30,000 ms timeout the
    // lock is held 30 s longer.
    int oldTime = 0;
    try {
      oldTime =
          Settings.System.getInt(this.getContentResolver(),
              Settings.System.SCREEN_OFF_TIMEOUT);
    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
    }

    uiHandler.postDelayed(new Runnable() {

      @Override
      public void run() {
        callRingerController.releaseWakeLock();
      }
    }, oldTime);

    unregisterReceiver(callEventReceiver);
    // Restores the global flags that onCreate and onResume changed: notifications back on and
    // auto-answer off.
    GVoiceSettings.showNotifications = true;
    GVoiceSettings.autoAnswer = false;
    cancelMissedCallNotification();

    if (!CommonUtils.isAppInForeground(CallingActivity.this))
    {
    	CommonUtils.showBackNotification(CallingActivity.this, 0);
    }
    
    finishActiveCall();

    // showInviteIfNeeded always runs and stores the call time. The rating is offered only when no
    // invite was shown, the duration is above 1 ms, and the call reached the connected state.
    if (!showInviteIfNeeded() && CallLauncher.currentCall.getDuration() > 1 && isSelfHangup) {
      maybeShowRating();
    }
    
    // A failed call opens nothing. Otherwise an unconnected call goes to the home screen and a
    // connected one to the call log.
    if(!CallLauncher.currentCall.isFailed())
    {
    	if(!isConnected)
    	{
    		goHome();
    	}
    	else
    	{
    		openCallLog() ;
    	}
    }

    CallLauncher.currentCall.reset();
    
    // Logged after the reset, from the init and end maps filled during the call.
    reportCallEvents();

    // report call setup time for call success
    reportCallSetupTimes();

    // report mediasetup time
    if (CallLauncher.currentCall.getDuration() > 0) {
      // Second counts of 0 get no key here, unlike the setup report. 12 s of media setup gives
      // 10-20, and a 7 s accept gives 5-10.
      Map map = new HashMap();
      if (mediaSetupTime > 0 && mediaSetupTime <= 5) {
        map.put("MediaSetupTime", "0-5");
      } else if (mediaSetupTime > 5 && mediaSetupTime <= 10) {
        map.put("MediaSetupTime", "5-10");
      } else if (mediaSetupTime > 10 && mediaSetupTime <= 20) {
        map.put("MediaSetupTime", "10-20");
      } else if (mediaSetupTime > 20 && mediaSetupTime <= 40) {
        map.put("MediaSetupTime", "20-40");
      } else if (mediaSetupTime > 40) {
        map.put("MediaSetupTime", "40+");
      }

      if (calleeAcceptTime > 0 && calleeAcceptTime <= 5) {
        map.put("CalleeAcceptTime", "0-5");
      } else if (calleeAcceptTime > 5 && calleeAcceptTime <= 10) {
        map.put("CalleeAcceptTime", "5-10");
      } else if (calleeAcceptTime > 10 && calleeAcceptTime <= 20) {
        map.put("CalleeAcceptTime", "10-20");
      } else if (calleeAcceptTime > 20 && calleeAcceptTime <= 40) {
        map.put("CalleeAcceptTime", "20-40");
      } else if (calleeAcceptTime > 40) {
        map.put("CalleeAcceptTime", "40+");
      }

      if (acceptToTalkTime > 0 && acceptToTalkTime <= 1) {
        map.put("CalleeAcceptToTalkTime", "0-1");
      } else if (acceptToTalkTime > 1 && acceptToTalkTime <= 2) {
        map.put("CalleeAcceptToTalkTime", "1-2");
      } else if (acceptToTalkTime > 2 && acceptToTalkTime <= 3) {
        map.put("CalleeAcceptToTalkTime", "2-3");
      } else if (acceptToTalkTime > 3 && acceptToTalkTime <= 4) {
        map.put("CalleeAcceptToTalkTime", "3-4");
      } else if (acceptToTalkTime > 4) {
        map.put("CalleeAcceptToTalkTime", "4+");
      }

      HSAnalytics.sharedAnalytics().logEvent("Call_End_Time", map);
    }


    // report call quality
    if (isSelfHangup) {
      reportCallQuality();
    }
    isSelfHangup = false;
  }

  /**
   * lastKeyCode holds keypad codes 0-11 from sendDigit, and KEYCODE_BACK is 4. Key-up events are
   * therefore consumed while the 4 key was the last one sent; otherwise the event goes to
   * super.onKeyDown.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (lastKeyCode == KeyEvent.KEYCODE_BACK) {
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The proximity lock is released only while the screen is on; onResume acquires it again.
    if (callNotifier.isScreenOn()) {
      callNotifier.release();
    }
  }

  @Override
  protected void onRestart() {
	  super.onRestart();
  }

  /**
   * Each resume acquires the proximity lock again, turns auto-answer on, and reloads the stored
   * call time for localNumber. It also creates the editor that showInviteIfNeeded writes through.
   */
  @Override
  protected void onResume() {
    super.onResume();
    // start proximtiy lock
    callNotifier.acquire();
    GVoiceSettings.autoAnswer = true;

    callTimePrefs = getSharedPreferences("callTimeStats", Context.MODE_PRIVATE);
    totalCallTime = callTimePrefs.getLong(localNumber, 0);
    callTimeEditor = callTimePrefs.edit();
  }

  /**
   * Each start disables the keyguard through a new KeyguardHelper, pings the chat login and
   * applies the wallpaper to the calling layout.
   */
  @Override
  protected void onStart() {
    super.onStart();
    incomingCallMonitor = new KeyguardHelper(this);
    incomingCallMonitor.disableKeyguard();
    ChatLogin.ping();
    showWallpaper(callingLayout);

  }

  /**
   * Releases the wallpaper helper before the superclass stop; onStart creates it again.
   */
  @Override
  protected void onStop() {
    if (wallpaperHelper != null) {
      wallpaperHelper.release();
      // keep the reference from leak
      wallpaperHelper = null;
    }
    super.onStop();
  }

}
