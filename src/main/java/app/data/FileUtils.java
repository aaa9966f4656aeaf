/*
 * Static helpers for app file storage: creating, deleting and renaming files, caching images under
 * the app-private "images" directory, and writing a single string into a zip archive. Image paths
 * are first flattened by toImageFileName, then joined to that directory by buildFilePath, which
 * hands the result to getValidFile and so to isAllowedPath. Any candidate path outside the
 * external-files or data-dir roots is rejected there and comes back as null. Most failures are
 * logged through AppLog rather than thrown, so callers must check null or boolean results.
 */
package app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.CachedResourceLoader;

import app.logging.AppLog;
import com.ralrerix.android.R;
import app.routing.DeviceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils
{
    /**
     * createNewFile returns false when the file already exists, which is only logged. It still
     * throws IOException, for example when the parent directory is missing.
     */
    public static void createFile(final File file) throws IOException {
        if (file != null) {
            if (!file.createNewFile()) {
                AppLog.warn("File already existed, failed to create new file.");
            }
        }
        else {
            AppLog.warn("Null pointer on createNewFile.");
        }
    }
    
    /**
     * Children are removed before the directory itself, because File.delete fails on a non-empty
     * directory. listFiles returns null for a plain file, so a file argument falls straight
     * through to the final deleteFile.
     */
    public static void deleteRecursively(final File f) {
        if (f == null) {
            return;
        }
        if (f.exists()) {
            final File[] fileArray = f.listFiles();
            if (fileArray != null) {
                for (final File listedFile : fileArray) {
                    if (listedFile.isDirectory()) {
                        deleteRecursively(listedFile);
                    }
                    else {
                        deleteFile(listedFile);
                    }
                }
            }
        }
        deleteFile(f);
    }
    
    /**
     * A missing or null file is only logged, so calling this twice on the same path is harmless
     * apart from a warning.
     */
    public static void deleteFile(final File f) {
        if (f != null && f.exists()) {
            if (!f.delete()) {
                AppLog.warn("Failed to delete file!");
            }
        }
        else {
            AppLog.warn("Failed to delete file. File does not exist.");
        }
    }
    
    /**
     * The delete result is ignored, and non-image paths (a null name) are silently skipped.
     */
    public static void deleteCachedImage(final Context context, final String path) {
        final String name = toImageFileName(path);
        if (name != null) {
            final File cachedImage = buildFilePath(context.getDir("images", 0).getAbsolutePath(), name);
            if (cachedImage != null && cachedImage.isFile() && cachedImage.exists()) {
                cachedImage.delete();
            }
        }
    }
    
    /**
     * When dimensions is given, only the header is decoded (inJustDecodeBounds), so bounds are
     * read without allocating pixels. A candidate that exists but is not a regular file is passed
     * to deleteFile before null is returned.
     */
    public static File getCachedImage(final Context context, final String path, final Rect dimensions) {
        final String name = toImageFileName(path);
        if (name != null) {
            final File cachedImage = buildFilePath(context.getDir("images", 0).getAbsolutePath(), name);
            if (cachedImage != null && cachedImage.exists() && cachedImage.isFile()) {
                if (dimensions != null) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(cachedImage.getAbsolutePath(), options);
                    dimensions.set(0, 0, options.outWidth, options.outHeight);
                }
                return cachedImage;
            }
            deleteFile(cachedImage);
        }
        return null;
    }
    
    /**
     * A lookup that throws is swallowed and the initial empty string is returned.
     */
    public static String getSystemProperty(final String key) {
        String value = "";
        try {
            value = System.getProperty(key);
        }
        catch (final Exception e) {
            AppLog.ignore(e);
        }
        return value;
    }
    
    /**
     * The lowercased path is used as the drawable name. GUID-looking paths are skipped, as are all
     * paths when the loadLocalDrawables resource flag is off.
     */
    public static Drawable loadDrawable(final String path) {
        if (path != null && !CachedResourceLoader.isGuid(path) && MstrApplication.getInstance().getResources().getBoolean(R.bool.loadLocalDrawables)) {
            final String pathName = path.toLowerCase();
            return DeviceUtils.getDrawable(pathName, null);
        }
        return null;
    }
    
    /**
     * The mkdirs result is not checked, so callers cannot tell whether the directory now exists.
     */
    public static void makeDirs(final File target) {
        if (target != null) {
            target.mkdirs();
        }
    }
    
    public static File getValidFile(final String pathName) {
        if (!isAllowedPath(pathName)) {
            AppLog.warn("Invalid file path!");
            return null;
        }
        return new File(pathName);
    }
    
    /**
     * Exactly one separator joins the parts: "/d/images/" and "/a.png" give "/d/images/a.png".
     * Only one leading or trailing separator is trimmed from each side. Because the result goes
     * through getValidFile, paths outside the allowed roots yield null.
     */
    public static File buildFilePath(final String directory, final String filename) {
        if (TextUtils.isEmpty(directory) || TextUtils.isEmpty(filename)) {
            return null;
        }
        final String separator = File.separator;
        final int length = separator.length();
        String trimmedDirectory;
        if (directory.endsWith(separator)) {
            trimmedDirectory = directory.substring(0, directory.length() - length);
        }
        else {
            trimmedDirectory = directory;
        }
        String trimmedFilename;
        if (filename.startsWith(separator)) {
            trimmedFilename = filename.substring(length);
        }
        else {
            trimmedFilename = filename;
        }
        return getValidFile(trimmedDirectory + separator + trimmedFilename);
    }
    
    /**
     * A failed renameTo is only logged; the caller gets no result.
     */
    public static void renameFile(final File oldFile, final File newFile) {
        if (oldFile != null && oldFile.exists()) {
            if (!oldFile.renameTo(newFile)) {
                AppLog.warn("Failed to rename file!");
            }
        }
        else {
            AppLog.warn("Failed to rename file. File does not exist.");
        }
    }
    
    /**
     * 46 is the char code of '.', so extensionIndex points at the last dot. Replacing a
     * one-character separator keeps the string length, so that index is still valid in prepared.
     * For example, "icons/home.png" becomes "icons_home.png". In "a.b/c" the extension is "b_c",
     * which is rejected.
     */
    public static String toImageFileName(final String originalPath) {
        if (originalPath != null) {
            final int extensionIndex = originalPath.lastIndexOf(46);
            final String prepared = originalPath.replaceAll(File.separator, "_");
            if (extensionIndex >= 0 && extensionIndex < prepared.length()) {
                final String extension = prepared.substring(extensionIndex + 1);
                if (extension != null && (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("webp") || extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("jpeg"))) {
                    return prepared;
                }
            }
        }
        return null;
    }
    
    // Rejects relative path segments and paths outside the application's storage roots.
    public static boolean isAllowedPath(final String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // A separator is appended so that a trailing "." or ".." segment also matches the "./" or
        // "../" checks. For example, "/x/.." becomes "/x/../". Any name ending in a dot is
        // rejected the same way.
        final String separator = File.separator;
        String sanitizedPath;
        if (path.endsWith(separator)) {
            sanitizedPath = path;
        }
        else {
            sanitizedPath = path + separator;
        }
        final String relativePathSegment = "." + separator;
        final String parentDirectoryPathSegment = ".." + separator;
        return !sanitizedPath.contains(relativePathSegment) && !sanitizedPath.contains(parentDirectoryPathSegment) && (sanitizedPath.startsWith(MstrApplication.getInstance().getExternalFilesPath()) || sanitizedPath.startsWith(MstrApplication.getInstance().getDataDirPath()));
    }
    
    public static boolean saveBitmap(final Context context, final Bitmap bitmap, final String path, final int quality) {
        final String fileName = toImageFileName(path);
        if (bitmap == null || fileName == null) {
            return false;
        }
        // The format follows the extension: png gives PNG, webp gives WEBP, and jpg, jpeg and bmp
        // all fall back to JPEG.
        final String extension = fileName.substring(fileName.lastIndexOf(46) + 1);
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        if (extension.equalsIgnoreCase("png")) {
            format = Bitmap.CompressFormat.PNG;
        }
        else if (!extension.equalsIgnoreCase("jpg") && !extension.equalsIgnoreCase("jpeg") && extension.equalsIgnoreCase("webp")) {
            format = Bitmap.CompressFormat.WEBP;
        }
        try {
            final File cacheFileName = buildFilePath(context.getDir("images", 0).getAbsolutePath(), fileName);
            if (cacheFileName == null) {
                return false;
            }
            final FileOutputStream fos = new FileOutputStream(cacheFileName);
            bitmap.compress(format, quality, fos);
            fos.flush();
            fos.close();
        }
        catch (final FileNotFoundException e) {
            // Cleanup uses Context.deleteFile with the bare flattened name, which resolves against
            // the app's files directory.
            context.deleteFile(fileName);
            AppLog.ignore(e);
            return false;
        }
        catch (final IOException e2) {
            context.deleteFile(fileName);
            AppLog.ignore(e2);
            return false;
        }
        return true;
    }
    
    public static void writeStringToZip(final String content, final String fileFolder, final String filename) {
        try {
            // Only the text before the first dot becomes the zip name: "report.v2.txt" gives
            // "report.zip". The entry inside keeps the full filename.
            final String[] arr = filename.split("\\.");
            String fName = filename;
            if (arr.length > 0) {
                fName = arr[0];
            }
            final File tmp = new File(fileFolder);
            if (!tmp.exists()) {
                tmp.mkdirs();
            }
            // The folder and name are joined directly, so fileFolder needs a trailing separator
            // for the zip to land inside it.
            final File sendFile = new File(fileFolder + fName + ".zip");
            // Try-with-resources closes the ZipOutputStream first, which writes the central
            // directory. The outer streams are closed after it.
            try (final OutputStream outputStream = new FileOutputStream(sendFile);
                 final CheckedOutputStream checkedOutputStream = new CheckedOutputStream(outputStream, new CRC32());
                 final ZipOutputStream zipOutputStream = new ZipOutputStream(checkedOutputStream)) {
                zipOutputStream.putNextEntry(new ZipEntry(filename));
                zipOutputStream.write(content.getBytes(StandardCharsets.UTF_8));
                zipOutputStream.closeEntry();
                zipOutputStream.flush();
            }
        }
        catch (final Exception e) {
            AppLog.ignore(e);
        }
    }
}
