// Stand-in for the ZXing fork's camera manager (the device camera): keeps the flash, preview and
// orientation state the app sets, with no camera behind it.
package com.google.zxing.client.android.camera;

import android.app.Activity;
import android.view.View;

public class CameraManager {
    private static final CameraManager instance = new CameraManager();
    private static boolean portrait;
    private boolean flashOn;
    private View previewView;

    public static CameraManager get() {
        return instance;
    }

    public void toggleFlashLight(boolean on) {
        // Only stores the flag, while ZXing's camera manager switches the device torch.
        flashOn = on;
    }

    public void setPreviewView(View view) {
        previewView = view;
    }

    public static void setCameraDisplayOrientation(Activity activity) {
        portrait = activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    }

    public static void SetOrientation(boolean isPortrait) {
        portrait = isPortrait;
    }
}
