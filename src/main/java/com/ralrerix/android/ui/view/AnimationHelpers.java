/*
 * Declares an empty final class with no members or behavior.
 */
package com.ralrerix.android.ui.view;

public final class AnimationHelpers
{
}
