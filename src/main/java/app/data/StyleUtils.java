/*
 * Turns report style attributes read from an ElementInfo into Android drawing objects and view
 * settings: fill and border drawables, button backgrounds, padding, fonts, elevation animators,
 * locale choice and unit conversions. Stored colors keep red in the low byte, so they pass through
 * swapRedBlue and get forced to full opacity before use. The drawable path runs from the
 * createBorderDrawable variants into createBorderDrawableInternal, which builds a fill with
 * createFillDrawable and wraps it in a BorderDrawable only when a border applies.
 * applyPaddingScaled can then add that drawable's border widths to the view padding. Point sizes
 * are converted to dp at 96/72, then to pixels by display density, then multiplied by the
 * ViewController's scale ratio.
 */
package app.data;

import app.core.ElementInfo;
import app.grid.CellDecoration;
import app.logging.AppLog;
import app.report.ReportElement;
import app.report.StyleTables;
import com.ralrerix.android.R;
import app.routing.BorderDrawable;
import app.routing.DeviceUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.ui.controller.ViewController;

import java.util.Locale;

import org.json.JSONObject;

public class StyleUtils {

    /**
     * Creates the fill and border drawable for the given properties.
     */
    @NonNull
    public static Drawable createBorderDrawable(@NonNull ElementInfo properties, @NonNull Context context) {
        // Never treats the border as 3D and asks for no fixed widths, so when all border styles
        // are zero the fill drawable comes back unwrapped.
        return createBorderDrawableInternal(properties, context, false, 0, false, false, false);
    }

