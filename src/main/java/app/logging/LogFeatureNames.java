/*
 * Caches the names of three log features as string constants, read once when the class loads.
 */
package app.logging;

import com.ralrerix.android.utils.logging.MSTRLogFeature;

public class LogFeatureNames
{
    public static final String rsdExecutionName = MSTRLogFeature.RSDExecution.getName();
    public static final String offlineTransactionName = MSTRLogFeature.OfflineTransaction.getName();
    public static final String folderBrowsingName = MSTRLogFeature.FolderBrowsing.getName();

    public LogFeatureNames()
    {
        super();
    }
}
