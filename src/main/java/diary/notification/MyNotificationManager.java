/*
 * Posts the daily reminder notification, which opens the splash screen when tapped.
 * createNotification first registers the notification channel with high importance, lights and
 * vibration. It then builds the notification on that channel and posts it. The single instance
 * holds no state, and each post reuses one notification id, so a new reminder replaces one still
 * showing.
 */
package diary.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import diary.R;
import diary.activities.SplashActivity;

public class MyNotificationManager {

    private static final MyNotificationManager myNotificationManager = new MyNotificationManager();

    /**
     * The same channel id is used by setUpChannel and by the builder, so the notification is
     * posted to the channel that was just registered.
     */
    private static final String PRIMARY_CHANNEL = "my_channel_01";
    private static final int DAILY_REMINDER_REQUEST_CODE=100;

    public static  MyNotificationManager getInstance(){
        return  myNotificationManager;
    }
    private  void setUpChannel(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String name =context.getString(R.string.app_name);
        // Creating a channel whose id already exists does not reset it, so calling this before
        // every post is allowed.
        NotificationChannel notificationChannel = new NotificationChannel(PRIMARY_CHANNEL, name, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription("Click to add an entry for today..");
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        // The pattern alternates wait and vibrate durations in milliseconds, starting with a wait.
        notificationChannel.setVibrationPattern(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    void createNotification(Context context){
        // Runs before each post, so the channel exists even on the first reminder after install.
        setUpChannel(context);
        // Uses the device's current default notification sound.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder  builder = new NotificationCompat.Builder(context, PRIMARY_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_edit)
                .setContentTitle(context.getString(R.string.app_name))
                .setSound(soundUri)
                .setColor(context.getResources().getColor(R.color.bg_blue))
                .setContentText(context.getString(R.string.click_to_add_an_entry_notification))
                .setAutoCancel(true);
        Intent intent = new Intent(context, SplashActivity.class);
        // Wraps the splash intent in a task stack, so tapping the notification starts the app with
        // its own back stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);
        // FLAG_IMMUTABLE stops other apps from changing the intent; FLAG_UPDATE_CURRENT reuses an
        // existing pending intent with this request code and updates its extras.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(DAILY_REMINDER_REQUEST_CODE, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // A repeated id makes each day's reminder replace the previous one instead of stacking.
        notificationManager.notify(DAILY_REMINDER_REQUEST_CODE, builder.build());
    }



}
