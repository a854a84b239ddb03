/*
 * Wraps System.currentTimeMillis, giving callers one place to read wall-clock time.
 */
package com.dorbevex.android.internal.utils;

public class TimeUtils {
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
