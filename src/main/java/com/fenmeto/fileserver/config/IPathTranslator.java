package com.fenmeto.fileserver.config;

/**
 * This is a separate type from the com.fenmeto.io.IPathTranslator held by
 * FileTransferServerConfig.
 */
public interface IPathTranslator
{
    String getRealPath(String path);
}
