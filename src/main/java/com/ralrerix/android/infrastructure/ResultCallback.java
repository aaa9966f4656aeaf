/*
 * Callback with two outcomes: an error string or a raw result map.
 */
package com.ralrerix.android.infrastructure;

import java.util.Map;

public interface ResultCallback {
    void onError(String content);

    void onResult(Map map);
}
