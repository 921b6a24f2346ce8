/*
 * Runs one sign-in attempt for a LoginManager and reports the outcome through its handler. It
 * picks the presence to sign in with from the stored "current_status" preference, then calls
 * ChatLogin.login. It maps each LoginResultInfo to a LoginResult and sends only that constant's
 * ordinal as an empty message, so the order of LoginResult constants fixes the numbers the handler
 * sees. In LOGIN mode, success first saves account info, and most failures log a "Login_Failed"
 * event with a reason.
 */
package com.belrino.gvphone;

import android.text.TextUtils;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.chatlib.ChatLogin;
import com.tormerio.chatlib.ChatLogin.LoginResultInfo;
import com.tormerio.chatlib.Data.Global;
import com.tormerio.chatlib.domain.StatusInfo.Type;
import com.tormerio.util.HSContext;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.contacts.AccountUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class LoginTask extends TimerTask {
    final LoginManager loginManager;

    public LoginTask(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    @Override
    public void run() {
        LoginResultInfo loginresult = null;
        long now;
        // An empty username skips this, leaving GVoiceSettings.inCall as it was.
        if (!TextUtils.isEmpty(this.loginManager.username)) {
            GVoiceSettings.inCall = AccountUtils.forAccount(this.loginManager.username);
        }
        // With no stored value, the default is ONLINE.
        String s = this.loginManager.preferences.getString("current_status", new String[] {
            Type.ONLINE.name()
        });
        Global.context = HSContext.context;
        // Any stored value other than ONLINE or BUSY signs in as OFFLINE.
        if (s.equals(Type.ONLINE.name()))
            loginresult = ChatLogin.login(this.loginManager.username, this.loginManager.password,
                    Type.ONLINE);
        else if (s.equals(Type.BUSY.name()))
            loginresult = ChatLogin.login(this.loginManager.username, this.loginManager.password,
                    Type.BUSY);
        else
            loginresult = ChatLogin.login(this.loginManager.username, this.loginManager.password,
                    Type.OFFLINE);
        switch (loginresult) {
            case SUCCESS:
                now = System.currentTimeMillis();
                // saveAccountInfo runs on this thread before the success message is sent, so the
                // handler hears of success only after the database writes finish.
                if (loginManager.mode == LoginMode.LOGIN) {
                    loginManager.preferences.putString("contact_need_update", "need");
                    loginManager.saveAccountInfo(now);
                }
                // statusText is set after the message is sent, so a handler reading it straight
                // away may still see the old value.
                loginManager.handler.sendEmptyMessage(LoginResult.LOGIN_SUCCESS.ordinal());
                GVoiceSettings.statusText = loginManager.username;
                break;
            case NETWORK_ERROR:
                this.loginManager.handler.sendEmptyMessage(LoginResult.LOGIN_NETWORK_ERROR
                        .ordinal());
                // The reason separates a device with no network from one that has a network but
                // could not reach the server.
                if (loginManager.mode == LoginMode.LOGIN) {
                    Map map2 = new HashMap();
                    if (!CommonUtils.isNetworkConnected(loginManager.context))
                        map2.put("Reason", "NoInternet");
                    else
                        map2.put("Reason", "CouldNotConnecttoGoogle");
                    HSAnalytics.sharedAnalytics().logEvent("Login_Failed", map2);
                    HSLog.d("ihsflurry", "Login_Failed = " + map2.toString());
                }

                break;
            case USER_OR_PASS_WRONG:
                this.loginManager.handler.sendEmptyMessage(LoginResult.LOGIN_USER_OR_PASS_WRONG
                        .ordinal());
                if (loginManager.mode == LoginMode.LOGIN) {
                    Map map2 = new HashMap();
                    map2.put("Reason", "IncorrectPassword");
                    HSAnalytics.sharedAnalytics().logEvent("Login_Failed", map2);
                    HSLog.d("ihsflurry",
                            (new StringBuilder("Login_Failed = ")).append(map2.toString()).toString());
                }
                break;
            // Missing password or username and an invalid second factor send their result without
            // logging any analytics event.
            case MISSING_PASS:
                this.loginManager.handler.sendEmptyMessage(LoginResult.LOGIN_MISSING_PASS.ordinal());
                break;
            case MISSING_USERNAME:
                this.loginManager.handler.sendEmptyMessage(LoginResult.LOGIN_MISSING_USERNAME.ordinal());
                break;
            case ACCOUNTDISABLED:
                this.loginManager.handler
                        .sendEmptyMessage(LoginResult.LOGIN_ACCOUNTDISABLED.ordinal());
                if (loginManager.mode == LoginMode.LOGIN) {
                    Map map2 = new HashMap();
                    map2.put("Reason", "AccountDisabled");
                    HSAnalytics.sharedAnalytics().logEvent("Login_Failed", map2);
                    HSLog.d("ihsflurry",
                            (new StringBuilder("Login_Failed = ")).append(map2.toString()).toString());
                }
                break;
            case WEBLOGINREQUIRED:
                this.loginManager.handler.sendEmptyMessage(LoginResult.LOGIN_WEBLOGINREQUIRED
                        .ordinal());
                if (loginManager.mode == LoginMode.LOGIN) {
                    Map map2 = new HashMap();
                    map2.put("Reason", "SuspiciousActivity");
                    HSAnalytics.sharedAnalytics().logEvent("Login_Failed", map2);
                    HSLog.d("ihsflurry",
                            (new StringBuilder("Login_Failed = ")).append(map2.toString()).toString());
                }
                break;
            case INVALIDSECONDFACTOR:
                this.loginManager.handler.sendEmptyMessage(LoginResult.LOGIN_INVALIDSECONDFACTOR.ordinal());
                break;
            // Any other result is reported as LOGIN_CANNOTCONNECTTOGOOGLE. In LOGIN mode it gets
            // the same network-based reason as NETWORK_ERROR.
            default:
                this.loginManager.handler
                        .sendEmptyMessage(LoginResult.LOGIN_CANNOTCONNECTTOGOOGLE.ordinal());
                if (this.loginManager.mode == LoginMode.LOGIN) {
                    Map map2 = new HashMap();
                    if (!CommonUtils.isNetworkConnected(this.loginManager.context))
                        map2.put("Reason", "NoInternet");
                    else
                        map2.put("Reason", "CouldNotConnecttoGoogle");
                    HSAnalytics.sharedAnalytics().logEvent("Login_Failed", map2);
                    HSLog.d("ihsflurry",
                            (new StringBuilder("Login_Failed = ")).append(map2.toString()).toString());
                }
                break;
        }
    }

}
