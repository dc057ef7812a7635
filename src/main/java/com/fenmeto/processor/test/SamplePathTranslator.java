package com.fenmeto.processor.test;

import com.fenmeto.io.IPathTranslator;

import java.io.File;

/**
 * A sample path translator for use with the processor framework
 *
 */
public class SamplePathTranslator implements IPathTranslator {

    /**
     * @see com.fenmeto.io.IPathTranslator#translate(String)
     */
    @Override
    public File translate(String path) {
        // Resolves every path under the fixed d:/temp directory, so "a/b" becomes d:/temp/a/b.
        return new File("d:/temp", path);
    }
}
