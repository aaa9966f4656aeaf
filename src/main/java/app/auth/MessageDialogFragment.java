package app.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.resources.ResourceIds2;

/**
 * Yes/no dialog with free-text message; title and button labels come from resources.
 */
public class MessageDialogFragment extends DialogFragment {
    private ResultListener listener;
    /**
     * Message and listener are plain fields, not arguments, so a recreated instance has neither
     * until the setters run again.
     */
    private String message;

    static ResultListener getListener(MessageDialogFragment fragment) {
        return fragment.listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(U());
        builder.setTitle(U().getResources().getString(ResourceIds2.messageDialogTitle))
                .setMessage(message)
                .setPositiveButton(U().getString(ResourceIds2.messageDialogPositive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is looked up when clicked, so it may be set after the
                        // dialog is built.
                        getListener(MessageDialogFragment.this).onPositive();
                    }
                })
                .setNegativeButton(U().getString(ResourceIds2.messageDialogNegative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener(MessageDialogFragment.this).onNegative();
                    }
                });
        return builder.create();
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void setMessage2(String message) {
        this.message = message;
    }

    public interface ResultListener {
        void onPositive();
        void onNegative();
    }
}
