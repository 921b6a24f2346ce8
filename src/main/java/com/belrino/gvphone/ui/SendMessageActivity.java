/*
 * Composes and sends a new message from one screen that has a recipient field and a body field,
 * and keeps the send control enabled only while both fields hold text. Sending branches on the
 * address. Invite text from the launching intent goes to MessageUtils.sendInvite, an address
 * containing '@' goes out through MsgSender, and any other address is saved and sent as SMS
 * through MessageUtils. After a chat or SMS send, openThread looks up the conversation's thread ID
 * in the contacted_numbers table and, only if it finds one, opens ReplySmsActivity and closes this
 * screen. The fields number, content, inviteContent and avatar are filled from the intent and
 * preferences when the screen is built, and the send click handler reads them.
 */
package com.belrino.gvphone.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.apps.framework.sub.AppFrameworkTemplate;
import com.tormerio.chatlib.MeStatus;
import com.tormerio.chatlib.MsgSender;
import com.tormerio.session.HSObservable;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.DebugLog;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PhoneNumberHelper;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.common.RemoteSettings;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.contacts.AlertHelper;
import com.belrino.gvphone.contacts.ContactsHelper;
import com.belrino.gvphone.contacts.MessageUtils;
import com.belrino.gvphone.contacts.PhoneNumberIds;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.model.ActivityName;
import com.belrino.gvphone.model.Counter;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * New-conversation screen that adds itself to MyApplication.activityList while it exists and logs
 * analytics events for viewing, adding a contact, sending and going back.
 */
public class SendMessageActivity extends BaseActivity {

    InputMethodManager inputMethodManager;
    ImageView imageLine1;
    ImageView imageLine2;
    View sendView;
    EditText numberEditText;
    EditText contentEditText;
    private View contactFindView;
    private ImageView smsTypeSelectView;
    /**
     * Account key read from preferences under "avatar"; it is passed to AccountUtils and
     * MessageUtils to pick the sending account for SMS.
     */
    String avatar;

    /**
     * Recipient address from the launching intent; when set it takes precedence over the recipient
     * field, which may be showing a contact name instead of an address.
     */
    String number = null;
    String content = null;
    /**
     * Non-null only when the intent carried invite text; it routes the send click to
     * MessageUtils.sendInvite instead of the chat or SMS branches.
     */
    String inviteContent = null;
    Context context;
    private PrefsStore preferenceHelper;
    private String settingsKey;
    private AdView adView = null;    
    // Set after the first back key-up; later back key-ups are logged
    private boolean hardwareBackPending = false;

