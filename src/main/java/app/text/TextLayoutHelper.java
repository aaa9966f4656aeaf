/*
 * Wraps construction of a PrecomputedText.Params.Builder, seeding it with the caller's TextPaint.
 */
package app.text;

import android.text.PrecomputedText;
import android.text.TextPaint;

public final class TextLayoutHelper
{
    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint paint)
    {
        return new PrecomputedText.Params.Builder(paint);
    }
}
