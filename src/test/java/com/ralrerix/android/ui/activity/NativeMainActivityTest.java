/*
 * Checks the routing done by NativeMainActivity, which finishes at once and only starts another
 * activity. Each test first runs the startup screen with a passcode, so the configuration is
 * loaded. It then builds the activity with a given intent and inspects the next intent it started.
 * The home screen's type is read from the live configuration JSON, so changing it between two
 * starts changes the target.
 */
package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralrerix.android.MstrApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * NativeMainActivity opens the home screen that the configuration names, or the list an "evt"
 * asks for, once the start has unlocked the stores.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class NativeMainActivityTest {

    /** The program reaches this screen only through the start, which unlocks the stores. */
    @Before
    public void passTheStart() throws Exception {
        // Setting the passcode on a fully set-up startup activity is what unlocks the stores. The
        // assertion after it proves the configuration object exists before any routing is tested.
        MstrStartupActivityTest.setPasscode(Robolectric.buildActivity(MstrStartupActivity.class).setup().get(), "Secret#2024");
        assertNotNull(MstrApplication.getInstance().getConfigObject());
    }

    /**
     * The finishing check makes sure the activity acted as a router and did not stay on screen. If
     * nothing was started, the returned intent is null and the caller's assertions fail with a
     * null pointer.
     */
    private Intent started(Intent start) {
        NativeMainActivity activity = Robolectric.buildActivity(NativeMainActivity.class, start).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void homeScreenFollowsTheConfiguration() throws Exception {
        // the default configuration's home screen is the shared library
        Intent home = started(new Intent());
        assertEquals(FolderBrowseActivity.class.getName(), home.getComponent().getClassName());
        // The default of 0 makes a missing extra fail; 1 is the value for the shared library.
        assertEquals(1, home.getIntExtra("folder_type", 0));

        // Edits the in-memory configuration JSON, with no save. The second start still routes
        // differently, which shows the activity reads "hsc" again on every start.
        MstrApplication.getInstance().getConfigObject().getJson().getJSONObject("hsc").put("tp", 2);
        home = started(new Intent());
        assertEquals(CustomizedHomeScreenActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void subscriptionsEventOpensTheSubscriptionList() {
        // Event 3997 picks the subscription list: the folder browser with the "subscription" flag
        // and folder_type 2, not the home screen.
        Intent list = started(new Intent().putExtra("evt", 3997));
        assertEquals(FolderBrowseActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getBooleanExtra("subscription", false));
        assertEquals(2, list.getIntExtra("folder_type", 0));
    }
}
