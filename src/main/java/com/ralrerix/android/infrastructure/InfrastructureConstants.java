/*
 * Declares an empty final class that holds no constants or other members.
 */
package com.ralrerix.android.infrastructure;

public final class InfrastructureConstants {
}
