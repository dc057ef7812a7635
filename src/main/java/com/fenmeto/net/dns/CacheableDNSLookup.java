/*
 * Cacheable unit of one DNS query: the host, record type and optional server name form the cache
 * key, and load runs the query through the JNDI DNS provider and keeps the returned attributes.
 * Nothing is ever written back, so save, isDirty and clean do nothing.
 */
package com.fenmeto.net.dns;

import com.sun.jndi.dns.DnsContextFactory;
import com.fenmeto.cache.CacheException;
import com.fenmeto.cache.Cacheable;
import com.fenmeto.util.EmptyUtil;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class CacheableDNSLookup implements Cacheable {
	
	private static final long serialVersionUID = 8261011609656351959L;
	
    private String host;
    private String type;
    private String lookupHost;
    private Attributes attributes;
    private boolean empty = false;

    /**
     * Concatenates without separators, e.g. server "ns1", host "example.org" and type "MX" give
     * "ns1example.orgMX"; with no server the key is "example.orgMX".
     */
    public String getCacheKey() throws CacheException {
        if (!EmptyUtil.isEmpty(this.lookupHost)) {
            return lookupHost + this.host + this.type;
        } else {
            return host + this.type;
        }
    }

    public boolean load() throws CacheException {
        try {
            DirContext        ictx = null;

            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, DnsContextFactory.class.getName());

            if (!EmptyUtil.isEmpty(this.lookupHost)) {
                env.put(Context.PROVIDER_URL, "dns://" + this.lookupHost);
                ictx = new InitialDirContext(env);
            } else {
                env.put(Context.PROVIDER_URL, "dns://");
                ictx = new InitialDirContext(env);
            }

            // Asks for the one record type only; a result with no attributes sets empty, yet load
            // still returns true.
            attributes = ictx.getAttributes(host, new String[]{type});
            
            if (attributes == null || attributes.size() == 0){
            	empty = true;
            }
            
            return true;

        } catch (NamingException e) {
            // Every NamingException from building the context or querying is rethrown wrapped in
            // CacheException.
            throw new CacheException(e);
        }
       
    }

    public boolean save() throws CacheException {
        // nothing to save
        return true;
    }

    public boolean isDirty() throws CacheException {
        return false;
    }

    public void clean() throws CacheException {
        // do nothing
        
    }

	public Attributes getAttributes() {
		return attributes;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLookupHost() {
		return lookupHost;
	}

	public void setLookupHost(String lookupHost) {
		this.lookupHost = lookupHost;
	}


	/**
	 * True only after a load that returned no attributes.
	 */
	public boolean isEmpty() {
		return this.empty;
	}
}
