/*
 * Unlocks the key storage with the typed password and enforces a failed-attempt policy whose count
 * and last-failure time are kept in the password store, so they carry over when the fragment is
 * recreated. onCreateView loads that state, onResume either restarts a running countdown or shows
 * the field, and onSubmit checks the password on a background AsyncTask, pushing every view change
 * back through runOnUiThread. A success resets the count, sets the database password, seeds the
 * reuse history and may stop at the expiry prompt. Each failure starts a new delay countdown, and
 * the failure that reaches maxAttempts wipes both stores and offers only a continue button.
 */
package app.auth;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.config.DatabaseManager;
import app.data.JsonListUtil;
import app.data.KeyManager;
import com.ralrerix.android.R;

import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.ui.view.DPCLockoutView;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

public class LockoutFragment extends BaseEditFragment implements DPCLockoutView.LockoutCompletionListener {
    private EditText passwordField;
    private DPCLockoutView lockoutView;
    private View overlayView;
    private TextView statusView;

    private DatabaseManager passwordStore;
    private KeyManager keyStore;
    private KeyManager.StorageType storeType;

    private int maxAttempts;
    /**
     * Failures so far, loaded from the persisted failure count and written back at the end of
     * every non-empty submit; onSubmit compares it to maxAttempts with equality.
     */
    private long attemptCount;

    /**
     * Wall-clock millis of the latest failure; with lockoutDuration it marks when submitting is
     * allowed again.
     */
    private long lockoutStartTime;
    private long lockoutDuration;
    private Runnable countdownTask;

    private boolean expiryEnabled;
    private int expiryDays;
    private long expiryStartTime;
    private TextView attemptsRemainingView;

    /**
     * Seconds left in the current lockout, negative once it has passed. Example: start 10000,
     * duration 30000, now 25000 gives (40000 - 25000) / 1000 = 15.0.
     */
    private double remainingLockoutSeconds() {
        long target = lockoutStartTime + lockoutDuration;
        long curr   = System.currentTimeMillis();

        return (double)(target - curr) / 1e3;
    }

