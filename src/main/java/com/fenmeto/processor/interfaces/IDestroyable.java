package com.fenmeto.processor.interfaces;

/**
 * Interface providing resources cleanup if an object is destroyed.
 * 
 */
public interface IDestroyable {
    /**
     * Called when the object is being unloaded. Releases any resource
     * allocated during the lifecycle of the object
     * 
     * @throws Exception if the destroy operation fails
     */
    void destroy() throws Exception;
}
