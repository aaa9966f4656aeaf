/*
 * Binds one Credentials object to a mode spinner and two text fields and tracks whether the user
 * changed it. setCredentials must run first. It fills the fields while no credentials are bound,
 * so the shared text watcher ignores the fill, records the matching spinner position and clears
 * the changed flag. After that, typing and spinner picks set the flag, typed text goes straight
 * into the bound object when persisting, and commitChanges stores the mode and then clears the
 * flag. The same Credentials instance is changed in place, so every holder of it sees the edits.
 */
package app.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONException;

import app.config2.Credentials;
import app.data.TaggedLog;
import app.task.StatusCode;

import com.ralrerix.android.R;
import com.ralrerix.android.ui.view.setting.SettingSpinner;

/**
 * Setting that shows and edits a Credentials object: its authentication mode ("am") in a title, a
 * spinner of the modes that createAdapter lists and a description that names the chosen mode, and
 * its user name ("lo") and password ("ps") in two fields. A mode that isPositionSelectable rejects
 * is shown but cannot be chosen; picking it puts the spinner back on the last chosen mode. A
 * typed user name or password goes into the credentials as it is typed, when the setting persists
 * (the project page saves the project as it is); commitChanges writes the chosen mode.
 */
public abstract class CredentialSetting extends LinearLayout implements AdapterView.OnItemSelectedListener
{
    protected TextView titleView;
    protected TextView descriptionView;
    protected ArrayAdapter<StatusCode> adapter;

    private final SettingSpinner spinnerView;
    private final EditText loginView;
    private final EditText passwordView;
    private Credentials credentials;
    /**
     * Adapter position of the mode last bound or chosen. It is -1 until one is, which also turns
     * off the snap-back in onItemSelected.
     */
    private int selectedPosition = -1;
    /**
     * Set by typing or by a mode pick; cleared by setCredentials and by a commitChanges that
     * succeeds.
     */
    private boolean changed;
    /**
     * With false, typed text and the chosen mode stay only in the views, and isChanged still
     * reports them.
     */
    private boolean shouldPersist = true;

    public CredentialSetting(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        spinnerView = new SettingSpinner(context, null);
        addView(spinnerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                           LinearLayout.LayoutParams.WRAP_CONTENT));
        // Relies on SettingSpinner holding its title as child 0; getSpinner takes child 1 as the
        // spinner.
        titleView = (TextView) spinnerView.getChildAt(0);

