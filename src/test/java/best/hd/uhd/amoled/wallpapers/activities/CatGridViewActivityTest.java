package best.hd.uhd.amoled.wallpapers.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import best.hd.uhd.amoled.wallpapers.R;
import best.hd.uhd.amoled.wallpapers.TestBackend;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatGridViewActivityTest {

    /**
     * Holds the most recently started activity; tests that start a second one destroy the first
     * themselves, since start replaces this field.
     */
    ActivityController<CatGridViewActivity> controller;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        TestBackend.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AMOLEDWALLPAPERS", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Undoes a test's reroute of the proxy to a fixed-answer server.
        TestBackend.start();
    }

    /**
     * A null title adds no TITLE extra, as for the favorite and disclaimer pages.
     */
    CatGridViewActivity start(String cat, String title) {
        Bundle extras = new Bundle();
        extras.putString("CAT", cat);
        if (title != null) {
            extras.putString("TITLE", title);
        }
        // setup takes the activity through create, start and resume, so its first load has been
        // requested when this returns.
        controller = Robolectric.buildActivity(CatGridViewActivity.class, new Intent().putExtras(extras)).setup();
        return controller.get();
    }

    /**
     * Joda's toString gives an ISO date-time, the form the ad-free end is stored in; in(-30) is
     * half an hour ago.
     */
    static String in(int minutes) {
        return DateTime.now().plusMinutes(minutes).toString();
    }

    @Test
    public void aCategoryGridListsItsWallpapersWithEachSortAndItsLabel() throws Exception {
        final CatGridViewActivity activity = start("1", "Abstract");
        assertEquals("Abstract", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TestBackend.waitUntil("the grid", () -> !activity.loading && activity.albums.size() > 0);
        // The first grid is labelled RECOMMENDED but matched as a set against the latest sort, so
        // only membership is checked.
        assertEquals("RECOMMENDED", activity.sortNameTextView.getText().toString());
        assertEquals(new HashSet<>(TestBackend.ids("get_info.php", "cat=1&sort=latest")), new HashSet<>(TestBackend.ids(activity.albums)));

        // The three arrays run in parallel by index: menu item, sort value sent to the backend,
        // and label shown; index 3 is sixmonths_hit, "6months", "Six Months Hit".
        int[] items = {R.id.todays_hit, R.id.weekly_hit, R.id.monthly_hit, R.id.sixmonths_hit, R.id.yearly_hit, R.id.most_viewed,
                R.id.most_favorite, R.id.latest_old, R.id.old_latest, R.id.most_download, R.id.options_shuffle};
        String[] orders = {"todays", "weekly", "monthly", "6months", "yearly", "views", "favorites", "latest", "old", "downloads", "shuffle"};
        String[] labels = {"Todays Hit", "Weekly Hit", "Monthly Hit", "Six Months Hit", "Yearly Hit", "Most Viewed",
                "Most Favorited", "RECENT", "OLDEST", "Most Downloaded", "SHUFFLED"};
        for (int i = 0; i < items.length; i++) {
            activity.onOptionsItemSelected(new RoboMenuItem(items[i]));
            TestBackend.waitUntil("the grid sorted by " + orders[i], () -> !activity.loading && activity.albums.size() > 0);
            assertEquals(labels[i], activity.sortNameTextView.getText().toString());
            List<String> expected = TestBackend.ids("get_info.php", "cat=1&sort=" + orders[i]);
            // Two shuffle requests can order the same ids differently, so only membership is
            // compared.
            if (orders[i].equals("shuffle")) {
                assertEquals(new HashSet<>(expected), new HashSet<>(TestBackend.ids(activity.albums)));
            } else {
                assertEquals(orders[i], expected, TestBackend.ids(activity.albums));
            }
        }
    }

    @Test
    public void anEmptyAnswerEndsTheLoadSoThatTheNextSortIsFetched() throws Exception {
        final CatGridViewActivity activity = start("3", "Space");
        TestBackend.waitUntil("the grid", () -> !activity.loading && activity.albums.size() > 0);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.todays_hit));
        // Only the loading flag is waited on, since the list stays empty.
        TestBackend.waitUntil("the empty answer", () -> !activity.loading);
        assertEquals(0, activity.albums.size());
        assertEquals("Todays Hit", activity.sortNameTextView.getText().toString());

        // The weekly grid loads only if the empty answer cleared the loading flag; otherwise this
        // wait times out.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.weekly_hit));
        TestBackend.waitUntil("the weekly grid", () -> !activity.loading && activity.albums.size() > 0);
        assertEquals("Weekly Hit", activity.sortNameTextView.getText().toString());
        assertEquals(TestBackend.ids("get_info.php", "cat=3&sort=weekly"), TestBackend.ids(activity.albums));
    }

    @Test
    public void swipeAndReloadFetchTheGridAgain() throws Exception {
        final CatGridViewActivity activity = start("2", "Nature");
        TestBackend.waitUntil("the grid", () -> !activity.loading && activity.albums.size() > 0);
        int size = activity.albums.size();

        // The swipe clears the list at once, before the new answer arrives.
        TestBackend.swipeDown((SwipeRefreshLayout) activity.findViewById(R.id.view_refresh));
        assertEquals(0, activity.albums.size());
        // The refetched grid must reach the same size as before.
        TestBackend.waitUntil("the grid again", () -> !activity.loading && activity.albums.size() == size);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.options_reload));
        assertEquals(0, activity.albums.size());
        TestBackend.waitUntil("the grid again", () -> !activity.loading && activity.albums.size() == size);
    }

    @Test
    public void gridErrorsAreRetriedThenOfferRetry() throws Exception {
        // Every request now gets a 500, so the first load and all its retries fail.
        TestBackend.proxyTo(TestBackend.answering(500, "down"));
        final CatGridViewActivity activity = start("3", "Space");
        TestBackend.waitUntil("the snackbar", () -> TestBackend.withText(activity.getWindow().getDecorView(), "Server might be down. Please Try Again after few minutes!") != null);
        // The snackbar appears only after at least five attempts.
        assertTrue(activity.retryCount >= 5);

        // The backend is restored before Retry is pressed so that the retried load succeeds.
        TestBackend.start();
        TestBackend.withText(activity.getWindow().getDecorView(), "Retry!").performClick();
        TestBackend.waitUntil("the grid", () -> activity.albums.size() > 0);
    }

    @Test
    public void theFavouritesPageListsTheFavouritesOrSaysThereAreNone() throws Exception {
        CatGridViewActivity none = start("favorite", null);
        assertEquals(View.VISIBLE, none.findViewById(R.id.no_favorite_section).getVisibility());
        // Destroyed here because the next start replaces controller.
        controller.pause().stop().destroy();

        // Written before start so that the favorites page reads it while being created.
        prefs.edit().putStringSet("FAVORITES", new HashSet<>(Arrays.asList("w101", "w105"))).apply();
        CatGridViewActivity some = start("favorite", null);
        assertEquals(View.GONE, some.findViewById(R.id.no_favorite_section).getVisibility());
        // A string set has no order, so the ids are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("w101", "w105")), new HashSet<>(TestBackend.ids(some.albums)));
        assertEquals(2, some.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void drawerEntriesOfTheGridAndTheDisclaimerPage() {
        CatGridViewActivity grid = start("1", "Abstract");
        grid.findViewById(R.id.options_disclaimer).performClick();
        // getNextStartedActivity hands out started intents in order, one per call.
        Intent disclaimer = shadowOf(grid).getNextStartedActivity();
        assertEquals("disclaimer", disclaimer.getStringExtra("CAT"));
        grid.findViewById(R.id.options_favorites).performClick();
        assertEquals("favorite", shadowOf(grid).getNextStartedActivity().getStringExtra("CAT"));
        grid.findViewById(R.id.options_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        grid.findViewById(R.id.options_home).performClick();
        assertTrue(grid.isFinishing());
        controller.pause().stop().destroy();

        CatGridViewActivity page = start("disclaimer", null);
        View section = page.findViewById(R.id.disclaimer);
        assertEquals(View.VISIBLE, section.getVisibility());
        TestBackend.withText(section, "Privacy Policy").performClick();
        assertEquals("http://policy.example/privacypolicy.html", shadowOf(page).getNextStartedActivity().getData().toString());
        TestBackend.withText(section, "Licences").performClick();
        // Idling the main looper lets the licences dialog be shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(licences.isShowing());
    }

    @Test
    public void rateWithoutNetworkSaysSo() {
        MainActivityTest.goOffline();
        CatGridViewActivity activity = start("1", "Abstract");
        activity.findViewById(R.id.options_rate_app).performClick();
        assertEquals("Device not connected to Internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backCountsTheInterstitialScheduleAndLeaves() {
        // One back press moves the stored count from 7 to 8 and finishes the screen.
        prefs.edit().putInt("INTERSTITIALAD", 7).apply();
        CatGridViewActivity activity = start("1", "Abstract");
        activity.onBackPressed();
        assertEquals(8, prefs.getInt("INTERSTITIALAD", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theInterstitialScheduleFollowsAdToShowAndWrapsAt200() {
        prefs.edit().putInt("INTERSTITIALAD", 2).apply();
        CatGridViewActivity activity = start("1", "Abstract");
        // With 2 stored, the flag starts true; the first increment (to 3) keeps it true and the
        // second (to 4) clears it.
        assertTrue("3 is listed, one step ahead", activity.showInterstitial);
        activity.incrementInterstitialCount();
        assertTrue("3 is listed", activity.showInterstitial);
        activity.incrementInterstitialCount();
        assertFalse("4 is not listed", activity.showInterstitial);

        prefs.edit().putInt("INTERSTITIALAD", 199).apply();
        // 199 plus one reaches 200, which is stored as 0, and the next increment stores 1.
        activity.incrementInterstitialCount();
        assertEquals(0, prefs.getInt("INTERSTITIALAD", -1));
        assertFalse("200 is not listed", activity.showInterstitial);
        activity.incrementInterstitialCount();
        assertEquals(1, prefs.getInt("INTERSTITIALAD", -1));
    }

    @Test
    public void adFreeTimeCountsWholeMinutesAndARewardAddsTen() {
        CatGridViewActivity activity = start("1", "Abstract");
        assertFalse("nothing stored", activity.isAdFree());
        prefs.edit().putString("TOBEENDEDDATENTIME", DateTime.now().plusSeconds(50).toString()).apply();
        // Fifty seconds left is under a whole minute, so it does not count as ad-free.
        assertFalse("under a minute left", activity.isAdFree());

        RewardItem reward = new RewardItem() {
            public String getType() { return "minutes"; }
            public int getAmount() { return 10; }
        };
        // The rewarded listener is called directly with a 10-minute reward, as if a video had been
        // watched.
        MobileAds.getRewardedVideoAdInstance(activity).getRewardedVideoAdListener().onRewarded(reward);
        long end = ISODateTimeFormat.dateTime().parseDateTime(prefs.getString("TOBEENDEDDATENTIME", "")).getMillis();
        // An end still in the future is extended: 50 seconds ahead plus 10 minutes, within 2
        // seconds.
        assertEquals("from the stored end", DateTime.now().plusSeconds(50).plusMinutes(10).getMillis(), end, 2000);
        assertTrue(activity.isAdFree());
        // While ad-free the banner container has zero height.
        assertEquals(0, activity.findViewById(R.id.adViewContainer).getLayoutParams().height);

        prefs.edit().putString("TOBEENDEDDATENTIME", in(-30)).apply();
        // The stored end is half an hour past, so the new end counts 10 minutes from now instead.
        MobileAds.getRewardedVideoAdInstance(activity).getRewardedVideoAdListener().onRewarded(reward);
        end = ISODateTimeFormat.dateTime().parseDateTime(prefs.getString("TOBEENDEDDATENTIME", "")).getMillis();
        assertEquals("from now", DateTime.now().plusMinutes(10).getMillis(), end, 2000);
    }

    @Test
    public void sizesAreShownInTheLargestFittingUnit() {
        assertEquals("0 Bytes", CatGridViewActivity.formatSize(0));
        // Below 1024 the size stays in bytes with digit grouping.
        assertEquals("1,023 Bytes", CatGridViewActivity.formatSize(1023));
        // Units step by 1024: 1536 / 1024 = 1.5 kB, and 2 MiB shows as "2 MB" without a decimal.
        assertEquals("1.5 kB", CatGridViewActivity.formatSize(1536));
        assertEquals("2 MB", CatGridViewActivity.formatSize(2L * 1024 * 1024));
        // 1,288,490,189 / 1,073,741,824 is about 1.2, so one decimal is shown.
        assertEquals("1.2 GB", CatGridViewActivity.formatSize(1288490189L));
    }

    @Test
    public void deleteRecursiveRemovesAFolderWithEverythingInIt() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tree");
        File inner = new File(root, "inner");
        assertTrue(inner.mkdirs());
        assertTrue(new File(inner, "a.jpg").createNewFile());
        assertTrue(new File(root, "b.jpg").createNewFile());

        // The folder goes with a nested folder and files in it; true reports success.
        assertTrue(CatGridViewActivity.deleteRecursive(root));
        assertFalse(root.exists());
        // A folder already gone, or null, gives false.
        assertFalse(CatGridViewActivity.deleteRecursive(root));
        assertFalse(CatGridViewActivity.deleteRecursive(null));
    }
}
