/*
 * Shows the user's credit balance and offers three ways to get more credits: a rewarded video, an
 * offer wall and a purchase screen. Balance changes arrive through the BillingManager listener
 * callback onCreditsChanged, which updates the count, hides the refresh spinner and picks the top
 * panel. For a video, tryPlayRewardVideo applies a per-day count kept in PreferenceStore, then
 * playRewardVideo loads and shows an ad. A reward goes to requestCredits, whose completion runs
 * handleRewardState; that method asks about another video and schedules a balance refresh. All
 * alerts share the single currentDialog slot, and the FROM_TEST_CAll entry point changes the
 * header buttons and makes leaving go to MainActivity.
 */
package com.belrino.moplusapp.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.AccountUtils;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.util.AppConfig;
import com.belrino.moplusapp.util.CreditRequests;
import com.belrino.moplusapp.util.PreferenceStore;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.moplusapp.view.AutoGrayImageView;
import com.belrino.tiger.api.AccountService;
import com.belrino.tiger.api.TigerManager;

import java.util.List;

import net.vallara.ads.base.k;

/**
 * Added as a BillingManager listener in onCreate and removed in onDestroy, so balance pushes reach
 * it only between those two calls.
 */
public class EarnCreditActivity extends BaseActivity implements BillingManager.PurchaseListener {

    /**
     * Set by the video ad callbacks and read later by handleRewardState, once the credit request
     * has finished.
     */
    private enum RewardState {
        VIDEO_SUCCESS, VIDEO_FAILED, OFFER_WALL_SUCCESS, OFFER_WALL_FAILED, NONE
    }

    public enum EntryPoint {
        /**
         * Read from the "fromWhere" intent extra; FROM_TEST_CAll hides the back arrow, shows Done,
         * can show the no-credit panel and sends the user to MainActivity on leaving.
         */
        FROM_ALERT, FROM_KEYPAD, FROM_SETTINGS, FROM_NOTIFICATION, FROM_MAIN, FROM_TEST_CAll;

        /**
         * Gives the label passed to both Analytics calls in onCreate; for example FROM_TEST_CAll
         * gives "FirstCallEnd" and FROM_SETTINGS gives "Setting".
         */
        public String getSourceName() {
            String str;
            switch (this) {
                case FROM_ALERT:
                    str = "Alert";
                    break;
                case FROM_KEYPAD:
                    str = "Keypad";
                    break;
                case FROM_NOTIFICATION:
                    str = "Notification";
                    break;
                case FROM_SETTINGS:
                    str = "Setting";
                    break;
                case FROM_MAIN:
                    str = "Main";
                    break;
                case FROM_TEST_CAll:
                    str = "FirstCallEnd";
                    break;
                default:
                    str = "other";
                    break;
            }
            return str;
        }
    }

    private TextView creditCountView;
    /**
     * One slot for every alert here: each show path first dismisses a visible dialog in this slot,
     * so these alerts do not stack, and onDestroy dismisses whatever is left.
     */
    private Dialog currentDialog;
    /**
     * Non-null only while the loading spinner is up; dismissLoading clears it so the next
     * showLoading builds a fresh one.
     */
    private ProgressDialog loadingDialog;
    private EntryPoint fromWhere;
    /**
     * PreferenceStore keys for the time of the day's first video and for how many videos have been
     * started since then.
     */
    private final String dateKey = "sp_key_date";
    private final String rewardTimesKey = "sp_key_reward_times";
    /**
     * Compared with the stored count in tryPlayRewardVideo to decide whether another video may
     * start.
     */
    private final int dailyVideoLimit = com.tormerio.commons.config.a_2.a(30, new String[]{"Application", "WatchVideo", "LimitInterval"});
    private RewardState rewardState = RewardState.NONE;
    private AccountService accountService;
    /**
     * Created on the thread that builds the activity, the main thread, so the delayed refresh in
     * handleRewardState runs there.
     */
    private Handler handler = new Handler();
    private ProgressBar refreshProgress;

