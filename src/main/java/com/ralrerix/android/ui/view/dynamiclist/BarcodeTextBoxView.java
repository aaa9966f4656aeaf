/*
 * Adds a barcode button to the text box prompt's header so the value can be filled from a camera
 * scan. A click checks the camera restriction first, then asks for the camera permission, and
 * starts BarcodeCaptureActivity for a result only once permission is granted. When hosted by
 * DocumentViewerActivity, the view registers itself as that activity's result handler, so the
 * scanned text returns through handleIntent and is committed like typed input. Focusing the editor
 * later reloads the text from the data item's controller.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import app.data.PermissionHelper;
import app.data.RestrictedAction;
import com.ralrerix.android.R;

import toast.ToastMaker;
import dialog.ConfirmDialogHelper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.BarcodeCaptureActivity;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.MstrBaseActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DynamicListController;
import com.ralrerix.android.ui.controller.TextInputController;
import com.ralrerix.android.ui.view.transaction.IntentHandler;

/**
 * BarcodeTextBoxView represents a instance of Barcode prompt.
 *
 * @see DynamicTextBoxView
 */
public class BarcodeTextBoxView extends DynamicTextBoxView implements IntentHandler {

    /**
     * Contains the barcode specific widgets on the header
     */
    private View barcodeHeader;

    /**
     * Supplies the camera-enabled flag read by isCameraAvailable.
     */
    private DynamicListController controller;


    /**
     * Instantiate the view with the context...
     *
     * @param context The current context
     */
    public BarcodeTextBoxView(Context context, DynamicListController controller) {
        super(context);
        this.controller = controller;
    }

    /**
     * True only when the tablet layout is in use and the controller reports the camera as enabled;
     * a phone layout gives false whatever the controller says.
     */
    private boolean isCameraAvailable() {
        boolean isTabletLayout = Commander.isTabletLayout();
        boolean result = isTabletLayout && controller.isCameraEnabled();
        return result;
    }

    /**
     * Starts the capture screen with request code 16, passing the data item's title under the
     * "tittle" extra; the context must be an Activity, or the last cast throws ClassCastException.
     */
    private void launchBarcodeCapture() {
        Intent intent = new Intent(getContext(), BarcodeCaptureActivity.class);
        intent.putExtra("tittle", getDataItem().getTitle());
        Context ctx = getContext();

        // set the barcodeTextBoxView instance to docViewer so that it can communicate the barcode captured from BarcodeCaptureActivity.
        if (ctx instanceof DocumentViewerActivity) {
            ((DocumentViewerActivity) ctx).setResultHandler(this);
        }

        ((Activity) ctx).startActivityForResult(intent, 16);
    }

    /**
     * After the base focusing, the edit box is overwritten with the controller's value and
     * revalidated, so a committed scan is what the user sees; the local controller shadows the
     * field of the same name.
     */
    @Override
    public void focusEditor(boolean focus, Activity activity) {
        super.focusEditor(focus, activity);
        if (editText != null) {
            TextInputController controller = (TextInputController) getDataItem().getController();
            if (controller != null) {
                editText.setText(controller.getValue());
                validateInput();
            }
        }
    }

    @Override
    protected View inflateHeader() {
        if (barcodeHeader == null) {
            // Inflate and cache.
            barcodeHeader = ((Activity) getContext()).getLayoutInflater().inflate(
                    R.layout.barcodeHeader, this, false);
        }
        return barcodeHeader;
    }

    @Override
    public void bind() {
        // The base bind runs first so the edit box is found, validated and given its listeners
        // before the button is wired.
        super.bind();

        ImageView barcodeImageView = (ImageView) findViewById(R.id.barcodeButton);
        if (barcodeImageView != null) {
            barcodeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The app restriction is checked before any permission request, so when camera
                    // access is disallowed only a short toast appears and no system permission
                    // dialog is shown.
                    if (! MstrApplication.getInstance().getRestrictions().isAllowed(
                            RestrictedAction.CameraAccess)) {
                        ToastMaker.makeText(getContext(),
                                        R.string.cameraAccessDenied,
                                        Toast.LENGTH_SHORT).show();
                        return;
                    }

                    PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            startBarcodeScan(BarcodeTextBoxView.this);
                        }

                        @Override
                        public void onPermissionDenied() {
                            // Confirming this dialog opens the app's system settings, where the
                            // permission can be granted by hand.
                            ConfirmDialogHelper.showDialog((Activity) getContext(), null, new ConfirmDialogHelper.DialogCallback() {
                                @Override
                                public void onConfirm(AlertDialog dialog) {
                                    PermissionHelper.openAppSettings((Activity)getContext());
                                }
                            }, getResources().getString(R.string.cameraPermissionDenied));
                        }
                    };

                    // Lets a base activity route the permission result back to this callback;
                    // other activities do not get it this way.
                    if (getContext() instanceof MstrBaseActivity) {
                        ((MstrBaseActivity) getContext()).setPermissionGrantListener(callback);
                    }

                    PermissionHelper.requestPermission((Activity) getContext(), Manifest.permission.CAMERA, 100, callback);
                }
            });

            Resources resources = getResources();
            // The button's touch area is widened to at least the minimum touch width and kept
            // within the parent, since mirror is true.
            int touchAreaWidth = resources.getDimensionPixelSize(R.dimen.minTouchWidth);

            expandTouchArea(barcodeImageView, touchAreaWidth, true);
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Hide the barcode icon on tablet layouts with the camera enabled when the resource flag is set.
        if (isCameraAvailable() && getContext().getResources().getBoolean(R.bool.hideBarcodeButton)) {
            // With the button gone, the header's right padding is set to its left padding.
            findViewById(R.id.barcodeButton).setVisibility(View.GONE);
            barcodeHeader.setPadding(barcodeHeader.getPaddingLeft(), barcodeHeader.getPaddingTop(),
                    barcodeHeader.getPaddingLeft(), barcodeHeader.getPaddingBottom());
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        // A result without an intent or extras commits nothing; otherwise the scanned text is read
        // from the "res" extra.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        String barcode = intent.getExtras().getString("res");
        commitValue(barcode);
    }

    /**
     * Called from the permission callback once the camera permission is granted.
     */
    static void startBarcodeScan(BarcodeTextBoxView view){
        view.launchBarcodeCapture();
    }
}
