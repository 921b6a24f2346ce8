/*
 * Shows a four-page swipeable setup guide whose images, title and analytics event names depend on
 * the user's account level, then checks the account when Finish is pressed on the last page.
 * onCreate fills userLevel, prefs, avatar and the bitmap list before calling super.onCreate, and
 * findViews reads them to build the pages. The account fetch runs on a pool thread and reports
 * back through handler messages 1 (result) or 2 (failure), which run on the main thread. On a
 * level change, the handler writes the new level to GVoiceSettings, updates or inserts the account
 * row and opens WelcomeActivity. Skipping goes through a dialog that dispatches message 101 to
 * finish the activity.
 */
package com.belrino.gvphone.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.apps.framework.sub.AppFrameworkTemplate;
import com.tormerio.apps.framework.sub.HSAssist;
import com.tormerio.chatlib.MeStatus;
import com.tormerio.chatlib.domain.GvoiceInfos;
import com.tormerio.chatlib.util.ThreadPoolManager;
import com.tormerio.gvoice.GVoice.GVOICE_ACCOUNT_LEVEL;
import com.tormerio.url.loading.HSRemoteConfig;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.common.RemoteSettings;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.model.ActivityName;
import com.belrino.gvphone.service.DataUpdateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Guide screen built on the BaseActivity hooks; the fields below are shared between click handling
 * and the handler's message cases.
 */
@SuppressLint("HandlerLeak")
public class GuideActivity extends BaseActivity {

    /**
     * account check flag
     */
    boolean checkingAccount = false;
    /**
     * progress dialog promt the user
     */
    ProgressDialog progressDialog;

    /**
     * whether the key up event may be handled by the default behaviour
     */
    boolean showCancel = false;

    /**
     * next button
     */
    TextView nextButton;
    /**
     * Made visible on the last page; opens the skip dialog.
     */
    TextView laterButton;
    /**
     * Button row that is made visible when the last page is reached.
     */
    View buttonLayout;
    /**
     * Hidden when Back is pressed on page 0; otherwise made visible and moves the pager back one
     * page.
     */
    ImageView backButton;

    /**
     * Level fixed at creation that picks page images, titles, toasts and event names:
     * selectedPresence, or callState when WelcomeActivity is active.
     */
    int userLevel;

    /**
     * Snapshot of selectedPresence taken when Finish is pressed, compared with the fetched level
     * to tell whether the account changed.
     */
    int initialLevel;

    /**
     * Read from preferences under "avatar"; used to find the account id and passed on to
     * WelcomeActivity.
     */
    String avatar;

    /**
     * show instructions images
     */
    private ViewPager guidePager;
    /**
     * pages of the guide
     */
    private ArrayList pageViews;

    /**
     * application preference
     */
    private PrefsStore prefs;

    /**
     * dialog show to user asking for skipping
     */
    private AlertDialog skipDialog;

    /**
     * image bitmaps
     */
    private ArrayList bitmaps = new ArrayList();

    /**
     * whether the built-in guide images are shown
     */
    private boolean useDefaultImages = true;

