/*
 * Declares an empty final class that has no fields or methods.
 */
package com.ralrerix.android.ui.controller;

public final class ControllerHelper {

}
