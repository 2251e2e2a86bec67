// Stand-in for the Consent SDK's ConsentInformation: no consent server is reachable here, so the
// consent status and debug geography live in the app's SharedPreferences (kept across starts),
// and an update request is answered with the stored status on the main looper.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static final String PREFS_NAME = "consent_stand_in";
    private static final String KEY_CONSENT_STATUS = "consent_status";
    private static final String KEY_DEBUG_GEOGRAPHY = "debug_geography";

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Every instance reads and writes the same preferences file, so all see the same data. */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        prefs.edit().putString(KEY_CONSENT_STATUS, consentStatus.name()).apply();
    }

    /** UNKNOWN until a status has been set. */
    public ConsentStatus getConsentStatus() {
        String name = prefs.getString(KEY_CONSENT_STATUS, ConsentStatus.UNKNOWN.name());
        return ConsentStatus.valueOf(name);
    }

    /** Answers with the stored status, posted to the main looper. */
    public void requestConsentInfoUpdate(String[] publisherIds,
                                         final ConsentInfoUpdateListener listener) {
        final ConsentStatus status = getConsentStatus();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConsentInfoUpdated(status);
                }
            }
        });
    }

    public void setDebugGeography(DebugGeography debugGeography) {
        prefs.edit().putString(KEY_DEBUG_GEOGRAPHY, debugGeography.name()).apply();
    }

    /** False ("not in the EEA") unless the debug geography was set to DEBUG_GEOGRAPHY_EEA. */
    public boolean isRequestLocationInEeaOrUnknown() {
        String name = prefs.getString(KEY_DEBUG_GEOGRAPHY,
                DebugGeography.DEBUG_GEOGRAPHY_DISABLED.name());
        return DebugGeography.DEBUG_GEOGRAPHY_EEA.name().equals(name);
    }
}
