/*
 * Trampoline activity opened from a notification. It relaunches the app's startup activity with
 * the alert link as the intent data and with the notification's extras carried over. It then
 * finishes, so it never shows any UI of its own.
 */
package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;

public class ShareViaNotificationActivity extends AppCompatActivity {
    private void forwardAlertIntent() {
        Intent originalIntent = getIntent();
        // Set before the startup activity is launched, so the application is told to keep alive
        // across the handoff.
        MstrApplication.getInstance().setKeepAlive(true);
        String uri = originalIntent.getStringExtra("alertLink");
        String alertEvents = originalIntent.getStringExtra("alertEvents");
        Intent intent = new Intent(this, MstrApplication.getInstance().getStartupActivityClass());
        intent.setData(Uri.parse(uri));
        // the rest of the notification's extras (the pushed document's user, a subscription's flag)
        intent.putExtras(originalIntent);
        // Written after the bulk copy, so this value is the one stored under "alertEvents" on the
        // forwarded intent.
        intent.putExtra("alertEvents", alertEvents);
        // On API 31 and above, no flags are set and the default launch behaviour applies.
        if (Build.VERSION.SDK_INT < 31) {
            // Start in a new, cleared task.
            intent.setFlags(268468224);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forwardAlertIntent();
        finish();
    }
}
