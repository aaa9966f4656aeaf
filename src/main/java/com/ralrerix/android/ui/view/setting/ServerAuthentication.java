/*
 * Spinner setting that offers three server authentication codes, 1, 2 and 3, where the code 1 item
 * is shown but cannot be chosen; clearText blanks the inherited title and description views.
 */
package com.ralrerix.android.ui.view.setting;

import com.ralrerix.android.R;


import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import app.task.StatusCode;

import java.util.ArrayList;
import java.util.List;

import app.adapter.TextItemAdapter;

import app.widget.CredentialSetting;

public class ServerAuthentication extends CredentialSetting
{
    public ServerAuthentication(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected ArrayAdapter<StatusCode> createAdapter(Context context)
    {
    	List<StatusCode> list = new ArrayList<StatusCode>();
        list.add(new StatusCode(1, context.getString(R.string.serverAuthStandard)));
        list.add(new StatusCode(2, context.getString(R.string.serverAuthTrusted)));
        list.add(new StatusCode(3, context.getString(R.string.authTrusted)));

        return new TextItemAdapter<StatusCode>(context, list);
    }

    @Override
    protected boolean isPositionSelectable(int position)
    {
        // Only code 1 is blocked, so the items at positions 1 and 2 (codes 2 and 3) are
        // selectable.
        return adapter.getItem(position).getCode() != 1;
    }

    public void clearText()
    {
        // Either view may be null, so each one is checked before it is cleared.
        if (titleView != null)
        {
            titleView.setText("");
        }
        if (descriptionView != null)
        {
            descriptionView.setText("");
        }
    }
}
