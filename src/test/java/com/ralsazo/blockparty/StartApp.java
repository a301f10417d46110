/*
 * Runs the app once on Robolectric and prints what a user would see. That is the launcher screen,
 * then, after a push carrying the block from the block system property (1 if unset), each posted
 * notification and the screen its tap opens. It prints rather than asserts.
 */
package com.ralsazo.blockparty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on Robolectric's phone and plays the host's part:
 * mvn -q test -Dtest=StartApp -Dblock=N
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static void show(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("MainActivity shows: " + ((TextView) activity.findViewById(R.id.block)).getText());
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent carries no block extra, so this shows the stored block or the none-yet
        // text.
        show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        // GCM delivers the push as a broadcast with the message's data as string extras.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("block", System.getProperty("block", "1")));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the service start, so the service is built and onHandleIntent
        // called directly.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GcmIntentService.class, service).create().get().onHandleIntent(service);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            // Sending the tap's PendingIntent records the activity start, which show then opens.
            notification.contentIntent.send();
            show(shadowOf(app).getNextStartedActivity());
        }
    }
}
