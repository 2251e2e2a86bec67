/*
 * Fired by the daily alarm, and by its own retry alarms, to post a notification that shows one top
 * wallpaper. onReceive reads the switches from the AMOLEDWALLPAPERS preferences into fields. It
 * POSTs to topImageUrl only between 16:00 and 23:59, and only when both the main switch and the
 * enabledKey switch are on. The response is parsed into albums, the first album's small image is
 * downloaded, and showNotification posts it with a tap that opens ImageDisplayActivity with the
 * whole list. A failed request or download sets a one-shot alarm ten minutes ahead, to this
 * receiver's runtime class, while the hour is below 23.
 */
package best.hd.uhd.amoled.wallpapers.broadcastReceiver;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import best.hd.uhd.amoled.wallpapers.BasicImageDownloader;
import best.hd.uhd.amoled.wallpapers.R;
import best.hd.uhd.amoled.wallpapers.activities.ImageDisplayActivity;
import best.hd.uhd.amoled.wallpapers.network.VolleySingleton;
import best.hd.uhd.amoled.wallpapers.models.Album;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification_Receiver extends BroadcastReceiver {

    /**
     * Keys in the AMOLEDWALLPAPERS preferences; onReceive supplies the default used when a key is
     * absent.
     */
    private static String mainNotificationKey = "MAINNOTIFICATION";
    private static String dailyNotificationKey = "DAILYNOTIFICATION";
    static String weeklyNotificationKey = "WEEKLYNOTIFICATION";
    private static String notificationSoundKey = "NOTIFICATIONSOUND";
    private static String notificationVibrationKey = "NOTIFICATIONVIBRATION";
    SharedPreferences prefs;
    /**
     * Filled from the response in onReceive. Only entry 0 picks the image, but the whole list goes
     * to ImageDisplayActivity.
     */
    ArrayList<Album> albums = new ArrayList<Album>();
    /**
     * Starting values only; onReceive overwrites all four from the preferences before any
     * notification is built.
     */
    boolean soundEnabled = true;
    boolean mainEnabled = true;
    boolean dailyEnabled = true;
    boolean vibrationEnabled = false;
    /**
     * The preference that gates this receiver and the list it fetches. Weekly_Notification_Receiver
     * sets its own.
     */
    String enabledKey = dailyNotificationKey;
    /**
     * POSTed to with no parameters, since getParams returns an empty map; element 0 of the JSON
     * array it returns picks the image.
     */
    String topImageUrl = "http://api.example/script/get_dailyTopImage.php";

    /**
     * Picks the small icon: the white glyph on Lollipop and later, where the status bar draws
     * small icons as a silhouette, and the launcher icon before that.
     */
    public int getNotificationIcon() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_photo_white_24dp;
        } else {
            return R.mipmap.ic_launcher;
        }
    }

    /**
     * Posts with notification id 100, so a new one replaces an earlier one still shown. Relies on
     * soundEnabled, vibrationEnabled and albums having been set by onReceive.
     */
    public void showNotification(Context context, Bitmap bmp) {

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent openIntent = new Intent(context, ImageDisplayActivity.class);
        Bundle bundle = new Bundle();
        // The activity gets the fetched list, start index 0 (the album whose image is shown) and a
        // network flag of true.
        bundle.putSerializable("ARRAY", albums);
        bundle.putInt("IMAGENUM", 0);
        bundle.putBoolean("NETWORKAVAILABLE", true);
        openIntent.putExtras(bundle);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 100 with these flags makes the tap carry this call's extras rather than
        // those of an earlier notification.
        PendingIntent pendingOpenIntent = PendingIntent.getActivity(context, 100, openIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String[] titleArray = {
                "Today's Top Wallpaper!",
                "View Today's Best Wallpaper!",
                "Wallpaper of the Day!",
                "Have you seen Today's Top Wallpaper?",
        };

        // Title and text are drawn at random for each notification. The big-picture style shows
        // the downloaded bitmap when expanded, and setOnlyAlertOnce keeps an update to a
        // notification already on screen silent.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "DAILY")
                .setContentTitle(titleArray[new Random().nextInt(titleArray.length)])
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(pendingOpenIntent)
                .setContentText(getNotificationText())
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp))
                .setOnlyAlertOnce(true);

        if (soundEnabled) {
            mBuilder.setSound(soundUri);
        }

        // Timings are in milliseconds: start at once, vibrate 300, pause 200, vibrate 300. Below
        // Android 8 these builder settings apply; from Android 8 the channel below decides.
        long[] vibrationPattern = {0, 300, 200, 300};
        if (vibrationEnabled) {
            mBuilder.setVibrate(vibrationPattern);
        }

        if (mNotificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 the channel decides sound and vibration, and they are fixed once it
                // exists, so each combination of the two switches has a channel of its own.
                String channelId = "DAILY" + (soundEnabled ? "_SOUND" : "") + (vibrationEnabled ? "_VIBRATION" : "");
                // Example ids: sound on with vibration off gives DAILY_SOUND, and both off gives
                // DAILY, whose channel also has its sound cleared.
                NotificationChannel channel = new NotificationChannel(channelId, "Wallpaper notifications", NotificationManager.IMPORTANCE_DEFAULT);
                if (!soundEnabled) channel.setSound(null, null);
                if (vibrationEnabled) channel.setVibrationPattern(vibrationPattern);
                mNotificationManager.createNotificationChannel(channel);
                // Replaces the DAILY id given to the builder, so the notification goes to the
                // channel that matches the current switches.
                mBuilder.setChannelId(channelId);
            }
            mNotificationManager.notify(100, mBuilder.build());
        }
    }

    public String getNotificationText() {
        String[] noTextArray = {
                "Click here to View!",
                "TAP HERE TO VIEW!",
                "Tap to see Best Wallpapers of the Day",
        };
        // Picks one of the three texts uniformly at random on each call.
        return noTextArray[new Random().nextInt(noTextArray.length)];
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        // All four switches are read on every broadcast, so a settings change takes effect at the
        // next alarm; dailyEnabled comes from enabledKey, not a fixed key.
        prefs = context.getSharedPreferences("AMOLEDWALLPAPERS", Context.MODE_PRIVATE);
        soundEnabled = prefs.getBoolean(notificationSoundKey, true);
        mainEnabled = prefs.getBoolean(mainNotificationKey, true);
        dailyEnabled = prefs.getBoolean(enabledKey, true);
        vibrationEnabled = prefs.getBoolean(notificationVibrationKey, false);
        if (mainEnabled) {
            // Accepts hours 16 through 23, i.e. 16:00 to 23:59 local time; an alarm or retry
            // landing outside that window does nothing.
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 16 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 23) {
                if (dailyEnabled) {

                    // The request runs asynchronously and onReceive returns before either listener
                    // is called.
                    StringRequest request = new StringRequest(Request.Method.POST, topImageUrl ,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    try{
                                        // A response that is not a JSON array is caught below and
                                        // leaves albums empty, so no notification is posted.
                                        JSONArray jsonArrayImages = new JSONArray(response);
                                        for (int i = 0; i < jsonArrayImages.length(); i++) {
                                            try {

                                                JSONObject jsonObject = jsonArrayImages.getJSONObject(i);
                                                // Entries without "id" are skipped. A missing
                                                // catname or uhd becomes "" and a missing viewcount
                                                // becomes "1000", so {"id":"7"} yields Album("7",
                                                // "", "1000", "").
                                                if (jsonObject.has("id")) {
                                                    if (jsonObject.has("catname")) {
                                                        if (jsonObject.has("viewcount")) {
                                                            if (jsonObject.has("uhd")) {
                                                                albums.add(new Album(jsonObject.getString("id"), jsonObject.getString("catname"), jsonObject.getString("viewcount"), jsonObject.getString("uhd")));
                                                            }else{
                                                                albums.add(new Album(jsonObject.getString("id"), jsonObject.getString("catname"), jsonObject.getString("viewcount"), ""));
                                                            }
                                                        }else{

                                                            if (jsonObject.has("uhd")) {
                                                                albums.add(new Album(jsonObject.getString("id"), jsonObject.getString("catname"), "1000", jsonObject.getString("uhd")));
                                                            }else{
                                                                albums.add(new Album(jsonObject.getString("id"), jsonObject.getString("catname"), "1000", ""));
                                                            }
                                                        }
                                                    } else {
                                                        if (jsonObject.has("viewcount")) {
                                                            if (jsonObject.has("uhd")) {
                                                                albums.add(new Album(jsonObject.getString("id"), "", jsonObject.getString("viewcount"), jsonObject.getString("uhd")));
                                                            }else{
                                                                albums.add(new Album(jsonObject.getString("id"), "", jsonObject.getString("viewcount"), ""));
                                                            }
                                                        }else{

                                                            if (jsonObject.has("uhd")) {
                                                                albums.add(new Album(jsonObject.getString("id"), "", "1000", jsonObject.getString("uhd")));
                                                            }else{
                                                                albums.add(new Album(jsonObject.getString("id"), "", "1000", ""));
                                                            }
                                                        }
                                                    }
                                                }

                                            } catch (JSONException e) {
                                                // A malformed element is skipped, and the rest of
                                                // the array is still read.
                                                e.printStackTrace();
                                            }
                                        }
                                    }catch (JSONException j){
                                        j.printStackTrace();
                                    }

                                    // An empty list ends the work here, with no notification and
                                    // no retry.
                                    if (albums.size() != 0) {

                                        // Only the first album's image is downloaded, taken from
                                        // the small-image folder.
                                        String dailyTopImageURL = "http://api.example/images/small/" + albums.get(0).getImageName() + ".jpg";

                                        new BasicImageDownloader(new BasicImageDownloader.DownloadListener() {
                                            @Override
                                            public void onProgress(int progress) {

                                            }

                                            @Override
                                            public void onComplete(Bitmap bmp) {
                                                // The notification is posted only once the bitmap
                                                // has arrived.
                                                showNotification(context, bmp);
                                            }

                                            @Override
                                            public void onError(BasicImageDownloader.ImageError error) {

                                                // Retry in ten minutes while it is still before 23:00
                                                if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 23) {
                                                    Calendar calendar = Calendar.getInstance();
                                                    // Keeps the date and hour and adds 10 minutes; a
                                                    // lenient Calendar carries the overflow, so 22:55
                                                    // becomes 23:05. That retry still falls inside the
                                                    // window checked in onReceive, but if it fails too,
                                                    // no further retry is set because the hour is no
                                                    // longer below 23.
                                                    calendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                                                    calendar.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE) + 10);
                                                    calendar.set(Calendar.SECOND, 0);

                                                    // getClass() gives the runtime class, so a subclass
                                                    // instance schedules its retry back to that
                                                    // subclass.
                                                    Intent intent = new Intent(context, Notification_Receiver.this.getClass());
                                                    PendingIntent sender = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                                    // Get the AlarmManager service
                                                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                                    if (am != null) {
                                                            // set() is one-shot: the retry fires once and runs
                                                            // onReceive from the start, including every
                                                            // preference and time check.
                                                            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
                                                    }
                                                } else {
                                                    return;
                                                }
                                            }
                                        }).download(dailyTopImageURL, true);

                                    }

                                }
                            },
                            new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    // A failed request uses the same ten-minute rule as a failed
                                    // download; for example, an error at 21:58 sets a retry for
                                    // 22:08.
                                    if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)<23){
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                                        calendar.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE)+10);
                                        calendar.set(Calendar.SECOND, 0);

                                        Intent intent = new Intent(context, Notification_Receiver.this.getClass());
                                        PendingIntent sender = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                        // Get the AlarmManager service
                                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                        if (am != null) {
                                            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
                                        }
                                    }else {
                                        return;
                                    }

                                }
                            }) {

                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            return params;
                        }

                    };
                    VolleySingleton.getInstance(context).addToRequestQueue(request);

                }
            }
        }

    }
}
