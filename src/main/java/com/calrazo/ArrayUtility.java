/*
 * Static helpers for searching and joining int arrays.
 */
package com.calrazo;

public class ArrayUtility {
    public static boolean contains(int[] a, int v) {
        if (a != null)
            for (int e : a) {
                if (e == v) return true;
            }
        return false;
    }

    /**
     * True if any element of v occurs in a. A null a gives false, but a null v throws.
     */
    public static boolean contains(int[] a, int[] v) {
        if (a != null)
            for (int e : v) {
                if (contains(a, e)) return true;
            }
        return false;
    }

    public static String join(int[] a) {
        String ret = "";
        int idx = 0;
        // The first element gets no comma, so {3,5} gives "3,5" and an empty array gives "".
        for (int e : a) if (idx++ == 0) ret += e; else ret += "," + e;
        return ret;
    }
}
