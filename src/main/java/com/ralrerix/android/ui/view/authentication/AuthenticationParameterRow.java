/*
 * Base for one login parameter row in a table. Subclasses build themselves from a parameter map in
 * populate, set key there, and return their current input as a string from getValue.
 * AuthenticationParametersView uses key to index the rows.
 */
package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Map;

public abstract class AuthenticationParameterRow extends TableRow
{
    protected String key;
    protected TextView label;


    public AuthenticationParameterRow(Context context)
    {
        super(context);
    }

    /*
     fills the row from a parameter map
     */
    public abstract void populate(Map properties);

    abstract String getValue();

    public String getKey()
    {
        return this.key;
    }
}
