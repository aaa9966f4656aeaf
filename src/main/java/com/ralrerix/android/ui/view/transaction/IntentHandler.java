/*
 * Declares one callback that receives an Android Intent to handle.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Intent;

public interface IntentHandler {
    void handleIntent(Intent intent);
}
