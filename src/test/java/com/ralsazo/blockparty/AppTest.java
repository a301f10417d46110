/*
 * Runs the app end to end on Robolectric. push sends a GCM-style broadcast, runs the service the
 * receiver started, and checks that the wake lock is taken and then freed. open launches
 * MainActivity and taps preference rows to flip settings. The tests then check the posted
 * notifications, the stored block or the screen text.
 */
package com.ralsazo.blockparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

/** The push from GCM's broadcast on, the settings and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Robolectric gives each test a fresh application, so these fields see only that test's
     * notifications and preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Delivers a push as GCM does and runs the service that the receiver starts. */
    private void push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments pair up as name, value; an odd count throws on the last name.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        // Runs the queued broadcast so the receiver has started the service before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Robolectric only records started services, so onHandleIntent is called directly; the
        // lock is free afterwards only if the service completes the wakeful intent.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().get()
                .onHandleIntent(started);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Opens MainActivity with the intent and taps the settings in the given rows. */
    private MainActivity open(Intent intent, int... rows) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int row : rows) {
            // The tests rely on row 0 being the notifications switch and rows 1 and 2 the
            // vibration and sound switches.
            activity.getListView().performItemClick(null, row, row);
        }
        return activity;
    }

    private static String shown(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.block)).getText().toString();
    }

    @Test
    public void pushPostsBlockNotification() {
        push("block", "7");
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getInt("block", -1));
        Notification notification = notifications.getNotification(7);
        assertEquals("Block Party!", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Block 7 is found!", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(Color.BLUE, notification.ledARGB);
        assertEquals(10, notification.vibrate.length);
        assertTrue(Arrays.asList(GcmIntentService.sounds).contains(notification.sound));
        // The same block reuses notification id 7, replacing the first notification rather than
        // adding one.
        push("block", "7");
        assertEquals(1, notifications.size());
    }

    @Test
    public void pushesThatPostNothing() {
        // A non-numeric block, no extras, and the two non-message types must neither notify nor
        // store a block.
        push("block", "seven");
        push();
        push("message_type", "send_error", "block", "3");
        push("message_type", "deleted_messages", "block", "4");
        assertEquals(0, notifications.size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("block"));
    }

    @Test
    public void notificationsSwitchedOffOnScreenIgnorePush() {
        open(null, 0);
        push("block", "7");
        assertEquals(0, notifications.size());
    }

    @Test
    public void vibrationAndSoundsSwitchedOffOnScreen() {
        // The notification is still posted, only without a vibration pattern or sound.
        open(null, 1, 2);
        push("block", "7");
        assertNull(notifications.getNotification(7).vibrate);
        assertNull(notifications.getNotification(7).sound);
    }

    @Test
    public void tappedNotificationShowsItsBlock() throws Exception {
        push("block", "9");
        push("block", "5");
        // Block 5 is stored last, yet the screen opened from notification 9 shows 9, because the
        // intent's block extra beats the stored value.
        notifications.getNotification(9).contentIntent.send();
        assertEquals("Block 9 is found!", shown(open(shadowOf(app).getNextStartedActivity())));
    }

    @Test
    public void launcherShowsLastStoredBlock() {
        // With nothing stored the text is the default; after a push the stored 5 shows.
        assertEquals("No block is found yet.", shown(open(null)));
        push("block", "5");
        assertEquals("Block 5 is found!", shown(open(null)));
    }
}
