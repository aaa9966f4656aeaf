package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralrerix.android.MstrApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * NativeMainActivity opens the home screen that the configuration names, or the list an "evt"
 * asks for, once MstrApplication has loaded its stores.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class NativeMainActivityTest {

    @Before
    public void waitForStores() throws Exception {
        MstrApplication app = MstrApplication.getInstance();
        for (int i = 0; i < 100 && app.getConfigObject() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(app.getConfigObject());
    }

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
        assertEquals(1, home.getIntExtra("folder_type", 0));

        MstrApplication.getInstance().getConfigObject().getJson().getJSONObject("hsc").put("tp", 2);
        home = started(new Intent());
        assertEquals(CustomizedHomeScreenActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void subscriptionsEventOpensTheSubscriptionList() {
        Intent list = started(new Intent().putExtra("evt", 3997));
        assertEquals(FolderBrowseActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getBooleanExtra("subscription", false));
        assertEquals(2, list.getIntExtra("folder_type", 0));
    }
}
