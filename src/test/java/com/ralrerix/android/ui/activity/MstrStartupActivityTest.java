package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.auth.PasswordRulesFragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: MstrApplication opens its stores, then MstrStartupActivity, on a fresh install, asks
 * for a new passcode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class MstrStartupActivityTest {

    @Test
    public void freshInstallAsksForANewPasscode() throws Exception {
        MstrStartupActivity activity = Robolectric.buildActivity(MstrStartupActivity.class).setup().get();
        Fragment shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        }
        assertTrue(shown instanceof PasswordRulesFragment);
    }
}
