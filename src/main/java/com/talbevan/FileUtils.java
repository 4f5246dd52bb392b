package com.talbevan;

import java.io.File;

/**
 * File helpers.
 */
public final class FileUtils {

    /**
     * Deletes the directory with everything in it. Failures are ignored.
     */
    public static void deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }
}
