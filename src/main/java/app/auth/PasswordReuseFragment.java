/*
 * Confirmation step for a new password: the retyped input must equal the "Password" argument
 * passed in by PasswordRulesFragment. On a match it checks the encoded password against a JSON
 * history list kept in the password store, capped at the non-reuse limit. A new password is added
 * to that list, the key storage is set up again with it, the database password is changed to the
 * derived hex value and the last-set time is renewed when expiry is enabled. A password already in
 * the history shows a blocked state whose retry button restarts the startup activity. The check
 * runs on a background AsyncTask, with view changes posted to the UI thread.
 */
package app.auth;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.config.DatabaseManager;
import app.data.JsonListUtil;
import app.data.KeyManager;
import com.ralrerix.android.R;

import com.ralrerix.android.ui.activity.MstrStartupActivity;

import java.util.ArrayList;

public class PasswordReuseFragment extends BaseEditFragment {
    private DatabaseManager passwordStore;
    private KeyManager keyStore;

    private EditText passwordField;
    private TextView mismatchView;
    private View loadingView;
    /**
     * Expected password taken from the arguments, "" when absent; compared to the input with
     * equals.
     */
    private String password;

    /**
     * Hides the entry views and shows a retry button that sets the activity intent to
     * MstrStartupActivity with "dpcNonReuseNotSatisfied" set, then reports success.
     */
    private void showBlockedState() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.INVISIBLE);
                editText.setVisibility(View.INVISIBLE);
                getActivity().findViewById(R.id.reuse_mismatch_text).setVisibility(View.INVISIBLE);

                // Show the blocked view
                getActivity().findViewById(R.id.reuse_blocked_text).setVisibility(View.VISIBLE);

                // Show the button to retry password entry
                Button retryLoginButton = (Button)getActivity().findViewById(R.id.reuse_retry_button);
                retryLoginButton.setVisibility(View.VISIBLE);
                retryLoginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent retryLoginIntent = new Intent(getActivity(), MstrStartupActivity.class);
                        retryLoginIntent.putExtra("dpcNonReuseNotSatisfied", Boolean.TRUE);
                        getActivity().setIntent(retryLoginIntent);
                        notifyResult(successJson(true));
                    }
                });
            }
        });
    }

    /*
    * @return true if the password was not yet in the history and has been added; false otherwise
    * */
    boolean recordPasswordInHistory() {
        // Reads the stored history. Null or empty text yields a fresh list, so the first password
        // is always accepted.
        String prevDpcsJson = passwordStore.getStorePath();
        ArrayList<String> encodedKeysList = null;
        if (prevDpcsJson != null && !prevDpcsJson.isEmpty()) {
            encodedKeysList = (ArrayList<String>) JsonListUtil.fromJson(prevDpcsJson);
        }

        String keyName = keyStore.encodeKeyName(this.inputText);

        if (encodedKeysList == null) {
            encodedKeysList = new ArrayList<>();
        }

        // An encoded name already in the list leaves the stored history untouched.
        if (encodedKeysList.contains(keyName)) {
            return false;
        }

        encodedKeysList.add(keyName);
        // Drops the oldest entries until the list fits the limit. Example: limit 3 with [a,b,c]
        // plus d gives size 4 and diff 1, so a is removed, leaving [b,c,d]. A limit of 0 empties
        // the list.
        int size = passwordStore.getNonReuseLimit();
        if (encodedKeysList.size() > size) {
            int diff = encodedKeysList.size() - size;
            for (int i = 0; i < diff; ++i) {
                encodedKeysList.remove(0);
            }
        }

        String history = JsonListUtil.toJson(encodedKeysList);
        passwordStore.setPreviousDpcs(history);

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        String input = args.getString("Password");
        // Falls back to "" so the equals check in onSubmit never sees a null expected value.
        password = input != null ? input : "";
    }

    @Override
    protected int getEditTextId() {
        return R.id.reuse_password_input;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_reuse, container, false);
        passwordStore = getMstrApplication().getProjectManager();
        keyStore = getMstrApplication().getOfflineController();

        loadingView = view.findViewById(R.id.reuse_progress);
        mismatchView = (TextView)view.findViewById(R.id.reuse_mismatch_text);
        passwordField = (EditText)view.findViewById(R.id.reuse_password_input);
        // Hides the mismatch message as soon as the user returns to the field after a failed
        // match.
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mismatchView.setVisibility(View.INVISIBLE);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadingView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onSubmit() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                // A null or different input shows the mismatch message, clears the field, hides
                // the keyboard and drops focus so the user can retype.
                if (inputText == null || !inputText.equals(password)) {
                    // Password mismatches
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mismatchView.setVisibility(View.VISIBLE);

                            // Clear the text and the focus of the password field
                            passwordField.setText("");

                            // Hide the keyboard
                            InputMethodManager inputMgr =
                                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMgr.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

                            passwordField.clearFocus();
                        }
                    });
                } else {
                    // Password matches, it's valid
                    if (recordPasswordInHistory()) {
                        // Posted to the UI thread; the background work below carries on without
                        // waiting for it.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().findViewById(R.id.reuse_mismatch_text).setVisibility(View.INVISIBLE);
                                loadingView.setVisibility(View.VISIBLE);
                                editText.setVisibility(View.INVISIBLE);
                                editText.setText("");

                                // Hide the keyboard
                                InputMethodManager inputMgr =
                                        (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            }
                        });

                        // Update keystore and database with new password
                        keyStore.initialize(inputText);

                        // Read only after keyStore.initialize has been called with the new input,
                        // so the hex reflects the new password.
                        String newPassword;
                        if (inputText == null) {
                            newPassword = DatabaseManager.getDefaultPassword();
                        } else {
                            newPassword = keyStore.getDbAliasHex();
                        }
                        passwordStore.changePassword(newPassword);
                        // Restarts the expiry clock that LockoutFragment.checkPasswordExpiry
                        // compares against.
                        if (passwordStore.isDpcExpEnabled()) {
                            passwordStore.setLastSetTimestamp(System.currentTimeMillis());
                        }

                        notifyResult(successJson(true));
                    } else {
                        // Password already in history. Nothing to save. Block the user.
                        showBlockedState();
                    }
                }
                // Re-enabled on every path, including mismatch and blocked.
                canSubmit = true;
                return null;
            }
        };
        task.execute();
    }
}
