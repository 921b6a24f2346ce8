/*
 * IntentService form of the same media-event dispatch. The service queues each delivered intent
 * and calls onHandleIntent for them one at a time on its worker thread. ACTION_SESSION_EVENT
 * intents have their media-session arguments unpacked and routed by type to the current
 * XMPPSession. Other actions and other event types do nothing. Unlike MediaBroadcastReceiver, it
 * makes no package-name check.
 */
package com.tellenix;

import android.app.IntentService;
import android.content.Intent;

import com.tormerio.chatlib.util.BroadcastManager;

import org.fenvavia.ngn.events.NgnMediaSessionEventArgs;
import org.fenvavia.ngn.events.NgnMediaSessionEventTypes;

public class MediaEventReceiver extends IntentService {

    public MediaEventReceiver() {
        // The worker thread is named after the class's simple name.
        super(MediaEventReceiver.class.getSimpleName());
    }

    public MediaEventReceiver(String name) {
        super(MediaEventReceiver.class.getSimpleName());
    }

    private static void handleMediaSessionEvent(NgnMediaSessionEventArgs eventArgs) {
        NgnMediaSessionEventTypes ngnEventType = eventArgs.getEventType();

        XMPPSession session = XMPPSessionManager.instance.getCurrentSession();
        // With no current session the event is dropped.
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
                    // Only this case passes the phrase instead of the SDP string, and it also
                    // sends the media-ready broadcast.
                    session.onMediaReady(eventArgs.getPhrase());
                    BroadcastManager.sendMediaReady();
                    break;
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (action.equals("ACTION_SESSION_EVENT")) {
            NgnMediaSessionEventArgs eventArgs =
                    intent.getParcelableExtra("MediaSessionEventArgs");
            handleMediaSessionEvent(eventArgs);
        }
    }

}
