/*
 * FileFilter that accepts only files whose extension, as reported by FileUtility, is PROCESS.
 */
package com.fenmeto.processor.io;

import com.fenmeto.util.FileUtility;

import java.io.File;
import java.io.FileFilter;

/**
 * Filters files with the .PROCESS extension
 *
 */
public class ProcessFilter implements FileFilter {

    /**
     * @see java.io.FileFilter#accept(File)
     */
    @Override
    public boolean accept(File file) {
        String ext = FileUtility.getFileExtension(file);
        // The null check comes first, so a missing extension is rejected instead of throwing. The
        // comparison ignores case, so process and PROCESS both pass.
        if (ext != null && ext.equalsIgnoreCase("PROCESS")) {
            return true;
        }
        return false;
    }
}
