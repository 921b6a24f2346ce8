/*
 * Implements a phone keypad screen that builds a number in the StringBuilder sb as keys are
 * pressed, shows it formatted in tv, copies it to GVoiceSettings.displayName and sends a DTMF tone
 * for each digit, star or pound. The message and dial buttons either recall the number last saved
 * for the current avatar, when the entry is empty or only a "+1" prefix, or save the entry and
 * start a conversation or launch a call. onResume rebuilds sb from displayName, or seeds "+1", so
 * the entry survives leaving and returning. A long press on delete starts a background loop that
 * posts messages to handler, which trims sb on the UI thread until the press ends.
 */
package com.belrino.gvphone.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.apps.framework.sub.AppFrameworkTemplate;
import com.tormerio.session.HSObservable;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.R;
import com.belrino.gvphone.callstaff.CallLauncher;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PhoneNumberHelper;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.common.TaskExecutor;
import com.belrino.gvphone.common.ViewBitmapCache;
import com.belrino.gvphone.contacts.MessageUtils;
import com.belrino.gvphone.model.ActivityName;
import com.belrino.gvphone.model.ChatEvent;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak") 
public class KeypadDialerActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener{
	/**
	 * Holds the raw typed characters; tv only ever shows a formatted copy. It is created in
	 * loadData and must exist before any key handler runs.
	 */
	StringBuilder sb;
	private TextView tv;		
	/**
	 * Set by a long press on delete; while true the background loop keeps posting delete messages,
	 * and the next delete click clears it instead of deleting.
	 */
	boolean deleting;
	private SharedPreferences dialPrefs;
	private final int KEYPAD_CALL = 1;
	private PrefsStore storage;
	private TextView tv_contact;
	private View iv_back;
	private Context context;
	/**
	 * Created without an explicit Looper, so it runs on the thread that builds the activity, which
	 * lets the background delete loop change sb and tv without touching views off that thread.
	 */
	Handler handler = new  Handler() {
		@Override
		public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case 1:
	        	HSLog.d("ihskeypad", "(msg)delete number.....");
	    		// Guards the empty case, e.g. "123" becomes "12", while "" stays "" and is simply
	    		// redrawn.
	    		if(sb.length() >= 1){
	    			sb.deleteCharAt(sb.length() - 1);
	    		}
	    		showNumber(sb.toString());
	    		GVoiceSettings.displayName = sb.toString();
	        	break;
	        }	    	
	    }	
	};
	/**
	 * Created anew in each onStart and released in onStop, so it is non-null only between those
	 * two calls.
	 */
	private ViewBitmapCache		wallpaperHelper;
	/**
	 * Sets the keypad wallpaper as the background of the given view.
	 * 
	 * @param parent view that receives the wallpaper
	 */
	private void applyWallpaper(View parent) {
		wallpaperHelper = new ViewBitmapCache(this);
		wallpaperHelper.setTrackedBackground(parent, R.drawable.gv_wallpaper);
	}
	
	/**
	 * Formats as the user types, so the display can differ from sb, which keeps the unformatted
	 * characters.
	 */
	private void showNumber(String str) {
		this.tv.setText(PhoneNumberHelper.formatAsYouType(str));
	}
	
	/**
	 * Every key gets a click listener, but only zero and delete get long-click listeners, for "+"
	 * entry and repeated deletion.
	 */
	private void initKeypadButtons() {
		int[] btnIds = new int[] { R.id.one, R.id.two, R.id.three, R.id.four,
				R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine,
				R.id.zero, R.id.star, R.id.pound, R.id.message, R.id.dial,
				R.id.delete };
		
		for (int i : btnIds) {
			((ImageView) findViewById(i)).setOnClickListener(this);
		}
		((ImageView) findViewById(R.id.zero)).setOnLongClickListener(this);
		((ImageView) findViewById(R.id.delete)).setOnLongClickListener(this);
	}

	@Override
	protected void findViews() {	
		tv = (TextView) findViewById(R.id.tv_dialnumbers_display);	
		tv_contact = (TextView)findViewById(R.id.tv_contact_display);
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(getResources().getString(R.string.Keypad));  
		title.setVisibility(View.VISIBLE);  
		((ImageView) findViewById(R.id.iv_title)).setVisibility(View.GONE); 
		((ImageView) findViewById(R.id.iv_status)).setVisibility(View.GONE); 

		iv_back = findViewById(R.id.iv_back);
		tv_contact.setVisibility(View.GONE);
		initKeypadButtons();
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.keypad);		
	}

	@Override
	protected void loadData() {
		// Registers this screen in the shared activity list; onDestroy removes it again.
		if(MyApplication.activities != null){
			MyApplication.activities.add(this);
		}
		//empty the last number
		sb = new StringBuilder();	
	}

	@Override
	protected void bindListeners() {
		iv_back.setOnClickListener(this);
	}
	
	
	
	@Override
	public void onClick(View v) {
		// Each digit, star and pound case follows the same steps: append to sb, redraw, send the
		// matching DTMF event and mirror the entry into displayName.
		switch (v.getId()) {
		case R.id.one: {
			sb.append("1");
			showNumber(sb.toString());
			MyApplication.getInstance(getApplicationContext()).sendDtmf(ChatEvent.DTMF_1.ordinal());
			GVoiceSettings.displayName = sb.toString();
			break;
		}
		case R.id.two: {
			sb.append("2");
			showNumber(sb.toString());
			MyApplication.getInstance(getApplicationContext()).sendDtmf(ChatEvent.DTMF_2.ordinal());
			GVoiceSettings.displayName = sb.toString();
			break;
		}
		case R.id.three: {
			sb.append("3");
			showNumber(sb.toString());
			MyApplication.getInstance(getApplicationContext()).sendDtmf(ChatEvent.DTMF_3.ordinal());
			GVoiceSettings.displayName = sb.toString();
			break;
		}
		case R.id.four: {
			sb.append("4");
			showNumber(sb.toString());
			MyApplication.getInstance(getApplicationContext()).sendDtmf(ChatEvent.DTMF_4.ordinal());
			GVoiceSettings.displayName = sb.toString();
			break;
		}
		case R.id.five: {
			sb.append("5");
			showNumber(sb.toString());
			MyApplication.getInstance(getApplicationContext()).sendDtmf(ChatEvent.DTMF_5.ordinal());
			GVoiceSettings.displayName = sb.toString();
			break;
		}
		case R.id.six: {
			sb.append("6");
			showNumber(sb.toString());
			MyApplication.getInstance(getApplicationContext()).sendDtmf(ChatEvent.DTMF_6.ordinal());
			GVoiceSettings.displayName = sb.toString();
			break;
		}
		case R.id.seven: {
			sb.append("7");
			showNumber(sb.toString());
			MyApplication.getInstance(getApplicationContext()).sendDtmf(ChatEvent.DTMF_7.ordinal());
			GVoiceSettings.displayName = sb.toString();
			break;
		}
		case R.id.eight: {
			sb.append("8");
			showNumber(sb.toString());
			MyApplication.getInstance(getApplicationContext()).sendDtmf(ChatEvent.DTMF_8.ordinal());
			GVoiceSettings.displayName = sb.toString();
			break;
		}
		case R.id.nine:{
			sb.append("9");
			showNumber(sb.toString());
			MyApplication.getInstance(getApplicationContext()).sendDtmf(ChatEvent.DTMF_9.ordinal());
			GVoiceSettings.displayName = sb.toString();
			break;
		}
		case R.id.star:{
			sb.append("*");
			showNumber(sb.toString());
			MyApplication.getInstance(getApplicationContext()).sendDtmf(ChatEvent.DTMF_STAR.ordinal());
			GVoiceSettings.displayName = sb.toString();
			break;
		}
		case R.id.zero:{
			sb.append("0");
			showNumber(sb.toString());
			MyApplication.getInstance(getApplicationContext()).sendDtmf(ChatEvent.DTMF_0.ordinal());
			GVoiceSettings.displayName = sb.toString();
			break;
		}
		case R.id.pound: {
			sb.append("#");
			showNumber(sb.toString());
			MyApplication.getInstance(getApplicationContext()).sendDtmf(ChatEvent.DTMF_POUND.ordinal());
			GVoiceSettings.displayName = sb.toString();
			break;
		}
		case R.id.message:{
		    HSAnalytics.sharedAnalytics().logEvent("Keypad_MessageButton_Clicked");
		    HSLog.d("ihsflurry", "Keypad_MessageButton_Clicked = ");
			String numberText = sb.toString();
			// A lone "+1" counts as empty when the default country code is not one, because
			// onResume seeds exactly that prefix in that case.
			if(TextUtils.isEmpty(numberText) || ("+1".equals(numberText) && !PhoneNumberHelper.isDefaultCountryCodeOne())){
				String avatar = storage.getString("avatar");
				// The recall key joins the avatar with a suffix, e.g. avatar "a" reads
				// "asaved_num"; when nothing is stored the entry is left unchanged.
				String keypadNum = storage.getString(avatar+"saved_num");
				if(keypadNum != null){
				    GVoiceSettings.displayName = keypadNum;
            		String number = GVoiceSettings.displayName;
            		sb.delete(0, sb.length());
            		sb.append(number);
            		showNumber(number);
				}
			}else{
				// Only a valid number is saved for later recall and opens a conversation;
				// otherwise a toast is shown and the screen stays open.
				if(PhoneNumberHelper.isValidNumber(numberText)){
			    	String avatar = storage.getString("avatar");
			    	storage.putString2(avatar + "saved_num", numberText);
			    	// Cleared so the next onResume does not refill the keypad with the number just
			    	// sent.
			    	GVoiceSettings.displayName = null;
					MessageUtils.startConversation(context, sb.toString(), null, "Keypad",avatar);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();	
				}else{
					Toast.makeText(this, R.string.invalid_number, 0).show();
				}				
			}
			break;
		}
		case R.id.dial: {
			MyApplication.getInstance(getApplicationContext()).sendDtmf(ChatEvent.DTMF_1.ordinal());
			String dialNumber = sb.toString();
			if(TextUtils.isEmpty(dialNumber) || ("+1".equals(dialNumber) && !PhoneNumberHelper.isDefaultCountryCodeOne())){
				String avatar = storage.getString("avatar");
				String keypadNum = storage.getString(avatar+"saved_num");
				if(!TextUtils.isEmpty(keypadNum)){
				    GVoiceSettings.displayName = keypadNum;
            		String number = GVoiceSettings.displayName;
            		// Recalled numbers are displayed with formatNumber rather than the as-you-type
            		// formatter used everywhere else.
            		tv.setText(PhoneNumberHelper.formatNumber(number));
            		sb.delete(0, sb.length());
            		sb.append(number);
				}
			}else{
				// Only a valid number is remembered under the avatar key, but the call below is
				// placed for any non-empty entry, valid or not.
				if(PhoneNumberHelper.isValidNumber(dialNumber)){
			    	String avatar = storage.getString("avatar");
			    	storage.putString2(avatar + "saved_num", dialNumber);
			    	GVoiceSettings.displayName = null;
				}
				// The entry is written to the "DialNumber" preferences with commit, which writes
				// synchronously before the call is launched.
				dialPrefs = getSharedPreferences("DialNumber", MODE_PRIVATE);
				SharedPreferences.Editor editor = dialPrefs.edit();
				editor.putString("number", dialNumber);
				editor.commit();
				if(dialNumber.length() >= 1){
					CallLauncher.instance.setNumber(dialNumber);
					CallLauncher.instance.launchCall(this, "Keypad");
				}
			
				HSAnalytics.sharedAnalytics().logEvent("Keypad_CallButton_Clicked");
				HSLog.d("ihsflurry", "Keypad_CallButton_Clicked = ");
			}
			break;
		}
		case R.id.delete:
			//for preventing long click and single click trigger in same time.
			if(deleting){
				deleting = false;
				break;
			}
			
			HSLog.d("ihskeypad", "(btn click)delete number....., sb = " + sb.toString());
			if(sb.length() >= 1){
				sb.deleteCharAt(sb.length() - 1);
			}
			showNumber(sb.toString());
			GVoiceSettings.displayName = sb.toString();
			break;		
		case R.id.iv_back:{
		    // 统计back button点击次数
            Map<String, String> event = new HashMap<String, String>();
            event.put("From", "UI");
            HSAnalytics.sharedAnalytics().logEvent("Keypad_BackButton_Clicked",event);

            HSLog.d("ihsflurry", "Keypad_BackButton_Clicked = " + event.toString());
			finish();
			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		storage = new PrefsStore(this);
		context = this;
		super.onCreate(savedInstanceState);
		HSObservable.getInstance().addObserver(AppFrameworkTemplate.sharedFramework());

	}
	@Override
	protected void onDestroy() {	
		super.onDestroy();	
		// Removal happens after super.onDestroy, and the null check mirrors the one made when the
		// screen was added.
		if(MyApplication.activities != null){
			MyApplication.activities.remove(this);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    // Only logs the hardware back press; the event still goes to super.onKeyUp, so normal back
	    // handling proceeds.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
		// 统计back button点击次数
		Map<String, String> e = new HashMap<String, String>();
		e.put("From", "Hardware");
		HSAnalytics.sharedAnalytics().logEvent("Keypad_BackButton_Clicked",e);

		HSLog.d("ihsflurry", "Keypad_BackButton_Clicked = " + e.toString());

	    }
	    return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true for zero consumes the press, so a long press on zero appends only "+" and
		// no extra "0".
		boolean res = true;
		
		switch (v.getId()) {
		case R.id.zero:
			sb.append("+");
			showNumber(sb.toString());
			MyApplication.getInstance(getApplicationContext()).sendDtmf(10);
			GVoiceSettings.displayName = sb.toString();
			break;
		case R.id.delete:{
			//Activity.onLongClick always is followed by Activity.onClick
			//else we have to implement OnTouchListener for quit deleting.
			deleting = true;
			// The loop posts a message every 100 ms, so holding delete for one second removes
			// about ten characters, one per message handled.
			TaskExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					 HSLog.d("ihskeypad", "long clicked.....");
					 while (deleting) {
						Message msg = handler.obtainMessage();
						msg.what = 1;
						handler.sendMessage(msg);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			// Returning false lets the click still fire when the press ends, and that click is
			// what sets deleting back to false to end the loop.
			res = false;
			break;
		}
		default:
			res = false;
			break;
		}
		return res;
	}
	

	@Override
	protected void onPause() {
		super.onPause();
	}
		
	
	@Override
	protected void onRestart() {
		// Restarting the screen clears both the display and sb; onResume, which runs next, may
		// then refill them from displayName.
		super.onRestart();
		CommonUtils.initScreenMetrics();
		tv.setText("");
		sb.delete(0, sb.length());
	}
	
	@Override
	protected void onResume() {
		// The active-screen marker is set before super.onResume runs.
		GVoiceSettings.activeCall = ActivityName.KeypadDialerActivity;
		super.onResume();
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// A non-empty displayName is restored as the entry; otherwise, when the default country
		// code is not one, the entry starts as "+1", which the message and dial buttons treat as
		// empty.
		if(!TextUtils.isEmpty(GVoiceSettings.displayName)){
			HSLog.d("ihskeypad", "onresume.....");
			sb.delete(0, sb.length());
			sb.append(GVoiceSettings.displayName);
			showNumber(sb.toString());
		}else{
			if(!PhoneNumberHelper.isDefaultCountryCodeOne()){
				sb.delete(0, sb.length());
				sb.append("+1");
				showNumber(sb.toString());
			}
		}
		
	}
	
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// The wallpaper is applied on every start because onStop releases the helper that holds
		// it.
		applyWallpaper((LinearLayout) findViewById(R.id.rl_keypad_bg));	
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the helper created in onStart, so each start and stop cycle creates and
		// releases exactly one helper.
		wallpaperHelper.release();
		deleting = true;
	}
	
}