    /**
     * Treats the contact_id stored in contacted_numbers for the address as the thread ID and, only
     * when such a row exists, starts ReplySmsActivity with number, dialog and thread_id, then
     * finishes this activity; with no match nothing opens and this screen stays.
     */
    void openThread(String number, String dialog) {
        Intent intent = new Intent(context, ReplySmsActivity.class);
        intent.putExtra("number", number);
        long threadId = -1;

        /*
         * Look up the thread ID for the address; addresses with '@' are chat
         * accounts, others are phone numbers
         */
        if (!number.contains("@")) {
            // A phone number may be stored either as typed or in normalized form, so the query
            // matches both the raw text and the normalizeNumber result.
            String phoneNumber = PhoneNumberIds.normalizeNumber(number);
            Cursor c = StatusConstants.dbHelper.query("contacted_numbers", null,
                    "contacted_number=? or contacted_number=?", new String[] {
                            number, phoneNumber }, null, null, null);
            // Only the first matching row is used.
            if (c.moveToFirst()) {
                threadId = c.getLong(c.getColumnIndex("contact_id"));
            }
            c.close();
        } else {

            // Chat addresses are matched only exactly as given, without normalizing.
            Cursor c = StatusConstants.dbHelper.query("contacted_numbers", null,
                    "contacted_number=? ", new String[] { number }, null, null,
                    null);
            if (c.moveToFirst()) {
                threadId = c.getLong(c.getColumnIndex("contact_id"));
            }
            c.close();
            Cursor cursor = StatusConstants.dbHelper.query("messages", null,
                    "number=?", new String[] { number }, null, null, null);
            // This condition holds when this address has at most one stored message, or when the
            // query returned no cursor.
            if (cursor == null || cursor.getCount() <= 1) {
                intent.putExtra("dialog", true);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        intent.putExtra("dialog", dialog);
        // -1 is the not-found value set above, so the thread opens only after a successful lookup.
        if (threadId != -1) {

            intent.putExtra("thread_id", threadId);
            context.startActivity(intent);
            finish();
        }
    }

    /**
     * Turns the shared title bar into a plain "new message" title whose back icon is routed to
     * this activity's onClick.
     */
    private void initTitleBar() {
        TextView titleView = (TextView) this.findViewById(R.id.tv_title);
        findViewById(R.id.iv_status).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_title).setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.new_message);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    /**
     * Looks up the views and pre-fills the form from the intent extras. With a number it focuses
     * the body, without one it may pre-fill a prefix, and with no extras at all it brings up the
     * keyboard for the number.
     */
    @Override
    protected void findViews() {
        inputMethodManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imageLine1 = (ImageView) this.findViewById(R.id.iv_line1);
        imageLine2 = (ImageView) this.findViewById(R.id.iv_line2);
        // The activity is added here and removed in onDestroy, so the shared list holds this
        // screen only while it is alive.
        if ((MyApplication.activityList != null)) {
            MyApplication.activityList.add(SendMessageActivity.this);
        }
        this.sendView = this.findViewById(R.id.rl_send_msg);
        // Send starts disabled; only the text watchers and the invite path below enable it.
        this.sendView.setEnabled(false);
        this.numberEditText = (EditText) this.findViewById(R.id.et_sms_number);
        this.numberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        this.contentEditText = (EditText) this
                .findViewById(R.id.et_sms_content);
        this.smsTypeSelectView = (ImageView) this
                .findViewById(R.id.iv_sms_type_select);

        this.contactFindView = this.findViewById(R.id.iv_contact_find);

        if ((getIntent().getExtras()) != null) {
            number = getIntent().getExtras().getString("number");
            content = getIntent().getExtras().getString("content");
            /*
             * Text of an invitation, when the user is inviting a contact.
             */
            inviteContent = getIntent().getExtras().getString("invite_content");
            Log.i("invite_content","invite_content : "+inviteContent);
            String contactName = getIntent().getExtras().getString(
                    "contact_name");
            // The field shows the contact name when one was passed, otherwise the number formatted
            // as you type; the raw number is also kept as the view's tag.
            if (number != null) {
                Log.i("number","number = "+number);
                if (contactName != null) {
                    this.numberEditText.setText(contactName);
                } else {
                    this.numberEditText.setText(PhoneNumberHelper.formatAsYouType(number));
                }
                this.numberEditText.setTag(number);
                if (content != null) {
                    this.contentEditText.setText(content);
                }
                // Invite text replaces any passed content and enables send straight away, so an
                // invite can go out without the user typing anything.
                if(inviteContent != null) {
                    this.sendView.setEnabled(true);
                    this.sendView.setClickable(true);
                    this.sendView.setFocusable(true);
                    this.contentEditText.setText(inviteContent);
                }
                // Focus moves to the body because the recipient is already known.
                this.numberEditText.clearFocus();
                this.contentEditText.findFocus();
                this.contentEditText.requestFocus();
                imageLine2
                        .setBackgroundResource(R.drawable.monkey_android_newmessage_to_click);
                imageLine1
                        .setBackgroundResource(R.drawable.monkey_android_newmessage_to);

                // Shrinks a filled recipient field to wrap its text. Left, top, right and bottom
                // margins come from lastNotifyId: 1 gives 40,5,100,5, 2 gives 60,8,100,3 and 3
                // gives 80,8,100,3. Any other value leaves the margins at zero.
                if (this.numberEditText.getText().toString().length() != 0) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if (GVoiceSettings.lastNotifyId == 1) {
                        params.setMargins(40, 5, 100, 5);
                    } else if (GVoiceSettings.lastNotifyId == 2) {
                        params.setMargins(60, 8, 100, 3);
                    } else if (GVoiceSettings.lastNotifyId == 3) {
                        params.setMargins(80, 8, 100, 3);
                    }
                    this.numberEditText.setLayoutParams(params);
                    this.numberEditText
                            .setBackgroundResource(R.drawable.monkey_android_newmessage_content);
                }
            } else {
            	// With extras but no number, the field is pre-filled with "+1" and the cursor
            	// placed after it whenever isDefaultCountryCodeOne returns false.
            	if(!PhoneNumberHelper.isDefaultCountryCodeOne()) {
            		numberEditText.setText("+1");
            		numberEditText.setSelection("+1".length());
            	}
            }
        } else {

            // The keyboard for the number field is requested from a Timer task 300 ms later, not
            // immediately.
            Timer timer = new Timer();

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    inputMethodManager.showSoftInput(numberEditText, 0);
                    inputMethodManager.toggleSoftInput(
                            InputMethodManager.SHOW_IMPLICIT,
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }, 300);            
        }
        initTitleBar();
    }

    /**
     * Sets the send_sms layout, which must contain every view ID that findViews and initTitleBar
     * look up.
     */
    @Override
    protected void setLayout() {
        setContentView(R.layout.send_sms);
    }

    /**
     * Nothing to load; all data comes from the intent in findViews and from preferences in
     * onCreate.
     */
    @Override
    protected void loadData() {
    }

    /**
     * Wires the send click, the contact picker, the touch handlers that switch which field looks
     * active, and two text watchers that control whether send is enabled.
     */
    @Override
    protected void bindListeners() {
        this.sendView.setOnClickListener(new View.OnClickListener() {
           
          // Logs Message_Sent with MessageType fixed to "GTalk" and Mo+toMo+ set to Yes or No by
          // ContactsHelper.isMonkeyUser; it is called only on the '@' branch.
          private void logMessageSent(String tophoneNumber){
            
              Map<String, String> paramMap = new HashMap<String, String>();
              paramMap.put("MessageType", "GTalk");
              boolean isMomoToMomo = ContactsHelper
                      .isMonkeyUser(tophoneNumber);
              if (!isMomoToMomo) {
                  paramMap.put("Mo+toMo+", "No");
              } else {
                  paramMap.put("Mo+toMo+", "Yes");
              }
              HSAnalytics.sharedAnalytics().logEvent(
                      "Message_Sent", paramMap);
              HSLog.d("ihsflurry", "Message_Sent = "+ paramMap.toString());
        }

        @Override
            public void onClick(View v) {
            // The body is read at click time into the shared content field, replacing any content
            // that came from the intent.
            content = contentEditText.getText().toString();
            // Invite sends use the intent's number extra directly and close the screen without any
            // saving, sound or openThread.
            if (inviteContent != null) {
            String invitePhoeNumber = getIntent().getExtras().getString("number");
            DebugLog.w("belrino", "invite Number=" + invitePhoeNumber);
            MessageUtils.sendInvite(context, invitePhoeNumber, inviteContent);
            finish();
            } else {
                String phoneNumber = "";

            // A passed number wins because the field may be displaying a contact name rather than
            // an address.
            if (number != null) {
            phoneNumber = number;
            } else {
            phoneNumber = numberEditText.getText().toString();
            }

            // An empty or invalid address shows a toast and returns, so nothing is saved or sent.
            if (TextUtils.isEmpty(phoneNumber)
            || !PhoneNumberIds.isValidAddress(phoneNumber)) {
                CommonUtils.showToast(getResources().getString(R.string.invalid_number));
            return;
            }

            // While actually offline the user is asked to go online and the send is abandoned.
            if (MeStatus.isActualOffline()) {
            AlertHelper.showGoOnlineDialog(context, R.string.online_dialog);
            return;
                }
            
            // Stays null unless the '@' branch below picks "InvitedAlert"; it is handed to
            // openThread as the dialog extra.
            String dialogAction = null;
            if (phoneNumber.contains("@")) {
            // Show the invite alert unless an outgoing message was already sent today
            Cursor c = StatusConstants.dbHelper.query("messages", null,
            "number=? and is_outgoing=?", new String[] { phoneNumber, String.valueOf(1) }, null, null, null);
            // The query runs before this message is sent, so it is not counted. With no outgoing
            // rows the alert is chosen, and with exactly one row it is not. With three rows, the
            // alert is chosen only if the last row's timestamp is on a different day from now.
            if (c.moveToFirst()) {
                if(c.getCount() > 1) {
                    // The last row in cursor order supplies the timestamp that is compared with
                    // the current time.
                    c.moveToPosition(c.getCount() - 1);
                    long sendTime = c.getLong(c.getColumnIndex("timestamp"));
                    if(!ContactsHelper.isSameDay(System.currentTimeMillis(), sendTime)) {
                        dialogAction = "InvitedAlert";
                    }
                }
            } else {
                dialogAction = "InvitedAlert";
            }
            c.close();

            logMessageSent(phoneNumber);
            // The chat message is sent through MsgSender first, then a copy is saved with type 4.
            MsgSender messageSender = new MsgSender();
            messageSender.sendMessage(phoneNumber, content);
            MessageUtils.saveMessage(phoneNumber, content, avatar, 4);
            
            } else {                
                
                // SMS needs either an account for the avatar key or advanced level; otherwise the
                // setup dialog is shown and the click ends with nothing saved.
                if (AccountUtils.getAccount(avatar) == null && AccountUtils.getAccountLevel(avatar) != GVoiceSettings.levelAdvanced){
                        AlertHelper.showFreeMessageSetupDialog(context, avatar);                                                
                        return;
                }
                // Saving comes first and returns a Counter whose count is passed to sendSms; if
                // saveMessage returns null, no SMS is sent.
                Counter counter = MessageUtils.saveMessage(phoneNumber, content, avatar, 1);
                if (counter != null)
                    MessageUtils.sendSms(phoneNumber, content, avatar, counter.count);
                
            }
                            
                // Reached after either the chat or the SMS branch: plays sound 20, clears the
                // body, hides the keyboard and then opens the thread.
                MyApplication.getInstance(context).playSound(20);

                contentEditText.setText("");
                            
                inputMethodManager.hideSoftInputFromWindow(
                contentEditText.getWindowToken(), 0);
                // openThread finishes this activity only if a thread row is found; otherwise the
                // screen stays open with an empty body.
                openThread(phoneNumber, dialogAction);
            }
            }
        });

        this.contactFindView.setOnClickListener(this);

        // Touching the body highlights its underline and shrinks a filled recipient field using
        // the same lastNotifyId margins as findViews. Returning false lets the EditText still take
        // focus and place the cursor.
        this.contentEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imageLine2
                        .setBackgroundResource(R.drawable.monkey_android_newmessage_to_click);
                imageLine1
                        .setBackgroundResource(R.drawable.monkey_android_newmessage_to);
                if (numberEditText.getText().toString().length() != 0) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if (GVoiceSettings.lastNotifyId == 1) {
                        params.setMargins(40, 5, 100, 5);
                    } else if (GVoiceSettings.lastNotifyId == 2) {
                        params.setMargins(60, 8, 100, 3);
                    } else if (GVoiceSettings.lastNotifyId == 3) {
                        params.setMargins(80, 8, 100, 3);
                    }
                    numberEditText.setLayoutParams(params);
                    numberEditText
                            .setBackgroundResource(R.drawable.monkey_android_newmessage_content);
                }
                return false;
            }
        });

        // Touching the recipient highlights its underline and stretches the field to MATCH_PARENT
        // with a light background for editing. Returning false keeps the normal EditText touch
        // handling.
        this.numberEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imageLine1
                        .setBackgroundResource(R.drawable.monkey_android_newmessage_to_click);
                imageLine2
                        .setBackgroundResource(R.drawable.monkey_android_newmessage_to);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                if (GVoiceSettings.lastNotifyId == 1) {
                    params.setMargins(40, 5, 100, 3);
                } else if (GVoiceSettings.lastNotifyId == 2) {
                    params.setMargins(60, 8, 100, 3);
                } else if (GVoiceSettings.lastNotifyId == 3) {
                    params.setMargins(80, 8, 100, 3);
                }
                numberEditText.setLayoutParams(params);
                numberEditText
                        .setBackgroundResource(R.color.background_light);
                return false;
            }
        });

        // onTextChanged enables send unless nothing was inserted, before is not 1 and the
        // recipient is empty. afterTextChanged then sets the final state: enabled only when both
        // fields hold text. For example, typing "h" into the body with an empty recipient is
        // enabled by the first and disabled by the second.
        this.contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                HSLog.i("count", "start" + start + "before" + before + "count"
                        + count);
                if (count == 0 && before != 1
                        && numberEditText.getText().toString().length() == 0) {
                    sendView.setEnabled(false);
                    sendView.setClickable(false);
                    sendView.setFocusable(false);
                } else {
                    sendView.setEnabled(true);
                    sendView.setClickable(true);
                    sendView.setFocusable(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (contentEditText.getText().toString().length() != 0
                        && numberEditText.getText().toString().length() != 0) {
                    sendView.setClickable(true);
                    sendView.setFocusable(true);
                    sendView.setEnabled(true);
                } else {
                    sendView.setEnabled(false);
                    sendView.setClickable(false);
                    sendView.setFocusable(false);
                }
            }
        });

        // Applies the same enable rule as the body watcher and also reformats the typed number.
        this.numberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                HSLog.i("count", "start" + start + "before" + before + "count"
                        + count);

                if (count == 0 && before != 1
                        && numberEditText.getText().toString().length() == 0) {
                    sendView.setClickable(false);
                    sendView.setFocusable(false);
                    sendView.setEnabled(false);
                } else {
                    sendView.setClickable(true);
                    sendView.setFocusable(true);
                    sendView.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (contentEditText.getText().toString().length() != 0
                        && numberEditText.getText().toString().length() != 0) {
                    sendView.setClickable(true);
                    sendView.setFocusable(true);
                    sendView.setEnabled(true);
                } else {
                    sendView.setClickable(false);
                    sendView.setFocusable(false);
                    sendView.setEnabled(false);
                }
                // s.replace fires this watcher again; that nested pass replaces the text again
                // only if it still differs from the formatAsYouType result for it.
                if (!s.toString().equals(
                        PhoneNumberHelper.formatAsYouType(s.toString()))) {
                    s.replace(0, s.length(), PhoneNumberHelper.formatAsYouType(s.toString()));
                }
            }

        });
    }

    /**
     * Handles the contact-picker icon and the title bar back icon; any other view is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_contact_find:
        	HSAnalytics.sharedAnalytics().logEvent("NewChat_AddContact");
            HSLog.d("ihsflurry", "NewChat_AddContact = ");
            Intent intent = new Intent(this, ContactListActivity.class);
            Bundle bundle = new Bundle();
            String content = contentEditText.getText().toString();
            if (content != null) {
                bundle.putString("content", content);
            }
            
            bundle.putString("sms", "sms");
            intent.putExtras(bundle);
            // A negative request code means Android sends no result back to this activity. The
            // screen finishes right away, and the current body travels to the contact list
            // together with the "sms" marker.
            this.startActivityForResult(intent, -1);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
            break;

        // The title bar back is logged with From=UI, while the hardware key is logged in onKeyUp
        // with From=Hardware.
        case R.id.iv_back:
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("From", "UI");
            HSAnalytics.sharedAnalytics().logEvent(
                    "NewChat_BackButton_Clicked", paramMap);
            HSLog.d("ihsflurry", "NewChat_BackButton_Clicked = " + paramMap.toString());
            this.finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            break;

        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // context, preferenceHelper and avatar are set before super.onCreate, so they already hold
        // values for anything the superclass runs from it.
        settingsKey = RemoteSettings.messageSignatureContent;
        context = this;
        preferenceHelper = new PrefsStore(this);
        avatar = preferenceHelper.getString("avatar");
        super.onCreate(savedInstanceState);
        HSObservable.getInstance().addObserver(AppFrameworkTemplate.sharedFramework());

        Map<String, String> paramMap = new HashMap<String, String>();
        // The From key is added only when extras exist, and its value is null if the activityName
        // extra is absent.
        if(getIntent().getExtras()!=null){
            paramMap.put("From", getIntent().getExtras().getString("activityName"));
        }
        HSAnalytics.sharedAnalytics().logEvent("NewChat_Viewed", paramMap);
        HSLog.d("ihsflurry", "NewChat_Viewed = " + paramMap.toString());

    }

    /**
     * Removes the entry that findViews added to the shared activity list.
     */
    @Override
    protected void onDestroy() {
        HSLog.d("ihssession", "sedn mesage activity ondestroy entranced");
        if ((MyApplication.activityList != null)) {
            MyApplication.activityList.remove(SendMessageActivity.this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hardwareBackPending) {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("From", "Hardware");
                HSAnalytics.sharedAnalytics().logEvent(
                        "NewChat_BackButton_Clicked", paramMap);
                HSLog.d("ihsflurry", "NewChat_BackButton_Clicked = " + paramMap.toString());
            }
            hardwareBackPending = true;
        }

        // Every key-up, back included, still goes to super.onKeyUp, so the default back handling
        // is unchanged.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Screen metrics are recomputed when the activity comes back after being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        CommonUtils.initScreenMetrics();
    }

    /**
     * Sets GVoiceSettings.activeCall to this screen before super.onResume and sets pendingIndex to
     * 1 after it.
     */
    @Override
    protected void onResume() {
        GVoiceSettings.activeCall = ActivityName.SendMessageActivity;
        super.onResume();
        GVoiceSettings.pendingIndex = 1;
    }

}
