package com.belrino.gvphone.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrino.gvphone.BelriNoActivity;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.contacts.AlertHelper;
import com.belrino.gvphone.model.ActivityName;

/** The account screen: the own status, which StatusDialog changes (Online, Busy, Offline) or signs out of. */
public class StatusActivity extends BaseActivity {
    PrefsStore prefs;
    boolean pendingChange;
    TextView statusText;
    View statusIcon;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!pendingChange) {
                AlertHelper.updateStatusView((ImageView) statusIcon, statusText);
            }
        }
    };

    @Override
    protected void setLayout() {
        setContentView(R.layout.gv_status);
    }

    @Override
    protected void findViews() {
        MyApplication.activities.add(this);
        prefs = new PrefsStore(this);
        statusIcon = findViewById(R.id.iv_status);
        statusText = (TextView) findViewById(R.id.tv_status);
        ((TextView) findViewById(R.id.tv_account)).setText(prefs.getString("avatar"));
    }

    @Override
    protected void bindListeners() {
        findViewById(R.id.rl_status).setOnClickListener(this);
    }

    @Override
    protected void loadData() {
        IntentFilter filter = new IntentFilter("com.belrino.gvphone.homekey_user_login");
        filter.addAction("com.belrino.gvphone.homekey_user_logout");
        registerReceiver(receiver, filter);
        AlertHelper.updateStatusView((ImageView) statusIcon, statusText);
    }

    @Override
    public void onClick(View v) {
        pendingChange = true;
        new StatusDialog(this, this).show();
    }

    /** Asks before signing out; OK signs the account out and goes back to the sign-in screen. */
    void showMessage(int message) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.logout).setMessage(message)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AlertHelper.logout(prefs.getString("avatar"));
                        startActivity(new Intent(StatusActivity.this, BelriNoActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    }
                }).create();
        dialogs.add(dialog);
        dialog.show();
    }

    @Override
    protected void onResume() {
        GVoiceSettings.activeCall = ActivityName.StatusActivity;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        MyApplication.activities.remove(this);
        super.onDestroy();
    }
}
