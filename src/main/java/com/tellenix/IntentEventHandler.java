/*
 * Handler on a caller-given Looper that casts each message's obj to Intent and passes it to
 * IntentEventManager.onHandleIntent on that looper's thread.
 */
package com.tellenix;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class IntentEventHandler extends Handler {
    final IntentEventManager intentEventManager;

    public IntentEventHandler(IntentEventManager intentEventManager, Looper looper) {
        super(looper);
        this.intentEventManager = intentEventManager;
    }

    @Override
    public void handleMessage(Message msg) {
        intentEventManager.onHandleIntent((Intent) msg.obj);
    }
}
