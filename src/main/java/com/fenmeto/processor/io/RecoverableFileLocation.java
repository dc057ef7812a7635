package com.fenmeto.processor.io;

import com.fenmeto.processor.interfaces.IRecoverableLocation;

import java.io.File;
import java.net.URI;

/**
 * An implementation of a {@link IRecoverableLocation} as a {@link File}
 * 
 */
public class RecoverableFileLocation extends File implements IRecoverableLocation {

    private static final long serialVersionUID = -7095236348454157953L;

    /**
     * Extension to be used when writing data
     */
    private String extension;

    /**
     * @see java.io.File#File(String pathname)
     */
    public RecoverableFileLocation(String pathname) {
        super(pathname);
        // Every constructor creates the directory tree at once, so just building a location
        // touches the file system.
        assertExists();
    }

    /**
     * @see java.io.File#File(URI uri)
     */
    public RecoverableFileLocation(URI uri) {
        super(uri);
        // Same side effect as the String constructor: a missing directory is created here.
        assertExists();
    }

    /**
     * @see java.io.File#File(File parent, String child) 
     */
    public RecoverableFileLocation(File parent, String child) {
        super(parent, child);
        assertExists();
    }

    /**
     * @see java.io.File#File(String parent, String child)
     */
    public RecoverableFileLocation(String parent, String child) {
        super(parent, child);
        assertExists();
    }

    /**
     * Creates the directory structure should it not exist
     */
    public void assertExists() {
        // Treats the path as a directory. mkdirs also creates any missing parents. An existing
        // path, even a plain file, is left as it is.
        if (!exists()) {
            mkdirs();
        }
    }

    /**
     * Gets the extension of the data
     * 
     * @return the extension used when writing to file
     */
    public String getExtension() {
        // Null until setExtension is called.
        return extension;
    }

    /**
     * Sets the extension of the data
     * 
     * @param extension
     *            the extension to use when writing to disk
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }
}
