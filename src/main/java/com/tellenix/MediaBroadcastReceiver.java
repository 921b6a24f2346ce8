/*
 * Broadcast receiver for media-session events. onReceive logs the local and intent package names,
 * then hands the work to a shared thread pool so that onReceive returns at once. The pooled task
 * accepts only ACTION_SESSION_EVENT intents whose PacketName extra equals this app's package name.
 * It reads the media-session arguments and dispatches them by event type to the current
 * XMPPSession, with the same mapping IntentEventManager uses.
 */
package com.tellenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.util.BroadcastManager;
import com.tormerio.chatlib.util.Debugger;
import com.tormerio.chatlib.util.ThreadPoolManager;

import org.fenvavia.ngn.events.NgnMediaSessionEventArgs;
import org.fenvavia.ngn.events.NgnMediaSessionEventTypes;

public class MediaBroadcastReceiver extends BroadcastReceiver {
    final void handleMediaSessionEvent(NgnMediaSessionEventArgs eventArgs) {
        NgnMediaSessionEventTypes ngnEventType = eventArgs.getEventType();

        // The session is looked up when the pooled task runs, not when the broadcast arrived, and
        // a null session drops the event.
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
                    // Media ready passes the phrase rather than an SDP string, and the media-ready
                    // broadcast follows it.
                    session.onMediaReady(eventArgs.getPhrase());
                    BroadcastManager.sendMediaReady();
                    break;
            }
        }
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        Debugger.d("MediaBroadcastReceiver", "Data.Global.packetname:" + Data.getPackName() + "PacketName:" + intent.getStringExtra("PacketName"));
        // The intent parameter is final so the anonymous task can still read it after onReceive
        // has returned.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                String action = intent.getAction();
                // Only handle events addressed to this package
                if (action.equals("ACTION_SESSION_EVENT") && Data.getPackName().equals(intent.getStringExtra("PacketName"))) {
                    NgnMediaSessionEventArgs eventArgs =
                            intent.getParcelableExtra("MediaSessionEventArgs");
                    handleMediaSessionEvent(eventArgs);
                }
            }
        });
    }
}
