/*
 * Resource descriptor tagged "Image"; the tag takes part in equality and hashing.
 */
package com.ralrerix.android.infrastructure;

public class ImageResource extends ResourceInfo {

    public ImageResource(String cache, String projectId) {
        super(cache, projectId);
        this.type = "Image";
    }
}
