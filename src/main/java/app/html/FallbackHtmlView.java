/*
 * Shows a HintPopupView instead of rendered HTML. The constructor builds and refreshes the hint
 * view, getView and getSize expose that view and its measured size, and refresh does nothing.
 */
package app.html;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

public class FallbackHtmlView extends HtmlView {
    private final HintPopupView view;

    protected FallbackHtmlView(Context context, HtmlContainer host) {
        super(host);

        this.view = new HintPopupView(context);
        this.view.refresh();
    }

    @Override
    public void refresh() {
    }

    @Override
    public Point getSize() {
        return new Point(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Override
    public View getView() {
        return view;
    }

}
