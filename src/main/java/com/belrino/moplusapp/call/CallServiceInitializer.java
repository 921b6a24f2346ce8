package com.belrino.moplusapp.call;

import android.content.Context;
import android.content.Intent;

import com.belrino.tiger.api.Call;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.TigerManager;

/** Opens the call screen when a call comes in. */
public class CallServiceInitializer {

    public static void init(final Context context) {
        TigerManager.getInstance().getCallManager().addCallListener(new CallManager.CallListener() {
            @Override
            public void onCallStateUpdate(Call call) {
                if (!call.isOutgoing() && call.getState() == Call.CallState.RINGING) {
                    Intent intent = new Intent().setClassName(context, "com.belrino.moplusapp.call.CallActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });
    }
}
