/*
 * Shows the signed-in Google account (avatar, name, address, signature, XMPP_PHONE presence) and
 * lets the user change presence, edit the signature, or log out or unbind. onCreate sets the
 * layout and calls refreshAccountState, which wires the header and calls bindAccountInfo; that
 * method reads the GTalkAccount or, when there is none, falls back to the first GOOGLE entry of
 * the Account2. Presence and account listeners registered in onCreate are removed in onDestroy,
 * and their callbacks post back to the UI thread before touching views. Dialogs use the showDialog
 * ids 0 (presence list), 1 (logout confirm) and 2 (signature), while other ids such as 111 go to
 * the superclass. A logout or unbind result that arrives in the background sets a pending flag
 * that onResume or onStart acts on.
 */
package com.belrino.moplusapp.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.prov.ProvBaseActivity;
import com.belrino.moplusapp.util.AccountUtils;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.Account2.AccountEntry;
import com.belrino.tiger.api.Account2.AccountType;
import com.belrino.tiger.api.AccountService.AccountAction;
import com.belrino.tiger.api.AccountService.AccountListener;
import com.belrino.tiger.api.CallManager.AccountStatus;
import com.belrino.tiger.api.CallManager.PresenceListener;
import com.belrino.tiger.api.CallManager.ServiceType;
import com.belrino.tiger.api.GTalkAccount;
import com.belrino.tiger.api.GTalkAccount.AccountLevel;
import com.belrino.tiger.api.TigerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public class GmailAccountActivity extends ProvBaseActivity implements View.OnClickListener,
        PresenceListener, AccountListener {
    private ImageView statusImage;
    private TextView statusText;
    private ImageView avatarImage;
    private TextView nameText;
    private TextView signatureText;
    private RelativeLayout panelLayout;
    private TextView numberText;
    private View logOutLayout;
    private RelativeLayout signatureLayout;
    /**
     * Created when the activity is constructed, which happens on the main thread, so the runnables
     * onStatusChanged posts here run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Set when LOGOUT_SUCCESS arrives while the app is not in the foreground; onResume then calls
     * restartApp.
     */
    private boolean pendingLogout;
    /**
     * Set when UNBIND_SUCCESS arrives in the background; onStart then returns to SettingActivity.
     */
    private boolean pendingUnbind;

    /**
     * Sets up the shared header: hides the status icon and image title, shows the text title, and
     * sends back clicks to onClick. It then fills the account views, so the content view must
     * already be set.
     */
    private void refreshAccountState() {
        findViewById(R.id.iv_public_header_status).setVisibility(View.INVISIBLE);

        findViewById(R.id.iv_public_header_back).setOnClickListener(this);
        findViewById(R.id.iv_public_header_title).setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.tv_public_header_title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.Account);
        bindAccountInfo();
    }

    /**
     * Bind account info
     */
    private void bindAccountInfo() {
        // A null GTalkAccount makes every branch below fall back to the Account2, which requires
        // at least one GOOGLE entry there, since get(0) on an empty list throws. The views are
        // looked up again on each call because onGTalkAccountUpdated calls this method again.
        GTalkAccount account = accountService.getGTalkAccount();

        statusText = (TextView) findViewById(R.id.tv_setting_gmail_status);
        avatarImage = (ImageView) findViewById(R.id.iv_setting_gmail_avatar);
        statusImage = (ImageView) findViewById(R.id.iv_setting_gmail_status);
        nameText = (TextView) findViewById(R.id.tv_setting_gmail_name);
        if (account == null) {
            Account2 belrinoAccount = accountService.getAccount();
            String displayName = ((AccountEntry) belrinoAccount.getAccounts(AccountType.GOOGLE).get(0))
                    .getUserName().split("\\@")[0];
            nameText.setText(displayName);
        } else {
            account.loadAvatar(avatarImage);
            // A non-empty display name wins; a null or empty one falls back to the part of the
            // user name before the at sign.
            if (!TextUtils.isEmpty(account.getDisplayName())) {
                nameText.setText(account.getDisplayName());
            } else {
                nameText.setText(account.getUserName().split("\\@")[0]);
            }
        }
        // Must follow the lookups of statusText and statusImage above, since updateStatusView
        // writes to both.
        updateStatusView();

        // status panel
        panelLayout = (RelativeLayout) findViewById(R.id.rl_gmail_panel);
        // A click here opens the presence dialog, but onClick ignores it while the connection is
        // CONNECTING.
        panelLayout.setOnClickListener(this);

        TextView accountText = (TextView) findViewById(R.id.tv_setting_gmail_account);
        if (account != null) {
            accountText.setText(account.getUserName());
        } else {
            Account2 belrinoAccount = accountService.getAccount();
            accountText.setText(((AccountEntry) belrinoAccount.getAccounts(AccountType.GOOGLE).get(0))
                    .getUserName());
        }

        // The number label appears only with a GTalk account; INVISIBLE keeps its space in the
        // layout so neighbouring rows do not shift.
        numberText = (TextView) findViewById(R.id.tv_setting_gmail_number);
        if (account != null) {
            numberText.setText(R.string.setting_gmail_number);
            numberText.setVisibility(View.VISIBLE);
        } else {
            numberText.setVisibility(View.INVISIBLE);
        }

        // 显示号码touched area
        View numberLayout = findViewById(R.id.rl_setting_number_touch_area);
        // The row is hidden in every case; a click listener is still attached only when a GTalk
        // account exists below the GTALK_AND_GVOICE_CALL_MSG level.
        numberLayout.setVisibility(View.GONE);
        if (account == null || account.getLevel() == AccountLevel.GTALK_AND_GVOICE_CALL_MSG) {
            numberLayout.setOnClickListener(null);
        } else {
            numberLayout.setOnClickListener(this);
        }

        // 个人签名 Area
        signatureText = (TextView) findViewById(R.id.tv_setting_gmail_signature);

        // Without a GTalk account the signature text keeps whatever the layout holds.
        if (account != null) {
            Logger.log(account.getSignature());
            signatureText.setText(account.getSignature());
        }

        signatureLayout = (RelativeLayout) findViewById(R.id.rl_setting_signature_touch_area);
        // Signature editing (dialog 2) is reachable only with a GTalk account, because only then
        // does the row get a listener.
        if (account == null) {
            signatureLayout.setOnClickListener(null);
        } else {
            signatureLayout.setOnClickListener(this);
        }

        logOutLayout = findViewById(R.id.rl_setting_gmail_log_out);
        logOutLayout.setOnClickListener(this);
        // At the GTALK_AND_GVOICE_CALL_MSG level the logout row is relabelled with the Google
        // Voice text; other levels keep the layout's label.
        if (accountService.getGTalkAccount() != null) {
            GTalkAccount gtalkAccount = accountService.getGTalkAccount();
            if (gtalkAccount.getLevel() == AccountLevel.GTALK_AND_GVOICE_CALL_MSG) {
                TextView tvLogout = (TextView) findViewById(R.id.tv_setting_gmail_log_out);
                tvLogout.setText(R.string.setting_gmail_google_voice_logout);
            }
        }
    }

    /**
     * Returns true until markSignatureModified has written false, because the default applies when
     * the key was never stored. The signature dialog uses this to log its analytics event only
     * once.
     */
    private boolean isFirstSignatureModify() {
        SharedPreferences uiPref = getSharedPreferences("belrino_share_pref", MODE_PRIVATE);
        return uiPref.getBoolean("firstModifySignature", true);
    }

    private void markSignatureModified() {
        SharedPreferences uiPref = getSharedPreferences("belrino_share_pref", MODE_PRIVATE);
        if (uiPref != null) {
            SharedPreferences.Editor uiPrefEditor = uiPref.edit();
            uiPrefEditor.putBoolean("firstModifySignature", false);
            // commit writes synchronously, so a later isFirstSignatureModify call already reads
            // false.
            uiPrefEditor.commit();
        }
    }

    /**
     * Update status view
     */
    private void updateStatusView() {
        statusImage.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);

        // Reads the live XMPP_PHONE status from TigerManager's call manager. CONNECTING shows text
        // without an icon, and OFFLINE and UNKNOWN share the offline icon and text.
        AccountStatus status = TigerManager.getInstance().getCallManager()
                .getStatus(ServiceType.XMPP_PHONE);
        switch (status) {
            case CONNECTING:
                statusText.setText(R.string.LoginConnecting);
                statusImage.setVisibility(View.GONE);
                break;
            case ONLINE:
                statusText.setText(R.string.Available);
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setBackgroundResource(R.drawable.monkey_android_main_status_call_online);
                break;
            case BUSY:
                statusText.setText(R.string.Busy);
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setBackgroundResource(R.drawable.monkey_android_main_status_call_donotdisturb);
                break;
            case OFFLINE:
            case UNKNOWN:
                statusText.setText(R.string.Offline);
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setBackgroundResource(R.drawable.monkey_android_main_status_call_offline);
                break;
        }
    }

    @Override
    public void onAccountUpdated(final Account2 account2, final AccountAction action) {
        // May be called off the UI thread, so the view work and navigation below run through
        // runOnUiThread.
        super.onAccountUpdated(account2, action);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The action listener is added just before the logout or unbind request in dialog
                // 1, so removing it here makes it a one-shot listener for that request.
                accountService.removeAccountActionListener(GmailAccountActivity.this);
                switch (action) {
                    case LOGOUT_SUCCESS:
                        // Restarting while the app is in the background is deferred through
                        // pendingLogout to onResume.
                        if (AccountUtils.isAppInForeground(getApplicationContext())) {
                            restartApp();
                        } else {
                            pendingLogout = true;
                        }
                        break;
                    case UNBIND_SUCCESS:
                        // Returns to SettingActivity at once in the foreground; otherwise
                        // pendingUnbind defers the move to onStart.
                        if (AccountUtils.isAppInForeground(getApplicationContext())) {
                            Intent intent = new Intent(GmailAccountActivity.this,
                                    SettingActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            pendingUnbind = true;
                        }
                        break;
                }
                // Every action, including ones not matched above, re-enables back and hides the
                // progress that dialog 1 started.
                enableBack();
                dismissProgress();
            }
        });
    }

    @Override
    public void onGTalkAccountUpdated(final GTalkAccount account) {
        // Moves to the UI thread. A null account is ignored, so the views keep their last values.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    // Set the service display name from the first word of the account name, until one has been set
                    if (!getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                            .getBoolean("sharepref_key_is_set_displayname", false)) {
                        if (TigerManager.getInstance().getAccountService().getAccount() != null && account != null) {
                            String displayName = null;
                            if (account.getDisplayName() != null) {
                                String[] strings = account.getDisplayName().split(" ");
                                displayName = strings[0];
                            }
                            TigerManager.getInstance().getAccountService().getAccount().setDisplayName(displayName);
                        }

                    }
                    // Rebinds every account view, because the update may have changed the name,
                    // avatar, signature or level.
                    bindAccountInfo();
                }
            }
        });
    }

    /**
     * Lists three presence rows whose positions map straight to statuses. It is an inner class so
     * it can use the activity's getString and connectionManager.
     */
    public class StatusDialog extends Dialog {

        private ListView statusList = null;
        private Context context;

        public StatusDialog(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * The keys list_img and list_value must match the from-array given to SimpleAdapter in
         * onCreate. The row order must match the position switch in onItemClick.
         */
        private List<HashMap<String, Object>> buildStatusItems() {
            List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("list_img", R.drawable.monkey_android_main_status_call_online);
            item.put("list_value", getString(R.string.Available));
            items.add(item);
            item = new HashMap<String, Object>();
            item.put("list_img", R.drawable.monkey_android_main_status_call_donotdisturb);
            item.put("list_value", getString(R.string.Busy));
            items.add(item);
            item = new HashMap<String, Object>();
            item.put("list_img", R.drawable.monkey_android_main_status_call_offline);
            item.put("list_value", getString(R.string.Offline));
            items.add(item);
            return items;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_gmail_status_panel);

            statusList = (ListView) findViewById(R.id.lv_status);
            // SimpleAdapter puts each row's drawable id into iv_status_dialog and its label into
            // tv_status_dialog.
            SimpleAdapter adapter = new SimpleAdapter(context, buildStatusItems(),
                    R.layout.dialog_gmail_status_panel_item, new String[] {
                            "list_img", "list_value"
                    }, new int[] {
                            R.id.iv_status_dialog, R.id.tv_status_dialog
                    });
            statusList.setAdapter(adapter);
            statusList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // arg2 is the row position: 0 sets ONLINE, 1 sets BUSY and 2 sets OFFLINE,
                    // each then closing the dialog. Any other position does nothing and leaves the
                    // dialog open.
                    switch (arg2) {
                        case 0:
                            connectionManager.setStatus(ServiceType.XMPP_PHONE, AccountStatus.ONLINE);
                            dismiss();
                            break;
                        case 1:
                            connectionManager.setStatus(ServiceType.XMPP_PHONE, AccountStatus.BUSY);
                            dismiss();
                            break;
                        case 2:
                            connectionManager.setStatus(ServiceType.XMPP_PHONE, AccountStatus.OFFLINE);
                            dismiss();
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onStatusChanged(final AccountStatus oldStatus, final AccountStatus newStatus,
            int errorCode) {
        // May run on another thread, so the view work is posted to the handler, which runs on the
        // main thread.
        super.onStatusChanged(oldStatus, newStatus, errorCode);
        // this may invoke by outer thread
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Only a transition out of ONLINE, for example ONLINE to OFFLINE, repeats the
                // first-word display-name copy used in onGTalkAccountUpdated. OFFLINE to ONLINE
                // goes straight to the status refresh.
                if (oldStatus == AccountStatus.ONLINE
                        && newStatus != AccountStatus.ONLINE) {
                    if (!getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                            .getBoolean("sharepref_key_is_set_displayname", false)) {
                        // Here the GTalkAccount is fetched from TigerManager, because this
                        // callback does not supply one.
                        GTalkAccount account = TigerManager.getInstance().getAccountService().getGTalkAccount();
                        if (TigerManager.getInstance().getAccountService().getAccount() != null && account != null) {
                            String displayName = null;
                            if (account.getDisplayName() != null) {
                                String[] strings = account.getDisplayName().split(" ");
                                displayName = strings[0];
                            }
                            TigerManager.getInstance().getAccountService().getAccount().setDisplayName(displayName);
                        }
                    }

                }
                updateStatusView();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_gmail_panel:
                // The panel does nothing while connecting. With a GTalk account it opens the
                // presence list, and without one it opens dialog 111, which the superclass builds.
                if (AccountStatus.CONNECTING != connectionManager
                        .getStatus(ServiceType.XMPP_PHONE)) {
                    if (accountService.getGTalkAccount() != null) {
                        showDialog(0);
                    } else {
                        showDialog(111);
                    }
                }
                break;
            case R.id.rl_setting_gmail_log_out:
                Analytics.logEvent("Settings_GoogleAccount_LogOut_Clicked");
                showDialog(1);
                break;
            case R.id.iv_public_header_back:
                // Back restarts SettingActivity explicitly and finishes, rather than popping the
                // back stack.
                startActivity(new Intent(this, SettingActivity.class));
                finish();
                break;
            case R.id.rl_setting_signature_touch_area:
                Analytics.logEvent("Settings_Account_Signature_Clicked");
                showDialog(2);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before refreshAccountState, which finds and fills its views.
        setContentView(R.layout.activity_setting_gmail_account);
        refreshAccountState();

        // Uses the same test as a panel click: with no GTalk account and no connection in
        // progress, dialog 111 appears at once.
        if (accountService.getGTalkAccount() == null
                && connectionManager.getStatus(ServiceType.XMPP_PHONE) != AccountStatus.CONNECTING) {
            showDialog(111);
        }

        // Registered after the first bind, so only later presence and account changes trigger the
        // callbacks above.
        connectionManager.addPresenceListener(ServiceType.XMPP_PHONE, this);
        accountService.addAccountListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this once per id and caches the result until removeDialog in onDestroy.
        // A reopened signature dialog therefore reuses its EditText and keeps earlier input.
        Dialog dlg = null;
        switch (id) {
            case 0:
                dlg = new StatusDialog(this);
                ((StatusDialog) dlg).requestWindowFeature(Window.FEATURE_NO_TITLE);
                break;
            case 1:
                // The positive slot holds Cancel and only closes; the negative slot holds the
                // logout action.
                dlg = new AlertDialog.Builder(this)
                        .setMessage(R.string.setting_gmail_logout_alert_body)
                        .setPositiveButton(R.string.Cancel, null)
                        .setNegativeButton(R.string.setting_alert_logout,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                        // Back stays blocked and the progress stays up until
                                        // onAccountUpdated calls enableBack and dismissProgress.
                                        disableBack();
                                        showProgressMessage(R.string.dialog_sending_request);

                                        // Added before the request so the LOGOUT_SUCCESS or
                                        // UNBIND_SUCCESS callback reaches this activity.
                                        accountService
                                                .addAccountActionListener(GmailAccountActivity.this);
                                        Account2 account = accountService
                                                .getAccount();
                                        // With both GOOGLE and TEL entries, only the first GOOGLE
                                        // entry is unbound by user name, which leads to
                                        // UNBIND_SUCCESS. With GOOGLE only, no GOOGLE entry, or a
                                        // null Account2, a full logout runs instead.
                                        if (account != null
                                                && account.hasAccount(AccountType.GOOGLE)) {
                                            // With a phone account too, only the Google account is unbound
                                            if (account.hasAccount(AccountType.TEL)) {
                                                Account2 belrinoAccount = accountService.getAccount();
                                                String userName = ((AccountEntry) belrinoAccount
                                                        .getAccounts(AccountType.GOOGLE).get(0))
                                                        .getUserName();
                                                accountService.unbind(
                                                        AccountType.GOOGLE,
                                                        userName);
                                            } else {
                                                accountService.logout();
                                            }
                                        } else {
                                            accountService.logout();
                                        }
                                    }

                                }).create();
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                View myView = inflater.inflate(R.layout.dialog_gmail_signature, null);
                final EditText signatureInput = (EditText) myView
                        .findViewById(R.id.setting_signature);

                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.setting_dialog_signature_title)
                        .setView(myView)
                        .setPositiveButton(R.string.Cancel, null)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String input = signatureInput.getText().toString();
                                // Empty input changes nothing, though the dialog still closes.
                                if (!TextUtils.isEmpty(input)) {

                                    if (isFirstSignatureModify()) {
                                        Analytics.logEvent("Settings_GoogleAccount_Signature_Modified");
                                        markSignatureModified();
                                    }

                                    // The view and account are updated only with a GTalk account.
                                    // The analytics flag and the flag below are set even without
                                    // one.
                                    GTalkAccount gtalkAccount = accountService.getGTalkAccount();
                                    if (gtalkAccount != null) {
                                        signatureText.setText(input);
                                        gtalkAccount.setSignature(input);
                                    }

                                    // Records in the "signature" preferences file that a non-empty
                                    // signature has been submitted at least once; later
                                    // submissions leave it true.
                                    if (!getSharedPreferences("signature",
                                            MODE_PRIVATE).getBoolean("signature", false)) {
                                        getSharedPreferences("signature",
                                                MODE_PRIVATE).edit()
                                                .putBoolean("signature", true)
                                                .commit();
                                    }
                                }
                            }

                        }).create();
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        // Unregisters both listeners so presence and account callbacks stop reaching a destroyed
        // activity.
        connectionManager.removePresenceListener(ServiceType.XMPP_PHONE, this);
        accountService.removeAccountListener(this);
        super.onDestroy();
        // Drops the cached dialogs for every id this activity shows, so a new instance builds
        // fresh ones.
        removeDialog(0);
        removeDialog(2);
        removeDialog(111);
        removeDialog(1);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is handed to ActivityExitHelper first and then still passed to the
                // superclass.
                ActivityExitHelper.handleBack(this);
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Completes a logout that finished while the app was in the background.
        if (pendingLogout) {
            restartApp();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Completes a deferred unbind. onStart runs before onResume when the activity comes back
        // to the front.
        if (pendingUnbind) {
            startActivity(new Intent(GmailAccountActivity.this,
                    SettingActivity.class));
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Adds nothing beyond the superclass behaviour.
        super.onStop();
    }


}
