/*
 * Empty final class with no members, state or behavior.
 */
package com.ralrerix.android.ui.activity;

public final class ActivityLauncher {
}
