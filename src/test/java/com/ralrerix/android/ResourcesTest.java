package com.ralrerix.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's resource step: aapt's R and resource package are what the app reads at run time. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void appResourcesResolveThroughGeneratedR() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("string", context.getResources().getResourceTypeName(R.string.app_name));
        assertEquals(context.getString(R.string.app_name), context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
    }
}
