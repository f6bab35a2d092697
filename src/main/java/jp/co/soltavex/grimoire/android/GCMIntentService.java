package jp.co.soltavex.grimoire.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Receives the intents that GcmBroadcastReceiver hands over. IntentService runs onHandleIntent on
 * its worker thread, one intent at a time.
 */
public class GCMIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public static final String TAG = GCMIntentService.class.getSimpleName();

    public GCMIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        Log.d("onHandleIntent","gcm!!!!");

        String message = intent.getStringExtra("message");
        // An empty bundle skips all handling but still reaches completeWakefulIntent below, so the
        // wake lock is released on every path, including plain messages.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted messages on server: "
                        + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                sendMessage(message);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    // This is just one simple example of what you might choose to do with
    // a GCM message.
    // プッシュ通知をステータスバーへ表示する
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, chaos.class), 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.small_ic_notify)
                .setContentTitle("GCM Notification")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        // Every call posts under the fixed NOTIFICATION_ID, so a newer send-error or deleted
        // notice replaces the one on screen instead of stacking.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Rotates ids through the "notification_id" counter in default shared preferences. It cancels
     * the previous id and posts the next, so only one of these stays visible. Example: stored 4
     * cancels 4, posts 5 and stores 5. When nothing is stored, it cancels 0 and posts 1, the same
     * id that sendNotification uses.
     */
    private void sendMessage(String message){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        int nmId = pref.getInt("notification_id", 0);
        int lastNmId = nmId;
        nmId++;
        Log.d(TAG, "gcm.nmId:"+nmId);
        NotificationManager nmManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(this,chaos.class);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this intent, so only the
        // newest notification's tap target stays live.
        PendingIntent contentIntent = PendingIntent.getActivity(this,0,intent, PendingIntent.FLAG_CANCEL_CURRENT);
        String appName = getApplicationContext().getString(R.string.app_name);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(appName)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(appName)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .build();
        // Plain assignment replaces every flag the builder set with auto-cancel alone, so tapping
        // clears the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        nmManager.cancel(lastNmId);
        nmManager.notify(nmId,notification);
        // commit writes synchronously, and only after notify has been called.
        pref.edit().putInt("notification_id",nmId).commit();
    }
}
