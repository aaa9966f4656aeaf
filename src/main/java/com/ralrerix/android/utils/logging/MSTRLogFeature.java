/*
 * Lists logging feature tags, each with a display name and a numeric id. The `MSTRLogInclude`
 * annotation takes one as its tag, with `InitValue` as the default. `getName` gives the name
 * alone, while `toString` prints name and id.
 */
package com.ralrerix.android.utils.logging;

public enum MSTRLogFeature {

    /**
     * Ids are not contiguous: 2, 3, 26 to 30, 32, 34, 35 and 47 to 97 are skipped, so ordinal and
     * id differ for most constants.
     */
    Reconcile ("Reconcile", 1),
    RSDExecution ("Report/RWD Execution", 4),
    GridSort ("Grid Sort", 5),
    ChangeSelector ("Change Selector", 6),
    ChangeGroupBy ("Change GroupBy", 7),
    ChangeLayout ("Change Layout", 8),
    SwitchPanel ("Switch Panel", 9),
    Drill ("Drill", 10),
    Rotation ("Rotation", 11),
    PressBack ("Press Back", 12),
    LinkDrill ("Link Drill", 13),
    TransactionAction ("Transaction Action", 14),
    OfflineTransaction ("Offline Transaction", 15),
    PushNotification ("Push Notification", 16),
    Login ("Login", 17),
    MobileConfiguration ("Mobile Configuration", 18),
    ExternalUrl ("External Url", 19),
    FolderBrowsing ("Folder Browsing", 20),
    MemoryGovernor ("Memory Governor", 21),
    NetworkMonitor ("Network Monitor", 22),
    DSSController ("Client Backend: DSSController", 23),
    BackendCache ("Client Backend Cache", 24),
    JSInterface ("JS Interface", 25),
    OpenInfoWindow ("Open Info Window", 31),
    WebView_PreCache_PreWarm ("Web View Pre-Cache/Pre-Warm", 33),
    Performance ("MSTR Performance", 36),
    GraphSelection ("Graph Selection", 37),
    GridOutline ("Grid Outline", 38),
    GridSelection ("Grid Selection", 39),
    VizSort ("Viz Sort", 40),
    MultiDocSelection ("Multi Doc Selection", 41),
    TransactionDataChange ("Transaction Data Change", 42),
    TransactionMarkRow ("Transaction Mark Row", 43),
    Authentication ("Authentication", 44),
    /**
     * This constant shares the display name "Photo Uploader" with a detail tag of the same name,
     * but uses its own id, 45.
     */
    PhotoUploader ("Photo Uploader", 45),
    RSD_GEO_PROMPT ("RSD Geo Prompt", 46),
    Unused ("Unused", 98),
    Future_Use ("Future Use", 99),
    Testing ("Testing", 100),
    InitValue ("InitValue", 101);
    ;

    private String name;
    private int id;
    MSTRLogFeature(String s, int i) {
        name = s;
        id = i;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString() {
        // For example, `Login` prints "[Log Tag:Login ,id:17]".
        return "[Log Tag:" + name + " ,id:" + id + "]";
    }
}
