/*
 * Builds, shows and returns an AlertDialog whose two buttons forward to optional callbacks, with a
 * dismiss callback hooked up only when one is given. The short overloads fill in the platform
 * Cancel and OK labels, no title and a cancelable dialog, and all of them end in the full show
 * method.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a two-button confirm dialog. The positive button runs the DialogCallback, the negative
 * one the CancelCallback; either callback may be null.
 */
public final class ConfirmDialogHelper {

    public interface CancelCallback {
        void onAction(AlertDialog dialog);
    }

    public interface DialogCallback {
        void onConfirm(AlertDialog dialog);
    }

    public interface DismissCallback {
        void onDismiss();
    }

    private ConfirmDialogHelper() {
    }

    public static AlertDialog show(Context context, boolean cancelable, String title, String message,
            String negativeText, String positiveText, final CancelCallback cancelCallback,
            final DialogCallback confirmCallback, final DismissCallback dismissCallback) {
        // The dialog is created before its buttons are set so each click listener can hand the
        // dialog itself, not the DialogInterface, to its callback.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .create();
        // With a null callback the button only closes the dialog, because AlertDialog dismisses
        // itself after a button click.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (cancelCallback != null) {
                    cancelCallback.onAction(dialog);
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (confirmCallback != null) {
                    confirmCallback.onConfirm(dialog);
                }
            }
        });
        // The dismiss callback runs on every dismissal: after either button, on back or an outside
        // touch when cancelable, and when the caller dismisses it.
        if (dismissCallback != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    dismissCallback.onDismiss();
                }
            });
        }
        // Shown before it is returned, so the caller can keep it and dismiss it later.
        dialog.show();
        return dialog;
    }

    /** Asks to confirm the message, with the platform's Cancel and OK buttons. */
    public static AlertDialog show(Activity activity, CancelCallback cancelCallback, DialogCallback confirmCallback,
            String message) {
        // A null title gives a dialog with no title row.
        return show(activity, true, null, message, activity.getString(android.R.string.cancel),
                activity.getString(android.R.string.ok), cancelCallback, confirmCallback, null);
    }

    /**
     * Same as the short show method, and so is showConfirmDialog below.
     */
    public static AlertDialog showDialog(Activity activity, CancelCallback cancelCallback,
            DialogCallback confirmCallback, String message) {
        return show(activity, cancelCallback, confirmCallback, message);
    }

    public static AlertDialog showConfirmDialog(Activity activity, CancelCallback cancelCallback,
            DialogCallback confirmCallback, String message) {
        return show(activity, cancelCallback, confirmCallback, message);
    }
}