    /**
     * show hit tips asking for skip
     * 
     * @param tips
     *            message shown in the dialog
     */
    private void showSkipDialog(String tips) {
	if (GVoiceSettings.retryDelay != 0) {
	}
	
	// The dialog is not cancelable, so only its two buttons close it.
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	// The neutral button only dismisses the dialog and leaves the user on the guide.
	builder.setMessage(tips).setCancelable(false).setNeutralButton(R.string.no_skip, new DialogInterface.OnClickListener() {

	    @Override
	    public void onClick(DialogInterface dialog, int id) {
		if (GVoiceSettings.retryDelay != 0) {
		}
		dialog.dismiss();
	    }
	     
	}).setPositiveButton(R.string.skip, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		if (GVoiceSettings.retryDelay != 0) {
		}

		dialog.dismiss();

		Message msg = handler.obtainMessage();
		msg.what = 101;
		// dispatchMessage runs handleMessage right away on the calling thread instead of queueing,
		// so message 101 finishes the activity before this click returns.
		handler.dispatchMessage(msg);
	    }
	});

	// Kept in a field so onDestroy can dismiss it if it is still showing.
	skipDialog = builder.create();

	skipDialog.setIcon(android.R.drawable.ic_dialog_info);

	skipDialog.show();
    }

    /**
     * Inflates four pages from one layout. With defaultImg true, the image comes from messageIcons
     * for the intermediate level and from callIcons otherwise. With false, it comes from bitmaps
     * by index, so bitmaps must hold at least four entries, which onCreate ensures by falling back
     * to the bundled set.
     */
    private void loadPageViews(boolean defaultImg) {
	LayoutInflater inflater = getLayoutInflater();
	View[] views = new View[4];
	for (int i = 0; i < 4; i++) {
	    if (GVoiceSettings.levelIntermediate == userLevel) {
		views[i] = inflater.inflate(R.layout.guide_freemsg_item01, null);
		ImageView icon = (ImageView) views[i].findViewById(R.id.iv_setup_pic);
		if (defaultImg)
		    icon.setImageResource(GVoiceSettings.messageIcons[i]);
		else
		    icon.setImageBitmap((Bitmap) bitmaps.get(i));

		// pageViews must already exist; findViews creates it just before calling this.
		pageViews.add(views[i]);
	    } else {
		views[i] = inflater.inflate(R.layout.guide_freemsg_item01, null);
		ImageView icon = (ImageView) views[i].findViewById(R.id.iv_setup_pic);
		if (defaultImg)
		    icon.setImageResource(GVoiceSettings.callIcons[i]);
		else
		    icon.setImageBitmap((Bitmap) bitmaps.get(i));

		pageViews.add(views[i]);
	    }
	}
    }

    /**
     * Decodes the four bundled drawables for the level (message images for intermediate, call
     * images otherwise) without the density options used for remote images; onCreate uses it when
     * fewer than four remote images load.
     */
    private ArrayList loadDefaultBitmaps() {
	ArrayList defbmps = new ArrayList();

	if (GVoiceSettings.levelIntermediate == userLevel) {
	    defbmps.add(BitmapFactory.decodeResource(getResources(), R.drawable.monkey_android_freemessage_1));
	    defbmps.add(BitmapFactory.decodeResource(getResources(), R.drawable.monkey_android_freemessage_2));
	    defbmps.add(BitmapFactory.decodeResource(getResources(), R.drawable.monkey_android_freemessage_3));
	    defbmps.add(BitmapFactory.decodeResource(getResources(), R.drawable.monkey_android_freemessage_4));
	} else {
	    defbmps.add(BitmapFactory.decodeResource(getResources(), R.drawable.monkey_android_freecall_1));
	    defbmps.add(BitmapFactory.decodeResource(getResources(), R.drawable.monkey_android_freecall_2));
	    defbmps.add(BitmapFactory.decodeResource(getResources(), R.drawable.monkey_android_freecall_3));
	    defbmps.add(BitmapFactory.decodeResource(getResources(), R.drawable.monkey_android_freecall_4));
	}

	return defbmps;
    }

    /**
     * Registers the activity in the shared list, builds the pager from the pages and wires the
     * buttons and the title.
     */
    @SuppressLint("NewApi")
    @Override
    protected void findViews() {
	if (MyApplication.activityList != null)
	    MyApplication.activityList.add(this);

	HSLog.d("ihsguide", "guide bmp size is " + (bitmaps.size()) + ", layout index is " + GVoiceSettings.lastNotifyId
		+ ", current user level is " + userLevel);

	pageViews = new ArrayList();
	loadPageViews(useDefaultImages);

	guidePager = (ViewPager) super.findViewById(R.id.guidePages);
	guidePager.setAdapter(new GuidePagerAdapter(this, pageViews));
	guidePager.setOnPageChangeListener(new GuidePageChangeListener(this));

	backButton = (ImageView) findViewById(R.id.iv_guide_back);
	nextButton = (TextView) findViewById(R.id.tv_next);
	buttonLayout = findViewById(R.id.rl_buttons);
	laterButton = (TextView) findViewById(R.id.tv_later);
	TextView textPrint = (TextView) findViewById(R.id.tv_gtalk_title);

	// Primary or unknown level gets the call setup title; any other level gets the message setup
	// title.
	if (GVoiceSettings.levelPrimary == userLevel || userLevel == GVoiceSettings.levelUnknown) {
	    textPrint.setText(R.string.free_call_setup);
	} else
	    textPrint.setText(R.string.free_msg_setup);

	// Starts DataUpdateService only when the intent carries an avatar equal to the one stored in
	// preferences.
	if (getIntent().getExtras() != null) {
	    String avatarNew = getIntent().getExtras().getString("avatar");

	    if (avatarNew != null && avatar.equals(avatarNew)) {
		Intent serviceIntent = new Intent(this, DataUpdateService.class);
		startService(serviceIntent);
	    }
	}
    }

    @Override
    protected void setLayout() {
	setContentView(R.layout.new_guide);
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void bindListeners() {
	// The activity itself handles all three clicks in onClick.
	laterButton.setOnClickListener(this);
	backButton.setOnClickListener(this);
	nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
	// Read once per click; with four pages it ranges from 0 to 3.
	int currentItem = guidePager.getCurrentItem();
	switch (v.getId()) {

	case R.id.tv_next: {
	    if (!checkingAccount) {
		// Index 3 is the last of the four pages, so Next acts as Finish here.
		if (3 == currentItem) {
		    // this must be the last page

		    laterButton.setVisibility(View.VISIBLE);
		    buttonLayout.setVisibility(View.VISIBLE);
		    nextButton.setText(R.string.Finish);

		    if (GVoiceSettings.retryDelay != 0) {
			if (GVoiceSettings.levelPrimary == userLevel || userLevel == GVoiceSettings.levelUnknown) {
			    HSAnalytics.sharedAnalytics().logEvent("Settings_FreeCallSetup_FinishButton_Clicked");
			} else {
			    HSAnalytics.sharedAnalytics().logEvent("Settings_FreeMessageSetup_FinishButton_Clicked");
			}
		    }

		    // Level captured before the check, so the handler can compare it with the fetched one.
		    initialLevel = GVoiceSettings.selectedPresence;

		    // While true, further Next clicks are ignored; handler cases 1 and 2 reset it.
		    checkingAccount = true;
		    // Indeterminate and not cancelable, so it stays until the handler dismisses it.
		    progressDialog = ProgressDialog.show(this, null, "Checking Account Status…", true, false);
		    progressDialog.setCanceledOnTouchOutside(false);

		    ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
			    // Offline or without a network, message 2 carries arg1 0. A null result or an
			    // exception sends message 2 with arg1 1, and a non-null result sends message 1
			    // with arg1 1 and the info in obj.
			    if (!MeStatus.isActualOffline()) {
				try {
				    if (!CommonUtils.isNetworkConnected(GuideActivity.this)) {
					Message msg = handler.obtainMessage();
					msg.arg1 = 0;
					msg.what = 2;
					// sendMessage queues the message, so handleMessage runs on the handler's
					// thread, not this pool thread.
					handler.sendMessage(msg);
				    } else {
					GvoiceInfos info = AccountUtils.fetchGvoiceInfos();

					if (info != null) {
					    Message msg = handler.obtainMessage();
					    msg.obj = info;
					    msg.what = 1;
					    msg.arg1 = 1;
					    handler.sendMessage(msg);
					} else {
					    Message msg = handler.obtainMessage();
					    msg.arg1 = 1;
					    msg.what = 2;
					    handler.sendMessage(msg);
					}
				    }
				} catch (Exception e) {
				    e.printStackTrace();
				    Message msg = handler.obtainMessage();
				    msg.arg1 = 1;
				    msg.what = 2;
				    handler.sendMessage(msg);
				}
			    } else {
				Message msg = handler.obtainMessage();
				msg.arg1 = 0;
				msg.what = 2;
				handler.sendMessage(msg);
			    }
			}
		    });
		} else {
		    if (GVoiceSettings.retryDelay != 0) {
			if (GVoiceSettings.levelPrimary == userLevel || userLevel == GVoiceSettings.levelUnknown) {
			    HSAnalytics.sharedAnalytics().logEvent("Settings_FreeCallSetup_NextButton_Clicked");
			} else {
			    HSAnalytics.sharedAnalytics().logEvent("Settings_FreeMessageSetup_NextButton_Clicked");
			}
		    }

		    // Pages 0 to 2 move forward one page; page 3 is handled above, so the index never
		    // passes 3.
		    guidePager.setCurrentItem(currentItem + 1);
		}
	    }
	    break;
	}

	// The skip tips and the event match the level; unlike the other buttons, this event is logged
	// whatever retryDelay is.
	case R.id.tv_later: {
	    String tips = null;
	    if (GVoiceSettings.levelPrimary == userLevel || userLevel == GVoiceSettings.levelUnknown) {
		tips = getString(R.string.free_call_skip_tips);
		HSAnalytics.sharedAnalytics().logEvent("Settings_FreeCallSetup_LaterButton_Clicked");
	    } else {
		tips = getString(R.string.free_msg_skip_tips);
		HSAnalytics.sharedAnalytics().logEvent("Settings_FreeMessageSetup_LaterButton_Clicked");
	    }

	    showSkipDialog(tips);

	    break;
	}

	case R.id.iv_guide_back: {
	    // On page 0 Back only hides itself; on later pages it stays visible and moves back one
	    // page.
	    if (currentItem == 0) {
		backButton.setVisibility(View.INVISIBLE);
	    } else {
		if (GVoiceSettings.retryDelay != 0) {
		    if (GVoiceSettings.levelPrimary == userLevel || userLevel == GVoiceSettings.levelUnknown) {
			HSAnalytics.sharedAnalytics().logEvent("Settings_FreeCallSetup_BackButton_Clicked");
		    } else {
			HSAnalytics.sharedAnalytics().logEvent("Settings_FreeMessageSetup_BackButton_Clicked");
		    }
		}

		backButton.setVisibility(View.VISIBLE);
		guidePager.setCurrentItem(currentItem - 1);
	    }
	    break;
	}

	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	// Notifications are off while the guide is up; onDestroy turns them back on.
	GVoiceSettings.showNotifications = false;

	userLevel = GVoiceSettings.selectedPresence;
	if (WelcomeActivity.isActive) {
	    userLevel = GVoiceSettings.callState;
	}

	prefs = new PrefsStore(this);

	avatar = prefs.getString("avatar");

	// flurry
	Map<String, String> flurryMap = new HashMap<String, String>();
	// AccountType is set only for the intermediate level: FreeCall when selectedPresence is also
	// intermediate, Gtalk otherwise. From is Settings for retryDelay 7 and Alerts for 8; any other
	// value logs no view event.
	if (GVoiceSettings.levelIntermediate == userLevel) {
	    if (GVoiceSettings.levelIntermediate == GVoiceSettings.selectedPresence) {
		flurryMap.put("AccountType", "FreeCall");
	    } else {
		flurryMap.put("AccountType", "Gtalk");
	    }
	    if (7 == GVoiceSettings.retryDelay) {
		flurryMap.put("From", "Settings");
		HSAnalytics.sharedAnalytics().logEvent("Settings_FreeMessageSetup_Viewed", flurryMap);
		HSLog.d("ihsflurry", "Settings_FreeMessageSetup_Viewed = " + flurryMap.toString());
	    }
	    if (8 == GVoiceSettings.retryDelay) {
		flurryMap.put("From", "Alerts");
		HSAnalytics.sharedAnalytics().logEvent("Settings_FreeMessageSetup_Viewed", flurryMap);
		HSLog.d("ihsflurry", "Settings_FreeMessageSetup_Viewed = " + flurryMap.toString());
	    }
	} else {
	    if (7 == GVoiceSettings.retryDelay) {
		flurryMap.put("From", "Settings");
		HSAnalytics.sharedAnalytics().logEvent("Settings_FreeCallSetup_Viewed", flurryMap);
		HSLog.d("ihsflurry", "Settings_FreeCallSetup_Viewed = " + flurryMap.toString());
	    }
	    if (8 == GVoiceSettings.retryDelay) {
		flurryMap.put("From", "Alerts");
		HSAnalytics.sharedAnalytics().logEvent("Settings_FreeCallSetup_Viewed", flurryMap);
		HSLog.d("ihsflurry", "Settings_FreeCallSetup_Viewed = " + flurryMap.toString());
	    }
	}

	// An extra of "true", in any case, lets onKeyUp fall through to default handling.
	String str = getIntent().getStringExtra("showcancel");
	if (str != null && str.equalsIgnoreCase("true")) {
	    showCancel = true;
	}

	// Pushes the current remote config before reading the RemoteSettings instruction lists below,
	// and both lists must hold at least one entry.
	HSAssist.doRemoteConfigDataChanged(HSRemoteConfig.sharedRemoteConfig().getData());

	// If the first remote name in either list differs from the bundled file name, remote images
	// are used instead of the built-in ones.
	if (!"monkey_android_freecall_1.jpg".equalsIgnoreCase(RemoteSettings.gtalkSetupInstructions.get(0))) {
	    useDefaultImages = false;
	}

	if (!"monkey_android_freemessage_1.jpg".equalsIgnoreCase(RemoteSettings.gvoiceSetupInstructions.get(0))) {
	    useDefaultImages = false;
	}

	DisplayMetrics metrics = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(metrics);

	BitmapFactory.Options options = new BitmapFactory.Options();
	// Decoded images are scaled from a source density of 360 to the screen density; on a 480 dpi
	// screen, a 360 px wide image comes out at 480 px.
	options.inTargetDensity = metrics.densityDpi;
	options.inDensity = 360;
	options.inScaled = true;
	options.inScreenDensity = metrics.densityDpi;

	if (!useDefaultImages) {
	    bitmaps.addAll(CommonUtils.loadImagesForUserType(userLevel, options));

	    // Fewer than four remote images would leave pages without a bitmap, so the whole set is
	    // replaced by the four bundled ones.
	    if (bitmaps.size() < 4) {
		bitmaps.clear();
		bitmaps.addAll(loadDefaultBitmaps());
	    }
	}

	// Called only after the level, preferences and bitmaps are ready, because findViews reads
	// them.
	super.onCreate(savedInstanceState);

	// Registers the app framework as an observer of the session observable.
	com.tormerio.session.HSObservable.getInstance().addObserver(AppFrameworkTemplate.sharedFramework());
    }

    @Override
    protected void onDestroy() {
	if (MyApplication.activityList != null)
	    MyApplication.activityList.remove(this);

	// Dismissing here keeps a showing dialog from outliving its window.
	if (skipDialog != null) {
	    skipDialog.dismiss();
	}

	super.onDestroy();

	System.gc();

	// Bitmaps are filled only when remote images were chosen; they are recycled after
	// super.onDestroy, so the pages no longer draw them.
	for (Bitmap bmp : (ArrayList<Bitmap>) bitmaps)
	    bmp.recycle();

	bitmaps.clear();

	// Restores the notifications that onCreate turned off.
	GVoiceSettings.showNotifications = true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
	HSLog.d("ihsguide", "show cancel is " + showCancel);
	// Unless showCancel is set, every key-up is consumed, so default key-up handling such as Back
	// does not run.
	if (!showCancel)
	    return true;

	return super.onKeyUp(keyCode, event);
    }

    /**
     * Runs on the main thread. Message 101 finishes, 1 handles a fetched account and 2 handles a
     * failed check.
     */
    Handler handler = new Handler() {
	public void handleMessage(android.os.Message msg) {
	    switch (msg.what) {
	    case 101: {
		HSLog.d("ihsguide", "show tag boolean is " + showCancel + ", welcome activity entrance = " + WelcomeActivity.isActive);

		finish();

		break;
	    }
	    case 1: {
		if (progressDialog != null) {
		    progressDialog.dismiss();
		}

		checkingAccount = false;

		HSLog.d("ihsguide", "check account sceessful");

		GvoiceInfos info = (GvoiceInfos) msg.obj;
		GVOICE_ACCOUNT_LEVEL level = info.getAccountLevel();
		// The enum ordinal is stored as the level, so GVoiceSettings level constants are compared
		// with account-level ordinals.
		GVoiceSettings.selectedPresence = level.ordinal();

		HSLog.d("belrino", "user new level=" + GVoiceSettings.selectedPresence);

		// An unchanged level only shows a toast; because message 1 always carries arg1 1, the
		// logged Reason here is NotFinish.
		if (initialLevel == GVoiceSettings.selectedPresence) {
		    // same level, show toast
		    if (GVoiceSettings.levelPrimary == userLevel || userLevel == GVoiceSettings.levelUnknown) {
			Toast.makeText(getApplicationContext(), R.string.set_yet, Toast.LENGTH_LONG).show();
		    } else {
			Toast.makeText(getApplicationContext(), R.string.not_set, Toast.LENGTH_LONG).show();
		    }

		    if (GVoiceSettings.retryDelay != 0) {
			Map<String, String> flurryMap = new HashMap<String, String>();
			if (msg.arg1 == 1) {
			    flurryMap.put("Reason", "NotFinish");
			} else {
			    flurryMap.put("Reason", "NetworkFailed");
			}

			if (GVoiceSettings.levelPrimary == initialLevel || initialLevel == GVoiceSettings.levelUnknown) {
			    HSAnalytics.sharedAnalytics().logEvent("Settings_Toast_FreeCallSetup_Failed_Viewed", flurryMap);
			    HSLog.d("ihsflurry", "Settings_Toast_FreeCallSetup_Failed_Viewed = " + flurryMap.toString());
			} else {
			    HSAnalytics.sharedAnalytics().logEvent("Settings_Toast_FreeMessageSetup_Failed_Viewed", flurryMap);
			    HSLog.d("ihsflurry", "Settings_Toast_FreeMessageSetup_Failed_Viewed = " + flurryMap.toString());
			}
		    }
		} else {
		    if (GVoiceSettings.retryDelay != 0) {
			HSAnalytics.sharedAnalytics().logEvent("Settings_Toast_FreeMessageSetup_Succeed_Viewed");
		    }

		    // An existing row for this account is updated; otherwise a row is inserted with
		    // account_id added.
		    int accountId = AccountUtils.getAccountId(avatar, 1);
		    Cursor cursor = StatusConstants.dbHelper.query("gmail_accountInfos", null,
			    "account_id=?", new String[] { String.valueOf(accountId) }, null, null, null);
		    ContentValues values = new ContentValues();
		    if (cursor.moveToFirst()) {
			values.put("phone_number", info.getGvoiceNumber());
			values.put("rnr_se", info.getSmsToken());
			values.put("type", Integer.valueOf(level.ordinal()));
			long currentTime = System.currentTimeMillis();
			values.put("last_received_sms_date",
				Long.valueOf(currentTime - currentTime % 60000L));
			// The helper also gets an intent with the updateUserGrade action.
			StatusConstants.dbHelper.update("gmail_accountInfos", values, "account_id=" + accountId,
				null, new Intent().setAction("com.belrino.gvphone.updateUserGrade"));
			values.clear();
		    } else {
			values.put("phone_number", info.getGvoiceNumber());
			values.put("rnr_se", info.getSmsToken());
			values.put("type", Integer.valueOf(level.ordinal()));
			long currentTime = System.currentTimeMillis();
			values.put("last_received_sms_date",
				Long.valueOf(currentTime - currentTime % 60000L));
			values.put("account_id", Integer.valueOf(accountId));
			StatusConstants.dbHelper.insert("gmail_accountInfos", null, values, new Intent().setAction("com.belrino.gvphone.updateUserGrade"));
			values.clear();
		    }
		    // After the write, the cursor is closed, WelcomeActivity is opened with the avatar and
		    // the guide closes.
		    cursor.close();
		    Intent intent = new Intent(GuideActivity.this, WelcomeActivity.class);
		    intent.putExtra("avatar", avatar);
		    startActivity(intent);
		    GuideActivity.this.finish();
		}

		break;
	    }

	    // No toast on failure. arg1 0 (offline or no network) logs NetworkFailed, and arg1 1 (null
	    // result or exception) logs NotFinish; the user stays on the last page and can press
	    // Finish again.
	    case 2: {
		if (progressDialog != null) {
		    progressDialog.dismiss();
		}

		HSLog.d("ihsguide", "check account failed");

		checkingAccount = false;

		if (GVoiceSettings.retryDelay != 0) {
		    Map<String, String> flurryMap = new HashMap<String, String>();
		    if (msg.arg1 == 1) {
			flurryMap.put("Reason", "NotFinish");
		    } else {
			flurryMap.put("Reason", "NetworkFailed");
		    }
		    if (GVoiceSettings.levelPrimary == initialLevel || initialLevel == GVoiceSettings.levelUnknown) {
			HSAnalytics.sharedAnalytics().logEvent("Settings_Toast_FreeCallSetup_Failed_Viewed", flurryMap);
			HSLog.d("ihsflurry", "Settings_Toast_FreeCallSetup_Failed_Viewed = " + flurryMap.toString());
		    } else {
			HSAnalytics.sharedAnalytics().logEvent("Settings_Toast_FreeMessageSetup_Failed_Viewed", flurryMap);
			HSLog.d("ihsflurry", "Settings_Toast_FreeMessageSetup_Failed_Viewed = " + flurryMap.toString());
		    }
		}

		break;
	    }
	    default:
		break;
	    }
	}
    };

    @Override
    protected void onRestart() {
	// Screen metrics are set up again before the base class restarts.
	CommonUtils.initScreenMetrics();
	super.onRestart();
    }

    @Override
    protected void onStart() {
	super.onStart();
    }

    @Override
    protected void onStop() {
	super.onStop();
    }

    @Override
    protected void onResume() {
	// Records this screen as the active one in shared settings before the base class resumes.
	GVoiceSettings.activeCall = ActivityName.GuideActivity;
	super.onResume();
    }
}
