/*
 * Routes media-session intents off the caller's thread. sendMediaEvent puts an intent into a
 * Message for a handler looping on a private HandlerThread, and that handler calls onHandleIntent
 * back on the same thread. Only ACTION_SESSION_EVENT intents are unpacked, and their media-session
 * arguments go to the current XMPPSession. Four event types map to session callbacks, and media
 * ready also sends a broadcast. The single instance is built in a static initializer, so the
 * thread starts when the class loads.
 */
package com.tellenix;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.tormerio.chatlib.util.BroadcastManager;

import org.fenvavia.ngn.events.NgnMediaSessionEventArgs;
import org.fenvavia.ngn.events.NgnMediaSessionEventTypes;

public class IntentEventManager {
    private static final IntentEventManager instance = new IntentEventManager();
    private Looper mIntentEventLooper;
    private IntentEventHandler mIntentEventHandler;

    private IntentEventManager() {
        HandlerThread handlerThread = new HandlerThread("IntentEventManager");
        handlerThread.start();
        // getLooper waits until the started thread has prepared its looper, so the handler below
        // is not built on a null looper.
        mIntentEventLooper = handlerThread.getLooper();
        mIntentEventHandler = new IntentEventHandler(this, mIntentEventLooper);
    }

    private static IntentEventManager getInstance() {
        return instance;
    }

    private static void handleMediaSessionEvent(NgnMediaSessionEventArgs eventArgs) {
        NgnMediaSessionEventTypes ngnEventType = eventArgs.getEventType();

        // With no current session the event is dropped, and event types outside the four cases
        // below are ignored.
        XMPPSession session = XMPPSessionManager.instance.getCurrentSession();
        if (null != session) {
            switch (ngnEventType) {
                case MS_EVENT_LOCAL_PAYLOAD_READY:
                    session.onLocalPayloadReady(eventArgs.getSdpStr());
                    break;
                case MS_EVENT_LOCAL_CANDIDATE_READY:
                    session.onLocalCandidateReady(eventArgs.getSdpStr());
                    break;
                case MS_EVENT_REMOTE_PAYLOADS_MATCHED:
                    session.onRemotePayloadsMatched(eventArgs.getSdpStr());
                    break;
                case MS_EVENT_MEDIA_READY:
                    session.onMediaReady(eventArgs.getPhrase());
                    // The broadcast goes out only after the session has handled media ready.
                    BroadcastManager.sendMediaReady();
                    break;
            }
        }
    }

    // Queues the intent for handling on the manager's own handler thread
    public static void sendMediaEvent(Intent intent) {
        Message message = getInstance().getIntentEventHandler().obtainMessage();
        message.obj = intent;
        message.sendToTarget();
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (null != mIntentEventLooper) {
            // Quitting ends the handler thread's loop, and messages still queued are discarded
            // undelivered.
            mIntentEventLooper.quit();
        }
    }

    public Handler getIntentEventHandler() {
        return mIntentEventHandler;
    }

    public void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored.
        if (action.equals("ACTION_SESSION_EVENT")) {
            NgnMediaSessionEventArgs eventArgs =
                    intent.getParcelableExtra("MediaSessionEventArgs");
            handleMediaSessionEvent(eventArgs);
        }
    }
}
