/*
 * A TableLayout that indexes its AuthenticationParameterRow children by key the first time a row
 * is looked up. It then reads every row's value into a map, or writes defaults back into text
 * rows. The index is built only once and never rebuilt, so rows added after the first lookup are
 * never included.
 */
package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationParametersView extends TableLayout
{
    private Map<String, AuthenticationParameterRow> rows;
    /**
     * Set to true on the first ensureRows call and never cleared again.
     */
    private boolean initialized;

    public AuthenticationParametersView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        initialized = false;
    }

    // collects the child rows by key on first use
    private synchronized void ensureRows()
    {
        if (initialized) {
            return;
        }
        initialized = true;
        rows = new HashMap(10);

        int count = getChildCount();
        for (int i = 0; i < count; i++){
            View view = getChildAt(i);
            if (view instanceof AuthenticationParameterRow) {
                String key = ((AuthenticationParameterRow) view).getKey();
                // Children that are not parameter rows are skipped. When two rows share a key, the
                // later child replaces the earlier one.
                rows.put(key, (AuthenticationParameterRow) view);
            }
        }
    }

    public AuthenticationParameterRow getRow(String id)
    {
        ensureRows();
        return rows.get(id);
    }

    public Map<String, Object> getAuthenticationParametersSelections()
    {
        Map<String, Object> params = new HashMap<String, Object>(10);

        ensureRows();
        // Each value is the row's getValue string. Entries come in HashMap order, not in the order
        // the rows are shown.
        for(Map.Entry<String, AuthenticationParameterRow> entry : rows.entrySet()) {
            params.put(entry.getKey(), entry.getValue().getValue());
        }
        return params;
    }

    public void setAuthenticationParametersSelections(Map<String, Object> parameters)
    {
        // A null map returns before the index is built.
        if (parameters == null)
            return;
        ensureRows();
        for(Map.Entry<String, AuthenticationParameterRow> entry : rows.entrySet()) {
            AuthenticationParameterRow row = entry.getValue();
            if (row instanceof TextParameterRow) {
                // A key missing from parameters yields null, which setDescription ignores, so that
                // field keeps its current text. Password rows are included because they extend
                // TextParameterRow.
                String description = (String) parameters.get(entry.getKey());
                ((TextParameterRow) row).setDescription(description);
            }
        }
    }
}
