/*
 * Wraps an AlertDialog around an inflated SignatureView pad. Confirming saves the drawing as a PNG
 * in the app's private "signatures" directory and passes the dialog, bitmap and path to the
 * SignatureListener. The negative button is rewired when the dialog is shown, so it only clears
 * the pad and does not close the dialog. Dismissing by any route also clears the pad. Showing
 * sizes the window to the screen width and makes the pad half as tall as it is wide.
 */
package com.ralrerix.android.ui.view.transaction;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import app.data.FileUtils;
import app.logging.AppLog;

import com.ralrerix.android.ui.view.SignatureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.ralrerix.android.R;

public class SignatureDialog implements DialogInterface.OnClickListener {
    private Context             context;
    private AlertDialog         dialog;
    private SignatureView       signatureView;
    private boolean             guideLineShown;
    private SignatureListener   listener;

    public SignatureDialog(Context context) {
        this.context = context;

        buildDialog();
    }

    /**
     * A null bitmap still reaches the listener, with a null path. If writing the file throws, the
     * error is logged, the listener is not called and the pad is not cleared.
     */
    private void saveSignature() {
        Bitmap bitmap = signatureView.getSignatureBitmap();
        String filePath = null;

        try {
            if (bitmap != null) {
                filePath = saveBitmap(bitmap);
            }
            if (listener != null) {
                listener.onSignatureSaved(dialog, bitmap, filePath);
            }
            signatureView.clear();
        } catch (IOException e) {
            AppLog.ignore(e);
        }

    }

    private Context getContext() {
        return context;
    }

    private void buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater factory = LayoutInflater.from(getContext());
        // This local holds the whole inflated layout given to the builder; the field keeps only
        // the SignatureView inside it.
        final View signatureView = factory.inflate(R.layout.signatureDialog, null);
        this.signatureView = (SignatureView) signatureView.findViewById(R.id.signatureView);

        this.signatureView.setShowGuideLine(true);
        builder.setView(signatureView);

        // Both buttons route to onClick here, but onShow later replaces the negative button's view
        // listener.
        builder.setPositiveButton(R.string.signatureConfirm, this);
        builder.setNegativeButton(R.string.signatureCancel, this);
        builder.setCancelable(true);

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            public void onShow(DialogInterface dialog) {
            	// Buttons exist only after the dialog is shown, so the rewiring happens here.
            	// Replacing the click listener stops the negative button from dismissing the
            	// dialog.
            	SignatureDialog.this.dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SignatureDialog.this.clearSignature();
					}
				});
                resizeDialog();
            }
        });
        // Covers confirm, cancel and outside touches, so the next show starts with an empty pad.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                clearSignature();
            }
        });
    }
    /**
     * Digits are not pattern letters, so the millisecond count is copied into the name as literal
     * text. Two saves in the same second therefore get different file names.
     */
    @SuppressLint("SimpleDateFormat")
    private String saveBitmap(Bitmap bitmap) throws IOException {
        long millis = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_" + millis);
        Date date = new Date(millis);
        String filename = formatter.format(date) + ".png";

        File path = getContext().getDir("signatures", Context.MODE_PRIVATE);
        File file = FileUtils.buildFilePath(path.getAbsolutePath(), filename);
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
        
        // Builds the same absolute path as the file written above and returns it to the listener.
        return path.getAbsolutePath() + File.separator + filename;
    }
    
    public void clearSignature() {
        signatureView.clear();
    }
    
    public boolean isShowing(){
    	return dialog.isShowing();
    }

    /**
     * The width is 92% of the screen in portrait and 50% in landscape, and the pad height is half
     * of that. A 1080-pixel portrait screen gives a 993-pixel window and a 496-pixel pad.
     */
    public void resizeDialog() {
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        float multiplier = 0.92f;

        int orientation = getContext().getResources().getConfiguration().orientation;

        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            multiplier = 0.5f;
        }

        int newWidth = (int) (multiplier * screenWidth);
        int newHeight = newWidth / 2;

        // Mutates the pad's existing layout params, so it is applied at the next layout pass.
        signatureView.getLayoutParams().height = newHeight;

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = newWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
    }

    public void setListener(SignatureListener listener) {
        this.listener = listener;
    }

    public void setGuideLine(boolean guideLine) {
        this.guideLineShown = guideLine;
        signatureView.setShowGuideLine(this.guideLineShown);
        signatureView.invalidate();
    }

    /**
     * Button colors can be set only after show, because getButton returns nothing before the
     * dialog is created.
     */
    public void show() {
        dialog.show();

        dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(getContext().getResources().getColor(R.color.dialogButtonText));
        dialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(getContext().getResources().getColor(R.color.dialogButtonText));
    }

    /**
     * DialogInterface.OnClickListener
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case Dialog.BUTTON_POSITIVE:
            saveSignature();
            break;
        case Dialog.BUTTON_NEGATIVE:
            clearSignature();
            break;
        }

    }

    /**
     * Signature delegate listener
     */
    public static interface SignatureListener {
        /**
         * bitmap may be null, and filePath is null whenever no bitmap was saved.
         */
        void onSignatureSaved(Dialog dialog, Bitmap signatureBitmap, String filePath);
    }
}
