/*
 * Builds the main screen from a layout and a preference list, then shows the block from the
 * launching intent's block extra or else the stored block preference. The static helpers read and
 * write the default shared preferences, where the screen's switches also save.
 */
package com.ralsazo.blockparty;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.TextView;

/**
 * Shows the found block and the notification settings, which are the
 * preferences that {@code GcmIntentService} reads through isBoolPref.
 */
public class MainActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        addPreferencesFromResource(R.xml.settings);

        // A notification hands over the push's extras; from the launcher the
        // last stored block is shown.
        Bundle extras = getIntent().getExtras();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        String block = null;
        if (extras != null && extras.containsKey("block")) {
            // extras.get returns any type, so String.valueOf prints the block whether it arrived
            // as a string or as a number.
            block = String.valueOf(extras.get("block"));
        } else if (prefs.contains("block")) {
            // The 0 default is never used, since contains was checked first.
            block = String.valueOf(prefs.getInt("block", 0));
        }
        ((TextView) findViewById(R.id.block)).setText(block == null
                ? "No block is found yet." : "Block " + block + " is found!");
    }

    static boolean isBoolPref(Context context, String name, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(name, defValue);
    }

    static void storeIntPref(Context context, String name, int value) {
        // apply updates memory at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(name, value).apply();
    }
}
