/*
 * Concatenates two arrays into a new array of a's component type, a first.
 */
package com.torbemex.utilities;

import java.util.Arrays;

public class ALGO {

    public static <T> T[] append(T[] a, T[] b) {
        final T[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
