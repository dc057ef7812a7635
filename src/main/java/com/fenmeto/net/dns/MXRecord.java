/*
 * Serializable pairing of a mail-exchanger address with its preference, where sorting puts lower
 * preferences first.
 */
package com.fenmeto.net.dns;

import java.io.Serializable;
import java.net.InetAddress;

public class MXRecord implements Serializable, Comparable<MXRecord> {

	private static final long serialVersionUID = -3901838475498566817L;
	
	private InetAddress address;
	
	private int preference;

	public InetAddress getAddress() {
		return address;
	}

	public int getPreference() {
		return preference;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}

	public void setPreference(int preference) {
		this.preference = preference;
	}

	/**
	 * Negative when this preference is lower, e.g. 10 against 20 gives -10, so this record sorts
	 * first.
	 */
	public int compareTo(MXRecord o) {
		return this.preference-o.getPreference();
	}

	
}
