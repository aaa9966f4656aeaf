/*
 * Declares a final class whose body holds no members at all.
 */
package com.ralrerix.android.ui.view;

public final class ViewConstantsC {
}
