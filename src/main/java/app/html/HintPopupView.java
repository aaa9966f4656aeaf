package app.html;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrerix.android.R;

/**
 * Hint info when the html content is truncated
 *
 */
public class HintPopupView extends LinearLayout {

    private final View root;
    private final View anchor;
    private final TextView hintText;

    private final Context context;

    public HintPopupView(Context context) {
        super(context);
        this.context = context;

        root = LayoutInflater.from(context).inflate(R.layout.model_hint_view, this);

        anchor = root.findViewById(R.id.ANCHOR);
        hintText = (TextView) root.findViewById(R.id.HINT_TEXT);

    }

    /**
     * Hides the inline hint text, so the message appears only in the popup.
     */
    public void refresh() {
        this.anchor.setOnClickListener(v -> onAnchorClick(v));
        this.hintText.setVisibility(View.GONE);
    }

    private void onAnchorClick(View v) {
        showPopup();
    }

    /**
     * A new popup is built on each tap. Focusable plus outside-touchable lets a tap outside
     * dismiss it. The transparent background is set for that dismissal to work.
     */
    private void showPopup() {
        PopupWindow popupWindow = new PopupWindow(context);
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.model_hint_popup, this, false);
        TextView textView = (TextView) linearLayout.findViewById(R.id.TEXT_1);
        popupWindow.setContentView(linearLayout);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        textView.setText(R.string.TRUNCATED_CONTENT_HINT);
        textView.setSingleLine(false);
        textView.setMaxLines(2);
        textView.setTextSize(13);

        popupWindow.showAsDropDown(anchor);
    }

    /**
     * Used to check if the content is rendered more than the available space.
     *
     * Measures this view with the given width and compares the resulting height to the given height.
     *
     * @param contentLayoutParams layout params of the content
     *
     * @return true if the measured height exceeds the given height
     */
    public boolean applyLayoutParams(ViewGroup.LayoutParams contentLayoutParams) {
        if (root == null || contentLayoutParams == null || contentLayoutParams.width <= 0 || contentLayoutParams.height <= 0)
            return false;

        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(contentLayoutParams.width, MeasureSpec.EXACTLY);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        measure(widthMeasureSpec, heightMeasureSpec);

        if (root.getMeasuredHeight() > contentLayoutParams.height)
            return true;
        else
            return false;
    }
}
