/*
 * Shows a tappable image tile that launches a photo upload activity and puts each uploaded photo's
 * URL and description into the controller's template cells. onShow first checks the controller's
 * upload status. At 0 it logs in to get a session state, builds the JSON parameters handed to the
 * upload activity, and lays out the image, placeholder and count button; otherwise it shows a
 * status message. The activity's result comes back through onResult, which advances imageCount,
 * shows the image and writes the cell, while imageCount caps uploads at the controller's row
 * count.
 */
package com.ralrerix.android.ui.view.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config2.Project;
import app.data.JsonUtils;
import app.data.StyleUtils;
import app.logging.AppLog;
import com.ralrerix.android.R;
import toast.ToastMaker;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.PhotoUploadingActivity;
import com.ralrerix.android.ui.controller.PhotoUploaderController;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploadWidget extends BaseWidgetLayout implements DocumentViewerActivity.ResultCallback {
    private TextView messageView;
    private ImageView imageView, placeholderView;
    private Button countButton;
    private int imageCount = 0;
    /**
     * JSON string passed to the upload activity; it stays empty until the login callback in onShow
     * fills it, so a tap before then sends empty params.
     */
    private String sessionParams = "";
    private int iconSize = 30;
    private int itemWidth = 45, itemHeight = 45;

    /**
     * Allows another upload only while imageCount is below the controller's row count; at the
     * limit a toast names that count instead.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int maxCount = ((PhotoUploaderController)host).getRowCount();
            if (imageCount < maxCount) {
                launchPhotoUpload();
            } else {
                Context context = ImageUploadWidget.this.context;
                ToastMaker.makeText(context, String.format(context.getString(R.string.maxPhotoCountReached), Integer.valueOf(maxCount)),
                        0).show();
            }
        }
    };

    public ImageUploadWidget(Context context, PhotoUploaderController controller) {
        super(context, controller);
        computeSize();

        // 30 dp converted to pixels, used for the count button size and the image view's inset.
        iconSize = (int)(30 * StyleUtils.dpToPixels(1, this.context));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        setLayoutParams(params);
    }

    private void launchPhotoUpload() {
        Intent photoIntent = new Intent(context, PhotoUploadingActivity.class);
        if (sessionParams != null) {
            photoIntent.putExtra("params", sessionParams);
        }
        // The callback key "10" matches the request code given to startActivityForResult just
        // below.
        host.getCommander().getActivity().registerResultCallback(String.valueOf(10), this);
        ((Activity)context).startActivityForResult(photoIntent, 10);
    }

    private void showImage(String url) {
        Uri uri = Uri.parse(url);
        imageView.setImageURI(uri);
        imageView.invalidate();

        // The count button is shown only in the multi-image mode; in both modes the placeholder is
        // hidden once an image is shown.
        if (((PhotoUploaderController)host).isAmpEnabled()) {
            countButton.setText(String.valueOf(imageCount));
            countButton.setVisibility(View.VISIBLE);
        }
        placeholderView.setVisibility(View.INVISIBLE);
    }

    /**
     * Cells are zero-based while imageCount already counts the new image: the third upload writes
     * cell 2.
     */
    private void addImageToTemplate(String imageSrc, String imageDescription) {
        ((PhotoUploaderController)host).updateCell(imageCount - 1, imageSrc, imageDescription);
    }

    private void createUploadParams(String sessionState) {
        MstrApplication application = ((MstrApplication)host.getCommander().getActivity().getApplication());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("serverUrl", application.getSessionKey());
            jsonObject.put("sessionState", sessionState);
            jsonObject.put("theme", 0);
            // The image top padding is the support action bar's height, or 0 when there is none.
            jsonObject.put("imgtoppadding", host.getCommander().getActivity().getSupportActionBar() != null ? host.getCommander().getActivity().getSupportActionBar().getHeight() : 0);
            jsonObject.put("allowchoose", ((PhotoUploaderController)host).getAepMode());
            jsonObject.put("defaultcamera", ((PhotoUploaderController)host).getDrawCount());
            jsonObject.put("imgsize", ((PhotoUploaderController)host).getImageScale());
            jsonObject.put("imgquality", ((PhotoUploaderController)host).getImageQuality());
        } catch (JSONException ignored) {
            // The exception is only logged, and sessionParams still gets the keys that were put
            // before it.
            AppLog.ignore(ignored);
        }
        sessionParams = jsonObject.toString();
    }

    private void addPlaceholder() {
        if (placeholderView == null) {
            placeholderView = new ImageView(context);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            placeholderView.setLayoutParams(params);
            placeholderView.setBackgroundResource(R.drawable.placeholderIcon);
            addView(placeholderView);
        }
    }

    private void addUploadButton() {
        if (((PhotoUploaderController)host).isAmpEnabled() && countButton == null) {
            countButton = new Button(context);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            countButton.setLayoutParams(params);
            countButton.setPadding(0, 0, 0, 0);
            countButton.setBackgroundResource(R.drawable.countBackground);
            countButton.setTextSize(20);
            countButton.setTextColor(Color.WHITE);
            countButton.setText("0");
            countButton.setVisibility(View.INVISIBLE);

            addView(countButton);
        }
    }

    private void showStatusMessage(int errorCode) {
        if (errorCode == 0) {
            return;
        }

        messageView = new TextView(context);
        String msg = "";
        // Codes 1 to 3 share one resource message, 4 shows the controller's last error, and any
        // other non-zero code leaves the text empty; 0 adds no view at all.
        if (errorCode >= 1 && errorCode < 4) {
            msg = getContext().getResources().getString(R.string.uploadStatusMessage);
        } else if (errorCode == 4) {
            msg = ((PhotoUploaderController)host).getLastError();
        }
        messageView.setText(msg);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        messageView.setLayoutParams(params);

        addView(messageView);
    }

    private void layoutImageView() {
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.imageButtonBackground);
            imageView.setOnClickListener(clickListener);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(imageView);
        }

        // The image is inset by a third of iconSize on the left and top, and its size shrinks by
        // two thirds, leaving the same gap on the right and bottom. E.g. iconSize 60 and itemWidth
        // 200 give a 160-pixel-wide image with 20-pixel margins, so the count button overlaps its
        // top-right corner.
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(itemWidth - iconSize / 3 * 2, itemHeight - iconSize / 3 * 2);
        imageViewParams.leftMargin = iconSize / 3;
        imageViewParams.topMargin = iconSize / 3;
        imageView.setLayoutParams(imageViewParams);
    }

    private void computeSize() {
        bounds = host.getBounds();
        if (bounds != null) {
            itemHeight = (int) (bounds.bottom - bounds.top);
            itemWidth = (int) (bounds.right - bounds.left);
        }

        // Bounds under 45 pixels, or missing bounds, leave a tile of at least 45x45.
        if (itemHeight < 45) {
            itemHeight = 45;
        }

        if (itemWidth < 45) {
            itemWidth = 45;
        }
    }

    @Override
    public void onResult(String result) {
        // In the multi-image mode each result takes the next cell; otherwise the count is pinned
        // to 1, so every upload writes cell 0.
        if (((PhotoUploaderController)host).isAmpEnabled()) {
            imageCount++;
        } else {
            imageCount = 1;
        }
        try {
            JSONObject jsonObject = JsonUtils.parseJsonObject(result);
            String imageSrc = jsonObject.optString("imgurl");
            String imageDescription = jsonObject.optString("imgdesc");
            // The cell gets the URL behind a fixed prefix, while the image view is given the bare
            // URL.
            String imagePath = "##mstr_signature_image_path##" + imageSrc;
            showImage(imageSrc);
            addImageToTemplate(imagePath, imageDescription);
        } catch (JSONException ignored) {
            AppLog.ignore(ignored);
        }
    }

    @Override
    public void onShow() {
        int status = ((PhotoUploaderController)host).getUploadStatus();
        if (status == 0) {
            MstrApplication application = MstrApplication.getInstance();
            Project project = application.getServerState();
            application.getServerInfo();
            // Login completes through a callback, so sessionParams may still be empty when the
            // views below are laid out; a result without sessionState leaves it unchanged.
            SessionManager.getInstance().login(project, null, new SessionManager.LoginCallback() {
                @Override
                public void onResult(Map result) {
                    String sessionState = (String) result.get("sessionState");
                    if (sessionState != null) {
                        createUploadParams(sessionState);
                    }
                }
            }, false);
            layoutImageView();
            addPlaceholder();
            addUploadButton();
        } else {
            showStatusMessage(status);
        }
    }

    @Override
    public void onHide() {
        // Resetting the count and rebuilding the views through onShow restarts the uploads from
        // cell 0 and repeats the login.
        imageCount = 0;

        computeSize();

        clearViews();
        onShow();
    }

    @Override
    public void clearHighlight() { }

    @Override
    public void onRefresh() {
        computeSize();

        // The three add methods only create views that are missing, so a refresh re-applies the
        // size to the existing image view rather than adding new views.
        layoutImageView();
        addPlaceholder();
        addUploadButton();
    }

    public void clearViews() {
        if (imageView != null) {
            removeView(imageView);
            imageView = null;
        }

        if (countButton != null) {
            removeView(countButton);
            countButton = null;
        }

        if (placeholderView != null) {
            removeView(placeholderView);
            placeholderView = null;
        }
    }

    public void setImage(Bitmap bitmap) {
        // imageView exists only after onShow took the status-0 path or onRefresh ran, so this must
        // not be called before either.
        imageView.setImageBitmap(bitmap);
        imageView.invalidate();
    }
}
