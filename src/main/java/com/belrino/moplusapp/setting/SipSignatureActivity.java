/*
 * Lets the user edit the lion account's display name. onCreate fills the input from the lion
 * display name or, when the previous_function extra is PROVISION, from the gtalk display name. The
 * same extra decides whether the button reads Continue or OK. The button writes the text back to
 * the lion account, sets a preference flag when the name changed, and, in provisioning, submits a
 * stats event and starts the next step before finishing. During provisioning, the back key is
 * consumed.
 */
package com.belrino.moplusapp.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tormerio.app.framework.activity.BaseActivity;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.util.AppConfig;
import com.belrino.moplusapp.util.AppConfig.PreviousFunction;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.GTalkAccount;
import com.belrino.tiger.api.TigerManager;
import com.belrino.tiger.stats.StatsEvent;

public class SipSignatureActivity extends BaseActivity {
    private EditText signatureInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppConfig.showRateAlert = false;
        Logger.debug("should show rate alert? "+ AppConfig.showRateAlert);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_sip_signature);
        signatureInput = (EditText) findViewById(R.id.et_signature_inputbox);

        PreviousFunction previousFunction = (PreviousFunction) getIntent().getSerializableExtra("previous_function");
        Account2 lionAccount = TigerManager.getInstance().getAccountService().getLionAccount();
        String accountName = lionAccount == null ? null : lionAccount.getDisplayName();
        // A non-empty lion name wins. The gtalk name is used only in provisioning, and otherwise
        // the box starts empty.
        if(!TextUtils.isEmpty(accountName))
        {
            signatureInput.setText(accountName);
        }
        else if(previousFunction != null && previousFunction == PreviousFunction.PROVISION)
        {
            GTalkAccount gtalkAccount = TigerManager.getInstance().getAccountService().getGtalkAccount();
            if(gtalkAccount != null && !TextUtils.isEmpty(gtalkAccount.getDisplayName()))
            {
                Logger.debug("gtalkAccount:"+gtalkAccount);
                signatureInput.setText(gtalkAccount.getDisplayName());
            }
        }
        TextView tvContinue = (TextView) findViewById(R.id.tv_button_continue_or_ok);
        if (previousFunction != null && previousFunction == PreviousFunction.PROVISION) {
            tvContinue.setText(R.string.Continue);
        } else {
            tvContinue.setText(R.string.ok);
        }

        tvContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Account2 lionAccount = TigerManager.getInstance().getAccountService().getLionAccount();
                // With no lion account, the tap does nothing and the screen stays open.
                if (lionAccount != null) {
                    SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    String oldSipName = lionAccount.getDisplayName();
                    String newSipName = signatureInput.getText().toString();
                    // The flag is set only when the text differs from the stored name. For
                    // example, a null old name and an empty input still count as a change, because
                    // "".equals(null) is false.
                    if(!newSipName.equals(oldSipName))
                    {
                        pref.edit().putBoolean("sharepref_key_is_set_displayname", true).commit();
                    }
                    lionAccount.setDisplayName(signatureInput.getText().toString());
                    if (previousFunction != null && previousFunction == PreviousFunction.PROVISION) {
                        StatsEvent belrinoEvent = new StatsEvent();
                        String withNameParam = "WithName";
                        // WithName is "NO" for an empty input and "YES" otherwise.
                        String withNameParamValue = TextUtils.isEmpty(signatureInput.getText().toString()) ? "NO" : "YES";
                        String eventName = "Profile_Name_Continue";
                        belrinoEvent.record(eventName, withNameParam, withNameParamValue);
                        belrinoEvent.submit();
                        ActivityHelper.startNextStep(SipSignatureActivity.this, previousFunction, false);
                    }
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves the cursor to the end of any prefilled text.
        if(!TextUtils.isEmpty(signatureInput.getText())){
            signatureInput.setSelection(signatureInput.getText().length());
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                PreviousFunction previousFunction = (PreviousFunction) getIntent().getSerializableExtra("previous_function");
                // Returning true consumes the back key, so the provisioning flow cannot be left
                // this way. Other keys fall through to the superclass.
                if (previousFunction != null && previousFunction == PreviousFunction.PROVISION) {
                    return true;
                }
        }
        return super.onKeyUp(keyCode, event);
    }
}
