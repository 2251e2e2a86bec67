/*
 * Robolectric tests for MainActivity covering the first screen, the offline dialog, the drawer
 * entries and the intents they start, the more-apps list, the rating prompt, the update dialog and
 * back handling. Each test starts at most one MainActivity through start, and tearDown destroys it
 * if it exists. Going offline is simulated by clearing the active network on the shadow
 * ConnectivityManager before start, and state the activity stores is read back from the same
 * preferences file. Network work is polled with TestBackend.waitUntil, while purely main-thread
 * effects only need a looper idle.
 */
package best.hd.uhd.amoled.wallpapers.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import best.hd.uhd.amoled.wallpapers.R;
import best.hd.uhd.amoled.wallpapers.TestBackend;

import backend.BackendStandIn;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    BackendStandIn backend;
    /**
     * Kept so tearDown can destroy the activity and so the resume test can drive pause and resume
     * itself.
     */
    ActivityController<MainActivity> controller;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        backend = TestBackend.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AMOLEDWALLPAPERS", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Null when a test never reached start.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Also called in setUp, so every test begins after a fresh TestBackend.start.
        TestBackend.start();
    }

    MainActivity start() {
        // setup runs the lifecycle up to resumed before the activity is handed back.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Robolectric draws nothing, so the drawer's slide is moved on by hand. */
    static void settle(DrawerLayout drawer) {
        // Three steps of 500 ms, each followed by computeScroll to move the drawer's scroller
        // forward, give the close animation time to end; the final idle runs whatever was posted
        // when it stopped.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            drawer.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the activity sees as no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    @Test
    public void startShowsTitleDrawerAndThreeIconTabsOnTheGalleryTab() {
        MainActivity activity = start();

        assertEquals("AMOLED WALLPAPERS", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertNotNull(activity.findViewById(R.id.activity_drawer));
        // The first child of SmartTabLayout is the strip that holds one view per tab.
        LinearLayout strip = (LinearLayout) ((SmartTabLayout) activity.findViewById(R.id.viewpagertab)).getChildAt(0);
        // Tab icons in order: category, home, fire.
        int[] icons = {R.drawable.ic_menu_category, R.drawable.ic_menu_home, R.drawable.ic_menu_fire};
        assertEquals(3, strip.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(icons[i], shadowOf(((ImageView) strip.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        // The pager opens on index 1, the middle tab, not the first.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void startWithoutNetworkOffersRetrySettingsAndExit() {
        goOffline();
        MainActivity activity = start();
        // The no-connection dialog is shown through posted work, so the looper is idled first.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(TestBackend.texts(dialog).contains("No Internet Connection!"));
        assertEquals(new HashSet<>(Arrays.asList("Retry", "Settings", "Exit")), new HashSet<>(TestBackend.buttons(dialog)));
        // Offline, the pager is left without an adapter, so no tab content loads.
        assertNull(((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter());

        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        // The neutral button is the one that finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.activity_drawer);
        // Opened without animation so the drawer is fully open at once; closing still animates,
        // hence settle.
        drawer.openDrawer(GravityCompat.START, false);
        activity.findViewById(R.id.options_home).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        activity.findViewById(R.id.options_favorites).performClick();
        Intent favorites = shadowOf(activity).getNextStartedActivity();
        assertEquals(CatGridViewActivity.class.getName(), favorites.getComponent().getClassName());
        // Favourites reuse the category grid screen, told apart only by the CAT extra; the
        // disclaimer below does the same with its own value.
        assertEquals("favorite", favorites.getStringExtra("CAT"));

        activity.findViewById(R.id.options_suggestion).performClick();
        // Suggestions are wrapped in a chooser, so the mail intent is read from EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The scheme-specific part of the SENDTO data is the recipient address.
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());

        activity.findViewById(R.id.options_share_app).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("AMOLED Wallpapers"));

        activity.findViewById(R.id.options_disclaimer).performClick();
        assertEquals("disclaimer", shadowOf(activity).getNextStartedActivity().getStringExtra("CAT"));

        activity.findViewById(R.id.options_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.options_rewarded_ads).performClick();
        // The rewarded-ad dialog appears through posted work, so the looper is idled before
        // reading it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog rewardDialog = ShadowDialog.getLatestDialog();
        assertTrue(TestBackend.texts(rewardDialog).contains("Rewarded Ad"));
        assertTrue(TestBackend.texts(rewardDialog).contains(activity.getString(R.string.rewardAdInfo)));
        assertEquals(new HashSet<>(Arrays.asList("Watch an Video", "I Like Ads")), new HashSet<>(TestBackend.buttons(rewardDialog)));
    }

    @Test
    public void moreAppsAreListedAndOpenTheStorePage() throws Exception {
        final MainActivity activity = start();
        // The heading becomes visible only once the list has loaded from the backend.
        TestBackend.waitUntil("the more-apps list", () -> activity.findViewById(R.id.more_apps_text).getVisibility() == View.VISIBLE);
        final RecyclerView moreApps = activity.findViewById(R.id.more_apps_recyclerview);
        // The backend's default list has three apps.
        assertEquals(3, moreApps.getAdapter().getItemCount());

        // The adapter count can be set before layout, so the first row's holder is polled for
        // before it is clicked.
        TestBackend.waitUntil("the first entry laid out", () -> moreApps.findViewHolderForAdapterPosition(0) != null);
        moreApps.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A click opens the store page for that entry's package through a market URI.
        assertEquals("market://details?id=com.example.colornotes", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void moreAppsStayHiddenWhenTheListIsEmpty() throws Exception {
        // An empty JSON array means there are no apps to list.
        TestBackend.proxyTo(TestBackend.answering(200, "[]"));
        final MainActivity activity = start();
        // Waiting for background work to finish lets the GONE check see the final state rather
        // than an unloaded one.
        TestBackend.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.more_apps_text).getVisibility());
    }

    @Test
    public void aHighRatingHidesRateForGood() {
        MainActivity activity = start();
        activity.findViewById(R.id.options_rate_app).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the class of the shown dialog is checked here.
        assertTrue(dialog instanceof com.a.a.b);
        assertTrue(dialog.isShowing());

        // Setting the rating is enough; no button is pressed, yet the dialog closes and the choice
        // is stored.
        TestBackend.find(dialog.getWindow().getDecorView(), RatingBar.class).setRating(5);

        assertFalse(dialog.isShowing());
        assertFalse(prefs.getBoolean("SHOWRATINGDIALOG", true));
        // The drawer's rate entry is hidden once SHOWRATINGDIALOG is false.
        assertEquals(View.GONE, activity.findViewById(R.id.options_rate_app).getVisibility());
    }

    @Test
    public void aLowRatingSendsTheFeedbackButNotAnEmptyOne() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.options_rate_app).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View panel = dialog.getWindow().getDecorView();
        // A rating of 2 is treated as low and leads to the feedback box.
        TestBackend.find(panel, RatingBar.class).setRating(2);
        int before = backend.feedback().size();

        // Submitting with the text box still empty leaves the dialog showing.
        TestBackend.withText(panel, "Submit").performClick();
        assertTrue(dialog.isShowing());

        TestBackend.find(panel, android.widget.EditText.class).setText("More space wallpapers, please");
        TestBackend.withText(panel, "Submit").performClick();
        TestBackend.waitUntil("the feedback on the server", () -> backend.feedback().size() == before + 1);
        // The new entry sits at index before, right after the ones already on the server.
        assertEquals("More space wallpapers, please", backend.feedback().get(before));
        TestBackend.waitUntil("the thanks", () -> "Thank You for your Feedback!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.getBoolean("SHOWRATINGDIALOG", true));
    }

    @Test
    public void rateWithoutNetworkShowsTheNoInternetDialog() {
        goOffline();
        MainActivity activity = start();
        activity.findViewById(R.id.options_rate_app).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Offline, the rate entry shows the no-connection dialog instead, with two buttons rather
        // than the three shown at start.
        assertFalse(dialog instanceof com.a.a.b);
        assertTrue(TestBackend.texts(dialog).contains("No Internet Connection!"));
        assertEquals(new HashSet<>(Arrays.asList("Okay", "Settings")), new HashSet<>(TestBackend.buttons(dialog)));
    }

    @Test
    public void theRatingPromptComesOnTheNinthResume() {
        start();
        // start counts as the first resume and each pass adds one, so after eight passes the
        // activity has resumed nine times; the check inside runs after resumes one to eight.
        for (int resumes = 1; resumes < 9; resumes++) {
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ShadowDialog.getLatestDialog() instanceof com.a.a.b);
            controller.pause().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.a.a.b);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aNewerVersionOffersUpdateLaterAndSkipAndSkipIsStored() throws Exception {
        start();
        // The backend reports a newer version than the app by default, so the update dialog
        // appears without any setup.
        TestBackend.waitUntil("the update dialog", () -> TestBackend.texts(ShadowDialog.getLatestDialog()).contains("Attention!"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(new HashSet<>(Arrays.asList("Update", "Later", "Skip")), new HashSet<>(TestBackend.buttons(dialog)));

        TestBackend.withText(dialog.getWindow().getDecorView(), "Skip").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Skip stores 1 under the key "2", the same number as the version
        // anImportantUpdateHasNoSkip puts back in its finally.
        assertEquals(1, prefs.getInt("2", 0));
    }

    @Test
    public void anImportantUpdateHasNoSkip() throws Exception {
        // Version 3 flagged "yes" makes the update important.
        backend.setVersion(3, "yes");
        try {
            start();
            TestBackend.waitUntil("the update dialog", () -> TestBackend.texts(ShadowDialog.getLatestDialog()).contains("IMPORTANT UPDATE"));
            assertEquals(new HashSet<>(Arrays.asList("Update", "Later")), new HashSet<>(TestBackend.buttons(ShadowDialog.getLatestDialog())));
        } finally {
            // Restored in finally so the default version is back even when the wait above fails.
            backend.setVersion(2, "no");
        }
    }

    @Test
    public void backClosesTheDrawerThenGoesToPageZeroThenExitsOnTheSecondTap() {
        // Seeded with 5; after the exit it reads 0.
        prefs.edit().putInt("INTERSTITIALAD", 5).apply();
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.activity_drawer);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        drawer.openDrawer(GravityCompat.START, false);

        // The first back only closes the drawer; the page stays on index 1.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(1, pager.getCurrentItem());

        // With the drawer closed, back from a page other than 0 moves to page 0 instead of
        // leaving.
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());

        // On page 0 the first back only warns; a second back finishes the activity.
        activity.onBackPressed();
        assertEquals("Tap again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(0, prefs.getInt("INTERSTITIALAD", -1));
    }
}
