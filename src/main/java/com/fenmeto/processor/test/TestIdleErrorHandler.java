package com.fenmeto.processor.test;

import com.fenmeto.processor.interfaces.IErrorHandler;

/**
 * A sample error handler for use with the Processor framework
 * 
 */
public class TestIdleErrorHandler implements IErrorHandler {

    /**
     * @see com.fenmeto.processor.interfaces.IErrorHandler#handleError(Throwable)
     */
    @Override
    public void handleError(Throwable e) {
        e.printStackTrace();
    }
}
