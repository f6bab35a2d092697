/*
 * Exercises LocalPushUtil's scheduled notifications through Robolectric's alarm, notification and
 * keyguard shadows. addLocalPush stores each id as a string in a shared-preferences set keyed by
 * its type, keeps the types in the KEY_TYPE_LIST set, and schedules an alarm. Firing that alarm
 * posts a notification under the R.string.app_name id or, when the device is locked or the screen
 * is flagged off, starts TransparentActivity with the message. The dialog tests drive that
 * activity's alert buttons and check that the notification is cancelled and the activity finishes;
 * one button also opens the game's main activity. The remove methods are checked to clear both the
 * stored sets and the scheduled alarms.
 */
package jp.co.soltavex.grimoire.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;

import jp.co.soltavex.grimoire.android.R;
import jp.co.soltavex.grimoire.android.chaos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;
    private SharedPreferences stored;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the same preferences file LocalPushUtil writes, so the tests read its id sets
        // directly.
        stored = app.getSharedPreferences(LocalPushUtil.KEY_SHARED_PREF, Context.MODE_PRIVATE);
    }

    private static HashSet<String> set(String... values) {
        // Builds the expected value for getStringSet comparisons; called with no arguments, it
        // gives the empty set that a cleared key holds.
        return new HashSet<String>(Arrays.asList(values));
    }

    /** Fires the next alarm and returns the activity it started, if any. */
    private Intent fireNextAlarm() {
        // Each call fires only the alarm that is due soonest.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The alarm's broadcast is handled on the main looper, which must be idled before the
        // results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void alarmPostsTheNotificationAndForgetsTheId() {
        // The arguments are id 5, type 1, the message and a time one minute ahead. Type 1 becomes
        // the key "1", whose set holds the id "5".
        LocalPushUtil.addLocalPush(app, 5, 1, "スタミナ回復", System.currentTimeMillis() + 60000);
        assertEquals(set("1"), stored.getStringSet(LocalPushUtil.KEY_TYPE_LIST, null));
        assertEquals(set("5"), stored.getStringSet("1", null));

        // The device is neither locked nor flagged screen-off here, so no activity starts and a
        // notification is posted instead.
        assertNull(fireNextAlarm());

        assertEquals("スタミナ回復", shadowOf(shadowOf(notifications).getNotification(R.string.app_name)).getContentText());
        // After posting, id 5 leaves type 1's set, which remains as an empty set rather than being
        // removed.
        assertEquals(set(), stored.getStringSet("1", null));
    }

    @Test
    public void emptyMessageIsDroppedAndItsIdKept() {
        LocalPushUtil.addLocalPush(app, 5, 1, "", System.currentTimeMillis() + 60000);
        fireNextAlarm();
        // An empty message posts nothing, and id 5 stays in the stored set, unlike when a
        // notification is posted.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(set("5"), stored.getStringSet("1", null));
    }

    @Test
    public void lockedOrScreenOffShowsTheDialogWhoseOkOpensTheGame() {
        // Restricted input mode is how the keyguard shadow reports the device as locked.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        LocalPushUtil.addLocalPush(app, 5, 1, "スタミナ回復", System.currentTimeMillis() + 60000);
        Intent dialogIntent = fireNextAlarm();
        // When locked, the message goes to TransparentActivity instead of the notification area.
        assertEquals(TransparentActivity.class.getName(), dialogIntent.getComponent().getClassName());

        TransparentActivity activity = Robolectric.buildActivity(TransparentActivity.class, dialogIntent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("スタミナ回復", shadowOf(dialog).getMessage());
        // The negative button is the one that opens the game: the next activity started is chaos,
        // and the notification is gone.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chaos.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(R.string.app_name));

        // Second case: the device is unlocked, but the screen flag in that preferences file is
        // false, which also routes the alarm to the dialog activity.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
        app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
                .putBoolean("prefferences_key_screen_status", false).commit();
        LocalPushUtil.addLocalPush(app, 6, 1, "イベント開始", System.currentTimeMillis() + 60000);
        assertEquals(TransparentActivity.class.getName(), fireNextAlarm().getComponent().getClassName());
    }

    @Test
    public void dialogCloseButtonOrBackCancelsTheNotificationAndCloses() {
        LocalPushUtil.addLocalPush(app, 5, 1, "スタミナ回復", System.currentTimeMillis() + 60000);
        fireNextAlarm();
        // The dialog intent is built here, with the message stored under the extra key named by
        // the resource string.
        Intent dialogIntent = new Intent(app, TransparentActivity.class)
                .putExtra(app.getString(R.string.intent_dialog_message), "スタミナ回復");
        TransparentActivity activity = Robolectric.buildActivity(TransparentActivity.class, dialogIntent).setup().get();

        // The positive button only closes the dialog: the notification is cancelled, no activity
        // starts and the activity finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(notifications).getNotification(R.string.app_name));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());

        LocalPushUtil.addLocalPush(app, 6, 1, "イベント開始", System.currentTimeMillis() + 60000);
        fireNextAlarm();
        activity = Robolectric.buildActivity(TransparentActivity.class, dialogIntent).setup().get();
        // Cancelling the dialog, as the back key does, gives the same result as the close button.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(R.string.app_name));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removeCancelsAlarmsByIdTypeOrAll() {
        // One shared time keeps all four alarms pending together.
        long at = System.currentTimeMillis() + 60000;
        LocalPushUtil.addLocalPush(app, 5, 1, "a", at);
        LocalPushUtil.addLocalPush(app, 6, 1, "b", at);
        LocalPushUtil.addLocalPush(app, 7, 2, "c", at);
        LocalPushUtil.addLocalPush(app, 8, 3, "d", at);

        // Removing id 5 drops only its alarm and its set entry, so 4 alarms become 3.
        LocalPushUtil.removeLocalPush(app, 5);
        assertEquals(set("6"), stored.getStringSet("1", null));
        assertEquals(3, alarms.getScheduledAlarms().size());

        // Removing type 1 clears its set and its remaining alarm for id 6. Ids 7 and 8 of types 2
        // and 3 are left, so 2 alarms remain.
        LocalPushUtil.removeLocalPushType(app, 1);
        assertEquals(set(), stored.getStringSet("1", null));
        assertEquals(set("7"), stored.getStringSet("2", null));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Removing everything empties the type list, each type's set and every alarm.
        LocalPushUtil.removeLocalPushAll(app);
        assertEquals(set(), stored.getStringSet(LocalPushUtil.KEY_TYPE_LIST, null));
        assertEquals(set(), stored.getStringSet("2", null));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
