/*
 * Declares only an empty final class with nothing inside it.
 */
package com.ralrerix.android.ui.view;

public final class ViewStyles {}
