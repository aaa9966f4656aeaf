/*
 * Declares the callbacks that receive app-level launch, foreground, background and termination
 * events.
 */
package com.ralrerix.android;

import android.content.Intent;

public interface ApplicationDelegate {
    void onAppForeground();
    void onAppBackground();
    void onAppTerminated();
    void onAppLaunched(Intent launchIntent);
}
