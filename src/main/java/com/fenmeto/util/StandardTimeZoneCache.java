/*
 * Loads time zone id and name pairs once from the classpath resource timezones.properties and
 * serves them from a shared list. getZones fills that list on first use from the split lines that
 * loadTimeZones returns, keeping the file's order. getTimeZone then scans the list by id. If the
 * resource is missing or empty, the list stays null and the load is tried again on the next call.
 */
package com.fenmeto.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class StandardTimeZoneCache {

	/**
	 * Zones compare by id alone, so two zones with equal ids and different names compare as equal.
	 */
	public static final class Zone implements Serializable, Comparable<Zone> {
		
		private static final long serialVersionUID = 127945327070930589L;

		private String id;
		private String name;
		
		private Zone(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public int compareTo(Zone o) {
			return id.compareTo(o.id);
		}
		
	}
	
	private static final Logger logger = Logger.getLogger(StandardTimeZoneCache.class);
	
	private static final StandardTimeZoneCache instance = new StandardTimeZoneCache();

	private List<Zone> zones;

	private StandardTimeZoneCache() {
		//do nothing, this is to prevent instantiation.
	}

	/**
	 * Synchronized so that one thread fills the list. Each line needs two fields: 'UTC |
	 * Universal' gives id 'UTC' and name 'Universal', any further fields are dropped, and a blank
	 * line throws ArrayIndexOutOfBoundsException here, outside any catch.
	 */
	public static final synchronized List<Zone> getZones() {
		if (instance.zones == null) {
			List<String[]> datums = loadTimeZones();
			if (datums != null) {
				instance.zones = new Vector<Zone>(datums.size());
				for (String[] datum : datums) {
					instance.zones.add(new Zone(datum[0], datum[1]));
				}
			}
		}
		return instance.zones;
	}

	private static List<String[]> loadTimeZones() {
		InputStreamReader inReader = null;
		BufferedReader reader = null;
		List<String[]> zones = null;
		try {
			// A missing resource yields a null stream, so the reader constructor throws, and the
			// catch below logs it and returns null.
			inReader = new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream("timezones.properties"));			
			reader = new BufferedReader(inReader);

			String line = reader.readLine();

			// An empty resource leaves zones null rather than an empty list.
			if (line != null) {
				zones = new LinkedList<String[]>();
				String[] data = null;
				while (line != null) {
					data = line.split("\\s*\\|\\s*");
					zones.add(data);				
					line = reader.readLine();
				}
			}

		} catch (Exception ex) {
			logger.error("Error loading timezone file", ex);
		} finally {
			if (inReader != null) {
				try {					
					inReader.close();
				} catch (IOException ex) {
					logger.error("Error closing timezone file", ex);
				}
			}
		}
		return zones;
	}

	/**
	 * Finds an exact, case-sensitive id match, or returns null when none matches.
	 */
	public static Zone getTimeZone(String timeZoneId) {
		List<Zone> zones = getZones();
		for (Zone zone : zones) {
			if (zone.getId().equals(timeZoneId)) {
				return zone;
			}
		}		
		return null;
	}
	
}
