/*
 * Holds the file-transfer server's settings: worker bounds, transfer and RMI ports, drop path,
 * name and a path translator. The constructor sets defaults, load overwrites them from a
 * Properties object, and the setters can change any value afterwards. Because the class is
 * Serializable and pathTranslator is not transient, serializing a config fails with
 * NotSerializableException if the translator held is not serializable.
 */
package com.fenmeto.fileserver.config;

import com.fenmeto.io.SysPropertyPathTranslator;

import java.io.Serializable;
import java.util.Properties;

public final class FileTransferServerConfig implements Serializable
{
    private int minWorkers;
    private int maxWorkers;
    private int transferPort;
    private int rmiPort;
    private String dropPath;
    private String name;
    private com.fenmeto.io.IPathTranslator pathTranslator;
    private static final long serialVersionUID = 8370493609528231286L;

    /**
     * name is left null here; only load or setName give it a value.
     */
    public FileTransferServerConfig() {
        this.minWorkers = 1;
        this.maxWorkers = 5;
        this.transferPort = 1400;
        this.rmiPort = 1114;
        this.dropPath = "/";
        this.pathTranslator = new SysPropertyPathTranslator();
    }

    /**
     * All four numeric keys are required: a missing key means Integer.parseInt(null) and a
     * non-numeric value also throws NumberFormatException, and fields parsed before the failure
     * keep their new values.
     */
    public void load(Properties properties) throws Exception {
        this.minWorkers = Integer.parseInt(properties.getProperty("min-workers"));
        this.maxWorkers = Integer.parseInt(properties.getProperty("max-workers"));
        this.transferPort = Integer.parseInt(properties.getProperty("transfer-port"));
        this.rmiPort = Integer.parseInt(properties.getProperty("rmi-port"));
        // A missing drop-path or name key does not fail; it sets the field to null, replacing the
        // "/" default for drop-path.
        this.dropPath = properties.getProperty("drop-path");
        this.name = properties.getProperty("name");
        // path-translator is optional; when absent, the translator already held, the default or
        // one set earlier, is kept.
        String pathTranslatorClass = properties.getProperty("path-translator");
        if (pathTranslatorClass != null) {
            // The named class needs a no-argument constructor and must implement
            // com.fenmeto.io.IPathTranslator, or the cast throws ClassCastException.
            this.pathTranslator = (com.fenmeto.io.IPathTranslator)Class.forName(pathTranslatorClass).newInstance();
        }

    }

    public String getDropPath() {
        return this.dropPath;
    }

    public void setDropPath(String dropPath) {
        this.dropPath = dropPath;
    }

    public int getMaxWorkers() {
        return this.maxWorkers;
    }

    public void setMaxWorkers(int maxWorkers) {
        this.maxWorkers = maxWorkers;
    }

    public int getMinWorkers() {
        return this.minWorkers;
    }

    public void setMinWorkers(int numWorkers) {
        this.minWorkers = numWorkers;
    }

    public int getRmiPort() {
        return this.rmiPort;
    }

    public void setRmiPort(int rmiPort) {
        this.rmiPort = rmiPort;
    }

    public int getTransferPort() {
        return this.transferPort;
    }

    public void setTransferPort(int transferPort) {
        this.transferPort = transferPort;
    }

    public com.fenmeto.io.IPathTranslator getPathTranslator() {
        return this.pathTranslator;
    }

    public void setPathTranslator(com.fenmeto.io.IPathTranslator pathTranslator) {
        this.pathTranslator = pathTranslator;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
