package app.resources5;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

public class TypedArrayHelper
{
    /**
     * Prefers a color state list loaded through AppCompatResources by resource id, and falls back to
     * the TypedArray's own lookup when the attribute is unset, has id 0, or the cache returns
     * null.
     */
    public static ColorStateList getColorStateListOrResource(Context context, TypedArray attrs, int index)
    {
        if (attrs.hasValue(index))
        {
            int resourceId = attrs.getResourceId(index, 0);
            if (resourceId != 0)
            {
                ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
                if (value != null)
                {
                    return value;
                }
            }
        }
        return attrs.getColorStateList(index);
    }
    
    /**
     * Obtains the resource id corresponding to the attribute at {@code index} if one exists, otherwise fall back to
     * {@link TypedArray#getDrawable(int)}.
     */
    public static Drawable getDrawableOrResource(Context context, TypedArray attrs, int index)
    {
        // An id of 0 means the attribute is not a resource reference, such as an inline value, so
        // only the TypedArray can resolve it.
        if (attrs.hasValue(index))
        {
            int resourceId = attrs.getResourceId(index, 0);
            if (resourceId != 0)
            {
                Drawable value = AppCompatResources.getDrawable(context, resourceId);
                if (value != null)
                {
                    return value;
                }
            }
        }
        return attrs.getDrawable(index);
    }
}
