/*
 * Shows a signature as an image that fills the cell and opens a signature dialog when tapped. A
 * saved signature is displayed straight away and stored in the delegate as its file path with a
 * marker prefix. When the view is built again, loadSignatureImage removes the prefix and decodes
 * the file, or shows a placeholder. The dialog is created on the first tap, reused afterwards, and
 * resized when the configuration changes while it is showing.
 */
package com.ralrerix.android.ui.view.transaction;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.editor.BooleanInput;
import com.ralrerix.android.R;

public class SignatureTransactionView extends BaseTransactionView
        implements View.OnClickListener, SignatureDialog.SignatureListener {

    ImageView imageView;
    private SignatureDialog signatureDialog;

    public SignatureTransactionView(Context context, CellDelegate delegate) {
        super(context, delegate);
    }

    @Override
    public BooleanInput getDelegate() {
        return (BooleanInput) super.getDelegate();
    }

    private SignatureDialog createSignatureDialog(Context context) {
        SignatureDialog sigDlg = new SignatureDialog(context);
        sigDlg.setListener(this);
        return sigDlg;
    }

    private ImageView createImageView() {
        ImageView view = new ImageView(getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return view;
    }

    private Bitmap decodeBitmap(String path) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Decodes to 32-bit ARGB so the signature keeps its alpha channel.
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, opt);
    }

    /**
     * Reads the stored path from the delegate's label and removes the marker prefix that
     * onSignatureSaved adds.
     */
    private void loadSignatureImage() {
        String imagePath = getDelegate().getLabel();
        if (imagePath != null && imagePath.startsWith("##mstr_signature_image_path##")) {
            imagePath = imagePath.replace("##mstr_signature_image_path##", "");
        }
        // Only paths under /data/data or the app's data directory are decoded. Anything else,
        // including null, shows the placeholder.
        if (imagePath != null && (imagePath.startsWith("/data/data")
                || imagePath.startsWith(getContext().getApplicationInfo().dataDir))) {
            Bitmap b = decodeBitmap(imagePath);
            imageView.setImageBitmap(b);
        } else {
            imageView.setImageResource(R.drawable.signaturePlaceholder);
        }
    }

    @Override
    public void initViews() {
        // First call: creates and attaches the image view with the placeholder, and loads the
        // saved image only if the delegate shows an indicator. Later calls always reload the
        // image.
        if (imageView == null) {
            imageView = createImageView();
            addView(imageView);
            imageView.setOnClickListener(this);
            imageView.setImageResource(R.drawable.signaturePlaceholder);
            if (getDelegate().showsIndicator()) {
                loadSignatureImage();
            }
        } else {
            loadSignatureImage();
        }
    }

    @Override
    public void onClick(View view) {
        if (signatureDialog == null) {
            signatureDialog = createSignatureDialog(getContext());
        }
        // The guide line follows the delegate's checked state, refreshed on every open because the
        // dialog is reused.
        signatureDialog.setGuideLine(getDelegate().isChecked());
        signatureDialog.show();
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (signatureDialog != null && signatureDialog.isShowing()) {
            signatureDialog.resizeDialog();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes from the delegate's bounds whatever specs the parent passes, and the
        // image view is forced to exactly that size.
        Rect bounds = getDelegate().getBounds();
        setMeasuredDimension(bounds.width(), bounds.height());
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY);
        imageView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSignatureSaved(Dialog dialog, Bitmap bitmap, String imagePath) {
        // The view is updated and the value stored only when both the bitmap and the path are
        // present; the dialog is dismissed in every case.
        if (bitmap != null && imagePath != null) {
            imageView.setImageBitmap(bitmap);
            // The same prefixed path is stored as both arguments so loadSignatureImage can
            // recognise it and remove the marker.
            imagePath = "##mstr_signature_image_path##" + imagePath;
            getDelegate().setSelectedValue(imagePath, imagePath);
        }
        dialog.dismiss();
    }
}
