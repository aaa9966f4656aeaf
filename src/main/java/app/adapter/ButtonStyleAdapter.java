/*
 * Binds a list of button configurations to rows showing a caption and an icon, styled from shared
 * format settings. The highlighted flag picks one of two row layouts and is stored as each new
 * row's tag, so getView can discard recycled rows inflated for the other mode. When the button
 * style setting is not 1, each new row gets a rounded background built in code, with a flat fill,
 * a border and a blue pressed state. Colors pass through toColor, which reads packed settings with
 * blue in the high byte, and icons come either from getTypeIconRes or from a loaded image.
 */
package app.adapter;

import app.config2.ButtonConfig;
import app.config2.FormatConfig;
import app.config2.ValueHolder;
import app.logging.AppLog;
import com.ralrerix.android.R;
import com.ralrerix.android.ui.view.LoaderImageView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ButtonStyleAdapter extends BaseAdapter
{

    private Context context;
    private ArrayList<ButtonConfig> items;
    /**
     * Read at bind time, so a change made through setHighlighted only affects rows bound
     * afterwards.
     */
    private boolean highlighted;

    /**
     * Integer settings read from it are btn.stl, which decides whether a background is built, and
     * btn.fll.clr, btn.brd and btn.fnt, which are packed colors passed through toColor.
     */
    FormatConfig styleSettings;

    public ButtonStyleAdapter(Context context, ArrayList<ButtonConfig> items, FormatConfig config)
    {
        this.context = context;
        this.items = items;
        styleSettings = config;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Unpacks a value with blue in bits 16 to 23, green in bits 8 to 15 and red in the low byte
     * into an opaque Android color. For example, 0x123456 gives b = 18 and leaves 13398, then g =
     * 52 and leaves 86, so the result is Color.rgb(86, 52, 18).
     */
    public static int toColor(int nrgbInt)
    {
        // Values above 0x1000000 do not fit in 24 bits and yield 0, which is fully transparent
        // black rather than an opaque color.
        if (nrgbInt > 0x1000000)
            return 0;

        int b = nrgbInt / 65536;
        nrgbInt -= b * 65536;

        int g = nrgbInt / 256;
        nrgbInt -= g * 256;

        return Color.rgb(nrgbInt, g, b);
    }

    /**
     * Maps the button's action type to a drawable resource, and for type 2 also reads integer
     * setting t from the action's resource info. Types outside 1 to 6 leave icon at 0, meaning no
     * resource.
     */
    public static int getTypeIconRes(ButtonConfig config)
    {

        int icon = 0;
        int type = config.getAction().getType().getValue();

        switch (type)
        {
        case 1:
            icon = R.drawable.bookmarkActionIcon;
            break;

        case 2:
        {

            int subType = config.getAction().getResources().getInfo().getIntSetting("t").getValue();

            // Subtype 3 and every unlisted subtype share the OLAP icon, so only 55 gives a
            // different one.
            switch (subType)
            {

            case 3:
                icon = R.drawable.olapActionIcon;
                break;

            case 55:
                icon = R.drawable.pageByActionIcon;
                break;

            // Default icon for other commands
            default:
                icon = R.drawable.olapActionIcon;
                break;
            }
            break;
        }

        case 3:
            icon = R.drawable.relatedDocsActionIcon;
            break;

        case 4:
            icon = R.drawable.webViewActionIcon;
            break;

        case 5:
            icon = R.drawable.docLinkActionIcon;
            break;

        case 6:
            icon = R.drawable.urlActionIcon;
            break;
        }

        return icon;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // check if tag matches highlight.  if either is null or they don't match, create a view
        if (convertView != null && !((Boolean) convertView.getTag()).equals(highlighted))
        {
            convertView = null;
        }

        if (convertView == null)
        {
            if (highlighted)
                convertView = LayoutInflater.from(context).inflate(R.layout.buttonItemHighlighted, null);
            else
                convertView = LayoutInflater.from(context).inflate(R.layout.buttonItem, null);

            // A style value of 1 keeps the background defined in the layout. Any other value
            // replaces it with a drawable built here, and only when the row is first created.
            if (this.styleSettings.getIntSetting("btn.stl").getValue() != 1)
            {

                // Both gradient stops read the same fill setting, so the gradient draws as a flat
                // fill.
                int[] colors =
                {
                        this.styleSettings.getIntSetting("btn.fll.clr").getValue(),
                        this.styleSettings.getIntSetting("btn.fll.clr").getValue()
                };
                int border = this.styleSettings.getIntSetting("btn.brd").getValue();

                View container = highlighted ? convertView.findViewById(R.id.buttonBackgroundHighlighted) : convertView.findViewById(R.id.buttonBackground);

                GradientDrawable up = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]
                    { toColor(colors[0]), toColor(colors[1]) });

                // GradientDrawable takes the stroke width of 3 and the corner radius of 10 in
                // pixels.
                up.setStroke(3, toColor(border));
                up.setCornerRadius( 10);

                GradientDrawable press = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]
                    { Color.BLUE, Color.BLUE });

                up.setStroke(3, toColor(border));
                press.setCornerRadius( 10);

                StateListDrawable selector = new StateListDrawable();
                // The pressed state is added before the wildcard because StateListDrawable uses
                // the first entry whose states match, and WILD_CARD matches every state. In the
                // reverse order the pressed look would never show.
                selector.addState(new int[]
                    { android.R.attr.state_pressed }, press);

                selector.addState(StateSet.WILD_CARD, up);

                container.setBackgroundDrawable(selector);
            }

            convertView.setTag(highlighted);
        }

        ButtonConfig cb = (ButtonConfig) this.getItem(position);

        String caption = cb.getStringSetting("cap").getValue();

        TextView textView = (TextView) convertView.findViewById(R.id.buttonCaption);
        textView.setText(caption);
        textView.setTextColor(toColor(this.styleSettings.getIntSetting("btn.fnt").getValue()));

        LoaderImageView imageView = (LoaderImageView) convertView.findViewById(R.id.buttonIcon);

        // Falls back to 1 when reading the icon type throws, which sends the row down the
        // type-icon branch below.
        int iconType = 1;

        ValueHolder<Integer> value = cb.getIconType();

        try
        {
            iconType = value.getValue();
        }
        catch (Exception e)
        {
            AppLog.ignore(e);
        }

        imageView.getImageView().setBackgroundColor(0);
        imageView.getImageView().setImageResource(getTypeIconRes(cb));

        // Icon type 2 loads the configured image. Any other value gives the loader the action-type
        // icon as its default image.
        if (iconType != 2)
        {
            imageView.loadImage("", 0);
            imageView.setDefaultImageResource(getTypeIconRes(cb));
        }
        else
        {
            imageView.loadImage(cb.getIconImage().getValue(), 0);
        }

        return convertView;
    }

    public void setHighlighted(boolean highlight)
    {
        this.highlighted = highlight;
    }

}
