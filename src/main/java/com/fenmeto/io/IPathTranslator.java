package com.fenmeto.io;

import java.io.File;

/**
 * The <code>IPathTranslator</code> interface translates a path
 * into a <code>File</code> on the local file system.
 */
public interface IPathTranslator {
    /**
     * Returns a local File; path syntax and relative resolution are left to the implementation.
     */
    public File translate(String path);
}
