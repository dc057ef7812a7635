/*
 * Starts and stops a TCP multi-server that receives file-transfer requests, and offers a
 * command-line entry point for both. start reads the configuration and builds a TCPMultiServer
 * with its transfer and RMI ports. It gives the server an expandable TCPMultiManager whose workers
 * are FileTransferWorker instances pointed at the absolute drop directory. It creates the minimum
 * number of workers itself, attaches the logging error handler, starts the server, and sets the
 * static running flag only after that succeeds. stop does not consult the flag; it reaches the
 * running server over RMI through TCPMultiClientController.
 */
package com.fenmeto.fileserver.server;

import com.fenmeto.fileserver.config.FileTransferServerConfig;
import com.fenmeto.fileserver.error.FileTransferErrorHandler;
import com.fenmeto.net.TCPException;
import com.fenmeto.net.TCPMultiClientController;
import com.fenmeto.net.TCPMultiManager;
import com.fenmeto.net.TCPMultiServer;
import com.fenmeto.thread.ThreadManagerException;
import com.fenmeto.thread.WorkerThreadException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public final class FileTransferServer
{
    /**
     * Tracks starts made in this JVM only; start is synchronized on the class, so two concurrent
     * calls cannot both pass the check below.
     */
    private static boolean running = false;
    private static final Logger _LOGGER = Logger.getLogger(FileTransferServer.class);

    public static synchronized void start(FileTransferServerConfig config) throws TCPException, ThreadManagerException
    {
        // A missing name falls back to a default label, which then appears in the log lines, the
        // manager name and every worker name.
        String name = config.getName() == null ? "File Transfer Server" : config.getName();
        if (running)
        {
            throw new TCPException("File Transfer Server [" + name + "] already running!");
        }
        int numWorkers = config.getMinWorkers();
        int port = config.getTransferPort();
        // The configured drop path goes through the configuration's path translator first; workers
        // receive the absolute form of the result.
        File path = config.getPathTranslator().translate(config.getDropPath());
        int rmiPort = config.getRmiPort();
        int maxWorkers = config.getMaxWorkers();
        TCPMultiServer server = new TCPMultiServer();
        server.setPort(port);
        server.setRmiPort(rmiPort);
        server.setServerName(name);
        _LOGGER.info("File Transfer Server [" + name + "] starting.  Dropping files to [" + path + "]");
        // start up the workers
        Map<String, String> workerConfig = new HashMap<String, String>(3);
        // The same map is given to the workers created here and set as the manager's default, so
        // workers the manager creates get the same transfer-path.
        workerConfig.put(FileTransferWorker.PARAM_TRANSFER_PATH, path.getAbsolutePath());
        TCPMultiManager manager = new TCPMultiManager("File Transfer Server [" + name + "]");
        manager.setDefaultWorkerConfiguration(workerConfig);
        manager.setExpandable(true);
        manager.setWorkerClass(FileTransferWorker.class);
        manager.setWorkerKillTimeout(10000L);
        manager.setMaxWorkers(maxWorkers);
        manager.setDefaultWorkerName("[" + name + "] Worker");
        server.setManager(manager);
        // Workers are numbered from 0; with minWorkers 2 they are "[name] Worker #0" and "[name]
        // Worker #1".
        for (int i = 0; i < numWorkers; i++)
        {
            FileTransferWorker worker = new FileTransferWorker("[" + name + "] Worker #" + i);
            try
            {
                // initWorker only rejects a missing transfer-path, and the map above always holds
                // that key.
                worker.init(workerConfig);
            }
            catch (WorkerThreadException e)
            {
                // should never happen!
                throw new IllegalStateException("Should not happen", e);
            }
            server.addWorker(worker);
        }
        FileTransferErrorHandler handler = new FileTransferErrorHandler();
        server.setErrorHandler(handler);
        server.start();
        // Set once the start has succeeded, so a failed start can be tried again
        running = true;
    }

    /**
     * Only the RMI port comes from the configuration; the transfer port and the worker settings
     * play no part in stopping.
     */
    public static synchronized void stop(InetAddress host, FileTransferServerConfig config) throws MalformedURLException, RemoteException, NotBoundException
    {
        // read config to get RMI port
        int port = config.getRmiPort();
        TCPMultiClientController controller = new TCPMultiClientController(host, port);
        controller.stop();
    }

    public static final boolean isRunning()
    {
        return running;
    }

    /**
     * Starts the server of the configuration in the properties file named first, or stops it over
     * RMI when "stop" follows the file name.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.err.println("Usage: FileTransferServer <config.properties> [stop]");
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(args[0]))
        {
            properties.load(in);
        }
        FileTransferServerConfig config = new FileTransferServerConfig();
        config.load(properties);
        if (args.length > 1 && "stop".equals(args[1]))
        {
            // The stop request targets the loopback address, so this entry point reaches only a
            // server whose RMI port is on the same machine.
            stop(InetAddress.getLoopbackAddress(), config);
        }
        else
        {
            start(config);
        }
    }

}
