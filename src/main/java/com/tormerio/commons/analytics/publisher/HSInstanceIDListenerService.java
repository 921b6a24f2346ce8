/*
 * Runs as an Android instance-ID listener service: on each token refresh it reads the push sender
 * ID from the framework configuration, requests a token for that sender with the "GCM" scope, and
 * forwards any non-null token to AppsFlyer.
 */
package com.tormerio.commons.analytics.publisher;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.tormerio.commons.config.ConfigUtils;
import com.tormerio.commons.utils.Logger;

public class HSInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called when the InstanceID token is refreshed; fetches the new token and hands it
     * to AppsFlyer for uninstall tracking.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String senderId = ConfigUtils.getString("libFramework", "Push", "SenderID");
        InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
        String token = null;
        try {
            token = instanceID.getToken(senderId,
                    "GCM", null);
            // A null token skips the AppsFlyer update, so AppsFlyer keeps whatever token it last
            // received.
            if (token != null) {
                AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
            }
        } catch (Throwable e) {
            Logger.d("MyInstanceIdService", "onTokenRefresh: Couldn't get the refreshed token." + e);
        }
    }

}
