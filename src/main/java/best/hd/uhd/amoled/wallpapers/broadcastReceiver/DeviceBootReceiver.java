/*
 * Runs when the device finishes booting and registers two repeating alarms again, since the system
 * drops alarms on reboot. One is a daily broadcast to Notification_Receiver and the other a weekly
 * broadcast to Weekly_Notification_Receiver. Each alarm's PendingIntent is cancelled first and
 * then scheduled at a random evening time. When that time has already passed today or this week,
 * the first trigger moves one period ahead.
 */
package best.hd.uhd.amoled.wallpapers.broadcastReceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.Random;

public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the boot-completed action schedules anything; any other intent delivered here is
        // ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

            Intent dIntent = new Intent(context.getApplicationContext(), Notification_Receiver.class);
            // Request code 100 and this explicit intent identify the daily alarm, so cancel()
            // below removes an alarm set earlier with an equal PendingIntent.
            PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 100, dIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Get the AlarmManager service
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(sender);
            }
            Calendar calendar = Calendar.getInstance();
            // The hour is 18, 19 or 20 and the minute is 1 to 60. A lenient Calendar rolls minute
            // 60 into the next hour, so 20:60 becomes 21:00, which gives times from 18:01 to 21:00
            // on today's date.
            calendar.set(Calendar.HOUR_OF_DAY, 18+(new Random().nextInt(3)));
            calendar.set(Calendar.MINUTE, 1+(new Random().nextInt(60)));
            calendar.set(Calendar.SECOND, 0);

            if (am != null) {
                Calendar cal = Calendar.getInstance();
                // If today's time has already passed, the first trigger moves one day later.
                // Before API 19 the repeating alarm is exact, and from API 19 on it is inexact.
                if(calendar.after(cal)){
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                                AlarmManager.INTERVAL_DAY, sender);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
                    }
                }else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        // Example: booting at 22:00 with a drawn 19:30 gives today's 19:30 plus
                        // one day, so the first alarm is tomorrow at 19:30 and then daily.
                        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY,
                                AlarmManager.INTERVAL_DAY, sender);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, sender);
                    }
                }
            }

            Intent wIntent = new Intent(context.getApplicationContext(), Weekly_Notification_Receiver.class);
            // The weekly alarm has its own PendingIntent with request code 200, and cancel() only
            // affects an alarm set with an equal PendingIntent.
            PendingIntent weeklySender = PendingIntent.getBroadcast(context.getApplicationContext(), 200, wIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Get the AlarmManager service
            AlarmManager aweek = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (aweek != null) {
                aweek.cancel(weeklySender);
            }
            Calendar calendarWeek = Calendar.getInstance();
            // Sets Saturday of the current week at a random time between 18:01 and 21:00. If that
            // moment has passed, the first trigger is the next Saturday and then repeats every 7
            // days.
            calendarWeek.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            // The hour and minute ranges are the same as the daily alarm's. Which Saturday counts
            // as "this week" follows the locale's first day of the week.
            calendarWeek.set(Calendar.HOUR_OF_DAY, 18+(new Random().nextInt(3)));
            calendarWeek.set(Calendar.MINUTE, 1+(new Random().nextInt(60)));
            calendarWeek.set(Calendar.SECOND, 0);

            if (aweek != null) {
                Calendar cal = Calendar.getInstance();
                if(calendarWeek.after(cal)){
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        aweek.setRepeating(AlarmManager.RTC_WAKEUP, calendarWeek.getTimeInMillis(),
                                AlarmManager.INTERVAL_DAY * 7, weeklySender);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        aweek.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendarWeek.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, weeklySender);
                    }
                }else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        // Example: booting on a Saturday at 22:00 with a drawn 19:30 finds that
                        // moment past, so the first trigger is the next Saturday at 19:30.
                        aweek.setRepeating(AlarmManager.RTC_WAKEUP, calendarWeek.getTimeInMillis() + AlarmManager.INTERVAL_DAY * 7,
                                AlarmManager.INTERVAL_DAY * 7, weeklySender);
                    }
                    // Before API 19 the alarm is already set just above, so the method ends here;
                    // from API 19 only the inexact call below runs.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        aweek.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendarWeek.getTimeInMillis() + AlarmManager.INTERVAL_DAY * 7, AlarmManager.INTERVAL_DAY * 7, weeklySender);
                    }
                }
            }
            return;
        }

    }
}