    /**
     * Creates a state list (or ripple) background for a button.
     */
    @NonNull
    public static Drawable createButtonDrawable(@NonNull ElementInfo properties, @NonNull Context context, @NonNull ReportElement element, boolean noBorder) {
        // States are matched in the order they are added, so the pressed and selected entries must
        // come before the empty-state entry that each fill branch adds, because that entry matches
        // any state.
        StateListDrawable drawable = new StateListDrawable();
        // The value from getBottomHighlightCount is handled as a red-low color and made opaque.
        // The result equals -1 (0xFFFFFFFF) only when all three color bytes are 0xFF, that is
        // white, and in that case the resource default color is used below.
        int defaultBackgroundColor = toOpaqueColor(element.getBottomHighlightCount());
        final GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(defaultBackgroundColor != -1 ? defaultBackgroundColor : context.getResources().getColor(R.color.defaultColor));
        if (!noBorder) {
            applyStroke(normalDrawable, properties, context);
        }
        // Without material support, this drawable gives the pressed look. With material support,
        // the RippleDrawable returned at the end shows presses instead.
        if (!DeviceUtils.isMaterialSupported()) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, normalDrawable);
        }
        drawable.addState(new int[]{android.R.attr.state_selected}, normalDrawable);

        // FillStyle picks the normal-state background: 1 uses the resource default color, 2 a
        // two-color gradient, and any other value a solid color.
        int fillStyle = (int) properties.getLongAttr("FillStyle");
        // An unset FillColor falls back to the opaque default fill color rather than the
        // transparent value that getColorProperty would give.
        int fillColor = properties.isAttrSet("FillColor") ? StyleUtils.getColorProperty(context, properties, "FillColor") : getDefaultFillColor();
        int startColor;
        int endColor;
        if (fillStyle != 1 && fillStyle != 2) {
        	// A set start color wins over the fill color.
        	if (properties.isAttrSet("sc")) {
        		startColor = StyleUtils.getColorProperty(context, properties, "sc");
        	} else {
        		startColor = fillColor;
        	}
        	Drawable fillDrawable = new GradientDrawable();
            ((GradientDrawable) fillDrawable).setColor(startColor);
        	if (!noBorder) {
                applyStroke(((GradientDrawable) fillDrawable), properties, context);
            }
        	drawable.addState(new int[]{}, fillDrawable);
		} else if (fillStyle == 1) {
            final GradientDrawable alternateNormalDrawable = new GradientDrawable();
            alternateNormalDrawable.setColor(context.getResources().getColor(R.color.defaultColor));
            if (!noBorder) {
                applyStroke(alternateNormalDrawable, properties, context);
            }
            drawable.addState(new int[]{}, alternateNormalDrawable);
		} else if (fillStyle == 2) {
            // Only an angle of 0 gives a left-to-right gradient; every other angle, not just 90,
            // gives top-to-bottom.
            long angle = properties.getLongAttr("GradientAngle");
			// Unlike the solid branch, an unset sc or ec here becomes transparent rather than the
			// fill color.
			startColor = StyleUtils.getColorProperty(context, properties, "sc");
			endColor = StyleUtils.getColorProperty(context, properties, "ec");

            long startXOffset = properties.getLongAttr("GradientXOffset");
            long startYOffset = properties.getLongAttr("GradientYOffset");

            boolean horizontal = angle == 0;

            // && binds tighter than ||, so the colors swap when the gradient starts at the far
            // edge. For example, angle 90 with GradientYOffset 100 draws ec at the top and sc at
            // the bottom.
            if (angle == 0 && startXOffset == 100 || angle == 90 && startYOffset == 100) {
                int temp = startColor;
                startColor = endColor;
                endColor = temp;
            }

            GradientDrawable fillDrawable = new GradientDrawable(horizontal ? Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
            if (!noBorder) {
                applyStroke(fillDrawable, properties, context);
            }
            drawable.addState(new int[]{}, fillDrawable);
		}
        if (DeviceUtils.isMaterialSupported()) {
            // The ripple uses the same opaque highlight color, including -1 in the case where the
            // normal drawable fell back to the resource default.
            return new RippleDrawable(ColorStateList.valueOf(defaultBackgroundColor), drawable, null);
        }

        return drawable;
    }

    /**
     * @param color to convert
     * @return the color with red and blue swapped and full opacity
     */
    public static int toOpaqueColor(int color) {
        // Example: 0x00112233 swaps to 0x00332211 and becomes 0xFF332211. Any alpha in the input
        // is discarded.
        return 0xFF000000 | swapRedBlue(color);
    }

    /**
     * Returns the given property from properties as a color, converting from
     * ABGR format to opaque Android ARGB format, or transparent if it is not set.
     */
    public static int getColorProperty(Context context, ElementInfo properties, String key) {
        // Unset keys give Color.TRANSPARENT (0). Set keys always come back fully opaque, so a
        // stored alpha byte has no effect.
        if (properties.isAttrSet(key)) {
            return 0xFF000000 | swapRedBlue((int) properties.getLongAttr(key));
        }
        return Color.TRANSPARENT;
    }
    
    /**
     * Returns the device locale unless the localeOverride resource is true and localeName parses.
     * When localeFilter is non-empty, the override is kept only if the filter's locale equals the
     * device locale.
     */
    public static Locale getAppLocale(){

        // Without an application instance there are no resources to read, so the JVM default
        // locale is returned.
        if(MstrApplication.getInstance() == null){
            return Locale.getDefault();
        }


        //Default Locale
        Context context = MstrApplication.getInstance();
        Resources systemResources = context.getResources();
        Configuration configuration = systemResources.getConfiguration();
        Locale origLocale = configuration.locale;

        //Is locale Override enabled
        final boolean localeOverride = context.getResources().getBoolean(R.bool.localeOverride);

        //What we return, defaulting to phone native locale
        Locale desiredLocale = origLocale;

        if (localeOverride) {
            try {
                //Supported Locales
                final String supportedLocalesStr = context.getResources().getString(R.string.localeFilter);

                //Is there a specific Locale opting to use
                String definedLocale = context.getResources().getString(R.string.localeName);

                // localeName must contain '_'. For example, "fr_FR" gives new Locale("fr", "FR"),
                // with the text before '_' as the first argument; a name without '_' leaves the
                // device locale.
                int index = definedLocale != null ? definedLocale.indexOf('_') : -1;
                Locale DefinedLocale = null;
                if (index >= 0)
                {
                    String Country = definedLocale.substring(0, index);
                    String lang = definedLocale.substring(index+1);
                    DefinedLocale = new Locale(Country, lang);
                }

                if (DefinedLocale == null) {
                    desiredLocale = origLocale;
                }
                else {
                    desiredLocale = DefinedLocale;

                    //Only use override if there are NO filters specified OR If actual locale is in fact
                    //part of the filters defined.
                if(supportedLocalesStr == null || supportedLocalesStr.isEmpty())
                {
                    // A null or empty filter means the override applies with no further check.
                    return desiredLocale;
                }

                // Only one locale is parsed from the filter, split at its first '_'. A filter
                // without '_' yields null, which drops the override.
                index = supportedLocalesStr.indexOf('_');
                Locale localeToVerify = null;
                if (index >= 0) {
                    localeToVerify = new Locale(supportedLocalesStr.substring(0, index), supportedLocalesStr.substring(index + 1));
                }

                    // Example: with localeName "fr_FR" and filter "en_US", an en_US device gets
                    // fr_FR, while a de_DE device keeps de_DE.
                    if (localeToVerify == null || !localeToVerify.equals(origLocale)) {
                        desiredLocale = origLocale;
                    }

                }
            }
            catch (Exception e){
                //Locale exception will be handled and defaulted to Mobile Defaults
                AppLog.ignore(e);
            }
        }
        // If a resource lookup throws, the exception goes to AppLog.ignore and whatever locale was
        // chosen by that point is returned.
        return desiredLocale;
    }
    public static float getTabletSpacing(@Nullable Context context) {
        // Zero when material is unsupported or context is null; otherwise the tabletSpacing
        // dimension in pixels, as given by getDimension.
        return DeviceUtils.isMaterialSupported() && context != null ? context.getResources().getDimension(R.dimen.tabletSpacing) : 0;
    }

    /**
     * @return the default fill color, fully opaque.
     */
    public static int getDefaultFillColor() {
        // The default value is parsed as a base-10 integer, and a non-numeric string throws
        // NumberFormatException. It is made opaque without swapRedBlue, so it is used as an RGB
        // value directly.
        return Integer.valueOf(StyleTables.getDefaultValue(4), 10).intValue() | 0xFF000000;
    }

    public static float getElevation(@Nullable Context context) {
        return DeviceUtils.isMaterialSupported() && context != null ? context.getResources().getDimension(R.dimen.elevation) : 0;
    }

    public static int spToPx(@NonNull Context context, int sp) {
        // Truncates toward zero, unlike the rounding helpers further down.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static int getContrastColor(int color)
    {
        // Example: pure red (255,0,0) scores 76, which is not above 150, so white is returned.
        if (isLightColor(color)) {
            return Color.BLACK;
        } else {
            return Color.WHITE;
        }
    }

    /**
     * Returns the fill drawable, or null for no fill. A nonzero backColor overrides every
     * attribute. flags widens the solid case to every FillStyle except 1 and lets sc replace the
     * fill color.
     */
    private static Drawable createFillDrawable(@NonNull Context context, @NonNull ElementInfo properties, int backColor, boolean flags) {
        int fillStyle = (int) properties.getLongAttr("FillStyle");
        if (backColor != 0) {
            // A backColor of 0xFFFFFFFF means no fill. Other values get the same red/blue swap and
            // opaque alpha as getColorProperty.
            if (backColor == 0xFFFFFFFF) {
                return null;
            }
            int color = 0xFF000000 | swapRedBlue(backColor);
            Drawable backDrawable = new GradientDrawable();
            ((GradientDrawable) backDrawable).setColor(color);
            return backDrawable;
        }

        int fillColor = properties.isAttrSet("FillColor") ? StyleUtils.getColorProperty(context, properties, "FillColor") : getDefaultFillColor();
        // Without flags, style 0 gives a solid fill, style 2 a gradient and anything else null.
        // With flags, style 2 also takes this solid path, so the gradient branch below is reached
        // only without flags.
        if (fillStyle == 0 || (flags && fillStyle != 1)) {
            int startColor;
	        if (flags && properties.isAttrSet("sc")) {
                startColor = StyleUtils.getColorProperty(context, properties, "sc");
            } else {
                startColor = fillColor;
            }
            Drawable fillDrawable = new GradientDrawable();
            ((GradientDrawable) fillDrawable).setColor(startColor);
            return fillDrawable;
        } else if (fillStyle == 2) {
            long angle = properties.getLongAttr("GradientAngle");
            int startColor = StyleUtils.getColorProperty(context, properties, "sc");
            int endColor = StyleUtils.getColorProperty(context, properties, "ec");

            long startXOffset = properties.getLongAttr("GradientXOffset");
            long startYOffset = properties.getLongAttr("GradientYOffset");

            // Same orientation and color-swap rules as the gradient branch of
            // createButtonDrawable.
            boolean horizontal = angle == 0;

            if (angle == 0 && startXOffset == 100 || angle == 90 && startYOffset == 100)
            {
                int temp = startColor;
                startColor = endColor;
                endColor = temp;
            }

            return new GradientDrawable(horizontal ? Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
        }
        // Reached for style 1, and for any style other than 0 or 2 when flags is false, so callers
        // must handle a null fill.
        return null;
    }

    public static Drawable createBorderDrawableWithFlag(@NonNull ElementInfo properties, @NonNull Context context, boolean flag) {
        // Treats the border as 3D exactly when Border3DWeight is set; flag is passed through to
        // BorderDrawable.setFixedWidths.
        return createBorderDrawableInternal(properties, context, flag, 0, properties.isAttrSet("Border3DWeight"), false, false);
    }

    public static Drawable create3DBorderDrawable(@NonNull ElementInfo properties, @NonNull Context context) {
        // Same as createBorderDrawableWithFlag with flag false.
        return createBorderDrawableInternal(properties, context, false, 0, properties.isAttrSet("Border3DWeight"), false, false);
    }

    public static int swapRedBlue(int color) {
        // Exchanges the low and third bytes and drops the top byte, so 0xAA112233 becomes
        // 0x00332211.
        return (color & 0xFF) << 16 |
               (color & 0xFF00) |
               (color & 0xFF0000) >> 16;
    }

    public static int convertOpaqueColor(int color) {
        // Gives the same result as toOpaqueColor.
        return 0xFF000000 | swapRedBlue(color);
    }

    /**
     * Adds a 2px stroke to the drawable when any border style is set.
     */
    protected static void applyStroke(GradientDrawable drawable, ElementInfo properties, Context context) {
        // A stroke is added if any side style or LineStyle is nonzero. Its color is LineColor when
        // LineStyle is set and LeftColor otherwise, and an unset color gives a transparent 2 px
        // stroke.
        int leftStyle = (int) properties.getLongAttr("LeftStyle");
        int topStyle = (int) properties.getLongAttr("TopStyle");
        int rightStyle = (int) properties.getLongAttr("RightStyle");
        int bottomStyle = (int) properties.getLongAttr("BottomStyle");
        int lineStyle = (int) properties.getLongAttr("LineStyle");
        if (leftStyle == 0 && rightStyle == 0 && topStyle == 0 && bottomStyle == 0 && lineStyle == 0) {
            return;
        }
        drawable.setStroke(2, StyleUtils.getColorProperty(context, properties, lineStyle != 0 ? "LineColor" : "LeftColor"));
    }

    /**
     * Each caller in this class passes 0 for backColor and false for flag3 and flag4. So the fill
     * always comes from the attributes, and the per-side branch always applies the raw styles.
     */
    private static Drawable createBorderDrawableInternal(@NonNull ElementInfo properties, @NonNull Context context, boolean flag1,
            int backColor, boolean isBorder3D, boolean flag3, boolean flag4) {

        // A null properties argument returns null instead of throwing.
        if (properties == null) {
            return null;
        }

        // The fill is built before the border checks because a border-less result returns it
        // unwrapped.
        Drawable fillDrawable = createFillDrawable(context, properties, backColor, flag4);

        // Border
        int leftStyle = (int) properties.getLongAttr("LeftStyle");
        int topStyle = (int) properties.getLongAttr("TopStyle");
        int rightStyle = (int) properties.getLongAttr("RightStyle");
        int bottomStyle = (int) properties.getLongAttr("BottomStyle");
        int lineStyle = (int) properties.getLongAttr("LineStyle");
        // Without a 3D border, all-zero styles mean no border, so the bare fill is returned,
        // possibly null. A 3D border always gets a BorderDrawable.
        if (!isBorder3D) {
            if (leftStyle == 0 && rightStyle == 0 &&
                    topStyle == 0 && bottomStyle == 0 &&
                    lineStyle == 0) {
                return fillDrawable;
            }
        }

        BorderDrawable borderDrawable = new BorderDrawable(fillDrawable, context);
        borderDrawable.setOverrideWidths(isBorder3D);

        // A nonzero LineStyle applies one style, one color and the LineWeight width to all four
        // sides. 3D borders skip this and use the per-side branch.
        if (!isBorder3D && lineStyle != 0) {
            // OR-ing in full alpha turns an unset LineColor (transparent, 0) into opaque black.
            int lineColor = 0x00FF000000 | StyleUtils.getColorProperty(context, properties, "LineColor");
            // The number from getDimensionValue is treated as dp, converted to pixels and rounded.
            int lineWeight = Math.round(StyleUtils.getDimensionProperty(context, properties, "LineWeight"));
            borderDrawable.setStyles(lineStyle, lineStyle, lineStyle, lineStyle);
            borderDrawable.setColors(lineColor, lineColor, lineColor, lineColor);
            borderDrawable.setWidths(lineWeight, lineWeight, lineWeight, lineWeight);
            borderDrawable.setFixedWidths(flag1);
        } else {
            // For 3D borders the colors come from the Border3D*Color keys, while the styles still
            // come from the side style keys.
            int leftColor = StyleUtils.getColorProperty(context, properties, isBorder3D ? "Border3DLeftColor" : "LeftColor");
            int topColor = StyleUtils.getColorProperty(context, properties, isBorder3D ? "Border3DTopColor" : "TopColor");
            int rightColor = StyleUtils.getColorProperty(context, properties, isBorder3D ? "Border3DRightColor" : "RightColor");
            int bottomColor = StyleUtils.getColorProperty(context, properties, isBorder3D ? "Border3DBottomColor" : "BottomColor");

            // matches is true when all four sides share one style and one color.
            boolean matches = leftStyle == topStyle && topStyle == rightStyle && rightStyle == bottomStyle &&
                              leftColor == topColor && topColor == rightColor && rightColor == bottomColor;

            // Equivalent to !flag3 || matches. With flag3 set and sides that differ, no styles,
            // colors or widths are set on the drawable.
            if ((flag3 && matches) || !flag3) {
                // Use original border settings.
                borderDrawable.setRawStyles(leftStyle, topStyle, rightStyle, bottomStyle);
                borderDrawable.setColors(leftColor, topColor, rightColor, bottomColor);
                // Only 3D borders get explicit widths here, all four equal to the rounded
                // Border3DWeight in pixels.
                if (isBorder3D) {
                    int weight = Math.round(StyleUtils.getDimensionProperty(context, properties, "Border3DWeight"));
                    borderDrawable.setWidths(weight, weight, weight, weight);
                    borderDrawable.setFixedWidths(flag1);
                }
            }
        }

        return borderDrawable;
    }

    public static float getDimensionProperty(Context context, ElementInfo properties, String key) {
        // Example: a value of 12 at density 2 gives 24.0 px; no controller scale is applied.
        return dpToPx(getDimensionValue(context, properties, key), context);
    }

    public static int getDimensionValue(Context context, ElementInfo properties, String key) {
        String value = properties.getStringAttr(key);
        // A value ending in 'x' loses its last two characters before parsing, so "12px" gives 12.
        // Any other value comes from getLongAttr.
        if (value != null && value.length() > 1 && value.charAt(value.length()-1) == 'x') {
            value = value.substring(0, value.length()-2);
            Log.d("DEBUG", "backend dimenstion with px. Property: " + key + "");
            return Integer.valueOf(value);
        }
        return (int) properties.getLongAttr(key);
    }

    public static void applyPaddingScaled(final Context context, final View view, final ElementInfo properties, final Drawable drawable, final boolean force, ViewController controller) {
        if (properties == null) {
            return;
        }

        // Only a BorderDrawable background adds border widths, which keeps content inside the
        // drawn border; other drawables add nothing.
        BorderDrawable borderDrawable = drawable instanceof BorderDrawable ? (BorderDrawable) drawable : null;

        // Example: LeftPadding 4 at density 2 is 8 px, and adding a 2 px left border gives 10.
        int left = Math.round(StyleUtils.getDimensionProperty(context, properties, "LeftPadding") + (borderDrawable != null ? borderDrawable.getLeftWidth() : 0));
        int top = Math.round(StyleUtils.getDimensionProperty(context, properties, "TopPadding") + (borderDrawable != null ? borderDrawable.getTopWidth() : 0));
        int right = Math.round(StyleUtils.getDimensionProperty(context, properties, "RightPadding") + (borderDrawable != null ? borderDrawable.getRightWidth() : 0));
        int bottom = Math.round(StyleUtils.getDimensionProperty(context, properties, "BottomPadding") + (borderDrawable != null ? borderDrawable.getBottomWidth() : 0));

        // force discards the attribute-based values, border widths included, and puts the
        // scaledPadding dimension times the controller's scale ratio on every side. The controller
        // is read only here, so it may be null when force is false.
        if (force) {
            int padding = (int) context.getResources().getDimension(R.dimen.scaledPadding);
            left = (int) (padding * controller.getScaleRatio());
            top = (int) (padding * controller.getScaleRatio());
            right = (int) (padding * controller.getScaleRatio());
            bottom = (int) (padding * controller.getScaleRatio());
        }

        view.setPadding(left, top, right, bottom);
    }

    public static void applyPadding(final Context context, final View view, final ElementInfo properties, final Drawable drawable) {
        // Passes force false, so the null controller is never used.
        applyPaddingScaled(context, view, properties, drawable, false, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyElevationAnimator(final View view) {
        // Does nothing for a null view or without material support, and this runtime check is what
        // the TargetApi annotation relies on.
        if (view != null && DeviceUtils.isMaterialSupported()) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            float elevation = getElevation(view.getContext());
            // While pressed or selected, the view animates translationZ from 0 up to the
            // elevation. In any other state it animates from the elevation back to 0.
            ObjectAnimator normal = ObjectAnimator.ofFloat(view, "translationZ", 0, elevation);
            ObjectAnimator pressed = ObjectAnimator.ofFloat(view, "translationZ", elevation, 0);
            // From API level NEW_ELEVATION_VERSION on, the parent is invalidated once the lowering
            // animation ends, so it redraws.
            if (Build.VERSION.SDK_INT >= NEW_ELEVATION_VERSION) {
                // Force the parent view to redraw when the animation ends.
                pressed.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (view.getParent() instanceof View) {
                            (((View)view.getParent())).invalidate();
                        }
                    }
                });
            }
            stateListAnimator.addState(new int[]{android.R.attr.state_pressed}, normal);
            stateListAnimator.addState(new int[]{android.R.attr.state_selected}, normal);
            // The empty state set matches every state, so it has to be added after the pressed and
            // selected entries.
            stateListAnimator.addState(new int[]{}, pressed);
            view.setStateListAnimator(stateListAnimator);
        }
    }

    /**
     * Compared with Build.VERSION.SDK_INT, so 28 is an Android API level.
     */
    private static final int NEW_ELEVATION_VERSION = 28;

    /**
     * Applies font style to the given view, using properties.  Stylable elements include typeface,
     * size, color, italic, alignment and text decoration.
     */
    public static void applyFont(ViewController controller, @Nullable ElementInfo properties, TextView view, int omitFlags) {
        // With compact and center both false, horizontal and vertical alignment, strikeout and
        // underline all run, subject to omitFlags.
        applyFontStyle(controller, properties, view, false, false, omitFlags);
    }

    /**
     * Applies font style to the given view, using properties, like applyFont() but without
     * vertical alignment and text decoration.
     */
    public static void applyFontStyleCompact(ViewController controller, @Nullable ElementInfo properties, TextView view, int omitFlags) {
        // With compact true, only size, color, typeface, italic and horizontal alignment are
        // applied.
        applyFontStyle(controller, properties, view, true, false, omitFlags);
    }

    /**
     * Applies font style to the given view, using properties, like applyFont() but centering
     * the text.
     */
    public static void applyFontStyleCentered(ViewController controller, @Nullable ElementInfo properties, TextView view, int omitFlags) {
        // center makes Gravity.CENTER replace the vertical alignment step, unless alignment is
        // omitted.
        applyFontStyle(controller, properties, view, false, true, omitFlags);
    }

    /**
     * Applies the cell decoration's font style to the text view.
     */
    public static void applyTextStyle(CellDecoration cellDecoration, TextView textview, ViewController controller) {
        // Starts from the view's existing paint flags, so a strikethrough already on the view
        // stays when cellDecoration.strikethrough is false. Underline, by contrast, is set or
        // cleared explicitly.
        textview.setTextColor(cellDecoration.fontColor);
        int paintFlags = textview.getPaintFlags();
        if (cellDecoration.strikethrough) {
            paintFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
        }
        // fontSize is treated as points and scaled by the controller, as described at toPx.
        textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPx(cellDecoration.fontSize, controller));
        // With neither bold nor italic, the typeface is not reset here;
        // FontManager.applyTypefaceStyle below still receives both flags.
        if (cellDecoration.bold && cellDecoration.italic) {
            textview.setTypeface(null, Typeface.BOLD_ITALIC);
        } else if (cellDecoration.bold && !cellDecoration.italic) {
            textview.setTypeface(null, Typeface.BOLD);
        } else if (!cellDecoration.bold && cellDecoration.italic) {
            textview.setTypeface(null, Typeface.ITALIC);
        }
        FontManager.applyTypefaceStyle(textview, cellDecoration.fontFamily, cellDecoration.bold, cellDecoration.italic);
        if (cellDecoration.underline) {
            textview.setPaintFlags(paintFlags | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            textview.setPaintFlags(paintFlags);
        }
    }


    /**
     * Applies font style to the given view, using properties.  Stylable elements include typeface,
     * size, color, italic, alignment and text decoration.
     *
     * @param compact omit vertical alignment and text decoration.
     * @param omitFlags 1 skips alignment, 2 skips underline, 4 skips strikeout.
     */
    private static void applyFontStyle(ViewController controller, @Nullable final ElementInfo properties, TextView view, boolean compact, boolean center, int omitFlags) {
        // Null properties leave the view unchanged.
        if (properties == null) {
            return;
        }

        properties.hasAttr("Bold");
        boolean italic = properties.hasAttr("Italic");
        // Without a Size attribute 10 pt is used, and without color, black.
        int size = properties.isAttrSet("Size") ? StyleUtils.getDimensionValue(controller.getContext(), properties, "Size") : 10;
        int fontColor = properties.isAttrSet("color") ? StyleUtils.getColorProperty(controller.getContext(), properties, "color") : Color.BLACK;

        // Set size and color, then font face and italic.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPx(size, controller));
        view.setTextColor(fontColor);

        // Icon font text views keep their preset typeface.
        if (!(view instanceof IconFontTextView)) {
            FontManager.applyTypeface(view, properties);
        }

        // An Italic attribute wraps the view's current text in an italic span, so any text must
        // already be set. A later setText with plain text replaces the span.
        if (italic) {
            view.setText(makeBold(view.getText()));
        }

        // Alignment is read from the JSON form, where optInt yields 0 for a missing key. So a
        // missing Horizontal means left and a missing Vertical means top.
        JSONObject json = properties.toJson();
        // Bit 1 of omitFlags skips all alignment. For example, omitFlags 3 also skips underline
        // but still applies strikeout.
        if ((omitFlags & 1) == 0) {
            int horizontal = json.optInt("Horizontal");
            final boolean isCheckOrRadioButtonPanel = view instanceof CheckBox || view instanceof RadioButton;
            if (compact && isCheckOrRadioButtonPanel && !DeviceUtils.isMaterialSupported()) {
                // Check/radio buttons use center-vertical gravity and the natural horizontal position.
                view.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                // Force center vertical and alignment to the left/right/center.
                final int h = horizontal == 0 ? Gravity.LEFT
                        : horizontal == 1 ? Gravity.RIGHT
                        : Gravity.CENTER_HORIZONTAL;
                view.setGravity(Gravity.CENTER_VERTICAL | h);
            }
        }
        if (!compact) {
            int gravity = Gravity.NO_GRAVITY;

            if ((omitFlags & 1) == 0) {
                if (center) {
                    // Gravity.CENTER replaces the horizontal choice made above.
                    view.setGravity(Gravity.CENTER);
                } else {
                    int vertical = json.optInt("Vertical");
                    switch (vertical) {
                    case 0:
                        gravity |= Gravity.TOP;
                        break;
                    case 2:
                        gravity |= Gravity.BOTTOM;
                        break;
                    default:
                        gravity |= Gravity.CENTER_VERTICAL;
                    }
                    // OR-ing onto the gravity set above works because the bits of CENTER_VERTICAL
                    // are contained in TOP and in BOTTOM, so CENTER_VERTICAL|TOP equals TOP.
                    view.setGravity(view.getGravity() | gravity);
                }
            }

            if ((omitFlags & 4) == 0) {
                // Strikeout (text-decoration: line-through).
                if (properties.hasAttr("Strikeout")) {
                    view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else if ((view.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0) {
                    // XOR runs only after the check shows the bit is set, so it always clears the
                    // bit.
                    view.setPaintFlags(view.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }

            if ((omitFlags & 2) == 0) {
                // Underline (text-decoration: underline).
                if (properties.hasAttr("Underline")) {
                    view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                } else if ((view.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0) {
                    // Same set-or-clear pattern as strikeout.
                    view.setPaintFlags(view.getPaintFlags() ^ Paint.UNDERLINE_TEXT_FLAG);
                }
            }
        }
    }

    /**
     * @return the dp value in pixels, multiplied by the controller's scale ratio.
     */
    public static float dpToPxScaled(float dp, ViewController viewController) {
        // Example: 10 dp at density 2 with scale ratio 1.5 gives 30.0 px.
        return dpToPx(dp, viewController.getContext()) * viewController.getScaleRatio();
    }

    /**
     * @return the value as scaled pixels, rounded to integer.
     */
    public static int dpToPxScaledRounded(float dp, ViewController viewController) {
        return Math.round(dpToPxScaled(dp, viewController));
    }

    /**
     * @param pt value to scale.
     * @param viewController to provide current scaling factor.
     * @return the value as scaled pixels.
     */
    public static float ptToPxScaled(float pt, ViewController viewController) {
        float dpi = 96;
        float dip = 72;
        // Converts points to dp at 96/72, so 12 pt is 16 dp, which becomes 48 px at density 2 and
        // scale 1.5.
        return dpToPxScaled(pt * dpi / dip, viewController);
    }

    /**
     * @see #ptToPxScaled(float, ViewController)
     */
    public static int toPx(float pt, ViewController viewController) {
        return Math.round(ptToPxScaled(pt, viewController));
    }

    /**
     * @param dp to convert
     * @param context to use for dpi conversion
     * @return floating point pixel size
     * Note: this does not apply current scaling. Use dpToPxScaled() to include current scaling.
     */
    public static float dpToPx(float dp, Context context) {
        // A null context falls back to the system display metrics.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context == null ? Resources.getSystem().getDisplayMetrics() : context.getResources().getDisplayMetrics());
    }

    /**
     * Convenience method for getting rounded pixel spacing from DIP value.
     *
     * @see #dpToPx(float, Context)
     */
    public static int dpToPxRounded(float dp, Context context) {
        return Math.round(dpToPx(dp, context));
    }

    public static boolean isLightColor(int color) {
        // Weighted luma on 0–255 channels with integer division; alpha is ignored.
        int colorTone = ((Color.red(color) * 299) + (Color.green(color) * 587) + (Color.blue(color) * 114)) / 1000;
        return colorTone > 150;
    }

    /**
     * Converts dp to pixels.
     */
    public static int dpToPixelsInt(@NonNull Context context, int dp) {
        // Truncates, whereas dpToPixelsRounded rounds.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Converts pixels to dp.
     */
    public static float pxToDp(float px, @Nullable Context context) {
        // Example: 30 px at density 2 gives 15 dp. A null context uses the system density.
        final float scale = context == null ? Resources.getSystem().getDisplayMetrics().density : context.getResources().getDisplayMetrics().density;
        return px / scale;
    }

    public static float dpToPixels(float dp, @Nullable Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context == null ? Resources.getSystem().getDisplayMetrics() : context.getResources().getDisplayMetrics());
    }
    
    public static int dpToPixelsRounded(float dp, @Nullable Context context) {
        return Math.round(dpToPixels(dp, context));
    }

    /**
     * Converts the given rect from pixels to dp in place.
     */
    @Nullable
    public static RectF toDpRect(@Nullable RectF rect) {
        // Changes and returns the same instance, using the system density.
        if (rect != null) {
            rect.left = pxToDp(rect.left, null);
            rect.top = pxToDp(rect.top, null);
            rect.right = pxToDp(rect.right, null);
            rect.bottom = pxToDp(rect.bottom, null);
        }
        return rect;
    }

    /**
     * @return the given rect in unscaled DP.
     */
    @Nullable
    public static RectF toUnscaledDpRect(@Nullable RectF rect, @NonNull ViewController controller) {
        // Changes the rect passed in: pixels become dp through the system density, then get
        // divided by the scale ratio.
        return scaleRect(toDpRect(rect), 1f / controller.getScaleRatio());
    }

    /**
     * Scales the given rect by the given factor.
     */
    @Nullable
    public static RectF scaleRect(@Nullable RectF rect, float factor) {
        if (rect != null) {
            rect.left = rect.left * factor;
            rect.top = rect.top * factor;
            rect.right = rect.right * factor;
            rect.bottom = rect.bottom * factor;
        }
        return rect;
    }

    /**
     * @return the given pixel value as unscaled dp.
     */
    public static float toUnscaledDp(float pt, @NonNull ViewController controller) {
        // Uses the density of the controller's context, so 30 px at density 2 and scale 1.5 gives
        // 10 dp.
        return pxToDp(pt, controller.getContext()) / controller.getScaleRatio();
    }

    /**
     * Clamps infinities to the float range and maps NaN to 0.
     */
    public static float clampToFloatRange(float value) {
        // NaN fails every comparison, so it reaches the isNaN check. The range tests can be true
        // only for infinities.
        if (value < -Float.MAX_VALUE || value == Float.NEGATIVE_INFINITY) {
            return -Float.MAX_VALUE;
        }
        if (value > Float.MAX_VALUE || value == Float.POSITIVE_INFINITY) {
            return Float.MAX_VALUE;
        }
        if (Float.isNaN(value)) {
            return 0.0f;
        }
        return value;
    }

    /**
     * Applies an italic span to the whole text.
     */
    public static CharSequence makeBold(CharSequence text) {
        final StyleSpan bss = new StyleSpan(Typeface.ITALIC);
        // The result is a new SpannableString whose span covers the whole text.
        SpannableString ss = new SpannableString(text);
        ss.setSpan(bss, 0, text.length(), 0);
        return ss;
    }

    @Nullable
    public static RectF toScaledPxRect(@Nullable RectF rect, ViewController viewController) {
        // Unlike toUnscaledDpRect, the input rect is left unchanged because dpToPxRect works on a
        // copy.
        return scaleRect(dpToPxRect(rect), viewController.getScaleRatio());
    }

    @Nullable
    public static RectF dpToPxRect(@Nullable RectF rect) {
        RectF copy = null;
        if (rect != null) {
            // Copying keeps the caller's rect intact; a null rect gives null.
            copy = new RectF(rect);
            copy.left = dpToPx(rect.left, null);
            copy.top = dpToPx(rect.top, null);
            copy.right = dpToPx(rect.right, null);
            copy.bottom = dpToPx(rect.bottom, null);
        }
        return copy;
    }

}
