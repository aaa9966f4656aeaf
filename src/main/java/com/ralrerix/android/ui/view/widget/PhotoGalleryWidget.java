/*
 * Shows a swipeable photo pager with a page indicator, built from the host's crosstab model with
 * one page per grid row. Each row's first cell gives the image path and its second the
 * description. A page first tries to load the image as a local drawable and otherwise asks
 * ContentCache to load it through an ImageLoadCallback. Tapping a photo opens a full viewer with
 * all paths, descriptions and the tapped position.
 */
package com.ralrerix.android.ui.view.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.data.FileUtils;
import app.report.HeaderCell;
import app.report.Row;
import app.report.XtabVisualization;
import com.ralrerix.android.R;

import com.ralrerix.android.infrastructure.ContentCache;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.PhotoViewerActivity;
import com.ralrerix.android.ui.controller.WidgetViewController;
import com.ralrerix.android.ui.view.CirclePageIndicator;

import java.util.ArrayList;

import org.json.JSONObject;

public class PhotoGalleryWidget extends BaseWidgetLayout {
    private ViewPager viewPager;

    public PhotoGalleryWidget(Context context, WidgetViewController controller) {
        super(context, controller);

        // The bounds' size is used directly for the layout params, so the host must supply bounds
        // here.
        bounds = host.getBounds();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)bounds.width(), (int)bounds.height());
        setLayoutParams(params);

        JSONObject options = getModel().getDocumentJson();
        if (options != null) {
            // "bgc" holds a hex color without the leading '#'; an empty value leaves the
            // background unset, and the gray default applies only when the document JSON itself is
            // missing.
            String color = options.optString("bgc");
            if (color.trim().length() > 0) {
                setBackgroundColor(Color.parseColor("#" + color));
            }
        } else {
            setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
        }
    }

    private DocumentViewerActivity getActivity() {
        return host.getCommander().getActivity();
    }

    private XtabVisualization getModel() {
        return (XtabVisualization) host.getModel();
    }

    @Override
    public void onShow() {
        View layout = LayoutInflater.from(context).inflate(R.layout.photoGallery, null);
        viewPager = (ViewPager) layout.findViewById(R.id.viewPager);
        viewPager.setAdapter(new PhotoPagerAdapter());
        CirclePageIndicator pageIndicator = (CirclePageIndicator) layout.findViewById(R.id.pageIndicator);
        pageIndicator.setViewPager(viewPager);
        addView(layout);
    }

    /**
     * Must run after onShow, which creates viewPager; a new adapter is needed because each one
     * reads the model only once, in its constructor.
     */
    public void refreshAdapter() {
        viewPager.setAdapter(new PhotoPagerAdapter());
    }

    private class PhotoPagerAdapter extends PagerAdapter {
        private ArrayList<String> imagePaths;
        private ArrayList<String> imageDescriptions;

        public PhotoPagerAdapter() {
            imagePaths = new ArrayList<String>();
            imageDescriptions = new ArrayList<String>();

            XtabVisualization model = getModel();
            for (int rowIndex = 0, rowCount = model.getGridRowCount(); rowIndex < rowCount; rowIndex++) {
                String pathCol = lookupName(model, rowIndex, 0);
                imagePaths.add(pathCol);

                String descriptionCol = lookupName(model, rowIndex, 1);
                imageDescriptions.add(descriptionCol);
            }
        }

        /**
         * Returns the element name behind a row's cell, or an empty string when the row or column
         * is out of range or the cell has no element (index -1), so a row with a single cell gets
         * an empty description.
         */
        private String lookupName(XtabVisualization model, int rowIndex, int colIndex) {
            if (rowIndex < model.getGridRowCount()) {
                Row row = model.getGridData().getRow(rowIndex);
                if (colIndex < row.getCellCount()) {
                    HeaderCell cell = row.getCell(colIndex);
                    if (cell.getElementIndex() != -1) {
                        return model.getRowGrid(cell.getGridIndex()).getElement(cell.getElementIndex()).getName();
                    }
                }
            }
            return "";
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override public int getCount() {
            return imagePaths.size();
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.photoGalleryItem, null);

            ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
            TextView descriptionView = (TextView) layout.findViewById(R.id.descriptionView);
            if (position < imageDescriptions.size()) {
                descriptionView.setText(imageDescriptions.get(position));
            }

            imageView.setOnClickListener(new PhotoClickListener(position));

            container.addView(layout);

            // Pages decode at a 300x300 target; the progress bar in the item layout is hidden once
            // the callback shows a bitmap or reports failure.
            ImageLoadCallback callback = new ImageLoadCallback(imageView, getActivity(), 300, 300);
            ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
            callback.setProgressBar(progressBar);

            // A drawable found through FileUtils is shown at once and is cast to BitmapDrawable;
            // otherwise the path is handed to ContentCache with the callback.
            Drawable drawable = FileUtils.loadDrawable(imagePaths.get(position));
            if (drawable != null) {
                callback.showBitmap(((BitmapDrawable) drawable).getBitmap());
            } else {
                ImageResource resource = new ImageResource(imagePaths.get(position), null);
                ContentCache.getInstance().load(resource, callback);
            }

            // The page's own layout is the key object, which is why isViewFromObject compares by
            // identity and destroyItem removes it directly.
            return layout;
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        private class PhotoClickListener implements View.OnClickListener {
            private int position;

            public PhotoClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
                // The viewer receives the whole path and description lists plus the tapped index,
                // under request code 18.
                intent.putStringArrayListExtra("com.ralrerix.android.webapp.ImagePath", imagePaths);
                intent.putStringArrayListExtra("com.ralrerix.android.webapp.ImageDesc", imageDescriptions);
                intent.putExtra("com.ralrerix.android.webapp.SelectedPosition", position);
                getActivity().startActivityForResult(intent, 18);
            }
        }
    }
}
