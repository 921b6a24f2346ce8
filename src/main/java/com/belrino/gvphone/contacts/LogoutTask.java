/*
 * Logs out in order: releases CallControlBase, clears MessageUtils, and sets own status to
 * OFFLINE. If a MainActivity instance exists, it cancels that activity's status timer and finishes
 * it. ChatLogin.logout runs last.
 */
package com.belrino.gvphone.contacts;

import com.tormerio.chatlib.ChatLogin;
import com.tormerio.chatlib.MeStatus;
import com.tormerio.chatlib.domain.StatusInfo.Type;
import com.belrino.gvphone.ui.MainActivity;

class LogoutTask implements Runnable {
    @Override
    public void run() {
        CallControlBase.release();
        MessageUtils.clear();
        MeStatus.setStatus(Type.OFFLINE, null);
        if (MainActivity.getInstance() != null) {
            if (MainActivity.getInstance().statusTimer != null) {
                MainActivity.getInstance().statusTimer.cancel();
            }
            MainActivity.getInstance().finish();
        }
        ChatLogin.logout();
    }
}
