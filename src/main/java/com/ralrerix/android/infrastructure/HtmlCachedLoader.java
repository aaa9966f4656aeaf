/*
 * HTML variant of the cached loader: the same load, cache and retry flow, but files are kept under
 * the application's HTML directory.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.MstrApplication;

public class HtmlCachedLoader extends CachedResourceLoader {
    HtmlCachedLoader(ResourceInfo resourceInfo) {
        super(resourceInfo);
    }

    @Override
    protected CachedResourceLoader createLoader(ResourceInfo resource) {
        return new HtmlCachedLoader(resource);
    }

    @Override
    protected String getBaseDir() {
        return MstrApplication.getInstance().getHtmlDir();
    }
}
