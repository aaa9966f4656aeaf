/*
 * Keeps a view together with its context and resources. The constructor and setView both derive
 * the other two fields from the given view.
 */
package annotation.drawing;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * Holds a view together with its context and resources.
 */
public abstract class ViewHelper {
    protected View view;
    protected Context context;
    protected Resources resources;

    public ViewHelper(View view) {
        this.view = view;
        this.context = view.getContext();
        this.resources = context.getResources();
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        // All three fields are replaced together, so the context and resources always belong to
        // the current view.
        this.view = view;
        this.context = view.getContext();
        this.resources = this.context.getResources();
    }
}
