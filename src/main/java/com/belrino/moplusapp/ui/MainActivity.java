/*
 * Runs the home screen that a signed-in user lands on, and first makes sure an account exists in
 * the current Account2 form. If one is missing, it starts an upgrade from legacy stored data or
 * the GTalk account, or it sends the user to the welcome screen. onCreate, onRestart and
 * upgradeRunnable share one account check. Upgrade results come back through
 * accountUpdateCallback, which retries with a delay and falls back to a network error dialog after
 * repeated failures. Once set up, the screen shows feature icons, unread and missed-call badges
 * counted on worker threads, a presence status icon and panel, a bulletin board, a contacts-upload
 * prompt and a banner ad. Listeners are registered in onCreate and removed again in onDestroy.
 */
package com.belrino.moplusapp.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.util.AppConfig;
import com.belrino.moplusapp.common.ThemeManager;
import com.belrino.moplusapp.call.KeypadDialerActivity;
import com.belrino.moplusapp.calllog.CallLogActivity;
import com.belrino.moplusapp.contact.ContactListActivity;
import com.belrino.moplusapp.favorite.FavoritesActivity;
import com.belrino.moplusapp.invite.AddFriendActivity;
import com.belrino.moplusapp.invite.InviteActivity;
import com.belrino.moplusapp.message.MessageThreadActivity;
import com.belrino.moplusapp.prov.ConfirmNumberActivity;
import com.belrino.moplusapp.prov.GmailProvisionActivity;
import com.belrino.moplusapp.prov.ProvBaseActivity;
import com.belrino.moplusapp.prov.TelProvisionActivity;
import com.belrino.moplusapp.prov.WelcomeActivity;
import com.belrino.moplusapp.setting.EarnCreditActivity;
import com.belrino.moplusapp.setting.GmailAccountActivity;
import com.belrino.moplusapp.setting.SettingActivity;
import com.belrino.moplusapp.setting.TelAccountActivity;
import com.belrino.moplusapp.test.TestActivity;
import com.belrino.moplusapp.view.AutoGrayImageView;
import com.belrino.tiger.analytics.EventBatch;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.AccountService;
import com.belrino.tiger.api.CallLogManager;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.ContactManager;
import com.belrino.tiger.api.GTalkAccount;
import com.belrino.tiger.api.Message2;
import com.belrino.tiger.api.MessageContent;
import com.belrino.tiger.api.MessageManager;
import com.belrino.tiger.api.ProductConfig;
import com.belrino.tiger.api.TigerManager;
import com.belrino.tiger.contact.upload.ContactUploader;
import com.belrino.tiger.presence.PresenceStateStore;
import com.tormerio.app.analytics.Analytics;
import com.tormerio.app.framework.LaunchHistory;
import com.tormerio.commons.config.ConfigUtils;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.NotificationBundle;
import com.tormerio.contacts.api.ContactsUploadManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.error.AdError;
import net.vallara.ads.expressad.BannerAd;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hub activity that implements the listener interfaces it registers in onCreate, so every update
 * from the managers, the theme and the bulletin board arrives here and is pushed to views through
 * the main thread.
 */
