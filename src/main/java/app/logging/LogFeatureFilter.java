/*
 * Keeps fixed sets of ignored log features and detail features, each holding only Unused. AppLog
 * consults them to drop messages by feature, by detail or by an explicit tag's feature name.
 */
package app.logging;

import com.ralrerix.android.utils.logging.MSTRLogDetailFeature;
import com.ralrerix.android.utils.logging.MSTRLogFeature;

import java.util.HashSet;
import java.util.Set;

public class LogFeatureFilter
{
    final static Set<MSTRLogFeature> ignoredFeatures = new HashSet<>();
    final static Set<MSTRLogDetailFeature> ignoredDetailFeatures = new HashSet<>();

    static
    {
        ignoredDetailFeatures.add(MSTRLogDetailFeature.Unused);
        ignoredFeatures.add(MSTRLogFeature.Unused);
    }

    public LogFeatureFilter()
    {
        super();
    }

    public static boolean isDetailIgnored(MSTRLogDetailFeature logDetailFeature)
    {
        return ignoredDetailFeatures.contains(logDetailFeature);
    }

    public static boolean isFeatureIgnored(MSTRLogFeature logFeature)
    {
        return ignoredFeatures.contains(logFeature);
    }

    /**
     * Matches an explicit tag against the names of the ignored features with a linear scan over
     * the set.
     */
    public static boolean isFeatureNameIgnored(String name)
    {
        for(MSTRLogFeature f : ignoredFeatures)
        {
            if(f.getName().equals(name))
            {
                return true;
            }
        }
        return false;
    }
}
