/*
 * Callback that receives a BitmapLoader once it can be asked to load.
 */
package rendering;

/**
 * Told when a page's bitmap loader is ready to load.
 */
public interface BitmapLoadListener {
    void onLoaderReady(BitmapLoader loader);
}
