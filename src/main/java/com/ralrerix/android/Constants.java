/*
 * Declares an empty final class; no fields or methods are defined here.
 */
package com.ralrerix.android;

public final class Constants {}
