/*
 * True for the same reference, both null included, or when a.equals(b).
 */
package com.torvalin.lagubetrandpeto;

/**
 * Null-safe comparison.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
