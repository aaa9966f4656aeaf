/*
 * Two choice control kinds, each tied to an integer code. fromCode scans values() and returns null
 * for an unknown code such as 2.
 */
package com.ralrerix.android.ui.view.transaction;

public enum ChoiceControlType
{
    SPINNER(0)
    {

    },
    RADIO_GROUP(1)
    {

    };

    public static ChoiceControlType fromCode(int code)
    {
        ChoiceControlType values[] = values();
        for(int i = 0, len = values.length; i < len; i++)
        {
            ChoiceControlType type = values[i];
            if(type.getCode() == code)
                return type;
        }

        return null;
    }

    public int getCode()
    {
        return code;
    }

    int code;

    private ChoiceControlType(int code)
    {
        this.code = code;
    }

}
