/*
 * Reuses every property of MapLayerConfig for a marker widget and overrides only the overlay type,
 * so it always reads as MARKER.
 */
package app.heatmap;

import app.core.ReportNode;

import android.content.Context;

import java.util.Locale;

/**
 * The configuration of a marker map widget: the same properties as a map layer, always drawn as
 * markers whatever the stored overlay type.
 */
public class MarkerConfig extends MapLayerConfig {

    public MarkerConfig(Context context, ReportNode testSource, PropertyStore store, Locale locale, String namePrefix) {
        super(context, testSource, store, locale, namePrefix);
    }

    @Override
    public OverlayType getOverlayType() {
        // The stored overlay type is never consulted here.
        return OverlayType.MARKER;
    }
}
