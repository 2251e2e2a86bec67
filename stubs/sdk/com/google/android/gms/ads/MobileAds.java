// Stand-in for the Google Mobile Ads SDK's MobileAds: no ad network is reachable here, so there
// is nothing to initialize and the rewarded video ad never has anything loaded (no fill).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {

    private static final RewardedVideoAd REWARDED_VIDEO_AD = new NoFillRewardedVideoAd();

    public static void initialize(Context context, String appId) {
        // Nothing to initialize: there is no ad network here.
    }

    /** Returns the one app-wide rewarded video ad. */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return REWARDED_VIDEO_AD;
    }

    /** A rewarded video ad that never gets a fill: nothing is loaded or shown. */
    private static final class NoFillRewardedVideoAd implements RewardedVideoAd {

        private RewardedVideoAdListener listener;

        @Override
        public boolean isLoaded() {
            return false;
        }

        @Override
        public void show() {
            // Nothing is loaded, so nothing is shown.
        }

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            // No fill: nothing is loaded and no listener is called.
        }

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public RewardedVideoAdListener getRewardedVideoAdListener() {
            return listener;
        }
    }
}
