/*
 * Deletes a file or a whole directory tree depth-first and reports whether everything was removed;
 * null or nonexistent input returns false.
 */
package com.dorbevex.android.internal.utils;

import java.io.File;

public final class FileUtils {
    private static final String fileSimpleName = File.class.getSimpleName();

    public static boolean deleteRecursively(File file) {
        if (file == null) {
            return false;
        }
        boolean success = false;
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                success = true;
                if (files != null) {
                    for (File child : files) {
                        // The child is deleted before success is checked, so one failure does not
                        // stop its remaining siblings from being deleted.
                        success = deleteRecursively(child) && success;
                    }
                }
                // A directory is removed only if all its children went, and a null listing counts
                // as empty.
                if (success) {
                    success = file.delete();
                }
            } else if (file.isFile()) {
                success = file.delete();
            }
        }
        return success;
    }
}
