package com.fenmeto.net.dns;

import com.fenmeto.cache.CacheException;
import com.fenmeto.cache.CacheManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.naming.directory.Attributes;

import org.apache.commons.io.FileUtils;

public final class DNSCache {
	
	/**
	 * A static reference to the singleton instance of this class
	 */
	private static volatile DNSCache instance = null;
	
	/**
	 * Defines the properties file used to configure the cache
	 */
	public static final String PROPERTIES_PATH = "com/fenmeto/net/dns/dns.oscache.properties";
	
	/**
	 * The refresh period of the DNS cache.
	 */	
	public static final int REFRESH_PERIOD = 86400;
	
	/**
	 * A static lock object, used to synchronize the critical section
	 * where the instance of the DNSCache is created.
	 */		
	private static final Object lock = new Object();
	
	/**
	 * The cache manager
	 */
	private CacheManager manager;
	
	/**
	 * An error that occurs during the initialization of the class, is this is not null,
	 * you are likely to run into trouble
	 */
	private Throwable initialisationError;
	
	private DNSCache() {
		try {
			Properties props = new Properties();
			InputStream propStream = this.getClass().getClassLoader().getResourceAsStream(PROPERTIES_PATH);
			props.load(propStream);
			
			String path = FileUtils.getTempDirectory().getPath();
			props.setProperty("cache.path", path);
						
			manager = new CacheManager(props);
			manager.setRefreshPeriod(REFRESH_PERIOD);
		} catch (IOException e) {
			e.printStackTrace();
			initialisationError = e;
		} 
	}
	
	public static final DNSCache getInstance() {
		if (DNSCache.instance == null) {
			synchronized (DNSCache.lock) {
				if (DNSCache.instance == null) {
					DNSCache.instance = new DNSCache();
				}
				DNSCache.lock.notifyAll();
			}
		}
		return (DNSCache.instance);
	}
	
	public Attributes lookup(String server, String host, String type) throws CacheException {
		CacheableDNSLookup cacheableDNSLookup = new CacheableDNSLookup();
		cacheableDNSLookup.setHost(host);
		cacheableDNSLookup.setType(type);
		cacheableDNSLookup.setLookupHost(server);
		
		cacheableDNSLookup = (CacheableDNSLookup)manager.getCachedObject(cacheableDNSLookup);
		
		Attributes attrs = null;
		if (cacheableDNSLookup != null){
			attrs = cacheableDNSLookup.getAttributes();
		}
		
		return attrs;
	}
	
	public Attributes lookup(String host, String type) throws CacheException {
		return lookup(null, host, type);
	}	
	
	public CacheManager getManager() {
		return manager;
	}

	public void setManager(CacheManager manager) {
		this.manager = manager;
	}

	public Throwable getInitialisationError() {
		return initialisationError;
	}
}
