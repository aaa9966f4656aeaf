/*
 * Mutable holder pairing a log feature with a detail feature; AppLog treats either field, and the
 * pair itself, as possibly null.
 */
package app.logging;

import com.ralrerix.android.utils.logging.MSTRLogDetailFeature;
import com.ralrerix.android.utils.logging.MSTRLogFeature;

public class LogFeaturePair
{
    public LogFeaturePair(MSTRLogFeature feature, MSTRLogDetailFeature detailFeature)
    {
        super();
        this.feature = feature;
        this.detailFeature = detailFeature;
    }

    public MSTRLogFeature feature;
    public MSTRLogDetailFeature detailFeature;
}
