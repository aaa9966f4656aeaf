// Stand-in for the app's fork of the ZXing barcode scanner activity (camera preview and decoding,
// not served as a package). It has no camera: it keeps the members the app calls and delivers
// results, so barcodes can come in through handleDecode or the app's typed entry.
package com.google.zxing.client.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;

import org.json.JSONException;

public abstract class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    /** Whether a beep sounds for each decoded barcode. */
    protected boolean playBeep = true;

    /** Top margin of the preview surface below the screen's top. */
    public int getSurfaceMarginTop() {
        return 0;
    }

    /**
     * Handles a barcode's text; returns whether the activity finished with it.
     */
    protected abstract boolean handleBarcode(String result, boolean fromScannedList);

    /** A decoded camera frame: its text goes to handleBarcode. */
    public boolean handleDecode(Result rawResult, Bitmap barcode) {
        return rawResult != null && handleBarcode(rawResult.getText(), false);
    }

    /** Sets the result returned to the caller: the barcode text (or JSON array) under "res". */
    protected void setResult(String result) {
        Intent data = new Intent();
        data.putExtra("res", result);
        setResult(RESULT_OK, data);
    }

    protected void finishWithSuccess(String result) {
        setResult(result);
        finish();
    }

    protected void reportError(JSONException e) {
        Log.e("CaptureActivity", "Invalid barcode data", e);
    }

    /** Hides the multi-element selection buttons that the scanner layout may carry. */
    protected void hideMultiElementSelectionButtons() {
    }

    /**
     * Empty in this stub, so no camera starts, while ZXing's CaptureActivity opens the camera once
     * the surface is created.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