    /**
     * Decides whether a video may play. It compares the stored first-play time with serverTime
     * through AccountUtils.isSameDay, and either counts one more play or starts a new day.
     */
    private void tryPlayRewardVideo() {
        PreferenceStore store = new PreferenceStore(this);
        long lastTime = store.getLong(dateKey, 0L);
        long serverTime = com.tormerio.a.b.a.a_2.k().c();

        com.tormerio.commons.f.e.d("watchvideo", "lastTime == " + lastTime);
        com.tormerio.commons.f.e.d("watchvideo", "serverTime == " + serverTime);
        com.tormerio.commons.f.e.d("watchvideo", "isSameDay == " + AccountUtils.isSameDay(lastTime, serverTime));

        if (AccountUtils.isSameDay(lastTime, serverTime)) {
            int times = store.getInt(rewardTimesKey, 0);
            com.tormerio.commons.f.e.d("watchvideo", "times == " + times);
            // The check uses <=. With a limit of 30, a stored count of 30 still plays and stores
            // 31. The next tap then reads 31 and shows the limit dialog.
            if (times <= dailyVideoLimit) {
                playRewardVideo();
                // The count is stored once playRewardVideo returns, before any ad has loaded, so a
                // missing account or a failed load still uses one play.
                times++;
                store.putInt(rewardTimesKey, times);
            } else {
                showVideoLimitDialog();
            }
        } else {
            // A new day: the video plays, serverTime becomes the day's reference time and the
            // count restarts at 1.
            playRewardVideo();
            store.putLong(dateKey, serverTime);
            store.putInt(rewardTimesKey, 1);
        }
    }

    /**
     * Called with the reward amount from the ad. On success it runs handleRewardState. On error it
     * only logs, so rewardState is left as set and no refresh is scheduled.
     */
    private void requestCredits(int credits) {
        CreditRequests.requestAddCredits(credits, new com.tormerio.commons.a.a_2.b() {
            @Override
            public void a(com.tormerio.commons.a.a_2 request) {
                com.tormerio.commons.f.e.d("credits response", "onConnectionFinished");
                handleRewardState();
            }

            @Override
            public void a(com.tormerio.commons.a.a_2 request, com.tormerio.commons.f.d error) {
                com.tormerio.commons.f.e.d("credits response", error.a());
            }
        }).b();
    }

    /**
     * The no-credit panel appears only when the balance is exactly 0 and the screen was opened
     * from FROM_TEST_CAll. In every other case the credit panel and its description are shown.
     */
    private void updateCreditsPanel(float balance) {
        LinearLayout topCreditPanel = (LinearLayout) findViewById(R.id.credit_top_panel);
        LinearLayout topNoCreditsPanel = (LinearLayout) findViewById(R.id.no_credit_top_panel);
        TextView creditDescription = (TextView) findViewById(R.id.get_credit_decription);

        if (balance == 0.f && fromWhere == EntryPoint.FROM_TEST_CAll) {
            topCreditPanel.setVisibility(View.GONE);
            topNoCreditsPanel.setVisibility(View.VISIBLE);
        } else {
            // The description is set visible only here; the first branch leaves its visibility
            // unchanged.
            creditDescription.setVisibility(View.VISIBLE);
            topCreditPanel.setVisibility(View.VISIBLE);
            topNoCreditsPanel.setVisibility(View.GONE);
        }
    }

    private void showVideoLimitDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = new AlertDialog.Builder(this).setMessage(R.string.reached_video_limit)
                .setCancelable(false)
                .setPositiveButton(R.string.reached_video_limit_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        // Showing a dialog for an activity that is finishing can throw a window token error, so
        // the dialog is built but not shown.
        if (!isFinishing()) {
            currentDialog.show();
        }
    }

