// Stand-in for the AdMob mediation adapter class: it only serves as the key of the "npa"
// (non-personalized ads) network extras in an AdRequest.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
