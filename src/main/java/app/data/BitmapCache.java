/*
 * Keeps a process-wide cache of images for Google Maps under string keys. addBitmap scales each
 * incoming bitmap into an enlarged and a reduced variant and stores a BitmapDescriptor for each in
 * two HashMaps. It also keeps decoded bitmap copies in two small LruCaches. Readers fetch
 * descriptors with getEnlargedEntry and getReducedEntry, and the bitmap with getBitmap. The
 * private getters create all four stores on first use.
 */
package app.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide image cache keyed by name: BitmapDescriptor maps grow without bound, while the bitmap
 * LruCaches hold at most maxSize (5) entries each.
 */
public class BitmapCache {

    private Map<String, BitmapDescriptor> enlargedEntries;
    private Map<String, BitmapDescriptor> reducedEntries;
    private LruCache<String, Bitmap> enlargedBitmaps;
    private LruCache<String, Bitmap> originalBitmaps;
    /**
     * Entry limit for both LruCaches, read only when each cache is first created, so changing it
     * later does not resize an existing cache.
     */
    private int maxSize = 5;
    private static BitmapCache instance = null;

    private BitmapCache() {
    }

    private void putEnlargedEntry(String key, BitmapDescriptor value) {
        if (value != null && key != null && !key.equals("")) {
            getEnlargedEntries().put(key, value);
        }
    }

    private void putReducedEntry(String key, BitmapDescriptor value) {
        if (value != null && key != null && !key.equals("")) {
            getReducedEntries().put(key, value);
        }
    }

    /**
     * Stores a descriptor of value, then round-trips value through a lossless PNG and keeps the
     * decoded bitmap in the LRU, so the cached bitmap is a different object from the caller's.
     */
    private void putEnlargedBitmap(String key, Bitmap value) {
        if (value != null && key != null && !key.equals("")) {
            putEnlargedEntry(key, BitmapDescriptorFactory.fromBitmap(value));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            value.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()));
            getEnlargedBitmaps().put(key, bitmap);
        }
    }

    /**
     * Same steps as putEnlargedBitmap, but fills the reduced descriptor map and the LRU that
     * getBitmap reads.
     */
    private void putReducedBitmap(String key, Bitmap value) {
        if (value != null && key != null && !key.equals("")) {
            putReducedEntry(key, BitmapDescriptorFactory.fromBitmap(value));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            value.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()));
            getOriginalBitmaps().put(key, bitmap);
        }
    }

    private Map<String, BitmapDescriptor> getEnlargedEntries() {
        if (enlargedEntries == null) {
            enlargedEntries = new HashMap<String, BitmapDescriptor>();
        }
        return enlargedEntries;
    }

    private Map<String, BitmapDescriptor> getReducedEntries() {
        if (reducedEntries == null) {
            reducedEntries = new HashMap<String, BitmapDescriptor>();
        }
        return reducedEntries;
    }

    private LruCache<String, Bitmap> getEnlargedBitmaps() {
        if (enlargedBitmaps == null) {
            enlargedBitmaps = new LruCache<String, Bitmap>(maxSize);
        }
        return enlargedBitmaps;
    }

    private LruCache<String, Bitmap> getOriginalBitmaps() {
        if (originalBitmaps == null) {
            originalBitmaps = new LruCache<String, Bitmap>(maxSize);
        }
        return originalBitmaps;
    }

    /**
     * Created on the first call; addBitmap also stores through this instance rather than through
     * this.
     */
    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    /**
     * Stores scaled copies of the given image under the same key.
     * If the file name (without extension) ends with "__2x", the image is treated as a double-size image:
     * a copy scaled down by 1.2 is stored as the enlarged image and a half-size copy as the reduced one.
     * Otherwise the image itself is stored as the reduced image, a copy scaled by 1.5 as the enlarged one,
     * and the reduced entry is then made from a copy scaled by 0.8.
     *
     * @param key Entry name for the original image
     * @param value Image
     */
    public void addBitmap(String key, Bitmap value) {
        if (value == null) {
            return;
        }
        // Cuts the key down to a name without extension to test for the "__2x" suffix. Example:
        // "icons/pin__2x.png" first becomes "/pin__2x.png". Because that contains a dot, it is
        // then replaced by the key cut at its last dot, "icons/pin__2x", which matches the suffix
        // case-insensitively.
        String fileName = key;
        if (fileName.contains("/")) {
            fileName = fileName.substring(fileName.lastIndexOf("/"));
        }
        if (fileName.contains(".")) {
            fileName = key.substring(0, key.lastIndexOf("."));
        }
        if (fileName.toLowerCase(Locale.US).endsWith("__2x")) {
            // For a 200x100 source this gives 166x83, since the int cast drops the fractions, and
            // the reduced copy below is 100x50.
            Bitmap enlarged = Bitmap.createScaledBitmap(value, (int) (value.getWidth() / 1.2), (int) (value.getHeight() / 1.2), false);
            BitmapCache.getInstance().putEnlargedBitmap(key, enlarged);
            Bitmap resized = Bitmap.createScaledBitmap(value, value.getWidth() / 2, value.getHeight() / 2, false);
            // This also puts the half-size bitmap into the LRU, so getBitmap returns the 100x50
            // copy for such keys.
            BitmapCache.getInstance().putReducedBitmap(key, resized);

            if(resized != null) {
                // Replaces the descriptor that putReducedBitmap just stored with a new one built
                // from the same resized bitmap.
                BitmapDescriptor reducedImage = BitmapDescriptorFactory.fromBitmap(resized);
                BitmapCache.getInstance().putReducedEntry(key, reducedImage);
            }
        } else {
            // Stores the unscaled image as the LRU bitmap. Its reduced descriptor is replaced at
            // the end of this branch by one built from the 0.8 copy.
            BitmapCache.getInstance().putReducedBitmap(key, value);

            // A 40x40 source yields a 60x60 enlarged copy here and a 32x32 reduced copy below.
            Bitmap enlarged = Bitmap.createScaledBitmap(value, (int) (value.getWidth() * 1.5), (int) (value.getHeight() * 1.5), false);

            BitmapCache.getInstance().putEnlargedBitmap(key, enlarged);

            if(enlarged != null) {
                BitmapDescriptor enlargedImage = BitmapDescriptorFactory.fromBitmap(enlarged);
                BitmapCache.getInstance().putEnlargedEntry(key, enlargedImage);
            }

            Bitmap resized = Bitmap.createScaledBitmap(value, (int) (value.getWidth() * 0.8), (int) (value.getHeight() * 0.8), false);

            if(resized != null) {
                BitmapDescriptor reducedImage = BitmapDescriptorFactory.fromBitmap(resized);
                BitmapCache.getInstance().putReducedEntry(key, reducedImage);
            }
        }
    }

    /**
     * A null or empty key returns null, which fits the put methods: they never store under such
     * keys.
     */
    public BitmapDescriptor getEnlargedEntry(String key) {
        if (key == null || key.equals("")) {
            return null;
        }
        return getEnlargedEntries().get(key);
    }

    public BitmapDescriptor getReducedEntry(String key) {
        if (key == null || key.equals("")) {
            return null;
        }
        return getReducedEntries().get(key);
    }

    /**
     * Returns the copy stored by putReducedBitmap, or null if the key was never added or the LRU
     * has since dropped it to stay within maxSize.
     */
    public Bitmap getBitmap(String key) {
        if (key == null || key.equals("")) {
            return null;
        }
        return getOriginalBitmaps().get(key);
    }

}
