/*
 * FileFilter that accepts only files whose extension, as reported by FileUtility, is RECOVER.
 */
package com.fenmeto.processor.io;

import com.fenmeto.util.FileUtility;

import java.io.File;
import java.io.FileFilter;

/**
 * Filters files with the .RECOVER extension
 * 
 */
public class RecoveryFilter implements FileFilter {

    /**
     * @see java.io.FileFilter#accept(File)
     */
    @Override
    public boolean accept(File file) {
        String ext = FileUtility.getFileExtension(file);
        // The null check comes first, so a missing extension is rejected instead of throwing. The
        // comparison ignores case, so recover and RECOVER both pass.
        if (ext != null && ext.equalsIgnoreCase("RECOVER")) {
            return true;
        }
        return false;
    }
}
