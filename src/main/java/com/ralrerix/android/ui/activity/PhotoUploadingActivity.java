/*
 * An activity that gets one photo from the camera or the gallery, optionally passes it through an
 * external crop activity, shows a preview, and writes a scaled JPEG into app-private storage whose
 * path and description go back to the caller. onCreate reads the options from the JSON "params"
 * extra, then either asks straight away for camera permission or shows a source dialog. The
 * permission callback launches the source with request code 1 (camera) or 2 (gallery).
 * onActivityResult then either starts a crop (code 3) or decodes, rotates and encodes the image.
 * OK or Done puts "imagePath" and "imageDesc" on the launching intent, returns it as the result,
 * optionally saves the camera photo to the gallery, and finishes. The fixed-name camera and crop
 * temp files are removed on OK, cancel and errors, while the returned image file is kept.
 */
package com.ralrerix.android.ui.activity;

import app.data.PermissionHelper;
import app.data.FileUtils;
import app.data.IntentUtils;
import app.data.JsonUtils;
import app.data.RestrictedAction;

import dialog.ConfirmDialogHelper;

import androidx.exifinterface.media.ExifInterface;

import app.logging.AppLog;

import com.ralrerix.android.R;

import toast.ToastMaker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.PhotoUploader)
public class PhotoUploadingActivity extends MstrBaseActivity
{
    private ImageView imageView;

    private EditText descriptionInput;

    private Button okButton;

    private Button cancelButton;

    /**
     * 0 means no source chosen yet, 1 camera, 2 gallery. It is saved across recreation so a
     * restored activity does not reopen the dialog, and saveAndFinishIfAllowed offers gallery
     * saving only when it is 1.
     */
    private int requestCode = 0;

    /**
     * Taken from the "theme" param; 0 selects the darker text colours in onCreate, and any other
     * value selects the lighter ones.
     */
    private int theme = 0;

    /**
     * When the "defaultcamera" param is 1, the capture intent asks for the front-facing camera.
     */
    private int defaultCamera = 0;

    /**
     * With 1 the dialog is skipped and the camera is requested directly, and a cancelled or failed
     * source result finishes the activity instead of reopening the dialog.
     */
    private int allowChoose = 0;

    /**
     * 0 small, 1 medium, 2 half size. The default 3 matches no case in needsScaling, so images
     * keep their size unless the params set another value.
     */
    private int imageSize = 3;

    /**
     * Mapped by getJpegQuality: 0 gives 10, 1 gives 50, and anything else gives 100. The default 1
     * therefore encodes at 50.
     */
    private int imageQuality = 1;

    /**
     * Timestamped JPEG written in onActivityResult; its absolute path is the result handed back,
     * so deleteTempFiles does not touch it.
     */
    private File imageFile;

    /**
     * Fixed-path file the camera app writes into; it is reassigned each time getCameraFile runs.
     */
    private File cameraFile;

    /**
     * Fixed-path file the crop activity writes into; it is reassigned each time getCropFile runs.
     */
    private File cropFile;

    private JSONObject paramsJson;

    private MstrApplication application;

    private View previewLayout;

    /**
     * Set to false just before a source is launched and back to true once a result has been
     * processed.
     */
    private boolean resultPending = true;

    /**
     * Built first in onCreate because getTempFile and the result handling report I/O errors
     * through it.
     */
    private ErrorDialogHelper uploadStatusReporter;

    /**
     * The scaled bitmap encoded into imageFile; saveImageToGallery encodes it again for the
     * gallery entry.
     */
    private Bitmap capturedBitmap = null;

    @Override
    protected boolean shouldShowOfflineIndicator()
    {
        // Returning false keeps the base activity's offline indicator off for this screen.
        return false;
    }

