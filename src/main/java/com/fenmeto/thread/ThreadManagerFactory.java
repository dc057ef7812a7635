package com.fenmeto.thread;

import com.fenmeto.config.AbstractDigester;
import com.fenmeto.thread.config.ThreadManagerConfig;
import com.fenmeto.thread.config.ThreadManagerDigester;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * This class is responsible for generating Thread managers.  Thread managers can be generated from 
 * parsed XML streams, for example.
 *
 */
public class ThreadManagerFactory {
    static Logger logger = null;

    /**
     * Default Thread Manager Factory
     */
    public ThreadManagerFactory() {
        logger = Logger.getLogger(getClass());
    }

    /*
     * Abstract XML digester to parse thread manager configurations.
     */
    private AbstractDigester digester = null;
    
    /**
     * Create a thread manager factory that uses a specific digester class to parse a 
     * thread manager configuration.
     * 
     * @param digester
     *            a SAX digester class needed to parse the configuration to instantiate and
     *            configure the thread manager.
     */
    public ThreadManagerFactory(AbstractDigester digester) {
        logger = Logger.getLogger(getClass());
        this.digester = digester;
    }

    /**
     * Create a thread manager by parsing configuration from an InputStream.  if digester is not set,
     * then use the default one (ThreadManagerDigester).
     * @param in an InputStream
     * @return the configured thread manager
     */
    public ThreadManager create(InputStream in) throws ThreadManagerException {
        // Uses an empty root prefix, so the digester looks for the bare "thread-manager-config"
        // element.
        return create(parse(in));
    }

    /**
     * Parses with an empty root prefix. See parse(InputStream, String) for how the prefix is
     * applied.
     */
    public ThreadManagerConfig parse(InputStream in) throws ThreadManagerException {
        return parse(in, "");
    }
    
    
    /**
     * Create a thread manager by parsing configuration from an InputStream.  if digester is not set,
     * then use the default one (ThreadManagerDigester).
     * @param in an InputStream
     * @param rootElement prefix placed before the thread manager configuration element
     * @return the configured thread manager
     */
    public ThreadManager create(InputStream in, String rootElement) throws ThreadManagerException {
        return create(parse(in, rootElement));
    }

    /**
     * Parses the configuration and returns a ThreadManagerConfig object.
     * @param in
     * @param rootElement
     * @return the parsed configuration
     * @throws ThreadManagerException
     */
    public ThreadManagerConfig parse(InputStream in, String rootElement) throws ThreadManagerException {
        ThreadManagerConfig config = null;
        try {
            if (digester == null) {
                // Create default
                digester = new ThreadManagerDigester();
                // The prefix is set only when the default digester is built here. When a digester
                // is supplied, or on later calls that reuse the cached one, rootElement is
                // ignored. Example: "app/" gives "app/thread-manager-config".
                digester.setXmlPrefix(rootElement +"thread-manager-config");
            }
            // The rules are installed afresh before every parse, including when an earlier call
            // left a digester cached in the field.
            digester.getRules().clear();
            digester.init();
            config = (ThreadManagerConfig)digester.parse(in);
            return config;
        } catch (IOException e) {
            // IO and SAX failures are both wrapped, so callers only handle ThreadManagerException.
            throw new ThreadManagerException(e);
        } catch (SAXException e) {
            throw new ThreadManagerException(e);
        }


    }

    /** 
     * Create a thread manager from a ThreadManagerConfig object.
     * @param config a ThreadManagerConfig object used to initialize the thread manager
     * @return a ThreadManager object of the "type" given in the ThreadManagerConfig
     */
    public ThreadManager create(ThreadManagerConfig config) throws ThreadManagerException {
        ThreadManager manager = null;
        try {
            // Create the manager
            manager = (ThreadManager)Class.forName(config.getType()).newInstance();
            
            // Configure the manager
            manager.setName(config.getName());
            manager.setDefaultWorkerName(config.getDefaultWorkerName());
            manager.setWorkerClass(Class.forName(config.getWorkerClass()));
            manager.setExpandable(config.isExpandable());
            manager.setWorkerKillTimeout(config.getWorkerKillTimeout());
            manager.setMaxWorkers(config.getMaxWorkers());
            manager.setMaxJobsPerWorker(config.getMaxJobsPerWorker());

            
            // Burst is never lower than max workers. Example: burst 2 with max 5 is raised to 5
            // and a warning is logged.
            int burst = config.getBurstWorkers(); 
            if (burst < config.getMaxWorkers()) {
                logger.warn("Burst worker value ["+burst+"] is less than max worker value ["+config.getMaxWorkers()+"].  Assuming burst == max");
                burst = config.getMaxWorkers();
            }
            manager.setBurstWorkers(burst);
            manager.setWorkerRetry(config.isRetry());
            manager.setWorkerMaxRetries(config.getMaxRetries());
            manager.setExhaustedWaitTime(config.getExhaustedWaitTime());
            manager.setExhaustedRetries(config.getExhaustedRetries());
            manager.setSleepBetweenJobs(config.getSleepBetweenJobs());
            
            // jump start JMX support
            manager.setJmxManaged(config.isJmxManaged());
            
            // Create the listener if defined 
            if (config.getListenerClass() != null) {
                IJobListener listener = (IJobListener)Class.forName(config.getListenerClass()).newInstance();
                manager.setJobListener(listener);
            }
            
            // Create the worker allocator if defined
            if (config.getWorkerAllocatorClass() != null) {
                IWorkerAllocator allocator = (IWorkerAllocator)Class.forName(config.getWorkerAllocatorClass()).newInstance();
                manager.setWorkerAllocator(allocator);
            }
            
            // Create default params for workers
            Map<String, String> defaultWorkerConfig = new LinkedHashMap<String, String>(); 
            if (config.getParameters() != null) {
                Collection<String> keys = config.getParameters().keySet();
                for (String key : keys) {
                    defaultWorkerConfig.put(key, config.getParameters().get(key));
                }
            }
            manager.setDefaultWorkerConfiguration(defaultWorkerConfig);

            // Pre-allocate threads
            int workers = 0;
            if (manager.getWorkerAllocator() != null) {
                workers = manager.getWorkerAllocator().getMinWorkers();
            } else {
                workers = config.getMinWorkers();
            }
            for (int i = 0; i < workers; i++) {
                manager.addWorker(manager.createWorker(null));
            }
            
            return manager;
        } catch (ClassNotFoundException e) {
            throw new ThreadManagerException(e);
        } catch (WorkerThreadException e) {
            throw new ThreadManagerException(e);
        } catch (InstantiationException e) {
            throw new ThreadManagerException(e);
        } catch (IllegalAccessException e) {
            throw new ThreadManagerException(e);
        } catch (ThreadManagerException e) {
            throw new ThreadManagerException(e);
        }
    }
    
  
}
