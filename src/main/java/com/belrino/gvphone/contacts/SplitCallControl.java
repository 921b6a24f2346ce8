/*
 * Implements the CallControlBase actions by choosing, for each call, one of two voice engines held
 * in GVoiceSettings.
 */
package com.belrino.gvphone.contacts;

import com.tormerio.chatlib.Data.Global;
import com.tormerio.chatlib.domain.StatusInfo;
import com.belrino.gvphone.common.GVoiceSettings;

/**
 * Sends call actions to the GTalk backend for addresses containing '@', otherwise to the voice backend.
 */
public class SplitCallControl extends CallControlBase {
    @Override
    public void rejectCall(String accountId) {
        // Reject, answer and end choose the engine from accountId, while placeCall below chooses
        // it from the dialled number.
        if (accountId.contains("@")) {
            GVoiceSettings.gtalkVoice.rejectCall();
        } else {
            GVoiceSettings.gvoice.rejectCall();
        }
    }

    @Override
    public void placeCall(String number, String accountId) {
        // A GTalk peer must already be in Global.statusMap with a user set, or
        // IllegalStateException is thrown before any call starts; the engine then dials that user
        // string, not the address passed in.
        if (number.contains("@")) {
            StatusInfo info = Global.statusMap.get(number);
            if (info == null) {
                throw new IllegalStateException("the peer you want to dial is null");
            }
            String jidStr = info.getUser();
            if (jidStr == null) {
                throw new IllegalStateException("this dial is failed:" + info.toString() + Global.statusMap.toString());
            }
            GVoiceSettings.gtalkVoice.newCall(jidStr);
        } else {
            GVoiceSettings.gvoice.newCall(number);
        }
    }

    @Override
    public void answerCall(String accountId) {
        if (accountId.contains("@")) {
            GVoiceSettings.gtalkVoice.anwserCall();
        } else {
            GVoiceSettings.gvoice.anwserCall();
        }
    }

    @Override
    public void endCall(String accountId) {
        if (accountId.contains("@")) {
            GVoiceSettings.gtalkVoice.terminateCall();
        } else {
            GVoiceSettings.gvoice.terminateCall();
        }
    }
}
