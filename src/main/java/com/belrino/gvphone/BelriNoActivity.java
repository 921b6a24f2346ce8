package com.belrino.gvphone;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.ui.BaseActivity;
import com.belrino.gvphone.ui.MainActivity;
import com.belrino.gvphone.ui.WelcomeActivity;
import com.tormerio.apps.framework.sub.AppFrameworkTemplate;
import com.tormerio.session.HSObservable;

/** The sign-in screen, and the launcher: a signed-in account goes straight on to the home screen. */
public class BelriNoActivity extends BaseActivity {
    EditText usernameEdit;
    EditText passwordEdit;
    View usernameLine;
    View passwordLine;
    View usernameClear;
    View passwordClear;
    private Button loginButton;
    private PrefsStore prefs;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loginButton.setEnabled(true);
            loginButton.setText(R.string.login);
            switch (LoginResult.values()[msg.what]) {
                case LOGIN_SUCCESS:
                    signedIn();
                    break;
                case LOGIN_MISSING_USERNAME:
                    showMessage(R.string.login_missing_username);
                    break;
                case LOGIN_MISSING_PASS:
                    showMessage(R.string.login_missing_password);
                    break;
                case LOGIN_USER_OR_PASS_WRONG:
                    passwordEdit.setText("");
                    showMessage(R.string.wrong_user_or_password);
                    break;
                case LOGIN_WEBLOGINREQUIRED:
                    showMessage(R.string.suspiciousactivity);
                    break;
                case LOGIN_ACCOUNTDISABLED:
                    showMessage(R.string.account_disabled);
                    break;
                case LOGIN_INVALIDSECONDFACTOR:
                    showMessage(R.string.InvalidSecondFactor);
                    break;
                default:
                    CommonUtils.showToast(R.string.cannot_connect_google);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HSObservable.getInstance().addObserver(AppFrameworkTemplate.sharedFramework());
        String account = prefs.getString("avatar");
        if (account.length() > 0 && isSignedIn(account)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /** Signed in from the sign-in until a confirmed sign-out clears the account's flag (AlertHelper.logout). */
    private static boolean isSignedIn(String account) {
        Cursor c = StatusConstants.dbHelper.query("accounts", null, "account=? and account_first_login=1",
                new String[] { account }, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.belrino_login);
    }

    @Override
    protected void findViews() {
        prefs = new PrefsStore(this);
        usernameEdit = (EditText) findViewById(R.id.editText1);
        passwordEdit = (EditText) findViewById(R.id.editText2);
        usernameLine = findViewById(R.id.gmail_account_input_footer);
        passwordLine = findViewById(R.id.gmail_pass_footer);
        usernameClear = findViewById(R.id.iv_gmail_account_delete);
        passwordClear = findViewById(R.id.iv_pwd_input_delete);
        loginButton = (Button) findViewById(R.id.bt_login);
    }

    @Override
    protected void bindListeners() {
        LoginFocusListener focusListener = new LoginFocusListener(this);
        usernameEdit.setOnFocusChangeListener(focusListener);
        passwordEdit.setOnFocusChangeListener(focusListener);
        usernameClear.setOnClickListener(this);
        passwordClear.setOnClickListener(this);
        loginButton.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
        usernameEdit.setText(prefs.getString("avatar"));
    }

    @Override
    public void onClick(View v) {
        if (v == usernameClear) {
            usernameEdit.setText("");
        } else if (v == passwordClear) {
            passwordEdit.setText("");
        } else if (v == loginButton) {
            String username = usernameEdit.getText().toString().replaceAll("\\s", "");
            if (username.length() > 0 && !username.contains("@")) {
                username += "@gmail.com";
            }
            usernameEdit.setText(username);
            loginButton.setEnabled(false);
            loginButton.setText(R.string.LoginConnecting);
            new LoginManager(handler, this, username, passwordEdit.getText().toString(), LoginMode.LOGIN).login();
        }
    }

    /** Keeps the account for the next start, then shows the level page on its first sign-in, else the home screen. */
    private void signedIn() {
        String account = usernameEdit.getText().toString();
        prefs.putString("avatar", account);
        prefs.putString("password", passwordEdit.getText().toString());
        ContentValues signedIn = new ContentValues();
        signedIn.put("account_first_login", 1);
        StatusConstants.dbHelper.update("accounts", signedIn, "account=?", new String[] { account }, null);
        Intent next;
        if (prefs.getString(account + "welcome_show").length() == 0) {
            prefs.putString(account + "welcome_show", "showed");
            next = new Intent(this, WelcomeActivity.class).putExtra("avatar", account);
        } else {
            next = new Intent(this, MainActivity.class);
        }
        startActivity(next);
        finish();
    }

    private void showMessage(int message) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message)
                .setPositiveButton(R.string.ok, null).create();
        dialogs.add(dialog);
        dialog.show();
    }
}
