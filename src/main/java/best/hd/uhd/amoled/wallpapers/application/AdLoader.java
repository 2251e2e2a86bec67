package best.hd.uhd.amoled.wallpapers.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The Application. It holds the app's one banner, so a loaded banner moves from screen to screen
 * instead of being loaded again for each. The times of the last load request (ADRELOADEDDATENTIME)
 * and of the last loaded banner (SAVEDDATENTIME) are stored for the screens' reload thresholds.
 */
public class AdLoader extends Application {

    AdView adView;
    boolean adLoaded = false;
    /**
     * Set from the consent status. Until then requests carry the non-personalised extras, as the
     * screens do for an unknown status.
     */
    boolean personalizedAds = false;
    SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("AMOLEDWALLPAPERS", Context.MODE_PRIVATE);
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("DeletedByAllInOne");
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded = true;
                prefs.edit().putString("SAVEDDATENTIME", currentDateTime()).apply();
            }
        });
    }

    /**
     * The same pattern the screens parse the stored times with.
     */
    private String currentDateTime() {
        return new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public void loadBannerAd(RelativeLayout container) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (!personalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        adView.loadAd(builder.build());
        prefs.edit().putString("ADRELOADEDDATENTIME", currentDateTime()).apply();
    }

    public void showBannerAd(RelativeLayout container) {
        if (adView.getParent() != container) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            container.addView(adView);
        }
    }

    public void removeBannerAd(RelativeLayout container) {
        if (container != null) {
            container.removeView(adView);
        }
    }

    public void enablePersonalizedAds() {
        personalizedAds = true;
    }

    public void enableNonPersonalizedAds() {
        personalizedAds = false;
    }
}
