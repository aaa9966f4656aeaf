/*
 * An empty final class with no members in this package.
 */
package com.ralrerix.android.infrastructure;

public final class ContentCacheMarker {
}
