// Stand-in for the Google Mobile Ads SDK's AdListener: no ad network is reachable here, so the
// stand-in SDK never calls these itself; only a test's own call delivers an event.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