    /**
     * EXTRA_OUTPUT makes the camera app write the full image into the temp file, not return it in
     * the intent. The file is exposed as a FileProvider content URI whose authority is the package
     * name, so the manifest provider must declare that authority. The result arrives in
     * onActivityResult under the given code, which is 1 here.
     */
    private void launchCamera(int requestCode)
    {
        Intent cameraIntent = new Intent();
        cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

        Uri uri = FileProvider.getUriForFile(
                this,
                getPackageName(),
                getCameraFile());
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // Only the "defaultcamera" param value 1 adds this extra; a camera app is free to ignore
        // it.
        if(this.defaultCamera == 1)
        {
            cameraIntent.putExtra("android.intent.extras.CAMERA_FACING",
                    Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        IntentUtils.tryStartActivityForResult(this, cameraIntent, requestCode);
    }

    /**
     * On API 34 and above the system document picker is used, and below that ACTION_PICK; both are
     * limited to image MIME types. The selected URI is read back in onActivityResult as request 2.
     */
    private void pickImage(int requestCode)
    {
        Intent galleryIntent = new Intent();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            galleryIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        }else{
            galleryIntent.setAction(Intent.ACTION_PICK);
        }
        galleryIntent.setType("image/*");

        IntentUtils.tryStartActivityForResult(this, galleryIntent, requestCode);
    }

    /**
     * Each file is deleted only if it was created during this session; imageFile is left alone
     * because the caller receives its path.
     */
    private void deleteTempFiles()
    {
        if(cameraFile != null)
        {
            FileUtils.deleteFile(cameraFile);
        }
        if(cropFile != null)
        {
            FileUtils.deleteFile(cropFile);
        }
    }

    /**
     * Tries to start an external crop activity on the image, returning true once it has been
     * launched and false when no activity matches or launching throws. On false the caller uses
     * the image uncropped. The crop output goes to the crop temp file through a FileProvider URI,
     * and the result returns as request 3.
     */
    private boolean tryLaunchCrop(Uri imageUri)
    {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setType("image/*");
        ResolveInfo preferredApp = getPackageManager().resolveActivity(cropIntent, 0);
        List<ResolveInfo> possibleActivities = getPackageManager().queryIntentActivities(cropIntent, 0);
        // The first match from queryIntentActivities replaces the resolveActivity choice, so a
        // crop app is picked even when no default is set.
        if(possibleActivities.size() > 0)
        {
            preferredApp = possibleActivities.get(0);
        }
        if(preferredApp != null)
        {
            cropIntent.setDataAndType(imageUri, "image/*");
            cropIntent.putExtra("scale", true);
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cropIntent.putExtra("return-data", false);
            Uri uri = FileProvider.getUriForFile(
                    this,
                    getPackageName(),
                    getCropFile());
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri); //target file, should already exist

            // The intent flags cover only the data URI, not the output URI in the extras, so read
            // and write access are granted to the chosen package explicitly for both URIs.
            this.getApplicationContext().grantUriPermission(
                    preferredApp.activityInfo.packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.getApplicationContext().grantUriPermission(
                    preferredApp.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.getApplicationContext().grantUriPermission(
                    preferredApp.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            cropIntent.putExtra("noFaceDetection", true);

            // Pinning the component makes the receiver the same package that was granted access
            // above.
            cropIntent.setComponent(new ComponentName(preferredApp.activityInfo.packageName,
                    preferredApp.activityInfo.name));
            try
            {
                // Code 3 selects the crop branch of onActivityResult.
                IntentUtils.tryStartActivityForResult(this, cropIntent, 3);
                return true;
            }
            catch(Exception e)
            {
                AppLog.ignore(e);
            }
        }
        return false;
    }

    /**
     * Source 1 requests CAMERA with code 100; source 2 requests READ_MEDIA_IMAGES on API 33 and
     * above, or READ_EXTERNAL_STORAGE below, with code 102; any other value returns at once. When
     * permission is granted, the source is launched using the source number as the request code.
     * When it is denied, a confirm dialog appears whose two actions both reopen the source dialog,
     * one of them after opening the app's settings.
     */
    private void requestImageSourcePermission(final int source)
    {
        if(source != 1 && source != 2)
        {
            return;
        }

        final boolean isCamera = source == 1;
        String permission;
        int requestPermissionCode;

        PermissionHelper.PermissionCallback cb = new PermissionHelper.PermissionCallback()
        {

            @Override
            public void onPermissionGranted()
            {
                // Cleared before launch; onActivityResult sets it back to true once the result is
                // handled.
                setResultPending(false);

                if(isCamera)
                {
                    // The source number doubles as the request code, so onActivityResult sees 1
                    // for camera and 2 for gallery.
                    launchCamera(source);
                } else
                {
                    pickImage(source);
                }
            }

            @Override
            public void onPermissionDenied()
            {
                String msg = getString(
                        isCamera ? R.string.cameraPermissionDenied : R.string.readImagesPermissionDenied);
                ConfirmDialogHelper.show(
                        PhotoUploadingActivity.this,
                        this::reopenSourceDialog,
                        this::openSettingsAndReopenSourceDialog,
                        msg
                );
            }

            private void reopenSourceDialog(AlertDialog dialog) {
                PhotoUploadingActivity.this.showSourceDialog();
            }
            private void openSettingsAndReopenSourceDialog(AlertDialog dialog) {
                PermissionHelper.openAppSettings(PhotoUploadingActivity.this);
                PhotoUploadingActivity.this.showSourceDialog();
            }
        };
        // The same callback is registered with the base activity and also passed to the permission
        // request.
        setPermissionGrantListener(cb);
        if(isCamera) {
            permission = Manifest.permission.CAMERA;
            requestPermissionCode = 100;
            PermissionHelper.requestPermission(this, permission, requestPermissionCode, cb);
        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Use the new permission for Android 13 and above
                permission = Manifest.permission.READ_MEDIA_IMAGES;
            } else {
                // Use the old permission for Android 12 and below
                permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            }
            requestPermissionCode = 102;
            PermissionHelper.requestPermission(this, permission, requestPermissionCode, cb);
        }
    }

    /**
     * Every call points cameraFile at the same name in the "uploading" directory and creates the
     * file if absent, so each capture reuses one file.
     */
    private File getCameraFile()
    {
        cameraFile = getTempFile("mstr_temp_camera.jpg");
        return cameraFile;
    }

    /**
     * Same pattern as getCameraFile, with a separate fixed name for the crop output.
     */
    private File getCropFile()
    {
        cropFile = getTempFile("mstr_temp_crop.jpg");
        return cropFile;
    }

    /**
     * Calls the StorageManager method getVolumePaths through reflection and returns its first
     * path; any failure of the call yields null. It is used only to find the volume whose free
     * space saveImageToGallery checks.
     */
    private String getStoragePath()
    {
        StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        String[] dirs;
        try
        {
            // getVolumePaths is looked up through reflection
            Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
            dirs = (String[]) getVolumePaths.invoke(storageManager);
        }
        catch(Exception e)
        {
            dirs = null;
            AppLog.ignore(e);
        }

        return dirs != null ? dirs[0] : null;
    }

    private long getAvailableBytes(final String targetDir)
    {
        StatFs stat = new StatFs(targetDir);
        // Both factors are long, so large volumes do not overflow. For example, 4096-byte blocks
        // times 1,000,000 free blocks gives 4,096,000,000, which is past the int range.
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    }

    /**
     * Called with the longer edge as width and the shorter as height. Size 2 always scales, size 0
     * scales past 320x240, size 1 scales past 640x480, and any other size never scales.
     */
    private static boolean needsScaling(int imageSize, int width, int height)
    {
        if(imageSize == 2)
        {
            return true;
        }
        if(imageSize == 0)
        {
            return width > 320 || height > 240;
        }
        if(imageSize == 1)
        {
            return width > 640 || height > 480;
        }
        return false;
    }

    /*
     * @Param imageSize
     * 0: Small
     * 1: Medium
     * 2: Maximum
     *
     * @Param width
     * input image width
     *
     * @Param height
     * input image height
     *
     * @Return int[] result :  [width, height]
     */
    public static int[] computeScaledSize(int imageSize, int width, int height)
    {
        // A square image counts as landscape; either choice gives the same edges.
        boolean portrait = width < height;

        int bigEdge = portrait ? height : width;
        int smallEdge = portrait ? width : height;

        // Thresholds are compared edge to edge regardless of orientation. For example, 300x400 at
        // size 0 has bigEdge 400 > 320, so it is scaled.
        if(!needsScaling(imageSize, bigEdge, smallEdge))
        {
            return new int[]{width, height};
        }

        // Always at least 1, because the longer edge is divided by the shorter.
        float sizeRatio = bigEdge * 1.0f / smallEdge;

        if(imageSize == 2)
        {
            /**
             * The "maximum" size is hard coded to half of the uploaded image's original size
             */
            return new int[]{width / 2, height / 2};
        } else if(imageSize == 1 || imageSize == 0)
        {
            int newBigEdge;
            int newSmallEdge;

            /**
             * For Android platforms to compute image size
             * @imageSize : 0 - Small
             *            : 1 - Medium
             * Algorithm:
             * 1. if the image aspect ratio is less than (4:3) ,
             *    then set the shorter edge to 240 for Small, 480 for Medium
             * 2. otherwise set the longer edge to 320 for Small, 640 for Medium
             */
            if(sizeRatio < 4.0f / 3)
            {
                // Example: 1000x800 at size 0 gives ratio 1.25, below 4:3, so the short edge
                // becomes 240 and the long edge (int)(240 * 1.25) = 300, giving 300x240.
                newSmallEdge = imageSize == 0 ? 240 : 480;
                newBigEdge = (int) (newSmallEdge * sizeRatio);
            } else
            {
                // Example: 1920x1080 at size 1 gives ratio about 1.778, so the long edge becomes
                // 640 and the short edge (int)(640 / 1.778) = 360. An exact 4:3 image has a float
                // ratio equal to 4.0f/3, so it also lands here, as 640x480.
                newBigEdge = imageSize == 0 ? 320 : 640;
                newSmallEdge = (int) (newBigEdge / sizeRatio);
            }
            // Maps the edges back to the original orientation, so a portrait 1080x1920 at size 1
            // becomes 360x640.
            return new int[]{portrait ? newSmallEdge : newBigEdge, portrait ? newBigEdge : newSmallEdge};
        }
        return new int[]{width, height};
    }

    private Bitmap scaleBitmap(Bitmap bmp)
    {
        // Uses the imageSize read from the params, so onCreate must have parsed them before any
        // result is encoded.
        int[] size = computeScaledSize(imageSize, bmp.getWidth(), bmp.getHeight());
        if(size[0] == bmp.getWidth() && size[1] == bmp.getHeight())
        {
            // Returns the same instance when no resize is needed, which avoids a copy.
            return bmp;
        } else
        {
            return Bitmap.createScaledBitmap(bmp, size[0], size[1], true);
        }
    }

    private int getJpegQuality()
    {
        switch(imageQuality)
        {
            case 0:
                return 10;
            case 1:
                return 50;
            case 2:
                return 100;
            default:
                return 100;
        }
    }

    /**
     * Reads the EXIF orientation tag from the content stream and converts it to the clockwise
     * angle that postRotate needs: 6 gives 90, 3 gives 180 and 8 gives 270. A missing tag defaults
     * to 1, and any other value, including the mirrored ones, yields 0. An I/O failure is logged
     * and also yields 0.
     */
    private int readExifRotation(ContentResolver cr, Uri uri)
    {
        ExifInterface exif = null;
        try
        {
            InputStream input = cr.openInputStream(uri);
            exif = new ExifInterface(input);
            input.close();
        }
        catch(IOException e)
        {
            Log.e("PhotoUploadingActivity", "parse exit error " + e.getMessage());
        }

        if(exif == null)
        {
            return 0;
        }

        int orientation = exif.getAttributeInt("Orientation", 1);

        if(orientation == 6)
        {
            return 90;
        }

        if(orientation == 3)
        {
            return 180;
        }

        if(orientation == 8)
        {
            return 270;
        }
        return 0;
    }

    /**
     * Downscales only for display, keeping the aspect ratio and never enlarging. When image and
     * display orientation differ, the display dimensions are swapped, so the image is fitted as if
     * the screen were rotated. Example: display 1080x2400, image 4000x3000. needResample is true,
     * so the limits are 2400x1080. 3000/1080 exceeds 4000/2400, so the result is 4000*1080/3000 =
     * 1440 by 1080. A square image counts as both orientations and is never swapped.
     */
    private Bitmap fitBitmapToScreen(Bitmap bitmap)
    {
        if(bitmap == null)
        {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Point realSize = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(realSize);

        boolean isPortraitImage =
                width
                        <=
                        height;

        boolean isPortraitDisplay =
                realSize.x
                        <=
                        realSize.y;

        boolean isLandscapeImage =
                width
                        >=
                        height;

        boolean isLandscapeDisplay =
                realSize.x
                        >=
                        realSize.y;
        boolean needResample =
                !((isPortraitImage && isPortraitDisplay) || (isLandscapeImage && isLandscapeDisplay));

        if(needResample)
        {
            int displayWidth = realSize.y;
            int displayHeight = realSize.x;
            if(width > displayWidth || height > displayHeight)
            {
                // The edge that overshoots its limit by the larger factor is pinned to that limit,
                // and the other edge is derived by multiplying before dividing, so integer
                // truncation stays small.
                if(width * 1f / displayWidth > height * 1f / displayHeight)
                {
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                            displayWidth,
                            height * displayWidth / width, true);
                } else
                {
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                            width * displayHeight / height,
                            displayHeight, true);
                }
            }
        } else
        {
            int displayWidth = realSize.x;
            int displayHeight = realSize.y;
            if(width > displayWidth || height > displayHeight)
            {
                if(width * 1f / displayWidth > height * 1f / displayHeight)
                {
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                            displayWidth,
                            height * displayWidth / width, true);
                } else
                {
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                            width * displayHeight / height,
                            displayHeight, true);
                }
            }
        }

