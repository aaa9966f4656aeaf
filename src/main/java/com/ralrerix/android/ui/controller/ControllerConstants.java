/*
 * Declares an empty final class that has no fields or methods and cannot be extended.
 */
package com.ralrerix.android.ui.controller;

public final class ControllerConstants {
}
