/*
 * Runs the app's push entry points under Robolectric. A GCM broadcast goes to the manifest's
 * receiver, which must start GCMIntentService while holding a wake lock. The test then runs that
 * service's onHandleIntent by hand and reads what the notification manager holds. Because
 * receiveGcm checks both the hand-off and the wake-lock release, every test that calls it also
 * checks that chain. A separate test sends the install-referrer broadcast and reads the log shadow
 * to see that two receivers each get it, and that a failure in the first does not stop the second.
 */
package jp.co.soltavex.grimoire.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** A GCM message to the manifest's receiver; the system then runs the service it started. */
    private List<Notification> receiveGcm(String messageType) {
        // The category is the app's package name, so the broadcast is addressed to this app's
        // receiver. The message_type extra is left out for a plain message.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("message", "hello");
        if (messageType != null) {
            message.putExtra("message_type", messageType);
        }
        app.sendBroadcast(message);
        // Broadcasts are delivered on the main looper, so nothing reaches the receiver until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // The receiver must hold the wake lock by the time the service is started; the check after
        // the service runs confirms the lock was released.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The built service is only created, not started, so onHandleIntent is called directly
        // with the same intent the receiver started it with.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onHandleIntent(started);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Every notification posted so far is returned. A count of 1 after a later call therefore
        // shows the new notification took the place of the earlier one rather than adding to it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void sendErrorAndDeletedMessagesPostANotification() {
        List<Notification> notifications = receiveGcm("send_error");
        assertEquals(1, notifications.size());
        // Error types are reported as a fixed prefix followed by the error detail, so only the
        // prefix is compared.
        assertTrue(shadowOf(notifications.get(0)).getContentText().toString().startsWith("Send error: "));

        notifications = receiveGcm("deleted_messages");
        // Still one notification after the second message: the deleted-messages notice replaced
        // the send-error one.
        assertEquals(1, notifications.size());
        assertTrue(shadowOf(notifications.get(0)).getContentText().toString().startsWith("Deleted messages on server: "));
    }

    @Test
    public void regularMessagePostsItsTextInPlaceOfTheLastOne() {
        List<Notification> notifications = receiveGcm(null);
        assertEquals(1, notifications.size());
        assertEquals("hello", shadowOf(notifications.get(0)).getContentText());
        // A message typed "gcm" also ends with just one notification, the one that replaced the
        // "hello" text.
        assertEquals(1, receiveGcm("gcm").size());
    }

    @Test
    public void installReferrerReachesBothSdkReceivers() {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dad"));
        shadowOf(Looper.getMainLooper()).idle();
        // The first receiver logs the URL-decoded referrer and the second logs it raw, so
        // "utm_source%3Dad" becomes "utm_source=ad" only in the first.
        assertEquals("referrer: utm_source=ad", ShadowLog.getLogsForTag("InstallReceiver").get(0).msg);
        assertEquals("referrer: utm_source%3Dad", ShadowLog.getLogsForTag("LineFreeCoinsReceiver").get(0).msg);

        // a referrer the first SDK cannot decode makes it throw; the second still gets it
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "%zz"));
        shadowOf(Looper.getMainLooper()).idle();
        // The first receiver's log count stays at 1, so it logged nothing for the undecodable
        // value, while the second receiver logged its second entry.
        assertEquals(1, ShadowLog.getLogsForTag("InstallReceiver").size());
        assertEquals("referrer: %zz", ShadowLog.getLogsForTag("LineFreeCoinsReceiver").get(1).msg);
    }
}
