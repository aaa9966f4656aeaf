/*
 * Describes a loadable resource by a fixed key, a project id and a type tag. The loader may
 * rewrite url (session prefix, server URL), but equals and hashCode use only key, projectId and
 * type, so a rewrite never changes identity in listener or request collections.
 */
package com.ralrerix.android.infrastructure;

import android.text.TextUtils;

import com.google.common.base.Objects;
import com.ralrerix.android.MstrApplication;

public class ResourceInfo {

    private String url;                       // may vary
    protected String key;                     // fixed
    protected String type;
    private String projectId;

    ResourceInfo(String url, String projectID) {
        this.url = url;
        this.key = url;

        // A null project id takes the current server state's project id, or a fixed constant when
        // there is no server state.
        if (projectID == null) {
            if (MstrApplication.getInstance().getServerState() != null) {
                this.projectId = MstrApplication.getInstance().getServerState().getProjectId();
            } else {
                this.projectId = "00000000000000000000000000000000";
            }
        } else {
            this.projectId = projectID;
        }
        this.type = "";
    }

    public String getProjectId() {
        return projectId;
    }

    String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResourceInfo)) {
            return false;
        }

        ResourceInfo other = (ResourceInfo) obj;

        // TextUtils.equals treats two null values as equal.
        if (!TextUtils.equals(this.key, other.key)) {
            return false;
        }
        if (!TextUtils.equals(this.projectId, other.projectId)) {
            return false;
        }
        if (!TextUtils.equals(this.type, other.type)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key, projectId, type);
    }

}
