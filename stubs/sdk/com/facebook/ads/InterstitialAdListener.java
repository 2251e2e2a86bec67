// Stand-in for the Facebook Audience Network SDK's InterstitialAdListener: no ad network is
// reachable here, so the stand-in SDK never calls it; only a test's own call delivers an event.
package com.facebook.ads;

public interface InterstitialAdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
