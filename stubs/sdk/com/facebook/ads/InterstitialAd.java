// Stand-in for the Facebook Audience Network SDK's InterstitialAd: no ad network is reachable
// here, so an interstitial is never loaded (no fill); it only keeps its listener.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {

    private final String placementId;
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void destroy() {
        adListener = null;
    }
}
