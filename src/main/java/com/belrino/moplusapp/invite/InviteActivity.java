/*
 * Shows the contacts returned for the invite type given in the launching intent, lets the user
 * tick them, and sends invitations to the ticked ones. Contacts are held in a static list that
 * outlives any single activity instance. A parallel list of Boolean flags uses the same indexes,
 * and the adapter is given either that full pair or a filtered pair built from the search text.
 * loadContacts logs a view event and starts a background task whose result replaces both lists.
 * Pressing invite splits the ticked contacts into email and SMS entries, then sends email through
 * the contact manager on a worker thread, opens the device email app, or opens the SMS app.
 */
package com.belrino.moplusapp.invite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.config.ConfigUtils;
import com.tormerio.commons.utils.Logger;
import com.tormerio.contacts.api.Contacts.ContactItem;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.Account2.AccountType;
import com.belrino.tiger.api.ContactManager.ContactLookupMode;
import com.belrino.tiger.api.ContactManager.InviteEntry;
import com.belrino.tiger.api.ContactManager.InviteMode;
import com.belrino.tiger.api.GTalkAccount;
import com.belrino.tiger.api.GTalkAccount.AccountLevel;
import com.belrino.tiger.api.TigerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InviteActivity extends BaseActivity {

    private ContactAdapter adapter;
    private EditText searchEdit;
    private ImageView searchBg;
    private TextView selectAllButton;
    private TextView selectedNumText;
    private View deleteButton;
    private View inviteButton;
    private InputMethodManager inputMethodManager;
    /**
     * Static, so a list loaded by an earlier instance is shown at once in onCreate and suppresses
     * the loading dialog in onPreExecute until the fresh result arrives.
     */
    private static List<ContactItem> contacts;
    /**
     * Flag i belongs to contacts.get(i). Every path that replaces contacts rebuilds this list to
     * the same size, so index lookups stay aligned.
     */
    private List<Boolean> selected;
    private ListView listView;
    /**
     * Shared by the loading and the inviting steps; onStop dismisses whichever one is showing.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initViews because the listeners it installs read and write this list.
        selected = new ArrayList<Boolean>();
        setContentView(R.layout.activity_invite);
        initViews();
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        adapter = new ContactAdapter(this);
        listView.setAdapter(adapter);
        // Pairs a cached list with all-unticked flags so rows appear while the reload runs; the
        // reload still happens below and replaces both lists.
        if (contacts != null && !contacts.isEmpty()) {
            for (int i = 0; i < contacts.size(); i++) {
                selected.add(false);
            }
            adapter.setData(contacts, selected);
        }
        loadContacts();
    }

    private void loadContacts() {
        ContactLookupMode mode = (ContactLookupMode)getIntent().getSerializableExtra("invite_type");
        Logger
                .debug("onCreate(), invite type = " + mode);
        // Chooses only the analytics event name. For BY_NUMBER it logs the free-SMS event when the
        // GTalk account has call and message level, and the plain SMS event otherwise.
        switch (mode) {
            case BY_GTALK:
                Analytics.logEvent("Invite_InviteGtalkFriends_Viewed");
                break;
            case BY_EMAIL_GTALK:
                Analytics.logEvent("Invite_InviteEmail_Viewed");
                break;
            case BY_NUMBER:
                GTalkAccount gtalkAccount = TigerManager.getInstance().getAccountManager().getGTalkAccount();
                if (gtalkAccount != null && gtalkAccount.getAccountLevel() == AccountLevel.GTALK_AND_GVOICE_CALL_MSG) {
                    Analytics.logEvent("Invite_InviteFreeSMS_Viewed");
                } else {
                    Analytics.logEvent("Invite_InviteSMS_Viewed");
                }
                break;
            default:
                break;
        }
        // The mode is passed as a one-element array; the task reads only index 0.
        new LoadContactsTask().execute(new ContactLookupMode[]{mode});
    }

    /**
     * Walks the full contact list rather than the filtered view, so contacts ticked before a
     * search are invited even when they are hidden by the filter.
     */
    private void sendInvites() {
        Logger
                .debug("onInviteButtonClicked()");
        // With nothing ticked it returns before any lists are built or events logged.
        if (countSelected() == 0) {
            Logger.debug("onInviteButtonClicked(), no item is selected, do nothing");
            return;
        }
        GTalkAccount gtalkAccount;
        final ArrayList<InviteEntry> emails;
        ArrayList<InviteEntry> smss;

        String inviteeName;
        String text;
        gtalkAccount = TigerManager.getInstance().getAccountManager().getGTalkAccount();
        emails = new ArrayList<InviteEntry>();
        smss = new ArrayList<InviteEntry>();
        for (int i = 0; i < contacts.size(); i++) {
            if (this.selected.get(i)) {
                ContactItem contactItem = contacts.get(i);
                InviteEntry entry = new InviteEntry();
                entry.address = contactItem.getAddress();
                entry.type = InviteMode.INVITE;
                // An address containing "@" is treated as email; any other address goes to the SMS
                // list.
                if (contactItem.getAddress().contains("@")) {
                    entry.name = contactItem.getContact().getDisplayName();
                    emails.add(entry);
                } else {
                    // The SMS message is filled only when a GTalk account exists. It substitutes
                    // $InviteeName (empty when the display name is null) and $InviterName (the
                    // account name when the display name is null) into the configured template.
                    if (gtalkAccount != null) {
                        text = ActivityHelper.getConfigString("Application", "Invitation", "ViaGoogleVoice", "InvitationContents");
                        inviteeName = contactItem.getContact().getDisplayName();
                        if (inviteeName == null) {
                            inviteeName = "";
                        }
                        entry.message = text.replace("$InviteeName", inviteeName).replace("$InviterName",
                                gtalkAccount.getName() == null ? gtalkAccount.getAccountName() : gtalkAccount.getName());
                    }
                    smss.add(entry);
                }
            }
        }
        // The email branch runs first. Exceeding the limit or using the device email app returns
        // before the SMS step, but the server-send path falls through to it.
        if (!emails.isEmpty()) {
            int limit = ConfigUtils.getInt("Application", "Invitation", "ViaServerEmail", "InvitationLimit");
            // The limit comes from config. For example, with a limit of 20, picking 21 emails
            // shows the limit toast and sends nothing.
            if (emails.size() > limit) {
                Toast.makeText(this, getString(R.string.invite_limit, limit), Toast.LENGTH_SHORT).show();
                return;
            } else {
                final Map<String, String> map = new HashMap<String, String>();
                final int size;
                final ContactLookupMode contactLookupMode;
                Account2 account2;
                boolean isPhone;
                size = emails.size();
                // Buckets the count for analytics; for example, 7 emails log "6-10". A count of 0
                // cannot reach here because the list is non-empty.
                if (size == 1) {
                    map.put("Number", "1");
                } else if (size > 1 && size <= 5) {
                    map.put("Number", "2-5");
                } else if (size > 5 && size <= 10) {
                    map.put("Number", "6-10");
                } else if (size > 10 && size <= 20) {
                    map.put("Number", "11-20");
                } else if (size > 20 && size <= 50) {
                    map.put("Number", "21-50");
                } else if (size > 50) {
                    map.put("Number", "50+");
                }
                contactLookupMode = (ContactLookupMode) getIntent().getSerializableExtra("invite_type");
                account2 = TigerManager.getInstance().getAccountManager().getAccount();
                // Google accounts send through the server; no account or any other type uses the
                // device email app.
                isPhone = account2 == null || !account2.isType(AccountType.GOOGLE);
                if (!isPhone) {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setMessage(getString(R.string.inviting));
                    }
                    progressDialog.show();
                    // The network send runs off the UI thread, and the toast, dismissal and finish
                    // are posted back with runOnUiThread.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            final boolean ret;
                            ret = TigerManager.getInstance().getContactManager().sendInvites(emails);
                            // The map is shared between both events, so "Invite_Email_Sent" is
                            // logged before "From" is added and "Invite_Sent" after.
                            Analytics.logEvent("Invite_Email_Sent", map);
                            if (contactLookupMode == ContactLookupMode.BY_GTALK) {
                                map.put("From", "Gtalk");
                            } else {
                                map.put("From", "viaEmail");
                            }
                            Analytics.logEvent("Invite_Sent", map);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Context context = getApplicationContext();
                                    Toast.makeText(context, ret ? R.string.invite_success : R.string.invite_fail, Toast.LENGTH_SHORT).show();
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    // Closes the screen whether the send succeeded or failed.
                                    finish();
                                }
                            });
                        }
                    }).start();
                } else {
                    String emailBody = ConfigUtils.getString("Application", "Invitation", "ViaDeviceEmail", "Body");
                    String emailSubject = ConfigUtils.getString("Application", "Invitation", "ViaDeviceEmail", "Subject");
                    List<String> emailList = new ArrayList<String>();
                    for (InviteEntry entry : emails) {
                        if (entry.address.contains("@")) {
                            emailList.add(entry.address);
                        }
                    }
                    // Hands the addresses, subject and body to the device email app; this activity
                    // stays open.
                    ActivityHelper.sendEmail(InviteActivity.this, emailList.toArray(new String[0]), emailSubject, emailBody, null, null);
                    Analytics.logEvent("Invite_SysEmail_Sent", map);
                    map.put("From", "viaSysEmail");
                    Analytics.logEvent("Invite_Sent", map);
                    return;
                }
            }
        }
        if (!smss.isEmpty()) {
            Map<String, String> map = new HashMap<String, String>();
            int size = smss.size();
            if (size == 1) {
                map.put("Number", "1");
            } else if (size > 1 && size <= 5) {
                map.put("Number", "2-5");
            } else if (size > 5 && size <= 10) {
                map.put("Number", "6-10");
            } else if (size > 10 && size <= 20) {
                map.put("Number", "11-20");
            } else if (size > 20 && size <= 50) {
                map.put("Number", "21-50");
            } else if (size > 50) {
                map.put("Number", "50+");
            }
            Logger
                    .debug("onInviteButtonClicked(), not support free sms");
            Logger.debug("start system sms activity");

            // Each address gets a trailing ";". For example, two numbers "111" and "222" become
            // "111;222;".
            String address = "";
            for (InviteEntry entry : smss) {
                address += entry.address;
                address += ";";
            }
            ActivityHelper.sendSms(this, address, ConfigUtils.getString("Application", "Invitation", "ViaSMS", "InvitationContentViaSMS"));
            Analytics.logEvent("Invite_SMS_Sent", map);
            map.put("From", "viaSMS");
            Analytics.logEvent("Invite_Sent", map);
            // Closes the screen after handing off to the SMS app.
            finish();
        }
    }

    /**
     * Flags are autoboxed booleans, which resolve to the cached Boolean.TRUE and Boolean.FALSE, so
     * the identity test counts true entries. A null entry counts as unticked.
     */
    private int countSelected() {
        int count = 0;
        if (selected != null) {
            for (Boolean b : selected) {
                if (Boolean.TRUE == b) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * An empty list counts as all selected, because 0 equals 0.
     */
    private boolean isAllSelected() {
        return selected.size() == countSelected();
    }

    /**
     * Tracks the invite button click with the number of selected contacts.
     */
    private void trackInviteClicked() {
        int size;
        Map<String, String> map = new HashMap<String, String>();
        size = countSelected();
        if (size == 1) {
            map.put("Number", "1");
        } else if (size > 1 && size <= 5) {
            map.put("Number", "2-5");
        } else if (size > 5 && size <= 10) {
            map.put("Number", "6-10");
        } else if (size > 10 && size <= 20) {
            map.put("Number", "11-20");
        } else if (size > 20 && size <= 50) {
            map.put("Number", "21-50");
        } else if (size > 50) {
            map.put("Number", "50+");
        }
        if (isAllSelected()) {
            map.put("SelectAll", "Yes");
        } else {
            map.put("SelectAll", "No");
        }
        ContactLookupMode contactLookupMode;
        contactLookupMode = (ContactLookupMode)getIntent().getSerializableExtra("invite_type");
        // Unlike loadContacts, BY_NUMBER always logs the SMS event here, whatever the account
        // level.
        switch (contactLookupMode) {
            case BY_GTALK:
                Analytics.logEvent("Invite_InviteGtalkFriends_Invite_Clicked", map);
                break;
            case BY_EMAIL_GTALK:
                Analytics.logEvent("Invite_InviteEmail_Invite_Clicked", map);
                break;
            case BY_NUMBER:
                Analytics.logEvent("Invite_InviteSMS_Invite_Clicked", map);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The activity is the click listener for the invite, clear-search, select-all and back
        // views registered in initViews.
        int id = v.getId();
        if (id == R.id.bt_invite) {
            trackInviteClicked();
            sendInvites();
        } else if (id == R.id.iv_gmail_account_delete) {
            // Setting empty text fires onTextChanged, which restores the full list and shows the
            // select-all button again.
            searchEdit.setText("");
            deleteButton.setVisibility(View.INVISIBLE);
        } else if (id == R.id.bt_inform_select_all) {
            // Updates both the adapter's own check state and the flags list, since the invite step
            // reads only the flags.
            if (isAllSelected()) {
                adapter.deselectAll();
                for (int i = 0; i < selected.size(); i++) {
                    selected.set(i, false);
                }
                // After deselecting everything the count is 0, which uses the singular string.
                selectedNumText.setText(getString(R.string.invite_single_friend_text, countSelected()));
                selectAllButton.setText(R.string.select_all);
            } else {
                adapter.selectAll();
                for (int i = 0; i < selected.size(); i++) {
                    selected.set(i, true);
                }
                int strId = countSelected() > 1 ? R.string.invite_multiple_friend_text : R.string.invite_single_friend_text;
                selectedNumText.setText(getString(strId, countSelected()));
                selectAllButton.setText(R.string.deselect_all);
            }
            // Redraws the visible rows so their check marks match the new state.
            listView.invalidateViews();
        } else if (id == R.id.iv_back_contact) {
            finish();
        }
    }

    /**
     * Raw AsyncTask: the parameters are cast to ContactLookupMode[] and the result to List.
     */
    private class LoadContactsTask extends AsyncTask {

        /**
         * Set on the background thread and read in showContacts to decide the initial ticks.
         */
        private ContactLookupMode mode;

        @Override
        protected Object doInBackground(Object[] params) {
            return getImportFriendsListHas((ContactLookupMode[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showContacts((List) result);
        }

        /**
         * Runs on the background thread. It leaves the static list non-null so the search listener
         * keeps working while the fetch is in progress.
         */
        protected List<ContactItem> getImportFriendsListHas(ContactLookupMode... modes ) {
            if (contacts == null) {
                contacts = new ArrayList<ContactItem>();
            }
            List<ContactItem> listData = null;
            mode = modes[0];
            listData = TigerManager.getInstance().getContactManager().getContacts(mode);
            return listData;

        }

        /**
         * Runs on the UI thread. It replaces the static list, rebuilds every flag, hands the pair
         * to the adapter and refreshes the count text.
         */
        protected void showContacts(List<ContactItem> result) {
            Logger
                    .debug("onPostExecute(), result list = " + result);
            contacts = result;
            selected.clear();
            for (int i = 0; i < result.size(); i++) {
                // In gtalk invite, always select all.
                selected.add(mode == ContactLookupMode.BY_GTALK);
            }
            adapter.setData(contacts, selected);
            adapter.notifyDataSetChanged();
            // hide the keyboard
            inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            // One tick or none uses the singular string; two or more use the plural. For example,
            // 3 ticks produce the multiple-friends text.
            int strId = countSelected() > 1 ? R.string.invite_multiple_friend_text : R.string.invite_single_friend_text;
            selectedNumText.setText(getString(strId, countSelected()));
            selectAllButton.setText(isAllSelected() ? R.string.deselect_all : R.string.select_all);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog appears only when nothing cached is shown yet.
            if (contacts == null || contacts.isEmpty()) {
                showLoadingDialog();
            }
        }
    }

    /**
     * Creates a fresh dialog and replaces the field, so later dismiss calls act on this one.
     */
    private void showLoadingDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_contacts));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        // Consumes only the search key; back still cancels the dialog because it is cancelable.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
        // Skips showing the dialog when the activity is already finishing.
        if (!isFinishing()) {
            progressDialog.show();
        }
    }

    protected void initViews() {
        selectAllButton = (TextView) findViewById(R.id.bt_inform_select_all);
        selectAllButton.setOnClickListener(this);
        // Gives initial focus to the select-all button rather than the search field.
        selectAllButton.requestFocus();
        findViewById(R.id.iv_back_contact).setOnClickListener(this);

        searchBg = (ImageView) findViewById(R.id.iv_search_bg);
        selectedNumText = (TextView) findViewById(R.id.tv_selected_num);
        deleteButton = findViewById(R.id.iv_gmail_account_delete);
        deleteButton.setVisibility(View.INVISIBLE);
        deleteButton.setOnClickListener(this);
        inviteButton = findViewById(R.id.bt_invite);


        inviteButton.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.lv_invite_list);
        listView.setCacheColorHint(Color.rgb(255, 255, 255));
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is an index into the adapter's current, possibly filtered, data.
                // indexOf maps the item back to its slot in the full list before the flag is
                // written; with equal items, the first match wins.
                adapter.toggle(position);
                listView.invalidateViews();
                selected.set(contacts.indexOf(adapter.getItem(position)), adapter.isChecked(position));
                int strId = countSelected() > 1 ? R.string.invite_multiple_friend_text : R.string.invite_single_friend_text;
                selectedNumText.setText(getString(strId, countSelected()));
                selectAllButton.setText(isAllSelected() ? R.string.deselect_all : R.string.select_all);

                // hide the keyboard
                searchEdit.clearFocus();
                searchEdit.setCursorVisible(false);
                inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change in scroll state hides the keyboard, but only while the search field
                // has focus.
                if (searchEdit.hasFocus()) {
                    searchEdit.clearFocus();
                    searchEdit.setCursorVisible(false);
                    inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }
            }
        });
        searchEdit = (EditText) findViewById(R.id.et_search);
        searchEdit.clearFocus();
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Swaps the search background to match focus.
                int bgId = hasFocus ? R.drawable.monkey_android_newmessage_to_click : R.drawable.monkey_android_newmessage_to;
                searchBg.setBackgroundResource(bgId);
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Filters case-insensitively by display name using the English locale. Contacts
                // without a name never match, and each match copies its current flag into a new
                // list.
                if (contacts != null) {
                    if (TextUtils.isEmpty(text)) {
                        adapter.setData(contacts, selected);
                        adapter.notifyDataSetChanged();
                        selectAllButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.INVISIBLE);
                    } else {
                        ArrayList<ContactItem> itemList = new ArrayList<ContactItem>();
                        ArrayList<Boolean> selectedList = new ArrayList<Boolean>();
                        for (ContactItem info : contacts) {
                            String name = info.getContact().getDisplayName();
                            // For example, typing "an" keeps "Anna" and "Dan".
                            if (name != null && name.toLowerCase(Locale.ENGLISH).contains(text.toString().toLowerCase(Locale.ENGLISH))) {
                                itemList.add(info);
                                selectedList.add(selected.get(contacts.indexOf(info)));
                            }
                        }
                        adapter.setData(itemList, selectedList);
                        adapter.notifyDataSetChanged();
                        // Select-all is hidden while filtering, so it only ever acts on the full
                        // list.
                        deleteButton.setVisibility(View.VISIBLE);
                        selectAllButton.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses a showing dialog once the activity is no longer visible.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent with extras replaces the current one and triggers a reload, so
        // loadContacts reads the new invite type.
        if (intent.getExtras() != null) {
            setIntent(intent);
            loadContacts();
            return;
        }
    }
}