        descriptionView = new TextView(context);
        addView(descriptionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                               LinearLayout.LayoutParams.WRAP_CONTENT));

        loginView = new EditText(context);
        loginView.setHint(R.string.usernameLabel);
        loginView.setSingleLine(true);
        addView(loginView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                         LinearLayout.LayoutParams.WRAP_CONTENT));
        passwordView = new EditText(context);
        passwordView.setHint(R.string.passwordLabel);
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addView(passwordView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT));

        // createAdapter runs inside this constructor, before a subclass's own field initializers,
        // so it must not depend on them.
        adapter = createAdapter(context);
        spinnerView.setAdapter(adapter);
        spinnerView.setOnItemSelectedListener(this);

        TextWatcher typed = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                onCredentialsTyped();
            }
        };
        // One watcher serves both fields. afterTextChanged fires for setText as well as for
        // typing, which is why setCredentials unbinds the credentials while it fills the fields.
        loginView.addTextChangedListener(typed);
        passwordView.addTextChangedListener(typed);
    }

    /**
     * A user name or password typed in the fields (not one shown by setCredentials).
     */
    private void onCredentialsTyped()
    {
        // Nothing counts as typed while no credentials are bound, or while both fields still match
        // the bound values, as they do right after setCredentials.
        if (credentials == null || (loginView.getText().toString().equals(credentials.getLogin())
                && passwordView.getText().toString().equals(credentials.getPassword())))
        {
            return;
        }
        changed = true;
        // Without persisting, the bound object keeps its old values, so every later edit still
        // differs from them and sets changed again.
        if (shouldPersist)
        {
            credentials.setLogin(loginView.getText().toString());
            credentials.setPassword(passwordView.getText().toString());
        }
    }

    /**
     * Lists the authentication modes this setting offers.
     */
    protected abstract ArrayAdapter<StatusCode> createAdapter(Context context);

    /**
     * Whether the mode at this adapter position may be chosen. Every position may by default.
     */
    protected boolean isPositionSelectable(int position)
    {
        return true;
    }

    public void bind(Credentials credentials, boolean present)
    {
        setCredentials(credentials, present);
    }

    /**
     * Shows the credentials' mode, user name and password, and enables the views only when enabled
     * is true. A mode that the adapter does not list leaves the spinner where it is.
     */
    public void setCredentials(Credentials credentials, boolean enabled)
    {
        // the fields are filled here, not typed
        this.credentials = null;
        // credentials must not be null. While this.credentials is null, the watcher that these
        // setText calls trigger returns at once.
        loginView.setText(credentials.getLogin());
        passwordView.setText(credentials.getPassword());
        this.credentials = credentials;
        int mode = credentials.getAuthMode();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // The first position whose code matches wins, e.g. codes 1, 2 and 8 with mode 8 select
            // position 2; with no match, the old position and description stay.
            if (adapter.getItem(i).getCode() == mode)
            {
                // Recorded before setSelection, so the onItemSelected call the spinner makes for
                // this position finds it equal and returns without marking a change.
                selectedPosition = i;
                getSpinner().setSelection(i);
                descriptionView.setText(adapter.getItem(i).toString());
                break;
            }
        }
        changed = false;
        setEnabled(enabled);
    }

    public void setTitle(int resid)
    {
        titleView.setText(resid);
    }

    public void setShouldPersist(boolean shouldPersist)
    {
        this.shouldPersist = shouldPersist;
    }

    /**
     * Whether a mode other than the bound credentials' one has been chosen, or a user name or
     * password typed, since they were set.
     */
    public boolean isChanged()
    {
        return changed;
    }

    /**
     * Writes the chosen mode into the bound credentials when they changed and the setting
     * persists. Returns whether they changed.
     */
    public boolean commitChanges()
    {
        // With persisting off, nothing is written and changed stays set, so isChanged still
        // reports the edit.
        if (!changed || !shouldPersist || credentials == null)
        {
            return false;
        }
        try
        {
            // The user name and password were written while they were typed; only the mode is left
            // to store.
            if (selectedPosition >= 0)
            {
                credentials.getJson().put("am", adapter.getItem(selectedPosition).getCode());
            }
        }
        catch (JSONException e)
        {
            // On failure changed stays true, so a later call tries again.
            TaggedLog.ignore(e);
            return false;
        }
        changed = false;
        return true;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        spinnerView.setEnabled(enabled);
        descriptionView.setEnabled(enabled);
        loginView.setEnabled(enabled);
        passwordView.setEnabled(enabled);
    }

    private Spinner getSpinner()
    {
        return (Spinner) spinnerView.getChildAt(1);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Repeats of the current position, including the one a snap-back causes, are ignored.
        if (position == selectedPosition)
        {
            return;
        }
        if (!isPositionSelectable(position))
        {
            // Snaps back only to a valid earlier choice; with nothing chosen yet, the spinner
            // stays on the rejected position.
            if (selectedPosition >= 0 && selectedPosition < adapter.getCount())
            {
                getSpinner().setSelection(selectedPosition);
            }
            return;
        }
        selectedPosition = position;
        descriptionView.setText(adapter.getItem(position).toString());
        // The flag follows the mode alone: with bound mode 2, picking the entry with code 8 sets
        // it true, and picking mode 2 again sets it false. With no credentials bound, any pick
        // counts as a change.
        changed = credentials == null || adapter.getItem(position).getCode() != credentials.getAuthMode();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
