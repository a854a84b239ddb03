/*
 * Converts boxed Integer or Double values to primitives and renders any object as text.
 */
package com.dorbevex.android.internal.utils;

public class NumberConverter {
    public static double toDouble(Object value) throws IllegalAccessException {
        if (value instanceof Double) {
            return ((Double) value).doubleValue();
        }
        if (value instanceof Integer) {
            return (double) toInt(value);
        }
        throw new IllegalAccessException("Type not implemented.");
    }

    public static String stringify(Object value) {
        return String.valueOf(value);
    }

    private static int toInt(Object value) throws IllegalAccessException {
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        if (value instanceof Double) {
            return (int) toDouble(value);
        }
        throw new IllegalAccessException("Type not implemented.");
    }
}
