/*
 * Runs the daily and weekly notification receivers and the boot broadcast under Robolectric, and
 * checks what they post and schedule. Each test fixes the local hour with localTimeIs, sets
 * switches in the AMOLEDWALLPAPERS preferences and calls onReceive directly. It then waits through
 * TestBackend for a notification or an alarm, because the receivers finish their work after
 * onReceive returns. Failure cases point the backend at a closed port, or at a local HttpServer
 * that serves lists but answers 404 for pictures, and expect one retry alarm about ten minutes
 * ahead. tearDown stops that server and restores the default time zone that setUp saved.
 */
package best.hd.uhd.amoled.wallpapers.broadcastReceiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import best.hd.uhd.amoled.wallpapers.TestBackend;
import best.hd.uhd.amoled.wallpapers.activities.ImageDisplayActivity;
import best.hd.uhd.amoled.wallpapers.models.Album;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    Context context;
    SharedPreferences prefs;
    NotificationManager notifications;
    AlarmManager alarms;
    /**
     * Saved before localTimeIs changes the JVM default zone, so tearDown can restore it and keep
     * the change out of other tests.
     */
    TimeZone zoneBefore;
    /**
     * Set only by listingWithoutPictures; otherwise null, and tearDown skips it.
     */
    HttpServer server;

    @Before
    public void setUp() {
        TestBackend.start();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("AMOLEDWALLPAPERS", Context.MODE_PRIVATE);
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        zoneBefore = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        TimeZone.setDefault(zoneBefore);
        TestBackend.start();
    }

    /**
     * The receivers read the real clock through Calendar; a fixed-offset zone makes the local time
     * about hour:30 now, whatever the time of day the tests run at.
     */
    static void localTimeIs(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int nowMinutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        // Minutes to add to UTC so the local time reads hour:30, wrapped into -720..719 to fit a
        // GMT±hh:mm zone. For example, at UTC 14:10 with hour 20: 1230 - 850 = 380, and
        // floorMod(1100, 1440) - 720 = 380, giving GMT+06:20 and 20:30 local. At UTC 02:00 with
        // hour 23: floorMod(2010, 1440) - 720 = -150, giving GMT-02:30 and 23:30 on the previous
        // day.
        int offset = Math.floorMod(hour * 60 + 30 - nowMinutes + 720, 1440) - 720;
        // %02d pads both fields, so -150 minutes becomes GMT-02:30.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        // Aiming at :30 leaves half an hour either way before the hour changes; an ID the platform
        // cannot parse falls back to GMT, which this check would catch.
        assertEquals(hour, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    }

    /** A server that answers every list with this one and has no pictures (404); returns its port. */
    int listingWithoutPictures(String list) throws Exception {
        // Port 0 lets the system pick a free port, which the method returns from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // Paths under /script/ are list requests and get the given JSON with status 200; every
            // other path, pictures included, gets 404 and "Not found".
            boolean isList = exchange.getRequestURI().getPath().startsWith("/script/");
            byte[] body = (isList ? list : "Not found").getBytes(StandardCharsets.UTF_8);
            // The length passed is the UTF-8 byte count of the body, which can differ from its
            // character count.
            exchange.sendResponseHeaders(isList ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    Notification postedNotification() throws Exception {
        // Waits until exactly one notification is shown; if two were posted, the condition would
        // stay false.
        TestBackend.waitUntil("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    static List<String> albumsOpenedBy(Notification notification) {
        // The saved intent is what a tap on the notification would start: ImageDisplayActivity
        // with the album list under ARRAY.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ImageDisplayActivity.class.getName(), open.getComponent().getClassName());
        List<String> ids = new ArrayList<>();
        // Keeps the image names in list order, so callers check the order as well as the content.
        for (Album album : (ArrayList<Album>) open.getSerializableExtra("ARRAY")) {
            ids.add(album.getImageName());
        }
        return ids;
    }

    static String target(PendingIntent operation) {
        return shadowOf(operation).getSavedIntent().getComponent().getClassName();
    }

    /** The alarm set again about ten minutes from now, for this receiver. */
    void assertRetryInTenMinutes(Class<?> receiver) throws Exception {
        TestBackend.waitUntil("the retry alarm", () -> shadowOf(alarms).getScheduledAlarms().size() == 1);
        ScheduledAlarm retry = shadowOf(alarms).getScheduledAlarms().get(0);
        // Time left before the alarm; the window (9, 10] minutes allows for the test's own running
        // time, so 599,000 ms passes and 540,000 ms fails.
        long fromNow = retry.triggerAtTime - System.currentTimeMillis();
        assertTrue("retry in " + fromNow + " ms", fromNow > 9 * 60_000 && fromNow <= 10 * 60_000);
        assertEquals(receiver.getName(), target(retry.operation));
        // A retry takes the place of posting, so no notification may be shown with it.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void dailyAlarmPostsTodaysTopWallpaperOpeningTodaysList() throws Exception {
        localTimeIs(20);
        // With the defaults left in place, calling onReceive directly acts as the daily alarm
        // going off at 20:30 local time.
        new Notification_Receiver().onReceive(context, new Intent(context, Notification_Receiver.class));

        Notification notification = postedNotification();
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        // A tap must open today's list from the backend, w101 then w102.
        assertEquals(Arrays.asList("w101", "w102"), albumsOpenedBy(notification));
    }

    @Test
    public void theChannelOfTheNotificationFollowsTheSoundAndVibrationSwitches() throws Exception {
        localTimeIs(20);
        // Sound off and vibration on must give a channel with no sound and the pattern 0, 300,
        // 200, 300 ms (no wait, buzz, pause, buzz).
        prefs.edit().putBoolean("NOTIFICATIONSOUND", false).putBoolean("NOTIFICATIONVIBRATION", true).apply();
        new Notification_Receiver().onReceive(context, new Intent(context, Notification_Receiver.class));

        NotificationChannel channel = notifications.getNotificationChannel(postedNotification().getChannelId());
        assertNull(channel.getSound());
        assertTrue(channel.shouldVibrate());
        assertArrayEquals(new long[]{0, 300, 200, 300}, channel.getVibrationPattern());
    }

    @Test
    public void dailyAlarmWithTheServerUnreachableTriesAgainInTenMinutes() throws Exception {
        localTimeIs(20);
        // closedPort makes every request fail to connect.
        TestBackend.proxyTo(TestBackend.closedPort());
        new Notification_Receiver().onReceive(context, new Intent(context, Notification_Receiver.class));

        assertRetryInTenMinutes(Notification_Receiver.class);
    }

    @Test
    public void weeklyAlarmPostsTheWeeksTopWallpaperOnlyWhileWeeklyIsOn() throws Exception {
        localTimeIs(20);
        prefs.edit().putBoolean("WEEKLYNOTIFICATION", false).apply();
        new Weekly_Notification_Receiver().onReceive(context, new Intent(context, Weekly_Notification_Receiver.class));
        // Lets the receiver's pending work run out before checking that nothing was posted,
        // because waiting for a notification cannot prove that none comes.
        TestBackend.settle();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        prefs.edit().putBoolean("WEEKLYNOTIFICATION", true).apply();
        new Weekly_Notification_Receiver().onReceive(context, new Intent(context, Weekly_Notification_Receiver.class));

        Notification notification = postedNotification();
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        // The weekly list comes in its own order, different from the daily one.
        assertEquals(Arrays.asList("w103", "w105", "w101", "w102", "w104"), albumsOpenedBy(notification));
    }

    @Test
    public void afterRebootBothAlarmsAreSetAgain() {
        long now = System.currentTimeMillis();
        // Sent as a real broadcast, so whatever receiver is registered for BOOT_COMPLETED handles
        // it; idle runs its onReceive on the main looper.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // Keyed by target class, so the checks do not depend on the order in which the alarms were
        // set.
        Map<String, ScheduledAlarm> byReceiver = new HashMap<>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            byReceiver.put(target(alarm.operation), alarm);
        }
        // Exactly two alarms, one daily and one weekly, with no duplicates.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertRepeatsFromTheFuture(byReceiver.get(Notification_Receiver.class.getName()), AlarmManager.INTERVAL_DAY, now);
        assertRepeatsFromTheFuture(byReceiver.get(Weekly_Notification_Receiver.class.getName()), 7 * AlarmManager.INTERVAL_DAY, now);
    }

    static void assertRepeatsFromTheFuture(ScheduledAlarm alarm, long interval, long now) {
        assertEquals(interval, alarm.interval);
        // The first trigger must come after the broadcast and within one interval of it; for the
        // daily alarm, that means within the next 86,400,000 ms.
        assertTrue("first alarm in the future, within one interval", alarm.triggerAtTime > now && alarm.triggerAtTime <= now + interval);
    }

    @Test
    public void aPictureThatWillNotDownloadIsAlsoTriedAgainInTenMinutes() throws Exception {
        localTimeIs(20);
        // The list names one wallpaper, and the server answers 404 for its picture.
        TestBackend.proxyTo(listingWithoutPictures("[{\"id\":\"w101\"}]"));
        new Notification_Receiver().onReceive(context, new Intent(context, Notification_Receiver.class));

        assertRetryInTenMinutes(Notification_Receiver.class);
    }

    @Test
    public void nothingIsPostedWhenNotificationsOrDailyAreOffOrOutsideTheEvening() throws Exception {
        localTimeIs(20);
        // Three cases that must all post nothing: the main switch off; the daily switch off; and
        // both on but at 10:30, outside the evening.
        prefs.edit().putBoolean("MAINNOTIFICATION", false).apply();
        new Notification_Receiver().onReceive(context, new Intent(context, Notification_Receiver.class));

        prefs.edit().putBoolean("MAINNOTIFICATION", true).putBoolean("DAILYNOTIFICATION", false).apply();
        new Notification_Receiver().onReceive(context, new Intent(context, Notification_Receiver.class));

        prefs.edit().putBoolean("DAILYNOTIFICATION", true).apply();
        localTimeIs(10);
        new Notification_Receiver().onReceive(context, new Intent(context, Notification_Receiver.class));

        TestBackend.settle();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aFailureAfterElevenPmIsNotTriedAgain() throws Exception {
        // At 23:30 the same failed fetch that schedules a retry at 20:30 must schedule nothing.
        localTimeIs(23);
        TestBackend.proxyTo(TestBackend.closedPort());
        new Notification_Receiver().onReceive(context, new Intent(context, Notification_Receiver.class));

        TestBackend.settle();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }
}
