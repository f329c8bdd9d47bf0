/*
 * Holds a static null-tolerant equality check used in place of direct equals calls.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
