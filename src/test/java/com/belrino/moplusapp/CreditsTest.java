package com.belrino.moplusapp;

import static com.belrino.testing.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingActivity;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.setting.CallingRateActivity;
import com.belrino.moplusapp.setting.CallingRateSelectActivity;
import com.belrino.moplusapp.setting.EarnCreditActivity;
import com.belrino.moplusapp.setting.TeleFundPurchaseActivity;
import com.belrino.testing.AddressBook;
import com.belrino.testing.Screens;
import com.tormerio.iap.googleplay.PurchaseActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Credit and rates, from the home screen of a signed-in account, against the MoPlus server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest extends WithServer {

    private static final String TIER2 = "com.belrino.gvphone.pid.refillaccount.tier2";

    @Before
    public void signInAnn() throws Exception {
        signIn("GOOGLE", "ann.lee@gmail.com");
    }

    @Test
    public void aFinishedVideoAddsItsRewardToTheCreditTheServerHolds() throws Exception {
        final Activity credits = open(Screens.launch(), R.id.iv_public_header_credit);
        assertTrue(credits instanceof EarnCreditActivity);
        await(shows(credits, R.id.tv_count_credits, "0.00"));
        tap(credits.findViewById(R.id.credits_watch_video));
        await(shows(credits, R.id.tv_count_credits, String.format("%.2f", (float) net.vallara.ads.c.b.REWARD)));
        assertEquals(net.vallara.ads.c.b.REWARD, credit(), 0);
        assertEquals(app.getString(R.string.next_video), message());
        tap(credits.findViewById(R.id.iv_public_header_back));
        assertTrue(credits.isFinishing());
    }

    @Test
    public void aPlayTierIsNotPaidSoNoCreditIsAdded() throws Exception {
        Activity credits = open(Screens.launch(), R.id.iv_public_header_credit);
        Activity purchase = choose(credits, 1);
        Screens.start(startedByTheApp());
        assertEquals(app.getString(R.string.google_purchase_noAccount), message());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0, credit(), 0);
        assertFalse(purchase.isFinishing());

        Activity pay = Screens.start(new Intent(app, InAppBillingActivity.class).putExtra("sku", TIER2));
        assertEquals(3, shadowOf(pay).getResultIntent().getIntExtra("RESPONSE_CODE", 0));
        InAppBillingActivity.setPurchase(TIER2); // Play's purchase screen is handed out, but the order the app hears of is none Play took
        choose(credits, 1);
        purchase = Screens.start(startedByTheApp());
        Intent play = shadowOf(purchase).getNextStartedActivityForResult().intent;
        shadowOf(purchase).receiveResult(play, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA",
                new JSONObject().put("orderId", "GPA.never-taken").put("productId", TIER2).toString()));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.google_purchase_failed).equals(String.valueOf(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            }
        });
        assertEquals(0, credit(), 0);
    }

    @Test
    public void aPurchaseTheUserPaidForAddsItsTierOnce() throws Exception {
        InAppBillingActivity.setPurchase(TIER2);
        Activity credits = open(Screens.launch(), R.id.iv_public_header_credit);
        choose(credits, 1);
        Activity purchase = Screens.start(startedByTheApp());
        Intent play = shadowOf(purchase).getNextStartedActivityForResult().intent;
        Activity paid = Screens.start(play);
        shadowOf(purchase).receiveResult(play, shadowOf(paid).getResultCode(), shadowOf(paid).getResultIntent());
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return credit() == 500;
            }
        });
        assertTrue(purchase.isFinishing());
        choose(credits, 1);
        Screens.start(startedByTheApp());
        assertEquals(app.getString(R.string.google_purchase_noAccount), message());
        assertEquals(500, credit(), 0);
    }

    @Test
    public void aNumberPickedFromTheContactsShowsTheServersRates() throws Exception {
        AddressBook.install().add("Sam Green", "+44 20 7946 0000");
        Activity rates = open(open(Screens.launch(), R.id.iv_public_header_back), R.id.rl_calling_rate);
        assertTrue(rates instanceof CallingRateActivity);
        tap(rates.findViewById(R.id.iv_calling_rate_search_number));
        final Activity select = Screens.start(shadowOf(rates).getNextStartedActivityForResult().intent);
        assertTrue(select instanceof CallingRateSelectActivity);
        final ListView list = (ListView) select.findViewById(R.id.lv_invite_list);
        await(rows(list, 1));
        list.performItemClick(null, 0, 0);
        final Activity rate = Screens.start(shadowOf(select).getNextStartedActivity());
        await(shows(rate, R.id.tv_number_region, "United Kingdom"));
        assertEquals("2.0", text(rate, R.id.tv_credit_per_min));
        assertEquals("4.00", text(rate, R.id.tv_sms_credit_per_min));
        ((EditText) rate.findViewById(R.id.et_calling_rate_number)).setText("(212) 736-5000");
        await(shows(rate, R.id.tv_number_region, "United States / Canada"));
    }

    /** Opens the purchase screen from the credits screen and picks a Play tier from its list. */
    private static Activity choose(Activity credits, int tier) {
        Activity purchase = open(credits, R.id.credits_purchase);
        assertTrue(purchase instanceof TeleFundPurchaseActivity);
        ShadowAlertDialog tiers = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(5, tiers.getAdapter().getCount());
        tiers.clickOnItem(tier);
        ShadowLooper.idleMainLooper();
        return purchase;
    }

    private Intent startedByTheApp() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private double credit() throws Exception {
        return server.account("ann.lee@gmail.com").getDouble("credit");
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Runs the main looper, and its clock, until the condition holds: the credit screens put off their refreshes. */
    static void await(Callable<Boolean> condition) throws Exception {
        await(condition, 100);
    }
}
