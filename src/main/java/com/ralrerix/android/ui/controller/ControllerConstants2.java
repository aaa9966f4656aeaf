package com.ralrerix.android.ui.controller;

/**
 * Holds no members.
 */
public final class ControllerConstants2 {
}
