/*
 * Drives the settings screen under Robolectric, reached from MainActivity's settings menu row, and
 * checks the five notification switches. Each switch must start at its default, write the flipped
 * value to the AMOLEDWALLPAPERS preferences on a click, and show that value again on a fresh
 * screen. Turning the main switch off must drop the ENABLED topic subscription the next time
 * MainActivity starts. A second test puts a 3 MB file in the cache directory, then checks the
 * cache page's size label and the tap that clears it. Every activity goes through start, which
 * records its controller so tearDown can close them all.
 */
package best.hd.uhd.amoled.wallpapers.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import best.hd.uhd.amoled.wallpapers.R;
import best.hd.uhd.amoled.wallpapers.TestBackend;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Parallel to KEYS and DEFAULTS: index i of each array is the same switch, its preference key
     * and its value when unset, so all three must keep the same order and length.
     */
    static final int[] SWITCHES = {R.id.switch_main_notification, R.id.switch_daily_notification,
            R.id.switch_weekly_notification, R.id.switch_notification_sound, R.id.switch_notification_vibration};
    static final String[] KEYS = {"MAINNOTIFICATION", "DAILYNOTIFICATION", "WEEKLYNOTIFICATION",
            "NOTIFICATIONSOUND", "NOTIFICATIONVIBRATION"};
    /** What the receivers and MainActivity take when the key is unset. */
    static final boolean[] DEFAULTS = {true, true, true, true, false};

    Context context;
    SharedPreferences prefs;
    /**
     * Holds the controller of each activity started through start, so tearDown can close every
     * one; the first test here starts four.
     */
    List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        TestBackend.start();
        context = RuntimeEnvironment.getApplication();
        // The file the switches write to, read back directly after each click.
        prefs = context.getSharedPreferences("AMOLEDWALLPAPERS", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Closes each activity in pause, stop, destroy order, the way Android ends a resumed one.
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        // TestBackend.start is also called in the middle of a test elsewhere to undo proxyTo, so
        // running it here means a test that went offline does not leave the next one offline.
        TestBackend.start();
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, so its views exist and take
        // clicks once this returns.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** What the screen started by this click. */
    static Intent opened(Activity from, int row) {
        // The click only records the intent in the shadow and launches nothing, so the caller
        // starts the returned intent itself; the result is null if the click started no activity.
        from.findViewById(row).performClick();
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void switchesShowTheDefaultsAndTurningNotificationsOffUnsubscribesTheNextStart() {
        MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class));
        // With MAINNOTIFICATION unset, the main switch is on and MainActivity has subscribed to
        // the topic.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("ENABLED"));

        SettingsActivity settings = start(SettingsActivity.class, opened(main, R.id.options_settings));
        for (int i = 0; i < SWITCHES.length; i++) {
            Switch toggle = settings.findViewById(SWITCHES[i]);
            // The key is the assertion message, so a failure names the switch; for example,
            // NOTIFICATIONVIBRATION starts unchecked (false) and one click must store true.
            assertEquals(KEYS[i], DEFAULTS[i], toggle.isChecked());
            toggle.performClick();
            // The read falls back to the default, which is never the flipped value, so this passes
            // only if the click actually wrote the key.
            assertEquals(KEYS[i], !DEFAULTS[i], prefs.getBoolean(KEYS[i], DEFAULTS[i]));
        }

        // A fresh SettingsActivity from a plain intent must rebuild every switch from the stored
        // values rather than the defaults.
        SettingsActivity reopened = start(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        for (int i = 0; i < SWITCHES.length; i++) {
            assertEquals(KEYS[i], !DEFAULTS[i], ((Switch) reopened.findViewById(SWITCHES[i])).isChecked());
        }
        // This MainActivity starts with MAINNOTIFICATION stored as false.
        start(MainActivity.class, new Intent(context, MainActivity.class));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("ENABLED"));
    }

    @Test
    public void cachePageShowsTheCacheSizeAndATapClearsIt() throws Exception {
        // Offline: the drawer's more-apps icons would otherwise be cached while the cache is measured.
        TestBackend.proxyTo(TestBackend.closedPort());
        // 3 * 1024 * 1024 = 3,145,728 bytes; the expected label comes from the same formatSize, so
        // the test does not depend on how sizes are worded.
        File cached = new File(context.getCacheDir(), "wallpaper.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[3 * 1024 * 1024]);
        }

        SettingsActivity settings = start(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        // The cache row starts CatGridViewActivity, which must show its settings container and the
        // measured size.
        CatGridViewActivity page = start(CatGridViewActivity.class, opened(settings, R.id.settings_cache));
        TextView size = page.findViewById(R.id.cachesize_tx);
        assertEquals(View.VISIBLE, page.findViewById(R.id.settings_container).getVisibility());
        assertEquals(CatGridViewActivity.formatSize(cached.length()), size.getText().toString());

        // One tap on the container must delete the file and reset the label to formatSize(0).
        page.findViewById(R.id.cachecontainer).performClick();
        assertFalse(cached.exists());
        assertEquals(CatGridViewActivity.formatSize(0), size.getText().toString());
    }
}
