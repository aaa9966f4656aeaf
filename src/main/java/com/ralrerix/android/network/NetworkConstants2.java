package com.ralrerix.android.network;

/**
 * Holds no members.
 */
public final class NetworkConstants2 {
}
