// Stand-in for the Google Mobile Ads SDK's RewardedVideoAd interface: no ad network is
// reachable here (see MobileAds for the no-fill implementation).
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {

    boolean isLoaded();

    void show();

    void loadAd(String adUnitId, AdRequest request);

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    RewardedVideoAdListener getRewardedVideoAdListener();
}
