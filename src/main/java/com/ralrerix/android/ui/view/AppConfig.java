/*
 * Holds fixed feature switches for the view package; the one shown always reports enabled.
 */
package com.ralrerix.android.ui.view;

/**
 * Feature switches of the viewer's views.
 */
class AppConfig {

    /**
     * Whether paging views may hand page layout to a content view delegate once one is set.
     */
    static class AppListener {
        static boolean isEnabled() {
            return true;
        }
    }
}
