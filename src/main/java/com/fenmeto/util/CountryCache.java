/*
 * Loads the countries.properties resource from the context class loader on first use, one entry
 * per line, sorts the entries and caches the list in the singleton. getCountryList is
 * synchronized, so the load runs on one thread at a time and later calls reuse the cached list.
 */
package com.fenmeto.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A static instance that is used to pull in a list of countries used for select boxes
 *
 */
public final class CountryCache implements Serializable {
	private static final long serialVersionUID = -7123382433876523599L;

	private static final Logger logger = Logger.getLogger(CountryCache.class);
	
	private static final CountryCache instance = new CountryCache();
	private List<String> list = null;
	
	private CountryCache() {}
	
	public static final synchronized List<String> getCountryList() {
		if (instance.list == null) {
			BufferedReader reader = null;
			try {
				InputStreamReader inreader = new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream("countries.properties"));
				reader = new BufferedReader(inreader);
				// The list is set before reading, so an IOException partway through leaves the
				// lines read so far cached, and they are never reloaded.
				instance.list = new Vector<String>();
				String line = reader.readLine();
				while (line != null) {
					instance.list.add(line);
					line = reader.readLine();
				}
				Collections.sort(instance.list);
			} catch (IOException e) {
				logger.error("Error loading country file", e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						logger.error("Error closing country file", e);
					}
				}
			}
		}
		// Callers get the shared Vector itself, so any change they make is seen by every later
		// caller.
		return instance.list;
    }	
}
