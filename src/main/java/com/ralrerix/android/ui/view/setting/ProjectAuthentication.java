/*
 * Spinner setting that lists project authentication methods as StatusCode items, of which the user
 * may pick only codes 1, 16 and 32. An extra code 5 item is added when loaded credentials already
 * use code 5. It is removed again once the user picks any other item, so that option appears only
 * while it is the current value. indexOfValue finds items by code for both steps.
 */
package com.ralrerix.android.ui.view.setting;

import com.ralrerix.android.R;


import app.config2.Credentials;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import app.task.StatusCode;

import java.util.ArrayList;
import java.util.List;

import app.adapter.TextItemAdapter;

import app.widget.CredentialSetting;

public class ProjectAuthentication extends CredentialSetting
{
    public ProjectAuthentication(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected ArrayAdapter<StatusCode> createAdapter(Context context)
    {
    	List<StatusCode> list = new ArrayList<StatusCode>();
        list.add(new StatusCode(1, context.getString(R.string.projectAuthStandard)));
        list.add(new StatusCode(2, context.getString(R.string.authTrusted)));
        list.add(new StatusCode(16, context.getString(R.string.projectAuthLdap)));
        list.add(new StatusCode(32, context.getString(R.string.projectAuthDatabase)));
        list.add(new StatusCode(64, context.getString(R.string.projectAuthSocial)));
        list.add(new StatusCode(33554432, context.getString(R.string.projectAuthK2)));

        return new TextItemAdapter<StatusCode>(context, list);
    }

    public static boolean isSelectable(int code)
    {
        // Codes 2, 64, 5 and 33554432 are listed or added but blocked; any other code, including
        // one not in the list, counts as selectable.
        return code != 2 &&
               code != 64 &&
               code != 5 &&
               code != 33554432;
    }

    @Override
    public void setCredentials(Credentials credentials, boolean enabled)
    {
        // Adds the code 5 item before the base class applies the credentials, so the value can be
        // found in the adapter; the indexOfValue check stops repeated calls from adding it twice.
        if (((Integer) credentials.getIntSetting("am").getValue()).intValue() == 5 &&
                indexOfValue(5) < 0)
        {
            adapter.add(new StatusCode(5, getContext().getString(R.string.projectAuthNone)));
        }
        super.setCredentials(credentials, enabled);
    }

    @Override
    protected boolean isPositionSelectable(int position)
    {
        return isSelectable(adapter.getItem(position).getCode());
    }

    /**
     * Linear search that returns the first position whose code equals value, or -1 when none does.
     */
    public int indexOfValue(int value)
    {
        int index = -1;
        for (int i = 0; i < adapter.getCount(); i++)
        {
            if (adapter.getItem(i).getCode() == value)
            {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        super.onItemSelected(parent, view, position, id);
        int selectedCode = adapter.getItem(position).getCode();
        // Picking item 5 keeps it, and any other pick removes it; because code 5 is not
        // selectable, it can only come back when setCredentials adds it again.
        if (selectedCode != 5)
        {
            // remove none option if it's not selected
            int pos = indexOfValue(5);
            if (pos >= 0)
            {
                adapter.remove(adapter.getItem(pos));
            }
        }
    }
}
