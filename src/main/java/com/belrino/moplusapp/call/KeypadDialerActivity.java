/*
 * A phone keypad screen: each key press appends a character to the digits buffer, shows it
 * formatted, plays a tone and copies the buffer into lastNumber, and the dial and message buttons
 * pass the buffer to a MessageSender. When the buffer is empty or just "+1", those buttons instead
 * reload the number last saved for the account (the "saved_num" preference, keyed by the stored
 * "avatar" value) for redial. onResume rebuilds the buffer from lastNumber, so clearing lastNumber
 * after a send makes the next visit start blank. Theme and credit listeners are registered in
 * onCreate and removed in onDestroy.
 */
package com.belrino.moplusapp.call;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.utils.Logger;
import com.tormerio.contacts.api.IContactBase;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.util.CallEndTracker;
import com.belrino.moplusapp.util.MessageSender;
import com.belrino.moplusapp.util.NumberUtils;
import com.belrino.moplusapp.util.PreferenceStore;
import com.belrino.moplusapp.common.ThemeManager;
import com.belrino.moplusapp.setting.CreditManager;
import com.belrino.moplusapp.setting.EarnCreditActivity;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.ContactManager;
import com.belrino.tiger.api.TigerManager;

import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class KeypadDialerActivity extends BaseActivity implements View.OnClickListener,
		View.OnLongClickListener, ThemeManager.ThemeListener, CreditManager.CreditListener {

	private View backButton;
	private LinearLayout background;
	private TextView numberDisplay;
	private TextView contactDisplay;
	/**
	 * Raw dial string and the single source for what is dialed or messaged; the on-screen text is
	 * only a formatted copy of it.
	 */
	private StringBuilder digits;
	private MessageSender dialManager;
	/**
	 * Set by openMessage on the UI thread and then read by the lookup thread and the runnable it
	 * posts back.
	 */
	private String number;
	private PreferenceStore storage;
	/**
	 * Mirror of the buffer used by onResume; set to null after a send with a valid number so the
	 * next visit starts empty.
	 */
	private String lastNumber;
	private TextView creditsText;
	private IContactBase contact;
	private SharedPreferences dialPrefs;
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs on the UI
	 * thread even though the long-press delete thread sends the messages.
	 */
	private Handler deleteHandler = new Handler() {
		// handle other thread msg
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Logger.log("ihskeypad", "(msg)delete number.....");

				// Guard so repeated delete messages on an empty buffer do nothing instead of
				// throwing.
				if (digits.length() >= 1) {
					digits.deleteCharAt(digits.length() - 1);
				}
				updateDisplay(digits.toString());
				lastNumber = digits.toString();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Formatting affects only the display; digits keeps the unformatted characters.
	 */
	private void updateDisplay(String dialString) {
		numberDisplay.setText(NumberUtils.formatNumber(dialString));
	}

	private void bindListeners() {
		// Every id here must be an ImageView in the keypad layout, or the cast in the loop fails.
		int[] ids = { R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.zero, R.id.star, R.id.pound, R.id.message,
				R.id.dial, R.id.delete };

		for (int id : ids) {
			((ImageView) findViewById(id)).setOnClickListener(this);
		}

		((ImageView) findViewById(R.id.zero)).setOnLongClickListener(this);
		final ImageView deleteButton = (ImageView) findViewById(R.id.delete);
		deleteButton.setOnLongClickListener(this);

		// Delete-button visibility follows the displayed text, so it hides whenever updateDisplay
		// produces empty text.
		numberDisplay.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s)) {
					deleteButton.setVisibility(View.GONE);
				} else {
					deleteButton.setVisibility(View.VISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	private void openMessage() {
		number = digits.toString();
		// Sends only a non-empty buffer that is not exactly "+1", unless isCountryCodeDialable
		// allows "+1"; for example, "+1" with that check false goes to the recall branch.
		if (!TextUtils.isEmpty(number) && (!"+1".equals(number) || NumberUtils.isCountryCodeDialable())) {
			String subscirbe = storage.getString("avatar");
			storage.putString(subscirbe + "saved_num", number);
			lastNumber = null;
			// Contact lookup runs off the UI thread; its result is stored in the shared contact
			// field and then handed to sendMessage on the UI thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					contact = TigerManager.getInstance().getContactManager().findContact(number, ContactManager.ContactLookupMode.BY_NUMBER);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialManager.sendMessage(number, CallManager.CallType.SIP_TO_NUMBER, contact);
						}
					});
				}
			}).start();

		} else {
			String subscirbe = storage.getString("avatar");
			String savedNumber = storage.getString(subscirbe + "saved_num");
			// Only null is excluded here, so an empty saved number clears the buffer and display.
			if (savedNumber != null) {
				lastNumber = savedNumber;
				number = lastNumber;
				digits.delete(0, digits.length());
				digits.append(number);
				updateDisplay(number);
			}
		}
	}

	private void dial() {
		// Every press of dial plays the DTMF_1 tone, whichever branch follows.
		CallEndTracker.getInstance().play(CallEndTracker.CallEndReason.DTMF_1);
		String dialString = digits.toString();
		if (!TextUtils.isEmpty(dialString) && (!"+1".equals(dialString) || NumberUtils.isCountryCodeDialable())) {
			// Only numbers accepted by isValidNumber are saved for redial, but the call below
			// still goes ahead for any non-empty string.
			if (NumberUtils.isValidNumber(dialString)) {
				String subscirbe = storage.getString("avatar");
				storage.putString(subscirbe + "saved_num", dialString);
				lastNumber = null;
			}
			// The dialed string is also written under "number" in the "DialNumber" preferences;
			// commit writes synchronously before the call starts.
			dialPrefs = getSharedPreferences("DialNumber", MODE_PRIVATE);
			SharedPreferences.Editor editor = dialPrefs.edit();
			editor.putString("number", dialString);
			editor.commit();
			if (dialString.length() >= 1) {
				// No contact is passed for calls, unlike openMessage, which looks one up first.
				dialManager.call(dialString, null);
			}
		} else {
			String subscirbe = storage.getString("avatar");
			String savedNumber = storage.getString(subscirbe + "saved_num");
			// Unlike openMessage, an empty saved number is ignored, so the buffer is left as it
			// is.
			if (!TextUtils.isEmpty(savedNumber)) {
				lastNumber = savedNumber;
				String s = lastNumber;
				numberDisplay.setText(NumberUtils.formatNumber(s));
				digits.delete(0, digits.length());
				digits.append(s);
			}
		}
	}

	@Override
	public void onCreditsChanged(final float credits) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				creditsText.setText(String.format("%.2f", credits));
			}
		});
	}

	@Override
	public void onPurchaseFinished(boolean isLoggedIn, String errorInfo, double paymentTier, int status) {

	}

	@Override
	public void onThemeChanged() {
		background.setBackgroundDrawable(ThemeManager.getInstance().getBackground());
	}

	/**
	 * Must run after setContentView; bindListeners is last because its text watcher needs
	 * numberDisplay to be assigned.
	 */
	protected void initViews() {
		background = (LinearLayout) findViewById(R.id.rl_keypad_bg);
		numberDisplay = (TextView) findViewById(R.id.tv_dialnumbers_display);
		contactDisplay = (TextView) findViewById(R.id.tv_contact_display);
		TextView titleView = (TextView) findViewById(R.id.tv_public_header_title);
		titleView.setText(getResources().getString(R.string.Keypad));
		titleView.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.iv_public_header_title)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.iv_public_header_status)).setVisibility(View.GONE);
		backButton = findViewById(R.id.iv_public_header_back);
		contactDisplay.setVisibility(View.GONE);

		creditsText = (TextView) findViewById(R.id.tv_credits);
		findViewById(R.id.rl_credits).setOnClickListener(this);

		bindListeners();
	}

	/**
	 * Each key branch follows the same steps: append, redisplay, play its tone and copy the buffer
	 * into lastNumber.
	 */
	public void onClick(View v) {
		int i = v.getId();

		if (i == R.id.iv_public_header_back) {
			HashMap<String, String> attributes = new HashMap<String, String>();
			attributes.put("From", "UI");
			Analytics.logEvent("Keypad_BackButton_Clicked", attributes);
			// Analytics tags this as a UI exit; onKeyUp logs the hardware back key as "Hardware"
			// through the same exit path.
			ActivityExitHelper.exit(this);
		}

		else if (i == R.id.zero) {

			digits.append("0");
			updateDisplay(digits.toString());
			CallEndTracker.getInstance().play(CallEndTracker.CallEndReason.DTMF_0);
			lastNumber = digits.toString();

		} else if (i == R.id.one) {
			digits.append("1");
			updateDisplay(digits.toString());
			CallEndTracker.getInstance().play(CallEndTracker.CallEndReason.DTMF_1);
			lastNumber = digits.toString();

		} else if (i == R.id.two) {
			digits.append("2");
			updateDisplay(digits.toString());
			CallEndTracker.getInstance().play(CallEndTracker.CallEndReason.DTMF_2);
			lastNumber = digits.toString();

		} else if (i == R.id.three) {
			digits.append("3");
			updateDisplay(digits.toString());
			CallEndTracker.getInstance().play(CallEndTracker.CallEndReason.DTMF_3);
			lastNumber = digits.toString();

		} else if (i == R.id.four) {
			digits.append("4");
			updateDisplay(digits.toString());
			CallEndTracker.getInstance().play(CallEndTracker.CallEndReason.DTMF_4);
			lastNumber = digits.toString();

		} else if (i == R.id.five) {
			digits.append("5");
			updateDisplay(digits.toString());
			CallEndTracker.getInstance().play(CallEndTracker.CallEndReason.DTMF_5);
			lastNumber = digits.toString();

		} else if (i == R.id.six) {
			digits.append("6");
			updateDisplay(digits.toString());
			CallEndTracker.getInstance().play(CallEndTracker.CallEndReason.DTMF_6);
			lastNumber = digits.toString();

		} else if (i == R.id.seven) {
			digits.append("7");
			updateDisplay(digits.toString());
			CallEndTracker.getInstance().play(CallEndTracker.CallEndReason.DTMF_7);
			lastNumber = digits.toString();

		} else if (i == R.id.eight) {
			digits.append("8");
			updateDisplay(digits.toString());
			CallEndTracker.getInstance().play(CallEndTracker.CallEndReason.DTMF_8);
			lastNumber = digits.toString();

		} else if (i == R.id.nine) {
			digits.append("9");
			updateDisplay(digits.toString());
			CallEndTracker.getInstance().play(CallEndTracker.CallEndReason.DTMF_9);
			lastNumber = digits.toString();

		} else if (i == R.id.pound) {
			digits.append("#");
			updateDisplay(digits.toString());
			CallEndTracker.getInstance().play(CallEndTracker.CallEndReason.DTMF_POUND);
			lastNumber = digits.toString();

		} else if (i == R.id.star) {
			digits.append("*");
			updateDisplay(digits.toString());
			CallEndTracker.getInstance().play(CallEndTracker.CallEndReason.DTMF_STAR);
			lastNumber = digits.toString();

		} else if (i == R.id.dial) {
			Analytics.logEvent("Keypad_CallButton_Clicked");
			dial();

		} else if (i == R.id.delete) {

			Logger.log("ihskeypad", "(btn click)delete number....., sb = " + digits.toString());

			// Removes a single character per tap, with the same empty guard the handler uses.
			if (digits.length() >= 1) {
				digits.deleteCharAt(digits.length() - 1);
			}
			updateDisplay(digits.toString());
			lastNumber = digits.toString();
		} else if (i == R.id.message) {
			Analytics.logEvent("Keypad_MessageButton_Clicked");
			openMessage();

		} else if (i == R.id.rl_credits) {
			// Tapping the credit balance opens the earn-credit screen, tagged as coming from the
			// keypad.
			Intent intent = new Intent(this, EarnCreditActivity.class).putExtra("fromWhere", EarnCreditActivity.EntryPoint.FROM_KEYPAD);
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the main thread's policy with one that detects network access on this thread.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().detectNetwork().build();
			android.os.StrictMode.setThreadPolicy(policy);
		}
		// Created before initViews and the listeners, since the dial and message paths read the
		// account prefix from it.
		storage = new PreferenceStore(this);
		setContentView(R.layout.keypad);
		initViews();
		backButton.setOnClickListener(this);
		// The buffer is created after initViews; this works because the listeners only fire on
		// user input, which comes after onCreate returns.
		digits = new StringBuilder();
		dialManager = new MessageSender(this, "Keypad");
		background.setBackgroundDrawable(ThemeManager.getInstance().getBackground());

		ThemeManager.getInstance().addListener(this);
		CreditManager.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		background.setBackgroundDrawable(null);
		ThemeManager.getInstance().removeListener(this);
		CreditManager.getInstance().removeListener(this);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// The exit runs and the key event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			HashMap<String, String> attributes = new HashMap<String, String>();
			attributes.put("From", "Hardware");
			Analytics.logEvent("Keypad_BackButton_Clicked", attributes);
			ActivityExitHelper.exit(this);
		}
		return super.onKeyUp(keyCode, event);
	}

	public boolean onLongClick(final View v) {
		// Only the zero long press is consumed; the delete long press returns false, so the normal
		// click can still run when the button is released.
		boolean isConsumed = false;

		int i = v.getId();
		if (i == R.id.zero) {
			// Holding zero enters "+" for international numbers and plays the DTMF_POUND tone.
			digits.append("+");
			updateDisplay(digits.toString());
			CallEndTracker.getInstance().play(CallEndTracker.CallEndReason.DTMF_POUND);
			lastNumber = digits.toString();
			isConsumed = true;
		}

		else if (i == R.id.delete) {
			// keep deleting while the button is held down
			new Thread(new Runnable() {

				@Override
				public void run() {
					Logger.log("ihskeypad", "long clicked.....");

					// Polls the button's pressed state from the worker thread; one delete every
					// 100 ms means a one-second hold removes about ten characters.
					while (v.isPressed()) {
						Message m = deleteHandler.obtainMessage();
						m.what = 1;
						deleteHandler.sendMessage(m);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
		return isConsumed;

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// This clear is undone by onResume, which runs next and refills the buffer whenever
		// lastNumber is non-empty.
		numberDisplay.setText("");
		digits.delete(0, digits.length());
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.log("ihskeypad", "onresume.....");

		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Rebuilds the buffer from lastNumber, which stays set after key presses but is cleared
		// after a successful send.
		if (TextUtils.isEmpty(lastNumber)) {
			digits.delete(0, digits.length());
			updateDisplay(digits.toString());
		} else {
			digits.delete(0, digits.length());
			digits.append(lastNumber);
			updateDisplay(digits.toString());
		}
		// The balance is read directly here because credit callbacks may have been missed while
		// the screen was not visible.
		creditsText.setText(String.format("%.2f", CreditManager.getInstance().getCredits()));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The sender is released each time the screen stops, while onCreate is the only place that
		// creates it.
		dialManager.release();
	}
}
