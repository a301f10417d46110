/*
 * Stand-in for the Google Cloud Messaging client of Google Play services, which is not served here.
 * It holds only the members that the app calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    public static GoogleCloudMessaging getInstance(Context context) {
        // Makes a new object per call, ignoring context; Play services keeps one shared instance.
        return new GoogleCloudMessaging();
    }

    /** The type that GCM puts on the intent in its message_type extra; a plain message has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
