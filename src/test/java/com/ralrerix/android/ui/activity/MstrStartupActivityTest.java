/*
 * Drives MstrStartupActivity through the passcode fragments it shows in mainFragmentContainer.
 * PasswordRulesFragment takes a new passcode, PasswordReuseFragment confirms it, and
 * LockoutFragment asks for it once resetStorage has locked the stores again. The tests type into a
 * fragment's field and fire its editor action, then poll with looper drains and short sleeps until
 * the expected fragment, text or started activity appears. setPasscode is public and static
 * because DocumentViewerActivityTest.awaitStores reuses it to reach NativeMainActivity. Each step
 * waits for the last one to settle, since the next screen, message or stored count appears only
 * after later work.
 */
package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import androidx.fragment.app.Fragment;

import app.auth.LockoutFragment;
import app.auth.PasswordReuseFragment;
import app.auth.PasswordRulesFragment;
import app.data.KeyManager;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: MstrApplication opens its stores, then MstrStartupActivity, on a fresh install, asks
 * for a new passcode; once the stores are locked again it asks for it, refuses a wrong one and
 * goes on to NativeMainActivity with the right one. Ten wrong ones in a row wipe the stores.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class MstrStartupActivityTest {

    /**
     * Meets the rules the rules screen applies, unlike the one-letter "a" used to see a refusal.
     */
    private static final String PASSCODE = "Secret#2024";

    @Test
    public void newPasscodeIsSetThenUnlocksAndAWrongOneIsRefused() throws Exception {
        MstrStartupActivity first = Robolectric.buildActivity(MstrStartupActivity.class).setup().get();
        setPasscode(first, PASSCODE);

        // The session timeout locks the stores this way (MstrApplication's timeoutRunnable).
        MstrApplication.getInstance().getOfflineController().resetStorage();
        MstrStartupActivity second = Robolectric.buildActivity(MstrStartupActivity.class).setup().get();
        submit(waitFor(second, LockoutFragment.class), R.id.lockout_password_input, PASSCODE);
        assertMainStarted(second);

        MstrApplication.getInstance().getOfflineController().resetStorage();
        MstrStartupActivity third = Robolectric.buildActivity(MstrStartupActivity.class).setup().get();
        Fragment lockout = waitFor(third, LockoutFragment.class);
        submit(lockout, R.id.lockout_password_input, "Wrong#2024");
        TextView error = lockout.getView().findViewById(R.id.lockout_error_text);
        // The error shows only after the passcode has been checked, so it is polled and not read
        // right after the submit.
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Wrong passcode. Try again.", error.getText().toString());
        // No activity was started and the lockout is still the fragment shown, so a wrong passcode
        // keeps the user on it.
        assertNull(shadowOf(third).getNextStartedActivity());
        assertTrue(third.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer) == lockout);
    }

    @Test
    public void aPasscodeBreakingTheRulesOrNotConfirmedIsRefused() throws Exception {
        MstrStartupActivity activity = Robolectric.buildActivity(MstrStartupActivity.class).setup().get();
        Fragment rules = waitFor(activity, PasswordRulesFragment.class);
        // A one-letter passcode breaks the rules: after an idle, the same rules fragment instance
        // is still in the container.
        submit(rules, R.id.rules_password_input, "a");
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer) == rules);

        submit(rules, R.id.rules_password_input, PASSCODE);
        Fragment confirm = waitFor(activity, PasswordReuseFragment.class);
        TextView mismatch = confirm.getView().findViewById(R.id.reuse_mismatch_text);
        // The mismatch text starts hidden, so its showing later is caused by the wrong
        // confirmation.
        assertTrue(mismatch.getVisibility() != View.VISIBLE);
        submit(confirm, R.id.reuse_password_input, PASSCODE + "x");
        waitUntil(() -> mismatch.getVisibility() == View.VISIBLE);
        assertEquals("The passcodes do not match. Enter the same passcode again.", mismatch.getText().toString());
        // A failed confirmation starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPasscodeEnteredAgainAfterBackFromTheConfirmationIsTheOneConfirmed() throws Exception {
        MstrStartupActivity activity = Robolectric.buildActivity(MstrStartupActivity.class).setup().get();
        submit(waitFor(activity, PasswordRulesFragment.class), R.id.rules_password_input, PASSCODE);
        waitFor(activity, PasswordReuseFragment.class);
        // Back from the confirmation returns to the rules screen, so setPasscode's waitFor finds
        // PasswordRulesFragment there. The new passcode replaces the first, and only a matching
        // confirmation lets NativeMainActivity start.
        activity.onBackPressed();
        setPasscode(activity, "Other#2025");
    }

    @Test
    public void tenWrongPasscodesInARowWipeTheStores() throws Exception {
        setPasscode(Robolectric.buildActivity(MstrStartupActivity.class).setup().get(), PASSCODE);
        KeyManager keys = MstrApplication.getInstance().getOfflineController();
        keys.resetStorage();
        Fragment lockout =
                waitFor(Robolectric.buildActivity(MstrStartupActivity.class).setup().get(), LockoutFragment.class);
        TextView remaining = lockout.getView().findViewById(R.id.attempts_remaining_text);
        TextView reset = lockout.getView().findViewById(R.id.lockout_reset_text);
        // The default configuration allows 10 attempts (dmatp) with no delay (dd) between them.
        // One wrong entry at a time: the next goes in once the last one's count is stored.
        for (int left = 9; left >= 1; left--) {
            submit(lockout, R.id.lockout_password_input, "Wrong#2024");
            // After the first wrong entry, left is 9, the text reads "9 attempts remaining" and
            // failures is 1; after the ninth, left is 1 and failures is 9.
            String text = left + " attempts remaining";
            long failures = 10 - left;
            waitUntil(() -> remaining.getText().toString().equals(text)
                    && MstrApplication.getInstance().getProjectManager().getFailureCount() == failures);
        }
        // After nine failures the reset message is still hidden; the tenth wrong entry below is
        // the one that wipes.
        assertTrue(reset.getVisibility() != View.VISIBLE);
        submit(lockout, R.id.lockout_password_input, "Wrong#2024");
        waitUntil(() -> reset.getVisibility() == View.VISIBLE);
        assertEquals("Too many wrong passcodes: the app's data has been erased.", reset.getText().toString());
        // The stored key named mstrKeys is gone after the wipe.
        assertFalse(keys.hasStoredKey("mstrKeys"));

        // A new passcode can be set after the wipe; once the stores are locked again, the old
        // passcode no longer opens the SQLCipher storage and only the new one does.
        setPasscode(Robolectric.buildActivity(MstrStartupActivity.class).setup().get(), "Other#2025");
        keys.resetStorage();
        assertFalse(keys.openStorage(KeyManager.StorageType.SQLCIPHER, "mstrKeys", PASSCODE));
        assertTrue(keys.openStorage(KeyManager.StorageType.SQLCIPHER, "mstrKeys", "Other#2025"));
    }

    /** The passcode entered and confirmed; returns the start of NativeMainActivity that follows. */
    public static Intent setPasscode(MstrStartupActivity activity, String passcode) throws Exception {
        submit(waitFor(activity, PasswordRulesFragment.class), R.id.rules_password_input, passcode);
        submit(waitFor(activity, PasswordReuseFragment.class), R.id.reuse_password_input, passcode);
        return assertMainStarted(activity);
    }

    private static void waitUntil(BooleanSupplier done) throws Exception {
        // Up to 400 rounds of about 50 ms each, roughly 20 seconds; the final assert checks the
        // condition once more, so a timeout fails the test.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }

    private static Fragment waitFor(MstrStartupActivity activity, Class<? extends Fragment> type) throws Exception {
        Fragment shown = null;
        // The container's fragment is read after each idle, and the loop ends as soon as it is an
        // instance of the wanted type; on failure, the message names whatever was shown.
        for (int i = 0; i < 400 && !type.isInstance(shown); i++) {
            idle();
            shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        }
        assertTrue(String.valueOf(shown), type.isInstance(shown));
        return shown;
    }

    private static void submit(Fragment fragment, int fieldId, String text) {
        EditText field = fragment.getView().findViewById(fieldId);
        field.setText(text);
        // Fires the field's own IME action, as pressing the keyboard's action key would, which is
        // how the fragments take the entry.
        field.onEditorAction(field.getImeOptions());
    }

    private static Intent assertMainStarted(MstrStartupActivity activity) throws Exception {
        Intent started = null;
        // getNextStartedActivity takes started intents off the queue; the first one seen must be
        // NativeMainActivity's for the check to pass.
        for (int i = 0; i < 400 && started == null; i++) {
            idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(NativeMainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }
}
