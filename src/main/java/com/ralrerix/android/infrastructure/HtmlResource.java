/*
 * Resource descriptor tagged "Html"; the tag takes part in equality and hashing.
 */
package com.ralrerix.android.infrastructure;

public class HtmlResource extends ResourceInfo {

    public HtmlResource(String cache, String projectId) {
        super(cache, projectId);
        this.type = "Html";
    }
}