    /**
     * Shown after the final allowed failure has wiped the stores: the password field and counters
     * are hidden and the continue button reports a result with success false.
     */
    private void showRetryOption() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.setVisibility(View.INVISIBLE);
                editText.setVisibility(View.INVISIBLE);
                getActivity().findViewById(R.id.attempts_remaining_text).setVisibility(View.INVISIBLE);
                getActivity().findViewById(R.id.lockout_reset_text).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.lockout_reset_hint).setVisibility(View.VISIBLE);

                Button btnContinue = (Button) getActivity().findViewById(R.id.lockout_continue_button);
                btnContinue.setVisibility(View.VISIBLE);
                btnContinue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notifyResult(successJson(false));
                    }
                });
            }
        });
    }

    /**
     * Only runs when a non-reuse limit is set and no history exists yet. It stores a one-entry
     * JSON list holding the encoded current password, the same list that
     * PasswordReuseFragment.recordPasswordInHistory later reads and extends.
     */
    private void seedPasswordHistory() {
        if (passwordStore.getNonReuseLimit() <= 0) {
            return;
        }

        String history = passwordStore.getStorePath();
        if (history == null || history.isEmpty()) {
            ArrayList<String> passwordHistory = new ArrayList<>();
            passwordHistory.add(keyStore.encodeKeyName(inputText));
            passwordStore.setPreviousDpcs(JsonListUtil.toJson(passwordHistory));
        }
    }

    /**
     * Returns what openStorage returns. An EOFException also resets and clears the "mstrKeys"
     * storage and reports an error result; any other IOException is only logged. Both return
     * false, so onSubmit counts them as a failed attempt.
     */
    private boolean unlockKeyStore(String password) {
        try {
            return keyStore.openStorage(storeType, "mstrKeys", password);
        } catch (EOFException e) {
            // Produces text such as {'success':false, 'error':<exception text>} for parseJson.
            String errorTemplate = String.format("{'%s':%b, '%s':%s}",
                    "success", Boolean.FALSE, "error", e.toString());
            keyStore.resetStorage();
            keyStore.clearStorage("mstrKeys");
            notifyResult(parseJson(errorTemplate));
        } catch (IOException e) {
            Log.d("DPCFragment", "Failed to load keystore from disk: " + e.getMessage());
        }
        return false;
    }

    private void updateAttemptsText() {
        // Example: maxAttempts 5 and attemptCount 2 give "3", which is put into the format string
        // and then colored.
        String attemptsRemaining = String.valueOf(this.maxAttempts - this.attemptCount);
        String text = String.format(getString(R.string.attempts_remaining_format), attemptsRemaining);
        SpannableString spanText = new SpannableString(text);

        // The color span covers the first place the number appears in the formatted text.
        int pos = text.indexOf(attemptsRemaining);
        spanText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.attempts_highlight)),
                pos, pos+attemptsRemaining.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        this.attemptsRemainingView.setText(spanText);
    }

    /**
     * Called from the background task, so the change is posted to the UI thread; it also hides any
     * earlier error message.
     */
    private void showOverlay() {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.lockout_error_text).setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Hands the view the absolute end time and the full duration. When it finishes it calls back
     * onLockoutFinished, which re-enables submitting.
     */
    private void startCountdown() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lockoutView.setVisibility(View.VISIBLE);
                editText.setVisibility(View.INVISIBLE);
                lockoutView.setDPCLockoutCompletionListener(LockoutFragment.this);

                lockoutView.startCountdown(LockoutFragment.this.lockoutStartTime + LockoutFragment.this.lockoutDuration,
                        LockoutFragment.this.lockoutDuration);
            }
        });
    }

    @Override
    public void onLockoutFinished() {
        lockoutView.setVisibility(View.INVISIBLE);
        editText.setVisibility(View.VISIBLE);
        canSubmit = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Storage type that unlockKeyStore passes to openStorage.
        this.storeType = (KeyManager.StorageType)args.get("CurrentStoreType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lockout, container, false);
        passwordStore = getMstrApplication().getProjectManager();
        keyStore = getMstrApplication().getOfflineController();
        // With no view built, onResume meets the same null check and returns early.
        if (passwordStore == null || keyStore == null)
            return null;

        // Persisted policy and failure state, read here so a lockout begun before recreation is
        // still honored.
        maxAttempts = passwordStore.getMaxAttempts();
        attemptCount = passwordStore.getFailureCount();
        lockoutStartTime = passwordStore.getFailureTimestamp();

        expiryEnabled = passwordStore.isDpcExpEnabled();
        expiryDays = passwordStore.getExpiryDays();

        attemptsRemainingView = (TextView)view.findViewById(R.id.attempts_remaining_text);
        // Needs maxAttempts, attemptCount and attemptsRemainingView to be set first.
        updateAttemptsText();

        lockoutDuration     = this.passwordStore.getFailureDelayMillis();
        lockoutView         = (DPCLockoutView) view.findViewById(R.id.lockout_countdown);
        overlayView         = view.findViewById(R.id.lockout_progress);
        statusView          = (TextView)view.findViewById(R.id.lockout_error_text);
        passwordField       = (EditText) view.findViewById(R.id.lockout_password_input);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (overlayView != null) {
            overlayView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected int getEditTextId() {
        return R.id.lockout_password_input;
    }

    /**
     * Only meaningful after checkPasswordExpiry has set expiryStartTime. Example: expiryDays 30
     * gives 2,592,000,000 ms, and the result is true once at least that much time has passed since
     * the last set time.
     */
    boolean isExpiryDue() {
        long timeSinceLastSet = System.currentTimeMillis() - this.expiryStartTime;
        long displacementMillis = expiryDays * 86400000L;

        return expiryDays > 0 && (timeSinceLastSet >= displacementMillis);
    }

    /**
     * @return true if password expired and the UI has been updated to prompt a password change.
     * UI should not do anything after this.
     */
    boolean checkPasswordExpiry() {
        if (!expiryEnabled || expiryDays <= 0) {
            return false;
        }

        // A stored value of 0 means no start time exists yet: the clock starts now and is
        // persisted, so a first unlock never counts as expired.
        expiryStartTime = passwordStore.getLastSetTimestamp();
        if (0 == expiryStartTime) {
            expiryStartTime = System.currentTimeMillis();
            passwordStore.setLastSetTimestamp(expiryStartTime);
        } else if (isExpiryDue()) {
            showResetPrompt();
            return true;
        }
        return false;
    }

    /**
     * The continue button swaps the activity intent for one that starts MstrStartupActivity with
     * "resettingAfterExpiry" set, then reports success.
     */
    void showResetPrompt() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.setVisibility(View.INVISIBLE);
                editText.setVisibility(View.INVISIBLE);
                attemptsRemainingView.setVisibility(View.INVISIBLE);
                getActivity().findViewById(R.id.password_expired_text).setVisibility(View.VISIBLE);

                Button btnContinue = (Button) getActivity().findViewById(R.id.lockout_continue_button);
                btnContinue.setVisibility(View.VISIBLE);
                btnContinue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent resetIntent = new Intent(getActivity(), MstrStartupActivity.class);
                        resetIntent.putExtra("resettingAfterExpiry", Boolean.TRUE);
                        getActivity().setIntent(resetIntent);
                        notifyResult(successJson(true));
                    }
                });
            }
        });
    }

    /**
     * Shows the lockout countdown if a lockout is still active; otherwise shows the password field.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (passwordStore == null || keyStore == null) {
            return;
        }

        // Uses the failure time loaded in onCreateView, so a countdown continues across pause and
        // recreation while submitting stays blocked.
        if (remainingLockoutSeconds() > 0) {
            canSubmit = false;
            startCountdown();
        } else {
            editText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSubmit() {
        // Runs off the main thread because unlocking and the database calls can block; every UI
        // change inside is posted to the UI thread.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                // Empty input re-enables submitting and returns at once, so it is not counted and
                // nothing is persisted.
                if (inputText == null || 0 == inputText.length()) {
                    canSubmit = true;
                    return null;
                }

                if (unlockKeyStore(inputText)) {
                    showOverlay();

                    // If the store cannot be opened, setting the derived hex is tried first. If it
                    // is still not open, the typed password is used and then changed to the
                    // derived hex.
                    String dbPassword = keyStore.getDbAliasHex();
                    if (passwordStore.getStore() == null) {
                        // No current database password
                        // Set the default password in the database
                        passwordStore.setPassword(dbPassword);

                        if (passwordStore.getStore() == null) {
                            // The default password didn't work
                            passwordStore.setPassword(inputText);

                            // ...finally set the correct password
                            passwordStore.changePassword(dbPassword);
                        }
                    }

                    // A success clears the count, which is persisted at the end of the task.
                    attemptCount = 0;

                    seedPasswordHistory();

                    // When the expiry prompt is shown, the result is sent only when its continue
                    // button is pressed.
                    if (!checkPasswordExpiry()) {
                        notifyResult(successJson(true));
                    }
                } else {
                    attemptCount++;

                    // Example: with maxAttempts 3 the third failure lands here. The count goes
                    // back to 0 and both stores are reset instead of starting a delay.
                    if (attemptCount == maxAttempts) {
                        attemptCount = 0;
                        showOverlay();
                        // Reset database store
                        passwordStore.resetStore();
                        keyStore.resetStorage();
                        keyStore.clearStorage("mstrKeys");
                        showRetryOption();
                    } else {
                        // Each failure below the limit opens a new lockout window. It is persisted
                        // below so onResume can resume it.
                        lockoutStartTime = System.currentTimeMillis();

                        // Built once and reused on every later failure: it shows the error, clears
                        // the field and refreshes the remaining-attempts text.
                        if (countdownTask == null) {
                            countdownTask = new Runnable() {
                                @Override
                                public void run() {
                                    statusView.setVisibility(View.VISIBLE);
                                    passwordField.setText("");
                                    updateAttemptsText();
                                }
                            };
                        }
                        getActivity().runOnUiThread(countdownTask);

                        // A delay of zero lets the user retry at once with no countdown.
                        if (lockoutDuration > 0) {
                            startCountdown();
                        } else {
                            canSubmit = true;
                        }

                        passwordStore.setFailureTimestamp(lockoutStartTime);
                    }
                }

                // Runs after both success and failure, so the stored count always matches this
                // fragment's count.
                passwordStore.setFailureCount(attemptCount);
                return null;
            }
        };

        task.execute();
    }
}
