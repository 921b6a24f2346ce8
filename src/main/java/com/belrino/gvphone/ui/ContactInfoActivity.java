/*
 * Shows one contact's detail screen. The base activity's findViews, loadData and bindListeners
 * overrides bind the views, read the intent extras and query the local all_contacts table. That
 * table decides which section is filled: phone and email rows, a gtalk row, or a single unknown
 * number. Separate listener classes read and write this activity's package-visible fields, such as
 * the number tagged on the menu buttons, contactName, avatarPath, listType and menuShown. A menu
 * panel slides in over a touch cover and is hidden by hideMenu, the back key or a touch on the
 * cover. onResume registers the receiver built in loadContactData, and onDestroy unregisters it
 * and restores the screen name recorded on resume.
 */
package com.belrino.gvphone.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.apps.framework.sub.AppFrameworkTemplate;
import com.tormerio.chatlib.Data.Global;
import com.tormerio.chatlib.domain.StatusInfo;
import com.tormerio.session.HSObservable;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.R;
import com.belrino.gvphone.callstaff.CallLauncher;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.DebugLog;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PhoneNumberHelper;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.common.RemoteSettings;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.contacts.CallControlBase;
import com.belrino.gvphone.contacts.ContactsHelper;
import com.belrino.gvphone.contacts.MessageUtils;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.model.ActivityName;
import com.belrino.gvphone.ui.adapter.CallInfoAdapter;
import com.belrino.gvphone.view.AutoGrayImageView;
import com.belrino.gvphone.view.ColorMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactInfoActivity extends BaseActivity {

	/**
	 * Full-screen cover shown together with menuPanel; touching it hides the menu through
	 * ContactInfoCoverTouchListener.
	 */
	View clickCover;
    View menuPanel;
	/**
	 * Set true by the gtalk row listener when it opens the menu; onKeyUp uses it to decide whether
	 * back closes the menu or the screen.
	 */
	boolean menuShown;
	private ImageView headView;
	private TextView nameView;
	ListView numberList;
	ListView googleList;
	private ListView emailList;
	ListView callLogList;
	private TextView unknownNumberView;
	private AutoGrayImageView inviteButton;
	private TextView inviteStatusView;
	ImageView favoriteButton;
	View callButton, messageButton;
	private View backButton;
	ContactPhoneAdapter numberAdapter;
	ContactEmailAdapter emailAdapter;
	ContactGtalkAdapter googleAdapter;
	CallInfoAdapter callLogAdapter;
	private View googleItem, phoneItem, emailItem, unknownItem;
	Animation slideAnimation;
	/**
	 * -1 means no contact. It stays -1 when the intent has no extras, and it is saved and restored
	 * with the instance state.
	 */
	private long contactId = -1;
	/**
	 * Number of phone rows for a type-2 contact. The update receiver refreshes numberAdapter only
	 * when this is above zero, because the adapter is created only then.
	 */
	int phoneCount;
	String inviteContent;
	/**
	 * From the thread_id extra; the update receiver refreshes call logs only while this is
	 * non-null.
	 */
	String threadId;
	String contactName;
	/**
	 * Becomes 1 after a type-3 (gtalk) contact loads and 2 after a type-2 contact loads, and stays
	 * 0 otherwise; the update receiver picks the list to refresh from it.
	 */
	int listType;
	private BroadcastReceiver statusReceiver;
	/**
	 * Read from the avatar preference and passed along to invites and new conversations.
	 */
	String avatarPath;
	/**
	 * Holds GVoiceSettings.activeCall as it was when onResume ran, so onDestroy can write it back.
	 */
	ActivityName previousSource;

	private void initTitleBar() {

		findViewById(R.id.iv_status).setVisibility(View.INVISIBLE);
		findViewById(R.id.iv_title).setVisibility(View.GONE);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(R.string.Info);
	}

	/**
	 * Reads the contact's row from all_contacts and fills the section matching contact_type. Type
	 * 2 queries the system contacts provider by related_id for phones and emails, type 3 reads a
	 * gmail_contacts row and its status, and any other type shows one number. The update receiver
	 * is created even when contactId is -1 or no row is found.
	 */
	private void loadContactData() {

		if (contactId != -1) {
			// contactId is a long, so concatenating it into the selection yields a plain number.
			Cursor contactCursor = StatusConstants.dbHelper.query(
					"all_contacts", null,
					BaseColumns._ID + "=" + contactId, null, null, null, null);
			if (contactCursor.moveToFirst()) {
				String displayName = contactCursor.getString(contactCursor
						.getColumnIndex("display_name"));
				int contactType = contactCursor.getInt(contactCursor
						.getColumnIndex("contact_type"));
				// related_id keys into the second store: the system contact id for type 2, a
				// gmail_contacts _ID for type 3.
				String relatedId = contactCursor
						.getString(contactCursor
								.getColumnIndex("related_id"));

				if (displayName != null) {
					nameView.setText(displayName);
					contactName = displayName;
				}

				if (contactType == 2) {
					boolean showPhoneOrEmail = false;
					listType = 2;

					// Selects by Data.CONTACT_ID and the Phone MIME type, giving one row per
					// number with its type and label.
					Cursor phoneCursor = this.getContentResolver()
							.query(ContactsContract.Data.CONTENT_URI,
									new String[] { Data._ID, Phone.NUMBER,
											Phone.TYPE, Phone.LABEL },
									Data.CONTACT_ID
											+ "=?"
											+ " AND "
											+ Data.MIMETYPE
											+ "='"
											+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
											+ "'", new String[] { relatedId },
									null);

					phoneCount = phoneCursor.getCount();

					if (phoneCount > 0) {
						numberAdapter = new ContactPhoneAdapter(
								ContactInfoActivity.this,
								ContactInfoActivity.this, phoneCursor);
						numberList.setAdapter(numberAdapter);
						CommonUtils.fitListViewHeight(numberList);
						phoneItem.setVisibility(View.VISIBLE);
						showPhoneOrEmail = true;
					}

					// Same filter with the Email MIME type instead.
					Cursor emailCursor = this
							.getContentResolver()
							.query(ContactsContract.Data.CONTENT_URI,
									new String[] { Data._ID, Email.DATA,
											Email.TYPE },
									Data.CONTACT_ID
											+ "=?"
											+ " AND "
											+ Data.MIMETYPE
											+ "="
											+ "'"
											+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
											+ "'",
									new String[] { relatedId }, null);

					// Only the first email row's value is checked; when it is non-empty the
					// adapter shows the whole cursor.
					if (emailCursor.moveToFirst()) {
						String email_code = emailCursor
								.getString(emailCursor.getColumnIndex(Email.DATA));
						HSLog.i("voiceapp","email_code:"+email_code+"==");
						if (!TextUtils.isEmpty(email_code)) {
							emailAdapter = new ContactEmailAdapter(
									ContactInfoActivity.this,
									ContactInfoActivity.this, emailCursor);
							emailList.setAdapter(emailAdapter);
							CommonUtils.fitListViewHeight(emailList);
							emailItem.setVisibility(View.VISIBLE);
							showPhoneOrEmail = true;
							// When opened with an init_add or sms extra, the email section is
							// hidden again even though emails exist.
							Bundle bundle = getIntent().getExtras();
							if (bundle != null) {
								String sms = bundle.getString("init_add");
								String invitation = bundle.getString("sms");
								if (null != sms || null != invitation) {// init add friends
									emailItem.setVisibility(View.GONE);
								}
							}
						} else {
							emailItem.setVisibility(View.GONE);
						}

					}

					// The empty notice appears when there were no phones and no non-empty first
					// email.
					if (!showPhoneOrEmail) {
						findViewById(R.id.tv_list_empty).setVisibility(
								View.VISIBLE);
					}
				} else if (contactType == 3) {

					// For a contact that passes isMonkeyUserById, the status text replaces the
					// invite button.
					if (ContactsHelper.isMonkeyUserById(contactId)) {
						inviteButton.setVisibility(View.INVISIBLE);
						inviteStatusView.setVisibility(View.VISIBLE);
					}

					Cursor gtalkCursor = StatusConstants.dbHelper.query(
							"gmail_contacts", null,
							BaseColumns._ID + "=" + relatedId, null, null,
							null, null);
					if (gtalkCursor.moveToFirst()) {
						String address = gtalkCursor.getString(gtalkCursor
								.getColumnIndex("bare_jid"));

						// Global.statusMap is keyed by bare_jid; a missing entry or null mood
						// leaves the status text unchanged.
						StatusInfo status = Global.statusMap.get(address);
						if (null != status) {
							String mood = status.getMood();
							if (null != mood) {
								inviteStatusView.setText(mood);
							}
						}
					}
					// The adapter is built even when moveToFirst failed, so an empty cursor gives
					// an empty list.
					googleAdapter = new ContactGtalkAdapter(
							ContactInfoActivity.this, ContactInfoActivity.this,
							gtalkCursor);
					googleList.setAdapter(googleAdapter);
					listType = 1;
					CommonUtils.fitListViewHeight(googleList);
					phoneItem.setVisibility(View.GONE);
					emailItem.setVisibility(View.GONE);
					googleItem.setVisibility(View.VISIBLE);
					// INVISIBLE rather than GONE, so the unknown section still takes its layout
					// space.
					unknownItem.setVisibility(View.INVISIBLE);
				}
				else {// unknowmNumber
					phoneItem.setVisibility(View.GONE);
					googleItem.setVisibility(View.GONE);
					emailItem.setVisibility(View.GONE);
					unknownItem.setVisibility(View.VISIBLE);
					nameView.setText(displayName);

					String[] numbers = MessageUtils.getContactNumbers(contactId);
					String unknownNumber;
					if (numbers != null && numbers.length > 0) {

						unknownNumber = ContactsHelper
								.getContactedNumber(numbers[0]);
						DebugLog.w("voiceapp", "contactinfo nuknownNumber="
								+ unknownNumber);
						if (unknownNumber != null) {
							unknownNumberView
									.setText(PhoneNumberHelper
											.formatNumber(unknownNumber));
						} else {
							unknownNumberView.setText(displayName);
						}
					} else {
						unknownNumberView.setText(displayName);
					}
					// Tapping this number opens the call, message and favorite menu in onClick.
					unknownNumberView.setOnClickListener(this);
				}
			}

			contactCursor.close();
		}

		// Must exist before onResume registers it; onDestroy unregisters it.
		statusReceiver = new ContactInfoUpdateReceiver(this);
	}

	/**
	 * Called before the call, message and favorite actions and on a cover touch; clearing
	 * menuShown makes the next back key finish the screen.
	 */
	final void hideMenu() {
		clickCover.setVisibility(View.INVISIBLE);
		menuPanel.setVisibility(View.INVISIBLE);
		menuShown = false;
	}
	
	/**
	 * Offers the favorite actions for the number tagged on favoriteButton. With no favorites row
	 * it offers Voice Call, Messages and Cancel. With one row it offers Messages for type 1 or
	 * Voice Call for type 2. With two or more rows, or any other type, no dialog appears.
	 */
	final void showFavoriteDialog(){
		Bundle bundle = getIntent().getExtras();
		// The tag must be set first, for example by the gtalk row listener; onClick calls this
		// only when the tag is non-empty.
		final String myNumber = (String) favoriteButton.getTag();
		Cursor cursor = StatusConstants.dbHelper.query(
				"favorites", new String[] { "type" },
				"number =? ", new String[] { myNumber }, null, null, null);
		if (cursor.moveToFirst()) {
			int count = cursor.getCount();
			int i = 0;
			if (count == 1) {
				i = cursor.getInt(cursor
						.getColumnIndex("type"));
				switch (i) {
				case 1:
					AlertDialog.Builder builder1 = new AlertDialog.Builder(
							ContactInfoActivity.this);
					builder1.setTitle(R.string.addFavoritesmenu);
					builder1.setItems(
							new String[] {
									getString(R.string.Messages),
									getString(R.string.Cancel) },
							new ContactInfoMessageFavoriteListener(this, bundle, myNumber));
					AlertDialog dialog = builder1.create();
					dialogs.add(dialog);
					builder1.show();
					break;
				case 2:
					AlertDialog.Builder builder2 = new AlertDialog.Builder(
							ContactInfoActivity.this);
					builder2.setTitle(R.string.addFavoritesmenu);
					builder2.setItems(
							new String[] {
									getString(R.string.VoiceCall),
									getString(R.string.Cancel) },
							new ContactInfoCallFavoriteListener(this, bundle, myNumber));
					AlertDialog dialog1 = builder2.create();
					dialogs.add(dialog1);
					builder2.show();
					break;
				default:
					break;
				}
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(ContactInfoActivity.this);
			builder.setTitle(R.string.addFavoritesmenu);
			builder.setItems(new String[] { getString(R.string.VoiceCall),
					getString(R.string.Messages), getString(R.string.Cancel) },
					new ContactInfoFavoriteChoiceListener(this, bundle, myNumber));
			AlertDialog dialog = builder.create();
			dialogs.add(dialog);
			builder.show();
		}
		cursor.close();
	}
	
	
	
	/**
	 * Adds this activity to MyApplication.activities, binds the views, and reads contact_id and
	 * thread_id from the extras.
	 */
	@Override
	protected void findViews() {
		
		MyApplication.activities.add(this);
		inviteContent = RemoteSettings.invitationContentViaSms;

		headView = (ImageView) findViewById(R.id.gtalk_head);
		nameView = (TextView) findViewById(R.id.gtalk_name);
		avatarPath = new PrefsStore(ContactInfoActivity.this).getString("avatar");
		
		numberList = (ListView) findViewById(R.id.lv_contactinfo_number);
		googleList = (ListView) findViewById(R.id.lv_contactinfo_google);
		emailList = (ListView) findViewById(R.id.lv_contactinfo_email);
		callLogList = (ListView) findViewById(R.id.lv_contactinfo_calllogs);
		unknownNumberView = (TextView) findViewById(R.id.tv_unknown_number);
		googleItem = findViewById(R.id.tv_contact_item_google);
		phoneItem = findViewById(R.id.tv_contact_item_phone);
		emailItem = findViewById(R.id.tv_contact_item_email);
		unknownItem = findViewById(R.id.tv_contact_item_unknown);
		inviteButton = (AutoGrayImageView) findViewById(R.id.gtalk_invite);
		inviteButton.setColorMode(ColorMode.Color);
		inviteStatusView = (TextView) findViewById(R.id.tv_gtalk_invite);
		callButton = findViewById(R.id.iv_contact_call);
		messageButton = findViewById(R.id.iv_contact_message);
		favoriteButton = (ImageView) findViewById(R.id.iv_contact_favorites);
		menuPanel = findViewById(R.id.rl_hide_menu_1);
		menuPanel.setVisibility(View.INVISIBLE);
		// Moves the panel from 100 pixels below its place up to its place over 300 ms.
		slideAnimation = new TranslateAnimation(0.0f, 0.0f, 100.0f, 0.0f);
		slideAnimation.setDuration(300);
		backButton = findViewById(R.id.iv_back);
		initTitleBar();

		clickCover = findViewById(R.id.rl_click_cover);
		clickCover.setOnTouchListener(new ContactInfoCoverTouchListener(this));

		if (getIntent().getExtras() != null) {

			// If extras exist but lack contact_id, Bundle.getLong returns 0 rather than -1.
			contactId = getIntent().getExtras().getLong("contact_id");

			if (contactId != -1) {
				// loadContactData may later replace this name with the display_name from
				// all_contacts.
				nameView.setText(ContactsHelper.getDisplayNameById(contactId));
				Bitmap bitmap = ContactsHelper.getContactPhoto(contactId);
				if (bitmap != null) {
					headView.setImageBitmap(bitmap);
				} else {
					headView.setImageBitmap(null);
				}
			} else {
				headView.setImageBitmap(null);
				nameView.setText(R.string.noName);
			}

			threadId = getIntent().getStringExtra("thread_id");
		}

	}
	
	@Override
	protected void setLayout() {
		
		setContentView(R.layout.contact_info);
	}
	
	@Override
	protected void loadData() {
		
		loadContactData();
	}
	
	/**
	 * Buttons route to this activity's onClick; each list gets its own listener class that holds
	 * this activity.
	 */
	@Override
	protected void bindListeners() {
		
		backButton.setOnClickListener(this);
		inviteButton.setOnClickListener(this);
		callButton.setOnClickListener(this);
		messageButton.setOnClickListener(this);
		favoriteButton.setOnClickListener(this);

		googleList.setOnItemClickListener(new ContactInfoGtalkItemClickListener(this));

		emailList.setOnItemClickListener(new ContactInfoEmailItemClickListener(this));

		numberList.setOnItemClickListener(new ContactInfoPhoneItemClickListener(this));
	}
	
	@Override
	public void onClick(View v) {

		// The tag is the number a row listener stored on the button, or null; when it is empty,
		// the actions fall back to the unknown-number text.
		final String phoneNumber = (String) v.getTag();
		DebugLog.w("voiceapp", "contactinfo phoneNumber=" + phoneNumber);
		String source = getIntent().getStringExtra("from");
		switch (v.getId()) {
		case R.id.iv_back:// back
			finish();
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			break;
		case R.id.tv_unknown_number:
			// With no tagged number the star is disabled, since showFavoriteDialog needs one.
			if (TextUtils.isEmpty(phoneNumber)) {
				favoriteButton.setClickable(false);
				favoriteButton
						.setBackgroundResource(R.drawable.monkey_android_main_btn_star_disable);
			}
			clickCover.setVisibility(View.VISIBLE);
			menuPanel.setVisibility(View.VISIBLE);
			menuPanel.setAnimation(slideAnimation);
			menuPanel.startAnimation(slideAnimation);
			break;
		case R.id.iv_contact_call:
			hideMenu();
			// A tagged number is dialled with the source Contacts. Otherwise the unknown-number
			// view's text is dialled with CalllogsInfo; that text may be a formatted number or the
			// display name.
			if (phoneNumber != null && !TextUtils.isEmpty(phoneNumber)) {
				CallLauncher.instance.call(phoneNumber);
				CallLauncher.instance.callFrom(ContactInfoActivity.this,
						"Contacts");
			} else {
				String uknownNumber = unknownNumberView.getText().toString();
				CallLauncher.instance.call(uknownNumber);
				CallLauncher.instance.callFrom(ContactInfoActivity.this,
						"CalllogsInfo");
			}
			break;
		case R.id.iv_contact_message: {
			hideMenu();
			String phone = null;
			if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) {

				phone = (String) unknownNumberView.getText();
				DebugLog.w("voiceapp", "contactinfo unknowmNumber=" + phone);
			} else {
				phone = phoneNumber;
			}
			// The conversation source is ContactInfo when there is no from extra, and CallLogInfo
			// otherwise.
			if (source == null) {
				MessageUtils.startConversation(this, phone, contactName,
						"ContactInfo", avatarPath);
			} else {
				MessageUtils.startConversation(this, phone, contactName,
						"CallLogInfo", avatarPath);
			}

			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}
			break;
		case R.id.iv_contact_favorites:
			hideMenu();
			if (!TextUtils.isEmpty(phoneNumber)) {
				showFavoriteDialog();
			}
			
			break;
		// Logs the invite event, then chooses a channel from the contact's addresses. Null uses
		// the number extra for an account invite. One address gets an account invite if it
		// contains @, or opens the SMS invite screen otherwise. Several addresses open a picker,
		// and zero does nothing.
		case R.id.gtalk_invite:
			
			Map<String, String> parameters = new HashMap<String, String>();
			if (source != null) {
				parameters.put("From", "CallLogs");
			}
			else {
				parameters.put("From", "ContactInfo");
			}
			HSAnalytics.sharedAnalytics().logEvent("Friends_Invitation_WillSent", parameters);
			HSLog.d("ihsflurry", "Friends_Invitation_WillSent = " + parameters.toString());
			

			List<String> invitees = ContactsHelper.getContactAddresses(
					contactId, true);
			if (invitees == null) {

				AccountUtils.sendInvite(getIntent().getExtras().getString(
						"number"), avatarPath);

			} else {
				int count = invitees.size();
				if (count == 0) {

				} else if (count == 1) {

					String number = invitees.get(0);
					if (number.contains("@")) {

						AccountUtils.sendInvite(number, avatarPath);

					} else {// invite via sms
						Intent intent = new Intent(this,
								SendMessageActivity.class);
						intent.putExtra("invite_content", inviteContent);
						intent.putExtra("contact_name", contactName);
						intent.putExtra("number", number);
						startActivity(intent);
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}

				} else {
					// The picker shows formatted numbers, while the listener gets the raw list;
					// the two match by index.
					String[] items = new String[count];
					int i = 0;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					for (String item : invitees) {

						items[i] = PhoneNumberHelper.formatNumber(item);
						i++;
					}
					builder.setTitle(R.string.invite_title).setItems(items,
							new ContactInfoInviteChoiceListener(this, invitees));
					AlertDialog dialog = builder.create();
					dialogs.add(dialog);
					builder.show();
				}
			}
			break;
		default:
			break;

		}

	}
	
	/**
	 * Adds the framework to HSObservable's observers. For the CallLogsInfo source it logs
	 * CallLogs_ContactInfo_Viewed, which onResume logs again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		HSObservable.getInstance().addObserver(AppFrameworkTemplate.sharedFramework());
		/** Analytics */
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String str = bundle.getString("from");
			HSLog.i("voiceapp", "from: " + str);
			if (str != null && str.equals("CallLogsInfo")) {
				HSAnalytics.sharedAnalytics().logEvent("CallLogs_ContactInfo_Viewed");
			}
		}
	}

	/**
	 * Restores the screen name saved in onResume, unregisters the receiver, and drops the
	 * contactData cache entry and this activity from the list.
	 */
	@Override
	protected void onDestroy() {
		GVoiceSettings.activeCall = previousSource;
		unregisterReceiver(statusReceiver);

		MyApplication.cache.remove("contactData");

		if (MyApplication.activities != null) {
			MyApplication.activities.remove(this);
		}

		super.onDestroy();
	}

	
	/**
	 * Returns true for every key release. Back closes an open menu first and otherwise finishes
	 * the screen.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (menuShown) {
				clickCover.setVisibility(View.INVISIBLE);
				menuPanel.setVisibility(View.INVISIBLE);
				menuShown = false;
			} else {
				finish();
			}
		}
		return true;
	}

	
	@Override
	protected void onPause() {
		super.onPause();
	}

	
	@Override
	protected void onRestart() {
		CommonUtils.initScreenMetrics();
		super.onRestart();
	}

	/**
	 * Restores the values written by onSaveInstanceState under the same keys.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		contactId = savedInstanceState.getLong("contact_id");
		threadId = savedInstanceState.getString("thread_id");
		super.onRestoreInstanceState(savedInstanceState);
	}

	
	/**
	 * Records this screen as GVoiceSettings.activeCall after keeping the old value. For the
	 * CallLogsInfo source it lists calllogs rows whose start_time lies between the start_time and
	 * end_time extras, newest first.
	 */
	@Override
	protected void onResume() {
		previousSource = GVoiceSettings.activeCall;
		GVoiceSettings.activeCall = ActivityName.ContactInfoActivity;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String str = bundle.getString("from");
			if (str != null && str.equals("CallLogsInfo")) {

				HSAnalytics.sharedAnalytics().logEvent("CallLogs_ContactInfo_Viewed");

				long endTime = bundle.getLong("end_time");
				long startTime = bundle.getLong("start_time");

				Cursor cursor = StatusConstants.dbHelper.query("calllogs", null,
						"start_time" + ">=? and "
								+ "start_time" + "<=?",
						new String[] { String.valueOf(startTime),
								String.valueOf(endTime) }, null, null,
						"start_time" + " desc");

				// Call logs are marked read only when at least one row is in range.
				if (cursor.moveToFirst()) {
					CallControlBase.markCallLogsRead();
				}

				callLogList.setVisibility(View.VISIBLE);
				findViewById(R.id.rl_contactinfo_calllogs).setVisibility(View.VISIBLE);

				callLogAdapter = new CallInfoAdapter(ContactInfoActivity.this, cursor);
				callLogList.setAdapter(callLogAdapter);
				CommonUtils.fitListViewHeight(callLogList);
			}

			// An isFromCalling extra equal to the string isFromCalling turns on autoAnswer.
			String isFromCalling = bundle.getString("isFromCalling");
			if (isFromCalling != null && isFromCalling.equals("isFromCalling")) {
				GVoiceSettings.autoAnswer = true;
			}
		}

		// Covers status, contact, favorites and call-log updates; the receiver acts on all of
		// these except favorites.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("status_change");
		intentFilter.addAction("com.belrino.gvphone.updatecontact");
		intentFilter.addAction("com.belrino.gvphone.updatefavorites");
		intentFilter.addAction("com.belrino.gvphone.updatecalllogs");
		registerReceiver(statusReceiver, intentFilter);
		super.onResume();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong("contact_id", contactId);
		outState.putString("thread_id", threadId);
		super.onSaveInstanceState(outState);
	}


}
