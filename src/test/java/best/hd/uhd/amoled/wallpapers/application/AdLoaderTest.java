/*
 * Checks under Robolectric how the application object, which is an AdLoader, times and places the
 * banner for MainActivity, how consent status sets personalizedAds, and how a rewarded video
 * extends the ad-free time. The tests share state through the AMOLEDWALLPAPERS preferences.
 * SAVEDDATENTIME is written when a banner loads, ADRELOADEDDATENTIME when one is requested, and
 * TOBEENDEDDATENTIME holds the end of the ad-free time. Each test starts MainActivity with start
 * and moves time forward with the main looper's shadow; tearDown closes the last activity started.
 */
package best.hd.uhd.amoled.wallpapers.application;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import best.hd.uhd.amoled.wallpapers.R;
import best.hd.uhd.amoled.wallpapers.TestBackend;
import best.hd.uhd.amoled.wallpapers.activities.MainActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The banner that AdLoader holds for the screens, the consent that decides how it is asked for,
 * and the ad-free time a reward gives.
 */
@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    ActivityController<MainActivity> controller;
    SharedPreferences prefs;
    AdLoader adLoader;

    @Before
    public void setUp() {
        TestBackend.start();
        // The Robolectric application is the app's own Application class, so the cast gives direct
        // access to AdLoader's fields.
        adLoader = (AdLoader) RuntimeEnvironment.getApplication();
        prefs = adLoader.getSharedPreferences("AMOLEDWALLPAPERS", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // controller holds only the latest activity started; consentDecidesPersonalisedOrNot
        // closes the earlier ones itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks already due, so work posted during creation is done, while delayed tasks
        // such as the banner poll still wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static String secondsAgo(int seconds) {
        // Uses the same pattern as the stored times, in the default locale; seconds * 1000L keeps
        // the product in long, so secondsAgo(50) is the current time less 50,000 ms.
        return new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() - seconds * 1000L));
    }

    @Test
    public void theBannerIsPolledForLoadedAndThenShown() {
        MainActivity activity = start();
        // Starting the screen does not request a banner, so the request time is still unset.
        assertFalse(adLoader.isAdLoaded());
        assertEquals("", prefs.getString("ADRELOADEDDATENTIME", ""));

        // Advancing 16 seconds lets the delayed poll run and request a banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertNotEquals("the poll asked for a banner", "", prefs.getString("ADRELOADEDDATENTIME", ""));

        // The test calls the ad SDK's load callback itself; a load must mark the ad loaded and
        // store the load time.
        adLoader.adView.getAdListener().onAdLoaded();
        assertTrue(adLoader.isAdLoaded());
        assertNotEquals("", prefs.getString("SAVEDDATENTIME", ""));
        // The loaded banner must be moved into this screen's container within the next three
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertSame(activity.findViewById(R.id.adViewContainer), adLoader.adView.getParent());

        // Pausing the screen must take the banner out of its container, leaving the single view
        // AdLoader holds without a parent.
        controller.pause();
        assertEquals(null, adLoader.adView.getParent());
    }

    @Test
    public void aBannerIsAskedForOnlyAfter45SecondsSinceTheLastAnd15SinceTheLastRequest() {
        MainActivity activity = start();
        // Loaded 50 s ago but requested only 10 s ago: the 15 s gap between requests blocks a new
        // request, so the stored request time stays as it was.
        String tenAgo = secondsAgo(10);
        prefs.edit().putString("SAVEDDATENTIME", secondsAgo(50)).putString("ADRELOADEDDATENTIME", tenAgo).apply();
        activity.refreshAds();
        assertEquals(tenAgo, prefs.getString("ADRELOADEDDATENTIME", ""));

        // Requested 20 s ago but loaded only 40 s ago: the 45 s rule blocks it.
        String twentyAgo = secondsAgo(20);
        prefs.edit().putString("SAVEDDATENTIME", secondsAgo(40)).putString("ADRELOADEDDATENTIME", twentyAgo).apply();
        activity.refreshAds();
        assertEquals(twentyAgo, prefs.getString("ADRELOADEDDATENTIME", ""));

        // Loaded 50 s ago and requested 20 s ago: both limits have passed, so refreshAds must
        // request a banner and overwrite the request time.
        prefs.edit().putString("SAVEDDATENTIME", secondsAgo(50)).apply();
        activity.refreshAds();
        assertNotEquals("asked for a banner", twentyAgo, prefs.getString("ADRELOADEDDATENTIME", ""));
    }

    @Test
    public void consentDecidesPersonalisedOrNot() {
        ConsentInformation consent = ConsentInformation.getInstance(adLoader);
        // The status is set before start, so the activity's startup already sees it.
        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        start();
        assertFalse(adLoader.personalizedAds);
        controller.pause().stop().destroy();

        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
        start();
        assertTrue(adLoader.personalizedAds);
        controller.pause().stop().destroy();

        consent.setConsentStatus(ConsentStatus.UNKNOWN);
        adLoader.enableNonPersonalizedAds();
        start();
        assertTrue("outside the EEA no form is needed", adLoader.personalizedAds);
        assertEquals(ConsentStatus.PERSONALIZED, consent.getConsentStatus());
    }

    @Test
    public void aRewardGivesTenAdFreeMinutesFromNowOrFromTheStoredEnd() {
        MainActivity activity = start();
        // A reward of amount 10 with type minutes; the test expects the amount to be counted in
        // minutes.
        RewardItem reward = new RewardItem() {
            public String getType() { return "minutes"; }
            public int getAmount() { return 10; }
        };

        // Calls the listener directly, in place of the SDK after a watched video.
        MobileAds.getRewardedVideoAdInstance(activity).getRewardedVideoAdListener().onRewarded(reward);
        long end = ISODateTimeFormat.dateTime().parseDateTime(prefs.getString("TOBEENDEDDATENTIME", "")).getMillis();
        // The end must lie within 2 s of now plus ten minutes, allowing for the time between the
        // reward and this check.
        assertEquals(DateTime.now().plusMinutes(10).getMillis(), end, 2000);
        assertEquals("the banner collapses", 0, activity.findViewById(R.id.adViewContainer).getLayoutParams().height);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A fresh ten-minute reward is expected to read as 9 minutes remaining, because some time
        // has already passed and the message shows whole minutes.
        assertTrue(TestBackend.texts(dialog).contains("You have 9 minutes remaining of Ad Free Experience."));

        // A second reward while the first still runs must extend the stored end, not now: the
        // expected value is end + 600,000 ms, within 1 s.
        MobileAds.getRewardedVideoAdInstance(activity).getRewardedVideoAdListener().onRewarded(reward);
        long extended = ISODateTimeFormat.dateTime().parseDateTime(prefs.getString("TOBEENDEDDATENTIME", "")).getMillis();
        assertEquals(end + 10 * 60 * 1000, extended, 1000);

        // A resume must read the stored end and keep the banner collapsed instead of showing it
        // again.
        controller.pause().resume();
        assertEquals("still collapsed after a resume", 0, activity.findViewById(R.id.adViewContainer).getLayoutParams().height);
    }
}
