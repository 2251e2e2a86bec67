/*
 * Runs the main screen: a portrait drawer-and-tabs host that also drives banner ads, a rewarded
 * ad-free period, update checks, feedback posting and two repeating notification alarms. onCreate
 * builds the views and prefs through setupViews and resolves ad consent, which leads into
 * refreshAds and the first banner load; it then builds the tabs and alarms. onResume restarts
 * banner polling, while onPause and onDestroy clear the active flag, remove the banner and stop
 * the handler. The active flag is the shared gate that background threads and network callbacks
 * check before touching the UI. The preferences file AMOLEDWALLPAPERS links the parts, above all
 * TOBEENDEDDATENTIME, which the rewarded ad extends and updateAdContainerLayout reads.
 */
package best.hd.uhd.amoled.wallpapers.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import best.hd.uhd.amoled.wallpapers.R;
import best.hd.uhd.amoled.wallpapers.adapters.CategoryAdapter;
import best.hd.uhd.amoled.wallpapers.application.AdLoader;
import best.hd.uhd.amoled.wallpapers.broadcastReceiver.Notification_Receiver;
import best.hd.uhd.amoled.wallpapers.broadcastReceiver.Weekly_Notification_Receiver;
import best.hd.uhd.amoled.wallpapers.fragments.CategoriesFragment;
import best.hd.uhd.amoled.wallpapers.fragments.GalleryFragment;
import best.hd.uhd.amoled.wallpapers.fragments.TrendingFragment;
import best.hd.uhd.amoled.wallpapers.models.Category;
import best.hd.uhd.amoled.wallpapers.network.VolleySingleton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Also used as the Volley tag for the update and feedback requests, so cancelPendingRequests
     * cancels exactly those; the more-apps request goes through VolleySingleton without this tag.
     */
    private static String TAG = "MainActivity";
    RecyclerView moreAppsRecyclerView;
    CategoryAdapter moreAppsAdapter;
    ArrayList<Category> categories;
    Toolbar toolbar;
    RelativeLayout adContainer;
    SharedPreferences prefs;
    StringRequest versionRequest;
    LinearLayout homeOption;
    LinearLayout favoritesOption;
    LinearLayout suggestionOption;
    LinearLayout shareOption;
    LinearLayout rateOption;
    LinearLayout rewardedAdsOption;
    LinearLayout disclaimerOption;
    LinearLayout settingsOption;
    ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    ViewPager viewPager;
    /**
     * 1 while a back press on the first tab waits for a second press; a background thread sets it
     * back to 0 after 3 seconds.
     */
    int exitPending = 0;
    /**
     * Filled from the update response and kept across checks, so a response without ver_code or
     * imp_update leaves the earlier value in place.
     */
    int latestVersionCode = 0;
    String importantUpdate = "no";
    /**
     * Created in onCreate before setupViews starts the delayed update thread that adds requests to
     * it.
     */
    RequestQueue requestQueue;
    /**
     * Kept as a field so dismissRatingDialog can close whatever is showing when the activity
     * pauses or is destroyed.
     */
    com.a.a.b ratingDialog;
    StringRequest feedbackRequest;
    AdLoader adLoader;
    /**
     * Replaced on every scheduleAdReload call; onPause and onDestroy clear only the queue of the
     * handler assigned last.
     */
    Handler handler;
    Runnable adCheckRunnable;
    /**
     * Kept as a field because its own run method starts a new Thread around it when it has to wait
     * again.
     */
    Thread versionCheckThread;
    /**
     * False from onPause or onDestroy until the next onResume; threads and callbacks read it
     * before showing dialogs, showing the banner or checking for updates.
     */
    boolean active = true;
    /**
     * Poll count of the banner loop, running from 1 to 16 and reset to 1 after each forced reload;
     * it is not reset by scheduleAdReload, so a restarted loop continues the count.
     */
    int adReloadCounter = 1;
    /**
     * Seconds since SAVEDDATENTIME and ADRELOADEDDATENTIME, recomputed by updateElapsedTimes; both
     * keep their previous value when a stored timestamp can't be parsed.
     */
    int secondsSinceSave = 0;
    int secondsSinceReload = 0;
    /**
     * Never reset, so the more-apps request is retried at most 10 times over the whole life of the
     * activity.
     */
    int moreAppsRetries = 0;
    String consentLogTag = "CONSENTFORM";
    ConsentForm consentForm;
    private RewardedVideoAd rewardedVideoAd;

    /**
     * Asks the consent SDK for the stored status and routes it: PERSONALIZED and NON_PERSONALIZED
     * configure ads at once, and UNKNOWN shows the form in the EEA or when the location is
     * unknown, else defaults to personalized ads. The configuring paths end in refreshAds through
     * setPersonalizedAds or setNonPersonalizedAds, which is how the first banner load starts, so
     * adLoader must already be set, as onCreate does before calling this.
     */
    private void checkConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                switch (consentStatus) {
                    case PERSONALIZED:
                        Log.d(consentLogTag, "Showing Personalized ads");
                        setPersonalizedAds();
                        break;
                    case NON_PERSONALIZED:
                        Log.d(consentLogTag, "Showing Non-Personalized ads");
                        setNonPersonalizedAds();
                        break;
                    case UNKNOWN:
                        Log.d(consentLogTag, "Requesting Consent");
                        // The location check is made only for the UNKNOWN status; stored choices
                        // are applied without it.
                        if (ConsentInformation.getInstance(getBaseContext()).isRequestLocationInEeaOrUnknown()) {
                            showConsentForm();
                        } else {
                            setPersonalizedAds();
                        }
                        break;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String s) {

            }
        });
    }

    /**
     * Builds a form offering both personalized and non-personalized options and starts loading it;
     * the form is shown only after loading finishes, from onConsentFormLoaded.
     */
    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://privacy.example/privacypolicy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        Log.d(consentLogTag, "Requesting Consent: onConsentFormLoaded");
                        openConsentForm();
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        Log.d(consentLogTag, "Requesting Consent: onConsentFormClosed");
                        // When the user prefers ad-free, no ad setting is applied and refreshAds
                        // is not called from here; otherwise UNKNOWN is handled like
                        // NON_PERSONALIZED.
                        if (userPrefersAdFree) {
                            Log.d(consentLogTag, "Requesting Consent: User prefers AdFree");
                        } else {
                            Log.d(consentLogTag, "Requesting Consent: Requesting consent again");
                            switch (consentStatus) {
                                case PERSONALIZED:
                                    setPersonalizedAds();
                                    break;
                                case NON_PERSONALIZED:
                                case UNKNOWN:
                                    setNonPersonalizedAds();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // A form error falls back to non-personalized ads so banner loading still
                        // starts.
                        Log.d(consentLogTag, "Requesting Consent: onConsentFormError. Error - " + errorDescription);
                        setNonPersonalizedAds();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        Log.d(consentLogTag, "Requesting Consent: onConsentFormOpened");
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        consentForm.load();
    }

    /**
     * Stores the choice in the consent SDK, switches the application's AdLoader to personalized
     * requests, then starts loading through refreshAds.
     */
    private void setPersonalizedAds() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);
        adLoader.enablePersonalizedAds();
        refreshAds();
    }

    /**
     * Same steps as setPersonalizedAds with the non-personalized status and request mode.
     */
    private void setNonPersonalizedAds() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        adLoader.enableNonPersonalizedAds();
        refreshAds();
    }

    /**
     * Shows the form only if showConsentForm has already assigned it; a null form is logged and
     * nothing is shown.
     */
    private void openConsentForm() {
        if (consentForm == null) {
            Log.d(consentLogTag, "Consent form is null");
        }
        if (consentForm != null) {
            Log.d(consentLogTag, "Showing consent form");
            consentForm.show();
        } else {
            Log.d(consentLogTag, "Not Showing consent form");
        }
    }

    /**
     * Formats now as day, short month name, year and 24-hour time to the second in the default
     * locale; updateElapsedTimes parses the stored timestamps with the same pattern, so both
     * patterns must stay equal.
     */
    private String getCurrentDateTimeString() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        return df.format(c.getTime());
    }

    /**
     * Returns true whenever the system reports an active NetworkInfo, whatever its state; a
     * missing ConnectivityManager or any exception yields false.
     */
    private boolean isNetworkConnected() {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            try {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                isConnected = activeNetwork != null;
            } catch (Exception ignored) {
            }
        }
        return isConnected;
    }

    /**
     * Returns d1 minus d2 in whole seconds, dropping leftover milliseconds and clamping to 0 when
     * d1 is not after d2. Example: d1 at 12:00:30 and d2 at 12:00:00 differ by 30000 ms, giving
     * 30; with the two swapped the difference is negative and the result is 0.
     */
    private int secondsBetween(Date d1, Date d2) {
        int seconds;
        long timeDiff = d1.getTime() - d2.getTime();
        if (timeDiff > 0) {
            seconds = (int) (timeDiff / 1000);
        } else {
            seconds = 0;
        }
        return seconds;
    }

    /**
     * Asks Play Services to update the security provider. A repairable failure shows Play
     * Services' own error dialog on the given activity, an unavailable service is only logged and
     * any other exception is printed, so startup goes on in every case.
     */
    private void checkPlayServices(Activity activity) {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(),
                    activity, 0).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels every request tagged TAG on requestQueue; called from onDestroy so their listeners
     * are not delivered to a destroyed activity.
     */
    public void cancelPendingRequests() {
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
    }

    /**
     * Recomputes the elapsed times, re-reads the container and the application's AdLoader, and
     * loads a banner at once only when none is loaded, more than 45 s have passed since
     * SAVEDDATENTIME and more than 15 s since ADRELOADEDDATENTIME. Example: 50 s and 20 s load
     * now; 50 s and 10 s leave the load to the poll loop. The loop is started in both cases.
     */
    public void refreshAds() {
        updateElapsedTimes();
        adContainer = findViewById(R.id.adViewContainer);
        adLoader = (AdLoader) getApplication();
        if (!adLoader.isAdLoaded()) {
            if (secondsSinceSave > 45 && secondsSinceReload > 15) {
                adLoader.loadBannerAd(adContainer);
            }
        }
        scheduleAdReload();
    }

    /**
     * Starts the poll loop by running the runnable once on the calling thread; later steps come
     * from handler.postDelayed. The new Handler binds to the calling thread's Looper, so the
     * caller needs one, as onResume on the main thread has.
     */
    public void scheduleAdReload() {
        handler = new Handler();
        // Polls once a second until the banner has loaded, requesting a new one every 16 polls.
        adCheckRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!adLoader.isAdLoaded()) {
                        // The counter goes from 1 to 16: fifteen 1-second waits, then a forced
                        // load, a reset to 1 and a 3-second wait before polling resumes, so one
                        // cycle lasts about 18 seconds.
                        if (adReloadCounter < 16) {
                            adReloadCounter++;
                            handler.postDelayed(adCheckRunnable, 1000);
                        } else {
                            adLoader.loadBannerAd(adContainer);
                            adReloadCounter = 1;
                            handler.postDelayed(adCheckRunnable, 3000);
                        }
                    } else {
                        // Once loaded, the display step is posted to the main thread; it shows the
                        // banner only while active and clears the handler queue, and since this
                        // branch posts no further step the poll loop ends here.
                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (active) {
                                    adLoader.showBannerAd(adContainer);
                                }
                                handler.removeCallbacksAndMessages(null);
                            }
                        };
                        mainHandler.post(myRunnable);
                        // After the display step is posted, a fresh banner is requested under the
                        // same 45 s and 15 s rule as refreshAds, without restarting the loop.
                        updateElapsedTimes();
                        if (secondsSinceSave > 45 && secondsSinceReload > 15) {
                            adLoader.loadBannerAd(adContainer);
                        }
                    }
                } catch (Exception e) {
                    // Any failure inside a step is printed and no further step is posted, so the
                    // loop stops until the next scheduleAdReload.
                    e.printStackTrace();
                }
            }
        };
        adCheckRunnable.run();
    }

    /**
     * Parses both stored timestamps and the current time with the shared pattern and derives the
     * two elapsed-second fields. Both stored dates share one try, so if SAVEDDATENTIME is missing
     * or unparsable, ADRELOADEDDATENTIME is not read either and both fields keep their old values.
     * Parsing the current time from its formatted string drops milliseconds, so all three dates
     * are compared at whole-second precision.
     */
    public void updateElapsedTimes() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        Date savedDate = null;
        Date reloadedDate = null;
        try {
            savedDate = dateFormat.parse(prefs.getString("SAVEDDATENTIME", ""));
            reloadedDate = dateFormat.parse(prefs.getString("ADRELOADEDDATENTIME", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date currentDate = null;
        try {
            currentDate = dateFormat.parse(getCurrentDateTimeString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (currentDate != null && savedDate != null) {
            try {
                secondsSinceSave = secondsBetween(currentDate, savedDate);
            } catch (Exception ignored) {
                secondsSinceSave = 0;
            }
        }
        if (currentDate != null && reloadedDate != null) {
            try {
                secondsSinceReload = secondsBetween(currentDate, reloadedDate);
            } catch (Exception ignored) {
                secondsSinceReload = 0;
            }
        }
    }

    /**
     * Back closes an open drawer first, then moves any other tab to tab 0, and only on tab 0 needs
     * two presses within 3 seconds to leave; the leaving press stores INTERSTITIALAD as 0 before
     * the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
            } else {
                if (exitPending == 1) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("INTERSTITIALAD", 0);
                    editor.apply();
                    super.onBackPressed();
                    return;
                }
                try {
                    Toast.makeText(this, "Tap again to exit!", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The first press arms the exit; a plain thread sleeps 3 s and disarms it in
                // finally, so even an interrupted sleep resets the flag.
                exitPending = 1;
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            exitPending = 0;
                        }
                    }
                };
                thread.start();
            }
        }
    }

    /**
     * Order matters here: setupViews assigns prefs, the drawer and viewPager that setupTabs,
     * scheduleNotifications and updateAdContainerLayout use, and adLoader and adContainer are set
     * before checkConsent because its paths call refreshAds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The activity is locked to portrait, so rotation never recreates it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestQueue = Volley.newRequestQueue(this);
        // Runs on the main thread before any view is set up; a repairable failure shows its dialog
        // right away.
        checkPlayServices(this);
        setupViews();
        adContainer = (RelativeLayout) findViewById(R.id.adViewContainer);
        adLoader = (AdLoader) getApplication();
        checkConsent();
        setupTabs();
        scheduleNotifications();
        updateAdContainerLayout();
    }

    /**
     * Clears active first so pending threads and callbacks skip UI work, then dismisses the
     * dialog, cancels tagged requests, removes the banner and stops the poll loop.
     */
    @Override
    protected void onDestroy() {
        active = false;
        dismissRatingDialog();
        cancelPendingRequests();
        adLoader.removeBannerAd(adContainer);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Mirrors onDestroy except that queued requests are not cancelled; onResume sets active again
     * and restarts the poll loop.
     */
    @Override
    protected void onPause() {
        active = false;
        dismissRatingDialog();
        adLoader.removeBannerAd(adContainer);
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Syncs the toolbar toggle with the drawer state after restoration; drawerToggle is created in
     * setupViews, which has run by then.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Re-enables UI work, reapplies the container height because the ad-free period may have
     * started or ended while away, restarts banner polling and rebuilds the prompt if
     * SHOWRATINGDIALOG is still true.
     */
    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        updateAdContainerLayout();
        scheduleAdReload();
        showRatingPrompt();
    }

    /**
     * Registers two repeating broadcasts with AlarmManager, a daily one at 20:30 under request
     * code 100 and a weekly one on Saturday at 21:15 under request code 200. Since the
     * PendingIntents are matched by these codes with FLAG_UPDATE_CURRENT, each run replaces the
     * earlier alarm rather than adding one. Before KitKat exact repeating alarms are used, from
     * KitKat on inexact ones.
     */
    public void scheduleNotifications() {
        // Daily Notification
        Intent intent = new Intent(getApplicationContext(), Notification_Receiver.class);
        PendingIntent pendingIntent;
        AlarmManager alarmManager;
        Calendar calendar;
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);
        if (alarmManager != null) {
            // If 20:30 today is still ahead it is the first trigger; otherwise the first trigger
            // moves one day later. Example: run at 21:00, today's 20:30 has passed, so the first
            // alarm is tomorrow at 20:30.
            if (calendar.after(Calendar.getInstance())) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);

                // DAILYALARMMANAGER is written only in this already-passed branch, while the
                // weekly block below writes its flag in both branches.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("DAILYALARMMANAGER", true);
                editor.apply();
            }
        }

        // Weekly Notification
        intent = new Intent(getApplicationContext(), Weekly_Notification_Receiver.class);
        // Reuses the variables with request code 200, so the weekly PendingIntent never matches
        // the daily one.
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 200, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        calendar = Calendar.getInstance();
        // Setting DAY_OF_WEEK moves the date within the current calendar week, whose first day
        // depends on the default locale, so the Saturday found can lie before or after today.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 21);
        calendar.set(Calendar.MINUTE, 15);
        calendar.set(Calendar.SECOND, 0);
        if (alarmManager != null) {
            // When this week's Saturday 21:15 is still ahead, it is the first trigger as computed.
            if (calendar.after(Calendar.getInstance())) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
            } else {
                // If this week's Saturday 21:15 has already passed, the first alarm fires on the
                // next Saturday at 21:15 and then repeats every 7 days from that point.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY * 7, AlarmManager.INTERVAL_DAY * 7, pendingIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY * 7, AlarmManager.INTERVAL_DAY * 7, pendingIntent);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("WEEKLYALARMMANAGER", true);
            editor.apply();
        }
    }

    /**
     * Sets up the toolbar, prefs, drawer and pager, wires the drawer entries and rewarded ads,
     * starts the delayed update check and syncs the notification topic. prefs is assigned before
     * setupNavigationOptions and setupRewardedAds, whose callbacks read it.
     */
    public void setupViews() {
        active = true;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("AMOLED WALLPAPERS");
        }
        // Every preference key this activity reads and writes lives in this one private file.
        prefs = getSharedPreferences("AMOLEDWALLPAPERS", Context.MODE_PRIVATE);
        drawerLayout = findViewById(R.id.activity_drawer);
        viewPager = findViewById(R.id.viewpager);
        // Registering the toggle as a drawer listener keeps the toolbar icon in step with drawer
        // slides; onPostCreate syncs its first state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        homeOption = findViewById(R.id.options_home);
        favoritesOption = findViewById(R.id.options_favorites);
        suggestionOption = findViewById(R.id.options_suggestion);
        shareOption = findViewById(R.id.options_share_app);
        rateOption = findViewById(R.id.options_rate_app);
        disclaimerOption = findViewById(R.id.options_disclaimer);
        settingsOption = findViewById(R.id.options_settings);
        setupNavigationOptions();
        setupRewardedAds();
        try {
            // Checks for an app update after a short delay.
            versionCheckThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // A 4-second delay; an interrupted sleep still falls through to the
                        // finally block and the check.
                        sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // The update check runs only if the activity is still active when the
                            // 4 s wait ends; otherwise the wait starts again on a new thread,
                            // until the activity is left.
                            if (active) {
                                checkForUpdate();
                            } else if (!isFinishing() && !isChangingConfigurations()) {
                                // A started Thread can't be started again, so its run method is
                                // wrapped in a new Thread to wait another 4 seconds.
                                new Thread(versionCheckThread).start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            versionCheckThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The topic is joined or left on every setup, with MAINNOTIFICATION defaulting to true, so
        // a changed setting takes effect the next time the activity is created.
        if (prefs.getBoolean("MAINNOTIFICATION", true)) {
            FirebaseMessaging.getInstance().subscribeToTopic("ENABLED");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("ENABLED");
        }
    }

    /**
     * The Duration runs from now to TOBEENDEDDATENTIME; a missing key falls back to a fixed past
     * timestamp, giving a negative duration and a full-height banner. getStandardMinutes
     * truncates, so 30 s left gives 0 and the banner already shows, while 1 min 30 s gives 1 and
     * keeps the height at 0. A null container leaves the layout untouched.
     */
    public void updateAdContainerLayout() {
        RelativeLayout.LayoutParams layoutParams;
        DateTimeFormatter format = ISODateTimeFormat.dateTime();
        Duration duration = new Duration(DateTime.now(), format.parseDateTime(prefs.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30")));
        // The banner is collapsed while a rewarded ad-free period is running.
        if (duration.getStandardMinutes() > 0) {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
            if (adContainer == null) {
                return;
            }
        } else {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (adContainer == null) {
                return;
            }
        }
        adContainer.setLayoutParams(layoutParams);
    }

    /**
     * Builds a non-cancelable dialog whose message depends on whether the ad-free period has
     * ended, then shows it on the UI thread while active; runOnUiThread lets the rewarded-ad
     * callbacks call this too. The positive button plays the ad if it is loaded; otherwise it
     * shows a toast and opens a new dialog from the same builder, so the user can try again.
     */
    public void showRewardedAdDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        } else {
            builder = new AlertDialog.Builder(MainActivity.this);
        }
        builder.setTitle("🥇 Rewarded Ad 🥇").setCancelable(false)
                .setPositiveButton("Watch an Video", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (rewardedVideoAd.isLoaded()) {
                            rewardedVideoAd.show();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (active) {
                                            Toast.makeText(MainActivity.this, "Looks Empty Right Now. Try Again in few Seconds.", Toast.LENGTH_SHORT).show();
                                            builder.create().show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });
        // A stored end time before now means no period is running. Otherwise the message reports
        // whole minutes left, truncated, so with a fresh 10-minute end it reads 9, because some
        // milliseconds have already passed.
        DateTimeFormatter format = ISODateTimeFormat.dateTime();
        if (format.parseDateTime(prefs.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30")).isBefore(DateTime.now())) {
            builder.setMessage(getString(R.string.rewardAdInfo) + "\n\nEnjoy!")
                    .setNeutralButton("I Like Ads", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        } else {
            Duration duration = new Duration(DateTime.now(), format.parseDateTime(prefs.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30")));
            builder.setMessage(getString(R.string.rewardAdInfo) + "\n\nYou have " + duration.getStandardMinutes() + " minutes remaining of Ad Free Experience.\n\nEnjoy! :)")
                    .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (active)
                        builder.create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Wires the drawer entry, requests the first rewarded ad and installs the listener. The
     * listener requests a new ad after a failed load, a close, a click-through and a completion,
     * so one is usually ready by the time the dialog's button is pressed.
     */
    public void setupRewardedAds() {
        rewardedAdsOption = findViewById(R.id.options_rewarded_ads);
        rewardedAdsOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRewardedAdDialog();
            }
        });

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.loadAd("DeletedByAllInOne", new AdRequest.Builder().build());
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Log.d("REWARDEDVIDEO", "AD LOADED");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                Log.d("REWARDEDVIDEO", "AD FAILED TO LOAD");
                rewardedVideoAd.loadAd("DeletedByAllInOne", new AdRequest.Builder().build());
            }

            // Records REWARDEDDATENTIME, then extends TOBEENDEDDATENTIME by 10 minutes, counted
            // from the stored end if it is still ahead, else from now. Example: an end 5 minutes
            // ahead becomes 15 minutes ahead, while an end in the past becomes now plus 10. On any
            // parse error the end is set to now plus 10.
            @Override
            public void onRewarded(RewardItem rewardItem) {
                Log.d("REWARDEDVIDEO", "REWARDED: " + DateTime.now().toString());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("REWARDEDDATENTIME", DateTime.now().toString());
                editor.apply();
                try {
                    DateTime currentDateTime = DateTime.now();
                    Log.d("REWARDEDVIDEO", "CURRENT DATENTIME" + DateTime.now().toString());
                    DateTime tobeEndedDateTime = ISODateTimeFormat.dateTime().parseDateTime(prefs.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
                    Log.d("REWARDEDVIDEO", "SharedPreference TOBEENDEDDATENTIME" + prefs.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
                    Log.d("REWARDEDVIDEO", "TOBEENDED DATENTIME" + tobeEndedDateTime.toString());
                    // Counting from the stored end keeps earlier rewards: two rewards in a row
                    // give about 20 minutes, not 10.
                    if (tobeEndedDateTime.isAfter(currentDateTime)) {
                        Log.d("REWARDEDVIDEO", "TOBEENDEDDATENTIME is greater than CURRENTDATENTIME");
                        editor.putString("TOBEENDEDDATENTIME", tobeEndedDateTime.plusMinutes(10).toString());
                    } else {
                        Log.d("REWARDEDVIDEO", "TOBEENDEDDATENTIME is smaller than CURRENTDATENTIME");
                        editor.putString("TOBEENDEDDATENTIME", DateTime.now().plusMinutes(10).toString());
                    }
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("REWARDEDVIDEO", "Error: " + e.getMessage());
                    editor.putString("TOBEENDEDDATENTIME", DateTime.now().plusMinutes(10).toString());
                    editor.apply();
                }
                rewardedVideoAd.loadAd("DeletedByAllInOne", new AdRequest.Builder().build());
                // The container is collapsed at once rather than waiting for the next
                // updateAdContainerLayout call on resume.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
                if (adContainer != null) {
                    adContainer.setLayoutParams(layoutParams);
                }
                // Reopens the dialog so it shows the new remaining time.
                showRewardedAdDialog();
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Log.d("REWARDEDVIDEO", "AD OPENED");
            }

            @Override
            public void onRewardedVideoStarted() {
                Log.d("REWARDEDVIDEO", "AD VIDEO STARTED");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Log.d("REWARDEDVIDEO", "AD VIDEO CLOSED");
                // Closing the ad requests a new one and reopens the dialog, so the user can watch
                // another.
                rewardedVideoAd.loadAd("DeletedByAllInOne", new AdRequest.Builder().build());
                showRewardedAdDialog();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                Log.d("REWARDEDVIDEO", "AD CLICKED");
                rewardedVideoAd.loadAd("DeletedByAllInOne", new AdRequest.Builder().build());
            }

            @Override
            public void onRewardedVideoCompleted() {
                Log.d("REWARDEDVIDEO", "AD VIDEO COMPLETED");
                rewardedVideoAd.loadAd("DeletedByAllInOne", new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Posts an empty form to the version endpoint and compares ver_code from the first JSON object
     * with this install's versionCode. A newer version prompts only if no Skip was recorded for
     * it; the prompt becomes non-cancelable and loses Skip when imp_update contains yes in any
     * letter case. Throws if the app's own package can't be found, which the calling thread
     * catches and prints.
     */
    public void checkForUpdate() throws PackageManager.NameNotFoundException {
        final int currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        String versionUrl = "http://api.example/script/checkVersion.php";
        versionRequest = new StringRequest(Request.Method.POST, versionUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Responses arriving after onPause or onDestroy are ignored, so no dialog
                        // opens on an inactive activity.
                        if (active) {
                            try {
                                // Only the first element of the array is read; an empty array or a
                                // non-array body throws and lands in the catch below, skipping the
                                // prompt.
                                JSONArray jsonArray = new JSONArray(s);
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                if (jsonObject.has("ver_code")) {
                                    // ver_code arrives as a string; a non-numeric value throws and
                                    // skips the prompt the same way.
                                    latestVersionCode = Integer.valueOf(jsonObject.getString("ver_code"));
                                }
                                if (jsonObject.has("imp_update")) {
                                    importantUpdate = jsonObject.getString("imp_update");
                                }
                                if (latestVersionCode > currentVersionCode) {
                                    // Keyed by the version number as a string, for example key 42
                                    // for version 42, with 1 meaning Skip was chosen for that
                                    // version, so a later release prompts again.
                                    if (prefs.getInt("" + latestVersionCode, 0) == 0) {
                                        AlertDialog.Builder builder;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
                                        } else {
                                            builder = new AlertDialog.Builder(MainActivity.this);
                                        }
                                        // Lower-casing first means values such as YES or Yes also
                                        // take the important branch.
                                        if (!importantUpdate.toLowerCase().contains("yes")) {
                                            builder.setTitle("✨ Attention! ✨")
                                                    .setMessage("Developer has rolled out an update for this App! This update might have new features and bug fixes to improve user experience! Don't forget to update this app to make the best use of it! \n\nThank You! :)")
                                                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            String packageName = getPackageName();
                                                            try {
                                                                // Tries the Play Store app first; if no activity
                                                                // handles the market scheme, the web listing is
                                                                // opened instead.
                                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                                            } catch (ActivityNotFoundException e) {
                                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                                            }
                                                        }
                                                    })
                                                    .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .setNeutralButton("Skip", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            SharedPreferences.Editor editor = prefs.edit();
                                                            // Skip is the only button that writes the
                                                            // per-version key; Later just dismisses, so the
                                                            // prompt returns on the next check.
                                                            editor.putInt("" + latestVersionCode, 1);
                                                            editor.apply();
                                                        }
                                                    });
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        builder.create().show();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            // Non-cancelable and without Skip: the user must
                                            // choose Update or Later, and since no key is written
                                            // the prompt returns on every later check.
                                            builder.setCancelable(false);
                                            builder.setTitle("✨ ATTENTION! IMPORTANT UPDATE! ✨")
                                                    .setMessage("Developer has rolled out an update for this App! This update might have new features and bug fixes to improve user experience! Don't forget to update this app to make the best use of it! \n\nThank You! :)")
                                                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            String packageName = getPackageName();
                                                            try {
                                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                                            } catch (ActivityNotFoundException e) {
                                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                                            }
                                                        }
                                                    })
                                                    .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        builder.create().show();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }
        ) {
            // The request sends no form fields.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };
        // Caching is off so each check sees the server's current answer, and the tag lets
        // onDestroy cancel it.
        versionRequest.setShouldCache(false);
        versionRequest.setTag(TAG);
        requestQueue.add(versionRequest);
    }

    /**
     * Syncs the drawer's rate entry with SHOWRATINGDIALOG, then, only with a network and while
     * that flag is true, builds the object through the builder chain and shows it on the UI
     * thread. The first callback sets the flag false and hides the entry, so later resumes skip
     * this; the second posts the given text as the feedback field.
     */
    public void showRatingPrompt() {
        if (!prefs.getBoolean("SHOWRATINGDIALOG", true)) {
            rateOption.setVisibility(View.GONE);
        } else {
            rateOption.setVisibility(View.VISIBLE);
        }
        if (isNetworkConnected()) {
            if (prefs.getBoolean("SHOWRATINGDIALOG", true)) {
                ratingDialog = new com.a.a.b.a_2(this)
                        .a(3.0F)
                        .a(9)
                        .d(R.color.black)
                        .b(R.color.black)
                        .c(R.color.black)
                        .a(new com.a.a.b.a_2.b_2() {
                            @Override
                            public void a(float lastSelectedRating, boolean dismissedAfterRating) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("SHOWRATINGDIALOG", false);
                                editor.apply();
                                rateOption.setVisibility(View.GONE);
                            }
                        })
                        .a(new com.a.a.b.a_2.a_3() {
                            @Override
                            public void a(final String feedback) {
                                // The request is built on a new thread but added to requestQueue
                                // with TAG, so cancelPendingRequests also covers it; the toast
                                // runs when Volley delivers the response.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        String feedbackUrl = "http://api.example/script/user_feedback.php";
                                        feedbackRequest = new StringRequest(Request.Method.POST, feedbackUrl,
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String s) {
                                                        try {
                                                            Toast.makeText(MainActivity.this, "Thank You for your Feedback!", Toast.LENGTH_SHORT).show();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError volleyError) {

                                                    }
                                                }
                                        ) {
                                            @Override
                                            protected Map<String, String> getParams() {
                                                Map<String, String> params = new HashMap<>();
                                                params.put("feedback", feedback);
                                                return params;
                                            }
                                        };
                                        feedbackRequest.setShouldCache(false);
                                        feedbackRequest.setTag(TAG);
                                        requestQueue.add(feedbackRequest);
                                    }
                                }.start();
                            }
                        })
                        .a();

                // Routed through runOnUiThread inside a try, so a failure to show is only printed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ratingDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Attaches a click action to each drawer entry, then starts loading the more-apps list. Home
     * is marked as the current entry with a translucent background and only closes the drawer;
     * favorites and disclaimer both open CatGridViewActivity and differ only in the CAT extra.
     */
    public void setupNavigationOptions() {
        homeOption.setBackgroundColor(Color.parseColor("#33ffffff"));
        homeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
            }
        });

        favoritesOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(MainActivity.this, CatGridViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("CAT", "favorite");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        suggestionOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the chooser to mail apps, with the app
                // name as subject and a feedback heading as body.
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "feedback@mail.example", null));
                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                email.putExtra(Intent.EXTRA_TEXT, "Feedback:" + "\n\n");
                startActivity(Intent.createChooser(email, "Send email..."));
            }
        });

        shareOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain-text ACTION_SEND started directly, so the system decides how the share
                // target is picked.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Most Beautiful and Unique collection of AMOLED Wallpapers. Give your Mobile Device a New Elegant Look. Available on Play Store: https://short.example/app");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        rateOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the same chain as showRatingPrompt with other arguments and runs whatever
                // SHOWRATINGDIALOG holds, since that flag only controls whether this entry is
                // visible. Without a network, a cancelable dialog offers to open system settings
                // instead.
                if (isNetworkConnected()) {
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    }
                    ratingDialog = new com.a.a.b.a_2(MainActivity.this)
                            .a(5.0F)
                            .e(R.color.black)
                            .d(R.color.black)
                            .b(R.color.black)
                            .c(R.color.black)
                            .a(new com.a.a.b.a_2.b_2() {
                                @Override
                                public void a(float lastSelectedRating, boolean dismissedAfterRating) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("SHOWRATINGDIALOG", false);
                                    editor.apply();
                                    rateOption.setVisibility(View.GONE);
                                }
                            })
                            .a(new com.a.a.b.a_2.a_3() {
                                @Override
                                public void a(final String feedback) {
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            String feedbackUrl = "http://api.example/script/user_feedback.php";
                                            feedbackRequest = new StringRequest(Request.Method.POST, feedbackUrl,
                                                    new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String s) {
                                                            try {
                                                                Toast.makeText(MainActivity.this, "Thank You for your Feedback!", Toast.LENGTH_SHORT).show();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    },
                                                    new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError volleyError) {

                                                        }
                                                    }
                                            ) {
                                                @Override
                                                protected Map<String, String> getParams() {
                                                    Map<String, String> params = new HashMap<>();
                                                    params.put("feedback", feedback);
                                                    return params;
                                                }
                                            };
                                            feedbackRequest.setShouldCache(false);
                                            feedbackRequest.setTag(TAG);
                                            requestQueue.add(feedbackRequest);
                                        }
                                    }.start();
                                }
                            })
                            .a();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ratingDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("No Internet Connection!");
                    builder.setMessage("Application cannot load due to no Internet Connection");
                    builder.setCancelable(true);
                    builder.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                        }
                    });
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                builder.create().show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

        disclaimerOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(MainActivity.this, CatGridViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("CAT", "disclaimer");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        settingsOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        loadMoreApps();
    }

    /**
     * With a network, creates three fragment tabs, opens on the middle one and gives each tab an
     * icon. Without one, it shows a non-cancelable dialog whose Retry and Settings buttons call
     * setupTabs again, so the dialog keeps returning until a network is found or the user chooses
     * Exit.
     */
    public void setupTabs() {
        if (isNetworkConnected()) {
            FragmentPagerItemAdapter pagerAdapter = new FragmentPagerItemAdapter(getSupportFragmentManager(),
                    FragmentPagerItems.with(this)
                            .add(R.string.categories_fragment, CategoriesFragment.class)
                            .add(R.string.gallery_fragment, GalleryFragment.class)
                            .add(R.string.trending_fragment, TrendingFragment.class)
                            .create()
            );
            viewPager.setAdapter(pagerAdapter);
            // A limit of 4 is more than the two neighbours any of the three tabs has, so all
            // fragments stay alive once created.
            viewPager.setOffscreenPageLimit(4);
            // Index 1 is the gallery tab, which gets the home icon below.
            viewPager.setCurrentItem(1);
            SmartTabLayout viewPagerTab = findViewById(R.id.viewpagertab);
            final LayoutInflater inflater = LayoutInflater.from(this);
            final Resources resources = getResources();
            viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
                @Override
                public View createTabView(ViewGroup container, int position, PagerAdapter pagerItem) {
                    ImageView icon = (ImageView) inflater.inflate(R.layout.custom_tab_icon1, container, false);
                    // Positions follow the order of the add calls above; any other position
                    // throws, so adding a tab needs a matching case here.
                    switch (position) {
                        case 0:
                            icon.setImageDrawable(resources.getDrawable(R.drawable.ic_menu_category));
                            break;
                        case 1:
                            icon.setImageDrawable(resources.getDrawable(R.drawable.ic_menu_home));
                            break;
                        case 2:
                            icon.setImageDrawable(resources.getDrawable(R.drawable.ic_menu_fire));
                            break;
                        default:
                            throw new IllegalStateException("Invalid position: " + position);
                    }
                    return icon;
                }
            });
            viewPagerTab.setViewPager(viewPager);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Internet Connection!");
            builder.setMessage("Application cannot load due to no Internet Connection");
            builder.setCancelable(false);
            builder.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setupTabs();
                }
            });
            builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // setupTabs runs right after the settings screen is launched, before the user
                    // returns, so if still offline the dialog is shown again behind settings.
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                    setupTabs();
                }
            });
            builder.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        builder.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Fetches the more-apps JSON array through the shared VolleySingleton queue and fills the
     * drawer list. Each object needs an id; a missing name falls back to the id, a missing
     * package_name to an empty string, and a malformed entry is skipped. The list and its heading
     * appear only when at least one entry was read.
     */
    public void loadMoreApps() {
        // A fresh list on each call, so a retry never appends to entries from an earlier attempt.
        categories = new ArrayList<>();
        moreAppsRecyclerView = findViewById(R.id.more_apps_recyclerview);
        String moreAppsUrl = "http://api.example/script/more_apps.php";
        final JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, moreAppsUrl,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                if (jsonObject.has("id")) {
                                    if (jsonObject.has("name")) {
                                        if (jsonObject.has("package_name")) {
                                            categories.add(new Category(jsonObject.getString("id"), jsonObject.getString("name"), jsonObject.getString("package_name")));
                                        } else {
                                            categories.add(new Category(jsonObject.getString("id"), jsonObject.getString("name"), ""));
                                        }
                                    } else {
                                        if (jsonObject.has("package_name")) {
                                            categories.add(new Category(jsonObject.getString("id"), jsonObject.getString("id"), jsonObject.getString("package_name")));
                                        } else {
                                            categories.add(new Category(jsonObject.getString("id"), jsonObject.getString("id"), ""));
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // With no usable entries the list keeps no adapter and its heading stays
                        // as the layout defines it.
                        if (categories.size() != 0) {
                            try {
                                moreAppsRecyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));
                                moreAppsAdapter = new CategoryAdapter(MainActivity.this, categories, "more_apps");
                                moreAppsRecyclerView.setAdapter(moreAppsAdapter);
                                // Nested scrolling is off so the list scrolls with the drawer
                                // content around it.
                                moreAppsRecyclerView.setNestedScrollingEnabled(false);
                                LinearLayout moreAppsLayout = findViewById(R.id.more_apps_text);
                                moreAppsLayout.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Each error calls loadMoreApps again at once, with no delay, until the
                        // shared counter reaches 10.
                        if (moreAppsRetries < 10) {
                            moreAppsRetries++;
                            try {
                                loadMoreApps();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );
        // Caching is off, so each call and retry fetches the list from the server again.
        jsonArrayRequest.setShouldCache(false);
        VolleySingleton.getInstance(this).addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Does nothing when no object was built yet or it is not showing; onPause and onDestroy call
     * it.
     */
    public void dismissRatingDialog() {
        if (ratingDialog != null && ratingDialog.isShowing()) {
            ratingDialog.dismiss();
        }
    }
}
