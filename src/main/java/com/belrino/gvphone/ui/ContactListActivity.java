/*
 * Displays the user's contacts from the local database in one of three modes, chosen by the shared
 * static GVoiceSettings.contactCount: 0 shows all contacts, 1 shows the account's gmail_contacts
 * rows ordered by presence, and 2 shows all_contacts rows with contact_type 2. selectContactType
 * queries the table for a mode, builds a fresh adapter and sets it on the list, while
 * filterContacts reruns the query with a LIKE match on display_name as the user types in the
 * search box. onResume picks between these two paths and registers a receiver; on a status or
 * contact-update broadcast the receiver posts message 0 to the handler, which queries again
 * without rebuilding the adapter. The cursor field is the one every query writes to, and onDestroy
 * closes it.
 */
package com.belrino.gvphone.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.apps.framework.sub.AppFrameworkTemplate;
import com.tormerio.chatlib.MeStatus;
import com.tormerio.session.HSObservable;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.contacts.AlertHelper;
import com.belrino.gvphone.contacts.GmailContactStore;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.model.ActivityName;
import com.belrino.gvphone.service.SuffixMatchReceiver;
import com.belrino.gvphone.ui.adapter.ContactsAdapter;
import com.belrino.gvphone.ui.adapter.PresenceAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactListActivity extends BaseActivity {
    
	private View backButton;
	ImageView selectButton;
	ImageView dropIcon;
	private ListView selectList;
	View selectShow;
	/**
	 * True while the contact-type drop-down panel is shown; toggleSelectPanel, selectContactType,
	 * the click cover's touch listener and the back key keep it in step with the panel's
	 * visibility.
	 */
	boolean selectOpen;
	ContactsAdapter contactsAdapter;
	PresenceAdapter presenceAdapter;
	ListView contactList;
	EditText searchText;
	ImageView searchBg;
	/**
	 * Set to the current activity in onCreate.
	 */
	static ContactListActivity instance;
	private BroadcastReceiver statusReceiver;
	InputMethodManager inputMethodManager;
	View clickCover;
	View deleteButton; 
	private TextView selectedText;
	private ImageView addContactButton;
	/**
	 * Account key read from prefs in onCreate; each query scopes its rows through
	 * AccountUtils.getAccountId(avatar, 1).
	 */
	String avatar;
	private PrefsStore prefs; 
	private RotateAnimation expandAnim;
	RotateAnimation collapseAnim;
	TextView emptyText;
	boolean searchActive;
	/**
	 * Kept so the watcher is added only once, even though onResume runs on every return to the
	 * screen.
	 */
	private TextWatcher searchWatcher;
	
	// Reloads the current contact list unless a search is active.
	Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Message 0 is the only case, posted by ContactListUpdateReceiver; the first visible
            // row is captured before the requery so the scroll spot can be restored afterwards.
            switch (msg.what) {
            case 0:
                int index = contactList.getFirstVisiblePosition();
                // Returns while the search box has text, so a broadcast does not replace filtered
                // results with the full list.
                if(!TextUtils.isEmpty(searchText.getText().toString()))
                    return;
                if(GVoiceSettings.contactCount == 1){ 
                    cursor = StatusConstants.dbHelper.query("gmail_contacts", null,
                                "account_id=?", new String[]{String.valueOf(AccountUtils.getAccountId(avatar, 1))}, null, null,
                                "is_pending ASC,presence_status DESC,display_name");
                    presenceAdapter.changeCursor(cursor);
                }
                else if(GVoiceSettings.contactCount == 0){
                     cursor = StatusConstants.dbHelper.query("all_contacts", null,
                              "account_id=? or contact_type=?", 
                              new String[]{String.valueOf(AccountUtils.getAccountId(avatar, 1)),
                              String.valueOf(2)}, null, null, "sort_key COLLATE LOCALIZED ASC");
                     contactsAdapter.changeCursor(cursor);
                }
                else if(GVoiceSettings.contactCount == 2){
                    // Mode 2 runs no new query here and passes the current cursor field back to
                    // the adapter.
                    contactsAdapter.changeCursor(cursor);
                }
                // The saved position is restored only for lists longer than 8 rows, the same
                // threshold onPause and selectContactType use.
                if(contactList.getCount() > 8)
                    contactList.setSelection(index);
                break;
            }
        }

	};
	

    /**
     * Most recent query result; each query below overwrites it, and onDestroy closes whatever it
     * holds last.
     */
    Cursor cursor = null;
    /**
     * First visible row saved in onPause, restored by selectContactType when it rebuilds the list.
     */
    private int listPosition = 0;
    
	@Override
	protected void findViews() {
		// Registers this activity in the application-wide list; onDestroy removes it again.
		if (MyApplication.activities != null) {
			MyApplication.activities.add(this);
		}

		addContactButton = (ImageView) findViewById(R.id.iv_add_contact);
		addContactButton.setOnClickListener(this);

		backButton = findViewById(R.id.iv_back_contact);
		selectButton = (ImageView) findViewById(R.id.rl_contact_select);
		selectList = (ListView) findViewById(R.id.lv_contact_select);
		selectShow = findViewById(R.id.rl_contact_select_show);

		selectedText = (TextView) findViewById(R.id.tv_contact_item);
		// Starts on label 0, but onResume calls selectContactType, which sets the label to the
		// current mode.
		selectedText.setText(GVoiceSettings.contactFilterLabels[0]);

		dropIcon = (ImageView) findViewById(R.id.iv_drop);
		searchBg = (ImageView) findViewById(R.id.iv_search_bg);
		clickCover = findViewById(R.id.rl_click_cover);

		searchText = (EditText) findViewById(R.id.et_search);

		searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean focus) {

				if (focus == true) {
					searchBg.setBackgroundResource(R.drawable.monkey_android_newmessage_to_click);
				} else {
					searchBg.setBackgroundResource(R.drawable.monkey_android_newmessage_to);
				}

			}
		});

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);// hide
																					// keyboard.
		deleteButton = findViewById(R.id.iv_input_delete);
		deleteButton.setVisibility(View.INVISIBLE);
		deleteButton.setOnClickListener(this);

		// The drop arrow turns 0 to 180 degrees about its own centre over 300 ms when the panel
		// opens; collapseAnim turns it back from 180 to 0.
		expandAnim = new RotateAnimation(0.0f, 180.0f,
				Animation.RELATIVE_TO_SELF, (float) 0.5,
				Animation.RELATIVE_TO_SELF, (float) 0.5);
		expandAnim.setDuration(300);

		collapseAnim = new RotateAnimation(180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, (float) 0.5,
				Animation.RELATIVE_TO_SELF, (float) 0.5);
		collapseAnim.setDuration(300);

		dropIcon.setAnimation(collapseAnim);

		contactList = (ListView) findViewById(R.id.lv_contact_list);
		emptyText = (TextView) findViewById(R.id.rl_noContact);

		// The list shows emptyText whenever its adapter has no rows; the text becomes "No
		// Results." once the user types a query.
		contactList.setEmptyView(emptyText);

		populateFilterList();

		// Any touch on the cover closes the panel and turns the arrow back; returning false leaves
		// the event unconsumed by this listener.
		clickCover.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				clickCover.setVisibility(View.INVISIBLE);
				selectShow.setVisibility(View.INVISIBLE);
				selectButton
						.setBackgroundResource(R.drawable.monkey_android_contact_button);
				dropIcon.startAnimation(collapseAnim);
				selectOpen = false;
				return false;
			}
		});
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.contact_list);
	}

	@Override
	protected void loadData() {
		// onResume makes the search box non-focusable, so this listener restores touch focus,
		// shows the keyboard and highlights the box on every touch. Analytics fire only on
		// ACTION_UP, tagged by mode: 0 gives AllContact, 1 gives GtalkContact, any other value
		// gives PhoneContact.
		searchText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_UP == event.getAction()) {
					Map<String, String> map = new HashMap<String, String>();
					if (GVoiceSettings.contactCount == 0) {
						map.put("ContactType", "AllContact");
					} else if (GVoiceSettings.contactCount == 1) {
						map.put("ContactType", "GtalkContact");
					} else {
						map.put("ContactType", "PhoneContact");
					}
					HSAnalytics.sharedAnalytics().logEvent("Contacts_Search_Clicked", map);
					HSLog.d("ihsflurry", "Contacts_Search_Clicked = "+map.toString());
				}
				searchText.setFocusableInTouchMode(true);
				searchText.requestFocus();
				searchText.setCursorVisible(true);
				inputMethodManager.showSoftInput(searchText, 0);
				inputMethodManager.toggleSoftInput(1, 1);
				searchBg.setBackgroundResource(R.drawable.monkey_android_newmessage_to_click);
				return false;
			}
		});

		// Created once here, registered in onResume for two actions and unregistered in onDestroy.
		statusReceiver = new ContactListUpdateReceiver(this);

	}
	
	/**
	 * Runs a substring search on display_name: the constraint is wrapped in percent signs and
	 * bound as a parameter, so typing "ann" matches "Joanna". The account id is put into the SQL
	 * text itself. When contactCount is not 0, 1 or 2, no query runs and the list keeps its data.
	 */
	private void filterContacts(CharSequence constraint) {
        if(GVoiceSettings.contactCount == 0){        	
        	// All-contacts mode keeps rows whose account_id is this account's id or 0.
        	String sql = "display_name like ? and account_id IN (" + AccountUtils.getAccountId(avatar, 1) + " , 0 )" ;
            cursor = StatusConstants.dbHelper.query("all_contacts", null,
                    sql , new String[]{"%" + constraint + "%"}, null, null,
                    "sort_key COLLATE LOCALIZED asc");
            contactsAdapter.changeCursor(cursor);
            contactsAdapter.notifyDataSetChanged();
        }
        else if(GVoiceSettings.contactCount == 1){
            String sql = "display_name like ? and account_id=" + AccountUtils.getAccountId(avatar, 1);
            cursor = StatusConstants.dbHelper.query("gmail_contacts", null,
                    sql, new String[]{"%" + constraint + "%"}, null, null, "is_pending ,presence_status DESC,display_name");
            presenceAdapter.changeCursor(cursor);
            presenceAdapter.notifyDataSetChanged(); 
        }
        else if(GVoiceSettings.contactCount == 2){
        	String sql = "display_name like ? and contact_type=2";
            cursor = StatusConstants.dbHelper.query("all_contacts", null,
                    sql , new String[]{"%" + constraint + "%"}, null, null, "sort_key COLLATE LOCALIZED asc");
            contactsAdapter.changeCursor(cursor);
            contactsAdapter.notifyDataSetChanged(); 
        }
    }
	
	/**
	 * One row per filter label under the key "contacts_name", bound to tv_status. A row's position
	 * equals its label index, and selectContactType uses that same number as the mode.
	 */
	private void populateFilterList(){
	    List<Map<String,String>> data = new ArrayList<Map<String,String>>();
	    for(int i=0;i<GVoiceSettings.contactFilterLabels.length;i++){
	        Map<String,String> item = new HashMap<String,String>();
	        item.put("contacts_name", GVoiceSettings.contactFilterLabels[i]);
	        data.add(item);
	    }	    
	    SimpleAdapter adapter = new SimpleAdapter(this.getApplicationContext(), data,R.layout.contact_select, new String[]{"contacts_name"}, new int[]{R.id.tv_status});
	    selectList.setAdapter(adapter);
	}
	
	private void toggleSelectPanel(){
	    if(!selectOpen){
            
            selectShow.setVisibility(View.VISIBLE);
            clickCover.setVisibility(View.VISIBLE);
            selectButton.setBackgroundResource(R.drawable.monkey_android_contact_button_highlight);
            
            //set start state and begin to animate.
            expandAnim.setFillAfter(true);
            this.dropIcon.setAnimation(expandAnim);
            this.dropIcon.startAnimation(expandAnim);
            
            selectOpen = true;
        }else{
            selectButton.setBackgroundResource(R.drawable.monkey_android_contact_button);
            selectShow.setVisibility(View.INVISIBLE);
            clickCover.setVisibility(View.INVISIBLE);
            this.dropIcon.startAnimation(collapseAnim);
            selectOpen = false;
        }
	}
	
	/**
	 * Takes a row index from the type panel, which doubles as the new mode. It swaps in a new
	 * adapter over a fresh query and then closes the panel. onResume calls it to reload the
	 * current mode, and so does the search watcher when the text is cleared. For example, choosing
	 * row 1 while in mode 0 logs CurrentContactType=AllContacts and
	 * ChosedContactType=GtalkContacts, sets contactCount to 1 and queries gmail_contacts.
	 */
	public void selectContactType(int position){	
	    selectedText.setText(GVoiceSettings.contactFilterLabels[position]);
	    Map<String,String> map = new HashMap<String,String>();
	    // CurrentContactType records the mode before the switch, because contactCount is only
	    // reassigned further down.
	    if (GVoiceSettings.contactCount == 0) {
            map.put("CurrentContactType", "AllContacts");
        } else if (GVoiceSettings.contactCount == 1) {
            map.put("CurrentContactType", "GtalkContacts");
        } else {
            map.put("CurrentContactType", "PhoneContacts");
        }
	    if(position == 0){
	        map.put("ChosedContactType", "AllContacts");
	        
	        // The change event is logged only when the mode really changes; reselecting the
	        // current mode, as onResume does, logs nothing.
	        if(GVoiceSettings.contactCount != 0){
                HSAnalytics.sharedAnalytics().logEvent("Contacts_ContactType_Changed", map);
                HSLog.d("ihsflurry", "Contacts_ContactType_Changed = "+map.toString());
            }
	        
			GVoiceSettings.contactCount = 0;
            cursor = StatusConstants.dbHelper.query("all_contacts", null,
                    "account_id=? or contact_type=?", 
                    new String[]{String.valueOf(AccountUtils.getAccountId(avatar, 1)),
                    String.valueOf(2)}, null, null, "sort_key COLLATE LOCALIZED ASC");
            // A new adapter is built and set on every switch, not changeCursor, because modes 0
            // and 2 use ContactsAdapter and mode 1 uses PresenceAdapter.
            contactsAdapter = new ContactsAdapter(this, cursor);
			contactList.setAdapter(contactsAdapter);
			if(contactList.getCount() > 8)
				contactList.setSelection(listPosition);
			
	    }else if(position == 1){
	        map.put("ChosedContactType", "GtalkContacts");
	        if(GVoiceSettings.contactCount != 1){
                HSAnalytics.sharedAnalytics().logEvent("Contacts_ContactType_Changed", map);
                HSLog.d("ihsflurry", "Contacts_ContactType_Changed = "+map.toString());
            }
			GVoiceSettings.contactCount = 1;
            HSLog.d("belrino", "accountId="+AccountUtils.getAccountId(avatar, 1)); 
            cursor = StatusConstants.dbHelper.query("gmail_contacts", null,
                    "account_id="+AccountUtils.getAccountId(avatar, 1), null, null, null,
                    "is_pending ASC,presence_status DESC,display_name");
            presenceAdapter = new PresenceAdapter(this, cursor);
			contactList.setAdapter(presenceAdapter);
			if(contactList.getCount() > 8)
				contactList.setSelection(listPosition);
	        
	    }else if(position == 2){
	        map.put("ChosedContactType", "PhoneContacts");
	        if(GVoiceSettings.contactCount != 2){
                HSAnalytics.sharedAnalytics().logEvent("Contacts_ContactType_Changed", map);
                HSLog.d("ihsflurry", "Contacts_ContactType_Changed = "+map.toString());
            } 
			GVoiceSettings.contactCount = 2;
            cursor = StatusConstants.dbHelper.query("all_contacts", null,
                    "contact_type=2", null, null, null, "sort_key COLLATE LOCALIZED ASC");
            contactsAdapter = new ContactsAdapter(this, cursor);
			contactList.setAdapter(contactsAdapter);
			if(contactList.getCount() > 8)
				contactList.setSelection(listPosition);
	    }
	    
	    // Runs for any position, even one outside 0 to 2: the panel closes, the arrow turns back
	    // and the search box gives up focus.
	    clickCover.setVisibility(View.INVISIBLE);
	    selectShow.setVisibility(View.INVISIBLE);
	    selectButton.setBackgroundResource(R.drawable.monkey_android_contact_button);
	    this.dropIcon.startAnimation(collapseAnim);
	    selectOpen = false;
		searchText.clearFocus();
	}
	
    @Override
    protected void bindListeners() {
    	ContactListItemClickListener contactListItemClickListener = new ContactListItemClickListener(this);
		selectButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		selectList.setOnItemClickListener(new ContactTypeItemClickListener(this));
    	
        contactList.setOnItemClickListener(contactListItemClickListener);

        // Any scroll state change while the search box has focus drops focus and hides the
        // keyboard.
        contactList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if (searchText.hasFocus()) {

                    searchText.clearFocus();
                    searchText.setCursorVisible(false);
                    inputMethodManager
                            .hideSoftInputFromWindow(searchText.getWindowToken(), 0); // hide
                                                                                      // keyboard.
                }

                switch (scrollState) {

                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                    // The shared vibrate flag is on while the list is idle and off during a fling;
                    // a touch scroll leaves it unchanged. Going idle also refreshes whichever
                    // adapter the current mode uses.
                    GVoiceSettings.vibrateEnabled = true;

                    if(GVoiceSettings.contactCount == 1){
                        presenceAdapter.notifyDataSetChanged();
                    }else if(GVoiceSettings.contactCount == 0){
                        contactsAdapter.notifyDataSetChanged();
                    }else if(GVoiceSettings.contactCount == 2){
                        contactsAdapter.notifyDataSetChanged();
                    }

                    break;

                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

                    GVoiceSettings.vibrateEnabled = false;

                	break;
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back_contact: {
		    Map<String,String> map = new HashMap<String,String>();
            map.put("From", "UI");
            HSAnalytics.sharedAnalytics().logEvent("Contacts_BackButton_Clicked", map);
            HSLog.d("ihsflurry", "Contacts_BackButton_Clicked = "+map.toString());
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
			break;

		// The panel always toggles; the click is not logged when the screen was opened with the
		// init_add extra.
		case R.id.rl_contact_select: {
			
			String initAdd = this.getIntent() == null ? null : this.getIntent().getExtras() == null ? null : this.getIntent().getExtras().getString("init_add");
			toggleSelectPanel();
			if(initAdd != null && initAdd.equals("init_add"))
				return;
			HSAnalytics.sharedAnalytics().logEvent("Contacts_ContactType_Clicked");
		}
			break;

		case R.id.iv_add_contact: {  
			
			HSAnalytics.sharedAnalytics().logEvent("Contacts_AddGtalkContactButton_Clicked");
			HSLog.d("contacts", "click now.......");
			// While offline, a go-online prompt is shown instead of the add dialog.
			if (MeStatus.isActualOffline()) {
				AlertHelper.showGoOnlineDialog(this, R.string.send_request);
				return;
			}

			HSAnalytics.sharedAnalytics().logEvent("Alerts_AddGtalkFriend_Viewed");
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);  
			alertDialog.setTitle(R.string.addfriend); 
			alertDialog.setIcon(android.R.drawable.arrow_down_float); 
			final EditText text = new EditText(this);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 300);

			text.setHint(R.string.inviteGmailHint);
			text.setSingleLine(true);
			text.setLayoutParams(layoutParams);
			alertDialog.setView(text); 
            inputMethodManager.showSoftInput(text, 1);
			// The positive slot carries the Cancel label and only dismisses; the negative slot
			// carries the OK label and performs the add.
			alertDialog.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							HSAnalytics.sharedAnalytics().logEvent("Alerts_AddGtalkFriend_Cancel");
							dialog.dismiss();
						}
			});
			alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							Map<String,String> map = new HashMap<String,String>();
							String friendName = text.getText().toString().toLowerCase().trim();
							if(!TextUtils.isEmpty(friendName) && !friendName.contains("@")) {
							    friendName += "@gmail.com";
							} 
							if(friendName.contains("@gmail.com")){
                                map.put("EmailType", "Gmail");
                            }else{
                                map.put("EmailType", "Other");
                            }
		                    HSAnalytics.sharedAnalytics().logEvent("Alerts_AddGtalkFriend_Add", map);
		                    HSLog.d("ihsflurry", "Alerts_AddGtalkFriend_Add = "+map.toString());

							
							if(!TextUtils.isEmpty(friendName)){
								GmailContactStore.addGtalkFriend(map, avatar,ContactListActivity.this, friendName);
								// This broadcast matches the action the receiver listens for, so
								// the handler then reloads the list.
								Intent intent = new Intent().setAction("com.belrino.gvphone.updatecontact");
								sendBroadcast(intent);
							}
						}
			});
			AlertDialog d = alertDialog.create();
			// Stored in the inherited dialogs list as well as shown.
			dialogs.add(d);
		    d.show();    
		} 
			break;
		case R.id.iv_input_delete: {
			// Setting empty text fires the search watcher, which reloads the unfiltered list
			// through selectContactType.
			searchText.setText("");
			deleteButton.setVisibility(View.INVISIBLE);
		}
			break;
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // avatar is read before super.onCreate runs, so it is already set for any code the base
        // class runs during creation.
        instance = this;
        prefs = new PrefsStore(this);
        avatar = prefs.getString("avatar");
        super.onCreate(savedInstanceState);
        
        HSObservable.getInstance().addObserver(AppFrameworkTemplate.sharedFramework());
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onResume; the last cursor is closed and the global image
        // cache emptied before the base teardown.
        unregisterReceiver(statusReceiver);
		if (MyApplication.activities != null) {
			MyApplication.activities.remove(this);
		}
		if(cursor != null)
		{
			cursor.close();
			cursor = null;
		}  
		expandAnim = null;
		collapseAnim = null;
		if(GVoiceSettings.imageCache != null)
	    	GVoiceSettings.imageCache.evictAll();
		super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
        
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is always reported as handled. With the panel open it only closes the panel;
        // otherwise it logs a hardware back and finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (selectOpen) {
                selectShow.setVisibility(View.INVISIBLE);
                selectButton
                        .setBackgroundResource(R.drawable.monkey_android_contact_button);
                selectOpen = false;
            } else {
                Map<String, String> map = new HashMap<String,String>();
                map.put("From", "Hardware");
                HSAnalytics.sharedAnalytics().logEvent("Contacts_BackButton_Clicked", map);
                HSLog.d("ihsflurry", "Contacts_BackButton_Clicked = "+map.toString());
                this.finish();
            }

            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    @Override 
    protected void onPause() { 
		// The scroll position is saved only for lists longer than 8 rows; shorter lists keep the
		// earlier value.
		if(contactList.getCount() > 8)
			listPosition = contactList.getFirstVisiblePosition();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() { 
        // Marks this screen as the active one in the shared settings.
        GVoiceSettings.activeCall = ActivityName.ContactListActivity;
        
        // Any of the isFromCalling, invite_gtalk, init_add or sms extras hides the add-contact
        // button; isFromCalling also turns on autoAnswer. Without extras the button is shown.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            String fromCalling = extras.getString("isFromCalling");
            if(fromCalling != null && fromCalling.equals("isFromCalling")){
                GVoiceSettings.autoAnswer = true;
                addContactButton.setVisibility(View.INVISIBLE);
            }
            
            String inviteGtalk = extras.getString("invite_gtalk");
            if(inviteGtalk != null && inviteGtalk.equals("invite_gtalk"))
            	addContactButton.setVisibility(View.INVISIBLE);
            
            String initAdd = extras.getString("init_add");
            if(initAdd != null && initAdd.equals("init_add"))
            	addContactButton.setVisibility(View.INVISIBLE);
            
            String sms = extras.getString("sms");
            if(sms != null && sms.equals("sms"))
            	addContactButton.setVisibility(View.INVISIBLE);
        } else {
            addContactButton.setVisibility(View.VISIBLE);
        }
 
        // Text that survives a pause is filtered again; otherwise the current mode is reloaded,
        // which also restores listPosition.
        String inputString = searchText.getText().toString();
        if (!TextUtils.isEmpty(inputString)) {
            filterContacts(inputString);
        }else {
			selectContactType(GVoiceSettings.contactCount);
        }

        contactList.setVisibility(View.VISIBLE);
        searchBg.setBackgroundResource(R.drawable.monkey_android_newmessage_to);

        if (searchWatcher == null) searchText.addTextChangedListener(searchWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // The list is hidden before each edit.
                contactList.setVisibility(View.INVISIBLE);

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Non-empty text filters the list and shows the clear button; empty text hides the
                // button and reloads the whole mode.
                if (!TextUtils.isEmpty(s)) {
                	emptyText.setText("No Results.");
                    filterContacts(s);
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.INVISIBLE);
					selectContactType(GVoiceSettings.contactCount);
                }

            }
        });
      
		searchText.clearFocus();
		// Taking focusability away keeps the box from grabbing focus and the keyboard on resume;
		// the touch listener from loadData restores it.
		searchText.setFocusable(false);
        
		// Both actions reach the receiver, which turns either into handler message 0.
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("status_change");
        intentFilter.addAction("com.belrino.gvphone.updatecontact");
        registerReceiver(statusReceiver,intentFilter);

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

	/**
	 * Static, with an explicit activity reference, so broadcasts can trigger the handler's reload.
	 */
	private static class ContactListUpdateReceiver extends SuffixMatchReceiver
	{
		final ContactListActivity activity;

		ContactListUpdateReceiver(ContactListActivity activity)
		{
			this.activity = activity;
		}

		@Override
		protected String getRequiredSuffix()
		{
			// Hands the superclass this activity's simple class name as the required suffix.
			return ContactListActivity.class.getSimpleName();
		}

		@Override
		protected void onMatchedReceive(Context context, Intent intent)
		{
			// Only posts message 0, so the reload runs later on the handler's thread rather than
			// inside the broadcast callback.
			if ((intent.getAction().equals("status_change")) || (intent.getAction().equals("com.belrino.gvphone.updatecontact")))
				this.activity.handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Maps a tap in the contact-type panel to selectContactType with the tapped row index.
	 */
	private static class ContactTypeItemClickListener
		implements AdapterView.OnItemClickListener
	{
		final ContactListActivity activity;

		ContactTypeItemClickListener(ContactListActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			this.activity.selectContactType(position);
			// If the search box still has focus afterwards, its text is cleared and the keyboard
			// hidden, so the new mode is shown unfiltered.
			if (this.activity.searchText.hasFocus())
			{
				this.activity.searchText.setText("");
				this.activity.searchText.clearFocus();
				this.activity.searchText.setCursorVisible(false);
				this.activity.inputMethodManager.hideSoftInputFromWindow(this.activity.searchText.getWindowToken(), 0);
			}
		}
	}
}
