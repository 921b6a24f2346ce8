package com.belrino.gvphone.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.model.ActivityName;

/** Settings: the next Google Voice step for the account's level, which opens the setup guide. */
public class SettingActivity extends BaseActivity {
    private TextView setupText;
    private int level;

    @Override
    protected void setLayout() {
        setContentView(R.layout.gv_setting);
    }

    @Override
    protected void findViews() {
        MyApplication.activities.add(this);
        setupText = (TextView) findViewById(R.id.tv_setting_setup);
    }

    @Override
    protected void bindListeners() {
        setupText.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void onClick(View v) {
        GVoiceSettings.retryDelay = 7;
        WelcomeActivity.mainLaunched = true;
        WelcomeActivity.isActive = true;
        GVoiceSettings.callState = level == GVoiceSettings.levelIntermediate ? GVoiceSettings.levelIntermediate
                : GVoiceSettings.levelPrimary;
        startActivity(new Intent(this, GuideActivity.class).putExtra("showcancel", "true"));
    }

    @Override
    protected void onResume() {
        GVoiceSettings.activeCall = ActivityName.SettingActivity;
        super.onResume();
        level = AccountUtils.getAccountLevel(new PrefsStore(this).getString("avatar"));
        setupText.setVisibility(level == GVoiceSettings.levelAdvanced ? View.GONE : View.VISIBLE);
        setupText.setText(level == GVoiceSettings.levelIntermediate ? R.string.free_msg_setup : R.string.free_call_setup);
    }

    @Override
    protected void onDestroy() {
        MyApplication.activities.remove(this);
        super.onDestroy();
    }
}
