/*
 * A tappable cell that steps through a ring of images. Each tap moves to the next option in pair
 * order, wrapping from the last to the first, redraws, and reports the new name as the selected
 * value. initViews builds the lookup maps and the ring from the delegate's option pairs, then
 * loads every image. Local files load at once; other images are requested from ContentCache, whose
 * callbacks store the bitmap and redraw when it is the current one. onRefresh drops pending loads,
 * recycles the cache-loaded bitmaps and clears the maps, so initViews must run before clicks or
 * refreshes.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrerix.android.infrastructure.CachedResourceLoader;
import com.ralrerix.android.infrastructure.ContentCache;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.ResourceInfo;
import com.ralrerix.android.infrastructure.ScaledBitmapCache;
import app.data.FileUtils;
import executor.UiExecutor;
import com.ralrerix.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageChoiceView extends BaseTransactionView implements CachedResourceLoader.ResourceListener {

    /**
     * Bitmaps keyed by pair.first (or the default label). A null value records a failed load and
     * still counts as loaded, so loadImages does not request it again until the map is cleared.
     */
    private HashMap<String, Bitmap> _image_bitmap;
    /**
     * True for bitmaps read from a local file, false for ContentCache loads. onRefresh recycles
     * only the false ones.
     */
    private HashMap<String, Boolean> _image_bitmap_autoRecycle;

    /**
     * Maps pair.first to pair.second; its keys are the images to load.
     */
    private HashMap<String, String> _imageLabel_imageName;
    /**
     * Maps pair.second to pair.first; getImageMatchName uses it to find the image for the current
     * name.
     */
    private HashMap<String, String> _imageName_imageLabel;
    /**
     * Circular successor map over pair.second values; advanceImageSelection follows it.
     */
    private HashMap<String, String> _imageName_nextImageLabel;

    /**
     * ContentCache requests not yet answered. Access is synchronized on the list itself, because
     * the load callbacks may run off the UI thread; cacheBitmap posts its redraw for the same
     * reason.
     */
    private ArrayList<ImageResource> _pendingImages;
    private String _currentImageName;
    private String _currentImageLabel;
    private String _defaultImageMatchLabel;

    private ImageView _imageView;
    private float _scale = 1;

    public ImageChoiceView(Context context, CellDelegate delegate) {
        super(context, delegate);

        // A tap anywhere on the cell advances the selection.
        this.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                advanceImageSelection();
            }
        });
    }

    @Override
    public void onSuccess(ResourceInfo resource, byte[] data) {
        Bitmap bitmap = ScaledBitmapCache.decode(resource, data);
        if (bitmap == null) {
            this.onFailed(resource, null);
        } else {
            String key = ((ImageResource)resource).getKey();
            this.putBitmap(key, bitmap);
        }
        removePendingImage((ImageResource)resource);
    }

    @Override
    public void onFailed(ResourceInfo resource, String message) {
        ImageResource imageResource = (ImageResource)resource;
        // Caching null marks the image as tried. If it is the current one, the redraw falls back
        // to the placeholder.
        this.cacheBitmap(imageResource.getKey(), null);
        removePendingImage(imageResource);
    }

    @Override
    public void onRefresh() {
        // Pending requests are dropped from tracking before the bitmaps are released.
        cancelPendingImageLoad();
        // clean bitmaps
        for (Map.Entry<String, Bitmap> entry : _image_bitmap.entrySet()) {
            Bitmap bitmap = entry.getValue();
            // A key with no recorded flag counts as not auto-recycled, so its bitmap is recycled.
            boolean autoRecycle = _image_bitmap_autoRecycle.containsKey(entry.getKey()) && _image_bitmap_autoRecycle.get(entry.getKey());
            if (autoRecycle || bitmap == null || bitmap.isRecycled()) {
                // bitmaps loaded locally are not recycled here
                continue;
            }

            // recycle bitmaps loaded through the content cache
            bitmap.recycle();
        }

        // After this the maps stay empty until initViews rebuilds them.
        _image_bitmap.clear();
        _imageLabel_imageName.clear();
        _imageName_imageLabel.clear();
        _imageName_nextImageLabel.clear();
    }

    @Override
    public void initViews() {
        if (_imageView == null) {
            _imageView = new ImageView(getContext());
            _imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(_imageView);
        }

        // build _image_bitmap mapping
        _image_bitmap = new HashMap<String, Bitmap>();

        _image_bitmap_autoRecycle = new HashMap<String, Boolean>();
        _imageLabel_imageName = new HashMap<String, String>();
        _imageName_imageLabel = new HashMap<String, String>();
        _imageName_nextImageLabel = new HashMap<String, String>();
        _pendingImages = new ArrayList<ImageResource>();

        String preImageLabel = null;
        String headImageLabel = null;

        // For pairs (a.png, Red), (b.png, Green), (c.png, Blue), the ring becomes Red→Green,
        // Green→Blue and Blue→Red.
        for(Pair pair : ((PairListDelegate)getDelegate()).getOptionPairs()){
            String _name = (String) pair.first;
            String label = (String) pair.second;

            _imageLabel_imageName.put(_name, label);
            _imageName_imageLabel.put(label, _name);

            if(headImageLabel == null){
                headImageLabel = label;
            }

            if(preImageLabel != null){
                this._imageName_nextImageLabel.put(preImageLabel, label);
            }

            preImageLabel = label;
        }
        // Closes the ring by linking the last label back to the first. With no pairs this maps
        // null to null.
        this._imageName_nextImageLabel.put(preImageLabel, headImageLabel);


        PairListDelegate listDelegate = (PairListDelegate)getDelegate();
        String _selectedKey = listDelegate.getSelectedKey();
        // The selected key becomes the label used when a name has no image match.
        this._defaultImageMatchLabel = _selectedKey;

        String paramName = getDelegate().getLabel();
        String paramValue = getDelegate().getRawValue();
        // A non-empty raw value is preferred; otherwise the delegate's label is the starting name.
        if(paramValue != null && !paramValue.equals("")){
            this._currentImageName = paramValue;
        }else{
            this._currentImageName = paramName;
        }
        this._currentImageLabel = getImageMatchName(_currentImageName);

        // A starting name outside the ring, such as a raw value that is no pair.second, gets the
        // first option as its successor. The first tap then lands on option one.
        if(!this._imageName_nextImageLabel.containsKey(_currentImageName)){
            this._imageName_nextImageLabel.put(_currentImageName, headImageLabel);
        }



        this.loadAllImages();
    }

    /**
     * Null and duplicate (equal) resources are ignored, so each request is tracked once.
     */
    private void addPendingImage(ImageResource resource) {
        if (resource == null) {
            return;
        }

        synchronized(_pendingImages) {
            if (!_pendingImages.contains(resource)) {
                _pendingImages.add(resource);
            }
        }
    }

    private void removePendingImage(ImageResource resource) {
        if (resource == null) {
            return;
        }

        synchronized(_pendingImages) {
            _pendingImages.remove(resource);
        }
    }

    /**
     * Under the same lock, each pending resource is passed with this listener to
     * ContentCache.attachListener, and then the list is emptied.
     */
    private void cancelPendingImageLoad() {
        synchronized(_pendingImages) {
            for (ImageResource resource : _pendingImages) {
                ContentCache.getInstance().attachListener(resource, this);
            }
            _pendingImages.clear();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view measures to the delegate bounds. onLayout is empty because sizeImageWithin
        // positions _imageView directly.
        Rect rect = getDelegate().getBounds();

        // needs to call setMeasuredDimension
        setMeasuredDimension(rect.width(), rect.height());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * Follows the ring from the current name, then maps that name to its image. initViews makes
     * sure the starting name has a successor.
     */
    private void advanceImageSelection(){
        // get the _nextImageLabel
        this._currentImageName = this._imageName_nextImageLabel.get(this._currentImageName);
        this._currentImageLabel = this.getImageMatchName(this._currentImageName);

        updateImageDraw();

        getDelegate().setSelectedValue(_currentImageName, _currentImageName);
    }

    private Drawable getPlaceholderImage(String imageName, String imdValue){
        // The not-found drawable appears only when the current name is not a known pair.second and
        // the current label is empty. A known image that is still loading or has failed gets the
        // generic placeholder.
        if (!this._imageName_imageLabel.containsKey(imdValue)  && (imageName ==null ||imageName.equals("") )) {
            return (getResources().getDrawable(R.drawable.image_not_found));
        }
        return (getResources().getDrawable(R.drawable.image_placeholder));
    }


    /**
     * Maps a pair.second value to its pair.first image name, falling back to the default label.
     */
    private String getImageMatchName(String imdName){
        if(this._imageName_imageLabel.containsKey(imdName)){
            return(this._imageName_imageLabel.get(imdName));
        }else{
            // no match in the current image list, fall back to the default label
            return(this._defaultImageMatchLabel);
        }
    }

    /**
     * A local file is read first and synchronously. Otherwise the image is requested
     * asynchronously from ContentCache and lands in _image_bitmap through onSuccess or onFailed.
     */
    private void loadImages(String imageName) {
        // if the image for the imageName has already been loaded into _image_bitmap
        // no need to load the scaled image again

        if(imageName == null || imageName.length() == 0){
            // An empty name falls back to the default label. If that is empty too, nothing is
            // loaded.
            imageName = this._defaultImageMatchLabel;

            if(imageName == null || imageName.length() == 0){
                return;
            }
        }

        // Stops for images already loaded and for images that failed (null entries).
        if(this._image_bitmap.containsKey(imageName)){
            return;
        }

        // The local file is tried first and read at once. The result is cast to BitmapDrawable.
        Drawable scaledImage = FileUtils.loadDrawable(imageName);
        if (scaledImage != null) {
            _image_bitmap_autoRecycle.put(imageName, true);
            putBitmap(imageName, ((BitmapDrawable) scaledImage).getBitmap());
        } else {
            // A remote load is requested from ContentCache and tracked until onSuccess or onFailed
            // removes it.
            _image_bitmap_autoRecycle.put(imageName, false);
            ImageResource imageSrc = new ImageResource(imageName, null);
            ContentCache.getInstance().load(imageSrc, this);
            addPendingImage(imageSrc);
        }
    }


    /**
     * The current image is requested first. An empty current label draws the placeholder right
     * away.
     */
    private void loadAllImages(){
        // always update the current image
        if(this._currentImageLabel == null || this._currentImageLabel.length() == 0){
            // no matching image, draw the placeholder
            this.updateImageDraw();
        }else{
            loadImages(this._currentImageLabel);
        }

        for(Map.Entry<String, String> imageNameIterator : this._imageLabel_imageName.entrySet()){
            String imageName = imageNameIterator.getKey();

            // Skips the current image. Its remote request is not yet in _image_bitmap, so loading
            // it again would issue a second request.
            if(imageName != null && !imageName.equals(this._currentImageLabel)){
                loadImages(imageName);
            }
        }
    }


    // override parent implementation
    @Override
    public void onScaleChanged(float previousScale, float scale) {
        if (previousScale == 0) {
            return;
        }

        // Example: a 100x50 view going from scale 2 to scale 3 has ratio 1.5 and becomes 150x75.
        // The image view must already have layout params.
        float ratio = scale / previousScale;
        if (_imageView != null) {
            ImageView view = _imageView;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = Math.round(view.getWidth() * ratio);
            params.height = Math.round(view.getHeight() * ratio);

            this.updateViewLayout(view, params);
            this.sizeImageWithin(params.width, params.height);
        }
    }

    // layout image, keep it fit the view area
    private void sizeImageWithin(int width, int height) {
        // Shrinks the size to fit the delegate bounds while keeping the aspect ratio, and never
        // enlarges. Bounds 200x100 with a 400x100 image: 100*400 > 200*100, so the height becomes
        // 200*100/400 = 50 and the width 200. Integer division truncates.
        if (width <= 0 || height <= 0) {
            return;
        }
        Rect bounds = this.getDelegate().getBounds();
        int boundWidth = bounds.width();
        int boundHeight = bounds.height();
        if (boundWidth == 0 && boundHeight == 0) {
            return;
        }

        if (boundWidth < width || boundHeight < height) {
            if (boundHeight * width > boundWidth * height) {
                height = boundWidth * height / width;
                width = boundWidth;
            } else {
                width = boundHeight * width / height;
                height = boundHeight;
            }
        }

        // The delegate turns the fitted size into the rectangle where the image view is laid out.
        Rect rect = this.getDelegate().getCellRect(width, height);
        _imageView.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        cacheBitmap(key, bitmap);
    }

    /**
     * The map write is locked against callbacks on other threads. A redraw is posted to the UI
     * thread only when the key is the image currently shown.
     */
    private void cacheBitmap(String key, Bitmap bitmap) {
        synchronized (_image_bitmap) {
            _image_bitmap.put(key, bitmap);
        }

        if(key != null && key.equals(this._currentImageLabel)){
            UiExecutor.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateImageDraw();
                }
            });
        }
    }

    private void updateImageDraw(){
        // A delegate with no style gets no drawing at all.
        if (this.getDelegate().getStyle() == null) {
            // delegate without style: nothing to draw
            return;
        }

        Bitmap bitmap = null;
        if( this._currentImageLabel == null || this._currentImageLabel.length() == 0){
            // no imageMatchName, just use PlaceholderImage
            bitmap = null;
        }else{
            bitmap = _image_bitmap.get(this._currentImageLabel);
        }

        // A null bitmap means the image is missing, still loading or failed.
        if(bitmap == null){
            // no image loaded, so use placeholderImage
            Drawable placeHolder = this.getPlaceholderImage(this._currentImageLabel, this._currentImageName);
            sizeImageWithin(placeHolder.getIntrinsicWidth(), placeHolder.getIntrinsicHeight());

            _imageView.setBackgroundDrawable(placeHolder);
            _imageView.invalidate();
        }else{
            // The bitmap is scaled by the delegate ratio before fitting; 300x150 at 0.5 becomes
            // 150x75.
            int width = Math.round(bitmap.getWidth() * getDelegate().getScaleRatio());
            int height = Math.round(bitmap.getHeight() * getDelegate().getScaleRatio());
            this.sizeImageWithin(width, height);

            BitmapDrawable fullImage = new BitmapDrawable(getResources(), bitmap);
            this._imageView.setBackgroundDrawable(fullImage);
            _imageView.invalidate();
        }
    }

}
