/*
 * Entry point for external dial requests. A user who is not signed in is sent to the welcome
 * screen. Otherwise the number is taken from the intent data and handed to the message sender for
 * a call, and the main screen is opened when there is no data. Every branch finishes this
 * activity, so it never stays on the back stack. The sender made in onCreate is released in
 * onStop.
 */
package com.belrino.moplusapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tormerio.commons.utils.Logger;
import com.belrino.moplusapp.util.MessageSender;
import com.belrino.moplusapp.prov.WelcomeActivity;
import com.belrino.tiger.api.AccountService;
import com.belrino.tiger.api.TigerManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * enter dialing page
 */
public class PreparedCallActivity extends Activity {
    private MessageSender dialer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialer = new MessageSender(this, "SysDialer");

        AccountService accountService = TigerManager.getInstance().getAccountService();
        // The user counts as signed in if either a credential or an account is present.
        if (accountService.getCredential() != null || accountService.getAccount() != null) {
            String dataString = getIntent().getDataString();
            if (dataString != null) { // e.g. "tel:<number>"
                handleDialData(dataString);
            } else {
                openMainActivity();
            }
        } else {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With CLEAR_TOP and SINGLE_TOP an existing welcome instance is reused and the
            // activities above it are removed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Released here because this activity always finishes right after sending or redirecting.
        dialer.release();
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("AppFrom", "AndroidDial");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void handleDialData(String dataString) {
        try {
            String[] split = dataString.split(":");
            if (null == split)
                return;
            // For "tel:12345" the split gives ["tel", "12345"] and the number is "12345"; data
            // with no colon, such as "12345", gives a single part that is used whole.
            String number = split.length <= 1 ? split[0] : split[1];
            if (!TextUtils.isEmpty(number)) {
                try {
                    // A plus sign would decode to a space, so it is escaped first: "+1%20555"
                    // becomes "+1 555".
                    number = URLDecoder.decode(number.replace("+", "%2B"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Logger.info("belrino", "dataStr=" + dataString + "--number=" + number);
                dialer.sendCall(number, null);
            }
        } finally {
            // The activity closes even if parsing or sending throws.
            finish();
        }
    }
}
