/*
 * Builds a two-button confirmation dialog from resource ids stored in its arguments. It reports
 * the pressed button, together with a caller-chosen type number, to a ConfirmListener. Create it
 * with newInstance so onCreateDialog finds its arguments. Call setListener before any button can
 * be pressed, since the click handlers call the listener without checking for null.
 */
package app.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public final class ConfirmDialogFragment extends DialogFragment {
    /**
     * Held only in this field, not in the arguments bundle.
     */
    private ConfirmListener listener;

    static ConfirmListener getListener(ConfirmDialogFragment fragment) {
        return fragment.listener;
    }

    /**
     * All five values are ints. The first four are string resource ids, and type is passed back
     * unchanged so one listener can tell several dialogs apart.
     */
    public static ConfirmDialogFragment newInstance(int title, int message, int positive,
                                                     int negative, int type) {
        ConfirmDialogFragment frag = new ConfirmDialogFragment();
        Bundle params = new Bundle();
        params.putInt("title", title);
        params.putInt("msg", message);
        params.putInt("positiveBtn", positive);
        params.putInt("negativeBtn", negative);
        params.putInt("type", type);
        frag.setArguments(params);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt("title");
        int message = getArguments().getInt("msg");
        int positive = getArguments().getInt("positiveBtn");
        int negative = getArguments().getInt("negativeBtn");
        // Final so that both click handlers can capture it.
        final int type = getArguments().getInt("type");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is read at click time, so one set after the dialog was
                        // built is still used.
                        getListener(ConfirmDialogFragment.this).onPositive(type);
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener(ConfirmDialogFragment.this).onNegative(type);
                    }
                });

        return builder.create();
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public interface ConfirmListener {
        void onPositive(int type);
        void onNegative(int type);
    }
}
