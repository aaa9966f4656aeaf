package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONException;

import app.config2.Credentials;
import app.data.Logger2;
import app.task.StatusCode;

import com.ralrerix.android.ui.view.setting.SettingSpinner;

/**
 * Setting that shows and edits the authentication mode ("am") of a Credentials object: a title,
 * a spinner of the modes that createAdapter lists, and a description that names the chosen mode.
 * A mode that isPositionSelectable rejects is shown but cannot be chosen; picking it puts the
 * spinner back on the last chosen mode. commitChanges writes the chosen mode into the
 * credentials.
 */
public abstract class CredentialSetting extends LinearLayout implements AdapterView.OnItemSelectedListener
{
    protected TextView titleView;
    protected TextView descriptionView;
    protected ArrayAdapter<StatusCode> adapter;

    private final SettingSpinner spinnerView;
    private Credentials credentials;
    private int selectedPosition = -1;
    private boolean changed;
    private boolean shouldPersist = true;

    public CredentialSetting(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        spinnerView = new SettingSpinner(context, null);
        addView(spinnerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                           LinearLayout.LayoutParams.WRAP_CONTENT));
        titleView = (TextView) spinnerView.getChildAt(0);

        descriptionView = new TextView(context);
        addView(descriptionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                               LinearLayout.LayoutParams.WRAP_CONTENT));

        adapter = createAdapter(context);
        spinnerView.setAdapter(adapter);
        spinnerView.setOnItemSelectedListener(this);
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
     * Shows the credentials' mode and enables the spinner only when enabled is true. A mode that
     * the adapter does not list leaves the spinner where it is.
     */
    public void setCredentials(Credentials credentials, boolean enabled)
    {
        this.credentials = credentials;
        int mode = credentials.getAuthMode();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            if (adapter.getItem(i).getCode() == mode)
            {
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
     * Whether a mode other than the bound credentials' one has been chosen since they were set.
     */
    public boolean isChanged()
    {
        return changed;
    }

    /**
     * Writes the chosen mode into the bound credentials when it changed and the setting persists.
     * Returns whether it wrote.
     */
    public boolean commitChanges()
    {
        if (!changed || !shouldPersist || credentials == null || selectedPosition < 0)
        {
            return false;
        }
        try
        {
            credentials.getJson().put("am", adapter.getItem(selectedPosition).getCode());
        }
        catch (JSONException e)
        {
            Logger2.ignore(e);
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
    }

    private Spinner getSpinner()
    {
        return (Spinner) spinnerView.getChildAt(1);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        if (position == selectedPosition)
        {
            return;
        }
        if (!isPositionSelectable(position))
        {
            if (selectedPosition >= 0 && selectedPosition < adapter.getCount())
            {
                getSpinner().setSelection(selectedPosition);
            }
            return;
        }
        selectedPosition = position;
        descriptionView.setText(adapter.getItem(position).toString());
        changed = credentials == null || adapter.getItem(position).getCode() != credentials.getAuthMode();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
