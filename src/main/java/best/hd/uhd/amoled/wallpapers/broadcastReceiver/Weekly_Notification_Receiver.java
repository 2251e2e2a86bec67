package best.hd.uhd.amoled.wallpapers.broadcastReceiver;

/**
 * Runs on the Saturday alarm. It does what Notification_Receiver does, for the week's top image,
 * while WEEKLYNOTIFICATION is on.
 */
public class Weekly_Notification_Receiver extends Notification_Receiver {

    public Weekly_Notification_Receiver() {
        enabledKey = weeklyNotificationKey;
        topImageUrl = "http://api.example/script/get_weeklyTopImage.php";
    }
}