    /**
     * Must run after setContentView, because every view is looked up by id. It also assigns
     * creditCountView before onResume reads it.
     */
    private void initViews() {

        AutoGrayImageView imageView = (AutoGrayImageView) findViewById(R.id.iv_public_header_back);
        imageView.setVisibility(EntryPoint.FROM_TEST_CAll == fromWhere ? View.INVISIBLE : View.VISIBLE);
        // Both header views route to this activity's onClick, which finishes the screen for either
        // of them.
        imageView.setOnClickListener(this);

        TextView textView = (TextView) findViewById(R.id.tv_public_header_done);
        textView.setVisibility(EntryPoint.FROM_TEST_CAll == fromWhere ? View.VISIBLE : View.INVISIBLE);
        textView.setOnClickListener(this);

        textView = (TextView) findViewById(R.id.tv_public_header_title);
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.get_credits_title);

        textView = (TextView) findViewById(R.id.get_credit_description_text);
        textView.setText(ActivityHelper.getConfigText("Application", "FirstCallGetCreditContent"));

        creditCountView = (TextView) findViewById(R.id.tv_count_credits);
        sizeCoinImage();
        initOfferButtons();

        refreshProgress = (ProgressBar) findViewById(R.id.pb_reflesh_credit);
        // The spinner stays visible until onCreditsChanged hides it, after the first refresh from
        // onCreate.
        refreshProgress.setVisibility(View.VISIBLE);
        updateCreditsPanel(BillingManager.getInstance().getCredits());
    }

    /**
     * Reads only the bounds of the coin drawable to get its aspect ratio, then caps the view at
     * 35% of screen[1], used as the height. For example, a 400x200 image gives a ratio of 2.0. A
     * screen height of 1920 gives a cap of 672x1344, so the view keeps its intrinsic size. Height
     * and width are capped separately.
     */
    private void sizeCoinImage() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.free_coins, options);
        float aspectRatio = (float) options.outWidth / options.outHeight;

        int[] screen = new int[2];
        ActivityHelper.getScreenSize(this, screen);
        // Math.round of a double returns a long, hence the int cast.
        int maxHeightAllow = (int) Math.round(0.35 * screen[1]);

        int maxWidthAllow = Math.round(maxHeightAllow * aspectRatio);

        ImageView coins = (ImageView) findViewById(R.id.free_coin_image);
        int originHeight = coins.getDrawable().getIntrinsicHeight();
        int originWidth = coins.getDrawable().getIntrinsicWidth();

        coins.getLayoutParams().height = Math.min(originHeight, maxHeightAllow);
        coins.getLayoutParams().width = Math.min(originWidth, maxWidthAllow);

    }

    private void initOfferButtons() {
        ImageView offerwallButton = (ImageView) findViewById(R.id.credits_offer_wall);
        TextView offerWall = (TextView) this.findViewById(R.id.tv_offerwall_earn_credits);
        offerwallButton.setOnClickListener(this);

        // The offer wall and video labels change only when a non-empty name comes back; otherwise
        // the layout text stays.
        String offerWallName = com.tormerio.commons.config.a_2.c("iHandyVC", "OfferWall", "ButtonName");
        if (!TextUtils.isEmpty(offerWallName)) {
            offerWall.setText(offerWallName);
        }

        TextView videoBtn = (TextView) this.findViewById(R.id.tv_watch_video_earn_credits);
        ImageView videoBtnMain = (ImageView) findViewById(R.id.credits_watch_video);
        videoBtnMain.setOnClickListener(this);
        String videoBtnName = com.tormerio.commons.config.a_2.c("iHandyVC", "Video", "ButtonName");
        if (!TextUtils.isEmpty(videoBtnName)) {
            videoBtn.setText(videoBtnName);
        }

        ImageView buyCreditsButton = (ImageView) findViewById(R.id.credits_purchase);
        buyCreditsButton.setOnClickListener(this);
    }

    /**
     * Runs after a credit request succeeds. VIDEO_SUCCESS falls through into the refresh case, and
     * every other state is reset to NONE.
     */
    private void handleRewardState() {
        switch (rewardState) {
            // rewardState stays VIDEO_SUCCESS unless the user picks "later", so the next credit
            // response shows this prompt again.
            case VIDEO_SUCCESS: {
                if (currentDialog != null && currentDialog.isShowing()) {
                    currentDialog.dismiss();
                }
                currentDialog = new AlertDialog.Builder(this).setMessage(R.string.next_video)
                        .setCancelable(false)
                        .setNeutralButton(R.string.view_video_later, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rewardState = RewardState.NONE;
                            }
                        }).setPositiveButton(R.string.view_video_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Goes through the daily-limit check again instead of calling
                                // playRewardVideo directly.
                                tryPlayRewardVideo();
                            }
                        }).create();
                if (!isFinishing()) {
                    currentDialog.show();
                }
            }
            // a finished video also refreshes the balance
            case OFFER_WALL_SUCCESS: {
                // The refresh runs 2000 ms later; its result comes back through onCreditsChanged,
                // which hides the spinner shown below.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        com.tormerio.commons.f.e.d("OFFER_WALL_SUCCESS =================================");
                        BillingManager.getInstance().refreshCredits();
                    }
                }, 2000);
                refreshProgress.setVisibility(View.VISIBLE);
                break;
            }
            default:
                rewardState = RewardState.NONE;
        }
    }

    /**
     * Without an account it shows the service-unavailable alert; with one it opens
     * TeleFundPurchaseActivity tagged as coming from this screen.
     */
    private void openPurchase() {
        com.tormerio.commons.f.e.b("onPurchaseClicked()");
        com.tormerio.app.a.a_2.a("GetCredits_PurchaseBtn_Clicked");
        if (null == accountService.getAccount()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.prov_belrino_service_unavailable);
            builder.setPositiveButton(android.R.string.ok, null);
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            currentDialog = builder.create();
            if (!isFinishing()) {
                currentDialog.show();
            }
        } else {
            Intent intent = new Intent(this, TeleFundPurchaseActivity.class);
            intent.putExtra("FromWhere", TeleFundPurchaseActivity.FromWhere.FromWhere_GetCredits);
            startActivity(intent);
        }
    }

    /**
     * Needs an account, like openPurchase. It shows the loading dialog, requests one ad for the
     * reward placement and handles four outcomes: a reward, a close, a show error and a load
     * failure.
     */
    private void playRewardVideo() {
        com.tormerio.commons.f.e.b("onWatchVideoAction()");

        if (null == accountService.getAccount()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.prov_belrino_service_unavailable);
            builder.setPositiveButton(android.R.string.ok, null);
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            currentDialog = builder.create();
            if (!isFinishing()) {
                currentDialog.show();
            }
        } else {
            showLoading();
            final net.vallara.ads.c.a_2 rewardedVideo = net.vallara.ads.c.b.a(this.getString(R.string.reward_placement_name));
            rewardedVideo.a(1, new net.vallara.ads.c.a_2.a_3() {
                @Override
                public void a(net.vallara.ads.c.a_2 controller, List<k> list) {
                    // Only the first ad is used. rewardState is set to VIDEO_SUCCESS before the ad
                    // is shown, so a later reward leads into the success flow.
                    if (null != list && list.size() > 0) {
                        rewardState = RewardState.VIDEO_SUCCESS;
                        final k ad = list.get(0);
                        ad.a(new k.a_2() {
                            @Override
                            public void a(int rewardItems) {
                                // The reward amount from the ad goes to the credit request
                                // unchanged.
                                requestCredits(rewardItems);
                            }

                            @Override
                            public void b() {
                                ad.q();
                            }

                            @Override
                            public void c() {
                                // The loading dialog closes here when the ad ends normally.
                                dismissLoading();
                            }

                            @Override
                            public void a() {

                            }

                            @Override
                            public void a(net.vallara.ads.common.i.c error) {
                                dismissLoading();
                                // A failure while showing the ad marks the state failed, so
                                // handleRewardState would only reset it.
                                rewardState = RewardState.VIDEO_FAILED;
                                if (currentDialog != null && currentDialog.isShowing()) {
                                    currentDialog.dismiss();
                                }
                                currentDialog = new AlertDialog.Builder(EarnCreditActivity.this).setMessage(R.string.flurryad_failed)
                                        .setCancelable(false)
                                        .setNeutralButton(R.string.ok, null).create();
                                if (!isFinishing()) {
                                    currentDialog.show();
                                }
                            }
                        });
                        ad.b();
                    } else {
                        // An empty or null list ends the wait quietly: there is no alert, only the
                        // failed state.
                        dismissLoading();
                        rewardState = RewardState.VIDEO_FAILED;
                    }
                }

                @Override
                public void a(net.vallara.ads.c.a_2 controller, net.vallara.ads.common.i.c error) {
                    // Only a non-null error closes the loading dialog and shows the alert; a null
                    // error leaves the loading dialog up.
                    if (null != error) {
                        dismissLoading();
                        if (currentDialog != null && currentDialog.isShowing()) {
                            currentDialog.dismiss();
                        }
                        currentDialog = new AlertDialog.Builder(EarnCreditActivity.this).setMessage(R.string.flurryad_failed)
                                .setCancelable(false)
                                .setNeutralButton(R.string.ok, null).create();
                        if (!isFinishing()) {
                            currentDialog.show();
                        }
                        rewardedVideo.d();
                        rewardState = RewardState.VIDEO_FAILED;
                    }
                }
            });
        }
    }

    /**
     * Clears the field only when the dialog was showing, so a built but hidden dialog would stay
     * stored.
     */
    private void dismissLoading() {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Does nothing while a loading dialog already exists, so repeated taps do not stack spinners.
     */
    private void showLoading() {
        if (null == loadingDialog) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(this.getString(R.string.flurryad_loaded));
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }
    }

    private void openOfferWall() {
        com.tormerio.commons.f.e.b("onOfferWallClicked()");
        // As in openPurchase, a missing account shows the service-unavailable alert.
        if (null == accountService.getAccount()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.prov_belrino_service_unavailable);
            builder.setPositiveButton(android.R.string.ok, null);
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            currentDialog = builder.create();
            if (!isFinishing()) {
                currentDialog.show();
            }
        }
    }

    @Override
    public void onCreditsChanged(final float balance) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                creditCountView.setText(String.format("%.2f", balance));

                refreshProgress.setVisibility(View.GONE);
                updateCreditsPanel(balance);

            }
        });
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.credits_offer_wall) {
            openOfferWall();
        } else if (i == R.id.credits_watch_video) {
            tryPlayRewardVideo();
        } else if (i == R.id.credits_purchase) {
            openPurchase();
        } else if (i == R.id.iv_public_header_back || i == R.id.tv_public_header_done) {
            if (fromWhere == EntryPoint.FROM_TEST_CAll) {
                Intent navigateIntent = new Intent(this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK clears the current task, so MainActivity becomes its
                // only activity.
                navigateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(navigateIntent);
            }

            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        com.tormerio.commons.f.e.a(EarnCreditActivity.class.getSimpleName()
                + ": should show rate alert? "
                + AppConfig.showRateAlert);
        super.onCreate(savedInstanceState);
        accountService = TigerManager.getInstance().getAccountService();
        fromWhere = (EntryPoint) getIntent().getExtras().get("fromWhere");
        Analytics.logGetCreditsShown(fromWhere.getSourceName());
        Analytics.logGetCreditsSource(fromWhere.getSourceName());
        setContentView(R.layout.activity_get_credits);
        initViews();
        BillingManager.getInstance().addListener((BillingManager.PurchaseListener) this);
        BillingManager.getInstance().refreshCredits();
        if (accountService.getAccount() != null) {
        }
    }

    @Override
    protected void onDestroy() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        super.onDestroy();
        BillingManager.getInstance().removeListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && fromWhere == EntryPoint.FROM_TEST_CAll) {
            com.tormerio.commons.f.e.a("EarnCreditActivity, finish current and launch main");
            Intent navigateIntent = new Intent(this, MainActivity.class);
            navigateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(navigateIntent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the count from the current balance each time the screen returns, for example
        // after the purchase screen closes.
        creditCountView.setText(String.format("%.2f", BillingManager.getInstance().getCredits()));
    }

    @Override
    public void onPurchaseFinished(boolean succ, String originalOrderId, double credits, int errorCode) {

    }
}
