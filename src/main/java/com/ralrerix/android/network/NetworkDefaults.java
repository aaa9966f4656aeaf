/*
 * Declares an empty final class, likewise without any fields or methods.
 */
package com.ralrerix.android.network;

public final class NetworkDefaults {

}
