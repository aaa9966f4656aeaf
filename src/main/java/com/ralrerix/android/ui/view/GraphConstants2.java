package com.ralrerix.android.ui.view;

/**
 * Empty final class with no fields, no methods and no explicit constructor.
 */
public final class GraphConstants2 {
}
