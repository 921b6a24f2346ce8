/*
 * Connects an ad mediation SDK's interstitial calls to the syredor SDK's Ad object. The mediation
 * layer calls requestInterstitialAd, which stores the listener and activity, builds a new Ad with
 * this adapter as its delegate, configures it from the server parameters and starts a fetch. The
 * Ad reports back through adFetched, adFetchFailed and adDismissed, which pass the event on to the
 * stored listener, and showInterstitial displays the fetched ad. destroy clears the listener, so
 * delegate callbacks that arrive after it are ignored.
 */
package com.syredor;

import android.app.Activity;

import com.syredor.androidsdk.Ad;
import com.syredor.androidsdk.AdDelegate;
import com.google.ads.AdRequest;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.MediationInterstitialAdapter;
import com.google.ads.mediation.MediationInterstitialListener;
import com.google.ads.mediation.MediationServerParameters;
import com.google.ads.mediation.NetworkExtras;

public class SyreDorAdapter implements AdDelegate, MediationInterstitialAdapter {
    
    private MediationInterstitialListener interstitialListener;
    private Ad ad;
    private Activity activity;
    
    public void destroy() {
        this.interstitialListener = null;
    }
    
    public Class getAdditionalParametersType() {
        return SyreDorNetworkExtras.class;
    }
    
    public Activity getAdActivity() {
        return this.activity;
    }
    
    public Class getServerParametersType() {
        return SyreDorServerParameters.class;
    }
    
    public void requestInterstitialAd(MediationInterstitialListener listener,
            Activity activity, MediationServerParameters serverParameters,
            MediationAdRequest mediationAdRequest, NetworkExtras networkExtras) {
        // These casts assume the mediation layer built its arguments from the types returned by
        // getServerParametersType and getAdditionalParametersType; any other type throws
        // ClassCastException.
        final SyreDorServerParameters parameters = (SyreDorServerParameters)serverParameters;
        final SyreDorNetworkExtras extras = (SyreDorNetworkExtras)networkExtras;
        this.requestInterstitialAd(listener, activity, parameters, mediationAdRequest, extras);
    }
    
    public void showInterstitial() {
        this.interstitialListener.onPresentScreen(this);
        this.ad.show();
    }
    
    public void requestInterstitialAd(MediationInterstitialListener listener,
            Activity activity, SyreDorServerParameters serverParameters,
            MediationAdRequest mediationAdRequest, SyreDorNetworkExtras extras) {
        interstitialListener = listener;
        this.activity = activity;
        // Each request replaces any earlier Ad, so showInterstitial always shows the most recently
        // requested one.
        this.ad = new Ad();
        this.ad.setDelegate(this);
        
        // Used only when the server map has no publisherId entry.
        String publisherId = "3847533";
        
        if(serverParameters.getMap().containsKey("publisherId")) {
            publisherId = (String) serverParameters.getMap().get("publisherId");
        }
        
        if(serverParameters.getMap().containsKey("host")) {
            ad.setHost((String) serverParameters.getMap().get("host"));
        }
        
        // Integer.valueOf throws NumberFormatException if the configured value is not a plain
        // decimal integer, and the fetch is then never started.
        ad.setSitePlacementId(Integer.valueOf(publisherId));
        ad.fetch();
    }

    @Override
    public void adDismissed(Ad ad) {
        if (interstitialListener != null) {
            interstitialListener.onDismissScreen(this);
        }
    }

    @Override
    public void adFetchFailed(Ad ad) {
        if (interstitialListener != null) {
            // Every fetch failure is reported as NO_FILL, whatever its cause.
            interstitialListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
        }
        
    }

    @Override
    public void adFetched(Ad ad) {
        if (interstitialListener != null) {
            System.out.println("interstitialListener.onReceivedAd(this)");
            interstitialListener.onReceivedAd(this);
        }
    }
}
