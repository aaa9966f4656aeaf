/*
 * Writes a bitmap as a PNG under the cache's images folder and offers it to other apps through a
 * content URI from the FileProvider whose authority is the package name. The chooser intent grants
 * read access to that URI. One static field remembers the file of the latest share for all
 * callers, so clearSharedImage deletes only that file. deleteImage removes any saved image by its
 * name.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.logging.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves screenshots as PNG files in the cache directory and shares them through the app's
 * FileProvider (authority = package name). The last shared file is kept until
 * clearSharedImage.
 */
public class ImageShare {
    private static File sharedImage;

    private static File imageFile(String name, Context context) {
        // All images share one cache subfolder and are named name + ".png", so saving the same
        // name again overwrites the earlier file.
        File dir = new File(context.getCacheDir(), "images");
        return new File(dir, name + ".png");
    }

    public static File saveBitmapToCache(String name, Bitmap bitmap, Context context) throws IOException {
        File file = imageFile(name, context);
        File dir = file.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value of 100 does not change the output; the finally
            // block closes the stream even when compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }

    public static void shareBitmap(String name, Bitmap bitmap, Activity activity) {
        shareBitmap(name, bitmap, activity, null);
    }

    /**
     * Saves the bitmap and opens the system share sheet for it, with text as the message when
     * given.
     */
    public static void shareBitmap(String name, Bitmap bitmap, Activity activity, String text) {
        try {
            File file = saveBitmapToCache(name, bitmap, activity);
            // Recorded before the chooser opens, so a failure after this point still leaves the
            // file for clearSharedImage to delete.
            sharedImage = file;
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, name);
            if (text != null) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, name));
        } catch (Exception e) {
            AppLog.ignore(e);
        }
    }

    public static void deleteImage(String name, Context context) {
        if (name != null) {
            imageFile(name, context).delete();
        }
    }

    public static void clearSharedImage() {
        if (sharedImage != null) {
            sharedImage.delete();
            sharedImage = null;
        }
    }
}
