/*
 * Lists detail logging tags, each with a display name and a numeric id. `MSTRLogInclude` uses
 * `InitValue` as its default detail tag, and `toString` prints both fields.
 */
package com.ralrerix.android.utils.logging;

public enum MSTRLogDetailFeature {

    DocumentRender ("Document Render", 1),
    PhotoUploader ("Photo Uploader", 2),
    Reconcile_Preload_Live_Report ("Preload_Live_Report", 3),
    Reconcile_BackgroundSync ("Background_Sync", 4),
    Reconcile_Preload_Subscription ("Preload_Subscription", 5),
    /**
     * Shares id 5 with the previous constant, so the id alone does not tell these two apart.
     */
    Reconcile_Check_Cache ("Reconcile_Check_Cache", 5),
    Client_Certificate ("Client_Certificate", 6),
    Unused ("Unused", 98),
    Future_Use ("Future Use", 99),
    Testing ("Testing", 100),
    InitValue ("InitValue", 101)
    ;

    private String name;
    private int id;
    MSTRLogDetailFeature(String s, int i) {
        name = s;
        id = i;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString() {
        // For example, `PhotoUploader` prints "[Detail Tag:Photo Uploader ,id:2]".
        return "[Detail Tag:" + name + " ,id:" + id + "]";
    }
}
