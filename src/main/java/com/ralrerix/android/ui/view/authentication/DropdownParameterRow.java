/*
 * A vertical row with a label above a spinner of choices, both read from a parameter map through
 * LoginConfig. populate sets the key, adds the label, adds the spinner only when there are
 * choices, and then indents the row. getValue returns the selected choice's text, or an empty
 * string when no spinner was built.
 */
package com.ralrerix.android.ui.view.authentication;

import com.ralrerix.android.R;

import com.ralrerix.android.infrastructure.LoginConfig;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

public class DropdownParameterRow extends AuthenticationParameterRow
{
    protected Spinner spinner;

    public DropdownParameterRow(Context context)
    {
        super(context);
    }

    @Override
    public void populate(Map properties)
    {
        String id = LoginConfig.getKey(properties);
        String label = LoginConfig.getLabel(properties);
        String[] selections = LoginConfig.getSelections(properties);
        int defaultSelection = LoginConfig.getDefaultSelection(properties);
        Context context = getContext();

        setOrientation(VERTICAL);
        this.key = id;

        addLabel(label);

        // With no choices there is no spinner, and getValue returns an empty string.
        if (selections.length != 0) {
            spinner = (Spinner) View.inflate(context, R.layout.parameterSpinner, null);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, selections);
            spinner.setAdapter(adapter);

            addView(spinner);
            // The default index is applied after the adapter is attached, because it refers to the
            // adapter's items.
            spinner.setSelection(defaultSelection, true);
        }

        final float scale = context.getResources().getDimension(R.dimen.dropdownPaddingLeft);
        // The cast truncates, so a 12.8 px dimension gives 12 px of left padding.
        int padding = (int) scale;
        setPadding(padding, 0, 0, 0);
    }

    protected void addLabel(String label)
    {
        this.label = new TextView(getContext());
        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.label.setVisibility(View.VISIBLE);
        // A null or blank label leaves the TextView empty, but the view is still added and keeps
        // its line in the row.
        if (label != null && label.trim().length() != 0)
            this.label.setText(label);
        this.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // A fixed opaque text color is used, independent of any login configuration.
        this.label.setTextColor(0xffbdbdbd);
        addView(this.label, param);
    }

    @Override
    public String getValue()
    {
        if (spinner == null)
            return "";

        // spinner.getSelectedItem returns the chosen String from the adapter, and toString yields
        // that text.
        return spinner.getSelectedItem().toString();
    }
}
