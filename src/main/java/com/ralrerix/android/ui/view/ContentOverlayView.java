package com.ralrerix.android.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A class that implements required common functionalities for touchable view overlay on a content.
 *
 */
public class ContentOverlayView extends RelativeLayout implements Highlightable
{
    /**
     * Public so owners can place and style the image and title directly.
     */
    public PressableImageView contentPanel;
    public TextView titleView;


    /**
     * Elevation is available only from Lollipop.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ContentOverlayView(Context pContent)
    {
        super(pContent);
        titleView = new TextView(pContent);
        contentPanel = new PressableImageView(pContent);

        setClickable(true);
        app.data.StyleUtils.applyElevationAnimator(this);
    }

    //no need to clear highlight for those using an instance of this class
    @Override
    public void clearHighlight()
    {

    }
}
