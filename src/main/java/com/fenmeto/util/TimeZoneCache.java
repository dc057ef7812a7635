/*
 * Builds, on first request, a shared list of every time zone id the JVM reports, each paired with
 * its long display name in the default locale, and returns that same list to every caller.
 */
package com.fenmeto.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

public final class TimeZoneCache {
	
	public static final class Zone implements Serializable, Comparable<Zone> {
		
		private static final long serialVersionUID = 1898473596838768120L;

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
	
	private static final TimeZoneCache instance = new TimeZoneCache();
	
	private List<Zone> zones;
	
	
	
	private TimeZoneCache() {
		//do nothing, this is to prevent instantiation.
	}
	
	/**
	 * Synchronized so that only one thread builds the list. The sort uses Zone.compareTo, so the
	 * list is ordered by id, not by name.
	 */
	public static final synchronized List<Zone> getZones() {
		if (instance.zones == null) {
			String[] ids = TimeZone.getAvailableIDs();
					
			instance.zones = new Vector<Zone>(ids.length);
			
			for (int i=0; i<ids.length; i++) {
				instance.zones.add(new Zone(ids[i], TimeZone.getTimeZone(ids[i]).getDisplayName()));
			}
			
			Collections.sort(instance.zones);
		}
		return instance.zones;
	}

}
