/*
 * Declares an empty final class with no members that cannot be subclassed.
 */
package com.ralrerix.android.network;

public final class NetworkHelper {

}
