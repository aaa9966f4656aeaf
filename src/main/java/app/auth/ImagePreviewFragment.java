/*
 * Shows a full-screen image preview whose file path and description travel in the fragment
 * arguments. onCreateView shows the image from a locally loaded drawable, or else through an
 * asynchronous ContentCache load with a progress bar, scaled to the screen size. A tap anywhere
 * closes the hosting activity.
 */
package app.auth;

import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.data.FileUtils;
import com.ralrerix.android.R;

import com.ralrerix.android.infrastructure.ContentCache;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.ui.view.widget.ImageLoadCallback;

public class ImagePreviewFragment extends Fragment implements View.OnClickListener {

    /**
     * Requires an attached activity; returns the default display's size in pixels.
     */
    private Point getScreenSize(){

        Point point = new Point();

        getActivity().getWindowManager().getDefaultDisplay().getSize(point);

        return point;
    }


    public static ImagePreviewFragment newInstance(final String filePath, final String title){
        final ImagePreviewFragment pageFragment = new ImagePreviewFragment();

        final Bundle args = new Bundle();
        // The keys "path" and "description" are read back in onCreateView.
        args.putString("path", filePath);
        args.putString("description", title);
        pageFragment.setArguments(args);

        return pageFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){

        final View view = inflater.inflate(R.layout.imagePreview, container, false);

        final ImageView large = (ImageView) view.findViewById(R.id.largeImage);

        view.setOnClickListener(this);
        large.setOnClickListener(this);

        ((TextView)view.findViewById(R.id.description)).setText(getArguments().getString("description"));

        final Point rect = getScreenSize();

        // Bounds the decoded image by the screen width and height.
        final ImageLoadCallback callback = new ImageLoadCallback(large, getActivity(), rect.x, rect.y);
        callback.setScaleWithDensity(true);
        callback.setProgressBar((ProgressBar)view.findViewById(R.id.progressBar));

        Drawable cached = FileUtils.loadDrawable(getArguments().getString("path"));

        // A cached drawable is cast to BitmapDrawable; any other drawable type would throw
        // ClassCastException.
        if(cached != null)
            callback.showBitmap(((BitmapDrawable)cached).getBitmap());
        else {
            // On a miss, the cache loads the path and delivers the result to the callback.
            final ImageResource resource = new ImageResource(getArguments().getString("path"), null);

            ContentCache.getInstance().load(resource, callback);
        }

        return view;
    }

    @Override
    public void onClick(final View v) {

      // Checks the activity because a click may arrive after detaching.
      if(getActivity() != null)
        getActivity().finish();
    }
}
