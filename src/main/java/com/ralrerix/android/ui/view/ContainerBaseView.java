/*
 * Adds only a context-only constructor to SimpleRelativeLayout; all child placement comes from
 * that superclass.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;

/**
 * Base of the panel, panel stack and subsection containers: a SimpleRelativeLayout, so each
 * child is placed at the margins of its RelativeLayout.LayoutParams.
 */
public class ContainerBaseView extends SimpleRelativeLayout {

    public ContainerBaseView(Context context) {
        super(context);
    }
}
