/*
 * Runs the "new message" screen, where the user picks a recipient and sends a text, voice or image
 * message. A recipient comes from intent extras, from the number field when it loses focus, or is
 * cleared by edits and delete keys. The recipient and route are kept in the shared routeInfo.
 * Contact lookups run on worker threads that write contact and then post label and hint updates
 * through the handler. Each send path calls prepareRoute before MessageSender.send, and a
 * successful send opens MultiMediaChatActivity and finishes this screen.
 */
package com.belrino.moplusapp.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.utils.Logger;
import com.tormerio.contacts.api.IContactBase;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.util.MessageSender;
import com.belrino.moplusapp.util.NumberUtils;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.view.AudioRecordPromptView;
import com.belrino.moplusapp.view.MessageButtonMenuView;
import com.belrino.moplusapp.view.PreViewPhotoView;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.AccountService;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.ContactManager;
import com.belrino.tiger.api.GTalkAccount;
import com.belrino.tiger.api.IDummyContact;
import com.belrino.tiger.api.MessageContent;
import com.belrino.tiger.api.TigerManager;
import com.belrino.tiger.util.CountryCodeProvider;

import java.util.HashMap;
import java.util.Map;

public class SendMessageActivity extends BaseActivity implements
		PreViewPhotoView.OnSaveListener {
	private EditText contentEditText;
	private EditText numberEditText;
	private TextView contactNameView;
	private View contactFindView;
	private ImageView lineImage;
	private InputMethodManager mInputManager;
	/**
	 * Shared recipient state: remote number, local sender address and route type. The intent,
	 * focus listener, text watcher and delete-key handling all write it, and worker threads read
	 * it during lookups.
	 */
	private RouteInfo routeInfo = new RouteInfo();
	private ContactManager contactService;
	/**
	 * Contact matched for routeInfo.remoteNumber, or null. It is assigned on worker threads in
	 * searchContactByNumber and startChat and read on the UI thread.
	 */
	private IContactBase contact;

	private AudioRecordPromptView recordPromptView;
	private MessageButtonMenuView buttonMenuView;

	private VoiceTouchHandler voiceTouchHandler;

	private MessageSender messageSender;
	private Dialog dialog;
	/**
	 * Created during field initialisation on the thread that builds the activity, so runnables
	 * posted from lookup threads run back on that thread's looper.
	 */
	private Handler handler = new Handler();

	private PreViewPhotoView photoPreviewView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contactService = TigerManager.getInstance().getContactManager();
		messageSender = new MessageSender(this, "NewMessage");
		setContentView(R.layout.activity_newmessage);
		// 初始化View
		initViews();
		// 初始化事件
		initListeners();
		// 更新Ui
		updateUiFromIntent();

		// Read only after initViews, because buttonMenuView must already be bound; the touch and
		// focus listeners registered earlier depend on this field and on voiceTouchHandler.
		mInputManager = buttonMenuView.getInputMethodManager();
		voiceTouchHandler = new VoiceTouchHandler(this, recordPromptView,
				buttonMenuView);
		voiceTouchHandler
				.setListener(new VoiceTouchHandler.Listener() {
					@Override
					public void onRecorded(String localPath, float duration) {
						try {
							// prepareRoute runs first and short-circuits, so nothing is sent and
							// no chat opens when no sender address can be resolved.
							if (prepareRoute() && messageSender
									.send(
											routeInfo.localNumber,
											routeInfo.remoteNumber,
											routeInfo.routeType,
											MessageContent.IdGenerator.fromAudio(
													localPath, duration))) {
								startChat();
							}
						} finally {
							// In finally so the recording prompt is hidden whether the send
							// succeeds, fails or throws.
							recordPromptView.setVisibility(View.GONE);
						}
					}

					@Override
					public void onCancel() {

					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != messageSender)
			messageSender.release();
		buttonMenuView.releaseListener();
		if (null != voiceTouchHandler) {
			// Clearing the listener stops a recording that finishes late from sending or starting
			// a chat for a destroyed activity.
			voiceTouchHandler.setListener(null);
			voiceTouchHandler = null;
		}
		if (null != dialog && dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Map<String, String> map = new HashMap<String, String>();
		Analytics.logEvent("NewChat_Viewed",map);
		Logger.info("NewChat_Viewed");
		// With no recipient yet and no contact label shown, focus goes to the number field;
		// otherwise it goes straight to the message body.
		if(TextUtils.isEmpty(routeInfo.remoteNumber) && contactNameView.getVisibility() != View.VISIBLE) {
			numberEditText.requestFocus();
    	}else {
    		contentEditText.findFocus();
    		contentEditText.requestFocus();
    	}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Map<String,String> map = new HashMap<String,String>();
            map.put("From", "Hardware");
			Analytics.logEvent("NewChat_BackButton_Clicked", map);
			Logger.debugWithTag("ihsflurry","NewChat_BackButton_Clicked = " + map.toString());
			// Back first closes an open photo preview and only leaves the screen when no preview
			// is visible; the back key is always reported as handled.
			if(photoPreviewView.getVisibility() == View.VISIBLE) {
				photoPreviewView.hide();
			}else {
				ActivityExitHelper.exit(this);
			}
        }else {
        	
        	if(keyCode == KeyEvent.KEYCODE_DEL) {
        		// Delete pressed in the number field while a recipient label is shown drops the
        		// whole recipient: label, contact, remote number and hint.
        		if(contactNameView.getVisibility() == View.VISIBLE && numberEditText.hasFocus()) {
        			contactNameView.setText("");
            		numberEditText.setText("");
        			contactNameView.setVisibility(View.GONE);
	        		contact = null;
	        		routeInfo.remoteNumber = null;
	        		contentEditText.setHint("");
        		}
        	}
        	// Only non-back keys reach the superclass.
        	result = super.onKeyUp(keyCode, event);
        }
		return result;
	}

	private void sendMessage() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("From", "New Message");
		Analytics.logEvent("Chat_SendButton_Clicked", map);
		Logger.debug("Chat_SendButton_Clicked = " + map.toString());
		mInputManager.hideSoftInputFromWindow(contentEditText.getWindowToken(),

		InputMethodManager.HIDE_NOT_ALWAYS, null);
		String messageBody = contentEditText.getText().toString();
		// An empty body is never sent and, in that case, prepareRoute is not called, so no
		// "service unavailable" dialog appears.
		if (!TextUtils.isEmpty(messageBody) && prepareRoute()) {
			if (messageSender
					.send(routeInfo.localNumber,
							routeInfo.remoteNumber,
							routeInfo.routeType,
							MessageContent.IdGenerator.fromText(messageBody))) {
				startChat();
				// The body is cleared only after a successful send.
				contentEditText.setText("");
				contentEditText.setMaxLines(1);
			}
		}
	}

	/**
	 * Returns true when a message can be routed, filling routeInfo.localNumber if it is empty.
	 * Without an account, only XMPP_TO_XMPP proceeds; any other type shows a dialog and returns
	 * false. An already set local number passes with no further checks. A null or unlisted route
	 * type with an empty local number returns false.
	 */
	private boolean prepareRoute() {
		boolean result = false;

		AccountService accountService = TigerManager.getInstance().getAccountService();
		GTalkAccount gtalkAccount;
		final Account2 account = accountService.getAccount();
		if (account == null && CallManager.CallType.XMPP_TO_XMPP != routeInfo.routeType) {
			// Any earlier dialog is dismissed before the field is replaced, so repeated sends
			// never stack several alerts.
			if (null != dialog && dialog.isShowing())
				dialog.dismiss();
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setMessage(R.string.prov_belrino_service_unavailable);
			dialogBuilder.setPositiveButton(android.R.string.ok, null);
			dialog = dialogBuilder.create();
			dialog.show();
		} else {
			if (TextUtils.isEmpty(routeInfo.localNumber)) {
				if (CallManager.CallType.SIP_TO_SIP == routeInfo.routeType
						|| CallManager.CallType.SIP_TO_NUMBER == routeInfo.routeType) {

					if (account == null || TextUtils.isEmpty(routeInfo.remoteNumber))
						return false;
					// For SIP routes the sender entry depends on the recipient form. With both
					// GOOGLE and TEL entries, "a@b" takes the first GOOGLE address, while
					// "5551234" takes the first TEL address.
					if (routeInfo.remoteNumber.contains("@")) {

						if (account.hasType(Account2.AccountType.GOOGLE)) {
							routeInfo.localNumber = ((Account2.Entry) account
									.getEntries(Account2.AccountType.GOOGLE)
									.get(0))
									.getAddress();
						} else if (account.hasType(Account2.AccountType.TEL)) {
							routeInfo.localNumber = ((Account2.Entry) account
									.getEntries(Account2.AccountType.TEL).get(0)).getAddress();
						} else
							return false;
					} else {
						if (account.hasType(Account2.AccountType.TEL)) {
							routeInfo.localNumber = ((Account2.Entry) account
									.getEntries(Account2.AccountType.TEL).get(0)).getAddress();
						} else if (account.hasType(Account2.AccountType.GOOGLE)) {
							routeInfo.localNumber = ((Account2.Entry) account
									.getEntries(Account2.AccountType.GOOGLE).get(0))
									.getAddress();
						} else
							return false;
					}
				} else if (CallManager.CallType.XMPP_TO_XMPP == routeInfo.routeType
						|| CallManager.CallType.XMPP_TO_NUMBER == routeInfo.routeType) {

					// XMPP routes send from the GTalk account name and fail when there is no GTalk
					// account.
					gtalkAccount = accountService.getGTalkAccount();
					if (gtalkAccount == null)
						return false;
					routeInfo.localNumber = gtalkAccount.getAccountName();
				} else
					return false;
			}
			result = true;
		}
		return result;
	}

	private void startChat() {

		// A known contact opens the chat at once. Otherwise the contact is looked up on a new
		// thread, and that same thread opens the chat whether or not a match is found.
		if (null != contact) {
			openChatActivity();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The lookup is by Google Talk email when the recipient contains "@" and by
					// phone number otherwise, the same rule searchContactByNumber uses.
					contact = routeInfo.remoteNumber.contains("@") ? contactService
							.findContact(
									routeInfo.remoteNumber,
									ContactManager.ContactLookupMode.BY_EMAIL_GTALK)
							: contactService
									.findContact(
											routeInfo.remoteNumber,
											ContactManager.ContactLookupMode.BY_NUMBER);
					openChatActivity();
				}
			}).start();

		}
	}

	private void openChatActivity() {
		// Hands the resolved route and, if found, the contact to the chat screen. finish() removes
		// this screen so back does not return to it.
		Intent intent = new Intent(this, MultiMediaChatActivity.class);
		if (contact != null) {
			intent.putExtra("contact", contact);
		}

		intent.putExtra("remote_number", routeInfo.remoteNumber);
		intent.putExtra("route_type", routeInfo.routeType);
		intent.putExtra("local_number", routeInfo.localNumber);
		intent.putExtra("father_activity", getClass().getSimpleName());
		startActivity(intent);
		finish();
	}

	public RouteInfo getRouteInfo() {
		return routeInfo;
	}

	/**
	 * All results are delegated to the button menu together with the preview view and this
	 * activity as its OnSaveListener, so a confirmed photo comes back through onSave.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Logger.info("onActivityResult(), requestCode =" + requestCode
				+ ",resultCode=" + resultCode + ",Intent =" + data);
		buttonMenuView.handleActivityResult(requestCode, resultCode, data, photoPreviewView, this);
	}

	/**
	 * contentEditText is owned by the button menu view, so that view must be found before the body
	 * field can be read.
	 */
	protected void initViews() {
		recordPromptView = (AudioRecordPromptView) findViewById(R.id.rl_recoder_tips);
		buttonMenuView = (MessageButtonMenuView) findViewById(R.id.ll_buttonMenuView);
		buttonMenuView.setListeners(this);
		lineImage = (ImageView) findViewById(R.id.iv_line1);
		contentEditText = buttonMenuView.getEt_sms_content();
		numberEditText = (EditText) findViewById(R.id.et_sms_number);
		contactNameView = (TextView) findViewById(R.id.tv_sms_number);
		contactFindView = findViewById(R.id.iv_contact_find);
		initHeader();
		photoPreviewView = (PreViewPhotoView) findViewById(R.id.ll_chat_image_preview);
	}

	@Override
	protected void initListeners() {
		buttonMenuView.getIv_send_voice().setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Touches on the voice button are consumed and ignored until a recipient
						// exists, so no recording can start without one.
						if (TextUtils.isEmpty(routeInfo.remoteNumber)) {
							return true;
						}
						buttonMenuView.hideExtendButtons();
						voiceTouchHandler.handleTouch(v, event);
						return false;
					}
				});
		buttonMenuView.getBt_sms_send().setOnClickListener(this);
		contactFindView.setOnClickListener(this);
		contentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					lineImage
							.setBackgroundResource(R.drawable.monkey_android_newmessage_to);
					// Each time the body gains focus, the sender is prepared for the route type
					// current at that moment, which may still be null.
					messageSender.prepare(routeInfo.routeType);
				}
			}
		});
		contactNameView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Tapping the recipient label returns focus to the number field and shows the
				// keyboard.
				numberEditText.requestFocus();
				mInputManager.showSoftInput(numberEditText, 0, null);
				return true;
			}
		});
		numberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					lineImage
							.setBackgroundResource(R.drawable.monkey_android_newmessage_to_click);
				} else {
					lineImage
							.setBackgroundResource(R.drawable.monkey_android_newmessage_to);
					// Leaving the number field commits any typed text as the recipient with route
					// SIP_TO_NUMBER. It starts a lookup and empties the field so only the label
					// shows the recipient.
					String remoteNumber = numberEditText.getText().toString();
					if (!TextUtils.isEmpty(remoteNumber)) {
						contactNameView.setVisibility(View.VISIBLE);
						routeInfo.remoteNumber = remoteNumber;
						routeInfo.routeType = CallManager.CallType.SIP_TO_NUMBER;
						Logger.info("remoteNumber = " + routeInfo.remoteNumber);
						searchContactByNumber();
						numberEditText.setText("");
					}
				}
			}
		});
		// The formatter country is read once here; the watcher constructor throws when it is null.
		numberEditText.addTextChangedListener(new NumberTextWatcher(CountryCodeProvider.getCountryCode()));
	}

	private void updateUiFromIntent() {
		// Without extras every recipient field is reset. With extras the route comes from
		// "remote_number", "local_number" and "route_type", then a lookup fills the label.
		if (getIntent().getExtras() == null) {
			contactNameView.setVisibility(View.INVISIBLE);
			numberEditText.setVisibility(View.VISIBLE);
			routeInfo.remoteNumber = null;
			routeInfo.localNumber = null;
			contact = null;
			routeInfo.routeType = null;

		} else {
			routeInfo.remoteNumber = getIntent().getStringExtra("remote_number");
			routeInfo.localNumber = getIntent().getStringExtra("local_number");
			routeInfo.routeType = (CallManager.CallType) getIntent()
					.getSerializableExtra("route_type");
			Logger.info("updateUIByIntentData(), routeType = " + routeInfo.routeType
					+ ", remote number = " + routeInfo.remoteNumber
					+ ", local number = " + routeInfo.localNumber);
			searchContactByNumber();
		}
	}

	private void updateHint() {
		Logger.debug("setMessageHint(), routeType = " + routeInfo.routeType
				+ ", localNumber = " + routeInfo.localNumber
				+ ", remoteNumber = " + routeInfo.remoteNumber + ",contact = "
				+ contact);
		// The hint follows the route type: a number hint for both *_TO_NUMBER types, separate
		// hints for XMPP_TO_XMPP and SIP_TO_SIP, and an empty hint when there is no route.
		if (routeInfo.routeType == null) {
			contentEditText.setHint("");
		} else {
			String hint = getString(R.string.message_type_sip_number);
			switch (routeInfo.routeType) {
			case SIP_TO_NUMBER:
			case XMPP_TO_NUMBER:
				contentEditText.setHint(hint);
				if (null == contact || null != routeInfo.remoteNumber) {

				} else {
				}
				break;
			case XMPP_TO_XMPP:
				contentEditText.setHint(R.string.message_type_gtalk);
				break;
			case SIP_TO_SIP:
				contentEditText.setHint(R.string.message_type_mo);
				break;
			}
		}

	}

	private void initHeader() {
		findViewById(R.id.iv_public_header_status).setVisibility(View.INVISIBLE);
		findViewById(R.id.iv_public_header_title).setVisibility(View.GONE);
		findViewById(R.id.iv_public_header_back).setOnClickListener(this);

		TextView headTextView = (TextView) findViewById(R.id.tv_public_header_title);
		headTextView.setVisibility(View.VISIBLE);
		headTextView.setText(R.string.new_message);
	}

	/**
	 * Returns true until setTipShown has stored false under this key, so true means the flag has
	 * not yet been recorded.
	 */
	private boolean isTipShown() {

		SharedPreferences sharedPreferences = getSharedPreferences(
				"belrino_share_pref",
				0);
		return sharedPreferences.getBoolean(
				"share_preference_key_is_tip_shown", true);
	}

	private void setTipShown() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"belrino_share_pref",
				0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("share_preference_key_is_tip_shown", false);
			editor.commit();
		}

	}

	/**
	 * Returns without posting anything when the remote number is empty, so the label keeps its
	 * current state. Otherwise it updates the label, hint and focus on the handler's thread.
	 */
	private void searchContactByNumber() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.debug("remote number = " + routeInfo.remoteNumber);
				if (TextUtils.isEmpty(routeInfo.remoteNumber)) {
					return;
				}
				contact = routeInfo.remoteNumber.contains("@") ? contactService
						.findContact(
								routeInfo.remoteNumber,
								ContactManager.ContactLookupMode.BY_EMAIL_GTALK)
						: contactService.findContact(routeInfo.remoteNumber,
								ContactManager.ContactLookupMode.BY_NUMBER);
				Logger.info("searched contact = " + contact);
				handler.post(new Runnable() {
					@Override
					public void run() {
						contactNameView.setVisibility(View.VISIBLE);
						if (contact != null) {
							// For a placeholder contact the formatted display name is shown only
							// while the number field is empty; otherwise the formatted remote
							// number is shown.
							if (contact instanceof IDummyContact) {
								if (TextUtils.isEmpty(numberEditText.getText())) {
									contactNameView.setText(NumberUtils
											.formatName(contact
													.getDisplayName()));
								} else {
									contactNameView.setText(NumberUtils
											.formatNumber(routeInfo.remoteNumber));
								}
							} else {
								contactNameView.setText(contact.getDisplayName());
							}
						} else {
							contactNameView.setText(NumberUtils
									.formatNumber(routeInfo.remoteNumber));
						}
						updateHint();
						// For an XMPP_TO_NUMBER route the tip flag is written once, on the first
						// lookup that finds it unset.
						if (routeInfo.routeType != null
								&& routeInfo.routeType == CallManager.CallType.XMPP_TO_NUMBER
								&& isTipShown()) {
							setTipShown();
						}
						contentEditText.findFocus();
						contentEditText.requestFocus();
					}
				});
			}
		}).start();
	}

	/**
	 * Called with a saved image URI. The preview closes only when a route is resolved, even if the
	 * send itself fails.
	 */
	@Override
	public void onSave(Uri uri) {

		if (prepareRoute()) {
			if (messageSender
					.send(routeInfo.localNumber,
							routeInfo.remoteNumber,
							routeInfo.routeType,
							MessageContent.IdGenerator.fromImage(uri))) {
				startChat();
			}
			photoPreviewView .hide();
		}
	
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_contact_find:
			Analytics.logPlainEvent("NewChat_AddContact");
			Logger.debugWithTag("ihsflurry","NewChat_AddContact = ");
			Intent intent = new Intent(this, MsgContactListActivity.class);
			Bundle bundle = new Bundle();
			String content = contentEditText.getText().toString();
			if (null != content) {
				bundle.putString("content", content);
			}
			bundle.putString("sms", "sms");
			bundle.putString("father_activity",
					SendMessageActivity.class.getSimpleName());
			intent.putExtras(bundle);
			// Android treats a negative request code as a launch that returns no onActivityResult.
			startActivityForResult(intent, -1);
			break;

		case R.id.iv_public_header_back:
			Map<String,String> map = new HashMap<String,String>();
            map.put("From", "UI");
			Analytics.logEvent("NewChat_BackButton_Clicked", map);
			Logger.debugWithTag("ihsflurry","NewChat_BackButton_Clicked = " + map.toString());
			ActivityExitHelper.exit(this);
			break;

		case R.id.bt_sms_send:
			// Focus moves to the body before sending, which also triggers the focus listener that
			// prepares the sender.
			contentEditText.findFocus();
			contentEditText.requestFocus();
			sendMessage();
			break;
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents without extras are ignored, so the current recipient survives them.
		if (intent.getExtras() != null) {
			setIntent(intent);
			updateUiFromIntent();
		}
	}

	/**
	 * Reformats the whole number field on each user edit with a libphonenumber as-you-type
	 * formatter. A manual change that adds or removes a separator turns formatting off until the
	 * field is emptied.
	 */
	private class NumberTextWatcher implements TextWatcher {

		/**
		 * Set while this watcher writes into the Editable itself, so that its own replace is not
		 * formatted again.
		 */
		private boolean suppressChanges = false;
		/**
		 * True once the user edits a separator; no formatting is done until the text becomes
		 * empty.
		 */
		private boolean formatting;
		private AsYouTypeFormatter formatter;

		public NumberTextWatcher(String country) {
			super();
			if (null == country) {
				throw new IllegalArgumentException();
			}
			formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(country);
		}

		/**
		 * Feeds one character to the formatter and remembers its output position when it is the
		 * digit at the cursor.
		 */
		private String formatChar(char c, boolean lastdigit) {
			if (lastdigit) {
				return formatter.inputDigitAndRememberPosition(c);
			} else {
				return formatter.inputDigit(c);
			}
		}

		/**
		 * Each non-separator character is held back one step, so lastdigit marks the held
		 * character at or just before the cursor. Example: "1234" with the cursor at 2 gives
		 * selected 1, so '2' is fed with its position remembered. Returns null when the text has
		 * no non-separators.
		 */
		private String formatSequence(CharSequence text, int cursor) {
			final int len = text.length();
			final int selected = cursor - 1;
			String formatted = null;
			boolean lastdigit = false;
			char digit = 0;

			formatter.clear();
			for (int i = 0; i < len; i++) {
				char c = text.charAt(i);
				if (PhoneNumberUtils.isNonSeparator(c)) {
					if (digit != 0) {
						formatted = formatChar(digit, lastdigit);
						lastdigit = false;
					}
					digit = c;
				}
				if (i == selected) {
					lastdigit = true;
				}
			}
			if (digit != 0) {
				formatted = formatChar(digit, lastdigit);
			}
			return formatted;
		}

		private void reset() {
			formatting = true;
			formatter.clear();
		}

		// True if the given range contains a separator character
		private boolean hasSeparator(CharSequence text, int start, int count) {
			for (int i = start; i < start + count; i++) {
				char c = text.charAt(i);
				if (!PhoneNumberUtils.isNonSeparator(c)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public synchronized void afterTextChanged(Editable text) {
			if (formatting) {
				// Stays set until an edit leaves the field empty, which turns formatting back on.
				formatting = text.length() != 0;
			} else if (!suppressChanges) {
				String formatted = formatSequence(text,
						Selection.getSelectionEnd(text));
				if (formatted != null) {
					// Read before the replace, because the replace changes the text the position
					// refers to.
					int index = formatter.getRememberedPosition();
					suppressChanges = true;
					text.replace(0, text.length(), formatted, 0,
							formatted.length());
					// The remembered cursor is applied only when the Editable holds exactly the
					// formatted string after the replace.
					if (formatted.equals(text.toString())) {
						Selection.setSelection(text, index);
					}
					suppressChanges = false;
				}
				if (!TextUtils.isEmpty(text)) {
					// A single character is not taken as a recipient. Example: "5" gives null,
					// "55" gives "55".
					routeInfo.remoteNumber = text.toString().length() > 1 ? text
							.toString() : null;
					// Typing while a recipient label is shown drops that recipient and contact,
					// even though the remote number was set just above.
					if (contactNameView.getVisibility() == View.VISIBLE && numberEditText.hasFocus()) {
						contactNameView.setText("");
						contactNameView.setVisibility(View.GONE);
		        		contact = null;
		        		routeInfo.remoteNumber = null;
		        		contentEditText.setHint("");
					}
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Checks the characters about to be replaced, so deleting a separator by hand turns
			// formatting off.
			if (!suppressChanges && !formatting && count > 0
					&& hasSeparator(s, start, count))
				reset();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Checks the characters just inserted, so typing a separator by hand turns formatting
			// off.
			if (!suppressChanges && !formatting && count > 0
					&& hasSeparator(s, start, count))
				reset();
		}
	}

}
