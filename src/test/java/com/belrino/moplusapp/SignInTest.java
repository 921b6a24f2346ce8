package com.belrino.moplusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.prov.ConfirmNumberActivity;
import com.belrino.moplusapp.prov.CongratulationActivity;
import com.belrino.moplusapp.prov.DownVerificationActivity;
import com.belrino.moplusapp.prov.GmailProvisionActivity;
import com.belrino.moplusapp.prov.TelProvisionActivity;
import com.belrino.moplusapp.prov.UpVerificationActivity;
import com.belrino.moplusapp.prov.WelcomeActivity;
import com.belrino.moplusapp.setting.SettingActivity;
import com.belrino.moplusapp.setting.SipSignatureActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.testing.Screens;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.TigerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

/** A new user signs in to MoPlus, against the server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends WithServer {

    private static final String NUMBER = "+16505550123", GMAIL = "ann.lee@gmail.com";

    @Test
    public void aTypedNumberSignsInWithTheCodeTheSmsBrings() throws Exception {
        codeScreen();
        carrierDelivers(NUMBER);
        Activity name = next();
        assertTrue(name instanceof SipSignatureActivity);
        ((EditText) name.findViewById(R.id.et_signature_inputbox)).setText("Ann");
        name.findViewById(R.id.tv_button_continue_or_ok).performClick();
        Activity congratulation = next();
        assertTrue(congratulation instanceof CongratulationActivity);
        congratulation.findViewById(R.id.bt_using_belrino).performClick();
        Activity home = next();
        assertTrue(home instanceof MainActivity);
        assertEquals(NUMBER, TigerManager.getInstance().getAccountService().getAccount()
                .getSubAccounts(Account2.AccountType.TEL).get(0).getAddress());
        assertEquals("com.belrino.moplusapp.call.FirstCallActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Ann".equals(server.account(NUMBER).optString("display_name"));
            }
        });
    }

    @Test
    public void anEmptyNumberShowsItsMessageAndStays() throws Exception {
        Activity tel = numberScreen();
        tel.findViewById(R.id.prov_continue_button).performClick();
        assertEquals(app.getString(R.string.prov_number_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(tel.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aWrongCodeShowsItsErrorAndStays() throws Exception {
        final Activity down = codeScreen();
        String sent = server.takeSms(NUMBER).get(0).substring(0, 4);
        ((EditText) down.findViewById(R.id.access_code_inputbox)).setText("1000".equals(sent) ? "1001" : "1000");
        down.findViewById(R.id.sms_verification_continue).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
                return shown != null && shown.isShowing() && app.getString(R.string.prov_sms_verifycode_error_body)
                        .equals(shadowOf(shown).getMessage().toString());
            }
        });
        assertFalse(down.isFinishing());
        assertNull(server.account(NUMBER));
    }

    @Test
    public void aCodeTheUserSendsUpSignsIn() throws Exception {
        Activity down = codeScreen();
        down.showDialog(1); // what the "no code" link opens once its 60 seconds have run out
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Activity up = next();
        assertTrue(up instanceof UpVerificationActivity);
        String code = ((TextView) up.findViewById(R.id.up_sms_verify_code)).getText().toString();
        String target = ((TextView) up.findViewById(R.id.up_sms_target_addr)).getText().toString();
        server.receiveSms(NUMBER, target, code);
        up.findViewById(R.id.up_sms_verification_polling).performClick();
        assertTrue(next() instanceof SipSignatureActivity);
        assertEquals("TEL", server.account(NUMBER).getJSONArray("sub_accounts").getJSONObject(0).getString("type"));
    }

    @Test
    public void continueSignsInWithTheSimsNumber() throws Exception {
        simNumber();
        Activity welcome = Screens.launch();
        assertTrue(welcome instanceof WelcomeActivity);
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.no_phone_number).getVisibility());
        welcome.findViewById(R.id.bt_continue).performClick();
        assertTrue(next() instanceof SipSignatureActivity);
        assertEquals("TEL", server.account(NUMBER).getJSONArray("sub_accounts").getJSONObject(0).getString("type"));
    }

    @Test
    public void theSimsNumberIsBoundWhenConfirmed() throws Exception {
        simNumber();
        signIn("GOOGLE", GMAIL);
        Activity settings = open(Screens.launch(), R.id.iv_public_header_back);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_setting_tel_touch_area2).getVisibility());
        Activity confirm = open(settings, R.id.rl_setting_tel_touch_area2);
        assertTrue(confirm instanceof ConfirmNumberActivity);
        assertEquals("(650) 555-0123", ((TextView) confirm.findViewById(R.id.confirm_number)).getText().toString());
        confirm.findViewById(R.id.prov_confirm_number_ok).performClick();
        assertTrue(next() instanceof SettingActivity);
        assertEquals(NUMBER, server.account(GMAIL).getJSONArray("sub_accounts").getJSONObject(1).getString("address"));
    }

    @Test
    public void aTalkAddressAndPasswordReachTheHomeScreen() throws Exception {
        server.addGoogleAccount(GMAIL, "secret", "Ann Lee");
        Activity gmail = talkSignIn("secret");
        assertTrue(gmail instanceof GmailProvisionActivity);
        stepsToHome(next(), GMAIL);
    }

    @Test
    public void aWrongTalkPasswordShowsItsError() throws Exception {
        server.addGoogleAccount(GMAIL, "secret", "Ann Lee");
        final Activity gmail = talkSignIn("wrong");
        await(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
                return shown != null && shown.isShowing() && "Can't sign in".equals(shadowOf(shown).getTitle().toString());
            }
        });
        assertEquals("", ((TextView) gmail.findViewById(R.id.gmail_pass_input)).getText().toString());
        assertNull(server.account(GMAIL));
    }

    @Test
    public void theDisplayNameSetInSettingsReachesTheServer() throws Exception {
        signIn("GOOGLE", GMAIL);
        Activity home = Screens.launch();
        home.findViewById(R.id.iv_public_header_back).performClick();
        Activity settings = next();
        settings.findViewById(R.id.rl_set_signature).performClick();
        Activity name = next();
        assertTrue(name instanceof SipSignatureActivity);
        ((EditText) name.findViewById(R.id.et_signature_inputbox)).setText("Annie");
        name.findViewById(R.id.tv_button_continue_or_ok).performClick();
        assertTrue(name.isFinishing());
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Annie".equals(server.account(GMAIL).optString("display_name"));
            }
        });
    }

    /** Types the number on the number screen and confirms it; the server sends its code. Returns the code screen. */
    private Activity codeScreen() throws Exception {
        Activity tel = numberScreen();
        ((EditText) tel.findViewById(R.id.prov_number_editor)).setText("+1 650 555 0123");
        tel.findViewById(R.id.prov_continue_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Activity down = next();
        assertTrue(down instanceof DownVerificationActivity);
        return down;
    }

    /** A new user on a phone whose SIM tells no number: the welcome screen's Continue opens the number screen. */
    private Activity numberScreen() throws Exception {
        Activity welcome = Screens.launch();
        assertTrue(welcome instanceof WelcomeActivity);
        welcome.findViewById(R.id.bt_continue).performClick();
        Activity tel = next();
        assertTrue(tel instanceof TelProvisionActivity);
        return tel;
    }

    /** The phone's SIM tells its number. */
    private void simNumber() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setLine1Number("6505550123");
        shadowOf(phone).setSimCountryIso("us");
    }

    /** A new user whose SIM tells no number (the emulated phone's default) takes the welcome screen's "no phone number" link to the Talk sign-in. */
    private Activity talkSignIn(String password) throws Exception {
        Activity welcome = Screens.launch();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.no_phone_number).getVisibility());
        welcome.findViewById(R.id.no_phone_number).performClick();
        Activity gmail = next();
        ((EditText) gmail.findViewById(R.id.gmail_account_input)).setText(GMAIL);
        ((EditText) gmail.findViewById(R.id.gmail_pass_input)).setText(password);
        gmail.findViewById(R.id.bt_login).performClick();
        return gmail;
    }

    /** From "now you can", on through the friends to tell, the name and the congratulation, to the home screen. */
    /** The carrier: each SMS the server sent to the number arrives on the phone, broadcast as the system does. */
    private void carrierDelivers(String number) throws Exception {
        for (String text : server.takeSms(number)) {
            byte[] body = text.getBytes("UTF-16BE");
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.write(new byte[]{0, 4, 11, (byte) 0x91, 0x41, 0x51, 0x55, 0x05, 0x01, (byte) 0xF0, 0, 8,
                    0x52, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length});
            pdu.write(body);
            app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                    .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
