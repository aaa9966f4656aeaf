/*
 * Shows a dialog with a fixed title, the text given through setMessage, and positive and negative
 * buttons. Each press is passed to an optional ResultListener. The message and the listener live
 * only in fields, not in the fragment arguments, so set them before the dialog is created.
 */
package app.auth;

import com.ralrerix.android.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;


public class MessageDialogFragment extends DialogFragment {
    private ResultListener listener;
    /**
     * Read once, in onCreateDialog.
     */
    private String message;

    static ResultListener getListener(MessageDialogFragment fragment) {
        return fragment.listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.messageDialogTitle))
                .setMessage(message)
                .setPositiveButton(getActivity().getString(R.string.messageDialogPositive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is looked up at click time and may be null, in which case
                        // the press only closes the dialog.
                        ResultListener current = getListener(MessageDialogFragment.this);
                        if (current != null) {
                            current.onPositive();
                        }
                    }
                })
                .setNegativeButton(getActivity().getString(R.string.messageDialogNegative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same null check as the positive button, so either button works with no
                        // listener set.
                        ResultListener current = getListener(MessageDialogFragment.this);
                        if (current != null) {
                            current.onNegative();
                        }
                    }
                });
        return builder.create();
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public interface ResultListener {
        void onPositive();
        void onNegative();
    }
}
