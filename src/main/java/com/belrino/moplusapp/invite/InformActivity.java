/*
 * Lists contacts the signed-in user can "inform", lets the user pick some, sends them inform
 * requests and then moves on to the next setup screen. onCreate attaches a ContactAdapter and runs
 * InformListTask in the background. The task searches contacts for the account level, keeps email
 * addresses and numbers from configured regions, and preselects the first two. The inform button
 * calls refreshAccountState, which builds one request per selected item and sends them on a worker
 * thread. It then shows the outcome on the UI thread and calls confirmNumberOrCongratulation2,
 * which picks the next activity and finishes this one. The adapter and progressDialog are shared
 * between these steps.
 */
package com.belrino.moplusapp.invite;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.config.ConfigUtils;
import com.tormerio.commons.utils.Logger;
import com.tormerio.contacts.api.search.SearchResultItem;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.util.AppConfig;
import com.belrino.moplusapp.util.NumberUtils;
import com.belrino.moplusapp.prov.ConfirmNumberActivity;
import com.belrino.moplusapp.prov.CongratulationActivity;
import com.belrino.moplusapp.prov.ProvBaseActivity;
import com.belrino.tiger.api.AccountService;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.ContactManager;
import com.belrino.tiger.api.GTalkAccount;
import com.belrino.tiger.api.TigerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InformActivity extends ProvBaseActivity {

    private ListView listView;
    private TextView selectAllView;
    private TextView selectedCountView;
    private View informButton;
    private ContactAdapter adapter;
    private ProgressDialog progressDialog;

    private TextView gtalkTitleView;
    private TextView inviteTitleView;
    
    /**
     * Every path finishes this activity. When the package name matches the given one, navigation
     * goes straight through ActivityHelper.startNextActivity with the "previous_function" extra.
     * Otherwise there are three outcomes. A missing lion account opens CongratulationActivity and
     * returns early. An account without the TEL type whose GTalk level is
     * GTALK_AND_GVOICE_CALL_MSG opens ConfirmNumberActivity, forwarding "previous_function". Every
     * other case, including a null AccountService, uses startNextActivity.
     */
    private void confirmNumberOrCongratulation2() {
        if (getPackageName().equals("com.belrino.gvphone")) {
            ActivityHelper.startNextActivity(this, (AppConfig.PreviousFunction) getIntent()
                    .getSerializableExtra("previous_function"));
            this.finish();
        } else {
            boolean canSkip = false;
            AccountService accountService = TigerManager.getInstance().getAccountService();
            if (null != accountService) {
                Account2 lionAccount = accountService.getLionAccount();
                Logger.debug("confirmNumberOrCongratulation(), lion account = " + lionAccount);

                if (null == lionAccount) {
                    Intent intent = new Intent(this, CongratulationActivity.class);
                    startActivity(intent);
                    this.finish();
                    return;
                }

                boolean hasTelAccount = lionAccount.hasAccountType(Account2.AccountType.TEL);
                GTalkAccount gvAccount = accountService.getGTalkAccount();
                if (!hasTelAccount && null != gvAccount &&  gvAccount.getAccountLevel() == GTalkAccount.AccountLevel.GTALK_AND_GVOICE_CALL_MSG) {
                    canSkip = true;
                }
            }
            if (canSkip) {
                Intent intent = new Intent(this, ConfirmNumberActivity.class);
                intent.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
                startActivity(intent);
            } else {
                ActivityHelper.startNextActivity(this, (AppConfig.PreviousFunction) getIntent().getSerializableExtra("previous_function"));
            }
            this.finish();
        }
    }
    
    private void refreshAccountState() {
        // Made unclickable before any work so a second tap cannot start another send.
        informButton.setClickable(false);
        AccountService accountService = TigerManager.getInstance().getAccountService();
        GTalkAccount gvAccount = accountService.getGTalkAccount();
        // Without a GTalk account nothing is sent and the flow moves on at once.
        if (null == gvAccount) {
            confirmNumberOrCongratulation2();
        } else {
            List<SearchResultItem> informAccounts = adapter.getSelectedItems();
            // Analytics records how many items were selected, including those later dropped for
            // lack of a message template.
            trackLoginInform(informAccounts.size());
            final List<ContactManager.ContactRequest> requests = new ArrayList<ContactManager.ContactRequest>();
            final List<ContactManager.ContactRequest> emails = new ArrayList<ContactManager.ContactRequest>();
            for (SearchResultItem item : informAccounts) {
                ContactManager.ContactRequest contactRequest = new ContactManager.ContactRequest();
                contactRequest.address = item.getContent();
                contactRequest.type = ContactManager.ContactRequest.RequestType.INFORM;
                // Content containing "@" is treated as an email request. It carries the contact
                // name and needs no message text, so the template step is skipped.
                if (item.getContent().contains("@")) {
                    contactRequest.name = item.getContact().getName();
                    emails.add(contactRequest);
                    continue;
                }
                contactRequest.address = item.getContent();
                String contents = ActivityHelper.getConfigString("Application",
                        "Invitation", "ViaGoogleVoice", "InformContents");
                // Phone requests are built only when the configured InformContents template is
                // non-empty; otherwise the number is silently left out.
                if (!TextUtils.isEmpty(contents)) {
                    contents = contents.replace("$InviteeName", item.getContact().getName());
                    // $MyPhoneNumber is filled with the selected item's content, which is the
                    // invitee's number.
                    contents = contents.replace("$MyPhoneNumber",
                            item.getContent());
                    // $InviterName uses the account's display name, or, if that is empty, the
                    // account name up to the first "@", e.g. "x@y" gives "x".
                    contents = contents
                            .replace(
                                    "$InviterName",
                                    !TextUtils.isEmpty(gvAccount
                                            .getDisplayName()) ? gvAccount.getDisplayName()
                                            : gvAccount.getAccountName().split("\\@")[0]);
                    contactRequest.message = contents;
                    requests.add(contactRequest);
                }
            }
            // The send only starts if at least one request exists. The dialog is created lazily
            // once and reused on later taps.
            if (!requests.isEmpty() || !emails.isEmpty()) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.send_inform_msg));
                }
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // phone and e-mail requests are sent here
                        final List<ContactManager.ContactRequest> all = new ArrayList<ContactManager.ContactRequest>(requests);
                        all.addAll(emails);
                        // null means nothing was sent, which suppresses both the toast and the
                        // sent-event tracking below.
                        final Boolean result = all.isEmpty() ? null : Boolean.valueOf(TigerManager
                                .getInstance()
                                .getContactManager().sendRequests(all));
                        // Toasts, dialogs and navigation must run on the main thread, so the
                        // outcome is posted there.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (result != null) {
                                    Toast.makeText(
                                            InformActivity.this.getApplicationContext(),
                                            result.booleanValue() ? R.string.send_inform_msg_success
                                                    : R.string.send_inform_msg_fail,
                                            Toast.LENGTH_SHORT).show();
                                    trackInformSent(result.booleanValue(), all.size());
                                }
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                // The flow moves on whether the send succeeded or failed.
                                confirmNumberOrCongratulation2();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Buckets the sent count for analytics: 1, 2-6, 7-10 as "6-10", 11-20 as "10-20", 21-50 as
     * "20-50", over 50 as "50+". For example, 6 gives "2-6" and 7 gives "6-10"; a size of 0 adds
     * no "Number" key.
     */
    private void trackInformSent(boolean succeed, int size) {
        Map<String, String> valueMap = new HashMap<String, String>();
        if (size == 1) {
            valueMap.put("Number", "1");
        } else if (size > 1 && size <= 6) {
            valueMap.put("Number", "2-6");
        } else if (size > 6 && size <= 10) {
            valueMap.put("Number", "6-10");
        } else if (size > 10 && size <= 20) {
            valueMap.put("Number", "10-20");
        } else if (size > 20 && size <= 50) {
            valueMap.put("Number", "20-50");
        } else if (size > 50) {
            valueMap.put("Number", "50+");
        }
        valueMap.put("Succeed", succeed?"YES":"NO");
        Analytics.logEvent("Friends_Inform_Sent", valueMap);
    }

    private void trackLoginInform(int size) {
        Map<String, String> valueMap = new HashMap<String, String>();
        // PROVISION marks the login flow; a missing or other value counts as "Bind".
        AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction) getIntent().getSerializableExtra("previous_function");
        if (previousFunction != null && previousFunction == AppConfig.PreviousFunction.PROVISION) {
            valueMap.put("From", "Login");
        } else {
            valueMap.put("From", "Bind");
        }
        
        // 1-5, 6-10 and 11-20 each get their own label; 0 adds no "Number" key.
        if (size >= 1 && size <= 5) {
            valueMap.put("Number", "1-5");
        } else if (size >= 6 && size <= 10) {
            valueMap.put("Number", "6-10");
        } else if (size > 10 && size <= 20) {
            valueMap.put("Number", "10-20");
        } else if (size > 20 && size <= 50) {
            valueMap.put("Number", "value");
        } else if (size > 50) {
            valueMap.put("Number", "value");
        }
        Analytics.logEvent("Login_Inform_InformButton_Clicked", valueMap);
        Logger.log( "Login_Inform_InformButton_Clicked = " + valueMap.toString());
    }
    /**
     * Wires the header texts, counter, select-all toggle, inform and skip buttons, and the list's
     * row click handler; the activity is the listener for the buttons.
     */
    protected void initViews() {
        gtalkTitleView = (TextView) findViewById(R.id.tv_gtalk_title);
        inviteTitleView = (TextView) findViewById(R.id.tv_invite_title);
        TigerManager.getInstance().getAccountService();
        gtalkTitleView.setText(R.string.gtalk_inform_title);
        inviteTitleView.setText(R.string.gtalk_inform_tips);

        selectedCountView = (TextView) findViewById(R.id.tv_selseted_num);
        selectAllView = (TextView) findViewById(R.id.bt_inform_select_all);
        selectAllView.setOnClickListener(this);

        informButton = findViewById(R.id.bt_inform);
        informButton.setOnClickListener(this);

        findViewById(R.id.tv_skip).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.lv_inform_list);
        listView.setCacheColorHint(Color.rgb(255, 255, 255));
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // A row tap flips that row's selection, then refreshes the counter and the
                // select-all label so it reads "deselect all" only when every row is selected.
                adapter.toggle(position);
                selectedCountView.setText(String.valueOf(adapter.getSelectedCount()));
                selectAllView.setText(adapter.isAllSelected() ? R.string.deselect_all
                        : R.string.select_all);
                // Rows read their checked state from the adapter, so visible rows must be redrawn
                // after a change.
                listView.invalidateViews();
            }
        });
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same rule as in AddFriendActivity: an intent without extras keeps the old one, so
        // "previous_function" stays readable.
        if (intent.getExtras() != null) {
            setIntent(intent);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.bt_inform) {
            refreshAccountState();
        } else if (viewId == R.id.tv_skip) {
            Map<String, String> valueMap = new HashMap<String, String>();
            AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction) getIntent().getSerializableExtra("previous_function");
            if (previousFunction != null && previousFunction == AppConfig.PreviousFunction.PROVISION) {
                valueMap.put("From", "Login");
            } else {
                valueMap.put("From", "Bind");
            }
            Analytics.logEvent("Login_Inform_Skip_Clicked", valueMap );
            confirmNumberOrCongratulation2();
        } else if (viewId == R.id.bt_inform_select_all) {
            // The one button acts as select all or deselect all, depending on whether every row is
            // currently selected.
            if (adapter.isAllSelected()) {
                adapter.deselectAll();
                selectAllView.setText(R.string.select_all);
            } else {
                adapter.selectAll();
                selectAllView.setText(R.string.deselect_all);
            }
            selectedCountView.setText(String.valueOf(adapter.getSelectedCount()));
            listView.invalidateViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inform);
        initViews();
        // The adapter must exist before InformListTask runs, since the task's result is written
        // into it.
        adapter = new ContactAdapter(this);
        listView.setAdapter(adapter);
        GTalkAccount gvAccount = TigerManager.getInstance().getAccountService().getGTalkAccount();
        // The GTalk account is dereferenced directly, so this screen expects an account to be
        // present when it opens.
        GTalkAccount.AccountLevel accountLevel = gvAccount.getAccountLevel();
        // free-text accounts search contacts like free-call accounts
        new InformListTask().execute(new GTalkAccount.AccountLevel[] {
                accountLevel == GTalkAccount.AccountLevel.GTALK_AND_GVOICE_CALL_MSG
                        ? GTalkAccount.AccountLevel.GTALK_AND_GVOICE_CALL : accountLevel });
        
        Map<String, String> valueMap = new HashMap<String, String>();
        AppConfig.PreviousFunction previousFunction = (AppConfig.PreviousFunction) getIntent().getSerializableExtra("previous_function");
        if (previousFunction != null && previousFunction == AppConfig.PreviousFunction.PROVISION) {
        	valueMap.put("From", "Login");
        } else {
        	valueMap.put("From", "Bind");
        }
        
        // The analytics type comes from the real account level, not the mapped level passed to the
        // search.
        switch (accountLevel){
        case GTALK_AND_GVOICE_CALL_MSG:
        	valueMap.put("AccountType", "FreeText");
             break;
        case GTALK_AND_GVOICE_CALL:
        	valueMap.put("AccountType", "FreeCall"); 
            break;
        case GTALK_CALL_MSG:
        	valueMap.put("AccountType", "Gtalk");
            break;
        default:
            valueMap.put("AccountType", "Unknown"); 
            break;
        }
        Analytics.logEvent("Login_Inform_Viewed", valueMap );
        Logger.log( "Login_Inform_Viewed = " + valueMap.toString());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A tracked, uncancelled back-key release is consumed, so back cannot leave this screen;
        // skip or inform are the ways forward.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
                && !event.isCanceled()) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A raw AsyncTask: onPreExecute shows the progress message, doInBackground searches off the
     * main thread, and onPostExecute fills the list.
     */
    private class InformListTask extends AsyncTask {

        /**
         * Only the first level in the array is used for the search.
         */
        protected List<SearchResultItem> searchInformList(
                GTalkAccount.AccountLevel... accounts) {
            List<SearchResultItem> list = TigerManager.getInstance().getContactManager()
                    .searchContacts(accounts[0]);
            List<SearchResultItem> informList = new ArrayList<SearchResultItem>();
            List<?> freetextCountry = ConfigUtils.getList("Application",
                    "GoogleSupportCountry", "FreeText", "Country");
            List<?> freeCallAndSMSCountry = ConfigUtils.getList("Application",
                    "GoogleSupportCountry", "FreeCall", "CanReceiveSMSCountry");
            for (SearchResultItem searchResultItem : list) {
            	String content = searchResultItem.getContent();
                Logger.log( "getInformList searchResultItem::content:" + content);
                // Email addresses are always kept. A number is kept only when its region code is
                // known and appears in the free-text or free-call-SMS country list.
                if(content.contains("@")){
                    informList.add(searchResultItem);
                }else{
                    String regionCode = NumberUtils.getRegionCode(content);
                    Logger.log( "getInformList searchResultItem::regionCode:" + regionCode);
                    if (regionCode != null && (freetextCountry.contains(regionCode) || freeCallAndSMSCountry.contains(regionCode)))
                        informList.add(searchResultItem);
                }
            }
            return informList;
        }

        /**
         * All rows start unchecked, then the first two are preselected (just the first if there is
         * one, none if empty). For example, 5 results give true, true, false, false, false.
         */
        protected void showInformList(final List<SearchResultItem> results) {
            int resultSize = results.size();
            final List<Boolean> checkedList = new ArrayList<Boolean>(
                    resultSize);
            Logger.log( "resultSize:" + resultSize);
            for (int i = 0; i < resultSize; i++) {
                checkedList.add(i, false);
            }
            if(resultSize>=2){
                checkedList.set(0, true);
                checkedList.set(1, true);
            }else if(resultSize==1){
                checkedList.set(0, true);
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    adapter.setData(results, checkedList);
                    adapter.notifyDataSetChanged();
                    selectedCountView
                            .setText(String.valueOf(adapter.getSelectedCount()));
                    // Ends the progress message shown in onPreExecute once the list is filled.
                    dismissProgress();
                }
            });
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // onCreate passes a GTalkAccount.AccountLevel[] as the whole varargs array, so params
            // has that runtime type and the cast holds.
            return searchInformList((GTalkAccount.AccountLevel[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showInformList((List<SearchResultItem>) result);
        }

        @Override
        protected void onPreExecute() {
            // The progress message is not shown if the activity is already finishing.
            if (!isFinishing())
                showProgressMessage(R.string.progress_importing_hint);
        }
    }
}
