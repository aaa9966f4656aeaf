/*
 * An empty final class with no members.
 */
package com.ralrerix.android.ui.view;

public final class GraphDefaults
{
}
