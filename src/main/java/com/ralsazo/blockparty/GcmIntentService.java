/*
 * Handles each incoming Google Cloud Messaging intent: it reads the extras and message type, and
 * turns ordinary messages into a "block found" notification that opens MainActivity. Send-error
 * and deleted message types, and empty bundles, are only logged. Before posting, sendNotification
 * reads boolean preferences through MainActivity to decide whether to notify at all and whether to
 * vibrate or play a sound. It also stores the received block number as an int preference. The wake
 * lock held by GcmBroadcastReceiver is released after the message has been handled.
 */
package com.ralsazo.blockparty;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
    /**
     * Reassigned from the system service on every sendNotification call.
     */
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    /**
     * Log tag shared by every log line in this service.
     */
    public static final String TAG = "gcm";

    public GcmIntentService() {
        // IntentService uses this name for its worker thread; onHandleIntent runs on that thread,
        // one intent at a time.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The outer try logs any exception not caught further in, so a failure ends with a log
        // line and does not reach the caller.
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

            // The getMessageType() intent parameter must be the intent you
            // received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            Log.i(TAG, "got extras " + extras.toString());

            // When the bundle has no entries, nothing is posted and only the intent is logged.
            if (!extras.isEmpty()) { // has effect of unparcelling Bundle
                /*
                 * Filter messages based on message type. Since it is likely
                 * that GCM will be extended in the future with new message
                 * types, just ignore any message types you're not interested
                 * in, or that you don't recognize.
                 */
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                        .equals(messageType)) {
                    Log.i(TAG, "MESSAGE_TYPE_SEND_ERROR: " + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                        .equals(messageType)) {
                    Log.i(TAG, "MESSAGE_TYPE_DELETED: " + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                        .equals(messageType)) {
                    // This inner try catches a failure in sendNotification, such as a non-numeric
                    // block, so execution still reaches completeWakefulIntent below.
                    try {
                        Log.i(TAG, "Received: " + extras.toString());
                        sendNotification(extras);
                    } catch (Exception ex) {
                        Log.e(TAG, "error sending notif", ex);
                    }
                }
            } else {
                Log.i(TAG, "extras is empty! " + intent);
            }
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        } catch (Exception ex) {
            Log.e(TAG, "Error handling intent " + intent.getExtras(), ex);
        }
    }

    /**
     * Fifteen android.resource URIs, each formed by appending a raw resource id to the app's
     * package path; one is chosen at random for each notification.
     */
    static Uri[] sounds = new Uri[] {
            Uri.parse("android.resource://com.ralsazo.blockparty/"
                    + R.raw.beep1),
            Uri.parse("android.resource://com.ralsazo.blockparty/"
                    + R.raw.beep2),
            Uri.parse("android.resource://com.ralsazo.blockparty/"
                    + R.raw.beep3),
            Uri.parse("android.resource://com.ralsazo.blockparty/"
                    + R.raw.beep4),
            Uri.parse("android.resource://com.ralsazo.blockparty/"
                    + R.raw.beep5),
            Uri.parse("android.resource://com.ralsazo.blockparty/"
                    + R.raw.beep6),
            Uri.parse("android.resource://com.ralsazo.blockparty/"
                    + R.raw.beep7),
            Uri.parse("android.resource://com.ralsazo.blockparty/"
                    + R.raw.beep8),
            Uri.parse("android.resource://com.ralsazo.blockparty/"
                    + R.raw.beep9),
            Uri.parse("android.resource://com.ralsazo.blockparty/"
                    + R.raw.beep10),
            Uri.parse("android.resource://com.ralsazo.blockparty/"
                    + R.raw.beep11),
            Uri.parse("android.resource://com.ralsazo.blockparty/"
                    + R.raw.beep12),
            Uri.parse("android.resource://com.ralsazo.blockparty/"
                    + R.raw.beep13),
            Uri.parse("android.resource://com.ralsazo.blockparty/"
                    + R.raw.beep14),
            Uri.parse("android.resource://com.ralsazo.blockparty/"
                    + R.raw.beep15) };

    // Put the message into a notification and post it.
    private void sendNotification(Bundle extras) throws Exception {
        // An unset preference counts as enabled; when notifications are disabled the method
        // returns before the block number is stored.
        if (!MainActivity.isBoolPref(getApplicationContext(), "notifsenabled",
                true)) {
            Log.i(TAG, "not enabled, ignoring block notification");
            return;
        }

        // String.valueOf lets the extra arrive as either a string or a number; for example "42"
        // and 42 both give 42, while a non-numeric value throws NumberFormatException to the
        // caller.
        int block = Integer.parseInt(String.valueOf(extras.get("block")));
        MainActivity.storeIntPref(getApplicationContext(), "block", block);

        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);
        // Copies the whole message into the activity intent; the flags start the activity in a new
        // task and clear any existing task.
        intent.putExtras(extras);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Using the block as the request code gives each block its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras when the same block arrives again.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, block,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentTitle("Block Party!");
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("Block "
                + block + " is found!"));
        mBuilder.setContentText("Block " + block + " is found!");
        mBuilder.setAutoCancel(true);
        // The blue LED is on for 500 ms and off for 500 ms.
        mBuilder.setLights(Color.BLUE, 500, 500);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setContentIntent(pendingIntent);

        if (MainActivity.isBoolPref(getApplicationContext(), "vibrateenabled",
                true)) {

            // The first value is the initial delay and the rest alternate on and off, giving five
            // 300 ms pulses separated by 300 ms gaps.
            mBuilder.setVibrate(new long[] { 300, 300, 300, 300, 300, 300, 300,
                    300, 300, 300 });
        }
        if (MainActivity.isBoolPref(getApplicationContext(), "soundsenabled",
                true)) {
            // nextInt(sounds.length) gives an index from 0 to 14.
            Uri ringURI = sounds[new Random().nextInt(sounds.length)];
            mBuilder.setSound(ringURI);
        }

        // The block number is also the notification id, so a repeat of block 7 replaces the
        // earlier block 7 notification, and with setOnlyAlertOnce it does not alert again;
        // different blocks stack.
        mNotificationManager.notify(block, mBuilder.build());
    }

    public static final int NOTIFICATION_ID = 11;
}