        return bitmap;
    }

    /**
     * Files live in the "uploading" subdirectory of internal app storage, and both the directory
     * and an empty file are created when absent. If creating the file fails, the temp files are
     * deleted and the error is shown, but the File object is still returned.
     */
    private File getTempFile(String fileName)
    {
        File cacheDir = new File(getFilesDir(), "uploading");
        if(!cacheDir.exists())
        {
            cacheDir.mkdirs();
        }

        File file = new File(cacheDir, fileName);
        try
        {
            if(!file.exists())
            {
                FileUtils.createFile(file);
            }
        }
        catch(IOException e)
        {
            deleteTempFiles();
            uploadStatusReporter.showError(e);
        }

        return file;
    }

    private File createImageFile()
    {
        // Names have one-second resolution, so two images made in the same second share a file,
        // which the later write overwrites.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

        String name = "image_" + format.format(new Date()) + ".jpg";
        imageFile = getTempFile(name);
        return imageFile;
    }

    /**
     * Copies capturedBitmap into the shared image collection. It returns early, with a warning,
     * when no volume path is found, when there is no bitmap, or when imageFile is at least as
     * large as the free space on the first volume. It then inserts a MediaStore row with name,
     * description and MIME type, and writes the bitmap into it at the same JPEG quality. Any
     * exception is logged as a warning. imageFile must already be set, which the OK handlers
     * ensure.
     */
    private void saveImageToGallery() {
        String externalStorageDirectory = getStoragePath();
        if(externalStorageDirectory == null)
        {
            AppLog.warnTagged("PhotoUploadingActivity","Can not find external storage!") ;
            return;
        }

        if(capturedBitmap == null)
        {
            AppLog.warnTagged("PhotoUploadingActivity","The image to be saved is empty");
            return;
        }

        // The size of the upload JPEG serves as the estimate for the new gallery entry, since both
        // use the same bitmap and quality.
        if(imageFile.length() >= getAvailableBytes(externalStorageDirectory))
        {
            AppLog.warnTagged("PhotoUploadingActivity","No enough storage!");
            return;
        }

        try
        {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.TITLE, imageFile.getName());
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageFile.getName());
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, descriptionInput.getText().toString());
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/JPEG");
            Uri urlResource = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (urlResource != null) {
                try (OutputStream output = resolver.openOutputStream(urlResource)) {
                    if (output != null) {
                        int quality = getJpegQuality();
                        capturedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
                        output.flush();
                    }
                }
            }
            AppLog.infoTagged("PhotoUploadingActivity","Saving photo to gallery succeeded!");
        }
        catch(Exception e)
        {
            AppLog.warnTagged("PhotoUploadingActivity","Saving photo to gallery failed!");
        }
    }
    private void setResultPending(boolean resultPending)
    {
        this.resultPending = resultPending;
    }

    /**
     * Option 0 maps to source 1 (camera) and option 1 to source 2 (gallery). Camera needs the
     * CameraAccess restriction allowed, and gallery needs DisablePreventDataLeakage allowed. A
     * refusal shows a toast and finishes without an explicit result, which leaves the activity's
     * default cancelled result. Dismissing the dialog cancels and finishes.
     */
    private void showSourceDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final String[] options = {getString(R.string.takePhoto), getString(R.string.chooseFromGallery)};
        alertDialogBuilder.setTitle(R.string.photoSourceTitle);
        alertDialogBuilder.setItems(options, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(which == 0)
                {
                    requestCode = 1; // take a photo
                } else
                {
                    requestCode = 2; // choose file from gallery
                }
                boolean deny = false;
                if(requestCode == 1)
                {
                    if(!MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.CameraAccess))
                    {
                        ToastMaker.makeText(PhotoUploadingActivity.this, R.string.cameraAccessNotAllowed,
                                Toast.LENGTH_SHORT).show();
                        deny = true;
                    }
                } else if(requestCode == 2)
                {
                    if(!MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.DisablePreventDataLeakage))
                    {
                        ToastMaker.makeText(PhotoUploadingActivity.this, R.string.galleryAccessNotAllowed,
                                Toast.LENGTH_SHORT).show();
                        deny = true;
                    }
                }

                if(deny)
                {
                    PhotoUploadingActivity.this.finish();
                    return;
                }

                requestImageSourcePermission(requestCode);
            }
        });

        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                PhotoUploadingActivity.this.setResult(RESULT_CANCELED);
                PhotoUploadingActivity.this.finish();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Requests 1 and 2 take the URI of the camera file or the picked item and first try to start a
     * crop. If the crop starts, this call ends with no preview and the work continues when request
     * 3 returns. Otherwise the image is decoded, rotated by its EXIF angle and kept full-size as
     * the upload source, while a screen-fitted copy becomes the preview. Request 3 decodes the
     * crop file directly and applies no EXIF rotation. A non-OK result reopens the dialog when
     * allowChoose is 0; otherwise it cleans up and cancels.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if(resultCode == Activity.RESULT_OK)
        {
            try
            {
                Uri returnedImageUri = null;
                Bitmap preview = null;
                Bitmap uploadSource = null;

                if(requestCode == 1)
                {
                    // return from camera
                    if(cameraFile != null)
                    {
                        returnedImageUri = IntentUtils.getFileUri(cameraFile);
                    }
                } else if(requestCode == 2)
                {
                    // return from gallery
                    returnedImageUri = imageReturnedIntent.getData();
                } else if(requestCode == 3)
                {
                    // return from image crop
                    if(cropFile != null)
                    {
                        returnedImageUri = IntentUtils.getFileUri(cropFile);
                        preview = MediaStore.Images.Media.getBitmap(getContentResolver(),
                                returnedImageUri);
                    }
                    // Once a result comes back, the result is marked pending again; onPermissionGranted
                    // cleared this flag before launching the source.
                    setResultPending(true);
                }

                // Also reached when requestCode is 1 or 3 but the matching temp file field is
                // null.
                if(returnedImageUri == null)
                {
                    uploadStatusReporter.showErrorMessage("upload photo error");
                    return;
                }

                // Because of the short-circuit, the crop result (code 3) never starts another
                // crop.
                if(requestCode != 3 && !tryLaunchCrop(returnedImageUri))
                {
                    preview = MediaStore.Images.Media.getBitmap(getContentResolver(),
                            returnedImageUri);
                    if(preview != null)
                    {
                        int degree = readExifRotation(getContentResolver(), returnedImageUri);
                        if(degree != 0)
                        {
                            AppLog.debug("The captured image has a rotation degree " + degree);

                            Matrix matrix = new Matrix();
                            matrix.postRotate(degree);
                            preview = Bitmap.createBitmap(preview, 0, 0,
                                    preview.getWidth(), preview.getHeight(), matrix, true);
                        }
                        uploadSource = preview;
                        preview = fitBitmapToScreen(preview);
                    }
                    setResultPending(true);
                }

                if(preview != null)
                {
                    previewLayout.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(preview);

                    // The upload file is encoded only when a preview exists, so a started crop
                    // writes nothing until request 3 returns.
                    FileOutputStream output = new FileOutputStream(createImageFile());
                    // A cropped result has no separate upload source, so the crop bitmap itself is
                    // scaled; an uncropped image is scaled from the full rotated bitmap, not the
                    // screen-sized preview.
                    capturedBitmap = scaleBitmap(uploadSource != null ? uploadSource : preview);
                    int quality = getJpegQuality();
                    capturedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
                    output.close();
                }
            }
            catch(IOException ex)
            {
                deleteTempFiles();
                uploadStatusReporter.showError(ex);
            }
        } else
        {
            setResultPending(true);

            if(allowChoose == 0)
            {
                previewLayout.setVisibility(View.INVISIBLE);

                // Resetting to 0 marks that no source is chosen, which is also the state onCreate
                // checks after recreation.
                requestCode = 0;   // open dialog to choose
                showSourceDialog();
            } else
            {
                deleteTempFiles();
                // Finish this activity
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The error reporter must exist before anything that can create temp files.
        super.onCreate(savedInstanceState);

        uploadStatusReporter = new ErrorDialogHelper(this, "Photo Uploading");
        application = MstrApplication.getInstance();

        setContentView(R.layout.photoUploadingLayout);

        imageView = (ImageView) findViewById(R.id.photoImage);
        descriptionInput = (EditText) findViewById(R.id.photoDescription);
        okButton = (Button) findViewById(R.id.photoOkButton);
        cancelButton = (Button) findViewById(R.id.photoCancelButton);
        previewLayout = findViewById(R.id.photoPreviewLayout);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only when an image file was written does this fill the launching intent with the
                // path and description, return it as RESULT_OK, and hand finishing to
                // saveAndFinishIfAllowed. The temp files are deleted either way; with no image the
                // screen stays open.
                String imagePath = null;
                if(imageFile != null)
                {
                    imagePath = imageFile.getAbsolutePath();
                }

                if(imagePath != null)
                {
                    PhotoUploadingActivity.this.getIntent().putExtra("imagePath",
                            imagePath);
                    PhotoUploadingActivity.this.getIntent().putExtra("imageDesc",
                            descriptionInput.getText().toString());

                    PhotoUploadingActivity.this.setResult(RESULT_OK,
                            PhotoUploadingActivity.this.getIntent());

                    saveAndFinishIfAllowed();
                }

                deleteTempFiles();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                deleteTempFiles();

                PhotoUploadingActivity.this.setResult(RESULT_CANCELED);
                PhotoUploadingActivity.this.finish();
            }
        });

        // Mirrors the OK button for the keyboard's Done action. Returning false lets the default
        // editor handling still run.
        descriptionInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    String imagePath = null;
                    if(imageFile != null)
                    {
                        imagePath = imageFile.getAbsolutePath();
                    }

                    if(imagePath != null)
                    {
                        PhotoUploadingActivity.this.getIntent().putExtra("imagePath",
                                imagePath);
                        PhotoUploadingActivity.this.getIntent().putExtra("imageDesc",
                                descriptionInput.getText().toString());

                        PhotoUploadingActivity.this.setResult(RESULT_OK,
                                PhotoUploadingActivity.this.getIntent());

                        saveAndFinishIfAllowed();
                    }

                    deleteTempFiles();
                }
                return false;
            }
        });

        String paramString = getIntent().getStringExtra("params");
        try
        {
            // Each key is read with getInt, so a missing or non-numeric key throws. The
            // JSONException then skips every later assignment and all button and text styling. For
            // example, without "imgquality", allowChoose and defaultCamera are set but
            // imageQuality and imageSize keep their defaults 1 and 3.
            paramsJson = JsonUtils.parseJsonObject(paramString);

            imageView.setPadding(0, paramsJson.getInt("imgtoppadding"), 0, 0);

            allowChoose = paramsJson.getInt("allowchoose");
            defaultCamera = paramsJson.getInt("defaultcamera");
            imageQuality = paramsJson.getInt("imgquality");
            imageSize = paramsJson.getInt("imgsize");

            theme = paramsJson.getInt("theme");

            okButton.setText(R.string.okLabel);
            cancelButton.setText(R.string.cancelLabel);

            if(theme == 0)
            {
                okButton.setTextColor(Color.rgb(51, 51, 51));
                cancelButton.setTextColor(Color.rgb(51, 51, 51));
                descriptionInput.setHintTextColor(Color.rgb(140, 140, 140));
                descriptionInput.setTextColor(Color.rgb(140, 140, 140));
                descriptionInput.setTextSize(15f);
                descriptionInput.setTypeface(Typeface.create("roboto", Typeface.ITALIC));
            } else
            {
                okButton.setTextColor(Color.rgb(224, 224, 224));
                cancelButton.setTextColor(Color.rgb(224, 224, 224));
                descriptionInput.setHintTextColor(Color.rgb(135, 135, 135));
                descriptionInput.setTextColor(Color.rgb(135, 135, 135));
                descriptionInput.setTextSize(15f);
                descriptionInput.setTypeface(Typeface.create("roboto", Typeface.ITALIC));
            }

            descriptionInput.setHint(Html.fromHtml("<i>" + getString(R.string.descriptionHint) + "</i>"));
        }
        catch(JSONException e)
        {
            AppLog.ignore(e);
        }

        // A restored nonzero code keeps the dialog closed while the launched source's result is
        // still on its way back.
        if(savedInstanceState != null)
        {
            requestCode = savedInstanceState.getInt("requestCode");
        }

        // With allowChoose 1, every create goes straight to the camera permission request, even
        // after recreation.
        if(allowChoose == 1)
        {
            requestCode = 1; // take a photo
            requestImageSourcePermission(requestCode);
        }
        else if(requestCode == 0)
        {
            showSourceDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only the request code persists across recreation; the file and bitmap fields start empty
        // in a new instance.
        outState.putInt("requestCode", requestCode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Finishes at once unless the savePhotoToGallery resource flag is true and the image came from
     * the camera (requestCode 1). In that case the SaveToPhotos restriction must allow saving. The
     * result set by the caller stays in place on every path because it was set before this runs.
     */
    private void saveAndFinishIfAllowed() {
        if (!application.getResources().getBoolean(R.bool.savePhotoToGallery)
                || requestCode != 1) {
            finish();
        }
        else {
            if(!application.getRestrictions().isAllowed(RestrictedAction.SaveToPhotos)){
                ToastMaker.makeText(PhotoUploadingActivity.this, R.string.saveToPhotosNotAllowed,
                        Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // From API 29, inserting into MediaStore needs no storage permission; on 28 and below
            // WRITE_EXTERNAL_STORAGE is requested with code 103, and the activity finishes whether
            // it is granted or denied.
            if(Build.VERSION.SDK_INT > 28){
                saveImageToGallery();
                finish();
            }else {
                PermissionHelper.PermissionCallback cb = new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        saveImageToGallery();
                        finish();
                    }

                    @Override
                    public void onPermissionDenied() {
                        AppLog.warnTagged("PhotoUploadingActivity", "Access to write storage is denied!");
                        finish();
                    }
                };
                setPermissionGrantListener(cb);
                PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 103, cb);
            }
        }
    }
}
