/*
 * Checks whether a file or directory exists at a path; a relative path resolves against the
 * working directory.
 */
package com.beldetia.io;

import java.io.File;

public class FileUtility {
    public static boolean exists(String path) {
        return new File(path).exists();
    }
}