public class MainActivity extends ProvBaseActivity implements View.OnClickListener, ThemeManager.ThemeListener,
        BulletinBoardController.BulletinListener, CallLogManager.CallLogListener, MessageManager.MessageListener,
        CallManager.PresenceListener, AccountService.AccountListener {

    /**
     * Spinner shown in place of headerStatusIcon while the XMPP_PHONE presence is CONNECTING;
     * showConnectingState and updateHeaderStatusIcon switch between the two.
     */
    private View progressBar;
    private ImageView headerStatusIcon;

    private LinearLayout rootLayout;
    /**
     * Pop-up panel with the available, busy and offline choices; touching the root layout,
     * choosing a status, pressing back or resuming the screen hides it again.
     */
    private View statusPanel;
    private View setStatusView;
    private ImageView setStatusHeaderIcon;
    private View availableStatusView;
    private View busyStatusView;
    private View offlineStatusView;
    private TextView usernameText;

    private ImageView messagesIcon;
    private ImageView callLogsIcon;
    private ImageView favoritesIcon;
    private ImageView contactsIcon;
    private ImageView keypadIcon;
    private ImageView inviteIcon;

    private ImageView backButton;

    /**
     * Badge texts are read back in onClick to bucket the count for analytics, so the text formats
     * set by updateMessageBadge and updateCallLogBadge ("0", digits or "...") must stay parseable
     * there.
     */
    private TextView messageBadge;
    private TextView callLogBadge;

    private WebView webView;

    private BannerAd bannerAd;

    /**
     * Kept so startUpgrade, upgradeRunnable and the update callback can dismiss it once the
     * upgrade succeeds or a retry begins, and so showNetworkErrorDialog avoids stacking a second
     * copy.
     */
    private Dialog networkErrorDialog;
    private Dialog betaAlertDialog;
    /**
     * Created once by startUpgrade and reused with show() on later attempts; dismissed when an
     * account check reports the upgrade complete, when the network is found to be down, and in
     * onDestroy.
     */
    private ProgressDialog upgradingDialog;

    /**
     * Counts consecutive non-success results delivered to accountUpdateCallback; it is reset to 0
     * when it reaches 5 and the error dialog is shown, and when startUpgrade finds no active
     * network.
     */
    private int upgradeFailureCount;

    /**
     * Passed unchanged as the "iHSAccountLevel" extra to every screen started through
     * openActivity.
     */
    private GTalkAccount.AccountLevel accountLevel;
    private CallManager presenceManager;
    private CallLogManager callLogManager;

    private MessageManager messageManager;
    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so everything posted to it runs on the UI thread; it also carries the delayed
     * upgrade retries that onDestroy cancels.
     */
    private Handler handler = new Handler();

    /**
     * Set at the start of onCreate and used only to log elapsed milliseconds at each stage of
     * start-up.
     */
    private long startTimeMillis;

    private BulletinBoardController bulletinBoardController;

    /**
     * The three outcomes of checkAccountForUpgrade2, which onCreate, onRestart, upgradeRunnable
     * and accountUpdateCallback each switch on to open the welcome screen, finish the upgrade, or
     * start one.
     */
    private enum AccountCheckState {
        NO_ACCOUNT_INFO,
        NEED_UPGRADE,
        UPGRADED_COMPLETE_OR_NO_NEED
    }

    /**
     * Names read from the legacy stored account by getOldAccount2: the first non-empty TEL
     * sub-account name and the first non-empty GOOGLE sub-account name, either of which may be
     * empty.
     */
    private class OldAccount {
        public String telAccountName;
        public String googleAccountName;
    }

    /**
     * accountName and accountType are filled only when state is NEED_UPGRADE; for the other two
     * states they stay null.
     */
    private class AccountCheckResult {
        public AccountCheckState state;
        public String accountName;
        public Account2.AccountType accountType;
    }

    /**
     * Re-runs the account check and acts on it. It runs on the main thread both when posted 10,000
     * ms after a failed upgrade and when called directly from the network error dialog's OK
     * button.
     */
    private Runnable upgradeRunnable = new Runnable() {
        @Override
        public void run() {

            Logger.debug("MainActivity123", "upgrade runnable start run");
            AccountCheckResult result = checkAccountForUpgrade2();
            Logger.debug("MainActivity123", "upgrade runnable run(), account check result = " + result.state);

            switch (result.state) {
                case NO_ACCOUNT_INFO:
                    Logger.debug("No GTalk Account, no LionAccount");
                    Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    break;
                case UPGRADED_COMPLETE_OR_NO_NEED:
                    // The upgrade is finished, so the callback is no longer needed, and the legacy
                    // stored data is deleted so later checks can't pick it up again.
                    accountService.removeAccountUpdateCallback(accountUpdateCallback);
                    clearOldAccount();

                    if (upgradingDialog != null && upgradingDialog.isShowing()) {
                        upgradingDialog.dismiss();
                    }

                    if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
                        networkErrorDialog.dismiss();
                    }
                    break;
                case NEED_UPGRADE:
                    // The callback is registered before startUpgrade so that the result of
                    // upgradeAccount reaches accountUpdateCallback.
                    accountService.addAccountUpdateCallback(accountUpdateCallback);
                    startUpgrade(result.accountName, result.accountType);
                    break;
            }
        }
    };

    /**
     * Receives the outcome of accountService.upgradeAccount. Success re-runs the account check to
     * decide whether more work remains, and any other action counts as a failure, which is retried
     * later or reported with a dialog. UI changes are routed through runOnUiThread or the handler
     * so they run on the main thread whatever thread delivers the callback.
     */
    private AccountService.AccountUpdateCallback accountUpdateCallback = new AccountService.AccountUpdateCallback() {
        @Override
        public void onAccountUpdated(Account2 account, AccountService.AccountAction result) {

            Logger.debug("MainActivity123", "onAccountUpdated(), account = " + account + ", result = " + result +
                    ", upgrade failed count = " + upgradeFailureCount);

            switch (result) {
                case CREATE_SUCCESS:
                    // On success the check normally finds accountService.getAccount() non-null and
                    // reports UPGRADED_COMPLETE_OR_NO_NEED; NEED_UPGRADE comes back only while no
                    // Account2 exists yet, in which case another upgrade is started with the new
                    // name and type.
                    AccountCheckResult accountCheckResult = checkAccountForUpgrade2();
                    Logger.debug("MainActivity123", "onAccountUpdated(), account check result = " + accountCheckResult.state);

                    switch (accountCheckResult.state) {
                        case NO_ACCOUNT_INFO:
                            Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();

                            trackUpdateFailed("NoAccountInfo");
                            break;
                        case UPGRADED_COMPLETE_OR_NO_NEED:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (upgradingDialog != null && upgradingDialog.isShowing()) {
                                        upgradingDialog.dismiss();
                                    }

                                    if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
                                        networkErrorDialog.dismiss();
                                    }
                                }
                            });

                            // The legacy display name has to be read before clearOldAccount below
                            // deletes the stored data; a non-empty name is copied onto the new
                            // Account2.
                            String googleAccount = getOldDisplayName2();

                            if (!TextUtils.isEmpty(googleAccount)) {
                                accountService.getAccount().setDisplayName( googleAccount);
                            }

                            clearOldAccount();

                            // Removal is deferred to the handler so it happens on the main thread
                            // after this callback has returned, instead of from inside the
                            // callback being removed.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    accountService.removeAccountUpdateCallback(accountUpdateCallback);
                                }
                            });

                            trackUpdateSuccess();
                            break;
                        case NEED_UPGRADE:
                            startUpgrade(accountCheckResult.accountName, accountCheckResult.accountType);
                            break;
                    }
                    break;
                default:
                    // Every action other than CREATE_SUCCESS lands here, including the
                    // verification and wrong-number results, not just network errors.
                    upgradeFailureCount++;

                    // Example: failures 1 to 4 each schedule upgradeRunnable 10,000 ms later; the
                    // 5th resets the counter to 0 and shows the error dialog instead, and its OK
                    // button starts a new attempt at once.
                    if (upgradeFailureCount >= 5) {
                        upgradeFailureCount = 0;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNetworkErrorDialog();
                            }
                        });
                    } else {
                        handler.postDelayed(upgradeRunnable, 10000);
                    }

                    // The failure is tracked on every path, whether a retry was scheduled or the
                    // dialog was shown.
                    trackUpdateFailed(getUpdateFailureReason(result));
                    break;
            }
        }

        // No-OP
        @Override
        public void onVerifyCodeFailed(AccountService.AccountEntry account, AccountService.AccountSyncResult syncResult) { }
        @Override
        public void onVerifyTypesUpdated(ArrayList<AccountService.AccountEntry> accounts) { }
        @Override
        public void onVerifyCodeReady(AccountService.AccountEntry account, String oldDisplayName, String newDisplayName) { }

        // Maps an upgrade action to the reason label sent with Account_Update_Failed; null and any
        // action not listed here give an empty reason.
        private String getUpdateFailureReason(AccountService.AccountAction updateResult) {
            String reason;

            if (updateResult == null) {
                reason = "";
            } else {
                switch (updateResult) {
                    case CREATE_NETWORK_ERROR:
                        reason = "NetworkError";
                        break;
                    case CREATE_VERIFICATION_ERROR:
                        reason = "VerificationError";
                        break;
                    case CREATE_VERIFICATION_TIMEOUT:
                        reason = "VerificationTimeout";
                        break;
                    case CREATE_ACCOUNT_ALREADY_USED:
                        reason = "AlreadyUsed";
                        break;
                    case CREATE_VERIFY_CODE_NOT_RECEIVED:
                        reason = "VerifyCodeNotReceived";
                        break;
                    case CREATE_WRONG_NUMBER:
                        reason = "WrongNumber";
                        break;
                    case CREATE_FAILED:
                        reason = "Other";
                        break;
                    default:
                        reason = "";
                        break;
                }
            }

            return reason;
        }

        // Sends a single Account_Update_Success event with no parameters.
        private void trackUpdateSuccess() {
            EventBatch event = new EventBatch();
            event.add("Account_Update_Success", null, null);
            event.send();
        }

        // Sends a single Account_Update_Failed event whose Reason parameter comes from
        // getUpdateFailureReason or names the no-account case.
        private void trackUpdateFailed(String reason) {
            EventBatch event = new EventBatch();
            event.add("Account_Update_Failed", "Reason", reason);
            event.send();
        }
    };

    /**
     * Builds and shows a non-cancelable dialog unless one is already visible, so repeated failures
     * don't stack dialogs. Its only way out is OK, which dismisses it and runs upgradeRunnable
     * immediately to try again.
     */
    private void showNetworkErrorDialog() {
        Logger.debug("MainActivity123", "showNetworkProblemDialogForUpgrading()");

        if (networkErrorDialog == null || !networkErrorDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.upgrade_notification_network_error);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    upgradeRunnable.run();
                }
            });

            networkErrorDialog = builder.create();
            networkErrorDialog.show();
        }
    }

    /**
     * Reads the legacy account from private preferences as Base64 text holding UTF-8 JSON. It
     * returns null when nothing is stored, when decoding or parsing fails, when there is no
     * mainAccount object or subAccounts array, or when neither a TEL nor a GOOGLE name is found.
     */
    private OldAccount getOldAccount2() {
        Logger.debug("MainActivity123", "getOldAccount()");

        OldAccount oldAccount = null;

        // Same preference file and key as getOldDisplayName2 and clearOldAccount, so clearing it
        // makes both readers return null.
        String storedAccount = getSharedPreferences("com.belrino.monkey.gv", Context.MODE_PRIVATE).getString("", null);

        if (!TextUtils.isEmpty(storedAccount)) {
            JSONObject jsonLionAccount = null;
            try {
                // Any decoding or parsing exception is only logged; jsonLionAccount then stays
                // null, and the mainAccount check below returns null.
                byte[] rawData = Base64.decode(storedAccount, Base64.DEFAULT);
                String json = new String(rawData, "UTF-8");
                Logger.debug("load() lionAccount loaded");
                jsonLionAccount = new JSONObject(json);
            } catch (Exception e) {
                Logger.error("load(), parse stored account error!");
            }

            JSONObject lionMainAccount = null;

            if (jsonLionAccount != null) {
                lionMainAccount = jsonLionAccount.optJSONObject("mainAccount");
            }

            // Only the presence of mainAccount is required here; its contents are read by
            // getOldDisplayName2.
            if (lionMainAccount == null) {
                return null;
            }

            oldAccount = new OldAccount();

            JSONArray lionSubAccountJsons = jsonLionAccount.optJSONArray("subAccounts");
            if (lionSubAccountJsons != null) {
                int count = lionSubAccountJsons.length();

                for (int i = 0 ; i < count ; i++) {
                    JSONObject lionAccountJson = lionSubAccountJsons.optJSONObject(i);

                    if (lionAccountJson != null) {
                        // org.json optString returns an empty string for a missing key, so a
                        // missing name arrives as empty rather than null; the isEmpty checks below
                        // then let a later entry of the same type fill the slot.
                        String accountName = lionAccountJson.optString("accountName");
                        String accountType = lionAccountJson.optString("type");

                        if (accountName != null && accountType != null) {
                            // Types are matched against the enum's type names; entries of any
                            // other type are ignored.
                            if (accountType.equals(Account2.AccountType.TEL.getTypeName())) {
                                if (TextUtils.isEmpty(oldAccount.telAccountName)) {
                                    oldAccount.telAccountName = accountName;
                                }
                            } else if (accountType.equals(Account2.AccountType.GOOGLE.getTypeName())) {
                                if (TextUtils.isEmpty(oldAccount.googleAccountName)) {
                                    oldAccount.googleAccountName = accountName;
                                }
                            }
                        }
                    }
                }

                // A subAccounts array that yields no usable name counts the same as no stored
                // account.
                if (TextUtils.isEmpty(oldAccount.telAccountName) && TextUtils.isEmpty(oldAccount.googleAccountName)) {
                    oldAccount = null;
                }
            } else {
                oldAccount = null;
            }
        }

        return oldAccount;
    }

    /**
     * Logs Notification_Clicked when the current intent carries from_notification=true;
     * onNewIntent calls it again after replacing the intent, so each notification launch is
     * counted.
     */
    private void trackNotificationClick() {
        if (getIntent().getBooleanExtra("from_notification", false)) {
            Map<String, String> infoMap = new HashMap<>();
            infoMap.put("Type", "OpenMo+");
            Analytics.logEvent("Notification_Clicked", infoMap);
        }
    }

    /**
     * CONNECTING swaps the icon for the spinner; every other status hides the spinner through
     * updateHeaderStatusIcon and then picks the drawable, with UNKNOWN drawn the same as OFFLINE.
     */
    private void updateStatusIcon(CallManager.AccountStatus status) {
        switch (status) {
            case CONNECTING:
                showConnectingState();
                break;
            case BUSY:
                updateHeaderStatusIcon();
                headerStatusIcon.setBackgroundResource(R.drawable.monkey_android_main_status_donotdisturb);
                break;
            case UNKNOWN:
            case OFFLINE:
                updateHeaderStatusIcon();
                headerStatusIcon.setBackgroundResource(R.drawable.monkey_android_main_status_offline);
                break;
            case ONLINE:
                updateHeaderStatusIcon();
                headerStatusIcon.setBackgroundResource(R.drawable.monkey_android_main_status_online);
                break;
        }
    }

    /**
     * Starts a feature screen with the current account level and this class's simple name as the
     * caller extras.
     */
    private void openActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);

        intent.putExtra("iHSAccountLevel", accountLevel);
        intent.putExtra("father_activity", MainActivity.class.getSimpleName());
        startActivity(intent);
    }

    /**
     * Starts an upgrade only when there is an active, connected network. Otherwise it shows the
     * error dialog and resets the failure counter so the next run of five retries starts from
     * zero. The result arrives through accountUpdateCallback, which callers register beforehand.
     */
    private void startUpgrade(String accountName, Account2.AccountType accountType) {
        Logger.debug("MainActivity123", "upgrade()");

        // getActiveNetworkInfo returns null when no network is active, so the null test must come
        // before isConnected.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected()) {
            Logger.debug("MainActivity123", "upgrade(), network is disconnected");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (upgradingDialog != null && upgradingDialog.isShowing()) {
                        upgradingDialog.dismiss();
                    }

                    showNetworkErrorDialog();
                }
            });

            upgradeFailureCount = 0;
        } else {
            Logger.debug("MainActivity123", "upgrade(), network is connected");

            accountService.upgradeAccount(accountType, accountName, true);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
                        networkErrorDialog.dismiss();
                    }

                    // The progress dialog is non-cancelable and has no title, so it stays up until
                    // the code dismisses it after a successful check, a network failure or
                    // onDestroy.
                    if (upgradingDialog == null) {
                        upgradingDialog = ProgressDialog.show(MainActivity.this, null,
                                getResources().getString(R.string.upgrading), false, false);
                    } else {
                        upgradingDialog.show();
                    }
                }
            });
        }
    }

    /**
     * Called before setStatus in onClick, so CurrentStatus records the presence state the user is
     * leaving and ChosedStatus the one chosen.
     */
    private void trackStatusChange(CallManager.AccountStatus chosedStatus) {
        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("ChosedStatus", chosedStatus.toString());
        infoMap.put("CurrentStatus", PresenceStateStore.getInstance().getCurrentStatus().toString());
        Analytics.logEvent( "Main_Status_Changed", infoMap);
    }

    /**
     * Besides logging, this redraws the header icon for the new status; oldStatus is not used
     * here.
     */
    private void logUserStatusChange(CallManager.AccountStatus status, CallManager.AccountStatus oldStatus, int reason) {
        Logger.debug("onUserStatusChanged(),  status = " + status + ", reason = " + reason);
        updateStatusIcon(status);
    }

    /**
     * Decides what start-up must do. An existing Account2 means nothing to upgrade. Otherwise
     * legacy stored data is preferred, TEL before GOOGLE. Without it, a GTalk account is upgraded
     * as GOOGLE using its account name, and with no GTalk account either the user has no account
     * at all. Example: legacy data with both names upgrades the TEL name first.
     */
    private AccountCheckResult checkAccountForUpgrade2() {
        AccountCheckResult result = new AccountCheckResult();

        Account2 account2 = accountService.getAccount();

        if (account2 != null) {
            result.state = AccountCheckState.UPGRADED_COMPLETE_OR_NO_NEED;
        } else {
            OldAccount oldAccount = getOldAccount2();

            if (oldAccount != null && (!TextUtils.isEmpty(oldAccount.telAccountName) || !TextUtils.isEmpty(oldAccount.googleAccountName))) {
                // upgrade the TEL account first if it exists
                if (!TextUtils.isEmpty(oldAccount.telAccountName)) {
                    result.state = AccountCheckState.NEED_UPGRADE;
                    result.accountName = oldAccount.telAccountName;
                    result.accountType = Account2.AccountType.TEL;
                } else {
                    result.state = AccountCheckState.NEED_UPGRADE;
                    result.accountName = oldAccount.googleAccountName;
                    result.accountType = Account2.AccountType.GOOGLE;
                }
            } else if (accountService.getGTalkAccount() == null) {
                // for user who does not upgrade to Account2 and currently logged out, display welcome screen
                result.state = AccountCheckState.NO_ACCOUNT_INFO;
            } else {
                result.state = AccountCheckState.NEED_UPGRADE;
                result.accountName = accountService.getGTalkAccount().getAccountName();
                result.accountType = Account2.AccountType.GOOGLE;
            }
        }

        // These lines and the sub-account loops below only log the current accounts and don't
        // change the result.
        Logger.debug("MainActivity123", "checkAccountForUpgrade(), gtalk account = " + accountService.getGTalkAccount());
        Logger.debug("MainActivity123", "checkAccountForUpgrade(), lion account = " + accountService.getAccount());

        if (accountService.getAccount() != null) {
            for (Account2.SubAccount entry : accountService.getAccount().getSubAccounts(Account2.AccountType.TEL)) {
                Logger.debug("MainActivity123", "checkAccountForUpgrade(), tel sub account = " + entry.getAccountName());
            }

            for (Account2.SubAccount entry : accountService.getAccount().getSubAccounts(Account2.AccountType.GOOGLE)) {
                Logger.debug("MainActivity123", "checkAccountForUpgrade(), google sub account = " + entry.getAccountName());
            }
        }

        return result;
    }

    /**
     * Decodes the same legacy stored JSON as getOldAccount2 and returns mainAccount's
     * display_name. The result is null when nothing is stored or parsing fails, and empty when the
     * key is missing.
     */
    private String getOldDisplayName2() {
        Logger.debug("MainActivity123", "getOldDisplayName()");

        String oldDisplayName = null;

        String storedAccount = getSharedPreferences("com.belrino.monkey.gv", Context.MODE_PRIVATE).getString("", null);

        if (!TextUtils.isEmpty(storedAccount)) {
            JSONObject jsonLionAccount = null;
            try {
                byte[] rawData = Base64.decode(storedAccount, Base64.DEFAULT);
                String json = new String(rawData, "UTF-8");
                Logger.debug("load() lionAccount loaded");
                jsonLionAccount = new JSONObject(json);
            } catch (Exception e) {
                Logger.error("load(), parse stored account error!");
            }

            JSONObject lionMainAccount = null;

            if (jsonLionAccount != null) {
                lionMainAccount = jsonLionAccount.optJSONObject("mainAccount");
            }

            if (lionMainAccount != null) {
                oldDisplayName = lionMainAccount.optString("display_name");
            }
        }

        return oldDisplayName;
    }

    /**
     * commit writes synchronously, so an account check made right after this call already sees no
     * legacy data.
     */
    private void clearOldAccount() {
        getSharedPreferences("com.belrino.monkey.gv", Context.MODE_PRIVATE).edit().remove("").commit();
    }

    /**
     * Flips the status panel between visible and invisible, raising it above its siblings when
     * shown. With a GTalk account it then fills in the name and avatar.
     */
    private void toggleStatusPanel() {
        if (statusPanel.getVisibility() != View.VISIBLE) {
            statusPanel.setVisibility(View.VISIBLE);
            statusPanel.bringToFront();
        } else {
            statusPanel.setVisibility(View.INVISIBLE);
        }

        GTalkAccount account = accountService.getGTalkAccount();
        if (account != null) {
            String username;
            String displayName;

            displayName = account.getDisplayName();
            if (!TextUtils.isEmpty(displayName)) {
                username = displayName;
            } else {
                String usernameBlock = account.getAccountName();
                // Without a display name, the part of the account name before the first "@" is
                // shown; for example "abc@xyz" shows "abc", and a name with no "@" is shown whole.
                username = usernameBlock.split("\\@")[0];
            }
            usernameText.setText(username);
            account.loadAvatar(setStatusHeaderIcon);
        }
    }

    @Override
    public void onMessageContentUpdated(long messageId, MessageContent content) {

    }

    /**
     * Runs on every onResume. It returns at once for the GVPHONE product, or once the user has
     * chosen either way, because the stored key exists for both answers. Users whose first launch
     * predates the threshold version get the config default without a dialog. Newer users get a
     * non-cancelable yes/no dialog whose answer is stored.
     */
    private void showContactsUploadAlert() {

        Logger.info( "show Contacts Upload Alert method entered");

        if (AppFlavor.Config.type == ProductConfig.ProductType.GVPHONE
                || PreferenceManager.getDefaultSharedPreferences(this).contains("belrino_user_agreed_upload_contacts")) { //已经决定过了
            return;
        }

        final String firstLaunchVersion = LaunchHistory.getFirstLaunch().versionName;
        final String firstContactUploadAlertVersion = "";

        // 决定现在开始显示，那么仅对新安装用户显示，老用户不显示
        boolean oldUser = ActivityHelper.versionToNumber(firstLaunchVersion) < ActivityHelper.versionToNumber(firstContactUploadAlertVersion);

        Logger.info("firstLaunchVersion=" + ActivityHelper.versionToNumber(firstLaunchVersion) + ", firstContactUploadAlertVersion=" + ActivityHelper.versionToNumber(firstContactUploadAlertVersion));
        if (oldUser) {
            Logger.info("old user upgrade, skip alert");
            // This config flag defaults to false, so when it is absent, upload is switched off for
            // users who never decided.
            boolean uploadWhenUndecided = ConfigUtils.optBoolean(false, new String[]{"Application", "ContactsUploadPermission", "UploadWhenUserNotDecided"});
            // Upload state changes only when it differs from the config value, and upload starts
            // only when it has just been enabled. This path stores no choice, so it repeats on
            // each resume but does nothing further unless the config changes.
            if (ContactsUploadManager.isUploadEnabled() != uploadWhenUndecided) {
                ContactsUploadManager.setUploadEnabled(uploadWhenUndecided);
                if (uploadWhenUndecided) {
                    ContactsUploadManager.uploadContacts();
                    ContactUploader.start();
                }
            }
        } else {
            Logger.info("new installed user, show alert");
            // Dialog title, body and button labels come from remote config, with the literals here
            // used when a key is missing.
            String alertTitle = ConfigUtils.optString("Discover Friends on Mo+", new String[]{"Application", "ContactsUploadPermission", "AlertTitle"});
            String alertMessage = ConfigUtils.optString("Mo+ needs to match your contact list on the cloud in order to make free calls to friends.", new String[]{"Application", "ContactsUploadPermission", "AlertContent"});
            String alertYesButton = ConfigUtils.optString("", new String[]{"Application", "ContactsUploadPermission", "AlertYesButton"});
            String alertNoButton = ConfigUtils.optString("", new String[]{"Application", "ContactsUploadPermission", "AlertNoButton"});

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(alertTitle);
            builder.setMessage(alertMessage);
            builder.setCancelable(false);
            builder.setPositiveButton(alertYesButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Logger.info("User agreed to upload contacts!!!");
                    Analytics.logEvent("UploadContact_Alert_Showed", "Result", "Agreed");

                    ContactsUploadManager.setUploadEnabled(true);
                    ContactsUploadManager.uploadContacts();
                    ContactUploader.start();
                    // Stored with commit so the early-return check at the top of this method sees
                    // the choice immediately on the next resume.
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                            .putBoolean("belrino_user_agreed_upload_contacts", true).commit();
                }
            });
            builder.setNegativeButton(alertNoButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Logger.info("User denied to upload contacts!!!");
                    Analytics.logEvent("UploadContact_Alert_Showed", "Result", "Denied");

                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                            .putBoolean("belrino_user_agreed_upload_contacts", false).commit();
                    onContactsAlertDismissed();
                }
            });

            // Shown through the base class's managed dialog helper rather than directly.
            super.showManagedDialog(builder.create());
        }

    }

    /**
     * Creates the controller on first use and shows the board in the rootview1 container only when
     * the manager has a board and its shouldShow flag is set. Each display is logged with the
     * board type.
     */
    private void showBulletinBoard() {
        if (bulletinBoardController == null) {
            bulletinBoardController = new BulletinBoardController();
        }

        BulletinBoard bulletinBoard = BulletinBoardManager.getInstance(getApplicationContext()).getBulletinBoard();
        if (bulletinBoard != null && BulletinBoardManager.getInstance(getApplicationContext()).shouldShow()) {

            ViewGroup rootviewW = (ViewGroup) findViewById(R.id.rootview1);
            bulletinBoardController.show(rootviewW, bulletinBoard, this);

            HashMap<String, String> infoMap = new HashMap<String, String>();
            infoMap.put("BoardType", String.valueOf(bulletinBoard.getType()));
            Analytics.logEvent("Bigboard_Viewed ", infoMap);
        } else {
            Logger.info("bulletinBoard is null or is dismissed");
        }
    }

    /**
     * Hides the spinner, then shows the status icon only when there is a GTalk account or an
     * Account2 with a GOOGLE sub-account, since presence applies only to those.
     */
    private void updateHeaderStatusIcon() {
        progressBar.setVisibility(View.INVISIBLE);

        if (accountService.getGTalkAccount() == null && (accountService.getAccount() == null || !accountService.getAccount().hasSubAccount(Account2.AccountType.GOOGLE))) {
            headerStatusIcon.setVisibility(View.INVISIBLE);
        } else {
            headerStatusIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The previous_function extra is removed so a later onResume with the same intent doesn't
     * count as a fresh provisioning and show the toast again.
     */
    private void showLoginWelcome() {
        Toast.makeText(getApplicationContext(), R.string.login_welcome, Toast.LENGTH_LONG).show();
        getIntent().removeExtra("previous_function");
    }

    private void showConnectingState() {
        headerStatusIcon.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the unread count on a new thread and applies it on the UI thread. Example: 1–9 shows
     * the digits on the single badge, 10–99 the digits on the double badge, 100 or more shows
     * "..." with the background unchanged, and 0 or less sets "0" and hides the badge.
     */
    private void updateMessageBadge() {
        Logger.debug("updateMessageUnreadCountNotice()");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // messageManager is assigned in onCreate, so calls made before then do nothing.
                if (messageManager != null) {
                    final int count = messageManager.getUnreadCount();
                    Logger.debug("updateMessageUnreadCountNotice(), unread message count = " + count);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (count > 0 && count < 10) {
                                messageBadge.setVisibility(View.VISIBLE);
                                messageBadge.setText(count + "");
                                messageBadge.setBackgroundResource(R.drawable.monkey_android_badge_single);
                            } else if (count >= 10 && count < 100) {
                                messageBadge.setVisibility(View.VISIBLE);
                                messageBadge.setText(count + "");
                                messageBadge.setBackgroundResource(R.drawable.monkey_android_badge_double);
                            } else if (count >= 100) {
                                messageBadge.setVisibility(View.VISIBLE);
                                messageBadge.setText("...");
                            } else {
                                messageBadge.setText("0");
                                messageBadge.setVisibility(View.INVISIBLE);
                            }
                        }
                        
                    });
                }
            }
        }).start();
    }

    /**
     * Same scheme as updateMessageBadge but for the missed-call count: digits for 1–99 with the
     * single or double badge, "..." from 100, and a hidden "0" otherwise.
     */
    private void updateCallLogBadge() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callLogManager != null) {
                    final int count = callLogManager.getMissedCallCount();

                    Logger.debug("updateCallLogMissedCallCount(), missed count = " + count);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (count > 0 && count < 10) {
                                callLogBadge.setVisibility(View.VISIBLE);
                                callLogBadge.setText(count + "");
                                callLogBadge.setBackgroundResource(R.drawable.monkey_android_badge_single);
                            } else if (count >= 10 && count < 100) {
                                callLogBadge.setVisibility(View.VISIBLE);
                                callLogBadge.setText(count + "");
                                callLogBadge.setBackgroundResource(R.drawable.monkey_android_badge_double);
                            } else if (count >= 100) {
                                callLogBadge.setVisibility(View.VISIBLE);
                                callLogBadge.setText("...");
                            } else {
                                callLogBadge.setText("0");
                                callLogBadge.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Looks the header back button up again and gives it the settings icon. It shows the status
     * icon only for accounts with presence, swapping in the spinner while XMPP_PHONE is
     * CONNECTING.
     */
    private void refreshTitle() {
        Logger.info( "refreshTitle");
        backButton = (ImageView) this.findViewById(R.id.iv_public_header_back);
        backButton.setBackgroundResource(R.drawable.monkey_android_setting);

        if (accountService.getGTalkAccount() == null && (accountService.getAccount() == null || !accountService.getAccount().hasSubAccount(Account2.AccountType.GOOGLE))) {
            headerStatusIcon.setVisibility(View.INVISIBLE);
        } else {
            if(presenceManager.getStatus(CallManager.AccountType.XMPP_PHONE) == CallManager.AccountStatus.CONNECTING) {
                headerStatusIcon.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                headerStatusIcon.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Without an Account2 it shows dialog 101, which this class leaves to the base onCreateDialog.
     * With a TEL sub-account it opens the TEL settings. Otherwise it picks a provisioning screen:
     * confirm the SIM's own number when the SIM is ready and reports one, confirm a number for a
     * GTALK_AND_GVOICE_CALL_MSG GTalk account, or else enter a number by hand.
     */
    private void openTelSettings() {

        Account2 account = accountService.getAccount();

        if (account == null) {
            showDialog(101);
            return;
        }

        Logger.debug("onclick setting_tel_touch_area lionAccount = " + account);

        if (account == null || !account.hasSubAccount(Account2.AccountType.TEL)) {
            TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Both checks are needed: the line number is read only when the SIM reports ready, and
            // an empty number falls through to the GTalk branch.
            if (phoneManager.getSimState() == TelephonyManager.SIM_STATE_READY && !TextUtils.isEmpty(phoneManager.getLine1Number())) {
                // 显示confrim number 界面
                Intent intent = new Intent(this, ConfirmNumberActivity.class);
                intent.putExtra("previous_function", AppConfig.PreviousFunction.SETTING);
                intent.putExtra("input_another_number", false);
                startActivity(intent);
            } else {
                GTalkAccount account2 = accountService.getGTalkAccount();
                if (account2 != null && account2.getAccountLevel() == GTalkAccount.AccountLevel.GTALK_AND_GVOICE_CALL_MSG) {
                    Intent intent = new Intent(this, ConfirmNumberActivity.class);
                    intent.putExtra("previous_function", AppConfig.PreviousFunction.SETTING);
                    startActivity(intent);
                } else {
                    // show input tel number screen
                    Intent intent = new Intent(this, TelProvisionActivity.class);
                    intent.putExtra("previous_function", AppConfig.PreviousFunction.SETTING);
                    startActivity(intent);
                }
            }
        } else {
            // goto settings if user has already signed in
            Intent intent = new Intent(this, TelAccountActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Opens the Gmail settings when either an Account2 GOOGLE sub-account or a GTalk account
     * exists; with neither, it shows dialog 0, built in onCreateDialog, to offer a sign-in.
     */
    private void openGmailSettings() {

        Account2 account = accountService.getAccount();
        GTalkAccount account2 = accountService.getGTalkAccount();

        if (account != null) {
            Logger.info( "onclick rl_setting_gmail_account_touch_area lionAccount:" + account.toString());
        }

        if ((account == null || !account.hasSubAccount(Account2.AccountType.GOOGLE)) && account2 == null) {
            // show pop up to ask user to sign in gmail if user doesn't sign in
            showDialog(0);
        } else {
            // goto settings if user has already signed in
            Intent intent = new Intent(MainActivity.this, GmailAccountActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The manager is told about every event first. When action is 1 the method stops there with
     * nothing opened or logged. Otherwise event 6 shows the credit alert, 1 and 2 open invites, 3
     * the Gmail settings and 4 the TEL settings. Bigboard_Clicked is logged for every event, with
     * BoardType left out for 6 and unknown events.
     */
    @Override
    public void onBigBoardAction(int event, int action) {
        BulletinBoardManager.getInstance(getApplicationContext()).handleEvent(event);
        if (action == 1) {
            return;
        }

        HashMap<String, String> infoMap = new HashMap<String, String>();
        switch (event) {
            case 6:
                CreditAlertManager.getInstance().showCreditAlert(this, true);
                UiHelper.handleCreditClick();
                break;
            case 1:
            case 2:
                // The config flag chooses the add-friend screen over the number-based invite
                // screen; onClick uses the same rule for the invite icon.
                if (ConfigUtils.isEnabled("Application", "Invitation", "ShowInviteMethod")) {
                    Intent intent = new Intent(this, AddFriendActivity.class);
                    intent.putExtra("father_activity", "BigBoard");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, InviteActivity.class);
                    intent.putExtra("invite_type", ContactManager.ContactLookupMode.BY_NUMBER);
                    startActivity(intent);
                }
                if (event == 1) {
                    infoMap.put("BoardType", String.valueOf(1));
                } else {
                    infoMap.put("BoardType", String.valueOf(2));
                }
                break;
            case 3:
                infoMap.put("BoardType", String.valueOf(3));
                openGmailSettings();
                break;
            case 4:
                infoMap.put("BoardType", String.valueOf(4));

                // The TEL settings are opened only when the running package name matches this
                // literal; in other builds the click is only logged.
                if (getPackageName().equals("com.belrino.moplusapp")) {
                    openTelSettings();
                }
                break;
        }
        Analytics.logEvent("Bigboard_Clicked ", infoMap);
    }

    /**
     * Any change in message state may change the unread count, so the badge is recounted.
     */
    @Override
    public void onMessageStateChanged(long messageId, boolean isCall, CallManager.CallType type, Message2.MessageEvent event) {
        updateMessageBadge();
    }

    /**
     * This is the account listener registered in onCreate, separate from accountUpdateCallback.
     * After the base class handles the update, the header is redrawn on the UI thread.
     */
    @Override
    public void onAccountUpdated(Account2 account, AccountService.AccountAction action) {

        super.onAccountUpdated(account, action);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshTitle();
            }
        });
    }

    /**
     * Unless the display name has already been set by the user, copies the first space-separated
     * word of the GTalk display name onto the Account2. For example "Ann Lee" becomes "Ann", and a
     * null GTalk name sets null. The header is refreshed either way.
     */
    @Override
    public void onGTalkAccountUpdated(final GTalkAccount account) {
        Logger.info( "IGTalkAccount updata");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);

                if (!pref.getBoolean("sharepref_key_is_set_displayname", false)) {
                    if(accountService.getAccount() != null && account != null) {
                        String displayName = null;

                        if (account != null) {
                            String accountDisplayName = account.getDisplayName();

                            if (accountDisplayName != null) {
                                String[] displayNames = accountDisplayName.split(" ");
                                displayName = displayNames[0];
                            }
                        }

                        accountService.getAccount().setDisplayName( displayName);
                    }
                }

                refreshTitle();
            }
        });
    }

    @Override
    public void onMessageDeleted(com.belrino.tiger.api.ChatMessage message) {

    }

    /**
     * Handled on the main thread through the handler. On a transition into ONLINE from any other
     * status, the same first-word display name copy as onGTalkAccountUpdated runs when the flag is
     * unset. The header icon is then redrawn for the new status.
     */
    @Override
    public void onStatusChanged(final CallManager.AccountStatus status, final CallManager.AccountStatus oldStatus, final int reason) {

        super.onStatusChanged(status, oldStatus, reason);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (status == CallManager.AccountStatus.ONLINE && oldStatus != CallManager.AccountStatus.ONLINE && !getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("sharepref_key_is_set_displayname", false)) {
                    GTalkAccount account = accountService.getGTalkAccount();

                    if (accountService.getAccount() != null && account != null) {
                        String displayName = null;

                        if (account != null) {
                            String accountDisplayName = account.getDisplayName();

                            if (accountDisplayName != null) {
                                String[] displayNames = accountDisplayName.split(" ");
                                displayName = displayNames[0];
                            }
                        }

                        accountService.getAccount().setDisplayName( displayName);
                    }
                }
                logUserStatusChange(status, oldStatus, reason);
            }
        });
    }

    @Override
    public void onMessageRead(List<Long> messageId, int command) {

    }

    /**
     * Any call log change may change the missed-call count, so the badge is recounted.
     */
    @Override
    public boolean onCallLogChanged(CallLogManager.CallLogEvent event ) {
        updateCallLogBadge();
        return false ;
    }

    @Override
    public void onThemeChanged() {
        // Applies the current theme background to the root layout, the same call onCreate makes
        // before registering this listener.
        rootLayout.setBackgroundDrawable(ThemeManager.getInstance().getBackground());
    }

    /**
     * Outgoing messages can't add to the unread count, so only incoming ones recount the badge.
     */
    @Override
    public boolean onMessageCreated(com.belrino.tiger.api.ChatMessage message) {
        Logger.debug("onMessageCreated()");
        if (!message.isOutgoing()) {
            updateMessageBadge();
        }
        return false;
    }

    /**
     * Called by the base class; here it only recounts missed calls.
     */
    @Override
    public void refreshAccountState() {
        updateCallLogBadge();
    }

    @Override
    public void onCallLogRefresh() {
        updateCallLogBadge();
    }

    /**
     * Looks up views and sets up the banner ad; it must run after setContentView because every
     * findViewById depends on that layout.
     */
    @TargetApi(11)
    protected void initViews() {
        rootLayout = (LinearLayout) this.findViewById(R.id.rootview);
        // Any touch on the root hides the status panel; returning false lets the touch continue to
        // the touched view.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                statusPanel.setVisibility(View.INVISIBLE);
                return false;
            }
        });

        progressBar = findViewById(R.id.progressBar1);
        // The layout must declare this view as AutoGrayImageView, or the cast throws
        // ClassCastException.
        headerStatusIcon = (AutoGrayImageView) this.findViewById(R.id.iv_public_header_status);

        messagesIcon = (ImageView) this.findViewById(R.id.iv_Messages);
        callLogsIcon = (ImageView) this.findViewById(R.id.iv_Calllogs);
        favoritesIcon = (ImageView) this.findViewById(R.id.iv_Favorites);
        contactsIcon = (ImageView) this.findViewById(R.id.iv_Contacts);
        keypadIcon = (ImageView) this.findViewById(R.id.iv_Keypad);
        inviteIcon = (ImageView) this.findViewById(R.id.iv_invite);

        backButton = (ImageView) this.findViewById(R.id.iv_public_header_back);
        backButton.setOnClickListener(  this);

        ImageView creditButton = (ImageView) this.findViewById(R.id.iv_public_header_credit);
        creditButton.setVisibility(View.VISIBLE);
        creditButton.setOnClickListener(  this );

        statusPanel = this.findViewById(R.id.rl_status_panel);
        availableStatusView = this.findViewById(R.id.lv_status_available);
        busyStatusView = this.findViewById(R.id.lv_status_busy);
        offlineStatusView = this.findViewById(R.id.lv_status_offline);
        setStatusView = this.findViewById(R.id.set_status);
        setStatusHeaderIcon = (ImageView) this.findViewById(R.id.set_status_header);
        usernameText = (TextView) this.findViewById(R.id.set_status_username);

        messageBadge = (TextView) this.findViewById(R.id.tv_newMsg_num);
        callLogBadge = (TextView) this.findViewById(R.id.tv_newCalllog_num);

        Button testButton = (Button) findViewById(R.id.button_test);
        testButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, TestActivity.class);
                // The test screen is started in a new task; the button is hidden below unless the
                // logger is in debug mode.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainActivity.this.startActivity(intent);
            }
        });

        if (!Logger.isDebugging()) {
            testButton.setVisibility(View.GONE);
        }

        // Loading starts here; the listener below places the ad once it has loaded, while failures
        // are ignored and leave the container as it was.
        bannerAd = new BannerAd(this, getString(R.string.banner_placement_name));
        bannerAd.load();
        bannerAd.setAutoSwitchAd(3);
        bannerAd.setListener( new BannerAd.BannerAdListener() {

            @Override
            public void onAdFailed(BannerAd ad, AdError error) {
            }

            @Override
            public void onAdLoaded(BannerAd ad) {
                // This local hides the rootLayout field. It is the banner container: old children
                // are removed so only one ad is shown, pinned bottom-centre, and the placeholder
                // background is cleared.
                RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.banner_view_ad);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);

                rootLayout.removeAllViews();
                rootLayout.addView(ad, params);

                rootLayout.setBackgroundDrawable(null);
            }
        });

        // Layer types exist from API 11, which is why initViews carries @TargetApi(11); the ad
        // view is drawn in software.
        if (Build.VERSION.SDK_INT >= 11) {
            bannerAd.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Routes the feature icons and status views to onClick. It must run after initViews, because
     * before that these fields are null.
     */
    protected void bindClickListeners() {
        Logger.debug("setListener()");
        favoritesIcon.setOnClickListener(  this);
        callLogsIcon.setOnClickListener(  this);
        messagesIcon.setOnClickListener(  this);
        contactsIcon.setOnClickListener(  this);
        keypadIcon.setOnClickListener(  this);
        inviteIcon.setOnClickListener(  this);

        headerStatusIcon.setOnClickListener(  this);
        setStatusView.setOnClickListener(  this);
        availableStatusView.setOnClickListener(  this);
        busyStatusView.setOnClickListener(  this);
        offlineStatusView.setOnClickListener(  this);

    }

    /**
     * Dispatches on view id: the header opens settings or earn-credit, the icons open feature
     * screens with analytics, and the status views toggle the panel or set presence.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_public_header_back) {

            Analytics.logEvent("Main_SettingsButton_Clicked");

            openActivity(SettingActivity.class);
        } else if (id == R.id.iv_public_header_credit) {
            Intent intent = new Intent(MainActivity.this, EarnCreditActivity.class);
            intent.putExtra("fromWhere", EarnCreditActivity.EntryPoint.FROM_MAIN);
            this.startActivity(intent);
        } else if (id == R.id.iv_Favorites) {

            Analytics.logEvent("Main_FavoritsButton_Clicked");

            openActivity(FavoritesActivity.class);
        } else if (id == R.id.iv_Calllogs) {
            // Turns the badge text back into a number for analytics: "..." counts as 100, "0" or
            // empty as 0, anything else is parsed. Example: "7" is logged as "6-10", "10" also as
            // "6-10", and "..." as "10+".
            int num = 0;

            String txt = callLogBadge.getText().toString();

            if ("...".equals(txt)) {
                num = 100;
            } else if("0".equals(txt)) {
                num = 0;
            } else if (TextUtils.isEmpty(callLogBadge.getText())) {
                num = 0;
            } else {
                num = Integer.parseInt(callLogBadge.getText().toString());
            }

            HashMap<String, String> infoMap = new HashMap<String, String>();
            if (num > 10) {
                infoMap.put("Badge", "10+");
            } else if (num > 5) {
                infoMap.put("Badge", "6-10");
            } else if (num > 0) {
                infoMap.put("Badge", "1-5");
            } else {
                infoMap.put("Badge", "0");
            }
            Analytics.logEvent("Main_CallLogsButton_Clicked", infoMap);
            openActivity(CallLogActivity.class);
        } else if (id == R.id.iv_Messages) {
            // Same text-to-bucket mapping as the call-log branch, using the message badge.
            int num = 0;

            String txt = messageBadge.getText().toString();
            if ("...".equals(txt)) {
                num = 100;
            } else if("0".equals(txt)) {
                num = 0;
            } else if (TextUtils.isEmpty(messageBadge.getText())) {
                num = 0;
            } else {
                num = Integer.parseInt(messageBadge.getText().toString());
            }

            HashMap<String, String> infoMap = new HashMap<String, String>();
            if (num > 10) {
                infoMap.put("Badge", "10+");
            } else if (num > 5) {
                infoMap.put("Badge", "6-10");
            } else if (num > 0) {
                infoMap.put("Badge", "1-5");
            } else {
                infoMap.put("Badge", "0");
            }
            Analytics.logEvent("Main_MessagesButton_Clicked", infoMap);
            openActivity(MessageThreadActivity.class);
        } else if (id == R.id.iv_Contacts) {

            Analytics.logEvent("Main_ContactsButton_Clicked");

            openActivity(ContactListActivity.class);
        } else if (id == R.id.iv_Keypad) {

            Analytics.logEvent("Main_KeypadButton_Clicked");

            openActivity(KeypadDialerActivity.class);
        } else if (id == R.id.iv_invite) {

            Analytics.logEvent("Invite_MainInviteButton_Clicked");

            if (ConfigUtils.isEnabled("Application", "Invitation", "ShowInviteMethod")) {
                Intent intent = new Intent(MainActivity.this, AddFriendActivity.class);
                intent.putExtra("father_activity", MainActivity.class.getSimpleName());
                startActivity(intent);
            } else {
                Intent intent = new Intent(MainActivity.this, InviteActivity.class);
                intent.putExtra("invite_type", ContactManager.ContactLookupMode.BY_NUMBER);
                startActivity(intent);
            }
        } else if (id == R.id.iv_public_header_status) {

            Analytics.logEvent("Main_Status_Clicked");

            // The status panel needs a GTalk account; without one, dialog 111 from the base
            // onCreateDialog is shown.
            if (accountService.getGTalkAccount() != null) {
                toggleStatusPanel();
            } else {
                // without a Gmail sign-in, show a dialog instead of the status panel
                showDialog(111);
            }
        } else if (id == R.id.set_status) {

            Analytics.logEvent("Main_Status_GoogleAccount_Clicked");

            Intent intent = new Intent(MainActivity.this, GmailAccountActivity.class);
            // This entry passes 0 as the account level extra rather than the accountLevel field
            // used by openActivity.
            intent.putExtra("iHSAccountLevel", 0);
            this.startActivity(intent);
        } else if (id == R.id.lv_status_available) {
            // Analytics is logged before setStatus so it records the old status. The icon itself
            // updates later through onStatusChanged, and the panel closes even when
            // presenceManager is null.
            trackStatusChange(CallManager.AccountStatus.ONLINE);
            Logger.info("", "lv_status_available");
            if (presenceManager != null) {
                presenceManager.setStatus(CallManager.AccountType.XMPP_PHONE, CallManager.AccountStatus.ONLINE);
            }
            statusPanel.setVisibility(View.INVISIBLE);
        } else if (id == R.id.lv_status_busy) {
            trackStatusChange(CallManager.AccountStatus.BUSY);
            Logger.debug("lv_status_busy");
            if (presenceManager != null) {
                presenceManager.setStatus(CallManager.AccountType.XMPP_PHONE, CallManager.AccountStatus.BUSY);
            }
            statusPanel.setVisibility(View.INVISIBLE);
        } else if (id == R.id.lv_status_offline) {
            trackStatusChange(CallManager.AccountStatus.OFFLINE);
            Logger.debug("lv_status_offline");
            if (presenceManager != null) {
                presenceManager.setStatus(CallManager.AccountType.XMPP_PHONE, CallManager.AccountStatus.OFFLINE);
            }
            statusPanel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Order matters here. The managers are fetched before the account check because it uses
     * accountService. setContentView precedes initViews and bindClickListeners, and listeners are
     * added only once the views they update exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        startTimeMillis = System.currentTimeMillis();
        trackNotificationClick();
        ActivityHelper.prepareActivity(this);
        super.onCreate(savedInstanceState);

        callLogManager = TigerManager.getInstance().getCallLogManager();
        messageManager = TigerManager.getInstance().getMessageManager();
        presenceManager = TigerManager.getInstance().getCallManager();
        // Assigns the inherited accountService field that the account check and the other account
        // helpers here read.
        accountService = TigerManager.getInstance().getAccountService();

        AccountCheckResult accountCheckResult = checkAccountForUpgrade2();
        Logger.debug("MainActivity123", "onCreate(), accountCheckResult = " + accountCheckResult.state);

        switch (accountCheckResult.state) {
            // Finishing from onCreate makes Android go straight to onDestroy without onStart or
            // onResume, which would otherwise touch views that were never inflated.
            case NO_ACCOUNT_INFO:
                Logger.debug("No GTalk Account, no LionAccount");
                Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                Logger.debug("Application init, Main onCreate() before welcome Activity started, time: " + (System.currentTimeMillis() - startTimeMillis));
                finish();
                return;
            case UPGRADED_COMPLETE_OR_NO_NEED:
                clearOldAccount();
                break;
            case NEED_UPGRADE:
                // The callback is registered before startUpgrade so the upgrade result is
                // delivered to accountUpdateCallback.
                accountService.addAccountUpdateCallback(accountUpdateCallback);
                startUpgrade(accountCheckResult.accountName, accountCheckResult.accountType);
                break;
        }

        Account2 account = TigerManager.getInstance().getAccountService().getAccount();
        // For accounts with a TEL sub-account, the first call test is shown unless the
        // ShowWhenUpdated config flag is false; a missing flag counts as true.
        if (account != null && account.hasSubAccount(Account2.AccountType.TEL)) {
            // check whether to show the first call test after an upgrade
            if (ConfigUtils.optBoolean(true, new String[]{"Application", "FirstCallTest", "ShowWhenUpdated"})) {
                ActivityHelper.showFirstCallTest(this, AppConfig.PreviousFunction.UPGRADE, true);
            }
        }


        Logger.debug("Application init, Main onCreate() before, time: " + (System.currentTimeMillis() - startTimeMillis));
        boolean shouldShowRateAlert = true;

        AppConfig.showRateAlert = shouldShowRateAlert;
        Logger.info("should show rate alert? " + AppConfig.showRateAlert);


        this.setContentView(R.layout.activity_main);

        Logger.debug("Application init, Main onCreate() setcontentview, time: " + (System.currentTimeMillis() - startTimeMillis));

        this.initViews();
        this.bindClickListeners();

        // Each of these registrations has a matching removal in onDestroy.
        callLogManager.addListener( this);
        messageManager.addListener( this);
        presenceManager.addPresenceListener(CallManager.AccountType.XMPP_PHONE, this);
        accountService.addAccountListener((AccountService.AccountListener) this);

        Logger.debug("Application init, Main onCreate() remoteconfig, time: " + (System.currentTimeMillis() - startTimeMillis));
        rootLayout.setBackgroundDrawable(ThemeManager.getInstance().getBackground());
        ThemeManager.getInstance().addListener((ThemeManager.ThemeListener) this);

        Logger.debug("main getlrucache" + (System.currentTimeMillis() - startTimeMillis));

        // AppConfig.showBetaAlert is static, so pressing OK clears it for later instances of this
        // screen in the same process; any beta dialog still showing is dismissed before a new one
        // is built.
        if (AppConfig.showBetaAlert) {
            String betaAlertTitle = ConfigUtils.getString("Application", "BetaAlert", "BetaAlertTitle");
            String betaAlertBody = ConfigUtils.getString("Application", "BetaAlert", "BetaAlertBody");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(betaAlertBody).setTitle(betaAlertTitle).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    AppConfig.showBetaAlert = false;
                }
            });

            if (betaAlertDialog != null && betaAlertDialog.isShowing()) {
                betaAlertDialog.dismiss();
            }

            betaAlertDialog = builder.create();
            betaAlertDialog.show();
        }

        // Only loads the board here; showing it happens in onResume's posted runnable and on
        // session start.
        BulletinBoardManager.getInstance(getApplicationContext()).load();

        Logger.debug("Application init, Main onCreate() end, time: " + (System.currentTimeMillis() - startTimeMillis));

        // Removed again in onDestroy with the same event name and observer.
        NotificationCenter.addObserver("hs.app.session.SESSION_START", sessionStartListener);
    }

    /**
     * On each session start the board state is reset, marked to show and reloaded, then shown; the
     * work is posted so it runs on the main thread whatever thread sends the notification.
     */
    NotificationObserver sessionStartListener = new NotificationObserver() {
        @Override
        public void onReceive(String eventName, NotificationBundle bundle) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BulletinBoardManager.getInstance(MainActivity.this.getApplicationContext()).reset();
                    BulletinBoardManager.getInstance(MainActivity.this.getApplicationContext()).setShouldShow(true);
                    BulletinBoardManager.getInstance(MainActivity.this.getApplicationContext()).load();
                    showBulletinBoard();
                }
            });
        }
    };

    /**
     * Builds dialog 0, the Gmail sign-in prompt: its positive button only dismisses, and its
     * negative button opens Gmail provisioning as if started from settings. Ids 101 and 111 and
     * any others go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = new AlertDialog.Builder(this).setMessage(R.string.setting_gmail_login_alert_body)
                        .setPositiveButton(R.string.later, null)
                        .setNegativeButton(R.string.setting_gmail_login,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        Intent intent;

                                        intent = new Intent(MainActivity.this, GmailProvisionActivity.class);
                                        intent.putExtra("previous_function", AppConfig.PreviousFunction.SETTING);
                                        intent.putExtra("previous_activity", SettingActivity.class.getSimpleName());
                                        startActivity(intent);
                                    }
                                })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Cancels any pending upgrade retry so upgradeRunnable can't run against a destroyed activity,
     * and removes the managed dialogs. It then unregisters every listener and observer added in
     * onCreate, releases the ad and dismisses the dialogs this class shows itself. Null checks
     * cover the early finish in onCreate, where some fields are never set.
     */
    @Override
    protected void onDestroy() {
        Logger.info("belrino"," main ondestry invoked");
        super.onDestroy();
        handler.removeCallbacks(upgradeRunnable);

        removeDialog(101);
        removeDialog(111);
        removeDialog(0);

        NotificationCenter.removeObserver("hs.app.session.SESSION_START", sessionStartListener);

        if (accountService != null) {
            accountService.removeAccountListener((AccountService.AccountListener) this);
            accountService.removeAccountUpdateCallback(accountUpdateCallback);
        }

        if (callLogManager != null) {
            callLogManager.removeListener( this);
        }

        if (messageManager != null) {
            messageManager.removeListener( this);
        }

        if (presenceManager != null) {
            presenceManager.removePresenceListener(CallManager.AccountType.XMPP_PHONE, this);
        }

        if (webView != null) {
            try {
                // WebView.onPause is called through reflection, and any reflection failure is only
                // printed so teardown carries on to destroy the WebView.
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
                .invoke(webView, (Object[]) null);
            } catch(IllegalArgumentException e) { 
                e.printStackTrace(); 
            } catch(IllegalAccessException e) { 
                e.printStackTrace(); 
            } catch(InvocationTargetException e) { 
                e.printStackTrace(); 
            } catch(NoSuchMethodException e) { 
                e.printStackTrace(); 
            } catch(ClassNotFoundException e) { 
                e.printStackTrace(); 
            }

            webView.stopLoading();
            webView.pauseTimers();
            webView.removeAllViews();
            webView.destroy();

            webView = null;
        }
        
        if (rootLayout != null) {
            rootLayout.setBackgroundDrawable( null);
        }
        ThemeManager.getInstance().removeListener(this);
        
        if (bannerAd != null) {
            bannerAd.release();
            bannerAd = null;
        }

        if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
            networkErrorDialog.dismiss();
        }

        if (upgradingDialog != null && upgradingDialog.isShowing()) {
            upgradingDialog.dismiss();
        }

        if (betaAlertDialog != null && betaAlertDialog.isShowing()) {
            betaAlertDialog.dismiss();
        }
    }

    /**
     * Back closes the status panel when it is showing and otherwise finishes the screen. The
     * method returns true for every key, so all key-up events are reported as handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.isTracking()
                && !event.isCanceled()
                ) {
            if (statusPanel.getVisibility() != View.INVISIBLE) {
                statusPanel.setVisibility(View.INVISIBLE);
            } else {
                finish();
            }
        }

        return true;
    }

    /**
     * The intent is replaced only when the new one carries extras, so onResume reads
     * previous_function and from_notification from the latest launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getExtras() != null) {
            this.setIntent(intent);

            trackNotificationClick();
        }

        ActivityHelper.prepareActivity(this);
    }

    /**
     * Coming back after being stopped repeats the account check, since the account may have been
     * signed out or upgraded meanwhile; the branches match upgradeRunnable, with NO_ACCOUNT_INFO
     * leaving for the welcome screen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        AccountCheckResult accountCheckResult = checkAccountForUpgrade2();
        Logger.debug("MainActivity123", "onRestart(), account check result = " + accountCheckResult.state);

        switch (accountCheckResult.state) {
            case NO_ACCOUNT_INFO:
                Logger.debug("No GTalk Account, no LionAccount");
                Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;
            case UPGRADED_COMPLETE_OR_NO_NEED:
                accountService.removeAccountUpdateCallback(accountUpdateCallback);
                clearOldAccount();

                if (upgradingDialog != null && upgradingDialog.isShowing()) {
                    upgradingDialog.dismiss();
                }

                if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
                    networkErrorDialog.dismiss();
                }
                break;
            case NEED_UPGRADE:
                accountService.addAccountUpdateCallback(accountUpdateCallback);
                startUpgrade(accountCheckResult.accountName, accountCheckResult.accountType);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshTitle();
        statusPanel.setVisibility(View.INVISIBLE);

        // getSerializableExtra returns null when the extra is absent, and equals(null) is false,
        // so only intents marked as coming from provisioning count.
        final boolean provisioned = AppConfig.PreviousFunction.PROVISION.equals(
                (AppConfig.PreviousFunction) getIntent().getSerializableExtra("previous_function"));

        // The board is shown from a posted runnable, so it runs after the current resume pass has
        // finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showBulletinBoard();

                if (provisioned) {
                    showLoginWelcome();
                }
            }
        });

        if (provisioned) {
            showLoginWelcome();
        }

        // Checked on every resume; the method returns early once the user has made a choice.
        showContactsUploadAlert();
    }

    /**
     * Each time the screen becomes visible, the status icon and both badges are brought up to
     * date, since listener updates may have been missed while it was stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("onStart()");
        updateStatusIcon(presenceManager.getStatus(CallManager.AccountType.XMPP_PHONE));
        updateMessageBadge();
        updateCallLogBadge();
    }
}
