/*
 * Makes ToastMaker text toasts by copying the platform text toast's view, where there is one, and
 * then setting text and duration. Every resource overload resolves the text and ends in makeText
 * with a CharSequence.
 */
package toast;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * The app's toasts: a Toast that callers can also build themselves (new ToastMaker(context), then
 * setView and setDuration), plus factories that give a text toast.
 */
public class ToastMaker extends Toast {

    public ToastMaker(Context context) {
        super(context);
    }

    public static ToastMaker makeText(Context context, CharSequence text, int duration) {
        // A plain ToastMaker, so callers receive this class rather than the platform Toast that
        // Toast.makeText returns.
        ToastMaker toast = new ToastMaker(context);
        // Before Android 11 a text toast needs the platform's text view; from 11 on the system
        // draws text toasts and gives no view.
        View view = Toast.makeText(context, text, duration).getView();
        if (view != null) {
            toast.setView(view);
        }
        // With the copied view in place, setText writes into that view's message text.
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }

    public static ToastMaker makeText(Context context, int resId, int duration) {
        // getText keeps any styling in the string resource.
        return makeText(context, context.getResources().getText(resId), duration);
    }

    public static ToastMaker make(Context context, int resId, int duration) {
        // Same as makeText with a resource id, and so are the overloads below.
        return makeText(context, resId, duration);
    }

    public static ToastMaker fromResource(Context context, int resId, int duration) {
        return makeText(context, resId, duration);
    }

    public static ToastMaker fromText(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    public static ToastMaker makeResourceText(Context context, int resId, int duration) {
        return makeText(context, resId, duration);
    }

    public static ToastMaker makeTextFromResource(Context context, int resId, int duration) {
        return makeText(context, resId, duration);
    }
}
