/*
 * Memoizes Typeface.createFromAsset by asset path in a shared Hashtable, so each font file is read
 * from assets once. The check and the insert run under the table's lock, so concurrent callers of
 * this method create one Typeface per path.
 */
package app.data;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {

    public static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface getCachedTypeface(Context context, String filePath)
    {
        synchronized (cache)
        {
            if (!cache.containsKey(filePath))
            {
                Typeface t = Typeface.createFromAsset(context.getAssets(), filePath);
                cache.put(filePath, t);
            }

            return cache.get(filePath);
        }
    }


}
