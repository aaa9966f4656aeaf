/*
 * A final class in the selector package that declares no members.
 */
package com.ralrerix.android.ui.view.selector;

public final class SelectorConstants {}
