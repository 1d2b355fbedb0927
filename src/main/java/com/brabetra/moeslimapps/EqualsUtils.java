package com.brabetra.moeslimapps;

/**
 * Null-safe equality for comparing fields.
 */
final class EqualsUtils {
    /** True when both are null or a.equals(b). */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
